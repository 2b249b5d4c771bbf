/*
 * Names the four teams of a development order, in the same order as the team slots returned by
 * DevOrderContainer.getTeams. Each constant yields a localized label and string keys.
 */
package com.calnolio.adam.shared.develop;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Used to identify different teams in {@link com.calnolio.adam.shared.develop.DevOrderContainer}.
 *
 */
public enum DevTeamType {
    PRODUCT_DESIGN(UIText.DE("Produkt-Design")),
    SOFTWARE_DEVELOPMENT(UIText.DE("Softwareentwicklung")),
    DOCUMENTATION(UIText.DE("Dokumentation")),
    QUALITY_ASSURANCE(UIText.DE("Qualitätssicherung"));

    private UIText displayText;

    DevTeamType(@NotNull UIText displayText) {
        this.displayText = displayText;
    }

    @Override
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString((Data) displayText);
    }

    public String getAssignedUsersKey() {
        // Built from the constant name, not the label, so the key is the same in every locale;
        // SOFTWARE_DEVELOPMENT gives assignedUsersSOFTWARE_DEVELOPMENT.
        return "assignedUsers" + name();
    }

    public String getLimitedTimeReportKey() {
        return "limitedTimeReport" + name();
    }

    @NotNull
    public UIText getDevTeamName() {
        return displayText;
    }
}
