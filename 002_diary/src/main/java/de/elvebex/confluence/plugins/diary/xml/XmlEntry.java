/*
 * Puts the four values given at construction into a context map under the keys userKey, date, time
 * and content, then renders the new-entry template with that map.
 */
package de.elvebex.confluence.plugins.diary.xml;

import de.elvebex.confluence.plugins.diary.util.DiaryConstants;
import de.elvebex.confluence.plugins.diary.util.DiaryVelocityUtils;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;

/**
 * One new entry, rendered as a row of the entries table in storage format.
 */
@AllArgsConstructor
public class XmlEntry {

    private final String userKey;
    private final String date;
    private final String time;
    private final String content;

    public String render() {
        Map<String, Object> context = new HashMap<>();
        context.put("userKey", userKey);
        context.put("date", date);
        context.put("time", time);
        context.put("content", content);
        return DiaryVelocityUtils.getRenderedTemplate(DiaryConstants.NEW_ENTRY_TEMPLATE_PATH, context);
    }
}
