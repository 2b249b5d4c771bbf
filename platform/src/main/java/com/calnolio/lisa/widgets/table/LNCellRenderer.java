package com.calnolio.lisa.widgets.table;

import javax.swing.table.TableCellRenderer;

/**
 * Draws the cells of a table column in its own way, in place of the table's text rendering.
 */
@FunctionalInterface
public interface LNCellRenderer extends TableCellRenderer {
}
