// Stand-in for the host's licence type.
package com.atlassian.license;

public class LicenseType {

    private final String niceName;

    public LicenseType(String niceName) {
        this.niceName = niceName;
    }

    public String getNiceName() {
        return niceName;
    }
}
