// Stand-in for Confluence's merger manager: hands out the three-way merger.
package com.atlassian.confluence.util.diffs;

public class MergerManager {

    public Merger getMerger() {
        return new Merger();
    }
}
