// Stand-in for Confluence's merge result.
package com.atlassian.confluence.util.diffs;

public class MergeResult {

    private final String mergedContent;
    private final boolean conflicts;

    public MergeResult(String mergedContent, boolean conflicts) {
        this.mergedContent = mergedContent;
        this.conflicts = conflicts;
    }

    public String getMergedContent() {
        return mergedContent;
    }

    public boolean hasConflicts() {
        return conflicts;
    }
}
