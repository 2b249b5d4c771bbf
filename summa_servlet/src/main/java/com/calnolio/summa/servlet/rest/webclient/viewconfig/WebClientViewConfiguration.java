/*
 * Pairs the hide-elements settings with the additional other-period view columns for the web
 * client. Jackson builds it through the annotated constructor. UserSettingsProperty creates one
 * from persisted strings at load time and reads both parts back when persisting.
 */
package com.calnolio.summa.servlet.rest.webclient.viewconfig;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnolio.summa.shared.viewconfig.AdditionalOtherPeriodViewColumns;
import com.calnolio.summa.shared.viewconfig.HideElementsConfiguration;

import org.jetbrains.annotations.NotNull;

public class WebClientViewConfiguration {
    private HideElementsConfiguration hideElementsConfiguration= new HideElementsConfiguration();
    private AdditionalOtherPeriodViewColumns additionalOtherColumns = new AdditionalOtherPeriodViewColumns();

    /**
     * Both JSON properties are marked required, so Jackson rejects input that lacks either one.
     */
    @JsonCreator
    public WebClientViewConfiguration(@JsonProperty(value = "hideElementsConfiguration", required = true)
                                      @NotNull HideElementsConfiguration hideElementsConfiguration,
                                      @JsonProperty(value = "additionalOtherColumns", required = true)
                                      @NotNull AdditionalOtherPeriodViewColumns additionalOtherColumns) {
        this.hideElementsConfiguration = hideElementsConfiguration;
        this.additionalOtherColumns = additionalOtherColumns;
    }

    @NotNull
    public HideElementsConfiguration getHideElementsConfiguration() {
        return hideElementsConfiguration;
    }

    /**
     * Setters swap in whole objects. The next store in UserSettingsProperty persists whatever is
     * set here at that time.
     */
    public void setHideElementsConfiguration(@NotNull HideElementsConfiguration hideElementsConfiguration) {
        this.hideElementsConfiguration = hideElementsConfiguration;
    }

    @NotNull
    public AdditionalOtherPeriodViewColumns getAdditionalOtherColumns() {
        return additionalOtherColumns;
    }

    public void setAdditionalOtherColumns(@NotNull AdditionalOtherPeriodViewColumns additionalOtherColumns) {
        this.additionalOtherColumns = additionalOtherColumns;
    }
}
