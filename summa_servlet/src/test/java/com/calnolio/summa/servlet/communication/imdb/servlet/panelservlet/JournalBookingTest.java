/*
 * Drives journal bookings end to end against a test server started in a temporary directory,
 * calling the same servlets the client calls: entries are created, edited, refused, moved,
 * deleted, merged and imported, then checked through the journal tree, the panel data, the values,
 * the audit trail and the HTTP /action endpoint. Each test first runs inside
 * TestServer.runLoggedIn, whose stop writes model.zip into the temporary directory. Several tests
 * then read that backup back, either into the journal still held in memory (readJournalBack) or
 * into a second database restored through AccountingAreasUpToTheirLicenceCheck. A plain restart is
 * expected to fail at the accounting areas' licence check. The helpers lines and importDocument
 * turn containers into comparable strings and build import documents.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet;

import static com.calnolio.sarah.server.start.TestServer.find;
import static com.calnolio.sarah.server.start.TestServer.journalEntry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.server.model.xml.BackupFile;
import com.calnolio.sarah.server.model.xml.DefaultXMLSequence;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLSequence;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.summa.database.model.businessevent.report.JournalElement;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.AccountingAreaManager;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.xmlimport.ImportFinalizerHandler;
import com.calnolio.summa.database.modelutil.SummaDatabaseManagementService;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import ln.base_data.num.Int32;
import ln.imdb.Database;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.SummaServer;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.server.start.TestServer.BookingModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.SectionSearchServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.sarah.shared.datamodel.MapTreeDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.form.FormBusinessEvent;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.GetValuesResult;
import com.calnolio.summa.shared.JournalNavigationPoint;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.AuditTrailDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.JournalDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.LegalEntityPartnerTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.SuSaAssignmentTableListDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.SuSaImportDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AssignmentTablePanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionPopupServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.JournalServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.SuSaImportPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.BusinessEventTreeDataNode;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailCheckPointContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailCheckPointEntryContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.SubBlock;
import com.calnolio.summa.shared.delayedexecution.MergeParameter;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.SimpleProfitCenterFormBlockData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.notification.JournalKey;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_reflection.ReflectionUtil;
import ln.imdb.string.ModelKey;
import ln.xml.LNElement;
import ln.xml.XMLReader;
import ln.xml.XMLUtil;

/**
 * Journal entries booked in an accounting area made behind its licence check, through the servlets as the client calls
 * them: the journal, the values, /action, the audit trail and the backup show them with their lines.
 */
class JournalBookingTest {

	/**
	 * Parent id under which the consolidation groups are created; "Konzern" is placed directly
	 * below it.
	 */
	private static final long ORGANISATION_ROOT = 1453L;
	/**
	 * Passed as the last argument wherever an accounting area, consolidation group or assignment
	 * table is created, so all of them share it.
	 */
	private static final long GENERAL_LEDGER = 1700L;
	/**
	 * Time level used in every JournalKey and value key here; the /action check in the first test
	 * looks for its literal value 1201, so the two must stay equal.
	 */
	private static final long ACTUAL_TIME_LEVEL = 1201L;

