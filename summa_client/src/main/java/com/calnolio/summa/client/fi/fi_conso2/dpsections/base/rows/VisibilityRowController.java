package com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows;

/**
 * Decides whether the rows it controls are visible.
 */
public interface VisibilityRowController
{
    /**
     * Returns whether the specific rows of that controller shall be visible.
     */
    boolean isRowVisible();
}
