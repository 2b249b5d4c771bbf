package com.calnolio.summa.servlet.communication.imdb.servlet;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.SummaServer;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

/**
 * Organisation references, consolidation steps and counter booking rules through the servlets as the client calls
 * them, on a model whose accounting areas are made behind the licence check ({@link TestServer#createAccountingArea}),
 * with entries booked in January 2026 on the actual time level.
 */
class ConsolidationJobsTest {

	private static final long GENERAL_LEDGER = 1700L;
	private static final Month JANUARY = Month.create(2026, 1);

	@TempDir
	static Path data;
	private static SummaServer server;
	private static TestServer.BookingModel model;
	private static TransactionCurrencyTreeDataNode euro;
	private static TimeLevelTreeDataNode actual;
	private static ValuationLevelTreeDataNode valuationLevel;
	private static AccountTreeDataNode expense;
	private static AccountTreeDataNode revenue;

	@BeforeAll
	static void startServerWithCurrencyAccountsAndOpenValuationLevel() throws Exception {
		String base = TestServer.configure(data, "tester", "secret");
		server = SummaServer.start(ServerSettings.load());
		TestServer.open(base, "tester", "secret");
		model = TestServer.BookingModel.create();
		euro = model.euro();
		actual = model.actual();
		valuationLevel = model.valuationLevel();
		expense = model.expense();
		revenue = model.revenue();
	}

	@AfterAll
	static void stopServer() throws Exception {
		ServerConnection.close();
		server.stop();
		DataModelAccess.clear();
	}

	@Test
	void unitReferencingAnAccountingAreaAndItsGroupShowTheAreasBookedValues() throws Exception {
		long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Tochter GmbH"), euro.getObjectID(), GENERAL_LEDGER);
		model.book(area, expense, revenue, 10000);
		OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
		TreeDataModel organisation = DataModelAccess.get(OrganisationElementDataModelGenerator.class);
		elements.createConsolidationGroup(1453L, (NameData) UIName.DE("Konzern"), false, Map.of(), euro.getDisplayCurrencyOID(), GENERAL_LEDGER);
		long group = find(organisation, "Konzern", TreeDataNode.class).getObjectID();
		elements.createConsolidationGroup(group, (NameData) UIName.DE("Tochter"), false, Map.of(), euro.getDisplayCurrencyOID(), GENERAL_LEDGER);
		long unit = find(organisation, "Tochter", TreeDataNode.class).getObjectID();

		elements.createNewReferences(unit, List.of(area));
		assertEquals(List.of(10000L, 10000L, 10000L), values(expense, area, unit, group));
	}

	/** The January movements of the account in each value holder, in the display currency of the euro. */
	static List<Long> values(AccountTreeDataNode account, long... holders) throws Exception {
		List<AccountValueKey> keys = new ArrayList<>();
		for (long holder : holders) {
			keys.add(AccountValueKey.create(new AccountValueKey.ParameterHolder().setValueHolderOID(account.getObjectID()).setConsolidatableOID(holder)
					.setTimeLevelOID(actual.getObjectID()).setValuationLevelOID(valuationLevel.getObjectID()).setTransactionCurrencyOID(1355L)
					.setDisplayCurrencyOID(euro.getDisplayCurrencyOID()).setYearToDateOID(4001L).setLegalEntityPartnerValueProviderOID(4203L)
					.setTransactionTypeOIDs(-9999L)));
		}
		return ServletAccess.get(ValuesServlet.class).readValues(keys).getValues().stream()
				.map(value -> value.getValue(JANUARY, ValueArray.GET_INC_AND_DEC)).toList();
	}
}
