/*
 * Hierarchy choice of a PresentationType: none, the primary hierarchy, or an individual one.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement;

public enum HierarchyType {
    NONE,
    PRIMARY,
    INDIVIDUAL;
}
