/*
 * Supplies a non-null type description and a refresh model key string.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

public interface TypeDescriptionController {
    @NotNull
    Data getTypeDescription();

    String getRefreshModelKey();
}
