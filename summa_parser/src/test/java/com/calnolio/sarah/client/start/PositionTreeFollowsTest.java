/*
 * Builds a statistic with three positions and a ledger position holding an account, opens both
 * trees in grids, and checks that the grids catch up with changes a second login makes. The test
 * sets its data up through servlet calls and helpers of sibling test classes. byOtherClient
 * switches the shared ServerConnection to a fresh session for each change and then back, so this
 * client itself sends nothing. assertShows re-reads the rows until they match or ten seconds pass,
 * and rows reads column zero of the tree table on the event thread.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.function.Executable;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.util.clipboard.ClipboardContent;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.tree.NodePropertiesDialogController;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.position.FinancialSection;
import com.calnolio.summa.client.sections.position.properties.PositionPropertiesDPSection;
import com.calnolio.summa.client.sections.position.sectiongenerator.StatisticSectionGenerator;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.datamodel.TransactionTypeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionModelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionPopupServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.TransactionTypeServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.TransactionCategoryStatisticModelConfigContainer;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.accountupdate.DataTypeContainer;
import com.calnolio.summa.shared.container.positionupdate.GeneralPositionInformationContainer;
import com.calnolio.summa.shared.delayedexecution.PastePositionsOrAccountsParameter;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * A second client's open position trees (a statistic and the Hauptbuch) follow what another client changes, with the
 * answer to the client's poll, without a request of their own.
 */
class PositionTreeFollowsTest {

