/*
 * Builds a plain-text preview of HTML entry content by stripping the tags with Jsoup and
 * shortening the result.
 */
package de.elvebex.confluence.plugins.diary.util;

import org.jsoup.Jsoup;

/***
 * Utility Class that contains all logic to create Entry-Previews.
 */
public class EntryPreview {
	
	private static final int STANDARD_PREVIEW_LENGTH = 100;
    
    private EntryPreview() { }
    
    public static String getEntryPreview(String html) {
        return getEntryPreview(html, STANDARD_PREVIEW_LENGTH);
    }

    /**
     * Cuts the text to length characters and adds "..." only when it was cut. For example, with
     * length 100, a 150-character text becomes 100 characters plus "...", while an 80-character
     * text is returned whole.
     */
    public static String getEntryPreview(String html, int length) {
        String extractedContent = Jsoup.parse(html).text();
        int previewSize = (extractedContent.length() > length) ? length : extractedContent.length();
        String postFix = (extractedContent.length() > length) ? "..." : "";
        return extractedContent.substring(0, previewSize) + postFix;
    }

    
}
