/*
 * Three tests of planning forms. Each builds a form's data the way the client does, stores it with
 * BusinessEventPanelServlet.createBE on a planning time level, and reads the values booked on
 * 4711, model.expense(), back through booked. Before a form is stored, setCounterBooking gives the
 * level's journal a SALDO_PERIODIC_UPDATE rule for 4711 with revenue as the counter account. The
 * standard-form test also edits its form in a Belege detail panel found through open and reads the
 * grid through shown. dependentForm sets up a plan level, a consolidation group and a form on the
 * area's reference.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.communication.datamodel.JournalDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.communication.servlet.imdb.CounterBookingPanelServlet;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.SimplePeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.TaxNewPeriodFormBlockData;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.container.automaticbooking.SimpleCounterBookingRulesDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.notification.JournalKey;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.text.Name;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.DependentPeriodFormBlockData;
import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

/**
 * Planning forms (Formulare) on a plan level made behind its licence check, saved as the client's Speichern saves a new
 * form and shown in Belege as the client shows it.
 */
class PlanningFormTest {

	@Test
	void aStandardFormIsBookedAndShowsItsMonths(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = JournalEntryPanelsTest.area(model);
			int year = TestServer.YEAR;
			// The plan level covers January of the year through December of the next year, two
			// years in all.
			long planOID = TestServer.createPlanningTimeLevel("tester", "Plan", new MonthRange(Month.create(year, 1), Month.create(year + 1, 12)));
			TimeLevelTreeDataNode plan = TestServer.find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Plan", TimeLevelTreeDataNode.class, planOID);
			CounterBookingContainerValueType saldo = CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE;
			// The counter-booking handler of the area's journal on the plan level is read first;
			// the rule for 4711 is then written to it under SALDO_PERIODIC_UPDATE, with revenue as
			// the counter account.
			TestServer.setCounterBooking("tester", ServletAccess.get(CounterBookingPanelServlet.class).readCounterBookingLockContainer(area.getObjectID(), planOID)
					.getJournalCounterBookingHandlerOID(), model.expense().getObjectID(), Map.of(saldo,
							new SimpleCounterBookingRulesDataContainer(new ExtendedBookingDataDetailContainer(model.revenue(), null, null), false, saldo)));

			// Neu › Formular › Standard as the action makes it, on "Plan" with its first row on 8400, then Speichern
			PeriodFormData form = PeriodFormData.getDefault(model.euro(), model.valuationLevel(), model.valuationLevel(),
					DimensionAccess.getInstance().getActualTimeLevel().getTimeLevelMonthRange(), plan.getTimeLevelMonthRange());
			form.getPeriodFormParameter().setProfitCenterMode((byte) 2);
			// The block's first row is set to revenue, which the grid shows as 8400 Erlöse.
			SimplePeriodFormBlockData block = SimplePeriodFormBlockData.createDefault("Personalplan", null);
			block.getRow(0).setValueHolder(model.revenue());
			form.addBlock(block);
			// The form's view context data is set to an empty map before the form is stored.
			form.setFormViewContextData(new HashMap<>());
			FormBEDataContainer container = new FormBEDataContainer();
			container.setFormData(form);
			container.setBasicData(plan, area, Name.valueOf("Personalplan"));
			// saved is kept so the form can be deleted at the end.
			IdentifiableView saved = ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, container, container.getName(), null);

