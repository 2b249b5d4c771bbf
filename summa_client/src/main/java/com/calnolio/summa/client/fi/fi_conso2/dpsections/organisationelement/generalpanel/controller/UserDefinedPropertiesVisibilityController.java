/*
 * Answers one yes/no question: whether user-defined properties are visible.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller;

public interface UserDefinedPropertiesVisibilityController {
    boolean isVisible();
}
