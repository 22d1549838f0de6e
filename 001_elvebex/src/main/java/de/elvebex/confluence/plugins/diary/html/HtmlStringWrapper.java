/*
 * Wraps a string whose getter is marked HtmlSafe, so Velocity templates output it without
 * HTML-escaping.
 */
package de.elvebex.confluence.plugins.diary.html;

import com.atlassian.confluence.velocity.htmlsafe.HtmlSafe;

public class HtmlStringWrapper {

    private final String string;

    public HtmlStringWrapper(String string) {
        this.string = string;
    }

    @HtmlSafe
    public String get() {
        return this.string;
    }

}
