/*
 * Holds one session's web-client user settings: the onboarding-tips flag, localization, active
 * aggregations, named box sizes and view configuration. UserSettingsProperty builds it from the
 * stored user model when a session first asks for it. Callers change it through the setters, and
 * that same instance is written back when the session is destroyed.
 */
package com.calnolio.summa.servlet.rest.webclient.user;

import com.calnolio.summa.servlet.rest.webclient.container.Localization;
import com.calnolio.summa.servlet.rest.webclient.viewconfig.WebClientViewConfiguration;
import com.calnolio.user.database.model.Aggregation;
import com.calnolio.user.database.model.Size;

import java.util.Map;
import java.util.Set;

public class UserSettingsConfiguration {
    private boolean onboardingTipsEnabled;
    private Localization localization;
    private Set<Aggregation> activeAggregations;
    /**
     * Maps a box name to its size. It is loaded as an empty map when no stored settings exist, and
     * each entry is converted to a persisted size on store.
     */
    private Map<String,Size> boxSizes;
    private WebClientViewConfiguration viewConfiguration;

    /**
     * Every argument is stored by reference, with no copying or null checks, so later changes to
     * the passed set or map show up here.
     */
    public UserSettingsConfiguration(boolean onboardingTipsEnabled,
                                     Localization localization,
                                     Set<Aggregation> activeAggregations,
                                     Map<String,Size> boxSizes, WebClientViewConfiguration viewConfiguration) {
        this.onboardingTipsEnabled = onboardingTipsEnabled;
        this.localization = localization;
        this.activeAggregations = activeAggregations;
        this.boxSizes = boxSizes;
        this.viewConfiguration = viewConfiguration;
    }

    public void setOnboardingTipsEnabled(boolean onboardingTipsEnabled) {
        this.onboardingTipsEnabled = onboardingTipsEnabled;
    }

    public boolean isOnboardingTipsEnabled() {
        return onboardingTipsEnabled;
    }

    public void setActiveAggregations(Set<Aggregation> activeAggregations) {
        this.activeAggregations = activeAggregations;
    }

    public Set<Aggregation> getActiveAggregations() {
        return activeAggregations;
    }

    public Map<String, Size> getBoxSizes() {
        return boxSizes;
    }

    public void setBoxSizes(Map<String, Size> boxSizes) {
        this.boxSizes = boxSizes;
    }

    public WebClientViewConfiguration getViewConfiguration() {
        return viewConfiguration;
    }

    public void setViewConfiguration(WebClientViewConfiguration viewConfiguration) {
        this.viewConfiguration = viewConfiguration;
    }
}