	@Test
	void theOpenStatisticAndLedgerShowAnotherClientsChangesWithoutARequestOfTheirOwn(@TempDir Path data) throws Exception {
		// The session is closed on every exit from the block, a failed assertion included.
		try (TestSession session = TestSession.start(data)) {
			GeneralLedgerSectionTest.createUnit();
			// behind the FI-Basis check, as PositionPopupTest makes them: the statistic of a category, three positions in it, and
			// a ledger position of that category with an account
			ServletAccess.get(TransactionTypeServlet.class).createTransactionCategory(NameAndAttributes.valueOf(Name.valueOf("Anlagen")), false, 1,
					Symbol.ACCOUNT_ACCRUAL_YELLOW_16, Map.of());
			// The category is looked up by name because the servlet call's result is not used; its
			// object ID feeds the statistic's config below.
			TreeDataNode category = GeneralLedgerSectionTest.find(DataModelAccess.<TreeDataModel>get(TransactionTypeDataModelGenerator.class).getRoot(), "Anlagen");
			TreeDataNode reports = GeneralLedgerSectionTest.find(DataModelAccess.<TreeDataModel>get(WorkspaceLicenseFilteredDataModelGenerator.class).getRoot(),
					"Berichten und Analysieren");
			ServletAccess.get(FinancialPositionModelServlet.class).createStatisticModel(
					TransactionCategoryStatisticModelConfigContainer.getDefault(category.getObjectID()), Name.valueOf("Anlagenspiegel"), true,
					Symbol.BULLET_BLUE_16, "AS", reports.getObjectID());
			// The statistic's tree root comes from its position model; the positions are created
			// under this root's ID, and the reference is later created into it.
			TreeDataNode statistic = StatisticsUtil.getPositionModel(GeneralLedgerSectionTest.find(reports, "Anlagenspiegel").getObjectID()).getRoot();
			// positions holds the created object IDs in the order of names: index 0 is Zugaenge, 1
			// Abgaenge, 2 Umbuchungen. The other client's steps address the positions by these
			// indexes.
			long[] positions = new long[3];
			List<String> names = List.of("Zugaenge", "Abgaenge", "Umbuchungen");
			for (int i = 0; i < positions.length; i++) {
				positions[i] = ServletAccess.get(FinancialPositionServlet.class).createStatisticPosition(statistic.getObjectID(),
						new GeneralPositionInformationContainer((NameData) NameAndAttributes.valueOf(Name.valueOf(names.get(i))), Symbol.BULLET_BLUE_16, null),
						new DataTypeContainer(DefaultAccountType.CURRENCY_SALDO_PERIODIC_UPDATE, DebitCreditType.DEBIT), Map.of(),
						ParentPositionChangeProperties.getDefault()).getObjectID();
			}
			PositionPopupTest.position("Sachanlagen");
			TreeDataNode fixedAssets = PositionPopupTest.node("Sachanlagen");
			ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.createCurrencyAccountType((byte) 2), fixedAssets.getObjectID(),
					ParentPositionChangeProperties.getAllTrue(), false, Name.valueOf("0200 Gebäude"), null, Map.of(), true, DebitCreditType.DEBIT, null);
			FinancialSection ledger = PositionPopupTest.open();
			DetailPanel properties = GeneralLedgerSectionTest.dialog(fixedAssets, new NodePropertiesDialogController(PositionPropertiesDPSection.class, true));
			// The ledger position's transactionCategory is set to the Anlagen node through its
			// properties panel, and the change is committed before the panel is destroyed.
			properties.getCurrentDPSections().get(0).getDPSectionModel().set("transactionCategory", category);
			properties.getPanelStateController().commitChanges();
			properties.destroy();
			FinancialSection statistics = (FinancialSection) PositionPopupTest.section(new StatisticSectionGenerator(), "Anlagenspiegel");
			// This is the baseline before any foreign change: the statistic root, then its three
			// positions in creation order.
			assertEquals(List.of("Anlagenspiegel", "Zugaenge", "Abgaenge", "Umbuchungen"), rows(statistics));
			// One poll is made here, before the other client acts; every later change has to reach
			// the grids without another request from this test.
			ServerConnection.poll(200);

			// the other client deletes Umbuchungen, moves Abgaenge below Zugaenge and pastes Sachanlagen as a reference
			byOtherClient(() -> ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(positions[2])));
			// positions[1], Abgaenge, is pasted with TYPE_CUT onto positions[0], Zugaenge.
			byOtherClient(() -> ServletAccess.get(FinancialPositionPopupServlet.class).executeWritingPaste(new PastePositionsOrAccountsParameter(
					List.of(positions[1]), positions[0], false, ParentPositionChangeProperties.getDefault(), ClipboardContent.TYPE_CUT)));
			byOtherClient(() -> ServletAccess.get(PositionServlet.class).createReferences(new IdentifiableView[] {fixedAssets}, statistic.getObjectID()));
			// The test expects no Abgaenge row, since it now lies under Zugaenge, and no
			// Sachanlagen row, but the account 0200 Gebäude of the referenced position.
			assertShows(List.of("Anlagenspiegel", "Zugaenge", "0200 Gebäude"), statistics);
			// ... and makes a position and an account in the Hauptbuch, then deletes the position
			byOtherClient(() -> PositionPopupTest.position("Passiva"));
			byOtherClient(() -> TestServer.BookingModel.account("1000 Kasse", DebitCreditType.DEBIT));
			// The two rounding-error rows are never created by this test; Passiva follows
			// Sachanlagen and the new account 1000 Kasse comes last.
			assertShows(List.of("Hauptbuch", "Sachanlagen", "Passiva", "Rundungsfehler aus Währungsumrechnung",
					"Rundungsfehler aus Quotenkonsolidierung", "1000 Kasse"), ledger);
			// The ID is read in this client once the grid has shown Passiva; it is held in an
			// effectively final local so that the lambda may capture it.
			long liabilities = PositionPopupTest.node("Passiva").getObjectID();
			byOtherClient(() -> ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(liabilities)));
			assertShows(List.of("Hauptbuch", "Sachanlagen", "Rundungsfehler aus Währungsumrechnung", "Rundungsfehler aus Quotenkonsolidierung",
					"1000 Kasse"), ledger);
		}
	}

	/** The steps in a session of another client logged in as the same user; this client makes no request. */
	private static void byOtherClient(Executable steps) throws Exception {
		// The current session ID is saved first so the finally block can return to it; without
		// that, every later call in the test would run as the other client.
		String own = ServerConnection.get().getSessionID();
		URI base = URI.create("http://127.0.0.1:" + System.getProperty("summa.server.port") + "/");
		// A second login as the same user yields a new session, and open makes it the one the
		// following servlet calls use.
		ServerConnection.open(base, SummaClient.login(base, "tester", "secret".toCharArray()));
		try {
			// Any Throwable from the steps, checked exception or Error alike, is wrapped in
			// IllegalStateException so the test fails with it as the cause.
			steps.execute();
		} catch (Throwable e) {
			throw new IllegalStateException(e);
		} finally {
			// The return to the own session runs on success and on failure, so the later reads of
			// the grids go through this client's session.
			ServerConnection.open(base, own);
		}
	}

	/** Waits, at most ten seconds, until the grid shows the rows, as the client's poll brings the changes. */
	private static void assertShows(List<String> expected, FinancialSection section) throws Exception {
		// The deadline is ten seconds from now and the loop checks every 100 ms, so a match ends
		// the wait early; a miss falls through to assertEquals, which reports the last rows seen.
		long end = System.currentTimeMillis() + 10_000;
		while (!rows(section).equals(expected) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(expected, rows(section));
	}

	/** The names of the grid's rows, as the table shows them once the changes the server sent are applied. */
	private static List<String> rows(FinancialSection section) throws Exception {
		List<String> names = new ArrayList<>();
		JTable grid = GeneralLedgerSectionTest.table(section.getExplorer().getTreeTable());
		// The empty task first waits until events queued before it, such as updates the poll
		// brought, have run; the second call then reads the table after anything those events
		// queued.
		SwingUtilities.invokeAndWait(() -> { });
		SwingUtilities.invokeAndWait(() -> {
			// Only column 0, the names, is read, one entry per row the table holds; String.valueOf
			// turns a null cell into the text null instead of throwing.
			for (int row = 0; row < grid.getRowCount(); row++) {
				names.add(String.valueOf(grid.getValueAt(row, 0)));
			}
		});
		return names;
	}
}
