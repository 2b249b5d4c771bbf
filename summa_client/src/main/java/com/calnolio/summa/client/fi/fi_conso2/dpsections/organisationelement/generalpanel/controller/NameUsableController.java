/*
 * Answers one yes/no question: whether the name can be used.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller;

public interface NameUsableController {
    boolean isNameUsable();
}
