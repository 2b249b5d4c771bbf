/*
 * Holds a user's language and the date, number and negative-number formats, and converts between
 * JSON and a LanguageAndFormattingProvider in both directions. Jackson builds it through the
 * constructor with four required properties. ofLanguageAndFormattingProvider maps the provider's
 * language tag to a LanguageCode, which throws BadRequestException for a missing or unsupported
 * language. toLanguageAndFormattingProvider rebuilds a provider from the stored values. equals and
 * hashCode both use all four fields.
 */
package com.calnolio.summa.servlet.rest.webclient.container;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnolio.lisa.locale.UIDateFormat;
import com.calnolio.lisa.locale.UILanguageTag;
import com.calnolio.lisa.locale.uilangueandformatting.LanguageAndFormattingProvider;
import com.calnolio.lisa.locale.uilangueandformatting.UILanguageAndFormattingProvider;

import java.util.Arrays;
import java.util.Objects;

import javax.ws.rs.BadRequestException;

import ln.base_locale.UINegativeNumberFormat;
import ln.base_locale.UINumberFormat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Localization {

    private final @NotNull LanguageCode languageCode;
    private final @NotNull UIDateFormat dateFormat;
    private final @NotNull UINumberFormat numberFormat;
    private final @NotNull UINegativeNumberFormat negativeNumberFormat;

    @JsonCreator
    public Localization(@JsonProperty(value = "languageCode", required = true) LanguageCode languageCode,
                        @JsonProperty(value = "dateFormat", required = true) UIDateFormat dateFormat,
                        @JsonProperty(value = "numberFormat", required = true) UINumberFormat numberFormat,
                        @JsonProperty(value = "negativeNumberFormat", required = true) UINegativeNumberFormat negativeNumberFormat) {
        this.languageCode = languageCode;
        this.dateFormat = dateFormat;
        this.numberFormat = numberFormat;
        this.negativeNumberFormat = negativeNumberFormat;
    }

    /**
     * Reads the four settings from the provider. The language tag goes through
     * LanguageCode.ofUILanguageTag, so a provider with an unsupported language makes this call
     * fail with a 400 bad-request error.
     */
    @NotNull
    public static Localization ofLanguageAndFormattingProvider(@NotNull LanguageAndFormattingProvider languageAndFormattingProvider) {
        return new Localization(LanguageCode.ofUILanguageTag(languageAndFormattingProvider.getUILanguageTag()),
                languageAndFormattingProvider.getUIDateFormat(),
                languageAndFormattingProvider.getUINumberFormat(),
                languageAndFormattingProvider.getUINegativeNumberFormat()
        );
    }

    @NotNull
    public LanguageCode getLanguageCode() {
        return languageCode;
    }

    @NotNull
    public UIDateFormat getDateFormat() {
        return dateFormat;
    }

    @NotNull
    public UINumberFormat getNumberFormat() {
        return numberFormat;
    }

    @NotNull
    public UINegativeNumberFormat getNegativeNumberFormat() {
        return negativeNumberFormat;
    }

    @NotNull
    public LanguageAndFormattingProvider toLanguageAndFormattingProvider() {
        // Uses the UILanguageTag bound to the stored LanguageCode constant, so the rebuilt
        // provider carries one of the seven listed languages.
        return new UILanguageAndFormattingProvider(languageCode.languageTag, dateFormat, numberFormat, negativeNumberFormat);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Localization that = (Localization) o;
        // Fields are compared by identity, so two instances are equal only when they hold the same
        // four objects.
        return languageCode == that.languageCode &&
                dateFormat == that.dateFormat &&
                numberFormat == that.numberFormat &&
                negativeNumberFormat == that.negativeNumberFormat;
    }

    @Override
    public int hashCode() {
        return Objects.hash(languageCode, dateFormat, numberFormat, negativeNumberFormat);
    }

    /**
     * Two-letter lower-case codes, each bound to one UILanguageTag. A constant's name must equal
     * its tag's language code string for ofUILanguageTag to find it.
     */
    public enum LanguageCode {

        de(UILanguageTag.GERMAN),
        en(UILanguageTag.ENGLISH),
        nl(UILanguageTag.DUTCH),
        fr(UILanguageTag.FRENCH),
        ru(UILanguageTag.RUSSIAN),
        zh(UILanguageTag.CHINESE),
        es(UILanguageTag.SPANISH),
        ;

        private @NotNull UILanguageTag languageTag;

        LanguageCode(@NotNull UILanguageTag languageTag) {
            this.languageTag = languageTag;
        }

        @NotNull
        public static LanguageCode ofUILanguageTag(@Nullable UILanguageTag tag) {
            // A null tag is rejected as a bad request before the tag is dereferenced below.
            if (tag == null) {
                throw new BadRequestException("No language code provided.");
            }
            // Extracts the plain language code string from the tag. A tag whose code is "de" maps
            // to the constant de, because matching compares against name().
            final String languageCode = tag.getLanguageTag().getLanguageCode().getLanguageCode();
            // Linear search over the seven constants. A code with no matching constant, such as
            // "it", raises BadRequestException with the code in its message.
            return Arrays.stream(LanguageCode.values())
                         .filter(code -> languageCode.equals(code.name()))
                         .findFirst()
                         .orElseThrow(() -> new BadRequestException("Unknown language code: " + languageCode));
        }
    }
}
