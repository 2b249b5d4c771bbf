/*
 * Runs consolidation and counter booking jobs through the servlets against one SummaServer,
 * started once for the whole class on a shared data folder. The @BeforeAll method creates the
 * booking model once and keeps its currency, time level, valuation level and accounts in static
 * fields that every test and helper reads. Because the tests share one model and are not reset,
 * each one makes its own areas and units under names of its own. The helpers unit,
 * consolidationArea and book create data as the client dialogs do, and values reads January
 * figures through ValuesServlet with fixed key parts, so assertions compare plain lists of longs.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.ModelStore;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.SummaServer;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.DefaultIdentifiableServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.MapTreeDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.JournalDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.CounterBookingPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.JournalServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.NoBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.PaymentBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.SimpleCounterBookingRulesDataContainer;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PricePeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationCircleMemberContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.accountconsolidation.AccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ConsolidationUnitValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ProfitCenterHolderEntryContainer;
import com.calnolio.summa.shared.container.wizard.ConsolidationUnitTypeContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.notification.JournalKey;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.BookingBlueSheetNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.DatabaseAccessException;
import ln.imdb.string.ModelKey;

/**
 * Organisation references, consolidation accounting areas, consolidation steps and counter booking rules through the
 * servlets as the client calls them, on a model whose accounting areas are made behind the licence check
 * ({@link TestServer#createAccountingArea}), with entries booked in January of the current year on the actual time level.
 */
class ConsolidationJobsTest {

	/**
	 * Object ID passed as the general ledger for every accounting area, unit and circle; the zip
	 * test expects it written out as generalLedgerOID.
	 */
	private static final long GENERAL_LEDGER = 1700L;
	/**
	 * Parent ID under which the top-level organisation units of these tests are created.
	 */
	private static final long ORGANISATION_ROOT = 1453L;
	/**
	 * The only period the tests book and read, in TestServer.YEAR.
	 */
	private static final Month JANUARY = Month.create(TestServer.YEAR, 1);

	@TempDir
	static Path data;
	private static SummaServer server;
	/**
	 * These fields are copied from the booking model when the server starts and stay null until
	 * then.
	 */
	private static TransactionCurrencyTreeDataNode euro;
	private static TimeLevelTreeDataNode actual;
	private static ValuationLevelTreeDataNode valuationLevel;
	private static TestServer.BookingModel booking;
	private static AccountTreeDataNode expense;
	private static AccountTreeDataNode revenue;

	/**
	 * Settings are written into data by configure before ServerSettings.load reads them. The
	 * server is started before TestServer.open logs in as tester, and the booking model is made on
	 * that open session.
	 */
	@BeforeAll
	static void startServerWithCurrencyAccountsAndOpenValuationLevel() throws Exception {
		String base = TestServer.configure(data, "tester", "secret");
		server = SummaServer.start(ServerSettings.load());
		TestServer.open(base, "tester", "secret");
		TestServer.BookingModel model = TestServer.BookingModel.create();
		// Kept as a whole for book and bookRentForm, which need the model itself and not just its
		// parts.
		booking = model;
		euro = model.euro();
		actual = model.actual();
		valuationLevel = model.valuationLevel();
		expense = model.expense();
		revenue = model.revenue();
	}

	/**
	 * Closes the client connection, then stops the server, then clears the data models that
	 * DataModelAccess holds on the client side.
	 */
	@AfterAll
	static void stopServer() throws Exception {
		ServerConnection.close();
		server.stop();
		DataModelAccess.clear();
	}

	/**
	 * The area books 10000 from expense to revenue in January. After the unit references the area,
	 * expense reads 10000 in the area, the unit and the group above the unit: one list entry per
	 * holder, in that order.
	 */
	@Test
	void unitReferencingAnAccountingAreaAndItsGroupShowTheAreasBookedValues() throws Exception {
		long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Tochter GmbH"), euro.getObjectID(), GENERAL_LEDGER);
		ServletAccess.get(AccountingAreaServlet.class).createBusinessUnit(area, new HashMap<>(Map.of("name", List.of("Vertrieb"))), false);
		book(area, expense, revenue, 10000);
		long group = unit(ORGANISATION_ROOT, "Konzern").getObjectID();
		long unit = unit(group, "Tochtereinheit").getObjectID();

		ServletAccess.get(OrganisationElementManagerServlet.class).createNewReferences(unit, List.of(area));
		assertEquals(List.of(10000L, 10000L, 10000L), values(expense, ValueArray.GET_INC_AND_DEC, actual.getObjectID(), area, unit, group));
	}