	/**
	 * Books two entries, refuses an unbalanced third, edits the first, and then expects the same
	 * lines in the journal tree, the panel data, the values, the audit trail, /action and the
	 * backup written at the stop.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void journalEntriesBookTheirLines(@TempDir Path data) throws Throwable {
		// configure returns the server's base URL, which the /action requests below build on.
		String base = TestServer.configure(data, "tester", "secret");
		// The lambda cannot assign a local variable, so the area id is carried out through this
		// one-element array for the read-back after the server has stopped.
		long[] made = new long[1];
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			// a currency, the accounts 4711 and 8400, the valuation level opened for manual bookings, the accounting area
			// behind the licence check and two organisation units
			BookingModel model = BookingModel.create();
			TransactionCurrencyTreeDataNode eur = model.euro();
			AccountTreeDataNode debit = model.expense();
			AccountTreeDataNode credit = model.revenue();
			// The area takes its currency from the euro node; its id is also the consolidatable id
			// in the value keys and the first part of the JournalKey.
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), eur.getObjectID(), GENERAL_LEDGER);
			made[0] = area;
			TreeDataModel organisation = DataModelAccess.get(OrganisationElementDataModelGenerator.class);
			OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
			elements.createConsolidationGroup(ORGANISATION_ROOT, (NameData) UIName.DE("Konzern"), false, Map.of(), eur.getDisplayCurrencyOID(), GENERAL_LEDGER);
			// "Tochter" is looked up under "Konzern" by name, so the group made on the line before
			// must already exist.
			elements.createConsolidationGroup(TestServer.find(organisation, "Konzern").getObjectID(), (NameData) UIName.DE("Tochter"), false,
					Map.of(), eur.getDisplayCurrencyOID(), GENERAL_LEDGER);

			// the Buchungskreise tree shows the area; the actual time level is activated
			FinancialAreaTreeDataNode areaNode = find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "BK1", FinancialAreaTreeDataNode.class);
			TimeLevelTreeDataNode actual = model.actual();
			// Bookings go onto the actual time level, so the test stops here if it is not
			// activated.
			assertTrue(actual.isActivated());
			ValuationLevelTreeDataNode valuationLevel = model.valuationLevel();
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);

			// two entries on two dates, an unbalanced one refused with the model's message, and the first one edited
			BusinessEventPanelServlet events = ServletAccess.get(BusinessEventPanelServlet.class);
			// Month 1 with 10000 against -10000. Amounts are in hundredths, as the refusal below
			// shows: 5000 against -4000 leaves 1000, reported as 10,00.
			IdentifiableView first = events.createBE(null, journalEntry("Beleg 1", areaNode, actual, valuationLevel, eur, 1, debit, credit, 10000, -10000),
					Name.valueOf("Beleg 1"), null);
			IdentifiableView second = events.createBE(null, journalEntry("Beleg 2", areaNode, actual, valuationLevel, eur, 2, debit, credit, 5000, -5000),
					Name.valueOf("Beleg 2"), null);
			// The third entry is one-sided by 1000, so createBE must throw; its name must then
			// also be missing from the journal tree checked below.
			ServerAccessException unbalanced = assertThrows(ServerAccessException.class, () -> events.createBE(null,
					journalEntry("Beleg 3", areaNode, actual, valuationLevel, eur, 2, debit, credit, 5000, -4000), Name.valueOf("Beleg 3"), null));
			// The message gives the last day of February of TestServer.YEAR as dd.MM.yyyy, because
			// the entry is booked in month 2.
			assertTrue(unbalanced.getMessage().contains("entspricht die Soll-Seite per " + YearMonth.of(TestServer.YEAR, 2).atEndOfMonth().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
					+ " nicht der Haben-Seite (Differenz: 10,00)"),
					unbalanced.getMessage());
			// The edit replaces the first entry's amounts with 12000/-12000, so every later check
			// expects 12000 and not 10000, and the journal keeps only one node named "Beleg 1".
			events.updateBE(first.getObjectID(), journalEntry("Beleg 1", areaNode, actual, valuationLevel, eur, 1, debit, credit, 12000, -12000), Name.valueOf("Beleg 1"), null);

			// the journal section's tree and the entries' panel data
			JournalKey key = new JournalKey(area, ACTUAL_TIME_LEVEL);
			// The generator keeps one tree per JournalKey; registering the key has the journal of
			// this area and time level read into that tree.
			MapTreeDataModel<JournalKey> journals = (MapTreeDataModel<JournalKey>) DataModelAccess.get(JournalDataModelGenerator.class);
			((JournalDataModelGenerator) DataModelAccess.getDataModelGenerator(JournalDataModelGenerator.class)).executeReadingRegister(List.of(key));
			// Waits until the Swing event queue has run everything queued before it, so the tree
			// is read only after the updates posted by the register call.
			SwingUtilities.invokeAndWait(() -> { });
			List<String> journal = new ArrayList<>();
			journals.getTreeDataModel(key).getRoot().getChildren().forEach(node -> journal.add(node.getName().toString()));
			// Exactly the two booked entries, in this order; neither the refused entry nor the
			// edit adds a node.
			assertEquals(List.of("Beleg 1", "Beleg 2"), journal);
			// Panel data of an entry carries its DefaultBEContainer under "container"; lines
			// flattens it into "account value" strings.
			assertEquals(List.of("4711 Aufwand 12000", "8400 Erlöse -12000"), lines((DefaultBEContainer) panels.readPanelData(first.getObjectID()).get("container")));
			assertEquals(List.of("4711 Aufwand 5000", "8400 Erlöse -5000"), lines((DefaultBEContainer) panels.readPanelData(second.getObjectID()).get("container")));

			// the values of the area: 4711 books 120.00 in January and stands at 170.00 in February
			List<AccountValueKey> keys = new ArrayList<>();
			// One key per account, so result index 0 is the expense account and index 1 the
			// revenue account.
			for (AccountTreeDataNode account : List.of(debit, credit)) {
				// Apart from account, area, time level, valuation level and display currency,
				// every value read in this class sets the same fixed ids, so the reads are
				// comparable between tests.
				keys.add(AccountValueKey.create(new AccountValueKey.ParameterHolder().setValueHolderOID(account.getObjectID()).setConsolidatableOID(area)
						.setTimeLevelOID(ACTUAL_TIME_LEVEL).setValuationLevelOID(valuationLevel.getObjectID()).setTransactionCurrencyOID(1355L)
						.setDisplayCurrencyOID(eur.getDisplayCurrencyOID()).setYearToDateOID(4001L).setLegalEntityPartnerValueProviderOID(4203L)
						.setTransactionTypeOIDs(-9999L)));
			}
			GetValuesResult values = ServletAccess.get(ValuesServlet.class).readValues(keys);
			// January's increase and decrease is the edited 12000 alone.
			assertEquals(12000L, values.getValue(0).getValue(Month.create(TestServer.YEAR, 1), ValueArray.GET_INC_AND_DEC));
			// February's end value accumulates both months: 12000 + 5000 = 17000.
			assertEquals(17000L, values.getValue(0).getValue(Month.create(TestServer.YEAR, 2), ValueArray.GET_END));
			// The revenue account mirrors it with -12000 - 5000 = -17000.
			assertEquals(-17000L, values.getValue(1).getValue(Month.create(TestServer.YEAR, 2), ValueArray.GET_END));

			// the bookings audit trail of the time level lists both entries
			Set<String> logged = new HashSet<>();
			// The audit trail model is opened with the time level as its object parameter; each
			// child node is one trail whose panel data lists its check points.
			for (TreeDataNode trail : ((TreeDataModel) DataModelAccess.get(AuditTrailDataModelGenerator.class,
					new ObjectDataModelGeneratorParameter(AuditTrailDataModelGenerator.class, ACTUAL_TIME_LEVEL))).getRoot().getChildren()) {
				for (Object checkPoint : (List<?>) panels.readPanelData(trail.getObjectID()).get("checkPoints")) {
					for (AuditTrailCheckPointEntryContainer entry : ((AuditTrailCheckPointContainer) checkPoint).getEntries().values()) {
						logged.add(entry.getEntryName());
					}
				}
			}
			// containsAll leaves room for further names the trail may log beyond the two entries.
			assertTrue(logged.containsAll(Set.of("Beleg 1", "Beleg 2")), logged.toString());
			ServerConnection.close();

			// /action lists the booked facts of the general ledger
			for (String action : new String[] {"readFacts", "readCellValues"}) {
				// Both actions are queried with the same database and category parameters and must
				// each return the booked facts.
				HttpURLConnection http = (HttpURLConnection) new URL(base + "action/?action=" + action + "&database=summa&category=HB").openConnection();
				// HTTP Basic authentication: "user:password" in UTF-8, Base64 encoded, with the
				// same credentials configure was given.
				http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("tester:secret".getBytes(StandardCharsets.UTF_8)));
				String facts = read(http.getInputStream());
				// Rows are tab-separated and amounts appear in units, not hundredths: January's
				// 12000 shows as 120.0 and February's -5000 on revenue as -50.0. The area id and
				// the time level 1201 must appear as neighbouring columns.
				assertTrue(facts.contains("\t" + area + "\t1201\t") && facts.contains("\t" + TestServer.YEAR + "-01\t120.0") && facts.contains("\t" + TestServer.YEAR + "-02\t-50.0"), facts);
			}
		});

		// the journal written at the stop holds the entries' lines, and the journal's own reading of it gives them back
		List<String> read = new ArrayList<>();
		// Runs after runLoggedIn returned, so model.zip holds the journal as the stop wrote it.
		for (BusinessEventDataContainer event : readJournalBack(data.resolve("model.zip"), made[0])) {
			lines((DefaultBEContainer) event).forEach(line -> read.add(event.getName() + ": " + line));
		}
		// Names and lines follow readJournalBack's order, which is the order of the journal's
		// business events after reading.
		assertEquals(List.of("Beleg 1: 4711 Aufwand 12000", "Beleg 1: 8400 Erlöse -12000", "Beleg 2: 4711 Aufwand 5000", "Beleg 2: 8400 Erlöse -5000"), read);

		// a model with an accounting area is refused at the next start by the licence check of its restore
		Exception refused = assertThrows(Exception.class, () -> SummaServer.start(ServerSettings.load()).stop());
		// Starting again from the same settings restores the model with its area, and the
		// restore's licence check must make start throw; String.valueOf guards against a null
		// message.
		assertTrue(String.valueOf(refused.getMessage()).contains("lizenzierten Buchungskreisen"), String.valueOf(refused.getMessage()));
	}

	/**
	 * Saves a description through updateBE and expects panel data to return the same text.
	 */
	@Test
	void aBelegKeepsTheBeschreibungSavedInItsPanel(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), GENERAL_LEDGER);
			FinancialAreaTreeDataNode area = find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "BK1", FinancialAreaTreeDataNode.class);
			BusinessEventPanelServlet events = ServletAccess.get(BusinessEventPanelServlet.class);
			// The entry is created without a description (the last argument is null); only the
			// update sets one.
			IdentifiableView booked = events.createBE(null, journalEntry("Beleg", area, model.actual(), model.valuationLevel(), model.euro(), 1,
					model.expense(), model.revenue(), 10000, -10000), Name.valueOf("Beleg"), null);
			// Bearbeiten, Beschreibung, Speichern: the Beleg chosen again reads it back
			events.updateBE(booked.getObjectID(), journalEntry("Beleg", area, model.actual(), model.valuationLevel(), model.euro(), 1, model.expense(),
					model.revenue(), 10000, -10000), Name.valueOf("Beleg"), MediaDocument.fromString("Kasse Filiale Hafen", false));
			// The description comes back under "descriptionMediaDocument"; trim absorbs whitespace
			// the document adds around its text.
			assertEquals("Kasse Filiale Hafen", ((MediaDocument) ServletAccess.get(PanelDataServlet.class).readPanelData(booked.getObjectID())
					.get("descriptionMediaDocument")).getText().trim());
		});
	}

	/**
	 * An entry whose debit row names the profit center of another area and whose credit block holds a row without an
	 * account is refused with the row checks' messages; the entry on the area's own profit center books.
	 */
	@Test
	void anEntryWithRowsOutsideTheAreaIsRefusedWithTheRowChecksMessages(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), GENERAL_LEDGER);
			// A second area exists only so that its profit center is foreign to BK1.
			TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK2"), model.euro().getObjectID(), GENERAL_LEDGER);
			FinancialAreaTreeDataNode area = find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "BK1", FinancialAreaTreeDataNode.class);
			DefaultBEContainer entry = journalEntry("Beleg", area, model.actual(), model.valuationLevel(), model.euro(), 1, model.expense(), model.revenue(), 10000, -10000);
			entry.getBlockContainers().get(0).getSubBlock(1717L).getRows().get(0)
					.setProfitCenter(find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "BK2", FinancialAreaTreeDataNode.class));
			entry.getBlockContainers().get(0).addRowForPositionModelOID(1818L, new Row());
			BusinessEventPanelServlet events = ServletAccess.get(BusinessEventPanelServlet.class);
			// Both row faults must arrive in one refusal, so the checks collect all messages
			// before throwing.
			ServerAccessException refused = assertThrows(ServerAccessException.class, () -> events.createBE(null, entry, Name.valueOf("Beleg"), null));
			assertTrue(refused.getMessage().contains("Im Bereich 'Soll' in der Zeile '1' wurde die falsche Kostenstelle für den Buchungskreis 'BK1' angegeben!")
					&& refused.getMessage().contains("Der Bereich 'Haben' enthält in der Zeile '2' kein Konto!"), refused.getMessage());

			// The same entry without the changes books, so the refusal came from the two rows
			// alone.
			IdentifiableView booked = events.createBE(null, journalEntry("Beleg", area, model.actual(), model.valuationLevel(), model.euro(), 1, model.expense(),
					model.revenue(), 10000, -10000), Name.valueOf("Beleg"), null);
			assertEquals(List.of("4711 Aufwand 10000", "8400 Erlöse -10000"),
					lines((DefaultBEContainer) ServletAccess.get(PanelDataServlet.class).readPanelData(booked.getObjectID()).get("container")));
		});
	}

	/**
	 * The client's Löschen refuses an account an entry books and a partner its row names, giving the entry as the reason,
	 * and deletes an account whose entry was deleted; the journal written at the stop is read back whole.
	 */
	@Test
	void aBookedAccountAndItsRowsPartnerAreRefusedDeletion(@TempDir Path data) throws Throwable {
		// Holds the area id for reading the journal back after the stop.
		long[] made = new long[1];
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			made[0] = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), GENERAL_LEDGER);
			// The partner below is created on this group, which must exist first so that the find
			// by name succeeds.
			ServletAccess.get(OrganisationElementManagerServlet.class).createConsolidationGroup(ORGANISATION_ROOT, (NameData) UIName.DE("Kunde GmbH"),
					false, Map.of(), model.euro().getDisplayCurrencyOID(), GENERAL_LEDGER);
			long partner = TestServer.createPartner("tester", (NameData) UIName.DE("Kunde"),
					find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), "Kunde GmbH").getObjectID());
			FinancialAreaTreeDataNode area = find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "BK1", FinancialAreaTreeDataNode.class);
			DefaultBEContainer entry = journalEntry("Beleg 1", area, model.actual(), model.valuationLevel(), model.euro(), 1, model.expense(),
					model.revenue(), 10000, -10000);
			// The partner is set on row 0 of sub-block 1818, so Beleg 1 depends on both the
			// expense account and the partner.
			entry.getBlockContainers().get(0).getSubBlock(1818L).getRows().get(0).setLegalEntityPartnerItem(
					find(DataModelAccess.get(LegalEntityPartnerTreeDataModelGenerator.class), "Kunde", LegalEntityPartnerItemTreeDataNode.class));
			BusinessEventPanelServlet events = ServletAccess.get(BusinessEventPanelServlet.class);
			events.createBE(null, entry, Name.valueOf("Beleg 1"), null);
			// A fresh account booked only by Beleg 2, which is deleted at once on the next line.
			AccountTreeDataNode bank = BookingModel.account("1200 Bank", DebitCreditType.DEBIT);
			TreeEditServlet edit = ServletAccess.get(TreeEditServlet.class);
			edit.deleteObjects(List.of(events.createBE(null, journalEntry("Beleg 2", area, model.actual(), model.valuationLevel(), model.euro(), 1, bank,
					model.revenue(), 5000, -5000), Name.valueOf("Beleg 2"), null).getObjectID()));

			// deleteObjects returns the ids it refused: expense and partner are still booked by
			// Beleg 1 and stay, while bank, whose only entry is gone, is deleted.
			assertEquals(Set.of(model.expense().getObjectID(), partner), edit.deleteObjects(List.of(model.expense().getObjectID(), partner, bank.getObjectID())));
			SessionServlet session = ServletAccess.get(SessionServlet.class);
			// Refusal text for a booking: entry name, then time level name and area name in
			// brackets.
			String reason = "Beleg 1 [" + model.actual().getName() + "|BK1]";
			// The account's refusal is the bare reason; the partner's puts the "abhängige Buchung"
			// sentence before it.
			assertEquals(List.of(reason, "Es besteht noch folgende abhängige Buchung:\n" + reason), List.of(String.valueOf(
					session.readKillRefusal(model.expense().getObjectID())), String.valueOf(session.readKillRefusal(partner))));
			// The deleted bank account can no longer be read by its id.
			assertTrue(assertThrows(ServerAccessException.class, () -> ServletAccess.get(PanelDataServlet.class).readPanelData(bank.getObjectID()))
					.getMessage().contains("no object with id"));
		});
		List<String> read = new ArrayList<>();
		// Only Beleg 1 remains in the backup, because Beleg 2 was deleted before the stop.
		readJournalBack(data.resolve("model.zip"), made[0]).forEach(event -> read.addAll(lines((DefaultBEContainer) event)));
		assertEquals(List.of("4711 Aufwand 10000", "8400 Erlöse -10000"), read);
	}

	/**
	 * Konten verschmelzen of booked accounts: with "Alle anderen Konten löschen" the source goes and its Beleg books the
	 * target; without it the emptied source can be deleted.
	 */
	@Test
	void mergedAccountsLeaveTheirBelegeToTheTarget(@TempDir Path data) throws Throwable {
		// Merges two booked accounts into the expense account, once with source deletion and once
		// without.
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), GENERAL_LEDGER);
			// Two new debit accounts, each given its own entry against revenue: 1000 and 2000.
			AccountTreeDataNode killed = BookingModel.account("4712 Porto", DebitCreditType.DEBIT);
			AccountTreeDataNode kept = BookingModel.account("4713 Reisen", DebitCreditType.DEBIT);
			model.book(area, killed, model.revenue(), 1000);
			model.book(area, kept, model.revenue(), 2000);
			FinancialPositionPopupServlet popup = ServletAccess.get(FinancialPositionPopupServlet.class);
			// true deletes the source as part of the merge, and its Beleg then books the expense
			// account.
			popup.executeWritingMergeAccounts(new MergeParameter(model.expense().getObjectID(), new long[] {killed.getObjectID()}, true, UIText.DE("Konten verschmelzen")));
			// false keeps the source, emptied of its Beleg, so it can be deleted by hand.
			popup.executeWritingMergeAccounts(new MergeParameter(model.expense().getObjectID(), new long[] {kept.getObjectID()}, false, UIText.DE("Konten verschmelzen")));
			// An empty set means nothing was refused: the emptied source no longer has a booking.
			assertEquals(Set.of(), ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(kept.getObjectID())));
			AccountValueKey value = AccountValueKey.create(new AccountValueKey.ParameterHolder().setValueHolderOID(model.expense().getObjectID())
					.setConsolidatableOID(area).setTimeLevelOID(ACTUAL_TIME_LEVEL).setValuationLevelOID(model.valuationLevel().getObjectID())
					.setTransactionCurrencyOID(1355L).setDisplayCurrencyOID(model.euro().getDisplayCurrencyOID()).setYearToDateOID(4001L)
					.setLegalEntityPartnerValueProviderOID(4203L).setTransactionTypeOIDs(-9999L));
			// Both Belege now book the expense account: 1000 + 2000 = 3000 at the end of January.
			assertEquals(3000L, ServletAccess.get(ValuesServlet.class).readValues(List.of(value)).getValue(0)
					.getValue(Month.create(TestServer.YEAR, 1), ValueArray.GET_END));
			// Both sources are gone, one by the merge and one by the delete.
			for (long gone : List.of(killed.getObjectID(), kept.getObjectID())) {
				assertTrue(assertThrows(ServerAccessException.class, () -> ServletAccess.get(PanelDataServlet.class).readPanelData(gone))
						.getMessage().contains("no object with id"));
			}
		});
	}

	/**
	 * Löschen of one entry, of two at once and of a folder holding two drops them from the open journal, the model and
	 * the values.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void deletedEntriesAndAFolderOfEntriesLeaveTheOpenJournalAndTheValues(@TempDir Path data) throws Throwable {
		// Deletes entries singly, in pairs and through a folder, then checks the open journal
		// tree, a freshly read one, the ids and the values.
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), GENERAL_LEDGER);
			FinancialAreaTreeDataNode areaNode = find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "BK1", FinancialAreaTreeDataNode.class);
			List<Long> made = new ArrayList<>();
			// Six entries in January, entry i with 1000·i against -1000·i; made.get(k) holds Beleg
			// k+1.
			for (int i = 1; i <= 6; i++) {
				made.add(ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, journalEntry("Beleg " + i, areaNode, model.actual(),
						model.valuationLevel(), model.euro(), 1, model.expense(), model.revenue(), 1000 * i, -1000 * i), Name.valueOf("Beleg " + i), null).getObjectID());
			}
			JournalKey key = new JournalKey(area, ACTUAL_TIME_LEVEL);
			MapTreeDataModel<JournalKey> journals = (MapTreeDataModel<JournalKey>) DataModelAccess.get(JournalDataModelGenerator.class);
			((JournalDataModelGenerator) DataModelAccess.getDataModelGenerator(JournalDataModelGenerator.class)).executeReadingRegister(List.of(key));
			SwingUtilities.invokeAndWait(() -> { });
			TreeDataModel journal = journals.getTreeDataModel(key);
			JournalServlet journalServlet = ServletAccess.get(JournalServlet.class);
			// The folder is made in the root of the journal tree registered just before.
			IdentifiableView folder = journalServlet.createJournalFolder(journal.getRoot().getObjectID(), Name.valueOf("Ordner"));
			// Beleg 5 and 6 move into the folder, so deleting the folder takes them with it.
			journalServlet.executeWritingMove(folder.getObjectID(), List.of(find(journal, "Beleg 5", BusinessEventTreeDataNode.class),
					find(journal, "Beleg 6", BusinessEventTreeDataNode.class)), false, false, false);

			TreeEditServlet edit = ServletAccess.get(TreeEditServlet.class);
			// Deletes Beleg 2 alone, then Beleg 3 and 4 together, then the folder with Beleg 5 and
			// 6, leaving only Beleg 1.
			edit.deleteObjects(List.of(made.get(1)));
			edit.deleteObjects(List.of(made.get(2), made.get(3)));
			edit.deleteObjects(List.of(folder.getObjectID()));
			// Lets the deletions' tree updates reach the open journal before its children are
			// read.
			SwingUtilities.invokeAndWait(() -> { });
			List<String> names = new ArrayList<>();
			journal.getRoot().getChildren().forEach(node -> names.add(node.getName().toString()));
			// the open journal and the journal read afresh
			DataModelAccess.clear();
			journals = (MapTreeDataModel<JournalKey>) DataModelAccess.get(JournalDataModelGenerator.class);
			((JournalDataModelGenerator) DataModelAccess.getDataModelGenerator(JournalDataModelGenerator.class)).executeReadingRegister(List.of(key));
			SwingUtilities.invokeAndWait(() -> { });
			journals.getTreeDataModel(key).getRoot().getChildren().forEach(node -> names.add(node.getName().toString()));
			// One "Beleg 1" from the open tree and one from the fresh read; a leftover entry or
			// the folder would add names.
			assertEquals(List.of("Beleg 1", "Beleg 1"), names);
			// the deleted entry and folder are found by their ids no more
			for (long deleted : List.of(made.get(1), folder.getObjectID())) {
				assertTrue(assertThrows(ServerAccessException.class, () -> ServletAccess.get(PanelDataServlet.class).readPanelData(deleted))
						.getMessage().contains("no object with id"));
			}
			AccountValueKey value = AccountValueKey.create(new AccountValueKey.ParameterHolder().setValueHolderOID(model.expense().getObjectID())
					.setConsolidatableOID(area).setTimeLevelOID(ACTUAL_TIME_LEVEL).setValuationLevelOID(model.valuationLevel().getObjectID())
					.setTransactionCurrencyOID(1355L).setDisplayCurrencyOID(model.euro().getDisplayCurrencyOID()).setYearToDateOID(4001L)
					.setLegalEntityPartnerValueProviderOID(4203L).setTransactionTypeOIDs(-9999L));
			// Only Beleg 1 books the expense account: 1000 at the end of January.
			assertEquals(1000L, ServletAccess.get(ValuesServlet.class).readValues(List.of(value)).getValue(0)
					.getValue(Month.create(TestServer.YEAR, 1), ValueArray.GET_END));
		});
	}

	/**
	 * A model with an area, entries in its journal's root and in a folder and one entry deleted, written at the stop, is
	 * read back whole with the accounting areas read as their restore reads them up to the licence check: the entries
	 * in their folders with their rows and values. The check still refuses a plain restart.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void aModelWithEntriesIsReadBackBehindTheAreasLicenceCheck(@TempDir Path data) throws Throwable {
		// Carries area, expense account, valuation level and display currency ids out of the
		// lambda for the read-back into the second database.
		long[] made = new long[4];
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			made[0] = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), GENERAL_LEDGER);
			made[1] = model.expense().getObjectID();
			made[2] = model.valuationLevel().getObjectID();
			made[3] = model.euro().getDisplayCurrencyOID();
			FinancialAreaTreeDataNode areaNode = find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "BK1", FinancialAreaTreeDataNode.class);
			List<IdentifiableView> entries = new ArrayList<>();
			// Four entries in January with 1000·i each.
			for (int i = 1; i <= 4; i++) {
				entries.add(ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, journalEntry("Beleg " + i, areaNode, model.actual(),
						model.valuationLevel(), model.euro(), 1, model.expense(), model.revenue(), 1000 * i, -1000 * i), Name.valueOf("Beleg " + i), null));
			}
			JournalKey key = new JournalKey(made[0], ACTUAL_TIME_LEVEL);
			MapTreeDataModel<JournalKey> journals = (MapTreeDataModel<JournalKey>) DataModelAccess.get(JournalDataModelGenerator.class);
			((JournalDataModelGenerator) DataModelAccess.getDataModelGenerator(JournalDataModelGenerator.class)).executeReadingRegister(List.of(key));
			SwingUtilities.invokeAndWait(() -> { });
			IdentifiableView folder = ServletAccess.get(JournalServlet.class).createJournalFolder(journals.getTreeDataModel(key).getRoot().getObjectID(),
					Name.valueOf("Ordner"));
			// Beleg 3 and 4 move into the folder; the list is copied before being passed.
			ServletAccess.get(JournalServlet.class).executeWritingMove(folder.getObjectID(), new ArrayList<>(entries.subList(2, 4)), false, false, false);
			// Beleg 2 is deleted, so the backup holds Beleg 1 in the root and 3 and 4 in the
			// folder.
			ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(entries.get(1).getObjectID()));
		});

		// A model key apart from the running server's, so the restore fills a second in-memory
		// database.
		ModelKey readBack = new ModelKey("readBack");
		SummaDatabaseManagementService service = new SummaDatabaseManagementService() {
			@Override
			protected XMLSequence getRestoreXMLSequence(String modelName) {
				// Only the "ConsolidationManager" part is swapped for the sequence that stops
				// before the licence check; every other model part is restored as usual.
				return modelName.equals("ConsolidationManager") ? new AccountingAreasUpToTheirLicenceCheck() : super.getRestoreXMLSequence(modelName);
			}
		};
		service.setModelKey(readBack);
		// The database is created and registered under the new key before restore, since the
		// read-back fetches it from IMDBManager by that key.
		Database database = new Database(readBack);
		database.createIMDB(Int32.valueOf(0), null);
		IMDBManager.instance().registerDatabase(database);
		// try-with-resources closes the backup once the restore has read it.
		try (RestoreFile restoreFile = new RestoreFile(data.resolve("model.zip"))) {
			service.restore(restoreFile);
		}
		// Runs inside a read access on the restored database, so IdentifiableManager.current()
		// resolves ids there.
		List<String> read = (List<String>) IMDBManager.instance().getBaseIMDB(readBack).getDatabaseAccessExecutor().execute(SarahReadAccess.createSarahReadAccess(
				"tester", "read back", (Callable<List<String>>) () -> {
					List<String> found = new ArrayList<>();
					TimeLevel timeLevel = IdentifiableManager.current().getIdentifiable(ACTUAL_TIME_LEVEL);
					for (JournalElement element : timeLevel.getJournal(IdentifiableManager.current().getIdentifiable(made[0])).getJournalFolderHandler()
							.getRootFolder().getChildren()) {
						// A folder yields its children, and an entry in the root stands for
						// itself.
						List<JournalElement> inFolder = element instanceof JournalFolder ? ((JournalFolder) element).getChildren() : List.of(element);
						for (JournalElement entry : inFolder) {
							// The prefix is the root element's name, so entries in the folder are
							// labelled "Ordner" and root entries by their own name.
							lines((DefaultBEContainer) ((BusinessEvent) entry).generateDataContainer()).forEach(line -> found.add(element.getName() + ": " + line));
						}
					}
					// The restored values of the expense account: 1000 + 3000 + 4000 = 8000 at the
					// end of January, without the deleted Beleg 2.
					ValueArray value = AccountValueAccessBridge.getValues(List.of(AccountValueKey.create(new AccountValueKey.ParameterHolder()
							.setValueHolderOID(made[1]).setConsolidatableOID(made[0]).setTimeLevelOID(ACTUAL_TIME_LEVEL).setValuationLevelOID(made[2])
							.setTransactionCurrencyOID(1355L).setDisplayCurrencyOID(made[3]).setYearToDateOID(4001L).setLegalEntityPartnerValueProviderOID(4203L)
							.setTransactionTypeOIDs(-9999L))))[0];
					found.add("4711: " + value.getValue(Month.create(TestServer.YEAR, 1), ValueArray.GET_END));
					return found;
				}));
		// Root entry first, then the folder's entries in their order, then the value line.
		assertEquals(List.of("Beleg 1: 4711 Aufwand 1000", "Beleg 1: 8400 Erlöse -1000", "Ordner: 4711 Aufwand 3000", "Ordner: 8400 Erlöse -3000",
				"Ordner: 4711 Aufwand 4000", "Ordner: 8400 Erlöse -4000", "4711: 8000"), read);

		// The restore's own sequence still includes the licence check, so a plain restart fails.
		Exception refused = assertThrows(Exception.class, () -> SummaServer.start(ServerSettings.load()).stop());
		assertTrue(String.valueOf(refused.getMessage()).contains("lizenzierten Buchungskreisen"), String.valueOf(refused.getMessage()));
	}

	/** The accounting areas read as AccountingAreaManager.importXML reads them, without its last step, the licence check. */
	private static final class AccountingAreasUpToTheirLicenceCheck extends DefaultXMLSequence {

		/**
		 * The sequence name must match the name the service asks for and the file read from the
		 * backup.
		 */
		AccountingAreasUpToTheirLicenceCheck() {
			super("ConsolidationManager");
		}

		/**
		 * Reads the area manager's part of the backup the way AccountingAreaManager.importXML
		 * does, up to but not including the licence check. Control passes from reading the file,
		 * through setting the manager's state by reflection, to running the finalizers last.
		 */
		@Override
		protected boolean doExecuteRestore(RestoreContext context, RestoreFile file) throws IOException {
			// The reader is closed when the block ends, after the finalizers have run.
			try (XMLFileReader reader = file.getXMLFileReader("ConsolidationManager")) {
				reader.load();
				// The finalizer handler and finalizers are set up before the root is read, and the
				// root's construction runs after them.
				ImportFinalizerHandler.initialize("CancelCarryForwardAccountFinalizer");
				XMLImportFinalizer finalizer = new XMLImportFinalizer("ConsolidationModelXMLFinalizer");
				new XMLImportFinalizer("ConsolidationHierarchyModelXMLFinalizer");
				// The manager of the database being restored, which receives the description and
				// root read from the element.
				AccountingAreaManager manager = AccountingAreaManager.getCurrent();
				LNElement element = reader.getRootLNElement().getChild("ConsolidationManager");
				// The setters are not public, so call invokes them by reflection with their
				// declared parameter types.
				call(manager, "setDescriptionMediaDocument", PersistentMediaDocument.class,
						PersistentMediaDocument.fromXMLElement(element, "DescriptionMediaDocument", null, manager.getObjectID()));
				call(manager, "setRoot", PersistentAccountingAreaFolder.class, new PersistentAccountingAreaFolder(element.getChild("ConsolidationRootFolder")));
				// Called with no argument after setRoot, so it works on the root just set.
				call(manager, "cacheRootValues", null, null);
				// Finalizers run last, once the whole root has been read.
				finalizer.executeAllFinalizer();
			}
			// true reports the restore of this part as done.
			return true;
		}

		/**
		 * Writing a backup of this part is never needed here, so it reports success without
		 * writing.
		 */
		@Override
		protected boolean doExecuteBackup(BackupContext context, BackupFile file) {
			return true;
		}

		/**
		 * Invokes a declared method of AccountingAreaManager by name. A null type selects the
		 * method without parameters; otherwise the one taking exactly that type.
		 */
		private static void call(AccountingAreaManager manager, String name, Class<?> type, Object argument) {
			try {
				Method method = type == null ? AccountingAreaManager.class.getDeclaredMethod(name) : AccountingAreaManager.class.getDeclaredMethod(name, type);
				// Needed because the methods called are not accessible from this class.
				method.setAccessible(true);
				method.invoke(manager, type == null ? new Object[0] : new Object[] {argument});
			} catch (ReflectiveOperationException e) {
				// A missing method or a failed call stops the restore with the reflective cause
				// kept.
				throw new IllegalStateException(e);
			}
		}
	}

	/** The journal toolbar's search, with the journal's key, finds an entry by its name in the open journal's tree. */
	@Test
	@SuppressWarnings("unchecked")
	void aJournalIsSearchedByItsKey(@TempDir Path data) throws Throwable {
		// Searches the open journal tree by the entries' names.
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), GENERAL_LEDGER);
			FinancialAreaTreeDataNode areaNode = find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "BK1", FinancialAreaTreeDataNode.class);
			for (String name : List.of("Miete", "Umsatz")) {
				ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, journalEntry(name, areaNode, model.actual(), model.valuationLevel(), model.euro(), 1,
						model.expense(), model.revenue(), 10000, -10000), Name.valueOf(name), null);
			}
			JournalKey key = new JournalKey(area, ACTUAL_TIME_LEVEL);
			MapTreeDataModel<JournalKey> journals = (MapTreeDataModel<JournalKey>) DataModelAccess.get(JournalDataModelGenerator.class);
			((JournalDataModelGenerator) DataModelAccess.getDataModelGenerator(JournalDataModelGenerator.class)).executeReadingRegister(List.of(key));
			SwingUtilities.invokeAndWait(() -> { });

			// The search runs on the journal identified by the key; "Ums" matches "Umsatz" but not
			// "Miete".
			List<List<Long>> hits = ServletAccess.get(SectionSearchServlet.class).readSearchHits(
					new SearchContext("Ums", null, false, SearchContext.SearchDirection.NEW, key));
			// Each hit is a path of ids, which searchForNode follows from the root to the node.
			assertEquals("Umsatz", ((TreeDataNode) journals.getTreeDataModel(key).getRoot()).searchForNode(hits.get(0)).getName().toString());
		});
	}

	/**
	 * A profit center form with a block of the simple kind books its row's value of the area's profit center on the
	 * row's account, countered by the journal's counter booking rule of that account (set behind its licence check), and
	 * the journal written at the stop gives the block back.
	 */
	@Test
	void aProfitCenterFormBlockIsBookedAndReadBack(@TempDir Path data) throws Throwable {
		// Holds the area id for reading the form back after the stop.
		long[] made = new long[1];
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), GENERAL_LEDGER);
			made[0] = area;
			// bookRentForm books the form in the area; its amounts are checked through the values
			// below.
			model.bookRentForm("tester", area);
			Month january = Month.create(TestServer.YEAR, 1);

			List<AccountValueKey> keys = new ArrayList<>();
			for (AccountTreeDataNode account : List.of(model.expense(), model.revenue())) {
				keys.add(AccountValueKey.create(new AccountValueKey.ParameterHolder().setValueHolderOID(account.getObjectID()).setConsolidatableOID(area)
						.setTimeLevelOID(ACTUAL_TIME_LEVEL).setValuationLevelOID(model.valuationLevel().getObjectID()).setTransactionCurrencyOID(1355L)
						.setDisplayCurrencyOID(model.euro().getDisplayCurrencyOID()).setYearToDateOID(4001L).setLegalEntityPartnerValueProviderOID(4203L)
						.setTransactionTypeOIDs(-9999L)));
			}
			GetValuesResult values = ServletAccess.get(ValuesServlet.class).readValues(keys);
			// The form's row books 10000 on the expense account in January, with the counter
			// booking of -10000 on revenue.
			assertEquals(List.of(10000L, -10000L), List.of(values.getValue(0).getValue(january, ValueArray.GET_INC_AND_DEC),
					values.getValue(1).getValue(january, ValueArray.GET_INC_AND_DEC)));
		});

		// The only event read back is the form, whose data container carries its form data; block
		// 0 is the simple profit-center block.
		SimpleProfitCenterFormBlockData read = (SimpleProfitCenterFormBlockData) ((FormBEDataContainer) readJournalBack(data.resolve("model.zip"), made[0]).get(0))
				.getFormData().getBlock(0);
		// Title, row account, the row's value for this area, and the account of the sum row.
		assertEquals(List.of("Miete", "4711 Aufwand", 10000L, "8400 Erlöse"), List.of(read.getTitle(), read.getRow(0).getValueHolder().getName().toString(),
				read.getRow(0).getValue(made[0]), read.getSumRowData().getValueHolder().getName().toString()));
	}

	/**
	 * An import into the area updated while the area's journal is open, as a user importing into it has its Belege tab:
	 * the open journal shows the import's entry booked anew with the changed value, and the values change; the Beleg's link
	 * on the import's Belege tab leads to the entry in the journal.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void anImportUpdatedWhileItsJournalIsOpenBooksItsNewValues(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), GENERAL_LEDGER);
			FinancialAreaTreeDataNode areaNode = find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "BK1", FinancialAreaTreeDataNode.class);
			SuSaImportPanelServlet imports = ServletAccess.get(SuSaImportPanelServlet.class);
			// The assignment table is created first because the import and the assignment
			// container both refer to it.
			imports.createAssignmentTable(GENERAL_LEDGER, Name.valueOf("Tabelle"), -2505L);
			// createAssignmentTable gives no id back, so the table is found by name in its list
			// model.
			long table = find(DataModelAccess.get(SuSaAssignmentTableListDataModelGenerator.class), "Tabelle", TreeDataNode.class).getObjectID();
			// The data source the import document is initialised with.
			long source = imports.createDataSource(-2501L, SuSaImportPanelServlet.DataSourceType.DATA_SOURCE, Name.valueOf("Quelle"), new HashMap<>())
					.getObjectID();
			AssignmentTableContainer container = ServletAccess.get(AssignmentTablePanelServlet.class).readAssignmentTableContainer(table);
			// February, 45.10 from expense to revenue, read from the document in importDocument.
			IdentifiableView made = imports.createSuSaImport(table, source, null, null, null, false, Month.create(TestServer.YEAR, 2).toMonthRange(), "",
					importDocument(source, model, container, areaNode, 4510), container, Name.valueOf("Import"), new MediaDocument());

			// the area's journal is open, then the import's February value changes from 45.10 to 50.00
			JournalKey key = new JournalKey(area, ACTUAL_TIME_LEVEL);
			MapTreeDataModel<JournalKey> journals = (MapTreeDataModel<JournalKey>) DataModelAccess.get(JournalDataModelGenerator.class);
			((JournalDataModelGenerator) DataModelAccess.getDataModelGenerator(JournalDataModelGenerator.class)).executeReadingRegister(List.of(key));
			SwingUtilities.invokeAndWait(() -> { });
			// The container is read again before the update, so the update works on the table's
			// current assignments.
			container = ServletAccess.get(AssignmentTablePanelServlet.class).readAssignmentTableContainer(table);
			// Same table, source and month; only the value (50.00) and the name change.
			imports.updateSuSaImport(made.getObjectID(), null, null, null, table, false, Month.create(TestServer.YEAR, 2).toMonthRange(), "",
					importDocument(source, model, container, areaNode, 5000), container, Name.valueOf("Import 2"), new MediaDocument());
			// Lets the import's re-booking reach the open journal tree before it is searched.
			SwingUtilities.invokeAndWait(() -> { });
			// The import's single entry in the open journal, whose panel shows the updated
			// 5000/-5000.
			TreeDataNode event = find(journals.getTreeDataModel(key), "", BusinessEventTreeDataNode.class);
			assertEquals(List.of("4711 Aufwand 5000", "8400 Erlöse -5000"),
					lines((DefaultBEContainer) ServletAccess.get(PanelDataServlet.class).readPanelData(event.getObjectID()).get("container")));
			// the Beleg's link on the import's Belege tab leads to that entry in the area's journal
			SimpleTableReport report = (SimpleTableReport) ServletAccess.get(PanelDataServlet.class).readPanelData(made.getObjectID()).get("entryHandlerReport");
			// The link in column 5 of row 0 of the import's entry report resolves to a journal
			// navigation point.
			JournalNavigationPoint point = (JournalNavigationPoint) ServletAccess.get(SessionServlet.class).readNavigationPoint(
					report.getRows().get(0).getCells().get(5).getLink());
			// The point names the area, the time level and the entry found in the journal above.
			assertEquals(List.of(area, ACTUAL_TIME_LEVEL, event.getObjectID()), List.of(point.getFinancialAreaOID(), point.getTimeLevelOID(), point.getObjectID()));
			AccountValueKey value = AccountValueKey.create(new AccountValueKey.ParameterHolder().setValueHolderOID(model.expense().getObjectID())
					.setConsolidatableOID(area).setTimeLevelOID(ACTUAL_TIME_LEVEL).setValuationLevelOID(model.valuationLevel().getObjectID())
					.setTransactionCurrencyOID(1355L).setDisplayCurrencyOID(model.euro().getDisplayCurrencyOID()).setYearToDateOID(4001L)
					.setLegalEntityPartnerValueProviderOID(4203L).setTransactionTypeOIDs(-9999L));
			// February's end value follows the update: 5000, not 4510.
			assertEquals(5000L, ServletAccess.get(ValuesServlet.class).readValues(List.of(value)).getValue(0)
					.getValue(Month.create(TestServer.YEAR, 2), ValueArray.GET_END));
		});
	}

	/** Löschen of an import with its booked entry removes the import, the entry from its journal and the values. */
	@Test
	@SuppressWarnings("unchecked")
	void aDeletedImportTakesItsBookedEntryAndValuesWithIt(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), GENERAL_LEDGER);
			FinancialAreaTreeDataNode areaNode = find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "BK1", FinancialAreaTreeDataNode.class);
			SuSaImportPanelServlet imports = ServletAccess.get(SuSaImportPanelServlet.class);
			imports.createAssignmentTable(GENERAL_LEDGER, Name.valueOf("Tabelle"), -2505L);
			long table = find(DataModelAccess.get(SuSaAssignmentTableListDataModelGenerator.class), "Tabelle", TreeDataNode.class).getObjectID();
			long source = imports.createDataSource(-2501L, SuSaImportPanelServlet.DataSourceType.DATA_SOURCE, Name.valueOf("Quelle"), new HashMap<>())
					.getObjectID();
			AssignmentTableContainer container = ServletAccess.get(AssignmentTablePanelServlet.class).readAssignmentTableContainer(table);
			long made = imports.createSuSaImport(table, source, null, null, null, false, Month.create(TestServer.YEAR, 2).toMonthRange(), "",
					importDocument(source, model, container, areaNode, 4510), container, Name.valueOf("Import"), new MediaDocument()).getObjectID();

			// An empty set means the import was not refused.
			assertEquals(Set.of(), ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(made)));
			// The import's id no longer resolves.
			assertThrows(ServerAccessException.class, () -> ServletAccess.get(PanelDataServlet.class).readPanelData(made));
			// The first root child of the import tree has no children left.
			assertTrue(DataModelAccess.<TreeDataModel>get(SuSaImportDataModelGenerator.class).getRoot().getChild(0).getChildren().isEmpty());
			JournalKey key = new JournalKey(area, ACTUAL_TIME_LEVEL);
			MapTreeDataModel<JournalKey> journals = (MapTreeDataModel<JournalKey>) DataModelAccess.get(JournalDataModelGenerator.class);
			((JournalDataModelGenerator) DataModelAccess.getDataModelGenerator(JournalDataModelGenerator.class)).executeReadingRegister(List.of(key));
			SwingUtilities.invokeAndWait(() -> { });
			TreeDataModel journal = journals.getTreeDataModel(key);
			// find fails with an AssertionError when no node matches, so the journal holds no
			// entry from the import.
			assertThrows(AssertionError.class, () -> find(journal, "", BusinessEventTreeDataNode.class));
			AccountValueKey value = AccountValueKey.create(new AccountValueKey.ParameterHolder().setValueHolderOID(model.expense().getObjectID())
					.setConsolidatableOID(area).setTimeLevelOID(ACTUAL_TIME_LEVEL).setValuationLevelOID(model.valuationLevel().getObjectID())
					.setTransactionCurrencyOID(1355L).setDisplayCurrencyOID(model.euro().getDisplayCurrencyOID()).setYearToDateOID(4001L)
					.setLegalEntityPartnerValueProviderOID(4203L).setTransactionTypeOIDs(-9999L));
			// With the entry gone, nothing is booked on expense in February.
			assertEquals(0L, ServletAccess.get(ValuesServlet.class).readValues(List.of(value)).getValue(0)
					.getValue(Month.create(TestServer.YEAR, 2), ValueArray.GET_END));
		});
	}

	/**
	 * The document of an import from the data source as the client hands it over: the value in February from 4711 to
	 * 8400 of the profit center Standard, which the container assigns to the area, and the accounts to the ones of
	 * their name.
	 */
	private static SuSaDocument importDocument(long source, BookingModel model, AssignmentTableContainer container,
			FinancialAreaTreeDataNode area, long value) {
		// The document must be initialised with the data source id before events are added.
		SuSaDocument document = new SuSaDocument();
		document.init(source);
		// The event is dated on the last day of February of TestServer.YEAR.
		SuSaDocument.BusinessEvent event = new SuSaDocument.BusinessEvent(model.actual(), model.valuationLevel(),
				LisaTimeUtil.toDate(Month.create(TestServer.YEAR, 2).getLastDay()));
		for (AccountTreeDataNode account : List.of(model.expense(), model.revenue())) {
			SuSaDocument.BusinessEvent.Entry entry = new SuSaDocument.BusinessEvent.Entry();
			entry.setProfitCenterName("Standard");
			entry.setAccountName(account.getName().toString());
			// value is in hundredths and the entry takes units: 4510 becomes 45.10 on expense and
			// -45.10 on revenue.
			entry.setDoubleValue((account == model.expense() ? value : -value) / 100.0);
			event.addEntry(entry);
		}
		document.addBusinessEvent(event);
		// checkAndUpdate is called before the assignments below are set, which then cover the
		// container's current entries.
		document.checkAndUpdate(container);
		// Every accounting area assignment of the container points at the given area.
		container.getAccountingAreaAssignments().forEach(assignment -> assignment.setAssignment(area, true));
		// Names starting with "4711" go to the expense account, and every other name to revenue.
		container.getAccountAssignments().forEach(assignment -> assignment.setAssignment(
				assignment.getName().startsWith("4711") ? model.expense() : model.revenue(), true));
		return document;
	}

	/**
	 * Reads the business events of the area's journal of the actual time level from the backup into that journal of the
	 * model still in memory, as the journal's restore does, and gives the data of the events read.
	 */
	@SuppressWarnings("unchecked")
	private static List<BusinessEventDataContainer> readJournalBack(Path backup, long area) throws Exception {
		// The model of the server that just stopped; its database is still registered, so the
		// journal is read into it.
		ModelKey model = new ModelKey(ServerSettings.load().getModelName());
		// Runs in a write access, since initBusinessEvent adds events to the journal.
		return (List<BusinessEventDataContainer>) IMDBManager.instance().getBaseIMDB(model).getDatabaseAccessExecutor()
				.execute(SarahWriteAccess.createSarahWriteAccess("tester", "journal read back", (Callable<List<BusinessEventDataContainer>>) () -> {
					IdentifiableManager identifiables = IdentifiableManager.current();
					TimeLevel timeLevel = identifiables.getIdentifiable(ACTUAL_TIME_LEVEL);
					Journal journal = timeLevel.getJournal(identifiables.getIdentifiable(area));
					// Events already in the journal are noted first, so that after reading only
					// the added ones are returned.
					Set<BusinessEvent> booked = new HashSet<>();
					journal.getBusinessEvents().forEachRemaining(booked::add);
					// The handler initBusinessEvent uses for each event's account values on this
					// time level.
					AccountValueStoringEngine.XMLHandler handler = AccountValueStoringEngine.createXMLHandler(timeLevel);
					List<BusinessEventDataContainer> read = new ArrayList<>();
					try (RestoreFile restoreFile = new RestoreFile(backup)) {
						// Each journal has its own file in the backup, named after the journal's
						// object id.
						XMLReader reader = restoreFile.getXMLFileReader("Journal_" + journal.getObjectID()).getReader();
						// Skips everything up to the BusinessEvents element.
						while (!reader.peekNextTagIs("BusinessEvents")) {
							reader.getNext();
						}
						// Steps over the BusinessEvents opening tag, so each later read is one
						// whole event element.
						reader.getNext();
						// Events run until the JournalFolderHandlers element begins.
						while (!reader.peekNextTagIs("JournalFolderHandlers")) {
							// read as new events beside the booked ones
							LNElement event = reader.getCompleteNext();
							// Without their ids, the events read are added as new events next to
							// the ones already booked rather than taken as the same objects.
							event.removeAttribute("objectID");
							event.removeAttribute("oid");
							// Form events are built directly from their element and never added to
							// the journal, so their data is collected here.
							if (XMLUtil.getString(event, "javaClassName").equals(FormBusinessEvent.class.getName())) {
								// the journal's reading makes a form from its element, then refuses it at the licence check that follows
								BusinessEvent form = (BusinessEvent) ReflectionUtil.newInstanceForClassName(FormBusinessEvent.class.getName(), event);
								booked.add(form);
								read.add(form.generateDataContainer());
							} else {
								// Every other event is added to the journal as its restore does;
								// its data is collected after the loop.
								journal.initBusinessEvent(event, handler);
							}
						}
					}
					// Form events come first in the result, then the newly added journal events in
					// the journal's order.
					journal.getBusinessEvents().forEachRemaining(event -> {
						if (!booked.contains(event)) {
							read.add(event.generateDataContainer());
						}
					});
					// An empty list if the backup's journal has no events.
					return read;
				}));
	}

	/** The rows of the entry: account and value of its month. */
	private static List<String> lines(DefaultBEContainer container) {
		List<String> lines = new ArrayList<>();
		// Blocks in order, each block's sub-blocks in its map's value order, and each sub-block's
		// rows in order.
		for (BlockContainer block : container.getBlockContainers()) {
			for (SubBlock subBlock : block.getSubBlockMap().values()) {
				// The account's name includes its number, e.g. "4711 Aufwand", followed by the
				// value of the row's first booking value container.
				subBlock.getRows().forEach(row -> lines.add(row.getAccount().getName() + " " + row.getBookingValueContainerAt(0).getValue()));
			}
		}
		return lines;
	}

	/**
	 * Reads the whole response body as UTF-8.
	 */
	private static String read(InputStream in) throws Exception {
		// try-with-resources on the parameter closes the stream even if reading fails.
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
