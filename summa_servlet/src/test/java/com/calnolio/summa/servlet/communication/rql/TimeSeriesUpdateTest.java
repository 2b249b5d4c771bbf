/*
 * Creates a calculated position under the statistics root with a calendar-days time series
 * calculation and sends RQL update messages to it. One test sends monthly values with a single
 * zero entry twice. After each write it reads the panel data back through the properties servlet
 * and expects a user-defined calculation whose first monthly value is 3100000. The other test
 * sends only an icon and expects the symbol to change while the calendar-days calculation stays.
 * Only the first test asserts that the time series manager's licence check throws.
 */
package com.calnolio.summa.servlet.communication.rql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.TimeSeries;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.financial.rql.timeseries.TimeSeriesRQLCapable;
import com.calnolio.summa.database.model.financial.rql.timeseries._message._TimeSeriesRQLCapable;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.CalculatedPositionPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PropertiesPanelServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.calculatedposition.CalendarDaysCalculationType;
import com.calnolio.summa.shared.container.calculatedposition.TimeSeriesCalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.UserDefinedCalculationType;

import calnolio.plaf.jre.service.res.messaging.RequestReader;
import ln.base_data.i18n.UIName;
import ln.base_data.num.Decimal5;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

/**
 * The RQL update of a time series (behind its licence check) turns it into monthly values that keep the months the
 * request leaves at zero, with five decimals, and one that leaves out the series type keeps its calculation.
 */
class TimeSeriesUpdateTest {

	@Test
	void monthlyValuesKeepTheMonthsNotSent(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			// The statistics data model is fetched with parameter 1700L, and its root's ID becomes
			// the parent of the new position.
			long root = ((TreeDataModel) DataModelAccess.get(StatisticsDataModelGenerator.class,
					new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class, 1700L))).getRoot().getObjectID();
			// The position starts with a calendar-days calculation, the accrual symbol and an
			// empty map; only its ID is kept for the later blocks.
			long days = ServletAccess.get(CalculatedPositionPanelServlet.class).createCalculatedPosition(root,
					new TimeSeriesCalculationDelegateContainer(new CalendarDaysCalculationType()), ParentPositionChangeProperties.getAllTrue(),
					(NameData) UIName.DE("Tage"), false, 0, Symbol.ACCOUNT_ACCRUAL_16, Map.of(), null).getObjectID();
			// calendar days become monthly values, and an update of those keeps them
			for (int update = 0; update < 2; update++) {
				// The loop sends the same update twice: the first converts the calculation to
				// monthly values, the second updates values that are already monthly, and both
				// must leave the first month at the same figure.
				TestServer.write("tester", "RQL update behind the licence check", () -> {
					// The licence check must throw here; the update below still goes through.
					assertThrows(IllegalUserActionException.class, SummaRoot.current().getTimeSeriesRQLManager()::checkLicenseModule);
					((TimeSeriesRQLCapable) IdentifiableManager.current().getIdentifiable(days)).update(new _TimeSeriesRQLCapable.Update(new RequestReader(List.of(
							Map.of("timeSeriesType", TimeSeries.MONTHLY_VALUES.getPath(), "values", List.of(Map.of("values", Decimal5.valueOf(0L))))))));
					return 0L;
				});
				// With five decimals, the stored long 3100000 reads as 31.00000. The request sent
				// 0 for the first month, and a zero keeps that month's value, so this figure is
				// the one the calculation held before the update. The cast to
				// UserDefinedCalculationType fails with ClassCastException if the update left
				// another calculation type.
				assertEquals(3100000L, ((UserDefinedCalculationType) ((TimeSeriesCalculationDelegateContainer) ServletAccess.get(PropertiesPanelServlet.class)
						.readPanelData(days).get("KEY_calculationDelegate")).getTimeSeriesCalculationType()).getMonthlyValues()[0]);
			}
		});
	}

	@Test
	void anUpdateWithoutTheSeriesTypeChangesTheIconAndKeepsTheCalculation(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			long root = ((TreeDataModel) DataModelAccess.get(StatisticsDataModelGenerator.class,
					new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class, 1700L))).getRoot().getObjectID();
			long days = ServletAccess.get(CalculatedPositionPanelServlet.class).createCalculatedPosition(root,
					new TimeSeriesCalculationDelegateContainer(new CalendarDaysCalculationType()), ParentPositionChangeProperties.getAllTrue(),
					(NameData) UIName.DE("Tage"), false, 0, Symbol.ACCOUNT_ACCRUAL_16, Map.of(), null).getObjectID();
			// The request carries only the icon key; timeSeriesType is absent.
			TestServer.write("tester", "RQL update of the icon alone", () -> {
				TimeSeriesRQLCapable timeSeries = (TimeSeriesRQLCapable) IdentifiableManager.current().getIdentifiable(days);
				timeSeries.update(new _TimeSeriesRQLCapable.Update(new RequestReader(List.of(Map.of("icon", Symbol.ABORT_16)))));
				// The RQL capable is cast to CalculatedPosition to read back the stored symbol.
				assertEquals(Symbol.ABORT_16, ((CalculatedPosition) timeSeries).getSymbol());
				return 0L;
			});
			// Read after the write, the panel data must still hold a CalendarDaysCalculationType:
			// leaving out timeSeriesType kept the calculation instead of converting it to monthly
			// values as in the other test.
			assertInstanceOf(CalendarDaysCalculationType.class, ((TimeSeriesCalculationDelegateContainer) ServletAccess.get(PropertiesPanelServlet.class)
					.readPanelData(days).get("KEY_calculationDelegate")).getTimeSeriesCalculationType());
		});
	}
}
