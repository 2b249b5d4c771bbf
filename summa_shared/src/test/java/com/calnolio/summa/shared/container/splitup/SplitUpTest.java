/*
 * Adds two split-up entries built from the same values for one accounting area, month, valuation
 * level, Ist time level and USD and EUR display currencies. They are booked on a historical rate
 * journal handler with no partner or transaction type set, and the test checks that the split-up
 * keeps both entries.
 */
package com.calnolio.summa.shared.container.splitup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

class SplitUpTest {

	@Test
	void historicalRateJournalEntriesWithoutPartnerAndTransactionTypeAreAdded() {
		SplitUp splitUp = new SplitUp();
		AccountingAreaTreeDataNode area = new AccountingAreaTreeDataNode(5L, (NameData) UIName.DE("BK1"), "BK1", 1L, 1L, URIPath.NIL);
		// The business event carries the server class name of the historical rate journal handler,
		// which makes these entries historical rate journal entries.
		IdentifiableView journal = new IdentifiableView(9L, null,
				"com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateJournalHandler", URIPath.NIL);
		// Each pass builds a parameter with the same values, so the same entry is added twice.
		for (int i = 0; i < 2; i++) {
			// The area serves as both financial area and value holder; the parameter holds 100 in
			// the transaction currency's display currency and 90 as display currency value, with
			// the EUR node passed beside it.
			splitUp.addSplitUpEntry(new SplitUpEntryParameter.Builder().setMonth(Month.create(2026, 1)).setFinancialArea(area)
					.setFinancialValueHolder(area).setValuationLevel(new IdentifiableView(7L))
					.setTimeLevel(new TimeLevelTreeDataNode(1201L, (NameData) UIName.DE("Ist"), null, true, URIPath.NIL))
					.setDisplayCurrencyOfTransactionCurrency(new DisplayCurrencyTreeDataNode(2L, (NameData) UIName.DE("USD"), null, 2, 12L, URIPath.NIL))
					.setDisplayCurrencyOfTransactionCurrencyValue(100).setDisplayCurrencyValue(90).setBusinessEvent(journal).buildParameter(),
					new DisplayCurrencyTreeDataNode(1L, (NameData) UIName.DE("EUR"), null, 2, 11L, URIPath.NIL));
		}
		// Two entries are expected, one per call, even though partner and transaction type were
		// never set.
		assertEquals(2, splitUp.getUnmodifiableEntries().size());
	}
}
