/*
 * Tests for the tree table's editing, layout and selection. A single click on a check-box cell and
 * on a multi-state cell must reach the model. Widths the layout gives the columns must not be
 * handed to the format model's store. Columns fitted to their values must set the preferred width,
 * and fetching all values must keep the selection. Each test builds a small anonymous tree table
 * model and format model, then drives the inner JTable that find digs out, using sizes, doLayout
 * and synthetic mouse events instead of a shown window.
 */
package com.calnolio.lisa.widgets.treetable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.util.LNMultiCheckBox;

class LNTreeTableCheckBoxCellTest {

	@Test
	void aSingleClickOnACheckBoxCellTicksIt() {
		// Set before any component is built, since AWT reads this property when its toolkit
		// starts.
		System.setProperty("java.awt.headless", "true");
		// as a permission table: a node with a check box in its second column; as a statistic's Zuordnungsstatus, a
		// multi-state box in its third
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Administration");
		// The root's only child, so it takes the row below the root, the row that click aims at.
		DefaultMutableTreeNode fiscalYears = new DefaultMutableTreeNode("Wirtschaftsjahre");
		root.add(fiscalYears);
		// Records each value the model is asked to store, in order, so the assertion can check
		// both clicks and their sequence.
		List<Object> entered = new ArrayList<>();
		DefaultLNTreeTableModel model = new DefaultLNTreeTableModel(root) {
			@Override
			public int getColumnCount() {
				return 3;
			}

			@Override
			public Object getDataItem(Object node, int column) {
				// Column 1 starts unticked, so a click should store TRUE. Column 2 starts at the
				// first state of the multi box, so a click should move it to "positiv".
				return column == 0 ? node : column == 1 ? Boolean.FALSE : "keine Zuordnung";
			}

			@Override
			protected boolean setDataItem(Object node, int column, Object value) {
				// List.add returns true, so every value is reported as accepted and recorded.
				return entered.add(value);
			}
		};
		LNCheckBox checkBox = new LNCheckBox();
		// The painter draws nothing; the test only needs the states the box steps through.
		LNMultiCheckBox<String> assignment = new LNMultiCheckBox<>(new String[] { "keine Zuordnung", "positiv" }, null, (g, value, selected, scale) -> { });
		LNTreeTable treeTable = new LNTreeTable(model, new NodeFormatModel() {
			@Override
			public LNCellFormat getCellFormat(Object node, int column, boolean selected) {
				// The tree column and the root row keep the default format, so only the child's
				// two data cells get editors.
				if (column == 0 || node != fiscalYears) {
					return super.getCellFormat(node, column, selected);
				}
				LNCellFormat format = new LNCellFormat();
				// The same component serves as both the editor and the source of the renderer for
				// its cell.
				format.setCellEditor(column == 1 ? checkBox : assignment);
				format.setCellRenderer(column == 1 ? checkBox.getCellRenderer() : assignment.getCellRenderer());
				return format;
			}
		});
		// The inner JTable inside the tree table's component tree; the clicks and sizes go to it
		// directly.
		JTable table = find(treeTable);
		table.setSize(400, 200);
		// doLayout spreads the columns over the 400 px, so getCellRect below returns where the
		// cells really are.
		table.doLayout();
		click(table, 1);
		click(table, 2);
		// The check box's value comes first because it was clicked first.
		assertEquals(List.of(Boolean.TRUE, "positiv"), entered);
	}

