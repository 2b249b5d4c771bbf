/*
 * Checks how intercompany targets are rounded: 2.750,02 on 8431 is split over three target
 * accounts at 70 %, 20 % and 10 %, and the first target must take the cent that the rounded shares
 * leave. The test reuses InterCompanyWizardTest's configuration, then replaces its target list
 * through the panel data servlet. Only after that is the wizard's entry read for January and
 * opened in the journal. Only the base row and the 4731 row are compared, since rows collects no
 * other target row.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.applicationframe.section.ExplorerDetailSection;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.container.InterCompanyConsolidationTargetContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

/**
 * {@link InterCompanyWizardTest}'s step with 2.750,02 on 8431 split over three targets at 70 %, 20 % and 10 %, whose
 * rounded shares add up to 2.750,01. In a class of its own: the client keeps the journals of its first session.
 */
class InterCompanyWizardQuotesTest {

	@Test
	void theFirstTargetTakesTheCentTheRoundedSharesLeaveSoTheTargetsAddUpToTheBase(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode consolidation = ConsolidationWizardTest.consolidationStep(model);
			List<AccountTreeDataNode> accounts = new ArrayList<>();
			long config = InterCompanyWizardTest.configuration(model, consolidation, accounts);
			ExplorerDetailSection section = JournalEntryPanelsTest.journal(model.actual(), consolidation);
			// The 2 booked here, in cents, raises the 2.750,00 from configuration to 2.750,02. The
			// list accounts holds the base at index 0 and the target 4731 at index 1.
			model.book(TestServer.find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "Mutter AG").getObjectID(), accounts.get(1),
					accounts.get(0), 2);
			// The Nebenbuch's account tree, which is needed as the parent of the two further
			// target accounts.
			TreeDataModel ledger = DataModelAccess.get(StatisticsDataModelGenerator.class, new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class,
					TestServer.find(DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class), "Nebenbuch").getObjectID()));
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			// A mutable copy of the stored configuration panel data, so that only targetList
			// changes when it is written back.
			Map<String, Object> configPanel = new HashMap<>(panels.readPanelData(config));
			// Three targets at quotes of 0.7, 0.2 and 0.1. The accounts 4732 and 4733 are created
			// here as debit accounts carried forward to the model's expense account.
			configPanel.put("targetList", List.of(new InterCompanyConsolidationTargetContainer(accounts.get(1), 0.7),
					new InterCompanyConsolidationTargetContainer(InterCompanyWizardTest.account(ledger, "4732 IC Aufwand", DebitCreditType.DEBIT, model.expense()), 0.2),
					new InterCompanyConsolidationTargetContainer(InterCompanyWizardTest.account(ledger, "4733 IC Aufwand", DebitCreditType.DEBIT, model.expense()), 0.1)));
			panels.updateByPanelData(config, configPanel);
			InterCompanyWizardTest.open(section, ServletAccess.get(LegalConsolidationServlet.class).readInterCompanyConsolidationBEDataContainer(
					consolidation.getObjectID(), config, new Month[] {ConsolidationWizardTest.JANUARY}, model.actual().getObjectID()), model, consolidation);
			LNTreeTableModel values = JournalEntryPanelsTest.components(section.getDetailPanel(), LNTreeTable.class).get(0).getModel();
			String base = "8431 IC Erlöse | null | 2.750,02 | H";
			// Worked numbers: 2.750,02 × 0.7 = 1.925,014, rounded to 1.925,01; × 0.2 = 550,004,
			// rounded to 550,00; × 0.1 = 275,002, rounded to 275,00. These add up to 2.750,01, so
			// the missing 0,01 goes to the first target, which gives 1.925,02.
			assertEquals(List.of(base, "4731 IC Aufwand | 70 % | 1.925,02 | H"), InterCompanyWizardTest.rows(values, base));
		}
	}
}
