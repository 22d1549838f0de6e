/*
 * Holds the shared Velocity template paths for diaries and the column count that marks a table as
 * a diary's entries table in storage format.
 */
package de.elvebex.confluence.plugins.diary.util;

public class DiaryConstants {
    public static final String TEMPLATE_PATH = "/diary/templates/";

    public static final String NEW_TABLE_TEMPLATE_PATH = TEMPLATE_PATH + "new-table.vm";

    public static final String NEW_ENTRY_TEMPLATE_PATH = TEMPLATE_PATH + "new-entry.vm";

    public static final int STORAGE_TABLE_AMOUNT_OF_COLUMNS = 5;

    private DiaryConstants() {
    }
}
