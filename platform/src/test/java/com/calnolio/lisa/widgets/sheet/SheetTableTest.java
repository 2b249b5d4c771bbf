package com.calnolio.lisa.widgets.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class SheetTableTest {

	/**
	 * Wechselkurse' Datenebene switched from the actual level (four columns) to a plan level (three, more rows): the
	 * rate sheet is built anew as CurrencyRateDetailTab does, its column width controller (reading the sheet's
	 * columns) set before its table learnt of the new columns; the table shows the plan level's columns and rows.
	 */
	@Test
	void aSheetBuiltAnewWithFewerColumnsIsShownWithThem() {
		Sheet sheet = new Sheet();
		SheetTable table = new SheetTable(sheet);
		ColumnWidthController widths = new ColumnWidthController() {
			@Override
			public int getColumnWidth(int column) {
				return (Integer) sheet.getColumn(column).getUserObject();
			}

			@Override
			public boolean setColumnWidth(int column, int width) {
				return false;
			}

			@Override
			public double getColumnAdjustingWeight(int column) {
				return 0;
			}

			@Override
			public boolean setColumnAdjustingWeight(int column, double weight) {
				return false;
			}

			@Override
			public int getRowLabelWidth(int index) {
				return 0;
			}

			@Override
			public boolean setRowLabelWidth(int index, int width) {
				return false;
			}

			@Override
			public double getRowLabelAdjustingWeight(int index) {
				return 0;
			}
		};
		for (int[] level : new int[][] {{4, 12}, {3, 24}}) {
			sheet.clear();
			for (int column = 0; column < level[0]; column++) {
				sheet.addColumn().setUserObject(60 + column);
			}
			sheet.setColumnWidthController(widths);
			for (int row = 0; row < level[1]; row++) {
				sheet.addRow();
			}
			sheet.fireSheetChanged();
		}
		javax.swing.JTable shown = (javax.swing.JTable) ((javax.swing.JScrollPane) table.getTable().getComponent(0)).getViewport().getView();
		assertEquals(List.of(3, 24), List.of(shown.getColumnCount(), shown.getRowCount()));
	}

	/**
	 * The Import-Statusbericht's import-count dialog sets its month columns 50 px wide and fits them to their
	 * labels, then packs: the table's view, resized so, keeps them fitted (not cut to "01/2…").
	 */
	@Test
	void columnsFittedToTheirLabelsStaySoAsTheViewIsResized() throws Exception {
		Sheet sheet = new Sheet();
		SheetTable table = new SheetTable(sheet);
		sheet.addRow();
		sheet.addColumn().setColumnWidth(50);
		sheet.addColumnLabels().getLabelCell(0).setValue("Januar 2027");
		sheet.fireSheetChanged();
		table.getTable().adjustToPreferredColumnWidth(false);
		javax.swing.JScrollPane scrollPane = (javax.swing.JScrollPane) table.getTable().getComponent(0);
		javax.swing.table.TableColumn month = ((javax.swing.JTable) scrollPane.getViewport().getView()).getColumnModel().getColumn(0);
		int fitted = month.getPreferredWidth();
		scrollPane.getViewport().setSize(400, 100);
		javax.swing.SwingUtilities.invokeAndWait(() -> { });
		assertEquals(List.of(true, fitted), List.of(fitted > 50, month.getPreferredWidth()));
	}
}
