// Stand-in for Confluence's access mode: a read-only flag the host sets.
package com.atlassian.confluence.api.service.accessmode;

public class AccessModeService {

    private volatile boolean readOnly;

    public boolean isReadOnlyAccessModeEnabled() {
        return readOnly;
    }

    public void setReadOnlyAccessModeEnabled(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
