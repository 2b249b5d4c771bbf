package com.calnolio.lisa.widgets.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.lisa.widgets.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;

/**
 * A table keeps to the height of its rows; placed narrower than its columns (the view configuration's
 * Dimensionen table), the horizontal bar that then shows hides none of them; placed wider, it keeps no room for one.
 */
class LNTableRowsInSightTest {

	@Test
	void aTableNarrowerThanItsColumnsShowsAllItsRowsAboveItsScrollBar() {
		JScrollPane scrollPane = laidOut(200);
		assertTrue(scrollPane.getHorizontalScrollBar().isVisible());
		int rows = scrollPane.getViewport().getView().getPreferredSize().height;
		assertTrue(scrollPane.getViewport().getExtentSize().height >= rows, scrollPane.getViewport().getExtentSize() + " for rows " + rows);
	}

	/** Placed wider than its columns, no empty strip is kept below its last row for a bar that doesn't show. */
	@Test
	void aTableWiderThanItsColumnsEndsAtItsLastRow() {
		JScrollPane scrollPane = laidOut(600);
		assertEquals(scrollPane.getViewport().getView().getPreferredSize().height, scrollPane.getViewport().getExtentSize().height);
	}

	/** Unstretched in a form's row that takes the spare height (a rate table's 24 months), it shows all its rows. */
	@Test
	void aTableInARowGivingRoomShowsAllItsRows() {
		LNTable table = table(40);
		JPanel form = new JPanel();
		FormLayout layout = FormLayout.createEmbeddedDefault(form);
		layout.add(0, 0, table, FormLayout.NORTHWEST);
		layout.addRowToFillIfSpaceAvailable(table);
		form.setSize(600, 1200);
		layOut(form);
		JScrollPane scrollPane = scrollPaneOf(table);
		int rows = scrollPane.getViewport().getView().getPreferredSize().height;
		assertTrue(scrollPane.getViewport().getExtentSize().height >= rows, scrollPane.getViewport().getExtentSize() + " for rows " + rows);
	}

	/** It asks for the width of its columns, not Swing's default 450 px (a ticket's crew, a rate table's months). */
	@Test
	void aTableAsksForTheWidthOfItsColumns() {
		assertEquals(3 * AbstractLNTableModelAndFormatModel.DEFAULT_COLUMN_WIDTH, table(6).getPreferredSize().width);
	}

	/** A six-row table at the top of a form of that width, laid out as a shown window would, again as the scroll bars show or hide. */
	private static JScrollPane laidOut(int width) {
		LNTable table = table(6);
		JPanel form = new JPanel(new BorderLayout());
		form.add(table, BorderLayout.NORTH);
		for (int layouts = 0; layouts < 2; layouts++) {
			form.setSize(width, form.getPreferredSize().height);
			layOut(form);
		}
		return scrollPaneOf(table);
	}

	private static LNTable table(int rows) {
		return new LNTable(new AbstractLNTableModelAndFormatModel() {
			@Override
			public int getRowCount() {
				return rows;
			}

			@Override
			public int getColumnCount() {
				return 3;
			}

			@Override
			public Object getDataItem(int row, int column) {
				return row + "/" + column;
			}
		}, null, null);
	}

	/** Lays the parts out as a shown window would (validate needs a peer). */
	private static void layOut(Container container) {
		container.doLayout();
		for (Component component : container.getComponents()) {
			if (component instanceof Container) {
				layOut((Container) component);
			}
		}
	}

	private static JScrollPane scrollPaneOf(LNTable table) {
		for (Component component : table.getComponents()) {
			if (component instanceof JScrollPane) {
				return (JScrollPane) component;
			}
		}
		throw new AssertionError("no scroll pane");
	}
}
