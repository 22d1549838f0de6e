// Stand-in for the host's own product licence.
package com.atlassian.license;

public class License {

    private final LicenseType licenseType;
    private final int users;

    public License(LicenseType licenseType, int users) {
        this.licenseType = licenseType;
        this.users = users;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public int getUsers() {
        return users;
    }
}