	/**
	 * Two consolidation areas with first month 4 are made, one with the general ledger and one
	 * with none. After a backup, each Child of ConsolidationManager.xml in model.zip is mapped
	 * from its name to "firstMonth ledgerOID", and both are expected as "4 1700".
	 */
	@Test
	void consolidationAreasWithTheSameFirstMonthAndWithoutLedgerAreWrittenToTheDataFolder() throws Exception {
		consolidationArea("KBK Hauptbuch", new IdentifiableView(GENERAL_LEDGER), 4);
		consolidationArea("KBK ohne Hauptbuch", null, 4);

		ModelStore.get(new ModelKey(ServerSettings.load().getModelName())).backup();
		// Keyed by the name attribute; a later Child with the same name would replace an earlier
		// one.
		Map<String, String> written = new TreeMap<>();
		try (ZipFile zip = new ZipFile(data.resolve("model.zip").toFile());
				InputStream in = zip.getInputStream(zip.getEntry("ConsolidationManager.xml"))) {
			NodeList children = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("Child");
			for (int i = 0; i < children.getLength(); i++) {
				Element child = (Element) children.item(i);
				written.put(child.getAttribute("name"), child.getAttribute("firstMonthOfFinancialYear") + " " + child.getAttribute("generalLedgerOID"));
			}
		}
		assertEquals("4 1700", written.get("KBK Hauptbuch"));
		assertEquals("4 1700", written.get("KBK ohne Hauptbuch"));
	}

