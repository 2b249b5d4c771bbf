/*
 * Books a journal into a planning template, derives a second plan level from it, and copies the
 * template's journals into the new level. The new level is created and initialised inside a write,
 * which returns its OID. The journal OIDs are then read through a read access on the model's user
 * session and handed to TimeLevelCopier. The final read checks that the expense's February value
 * arrives in the copy. The copy must follow the write, since copyJournals2 takes the new level's
 * OID.
 */
package com.calnolio.summa.servlet.communication.plain;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.modelaccess.NonBlockingEventCallback;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.session.CalnoLioDatabaseUserSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.server.start.TestServer.BookingModel;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.TimeLevelCopyOption;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.string.ModelKey;

/**
 * A plan level made from a template, with the steps of {@code PlanningTimeLevelCreator.run} behind the licence check
 * ({@code TimeLevelModel.checkPlanningLicense}), its Zeitraum taken from the template's node as the dialog takes it: it
 * starts where the template starts, and the template's journals are copied and book their values in the new level.
 */
class TimeLevelCopierTest {

	@Test
	void aPlanLevelMadeFromATemplateHoldsItsJournalsValues(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			// January through December of the test year, which is also the template's range.
			MonthRange year = new MonthRange(Month.create(TestServer.YEAR, 1), Month.create(TestServer.YEAR, 12));
			long template = TestServer.createPlanningTimeLevel("tester", "Plan", year);
			TimeLevelTreeDataNode plan = find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Plan", TimeLevelTreeDataNode.class, template);
			FinancialAreaTreeDataNode areaNode = find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "BK1", FinancialAreaTreeDataNode.class);
			// The final assertion expects 20000 for the expense in month 2, so the 2 and 20000
			// given here are the values the copy has to carry over.
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, TestServer.journalEntry("Beleg", areaNode, plan, model.valuationLevel(),
					model.euro(), 2, model.expense(), model.revenue(), 20000, -20000), Name.valueOf("Beleg"), null);

			// Neu › Plan-Datenebene takes the Zeitraum from the template's node: the months its panel shows
			assertEquals(year, plan.getTimeLevelMonthRange());
			long copy = TestServer.write("tester", "plan level from a template behind the licence check", () -> {
				// Taking the template's range means the copy starts and ends where the template
				// does.
				PlanningTimeLevel level = new PlanningTimeLevel(plan.getTimeLevelMonthRange(), false);
				level.setName((NameData) NameAndAttributes.valueOf(Name.valueOf("Plan 2")), false);
				level.setParent(IdentifiableManager.current().getIdentifiable(1202L));
				// The template's OID is passed here; the empty map and the user name are passed as
				// the dialog's path passes them.
				PlanningTimeLevel.initPlanningTimeLevel(level, template, Map.of(), "tester");
				// write hands back the lambda's value, which is how the new level's OID leaves the
				// transaction.
				return level.getObjectID();
			});
			// The test logs in once, so the model has one database user session and get(0) is that
			// session.
			CalnoLioDatabaseUserSession session = (CalnoLioDatabaseUserSession) SessionManager.instance()
					.getDatabaseUserSessions(new ModelKey(ServerSettings.load().getModelName())).get(0);
			long[] journals = session.execute(SarahReadAccess.createSarahReadAccess("tester", "template journals",
					() -> PlanningTimeLevel.getJournalOIDs(IdentifiableManager.current().getIdentifiable(template))));
			// ALL takes every copy option; NonBlockingEventCallback lets the copy run without
			// waiting on a listener.
			new TimeLevelCopier(TimeLevelCopyOption.ALL, session).copyJournals2(copy, template, journals, NonBlockingEventCallback.INSTANCE);

			// The key names the expense account in the area, the new level and the template's
			// valuation level; the other OIDs select the slice as given.
			AccountValueKey value = AccountValueKey.create(new AccountValueKey.ParameterHolder().setValueHolderOID(model.expense().getObjectID())
					.setConsolidatableOID(area).setTimeLevelOID(copy).setValuationLevelOID(model.valuationLevel().getObjectID())
					.setTransactionCurrencyOID(1355L).setDisplayCurrencyOID(model.euro().getDisplayCurrencyOID()).setYearToDateOID(4001L)
					.setLegalEntityPartnerValueProviderOID(4203L).setTransactionTypeOIDs(-9999L));
			// GET_END reads February's value at its end, where the copied booking of 20000 must
			// appear.
			assertEquals(20000L, ServletAccess.get(ValuesServlet.class).readValues(List.of(value)).getValue(0)
					.getValue(Month.create(TestServer.YEAR, 2), ValueArray.GET_END));
		});
	}
}
