package com.calnolio.adam.shared.develop;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

import static ln.base_data.i18n.UIName.DE;

/**
 * Categories, which may be copied onto features;
 *  subset of the main Categories
 */
public enum SimpleCategories{
    //Main Categories for Dev Orders from here on...
    PROJECT(DE("Kategorie")),
    /**
     * RELEASE, RESPONSIBLE_EXECUTIVE_DEVELOPER, RESPONSIBLE_PRODUCT_DESIGNER, STATE and SD_TEAM
     * are returned by LegacyFilterableCategory.getCategory, whose name() output depends on these
     * constant names.
     */
    RELEASE(DE("Release")),
    RESPONSIBLE_EXECUTIVE_DEVELOPER(DE("Executive Developer")),
    RESPONSIBLE_PRODUCT_DESIGNER(DE("Product Designer")),
    QUALITY_ASSURANCE(DE("Quality Assurance")),
    //Main Categories for RQ from here on...
    STATE(DE("Status")),
    ASSIGNMENT(DE("Aufgabengebiet")),
    SPRINT(DE("Sprint")),
    SD_TEAM(DE("SD-Team")),
    //Travel expense tool
    TRAVEL_COUNTRIES(DE("Verpflegungsaufwand")),
    STANDARD_APPS(DE("Standard-Apps")),
    //Main Categories from requirements from here on...
    RFC_CATEGORY(DE("RFC-Kategorie")),
    VIDEO_CATEGORY(DE("Videokategorie")),
    TRAINING_CATEGORY(DE("Trainingkategorie")),
    RFC_LANGUAGE(DE("Sprache"));


    /**
     * Assigned only in the constructor, so it never changes after creation.
     */
    private UIName displayName;
    SimpleCategories(@NotNull UIName displayName){
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString((Data) displayName);
    }

    public @NotNull UIName getDisplayName() {
        return displayName;
    }
}
