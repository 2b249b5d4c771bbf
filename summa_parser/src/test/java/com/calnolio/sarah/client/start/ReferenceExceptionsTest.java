/*
 * Builds a statistic for a category, a ledger position Sachanlagen with two accounts linked to
 * that category, and a reference to that position in the statistic. It then edits the reference's
 * properties: the reference is made indirect, the account 0300 Maschinen goes into the exceptions
 * list through its table, and the change is committed. The container read back from
 * PropertiesPanelServlet and a newly opened panel must both show the reference as indirect, with
 * that one exception. Everything runs in one TestSession on a temporary data folder.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.tree.NodePropertiesDialogController;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.position.properties.PositionPropertiesDPSection;
import com.calnolio.summa.client.sections.position.properties.reference.ReferencePositionPropertiesDPSection;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.datamodel.TransactionTypeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionModelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PropertiesPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.TransactionTypeServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.TransactionCategoryStatisticModelConfigContainer;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.referencePosition.ReferencePositionContainer;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

/**
 * A reference in a statistic (made behind the FI-Basis check, as PositionPopupTest makes it) leaves an account out in its
 * Eigenschaften. In a class of its own: the client reads its account list once in a test run.
 */
class ReferenceExceptionsTest {

	@Test
	void theExceptionsListOfAnIndirectReferenceTakesAnAccountAndKeepsIt(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			GeneralLedgerSectionTest.createUnit();
			ServletAccess.get(TransactionTypeServlet.class).createTransactionCategory(NameAndAttributes.valueOf(Name.valueOf("Anlagen")), false, 1,
					Symbol.ACCOUNT_ACCRUAL_YELLOW_16, Map.of());
			TreeDataNode category = GeneralLedgerSectionTest.find(DataModelAccess.<TreeDataModel>get(TransactionTypeDataModelGenerator.class).getRoot(), "Anlagen");
			TreeDataNode reports = GeneralLedgerSectionTest.find(DataModelAccess.<TreeDataModel>get(WorkspaceLicenseFilteredDataModelGenerator.class).getRoot(),
					"Berichten und Analysieren");
			ServletAccess.get(FinancialPositionModelServlet.class).createStatisticModel(
					TransactionCategoryStatisticModelConfigContainer.getDefault(category.getObjectID()), Name.valueOf("Anlagenspiegel"), true,
					Symbol.BULLET_BLUE_16, "AS", reports.getObjectID());
			// 0200 Gebäude makes the position hold two accounts; only the second account's node is
			// kept, because it becomes the exception and is compared by object ID.
			PositionPopupTest.position("Sachanlagen");
			TreeDataNode fixedAssets = PositionPopupTest.node("Sachanlagen");
			ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.createCurrencyAccountType((byte) 2),
					fixedAssets.getObjectID(), ParentPositionChangeProperties.getAllTrue(), false, Name.valueOf("0200 Gebäude"), null, Map.of(), true,
					DebitCreditType.DEBIT, null);
			TreeDataNode machines = ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.createCurrencyAccountType((byte) 2),
					fixedAssets.getObjectID(), ParentPositionChangeProperties.getAllTrue(), false, Name.valueOf("0300 Maschinen"), null, Map.of(), true,
					DebitCreditType.DEBIT, null);
			PositionPopupTest.open();
			DetailPanel properties = GeneralLedgerSectionTest.dialog(fixedAssets, new NodePropertiesDialogController(PositionPropertiesDPSection.class, true));
			properties.getCurrentDPSections().get(0).getDPSectionModel().set("transactionCategory", category);
			// The commit's result is asserted, so a rejected link to the category fails the test
			// at once instead of surfacing later.
			assertTrue(properties.getPanelStateController().commitChanges());
			properties.destroy();
			// The statistic root is fetched only after the category commit, right before the
			// reference is created into it.
			TreeDataNode statistic = StatisticsUtil.getPositionModel(GeneralLedgerSectionTest.find(reports, "Anlagenspiegel").getObjectID()).getRoot();
			ServletAccess.get(PositionServlet.class).createReferences(new IdentifiableView[] {fixedAssets}, statistic.getObjectID());
			// The reference appears under the statistic root with the referenced position's name,
			// so it is found as Sachanlagen.
			TreeDataNode reference = GeneralLedgerSectionTest.find(statistic, "Sachanlagen");

			// Eigenschaften: indirect, then 0300 Maschinen chosen in the exceptions list's empty row
			DetailPanel referenceProperties = GeneralLedgerSectionTest.dialog(reference, new NodePropertiesDialogController(ReferencePositionPropertiesDPSection.class, true));
			// The reference is made indirect before the exceptions list is looked up and edited.
			referenceProperties.getCurrentDPSections().get(0).getDPSectionModel().set("isDirectReference", false);
			// invokeAndWait runs the search and the edit of the Swing table on the event thread
			// and blocks until the value is set, so the commit below sees it.
			SwingUtilities.invokeAndWait(() -> {
				// Of the list editors in the panel, the one whose first column label reads
				// Konten/Positionen is taken; orElseThrow fails the test if none matches.
				ListEditor exceptions = JournalEntryPanelsTest.editors(referenceProperties).stream()
						.filter(list -> "Konten/Positionen".equals(String.valueOf(list.getModel().getColumnLabel(0, 0)))).findFirst().orElseThrow();
				// The account node goes into the editor's empty row at column 0, the row that
				// takes a new entry.
				JournalEntryPanelsTest.components(exceptions, JTable.class).get(0).setValueAt(machines, exceptions.getEmptyRowIndex(), 0);
			});
			assertTrue(referenceProperties.getPanelStateController().commitChanges());
			// The stored data is read back from the server under the key referenceContainer, apart
			// from the client's panel model.
			ReferencePositionContainer saved = (ReferencePositionContainer) ServletAccess.get(PropertiesPanelServlet.class)
					.readPanelData(reference.getObjectID()).get("referenceContainer");
			// Exactly one exception is expected, the object ID of 0300 Maschinen; 0200 Gebäude
			// must not appear.
			assertEquals(List.of(machines.getObjectID()), saved.getPositionExceptionOIDs());
			assertEquals(false, saved.isDirectReference());
			referenceProperties.destroy();

			// reopened, the Eigenschaften show the reference indirect, with its Ausnahmen tab and exception
			DetailPanel reopened = GeneralLedgerSectionTest.dialog(reference, new NodePropertiesDialogController(ReferencePositionPropertiesDPSection.class, true));
			// The model comes from a newly opened panel on the same node, so these values load
			// from what was saved, not from the destroyed panel.
			DPSectionModel model = reopened.getCurrentDPSections().get(0).getDPSectionModel();
			assertEquals(false, model.get("isDirectReference"));
			assertEquals(List.of(machines.getObjectID()), model.get("positionExceptionOIDs"));
			// The first tab of the first JTabbedPane found must be titled Ausnahmen.
			assertEquals("Ausnahmen", JournalEntryPanelsTest.components(reopened, JTabbedPane.class).get(0).getTitleAt(0));
		}
	}
}
