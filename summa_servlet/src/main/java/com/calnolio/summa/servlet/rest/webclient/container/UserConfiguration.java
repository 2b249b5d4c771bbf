/*
 * Immutable bundle of a user's web client settings: the onboarding-tip switch, localization, names
 * of active aggregations, box sizes by key, view configuration and the selected model locale id.
 * The constructor stores the given set and map without copying them. getActiveAggregations and
 * getBoxSizes return those same objects, so a caller's later changes show through.
 */
package com.calnolio.summa.servlet.rest.webclient.container;

import com.calnolio.summa.servlet.rest.webclient.viewconfig.WebClientViewConfiguration;
import com.calnolio.user.database.model.Size;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class UserConfiguration {

    private final boolean onboardingTips;
    private final @NotNull Localization localization;
    private final Set<String> activeAggregations;
    private final Map<String, Size> boxSizes;
    private final WebClientViewConfiguration viewConfiguration;
    private final @NotNull String modelLocaleId;

    /**
     * localization and modelLocaleId are annotated non-null. The set, map and view configuration
     * carry no such marker and may be passed as null.
     */
    public UserConfiguration(boolean onboardingTips,
                             @NotNull Localization localization,
                             Set<String> activeAggregations,
                             Map<String, Size> boxSizes,
                             WebClientViewConfiguration viewConfiguration,
                             @NotNull String modelLocaleId) {
        this.onboardingTips = onboardingTips;
        this.localization = localization;
        this.activeAggregations = activeAggregations;
        this.boxSizes = boxSizes;
        this.viewConfiguration = viewConfiguration;
        this.modelLocaleId = modelLocaleId;
    }

    public boolean isOnboardingTips() {
        return this.onboardingTips;
    }

    public Localization getLocalization() {
        return localization;
    }

    public Set<String> getActiveAggregations() {
        return activeAggregations;
    }

    public Map<String, Size> getBoxSizes() {
        return boxSizes;
    }

    public WebClientViewConfiguration getViewConfiguration() {
        return viewConfiguration;
    }

    public String getModelLocaleId() {
        return modelLocaleId;
    }
}
