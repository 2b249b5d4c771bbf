/*
 * Gives access to the MasterCompareColumn this object refers to.
 */
package com.calnolio.summa.client.sections.position.columns;

public interface ColumnReference {
    MasterCompareColumn getReferenceColumn();
}
