/*
 * Lists the two scopes a style sheet can belong to, each holding a German display text that
 * toString renders for the UI.
 */
package com.calnolio.summa.shared;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

public enum StyleSheetScope {
    DATABASE(UIText.DE("Datenbank")),
    WORKSPACE(UIText.DE("Arbeitsbereich")),;

    private final UIText displayText;

    StyleSheetScope(@NotNull final UIText displayText)
    {
        this.displayText = displayText;
    }

    @Override
    public String toString()
    {
        // toString returns the display text, so the enum's name() should be used for any internal
        // key.
        return DisplayDataFormatContextManager.toDisplayString(displayText);
    }
}
