/*
 * Enumerates the specification kinds as CategoryMember values, each carrying display NameData
 * built from a UIName. getName returns the constant's identifier, for example REQUIREMENT.
 * toString returns the formatted display text instead, so the two results differ for the same
 * constant.
 */
package com.calnolio.adam.shared.feature;

import com.calnolio.adam.shared.numberedelement.CategoryMember;

import java.io.Serializable;

import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public enum SpecCategory implements CategoryMember {
    REQUIREMENT((NameData) UIName.DE("RequirementSpec")),
    FUNCTION((NameData) UIName.DE("FunctionSpec")),
    DEVELOPMENT((NameData) UIName.DE("DevelopmentSpec")),
    QUALITY((NameData) UIName.DE("QualitySpec")),
    ACCEPTANCE((NameData) UIName.DE("AcceptanceSpec")),
    DOC((NameData) UIName.DE("DocSpec"));

    private final NameData nameData;

    SpecCategory(@NotNull final NameData nameData) {
        this.nameData = nameData;
    }

    /**
     * Builds the Name from name(), not from nameData, so it stays the programmatic identifier.
     */
    @Override
    public Name getName() {
        return Name.valueOf(name());
    }

    @Override
    public Serializable toSerializable() {
        return this;
    }

    @Override
    @NotNull
    public NameData getNameData() {
        return nameData;
    }

    @Override
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString(nameData);
    }
}
