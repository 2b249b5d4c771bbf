/*
 * Drives a TaxNewPeriodFormBlock through the editor handler it registers with its form panel, then
 * checks the accumulated deficit stored in its TaxNewPeriodFormBlockData. The view context is set
 * to show each value with its own decimals.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.taxnew;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockPanel;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodForm;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.TaxNewPeriodFormBlockData;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

/**
 * The deficit of a tax block is kept in minor units of the transaction currency, also where the
 * view shows each value with its own decimals.
 */
class TaxNewPeriodFormBlockTest {

	@Test
	void aDeficitTypedWithOneDecimalIsKeptInCurrencyUnitsWhenTheViewShowsOwnDecimals() {
		PeriodFormViewContext context = new PeriodFormViewContext(null);
		// The expected 12350 assumes this transaction currency has two decimals.
		context.setTransactionCurrency(new TransactionCurrencyTreeDataNode(1L, Name.NIL, "", 2, 1L, URIPath.NIL));
		// Even when the view shows each value with its own decimals, the stored deficit is still
		// expected in the currency's minor units rather than in the typed number of decimals.
		context.setDecimalDigits(ClarkAppFrameViewConfig.DECIMAL_DIGITS_SHOW);
		TaxNewPeriodFormBlockData data = TaxNewPeriodFormBlockData.createDefault("Steuer", null);
		TaxNewPeriodFormBlock block = new TaxNewPeriodFormBlock(new PeriodForm(new PeriodFormData(null)), context, data);
		Editor.Handler[] handler = new Editor.Handler[1];
		// This panel lays out nothing and only keeps each editor handler the block adds, so
		// handler[0] ends up holding the last one.
		block.initFormPanel(new FormBlockPanel(null, block, 0) {
			@Override
			public void addComponent(int i, int j, Component component, FormAlignment horizontalAlignment) {
			}

			@Override
			public void addEditor(int i, int j, ValueEditor editor, Editor.Handler editorHandler, FormAlignment horizontalAlignment) {
				handler[0] = editorHandler;
			}
		});

		// 1235 with one decimal is 123.5. In a currency of two decimals that is 12350 minor units,
		// not the 1235 as typed.
		handler[0].setSelection(new FormattedNumber(1235L, 1, false));

		assertEquals(12350L, data.getAccumulatedDeficit());
	}
}
