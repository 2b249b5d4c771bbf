/*
 * Kinds of translatable item, each with a display label that toString returns, so text
 * concatenation shows "Help Topic" rather than HELP_TOPIC.
 */
package com.calnolio.adam.database.model.translation;

public enum TranslationType {
    FEATURE("Feature"), HELP_TOPIC("Help Topic"), RELEASE("Release"), MODULE("Module"), JIRAISSUE("Jira");

    private final String typeString;

    TranslationType(String s) {
        this.typeString = s;
    }

    public String getTypeString() {
        return this.typeString;
    }

    public String toString() {
        return getTypeString();
    }
}
