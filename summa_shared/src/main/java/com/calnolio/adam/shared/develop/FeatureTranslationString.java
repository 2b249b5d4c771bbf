/*
 * Pairs a German and an American English text of a feature as one serializable value; both are set
 * once at construction and never change.
 */
package com.calnolio.adam.shared.develop;

import java.io.Serializable;

public class FeatureTranslationString implements Serializable {

    private final String germanString;
    private final String americanString;

    public FeatureTranslationString(String germanString, String americanString) {
        this.germanString = germanString;
        this.americanString = americanString;
    }

    public String getGermanString() {
        return germanString;
    }

    public String getAmericanString() {
        return americanString;
    }
}