	/**
	 * Simulates one left click in row 1 of the given column, at the centre of the cell.
	 */
	private static void click(JTable table, int column) {
		Rectangle cell = table.getCellRect(1, column, false);
		int x = (int) cell.getCenterX();
		int y = (int) cell.getCenterY();

		// The press carries the button-1 down mask and a click count of 1, as a real single press
		// does.
		MouseEvent press = new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
				x, y, 1, false, MouseEvent.BUTTON1);
		// The release has no modifier mask because the button is up by then.
		MouseEvent release = new MouseEvent(table, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false,
				MouseEvent.BUTTON1);
		// as the table's UI takes a single click (its own mouse handler needs a screen): the press starts the
		// edit of the cell, then press and release go on to the editor
		assertTrue(table.editCellAt(1, column, press));
		Component editor = table.getEditorComponent();
		// convertMouseEvent moves the coordinates from the table's space into the editor's, so the
		// editor sees the click inside itself.
		editor.dispatchEvent(SwingUtilities.convertMouseEvent(table, press, editor));
		editor.dispatchEvent(SwingUtilities.convertMouseEvent(table, release, editor));
	}

	@Test
	void theWidthsTheTablesLayoutGivesItsColumnsAreNotStoredAsTheUsers() {
		System.setProperty("java.awt.headless", "true");
		DefaultLNTreeTableModel model = new DefaultLNTreeTableModel(new DefaultMutableTreeNode("Konto")) {
			@Override
			public int getColumnCount() {
				return 3;
			}

			@Override
			public Object getDataItem(Object node, int column) {
				return node;
			}
		};
		// Collects every width the tree table asks the format model to store; it must stay empty.
		List<Object> stored = new ArrayList<>();
		LNTreeTable treeTable = new LNTreeTable(model, new NodeFormatModel() {
			@Override
			public void setColumnWidth(ColumnWidthContainer[] widths) {
				stored.addAll(List.of(widths));
			}
		});
		// as a Werte tab laid out narrower, then wider, than its columns
		JTable table = find(treeTable);
		// First narrower than three columns need, then far wider, each followed by a layout.
		table.setSize(100, 200);
		table.doLayout();
		table.setSize(1100, 200);
		table.doLayout();
		// An empty list means neither layout handed any width to setColumnWidth.
		assertEquals(List.of(), stored);
	}

	@Test
	void aTreeTableWhoseColumnsFitTheirValuesAsksForThemWhole() {
		System.setProperty("java.awt.headless", "true");
		// as a user's Berechtigungen: columns fitted to their values, together wider than Swing's default 450 px
		DefaultLNTreeTableModel model = new DefaultLNTreeTableModel(new DefaultMutableTreeNode("Berichten und Analysieren")) {
			@Override
			public int getColumnCount() {
				return 5;
			}

			@Override
			public Object getDataItem(Object node, int column) {
				// A long text in columns 1 to 4, so fitted columns come out wide.
				return column == 0 ? node : "Geerbte Berechtigung Schreiben";
			}
		};
		LNTreeTable treeTable = new LNTreeTable(model, new NodeFormatModel());
		// After this call the columns' preferred widths are expected to have grown to their
		// values.
		treeTable.setAutoCalcPreferredColumnWidthOnlyExtend(true);
		int columns = 0;
		// Sums the preferred widths of all five columns of the inner table.
		for (int column = 0; column < 5; column++) {
			columns += find(treeTable).getColumnModel().getColumn(column).getPreferredWidth();
		}
		// Checks that the columns together pass 450 px and that the tree table asks for at least
		// their sum; the message shows both on failure.
		assertTrue(columns > 450 && treeTable.getPreferredSize().width >= columns, columns + " " + treeTable.getPreferredSize());
	}

	/** As the Excel export of a tree table fetches all values: the row the user selected stays selected. */
	@Test
	void fetchingAllValuesKeepsTheSelection() {
		System.setProperty("java.awt.headless", "true");
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Konzern");
		DefaultMutableTreeNode company = new DefaultMutableTreeNode("Tochter");
		root.add(company);
		DefaultLNTreeTableModel model = new DefaultLNTreeTableModel(root) {
			@Override
			public int getColumnCount() {
				return 2;
			}

			@Override
			public Object getDataItem(Object node, int column) {
				return node;
			}
		};
		LNTreeTable treeTable = new LNTreeTable(model, new NodeFormatModel());
		TreePath path = new TreePath(new Object[] { root, company });
		// Focuses the child's row in column 1 before the fetch.
		treeTable.getSelectionModel().setSelection(new LNTreeTableSelection(path, 1), false, false);
		treeTable.ensureAllValuesFetched();
		LNTreeTableCell focused = treeTable.getSelectionModel().getSelection().getFocusedCell();
		// A lost selection gives a null path here instead of a NullPointerException, so
		// assertEquals reports it.
		assertEquals(path, focused == null ? null : focused.getTreePath());
	}

	/**
	 * Depth-first search that returns the first JTable in the component tree, or null if there is
	 * none. A JTable is returned without looking inside it.
	 */
	private static JTable find(Container container) {
		for (Component child : container.getComponents()) {
			JTable table = child instanceof JTable ? (JTable) child : child instanceof Container ? find((Container) child) : null;
			if (table != null) {
				return table;
			}
		}
		return null;
	}
}
