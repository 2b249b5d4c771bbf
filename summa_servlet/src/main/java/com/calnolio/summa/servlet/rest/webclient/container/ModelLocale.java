/*
 * Name and id of a model locale as exchanged in JSON. id is a required property and name is
 * optional.
 */
package com.calnolio.summa.servlet.rest.webclient.container;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnolio.sarah.database.model.attribute.PersistentAttribute;
import com.calnolio.summa.servlet.rest.webclient.WebReportUtil;

import org.jetbrains.annotations.NotNull;

public class ModelLocale {

    private final String name;
    private final String id;

    @JsonCreator
    public ModelLocale(@JsonProperty("name") String name,
                       @JsonProperty(value = "id", required = true) @NotNull String id) {
        this.name = name;
        this.id = id;
    }

    /**
     * Builds from a PersistentAttribute whose isModelLocale() must be true, which is checked only
     * with -ea. The id is the attribute's key and the name comes from WebReportUtil.getName.
     */
    @NotNull
    public static ModelLocale of(@NotNull PersistentAttribute modelLocale) {
        assert modelLocale.isModelLocale();
        return new ModelLocale(WebReportUtil.getName(modelLocale), modelLocale.getKey());
    }

    public @JsonProperty("name") String getName() {
        return name;
    }

    public @JsonProperty("id") @NotNull String getId() {
        return id;
    }
}
