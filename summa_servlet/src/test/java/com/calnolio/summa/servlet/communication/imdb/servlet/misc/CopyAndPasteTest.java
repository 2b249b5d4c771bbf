/*
 * Copies and cuts through the servlets, as the client calls them, in one logged-in test-server
 * session: counter booking rules within one journal, a sales tax configuration between two
 * planning time levels, and consolidation circles and a folder in the legal consolidation tree.
 * Server state is checked by reading it back: `owningRules` asks the journal's counter booking
 * handler inside a server-side block, and `names` renders the client tree model as a bracketed
 * string.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.database.model.automaticbooking.JournalCounterBookingHandler;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.datamodel.LegalConsolidationTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.CounterBookingPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.SalesTaxServlet;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.NoBookingRulesDataContainer;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * Kopieren/Ausschneiden and Einfügen through the servlets as the clients call them: a counter booking rule, an
 * Umsatzsteuerkonfiguration, and a consolidation circle with its configurations.
 */
class CopyAndPasteTest {

	@Test
	void pastedCopiesLandOnTheTargetAndKeepTheirOriginalsAndACutMoves(@TempDir Path data) throws Throwable {
		// The whole scenario runs in this single login against a server configured in the temp
		// directory, so every step below sees the data the earlier steps wrote.
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Werk Kassel"), model.euro().getObjectID(), 1700L);
			long year = model.actual().getObjectID();
			long bank = TestServer.BookingModel.account("1200 Bank", DebitCreditType.DEBIT).getObjectID();
			long revenue = model.revenue().getObjectID();
			long expense = model.expense().getObjectID();
			CounterBookingPanelServlet rules = ServletAccess.get(CounterBookingPanelServlet.class);
			// The journal's counter booking handler is looked up once; `owningRules` needs its OID
			// to ask which accounts hold a rule of their own.
			long handler = rules.readCounterBookingLockContainer(area, year).getJournalCounterBookingHandlerOID();
			// a rule 'nicht aktiviert', which the licence allows
			rules.executeWritingSetCounterBookingOnJournal(area, year, revenue, new NoBookingRulesDataContainer(CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE));
			// the client sends the targets chosen, then the clipboard's journal and owner
			rules.executeWritingCopyAndPasteCounterBookings(area, year, List.of(expense), area, year, revenue, "Einfügen");
			// After the copy, revenue keeps its rule and expense gains one, while bank has none
			// yet; the list follows the argument order revenue, expense, bank.
			assertEquals(List.of(revenue, expense), owningRules(handler, revenue, expense, bank));
			rules.executeWritingCutAndPasteCounterBookings(area, year, List.of(bank), area, year, revenue, "Einfügen");
			// The cut moves revenue's rule on to bank: revenue drops out, and expense keeps the
			// copy made before.
			assertEquals(List.of(expense, bank), owningRules(handler, revenue, expense, bank));

			// Both planning levels get the same full-year range, so their journals differ only by
			// level.
			MonthRange months = new MonthRange(Month.create(TestServer.YEAR, 1), Month.create(TestServer.YEAR, 12));
			long north = TestServer.createPlanningTimeLevel("tester", "Plan Nord", months);
			long east = TestServer.createPlanningTimeLevel("tester", "Plan Ost", months);
			SalesTaxServlet taxes = ServletAccess.get(SalesTaxServlet.class);
			taxes.createSalesTax(Name.valueOf("USt Fulda 19"), false, area, north);
			// The children of north's journal serve as the clipboard contents sent with both paste
			// calls.
			IdentifiableView[] copied = taxes.readChildrenList(area, north).toArray(new IdentifiableView[0]);
			// Kopieren, Einfügen into another journal: the client sends doChange false, asks the server's question and
			// sends doChange true on yes, then copy
			assertEquals("FolderElementCopyAskForChange",
					assertThrows(ServerAccessException.class, () -> taxes.executeWritingPasteSalesTaxElements(copied, area, east, false, true)).getErrorCode());
			// The refused first call must leave east empty, so the question is asked before
			// anything is written.
			assertEquals(List.of(), taxes.readChildrenList(area, east));
			taxes.executeWritingPasteSalesTaxElements(copied, area, east, true, true);
			// North still holds its configuration, so the paste copied rather than moved.
			assertEquals(List.of("USt Fulda 19"), taxes.readChildrenList(area, north).stream().map(IdentifiableView::getName).collect(Collectors.toList()));
			assertEquals(List.of("USt Fulda 19"), taxes.readChildrenList(area, east).stream().map(IdentifiableView::getName).collect(Collectors.toList()));

			LegalConsolidationServlet circles = ServletAccess.get(LegalConsolidationServlet.class);
			// This is the client-side tree model, updated from the server's answers;
			// `TestServer.find` reads OIDs from it by name.
			TreeDataModel open = DataModelAccess.get(LegalConsolidationTreeDataModelGenerator.class);
			circles.createLegalConsolidationFolder(Name.valueOf("Kreise Hessen"), 3400L);
			circles.createConsolidationCircle(Name.valueOf("Kreis Fulda"), 3400L, 1700L, model.euro().getObjectID());
			long circle = TestServer.find(open, "Kreis Fulda").getObjectID();
			circles.createAccountConsolidationConfig(ConsolidationMainType.LIABILITIES_CONSOLIDATION, Name.valueOf("Schulden"), circle);
			circles.createICProfitEliminationInStocksConfig(ConsolidationMainType.IC_PROFIT_ELIMINATION, Name.valueOf("Vorräte"), circle);
			long folder = TestServer.find(open, "Kreise Hessen").getObjectID();
			TreeEditServlet edit = ServletAccess.get(TreeEditServlet.class);
			// Pasting the same circle twice puts two copies into the folder, each with its two
			// configurations.
			edit.executeWritingPaste(folder, List.of(circle, circle), true);
			edit.executeWritingPaste(3400L, List.of(circle), true);
			// a folder whose circles are copied along
			edit.executeWritingPaste(3400L, List.of(folder), true);
			// The empty runnable waits until the Swing event thread has applied pending updates to
			// `open` before it is read.
			SwingUtilities.invokeAndWait(() -> { });
			String shown = names(open.getRoot());
			String hessen = "Kreise Hessen[Kreis Fulda[Schulden, Vorräte], Kreis Fulda[Schulden, Vorräte]]";
			// The root holds the original folder, the original circle, its pasted copy, and the
			// folder copy, which carries the folder's two circle copies along.
			assertEquals("[" + hessen + ", Kreis Fulda[Schulden, Vorräte], Kreis Fulda[Schulden, Vorräte], " + hessen + "]", shown);
			DataModelAccess.clear();
			// After the model cache is cleared, a freshly built model must render the same string,
			// so the incrementally updated client tree matches the server.
			assertEquals(shown, names(DataModelAccess.<TreeDataModel>get(LegalConsolidationTreeDataModelGenerator.class).getRoot()));
		});
	}

	/** Those of the owners that hold a rule of their own in the handler's journal. */
	private static List<Long> owningRules(long handler, long... owners) throws Exception {
		List<Long> owning = new java.util.ArrayList<>();
		for (long owner : owners) {
			// Each check runs inside `TestServer.write` and returns 1L or 0L; only owners
			// answering 1L are kept, in the order they were passed.
			if (TestServer.write("tester", "read", () -> ((JournalCounterBookingHandler) IdentifiableManager.current().getIdentifiable(handler))
					.containsCounterBooking(IdentifiableManager.current().getIdentifiable(owner)) ? 1L : 0L) == 1L) {
				owning.add(owner);
			}
		}
		return owning;
	}

	/**
	 * Recursive rendering: the node's own name is left out, each child contributes its name, and a
	 * child with children appends its bracketed list. For example, a circle with two
	 * configurations gives "Kreis Fulda[Schulden, Vorräte]", and a node without children gives
	 * "[]".
	 */
	private static String names(TreeDataNode node) {
		return node.getChildren().stream().map(child -> child.getName() + (child.getChildCount() == 0 ? "" : names(child)))
				.collect(Collectors.joining(", ", "[", "]"));
	}
}
