/*
 * Builds an InterestRateEditorModel on an InterestRateConfigurationContainer held in a panel model
 * and checks the result. The sorted saldos of one month become rows of from/to bounds. A bound
 * edit moves a saldo together with its rate. Row removals and typed rates write back into the same
 * container.
 */
package com.calnolio.summa.client.sections.journal.creditlineinterest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFormattedTextField;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.panelwidgets.DefaultPanelModel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.table.LNCellEditor;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.subcontainer.InterestRateConfigurationContainer;

import ln.base_data.locale.DisplayDataFormatContextManager;

class InterestRateEditorModelTest {

	private static final Month JUNE = Month.create(2025, 6);

	private final InterestRateConfigurationContainer configuration =
			InterestRateConfigurationContainer.createUninitializedInterestRateConfigurationContainer();

	/**
	 * Puts rate 0.01 × (position + 1) under each saldo for June, so model(5000, 0, 1000) gives
	 * 5000 → 0.01, 0 → 0.02 and 1000 → 0.03, whatever order the saldos are sorted in.
	 */
	private InterestRateEditorModel model(long... saldos) {
		for (int i = 0; i < saldos.length; i++) {
			configuration.putInterestRateConfiguration(JUNE, saldos[i], 0.01 * (i + 1));
		}
		DefaultPanelModel panel = new DefaultPanelModel();
		panel.set("decimalDigit", 2);
		panel.set("monthRangeConfiguration", configuration);
		return new InterestRateEditorModel(panel, JUNE);
	}

	private static long bound(InterestRateEditorModel model, int row, int column) {
		return ((FormattedNumber) model.getValue(row, column)).longValue();
	}

	private static FormattedNumber saldo(long value) {
		return new FormattedNumber(value, 2, true);
	}

	@Test
	void rowsShowTheContainersSaldosAsRangesWithOpenOuterBounds() {
		// Sorted saldos 0, 1000 and 5000 give three rows: the first starts at Long.MIN_VALUE, the
		// last ends at Long.MAX_VALUE, and 5000 itself shows up as no bound.
		InterestRateEditorModel model = model(5000, 0, 1000);

		assertEquals(3, model.getRowCount());
		assertEquals(List.of(Long.MIN_VALUE, 0L, 0L, 1000L, 1000L, Long.MAX_VALUE),
				List.of(bound(model, 0, 0), bound(model, 0, 1), bound(model, 1, 0), bound(model, 1, 1), bound(model, 2, 0), bound(model, 2, 1)));
		assertEquals(0.02, ((Number) model.getValue(0, 2)).doubleValue(), 1e-9); // the rate put under saldo 0
	}

	@Test
	void aBoundMayOnlyMoveStrictlyBetweenItsNeighboursAndTakesItsRateAlong() {
		// The rows are MIN..0, 0..1000 and 1000..MAX. Each of the next three edits would put a
		// saldo onto a neighbouring saldo, so none of them may change the container.
		InterestRateEditorModel model = model(0, 1000, 5000);

		model.setValue(1, 1, saldo(5000)); // onto the next saldo
		model.setValue(2, 0, saldo(0)); // onto the previous saldo
		model.setValue(1, 0, saldo(1000)); // the from-bound of row 1 onto its own to-bound
		assertEquals(List.of(0L, 1000L, 5000L), new ArrayList<>(configuration.getSortedSaldos(JUNE)));

		model.setValue(2, 0, saldo(4999)); // the from-bound of row 2 is saldo 1000
		assertEquals(List.of(0L, 4999L, 5000L), new ArrayList<>(configuration.getSortedSaldos(JUNE)));
		// 4999 lies strictly between 0 and 5000, so saldo 1000 is replaced by 4999, and its rate
		// of 0.02 now sits under 4999.
		assertEquals(0.02, configuration.getInterestRates(JUNE).get(4999L), 1e-9);
	}

	@Test
	void removingRowsDropsTheirSaldosButOneRangeStaysAndAOneValueRangeTakesNoSplit() {
		// The rows are MIN..100, 100..101 and 101..MAX. Only the middle range has no whole value
		// strictly inside it, so no row may be added after it.
		InterestRateEditorModel model = model(100, 101, 5000);
		assertTrue(model.isRowRemovable(0));
		assertTrue(model.isEmptyRowAddableAfter(0));
		assertFalse(model.isEmptyRowAddableAfter(1));
		assertTrue(model.isEmptyRowAddableAfter(2));

		model.removeRows(List.of(0, 1));

		// Removing rows 0 and 1 drops saldos 100 and 101; the one range left may not be removed.
		assertEquals(List.of(5000L), new ArrayList<>(configuration.getSortedSaldos(JUNE)));
		assertFalse(model.isRowRemovable(0));
	}

	@Test
	void aRateTypedInTheZinssatzCellKeepsItsDecimals() {
		InterestRateEditorModel model = model(0);
		LNCellEditor editor = model.getCellFormat(0, 2).getCellEditor();
		// the cell's editor shows the rate the table sets, and 4,5 is typed
		((JFormattedTextField) editor.getEditorComponent(model.getValue(0, 2)))
				.setText(NumberFormat.getNumberInstance(DisplayDataFormatContextManager.getDisplayDataFormatContext().getLocale()).format(4.5));
		model.setValue(0, 2, editor.getCellEditorValue());
		// 4,5 typed in the locale's format is stored as the fraction 0.045, so the cell shows the
		// rate in percent.
		assertEquals(0.045, configuration.getInterestRates(JUNE).get(0L), 1e-9);
	}
}
