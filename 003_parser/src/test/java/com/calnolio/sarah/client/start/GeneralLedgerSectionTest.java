package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfig;
import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.treetable.LNTreeTableFormatModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.TreeSectionClass;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.sections.ledger.sectiongenerator.GeneralLedgerSectionGenerator;
import com.calnolio.summa.client.sections.position.FinancialSection;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

/**
 * The default general ledger's section, headless, on a model with a currency and an organisation
 * element: built as the client builds it with view settings nothing is chosen in yet, its value
 * cells are formatted as the table paints them. A new model, without an organisation element, has the
 * section refused.
 */
class GeneralLedgerSectionTest {

	@Test
	void valueCellsOfTheLedgerRootAreFormattedWithoutChosenSettings(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			UIController.install(new UIController(new UserViewConfig(), stored -> { }));
			TreeDataModel currencies = DataModelAccess.get(Currency2TreeDataModelGenerator.class);
			ServletAccess.get(Currency2PanelServlet.class).createTransactionCurrencies(1351L, new String[] {"EUR"}, 2, false);
			TransactionCurrencyTreeDataNode eur = (TransactionCurrencyTreeDataNode) find(currencies.getRoot(), "EUR");
			ServletAccess.get(OrganisationElementManagerServlet.class).createConsolidationGroup(1453L,
					(NameData) UIName.DE("Konzern"), false, Map.of(), eur.getDisplayCurrencyOID(), 1700L);

			TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			TreeSectionClass ledger = (TreeSectionClass) ((WorkspaceElementTreeDataNode) find(workspace.getRoot(), "Hauptbuch"))
					.getSectionClass();
			// built, selected and painted on the event thread, as the client does
			List<LNCellFormat> formats = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				FinancialSection section;
				try {
					section = (FinancialSection) new GeneralLedgerSectionGenerator()
							.generate(new SectionGeneratorConfig(null, null, new ClarkAppFrameViewConfigImpl()), ledger);
				} catch (InsufficientSectionAccessException e) {
					throw new IllegalStateException(e);
				}
				section.selected();
				LNTreeTableFormatModel format = section.getExplorer().getTreeTable().getFormatModel();
				Object root = section.getExplorer().getViewModel().getRoot();
				for (int column = 1; column < 4; column++) {
					formats.add(format.getCellFormat(root, column, false));
				}
			});
			assertEquals(3, formats.stream().filter(Objects::nonNull).count());
		}
	}

	@Test
	void aNewModelWithoutOrganisationElementsRefusesTheLedger(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			TreeSectionClass ledger = (TreeSectionClass) ((WorkspaceElementTreeDataNode) find(workspace.getRoot(), "Hauptbuch"))
					.getSectionClass();
			InsufficientSectionAccessException refused = assertThrows(InsufficientSectionAccessException.class,
					() -> new GeneralLedgerSectionGenerator().generate(null, ledger));
			assertTrue(refused.getMessage().contains("ORGANISATION_ELEMENT_EXISTS"), refused.getMessage());
		}
	}

	private static TreeDataNode find(TreeDataNode root, String name) throws Exception {
		SwingUtilities.invokeAndWait(() -> { });
		return findBelow(root, name);
	}

	private static TreeDataNode findBelow(TreeDataNode node, String name) {
		if (node.getName().toString().contains(name)) {
			return node;
		}
		for (TreeDataNode child : node.getChildren()) {
			TreeDataNode found = findBelow(child, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
