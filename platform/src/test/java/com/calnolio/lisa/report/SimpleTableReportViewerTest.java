package com.calnolio.lisa.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

class SimpleTableReportViewerTest {

	/**
	 * "Links ohne Ziel suchen" packs its dialog to the viewer, whose columns ask for their texts' widths, so its
	 * Link and Fehler cells show whole; narrower, a cut cell shows its whole text as its tool tip, a whole one none.
	 */
	@Test
	void columnsAskForTheirTextsAndACutCellShowsItsTextAsItsToolTip() {
		System.setProperty("java.awt.headless", "true");
		SimpleTableReport report = new SimpleTableReport();
		report.addColumn(UIText.DE("Hilfekapitel"));
		report.addColumn(UIText.DE("Link"));
		report.addColumn(UIText.DE("Fehler"));
		String link = "Bibliothek Lager (lnfc:4711/Lager/Bibliothek)";
		SimpleTableReport.Row row = report.addRow();
		row.addValue(Text.valueOf("Lager"));
		row.addValue(Text.valueOf(link), null, "lnfc:4711");
		row.addValue(Text.valueOf("Das Linkziel ist kein Hilfekapitel."));
		SimpleTableReportViewer viewer = new SimpleTableReportViewer();
		viewer.setSimpleTable(report);
		JTable table = (JTable) ((javax.swing.JScrollPane) viewer.getComponent(1)).getViewport().getView();

		viewer.setSize(viewer.getPreferredSize());
		layOut(viewer);
		int linkWidth = table.getFontMetrics(table.getFont()).stringWidth(link);
		assertTrue(table.getColumnModel().getColumn(1).getWidth() > linkWidth, table.getColumnModel().getColumn(1).getWidth() + " for " + linkWidth);
		assertNull(toolTip(table, 1));

		viewer.setSize(300, viewer.getPreferredSize().height);
		layOut(viewer);
		assertEquals(link, toolTip(table, 1));
	}

	/** A column dragged to the front keeps its cells' links: the link style is drawn in the cell with the link. */
	@Test
	void aMovedColumnShowsItsOwnCellsLinks() {
		System.setProperty("java.awt.headless", "true");
		SimpleTableReport report = new SimpleTableReport();
		report.addColumn(UIText.DE("Hilfekapitel"));
		report.addColumn(UIText.DE("Link"));
		SimpleTableReport.Row row = report.addRow();
		row.addValue(Text.valueOf("Lager"));
		row.addValue(Text.valueOf("Bibliothek"), null, "lnfc:4711");
		SimpleTableReportViewer viewer = new SimpleTableReportViewer();
		viewer.setSimpleTable(report);
		JTable table = (JTable) ((javax.swing.JScrollPane) viewer.getComponent(1)).getViewport().getView();
		table.moveColumn(1, 0);
		assertEquals(java.awt.Color.BLUE, table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0).getForeground());
	}

	private static String toolTip(JTable table, int column) {
		Rectangle cell = table.getCellRect(0, column, false);
		return table.getToolTipText(new MouseEvent(table, MouseEvent.MOUSE_MOVED, 0, 0, cell.x + 2, cell.y + 2, 0, false));
	}

	private static void layOut(java.awt.Container container) {
		container.doLayout();
		for (java.awt.Component child : container.getComponents()) {
			if (child instanceof java.awt.Container) {
				layOut((java.awt.Container) child);
			}
		}
	}
}