			// chosen in Belege: its year columns; Bearbeiten, 4711 in the row's Konto/Position, 1.200,00 in the year, Speichern
			DetailPanel panel = open(area, plan, "Personalplan");
			// Before any value is typed, the year's cell in the row is empty.
			assertEquals(List.of("Konto/Position", "8400 Erlöse", String.valueOf(year), ""), shown(panel, year));
			assertTrue(panel.getPanelStateController().enterEditMode());
			SwingUtilities.invokeAndWait(() -> {
				JTable grid = GeneralLedgerSectionTest.table(panel);
				// Row 4 is the block's first row in the grid, the same row shown reads; its
				// account cell must be editable.
				assertTrue(grid.isCellEditable(4, 0));
				grid.setValueAt(model.expense(), 4, 0);
				// FormattedNumber(120000L, 2, true) is 1.200,00, typed into the year column,
				// column 2.
				grid.setValueAt(new FormattedNumber(120000L, 2, true), 4, 2);
			});
			// After the commit, the 10000 asserted for January and December is 1.200,00 spread
			// over twelve months, 100,00 each.
			assertTrue(panel.getPanelStateController().commitChanges());
			// the months of the year are booked on 4711 in the plan level, and the form reopens with them
			assertEquals(List.of(10000L, 10000L), List.of(booked(model, area, planOID, year, 1), booked(model, area, planOID, year, 12)));
			assertEquals(List.of("Konto/Position", "4711 Aufwand", String.valueOf(year), "1.200,00"), shown(open(area, plan, "Personalplan"), year));
			// Löschen (behind the licence of the Belege section's actions, as its action deletes) takes its values with it
			ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(saved.getObjectID()));
			// Deleting the form removes its bookings, so January reads 0.
			assertEquals(0L, booked(model, area, planOID, year, 1));
		}
	}

	@Test
	void aDependentFormOnAReferencesNumberIsBookedAndReopened(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = JournalEntryPanelsTest.area(model);
			int year = TestServer.YEAR;
			// dependentForm creates Plan 2027 and stores the form on it.
			IdentifiableView saved = dependentForm(model, area);
			// The level is found by name alone, because the OID made inside dependentForm is not
			// passed out.
			TimeLevelTreeDataNode plan = TestServer.find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Plan 2027", TimeLevelTreeDataNode.class);
			long planOID = plan.getObjectID();
			IdentifiableView reference = ServletAccess.get(AccountingAreaServlet.class).readGetFirstBookableAndPermittedProfitCenterReference(area.getObjectID());

			// 10 % of 100000 in February of the next year is 10000, that is 100,00.
			assertEquals(10000L, booked(model, area, planOID, year + 1, 2));
			// The stored form is read back from the panel data under the key container, and its
			// first block is cast to the dependent kind.
			DependentPeriodFormBlockData reopened = (DependentPeriodFormBlockData) ((FormBEDataContainer) ServletAccess.get(PanelDataServlet.class)
					.readPanelData(saved.getObjectID()).get("container")).getFormData().getBlock(0);
			// The source row keeps the reference chosen when the form was made.
			assertEquals(reference.getObjectID(), reopened.getSourceRow(0).getProfitCenter().getObjectID());
			// chosen in Belege, the user may read the reference its Basis row books on, so Bearbeiten is offered
			assertTrue(open(area, plan, "Provision abh.").getPanelStateController().enterEditMode());
		}
	}

	@Test
	void aTaxFormBooksItsRateOfTheBaseLessTheDeficit(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = JournalEntryPanelsTest.area(model);
			int year = TestServer.YEAR;
			// A two-year plan level, as in the standard-form test.
			long planOID = TestServer.createPlanningTimeLevel("tester", "Plan", new MonthRange(Month.create(year, 1), Month.create(year + 1, 12)));
			TimeLevelTreeDataNode plan = TestServer.find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Plan", TimeLevelTreeDataNode.class, planOID);
			CounterBookingContainerValueType saldo = CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE;
			TestServer.setCounterBooking("tester", ServletAccess.get(CounterBookingPanelServlet.class).readCounterBookingLockContainer(area.getObjectID(), planOID)
					.getJournalCounterBookingHandlerOID(), model.expense().getObjectID(), Map.of(saldo,
							new SimpleCounterBookingRulesDataContainer(new ExtendedBookingDataDetailContainer(model.revenue(), null, null), false, saldo)));

			// Neu › Formular › Steuerberechnung: a deficit of 400,00 carried forward, a base of 1.000,00 and 30 % in each
			// year, the tax on 4711: 30 % of 600,00 in the first year, of 1.000,00 in the second
			PeriodFormData form = PeriodFormData.getDefault(model.euro(), model.valuationLevel(), model.valuationLevel(),
					DimensionAccess.getInstance().getActualTimeLevel().getTimeLevelMonthRange(), plan.getTimeLevelMonthRange());
			TaxNewPeriodFormBlockData block = TaxNewPeriodFormBlockData.createDefault("Steuern", null);
			// 40000 is a carried-forward deficit of 400,00 in cents.
			block.setAccumulatedDeficit(40000);
			block.getTaxData().setValueHolder(model.expense());
			// Each of the two years receives a base and a rate in December only.
			for (int y = year; y <= year + 1; y++) {
				block.getBaseForTaxAccountRow(0).setValue(Month.create(y, 12), 100000);
				block.getTaxData().setValue(Month.create(y, 12), 0.3);
			}
			form.addBlock(block);
			form.setFormViewContextData(new HashMap<>());
			FormBEDataContainer container = new FormBEDataContainer();
			container.setFormData(form);
			container.setBasicData(plan, area, Name.valueOf("Steuern"));
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, container, container.getName(), null);

			// First year: (100000 - 40000) × 0.3 = 18000. Second year: 100000 × 0.3 = 30000, so
			// the deficit is used up in the first year. Both amounts are booked on 4711 with a
			// negative sign.
			assertEquals(List.of(-18000L, -30000L), List.of(booked(model, area, planOID, year, 12), booked(model, area, planOID, year + 1, 12)));
		}
	}

	/** Neu › Formular › in Abhängigkeit einer anderen Zahl on the plan level "Plan 2027", its source taken from the area's reference as the chooser
	 * takes it: 10 % of 8400's 1.000,00 in February booked on 4711. */
	static IdentifiableView dependentForm(TestServer.BookingModel model, FinancialAreaTreeDataNode area) throws Exception {
		int year = TestServer.YEAR;
		// This plan level covers only the months of the next year.
		long planOID = TestServer.createPlanningTimeLevel("tester", "Plan 2027", new MonthRange(Month.create(year + 1, 1), Month.create(year + 1, 12)));
		TimeLevelTreeDataNode plan = TestServer.find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Plan 2027", TimeLevelTreeDataNode.class, planOID);
		CounterBookingContainerValueType saldo = CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE;
		TestServer.setCounterBooking("tester", ServletAccess.get(CounterBookingPanelServlet.class).readCounterBookingLockContainer(area.getObjectID(), planOID)
				.getJournalCounterBookingHandlerOID(), model.expense().getObjectID(), Map.of(saldo,
						new SimpleCounterBookingRulesDataContainer(new ExtendedBookingDataDetailContainer(model.revenue(), null, null), false, saldo)));
		OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
		// A consolidation group Konzern is created and the area is added to it as a reference,
		// before the area's first bookable reference is read.
		elements.createConsolidationGroup(1453L, (NameData) UIName.DE("Konzern"), false, Map.of(), model.euro().getDisplayCurrencyOID(), 1700L);
		elements.createNewReferences(TestServer.find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), "Konzern").getObjectID(),
				List.of(area.getObjectID()));
		PeriodFormData form = PeriodFormData.getDefault(model.euro(), model.valuationLevel(), model.valuationLevel(),
				DimensionAccess.getInstance().getActualTimeLevel().getTimeLevelMonthRange(), plan.getTimeLevelMonthRange());
		// The dependent-form test reads this same reference and compares the reopened source row
		// with it.
		IdentifiableView reference = ServletAccess.get(AccountingAreaServlet.class).readGetFirstBookableAndPermittedProfitCenterReference(area.getObjectID());
		DependentPeriodFormBlockData block = DependentPeriodFormBlockData.createDefault("Provision", null, reference);
		block.getSourceRow(0).setValueHolder(model.revenue());
		// 100000, that is 1.000,00, is set in February of the next year on revenue.
		block.getSourceRow(0).setValue(Month.create(year + 1, 2), 100000);
		block.getPercentageRow(0).setValueHolder(model.expense());
		// A rate of 0.1 on 4711 in the same month gives the 10000 that is booked.
		block.getPercentageRow(0).setValue(Month.create(year + 1, 2), 0.1);
		form.addBlock(block);
		form.setFormViewContextData(new HashMap<>());
		FormBEDataContainer container = new FormBEDataContainer();
		container.setFormData(form);
		container.setBasicData(plan, area, Name.valueOf("Provision abh."));
		return ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, container, container.getName(), null);
	}

	/** The plan level's value of 4711 in the month, as the Hauptbuch reads it. */
	private static long booked(TestServer.BookingModel model, FinancialAreaTreeDataNode area, long planOID, int year, int month) throws Exception {
		// Reads one key: 4711 on the area and the plan level, with the remaining dimensions fixed.
		// Value 0 of the result belongs to this key, and the month's value is taken with
		// GET_INC_AND_DEC.
		return ServletAccess.get(ValuesServlet.class).readValues(List.of(AccountValueKey.create(new AccountValueKey.ParameterHolder()
				.setValueHolderOID(model.expense().getObjectID()).setConsolidatableOID(area.getObjectID()).setTimeLevelOID(planOID)
				.setValuationLevelOID(model.valuationLevel().getObjectID()).setTransactionCurrencyOID(1355L)
				.setDisplayCurrencyOID(model.euro().getDisplayCurrencyOID()).setYearToDateOID(4001L).setLegalEntityPartnerValueProviderOID(4203L)
				.setTransactionTypeOIDs(-9999L)))).getValue(0).getValue(Month.create(year, month), ValueArray.GET_INC_AND_DEC);
	}

	/**
	 * Registers the journal key of area and plan level so the journal generator reads that journal
	 * before the entry is looked up by name.
	 */
	static DetailPanel open(FinancialAreaTreeDataNode area, TimeLevelTreeDataNode plan, String entry) throws Exception {
		((JournalDataModelGenerator) DataModelAccess.getDataModelGenerator(JournalDataModelGenerator.class))
				.executeReadingRegister(List.of(new JournalKey(area.getObjectID(), plan.getObjectID())));
		return JournalEntryPanelsTest.open(JournalEntryPanelsTest.journal(plan, area), entry);
	}

	/** The column header and the first row's account, and the year's header and the row's value. */
	private static List<String> shown(DetailPanel panel, int year) throws Exception {
		List<String> shown = new ArrayList<>();
		// The grid is read on the event dispatch thread, and each cell is turned into text with
		// String.valueOf.
		SwingUtilities.invokeAndWait(() -> {
			JTable grid = GeneralLedgerSectionTest.table(panel);
			shown.addAll(List.of(String.valueOf(grid.getValueAt(0, 0)), String.valueOf(grid.getValueAt(4, 0)), String.valueOf(grid.getValueAt(0, 2)),
					String.valueOf(grid.getValueAt(4, 2))));
		});
		return shown;
	}
}