	/**
	 * The parent books 7000 on the receivable against revenue, and the daughter 7000 on expense
	 * against the payable. Once the circle's liabilities consolidation is booked in the
	 * consolidation area, the receivable reads -7000 there, 7000 in the parent and 0 in the group.
	 * The payable reads the mirror image, 7000, -7000 and 0, with the daughter in the middle.
	 */
	@Test
	void liabilitiesConsolidationOverUnitsReferencingTheAreasBooksInTheConsolidationArea() throws Exception {
		long parent = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Mutter AG"), euro.getObjectID(), GENERAL_LEDGER);
		long daughter = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Tochter AG"), euro.getObjectID(), GENERAL_LEDGER);
		AccountTreeDataNode receivable = account("1400 Forderungen gegen verbundene Unternehmen", DebitCreditType.DEBIT);
		AccountTreeDataNode payable = account("1600 Verbindlichkeiten gegenüber verbundenen Unternehmen", DebitCreditType.CREDIT);
		book(parent, receivable, revenue, 7000);
		book(daughter, expense, payable, 7000);
		FinancialAreaTreeDataNode consolidation = consolidationArea("Konsolidierung", null, 1);
		OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
		long group = unit(ORGANISATION_ROOT, "Gruppe").getObjectID();
		// The group references the consolidation area, and each unit made below references one of
		// the two booking areas.
		elements.createNewReferences(group, List.of(consolidation.getObjectID()));
		List<ConsolidationCircleMemberContainer> members = new ArrayList<>();
		// Each area gets its own unit under the group, named with the area ID so the two names
		// differ, plus a reference to the area and a partner. Each unit then joins the circle's
		// member list with 1.0.
		for (long area : new long[] {parent, daughter}) {
			TreeDataNode unit = unit(group, "Einheit " + area);
			elements.createNewReferences(unit.getObjectID(), List.of(area));
			TestServer.createPartner("tester", (NameData) UIName.DE("Partner " + area), unit.getObjectID());
			members.add(new ConsolidationCircleMemberContainer(unit, 1.0));
		}

		// Konsolidieren: a circle over the units, booking into the consolidation area, with a liabilities consolidation
		LegalConsolidationServlet circles = ServletAccess.get(LegalConsolidationServlet.class);
		circles.createConsolidationCircle(Name.valueOf("Konzernkreis"), 3400L, GENERAL_LEDGER, euro.getObjectID());
		// get(0) takes the first circle read back; this is the only circle the class creates.
		long circle = circles.readConsolidationCircles().get(0).getObjectID();
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		Map<String, Object> circlePanel = new HashMap<>(panels.readPanelData(circle));
		// The circle's panel is pointed at the consolidation area and given the two units as
		// members before the consolidation config is created on it.
		circlePanel.put("consolidationBen", consolidation);
		circlePanel.put("memberList", members);
		panels.updateByPanelData(circle, circlePanel);
		circles.createAccountConsolidationConfig(ConsolidationMainType.LIABILITIES_CONSOLIDATION, Name.valueOf("Schulden"), circle);
		// The liabilities list is read for the consolidation area, and its first entry is taken as
		// the config just created.
		long config = circles.readLegalConsolidationList(consolidation.getObjectID(), ConsolidationMainType.LIABILITIES_CONSOLIDATION, null, false)
				.get(0).getObjectID();
		Map<String, Object> configPanel = new HashMap<>(panels.readPanelData(config));
		configPanel.put("baseValuationLevel", valuationLevel);
		configPanel.put("targetValuationLevel", valuationLevel);
		configPanel.put("accountList", List.of(receivable, payable));
		// Both accounts take part with all direct units, and 9990 on the debit side takes any
		// difference.
		configPanel.put("accountConsolidationUnitMap", Map.of(receivable, new ConsolidationUnitTypeContainer(ConsolidationUnitTypeContainer.ConsolidationUnitsType.ALL_DIRECT),
				payable, new ConsolidationUnitTypeContainer(ConsolidationUnitTypeContainer.ConsolidationUnitsType.ALL_DIRECT)));
		configPanel.put("defaultDifferenceOrDebitAccount", account("9990 Konsolidierungsdifferenz", DebitCreditType.DEBIT));
		panels.updateByPanelData(config, configPanel);

		// the wizard in the consolidation area's journal: the units' values as the client's value calculator reads them
		AccountConsolidationBEDataContainer step = circles.readAccountConsolidationBEDataContainer(consolidation.getObjectID(), config,
				new Period[] {JANUARY}, actual.getObjectID());
		for (ProfitCenterHolderEntryContainer entry : step.getDefaultEntryContainerList()) {
			for (ConsolidationUnitValueEntryContainer unitEntry : entry.getConsolidationUnitEntries()) {
				unitEntry.setValue(JANUARY, values(entry.getAccount(), ValueArray.GET_END, actual.getObjectID(), unitEntry.getConsolidationUnit().getConsolidatable()).get(0));
			}
		}
		// The basic data ties the step to the actual time level and the consolidation area before
		// createBE books it.
		step.setBasicData(actual, consolidation, step.getName());
		ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, step, step.getName(), null);

