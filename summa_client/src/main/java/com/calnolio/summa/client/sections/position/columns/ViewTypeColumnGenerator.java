/*
 * Abstract ColumnGenerator marker with no members of its own.
 */
package com.calnolio.summa.client.sections.position.columns;

public abstract class ViewTypeColumnGenerator implements ColumnGenerator {
}
