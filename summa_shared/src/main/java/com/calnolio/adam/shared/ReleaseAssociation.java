/*
 * Pairs an internationalisation release name, fixed at construction, with a feature release that
 * may be null and can be replaced later through setFeatureRelease.
 */
package com.calnolio.adam.shared;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class ReleaseAssociation implements Serializable {
    private final String internationalisationRelease;
    private String featureRelease;

    public ReleaseAssociation(String internationalisationRelease, @Nullable String featureRelease) {
        this.internationalisationRelease = internationalisationRelease;
        this.featureRelease = featureRelease;
    }

    public String getInternationalisationRelease() {
        return internationalisationRelease;
    }

    @Nullable
    public String getFeatureRelease() {
        return featureRelease;
    }

    public void setFeatureRelease(String featureRelease) {
        this.featureRelease = featureRelease;
    }

    @Override
    public String toString() {
        // A null feature release is printed as the word null, so an internationalisation release
        // "R1" with no feature release gives "R1(null)".
        return getInternationalisationRelease() + "(" + getFeatureRelease() + ")";
    }
}
