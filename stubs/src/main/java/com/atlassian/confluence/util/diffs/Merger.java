// Stand-in for Confluence's merger: a three-way merge of storage-format XML, done with java-diff-utils.
package com.atlassian.confluence.util.diffs;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Merger {

    private static final Pattern RUN = Pattern.compile("<[^>]*>|[^<]+");

    /**
     * Applies the changes from base to left and from base to right together. Changes that touch
     * the same runs of base conflict, unless both sides made the same change.
     */
    public MergeResult mergeContent(String base, String left, String right) {
        List<String> baseRuns = split(base);
        List<AbstractDelta<String>> leftDeltas = DiffUtils.diff(baseRuns, split(left)).getDeltas();
        List<AbstractDelta<String>> changes = new ArrayList<>(leftDeltas);
        for (AbstractDelta<String> rightDelta : DiffUtils.diff(baseRuns, split(right)).getDeltas()) {
            boolean same = false;
            for (AbstractDelta<String> leftDelta : leftDeltas) {
                if (leftDelta.equals(rightDelta)) {
                    same = true;
                } else if (touch(leftDelta, rightDelta)) {
                    return new MergeResult(null, true);
                }
            }
            if (!same) {
                changes.add(rightDelta);
            }
        }
        changes.sort(Comparator.comparingInt(delta -> delta.getSource().getPosition()));
        StringBuilder merged = new StringBuilder();
        int next = 0;
        for (AbstractDelta<String> change : changes) {
            baseRuns.subList(next, change.getSource().getPosition()).forEach(merged::append);
            change.getTarget().getLines().forEach(merged::append);
            next = change.getSource().getPosition() + change.getSource().size();
        }
        baseRuns.subList(next, baseRuns.size()).forEach(merged::append);
        return new MergeResult(merged.toString(), false);
    }

    /**
     * Two changes touch when they start at the same run or their runs overlap; an insertion lies
     * between two runs, so it touches a change around it.
     */
    private static boolean touch(AbstractDelta<String> a, AbstractDelta<String> b) {
        int aStart = a.getSource().getPosition();
        int bStart = b.getSource().getPosition();
        return aStart == bStart || (aStart < bStart + b.getSource().size() && bStart < aStart + a.getSource().size());
    }

    /**
     * Tags and the text runs between them.
     */
    private static List<String> split(String xml) {
        List<String> runs = new ArrayList<>();
        Matcher matcher = RUN.matcher(xml == null ? "" : xml);
        while (matcher.find()) {
            runs.add(matcher.group());
        }
        return runs;
    }
}