		assertEquals(List.of(-7000L, 7000L, 0L), values(receivable, ValueArray.GET_INC_AND_DEC, actual.getObjectID(), consolidation.getObjectID(), parent, group));
		assertEquals(List.of(7000L, -7000L, 0L), values(payable, ValueArray.GET_INC_AND_DEC, actual.getObjectID(), consolidation.getObjectID(), daughter, group));
	}

	/**
	 * Setting the rule through the servlet is refused without the fi_budgeting licence, while
	 * TestServer.setCounterBooking sets it behind the check. A planning form then books -5000 on
	 * revenue, and the rule counters 5000 on cash. A switch to 1100 Postbank and a switch to no
	 * booking are both refused, so booking the form a second time adds another 5000 on cash,
	 * making 10000.
	 */
	@Test
	void counterBookingRuleIsRefusedAndBehindTheLicenceCheckBooksTheCounterBookingOfAPlanningForm() throws Exception {
		long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Plan GmbH"), euro.getObjectID(), GENERAL_LEDGER);
		AccountTreeDataNode cash = account("1000 Kasse", DebitCreditType.DEBIT);
		// January to December of TestServer.YEAR, used both as the planning level's range and as
		// the form's two ranges.
		MonthRange year = new MonthRange(JANUARY, Month.create(TestServer.YEAR, 12));
		long plan = TestServer.createPlanningTimeLevel("tester", "Plan", year);
		Map<CounterBookingContainerValueType, CounterBookingRulesDataContainer> rule = Map.of(CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE,
				new SimpleCounterBookingRulesDataContainer(new ExtendedBookingDataDetailContainer(cash, null, null), false,
						CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE));
		CounterBookingPanelServlet rules = ServletAccess.get(CounterBookingPanelServlet.class);
		// The counter booking handler belongs to the pair of area and planning time level; both
		// the refused and the accepted rule go to it.
		long handler = rules.readCounterBookingLockContainer(area, plan).getJournalCounterBookingHandlerOID();
		ServerAccessException refused = assertThrows(ServerAccessException.class,
				() -> rules.executeWritingSetCounterBookingOnHandler(handler, revenue.getObjectID(), rule));
		assertEquals("Ihnen fehlt die Lizenz 'fi_budgeting', um Buchungsregeln verwenden zu können!", refused.getMessage());

		// The same rule, set behind the licence check: the handler now counters revenue's
		// SALDO_PERIODIC_UPDATE on 1000 Kasse.
		TestServer.setCounterBooking("tester", handler, revenue.getObjectID(), rule);
		// the rule changed to 1100 Postbank is refused too and stays on 1000 Kasse
		assertThrows(ServerAccessException.class, () -> rules.executeWritingSetCounterBookingOnHandler(handler, revenue.getObjectID(),
				Map.of(CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE, new SimpleCounterBookingRulesDataContainer(new ExtendedBookingDataDetailContainer(
						account("1100 Postbank", DebitCreditType.DEBIT), null, null), false, CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE))));
		// a planning form booking quantity times price on the revenue account, in the planning journal
		PeriodFormData form = PeriodFormData.getDefault(euro, valuationLevel, valuationLevel, year, year);
		// The block's January quantity is 1000 and its price is 500, with its result going to the
		// revenue account.
		PricePeriodFormBlockData sales = PricePeriodFormBlockData.createDefault("Umsatz", null);
		sales.getQuantityRowData().setValue(JANUARY, 1000);
		sales.getPriceRowData().setValue(JANUARY, 500);
		sales.getResultData().setValueHolder(revenue);
		form.addBlock(sales);
		form.setFormViewContextData(new HashMap<>());
		FormBEDataContainer planning = new FormBEDataContainer();
		planning.setFormData(form);
		// The form is tied to the Plan time level and the Plan GmbH area, both looked up by name
		// in their client tree models.
		planning.setBasicData(find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Plan", TimeLevelTreeDataNode.class),
				find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "Plan GmbH", FinancialAreaTreeDataNode.class), Name.valueOf("Umsatzplanung"));
		ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, planning, planning.getName(), null);

		assertEquals(List.of(-5000L), values(revenue, ValueArray.GET_INC_AND_DEC, plan, area));
		assertEquals(List.of(5000L), values(cash, ValueArray.GET_INC_AND_DEC, plan, area));
		// "nicht aktiviert" is refused while the form books by the rule, which stays: the form booked again counters on 1000 Kasse
		assertThrows(ServerAccessException.class, () -> rules.executeWritingSetCounterBookingOnHandler(handler, revenue.getObjectID(), Map.of(
				CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE, new NoBookingRulesDataContainer(CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE))));
		// The same container is booked again; the cash value below is the sum of both bookings.
		ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, planning, planning.getName(), null);
		assertEquals(List.of(10000L), values(cash, ValueArray.GET_INC_AND_DEC, plan, area));
	}

	/**
	 * The counter account of a rule (set behind the rule's licence check) is refused deletion with the model's reason, the
	 * rule's description: by the client's Löschen (not deleted, and why) and by a single delete.
	 */
	@Test
	void theCounterAccountOfACounterBookingRuleIsRefusedDeletionWithTheRulesDescription() throws Exception {
		long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Regel GmbH"), euro.getObjectID(), GENERAL_LEDGER);
		AccountTreeDataNode bank = account("1200 Bank", DebitCreditType.DEBIT);
		CounterBookingContainerValueType saldo = CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE;
		// The rule counters revenue on 1200 Bank in the actual time level of Regel GmbH and is set
		// behind the licence check, which makes bank a referenced counter account.
		TestServer.setCounterBooking("tester", ServletAccess.get(CounterBookingPanelServlet.class).readCounterBookingLockContainer(area, actual.getObjectID())
				.getJournalCounterBookingHandlerOID(), revenue.getObjectID(), Map.of(saldo,
						new SimpleCounterBookingRulesDataContainer(new ExtendedBookingDataDetailContainer(bank, null, null), false, saldo)));

		// The expected reason names the rule's account, the actual time level's name and the area.
		String reason = "Position/Konto: 8400 Erlöse, Datenebene: " + actual.getName() + ", Buchungskreis: Regel GmbH";
		// deleteObjects returns bank's own ID here, and readKillRefusal then gives the reason
		// recorded for that ID.
		assertEquals(Set.of(bank.getObjectID()), ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(bank.getObjectID())));
		assertEquals(reason, String.valueOf(ServletAccess.get(SessionServlet.class).readKillRefusal(bank.getObjectID())));
		// A single delete of the same ID throws, with that same reason as its message.
		assertEquals(reason, assertThrows(ServerAccessException.class,
				() -> ServletAccess.get(DefaultIdentifiableServlet.class).deleteIdentifiable(bank.getObjectID())).getMessage());
	}

	/**
	 * Hauptbuch › Verkehrszahl › a Zahlung rule without its Bankkonto, saved as the rule servlet saves it behind the
	 * licence check, is refused with the missing field, and the model is still written to the data folder.
	 */
	@Test
	void aPaymentRuleWithoutItsBankkontoIsRefusedAndTheModelIsStillWritten() throws Exception {
		long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Zahlung GmbH"), euro.getObjectID(), GENERAL_LEDGER);
		CounterBookingContainerValueType delta = CounterBookingContainerValueType.DELTA;
		long handler = ServletAccess.get(CounterBookingPanelServlet.class).readCounterBookingLockContainer(area, actual.getObjectID())
				.getJournalCounterBookingHandlerOID();
		// ledger is the root node of the statistics tree for the general ledger and is used as the
		// rule's value holder.
		long ledger = ((TreeDataModel) DataModelAccess.get(StatisticsDataModelGenerator.class, new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class,
				GENERAL_LEDGER))).getRoot().getObjectID();
		// The payment rule for DELTA carries no bank account. The refusal comes back as a
		// DatabaseAccessException whose target is an IllegalUserActionException listing the
		// missing Bankkonto.
		DatabaseAccessException refused = assertThrows(DatabaseAccessException.class, () -> TestServer.setCounterBooking("tester", handler,
				ledger, Map.of(delta, new PaymentBookingRulesDataContainer(actual, delta))));
		assertEquals("Bitte tragen Sie folgende Informationen nach:\n\n - Bankkonto\n",
				String.valueOf(((IllegalUserActionException) refused.getTargetException()).getMessageData()));
		// The backup runs after the refused write, and the test expects it to complete without
		// throwing.
		ModelStore.get(new ModelKey(ServerSettings.load().getModelName())).backup();
	}

	/**
	 * Belege › a journal holding a booking made by a Buchungsregel › Buchungsübersicht: the rule's booking on 8400 is listed
	 * beside the form's own on 4711.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void theBuchungsuebersichtOfAJournalListsItsRuleMadeBookings() throws Exception {
		long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Hafen AG"), euro.getObjectID(), GENERAL_LEDGER);
		// Books a rent form in the new area, which yields both the form's own booking and the
		// booking made by its rule.
		booking.bookRentForm("tester", area);
		JournalKey key = new JournalKey(area, actual.getObjectID());
		// The journal data model is requested once before its generator is fetched and asked to
		// register the journal key.
		DataModelAccess.get(JournalDataModelGenerator.class);
		((JournalDataModelGenerator) DataModelAccess.getDataModelGenerator(JournalDataModelGenerator.class)).executeReadingRegister(List.of(key));
		// An empty task run with invokeAndWait returns only after events already queued on the
		// Swing event thread have run, so updates posted before it are in place when the tree is
		// searched.
		SwingUtilities.invokeAndWait(() -> { });
		TreeDataNode journal = find(((MapTreeDataModel<JournalKey>) DataModelAccess.get(JournalDataModelGenerator.class)).getTreeDataModel(key), "Journal für");

		// The booking overview covers this one journal, on the general ledger and in the euro.
		TreeDataModel sheet = ServletAccess.get(JournalServlet.class).readBookingBlueSheetTreeContainer(GENERAL_LEDGER, euro.getObjectID(),
				Set.of(journal.getObjectID()), true).getTreeDataModel();
		// 4711 is expected at 10000 and 8400 at -10000, each summed over the node's valid period
		// range; the account key serves as the assertion message.
		for (Map.Entry<String, Long> account : Map.of("4711", 10000L, "8400", -10000L).entrySet()) {
			BookingBlueSheetNode node = (BookingBlueSheetNode) find(sheet, account.getKey());
			assertEquals(account.getValue(), node.getValue(node.getValidPeriodRange()), account.getKey());
		}
	}

	private static AccountTreeDataNode account(String name, DebitCreditType type) throws Exception {
		return TestServer.BookingModel.account(name, type);
	}

	/** An organisation unit under the parent, on the Hauptbuch, as the client's dialog makes it. */
	private static TreeDataNode unit(long parent, String name) throws Exception {
		// The unit is made with the euro's display currency and GENERAL_LEDGER and then found by
		// name in the organisation tree; the tests use different unit names because they all share
		// one model.
		ServletAccess.get(OrganisationElementManagerServlet.class).createConsolidationGroup(parent, (NameData) UIName.DE(name), false, Map.of(),
				euro.getDisplayCurrencyOID(), GENERAL_LEDGER);
		return find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), name, TreeDataNode.class);
	}

	/** A consolidation accounting area on the ledger (null: none chosen) as the client's dialog makes it. */
	private static FinancialAreaTreeDataNode consolidationArea(String name, IdentifiableView ledger, int firstMonth) throws Exception {
		// The name goes in as a one-element list, and generalLedger may be null, as in the zip
		// test.
		Map<String, Object> dialog = new HashMap<>();
		dialog.put("name", List.of(name));
		dialog.put("DefaultTransactionCurrency", euro);
		dialog.put("generalLedger", ledger);
		dialog.put("firstMonthOfFinancialYear", firstMonth);
		ServletAccess.get(AccountingAreaServlet.class).createConsolidationAccountingArea(1401L, dialog, false);
		return find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), name, AccountingAreaTreeDataNode.class);
	}

	/** Books the value in January from the debit to the credit account, as the client's journal entry does. */
	private static void book(long area, AccountTreeDataNode debit, AccountTreeDataNode credit, long value) throws Exception {
		booking.book(area, debit, credit, value);
	}

	/** The January values of the measure of the account in each value holder on the time level, in the display currency of the euro. */
	private static List<Long> values(IdentifiableView account, byte measure, long timeLevel, long... holders) throws Exception {
		// One key is built per holder, so the returned list follows the order of the holders
		// argument. The transaction currency, year-to-date, partner provider and transaction type
		// IDs are the same for every read.
		List<AccountValueKey> keys = new ArrayList<>();
		for (long holder : holders) {
			keys.add(AccountValueKey.create(new AccountValueKey.ParameterHolder().setValueHolderOID(account.getObjectID()).setConsolidatableOID(holder)
					.setTimeLevelOID(timeLevel).setValuationLevelOID(valuationLevel.getObjectID()).setTransactionCurrencyOID(1355L)
					.setDisplayCurrencyOID(euro.getDisplayCurrencyOID()).setYearToDateOID(4001L).setLegalEntityPartnerValueProviderOID(4203L)
					.setTransactionTypeOIDs(-9999L)));
		}
		// Each returned value yields its January figure for the measure passed in, such as
		// GET_INC_AND_DEC or GET_END.
		return ServletAccess.get(ValuesServlet.class).readValues(keys).getValues().stream().map(value -> value.getValue(JANUARY, measure)).toList();
	}
}
