/*
 * Sets up a new model through the same servlet calls the client makes, then checks that it
 * survives a server restart. The server runs on a temporary data directory. A client session
 * creates a transaction currency, tries an accounting area that is refused, adds two consolidation
 * groups, renames a time level and adds two accounts. Each step is checked in a client data model
 * that was fetched before the change. The server is then stopped, the cached models are cleared,
 * and a second server and session load the same settings. The second session checks the currency,
 * the lower group and both account names, reading the accounts by the ids kept in a list across
 * the restart.
 */
package com.calnolio.sarah.server.start;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.MultipleMapDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.datamodel.AccountDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.TimeLevelPanelServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.delayedexecution.UpdateTimeLevelParameter;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/** A new model set up through the servlets as the client calls them, kept across a restart. */
class NewModelSetupTest {

	/**
	 * Parent object of the first consolidation group; the second group is created below the first
	 * one.
	 */
	private static final long ORGANISATION_ROOT = 1453L;
	/**
	 * Ledger read for its debitEqualsCredit flag, given to both consolidation groups, and passed
	 * as the parameter of the position tree that takes the accounts.
	 */
	private static final long GENERAL_LEDGER = 1700L;
	/**
	 * Time level that is read and then renamed.
	 */
	private static final long ACTUAL_TIME_LEVEL = 1201L;

	@Test
	@SuppressWarnings("unchecked")
	void newModelIsSetUpInTheClientsOrderAndKept(@TempDir Path data) throws Exception {
		// The returned base address is used for both logins, so each session reaches a server
		// started from the same configured data directory.
		String base = TestServer.configure(data, "tester", "secret");
		// Declared outside the first session so the account ids outlive it; index 0 holds "1000
		// Kasse" and index 1 holds "1200 Bank", in creation order.
		List<Long> accounts = new ArrayList<>();
		SummaServer server = SummaServer.start(ServerSettings.load());
		try {
			TestServer.open(base, "tester", "secret");
			try {
				PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
				// the roots the client asks for under the ids SummaKeys gives them, and the default ledger
				assertEquals(1452L, panels.readPanelData(1452L).get("oid"));
				assertEquals(3400L, panels.readPanelData(3400L).get("oid"));
				assertEquals(true, panels.readPanelData(GENERAL_LEDGER).get("debitEqualsCredit"));

				// a transaction currency; the open client's currency tree shows it
				TreeDataModel currencies = DataModelAccess.get(Currency2TreeDataModelGenerator.class);
				ServletAccess.get(Currency2PanelServlet.class).createTransactionCurrencies(1351L, new String[] {"EUR"}, 2, false);
				// The node's display currency id is reused as the currency of both consolidation
				// groups.
				TransactionCurrencyTreeDataNode eur = (TransactionCurrencyTreeDataNode) find(currencies, "EUR");
				assertNotNull(eur);

				// an accounting area falls back to the default ledger and is refused for want of the licence
				Map<String, Object> area = new HashMap<>();
				area.put("name", List.of("BK1"));
				area.put("DefaultTransactionCurrency", eur);
				// The key is put with a null value rather than left out.
				area.put("generalLedger", null);
				area.put("firstMonthOfFinancialYear", 1);
				ServerAccessException refused = assertThrows(ServerAccessException.class,
						() -> ServletAccess.get(AccountingAreaServlet.class).createAccountingArea(1401L, area, false));
				// The actual message is passed as the failure text, so a failed check shows what
				// the server said.
				assertTrue(refused.getMessage().contains("lizenzierten Buchungskreisen"), refused.getMessage());

				// two organisation elements on the default ledger; the open client's tree shows them
				TreeDataModel organisation = DataModelAccess.get(OrganisationElementDataModelGenerator.class);
				OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
				elements.createConsolidationGroup(ORGANISATION_ROOT, (NameData) UIName.DE("Konzern"), false, Map.of(),
						eur.getDisplayCurrencyOID(), GENERAL_LEDGER);
				// The second group hangs below this id, so the tree must already show the first
				// group before this lookup.
				long group = find(organisation, "Konzern").getObjectID();
				elements.createConsolidationGroup(group, (NameData) UIName.DE("Tochter"), false, Map.of(),
						eur.getDisplayCurrencyOID(), GENERAL_LEDGER);
				assertNotNull(find(organisation, "Tochter"));

				// a renamed time level shows its new name in the open client's tree
				TreeDataModel timeLevels = DataModelAccess.get(TimeLevelDataModelGenerator.class);
				TimeLevelPanelServlet levels = ServletAccess.get(TimeLevelPanelServlet.class);
				// The time level's current panel data is read so the update can pass every other
				// field back as read and change only the name. The month range is converted to the
				// interval type that the parameter takes.
				Map<String, Object> actual = levels.readPanelData(ACTUAL_TIME_LEVEL);
				levels.updateTimeLevel(new UpdateTimeLevelParameter(ACTUAL_TIME_LEVEL, Name.valueOf("Ist-Daten"), false,
						(MediaDocument) actual.get("descriptionMediaDocument"), (Map<String, Object>) actual.get("attributeValueMap"),
						LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval((MonthRange) actual.get("monthRange")),
						(Boolean) actual.get("archived"), (Boolean) actual.get("closed")));
				assertNotNull(find(timeLevels, "Ist-Daten"));

				// two accounts in the default ledger
				TreeDataModel ledger = DataModelAccess.get(StatisticsDataModelGenerator.class,
						new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class, GENERAL_LEDGER));
				PositionServlet positions = ServletAccess.get(PositionServlet.class);
				for (String account : new String[] {"1000 Kasse", "1200 Bank"}) {
					// Only the object id of the returned view is kept, for the lookups after the
					// restart.
					accounts.add(positions.createAccount(DefaultAccountType.createCurrencyAccountType((byte) 2), ledger.getRoot().getObjectID(),
							ParentPositionChangeProperties.getAllTrue(), false, Name.valueOf(account), null, Map.of(), false,
							DebitCreditType.DEBIT, null).getObjectID());
				}
			} finally {
				// The session is closed while the server still runs, and before stop in the outer
				// finally.
				ServerConnection.close();
			}
		} finally {
			server.stop();
		}
		// Without this, the second session could find the currency and group in the first
		// session's cached models instead of loading them from the restarted server.
		DataModelAccess.clear();
		// Same settings and data directory as before, so only what the first server kept can be
		// found.
		server = SummaServer.start(ServerSettings.load());
		try {
			TestServer.open(base, "tester", "secret");
			try {
				assertNotNull(find(DataModelAccess.get(Currency2TreeDataModelGenerator.class), "EUR"));
				assertNotNull(find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), "Tochter"));
				MultipleMapDataModel<Object, TreeDataNode> accountModel = DataModelAccess.get(AccountDataModelGenerator.class);
				assertEquals("1000 Kasse", accountModel.get(accounts.get(0)).getName());
				assertEquals("1200 Bank", accountModel.get(accounts.get(1)).getName());
			} finally {
				ServerConnection.close();
			}
		} finally {
			server.stop();
			// Cleared again so that no later test sees this session's models.
			DataModelAccess.clear();
		}
	}
}
