/*
 * Holds the selection rules for one category helper: at construction it asks the subclass for one
 * validator per category element the helper allows and prepares a default error message from those
 * elements. A value is accepted when at least one validator accepts it, and each validator sees
 * all the others. The error text comes from the helper's localized tooltips for the current UI
 * language, falling back to the generated message.
 */
package com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers;

import com.calnolio.lisa.locale.UILocaleManager;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import ln.base_data.Data;
import ln.base_data.collection.ReadableDataMap;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.LanguageTag;
import ln.base_data.text.Text;
import ln.base_data.text.TextData;

import calnolio.api.dashboard.fidataaccess.FICategoryElement;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AbstractSelectionFieldConfig {

    /**
     * A TreeMap keeps the elements in their natural order, which also fixes the order in which
     * they appear in the default error message.
     */
    private final Map<FICategoryElement, SelectionValidator> validators = new TreeMap<>();
    private final UIText defaultErrorMessage;
    private UIText errorTooltips;
    private final FICategoryHelper fiCategoryHelper;

    public AbstractSelectionFieldConfig(FICategoryHelper fiCategoryHelper) {
        this.fiCategoryHelper = fiCategoryHelper;

        // This calls the abstract getSelectionValidator before any subclass constructor body has
        // run, so overrides must not depend on the subclass's own instance fields.
        fiCategoryHelper.getFICategoryElements().forEach(
                element -> validators.put(element, getSelectionValidator(element)));
        // Must follow the validator loop, since the message is built from the validator keys.
        defaultErrorMessage = createDefaultErrorMessage();
        this.errorTooltips = fiCategoryHelper.getErrorTooltips();
    }

    protected final FICategoryHelper getFiCategoryHelper() {
        return fiCategoryHelper;
    }

    protected abstract SelectionValidator getSelectionValidator(FICategoryElement key);

    protected final boolean isEmpty() {
        return validators.isEmpty();
    }

    /**
     * A null value is never valid; otherwise the value passes when any validator accepts it, and
     * each validator is handed the full validator collection.
     */
    protected final boolean isAtLeastOneSelectionValidatorValid(@Nullable Object value) {
        if (value == null) {
            return false;
        } else {
            Collection<SelectionValidator> collection = getValidators().values();
            return collection.stream().anyMatch(validator -> validator.isValid(value, collection));
        }
    }

    @NotNull
    protected final TextData getErrorMessageByLanguage() {
        // Tooltips with only NIL values count as unset and the generated message is used;
        // otherwise the text for the current UI language tag is taken, again falling back to the
        // generated message when that language is missing.
        if (!this.errorTooltips.hasAtLeastOneNotNILValue()) {
            return this.defaultErrorMessage;
        } else {
            LanguageTag languageTag = UILocaleManager.getTranslationService().getLanguageTag();
            ReadableDataMap map = this.errorTooltips.getLocalizedTexts();
            if (map.containsKey((Data) languageTag)) {
                return (TextData) map.get((Data) languageTag);
            } else {
                return this.defaultErrorMessage;
            }
        }
    }

    private Map<FICategoryElement, SelectionValidator> getValidators() {
        return validators;
    }

    @NotNull
    private UIText createDefaultErrorMessage() {
        // With no elements the message says nothing can be chosen; one element fills %1; several
        // are split into a comma list and a last element, e.g. keys A, B, C give %1 = "A, B" and
        // %2 = "C".
        if (this.validators.isEmpty()) {
            return UIText.DE("Es können keine Elemente gewählt werden!");
        } else {
            if (this.validators.size() == 1) {
                return (UIText) UIText.textDE("Bitte wählen Sie ein Element vom Typ %1!")
                                      .param("%1", Text.valueOf(this.validators.keySet().iterator().next().toString()))
                                      .build();
            } else {
                StringBuilder builder = new StringBuilder();
                String lastElement = null;
                int index = 0;

                for (FICategoryElement category : this.validators.keySet()) {
                    // The last key is held apart so it can be joined with the word "oder" rather
                    // than a comma.
                    if (index == this.validators.size() - 1) {
                        lastElement = category.toString();
                    } else if (index == 0) {
                        builder.append(category.toString());
                    } else {
                        builder.append(", ").append(category.toString());
                    }

                    ++index;
                }

                return (UIText) UIText.textDE("Bitte wählen Sie ein Element vom Typ %1 oder %2!")
                                      .param("%1", Text.valueOf(builder.toString())).param("%2",
                                                                                           Text.safeValueOf(lastElement))
                                      .build();
            }
        }
    }

    /**
     * The validator receives the whole collection so that one rule can decide in light of the
     * others.
     */
    public interface SelectionValidator {

        boolean isValid(Object data, Collection<SelectionValidator> validatorCollection);
    }
}
