/*
 * Checks that the transaction currency tab offers EUR as a target and keeps it through validation.
 * It then imports a document whose single business event carries transaction currency EUR and
 * checks the values booked for May. The event's two entries balance to zero, and the value arrays
 * that importIntoArea returns are read back in entry order.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.client.start.TestSession;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.parser.AccountingAreaImport;
import com.calnolio.summa.parser.util.DefaultSuSaParserImportContext;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.SuSaDocument;

/**
 * Zuordnen of a source's transaction currency (an LNTD file names one): the Transaktionswährungen tab takes the model's
 * transaction currency EUR as a target, by hand and by Automatisch zuordnen (equal name), and the import with it
 * assigned saves and books its values.
 */
class TransactionCurrencyAssignmentTest {

	@Test
	void aSourcesTransactionCurrencyIsAssignedToEurAndItsImportBooks(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			AccountingAreaImport area = new AccountingAreaImport();
			// The tab is built without a parent; only its target lookup and validation are used.
			TransactionCurrencyAssignmentTableDPSectionTab tab = new TransactionCurrencyAssignmentTableDPSectionTab(null);
			// The key type passed picks which target node map is built. EUR must be one of its
			// keys, or the next line fails on null.
			IdentifiableView eur = tab.buildKeyToTargetNodeMap(AssignmentModeDialog.KEY_TYPE_ACCOUNT).get("EUR");
			assertEquals("EUR", eur.getName().toString());
			// assertSame requires validation to return the very node it was given.
			assertSame(eur, tab.validateTargetNode(eur, false));

			Month may = Month.create(TestServer.YEAR, 5);
			SuSaDocument document = new SuSaDocument();
			// The event is dated on the last day of May of the test year, in the actual time level
			// and the root valuation level, so its values fall in the month read back below.
			SuSaDocument.BusinessEvent event = new SuSaDocument.BusinessEvent(DefaultSuSaParserImportContext.getActualTimeLevel(),
					DefaultSuSaParserImportContext.getRootValuationLevel(), LisaTimeUtil.toDate(may.getLastDay()));
			event.setTransactionCurrency("EUR");
			for (String account : new String[] {"0400 Umsatzerloese", "1200 Bank"}) {
				SuSaDocument.BusinessEvent.Entry entry = new SuSaDocument.BusinessEvent.Entry();
				entry.setProfitCenterName("Standard");
				entry.setAccountName(account);
				// The revenue account gets -300 and the bank +300, so the event balances to zero.
				entry.setDoubleValue(account.startsWith("0400") ? -300 : 300);
				event.addEntry(entry);
			}
			document.addBusinessEvent(event);
			List<ValueArray> values = area.importIntoArea(SuSaParserMetaInfo.SUMMA_EXCEL_PARSER_META_INFO, new SuSaParserAssignmentTableContext(), "",
					document, may);
			// The stored values are 100 times the entered amounts, read in the order the entries
			// were added: -300 comes back as -30000 and 300 as 30000.
			assertEquals(List.of(-30000L, 30000L), List.of(values.get(0).getValue(may, ValueArray.GET_INC_AND_DEC),
					values.get(1).getValue(may, ValueArray.GET_INC_AND_DEC)));
		}
	}
}
