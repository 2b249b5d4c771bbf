/*
 * Checks that moving a synchronised plan level's start to an earlier month gives the start values
 * a synchronisation at the new start would give. The test books 35000 in January, creates a plan
 * level from April to December and synchronises it. It then sets the level's interval to March
 * through March of the next year and reads the expense account's values. The month helper builds
 * months of the test year, and the value helper reads the expense values of one time level through
 * the values servlet.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.server.start.TestServer.BookingModel;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.TimeLevelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;
import com.calnolio.summa.shared.communication.servlet.plain.TimeLevelSyncServlet;
import com.calnolio.summa.shared.delayedexecution.SetTimeLevelIntervalParameter;
import com.calnolio.summa.shared.delayedexecution.SynchronizeTimeLevelParameter;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * Zeitraum ändern of a synchronised plan level (made behind its licence check) to an earlier start month: its start values
 * are those a synchronisation at the new start gives.
 */
class PlanLevelStartMonthTest {

	@Test
	void aNewStartMonthHoldsTheStartValuesOnceAndNoEarlierOnes(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			FinancialAreaTreeDataNode areaNode = TestServer.find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "",
					FinancialAreaTreeDataNode.class, area);
			// A single January booking of 35000 on expense against revenue is the only value the
			// synchronisation can carry.
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, TestServer.journalEntry("Beleg", areaNode, model.actual(), model.valuationLevel(),
					model.euro(), 1, model.expense(), model.revenue(), 35000, -35000), Name.valueOf("Beleg"), null);
			// The plan level starts in April, so the months before it hold its start values.
			long plan = TestServer.createPlanningTimeLevel("tester", "Forecast", new MonthRange(month(4), month(12)));
			ServletAccess.get(TimeLevelSyncServlet.class).executeSynchronizePlanningTimeLevel(new SynchronizeTimeLevelParameter(plan, true));
			// Before the change, March, the month before the April start, holds the 35000 from
			// January as its increase-and-decrease value.
			assertEquals(35000L, value(model, area, plan).getValue(month(3), ValueArray.GET_INC_AND_DEC));

			// The new interval starts a month earlier, in March, and is converted to the legacy
			// interval type the parameter takes.
			ServletAccess.get(TimeLevelServlet.class).executeWritingSetMonthInterval(new SetTimeLevelIntervalParameter(plan,
					LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval(new MonthRange(month(3), Month.create(TestServer.YEAR + 1, 3)))));
			ValueArray values = value(model, area, plan);
			// After the move, February, the month before the new start, holds the 35000 once.
			// March has an increase-and-decrease value of 0, so no second start value appears
			// there, while its end value keeps the 35000.
			assertEquals(List.of(35000L, 0L, 35000L), List.of(values.getValue(month(2), ValueArray.GET_INC_AND_DEC),
					values.getValue(month(3), ValueArray.GET_INC_AND_DEC), values.getValue(month(3), ValueArray.GET_END)));
		});
	}

	private static Month month(int month) {
		return Month.create(TestServer.YEAR, month);
	}

	/**
	 * A key is built for the expense account in the area and the given time level; the one key
	 * read returns a single result, taken with getValue(0).
	 */
	private static ValueArray value(BookingModel model, long area, long timeLevel) throws Exception {
		return ServletAccess.get(ValuesServlet.class).readValues(List.of(AccountValueKey.create(new AccountValueKey.ParameterHolder()
				.setValueHolderOID(model.expense().getObjectID()).setConsolidatableOID(area).setTimeLevelOID(timeLevel)
				.setValuationLevelOID(model.valuationLevel().getObjectID()).setTransactionCurrencyOID(1355L).setDisplayCurrencyOID(model.euro().getDisplayCurrencyOID())
				.setYearToDateOID(4001L).setLegalEntityPartnerValueProviderOID(4203L).setTransactionTypeOIDs(-9999L)))).getValue(0);
	}
}
