// Stand-in for the host's licence manager: the host's own product licences by product key.
package com.atlassian.license;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LicenseManager {

    private static final LicenseManager instance = new LicenseManager();

    private final Map<String, License> licenses = new ConcurrentHashMap<>();

    public static LicenseManager getInstance() {
        return instance;
    }

    /**
     * Called by the host for its own product licence.
     */
    public void setLicense(String productKey, License license) {
        licenses.put(productKey, license);
    }

    /**
     * Null where the host has no licence for the product.
     */
    public License getLicense(String productKey) {
        return licenses.get(productKey);
    }
}
