package com.calnolio.sarah.client.start;

import static com.calnolio.sarah.server.start.TestServer.find;
import static com.calnolio.sarah.client.start.ConsolidationWizardTest.JANUARY;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.LegalEntityPartnerTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.ConsolidationBECombinationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.LegalConsolidationConfigTreeDataNode;

import ln.base_data.text.Name;

/**
 * The wizards of the paarweise Schuldenkonsolidierung and of the Konsolidierung der Vorräte over the units of
 * {@link ConsolidationWizardTest}, which read the partner values booked in the areas the units reference.
 */
class ConsolidationPartnerValuesTest {

	@Test
	void thePairsWizardFindsThePartnerValuesBookedInTheAreasTheUnitsReference(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode consolidation = ConsolidationWizardTest.consolidationStep(model);
			book("Mutter AG", "Partner Tochter", TestServer.BookingModel.account("1420 Forderungen IC", DebitCreditType.DEBIT), model.revenue(), 1717L, 483000, model);
			book("Tochter AG", "Partner Mutter", model.expense(), TestServer.BookingModel.account("1620 Verbindlichkeiten IC", DebitCreditType.CREDIT), 1818L,
					479000, model);
			long config = config(consolidation, model, ConsolidationMainType.LIABILITIES_CONSOLIDATION);
			PartnerAccountConsolidationBEDataContainer step = ServletAccess.get(LegalConsolidationServlet.class).readPartnerAccountConsolidationBEDataContainer(
					consolidation.getObjectID(), config, new Period[] {JANUARY}, model.actual().getObjectID());
			List<String> pairs = new ArrayList<>();
			for (Iterator<ConsolidationBECombinationContainer> it = step.getCombinationIterator(); it.hasNext(); ) {
				ConsolidationBECombinationContainer pair = it.next();
				pairs.add(pair.getConsolidationUnit1() + " " + pair.getConsolidationUnit2() + " " + pair.getConsolidationUnitSum(pair.getRelationContainer1(), JANUARY, false, false)
						+ " " + pair.getConsolidationUnitSum(pair.getRelationContainer2(), JANUARY, false, false) + " " + pair.getDifferenceEntriesSum(JANUARY));
			}
			assertEquals(List.of("Mutter Tochter 483000 -479000 4000"), pairs);
		}
	}

	@Test
	void theStocksWizardFindsTheRelationOfThePartnerValuesBookedInTheAreasTheUnitsReference(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode consolidation = ConsolidationWizardTest.consolidationStep(model);
			book("Tochter AG", "Partner Mutter", TestServer.BookingModel.account("1310 Waren IC", DebitCreditType.DEBIT), model.revenue(), 1717L, 360000, model);
			long config = config(consolidation, model, ConsolidationMainType.IC_PROFIT_ELIMINATION);
			ICProfitEliminationInStocksBEDataContainer step = ServletAccess.get(LegalConsolidationServlet.class).readICProfitEliminationInStocksBEDataContainer(
					consolidation.getObjectID(), config, new Period[] {JANUARY}, model.actual().getObjectID());
			List<String> relations = new ArrayList<>();
			step.getRelationsIterator().forEachRemaining(relation -> relations.add(relation.getName() + " " + relation.getValueEntriesSum(JANUARY, false, false, false)));
			assertEquals(List.of("Mutter -> Tochter 360000"), relations);
		}
	}

	/** A configuration of the type in the circle of {@link ConsolidationWizardTest}, on the Hauptbuch's root position. */
	private static long config(FinancialAreaTreeDataNode consolidation, TestServer.BookingModel model, ConsolidationMainType type) throws Exception {
		LegalConsolidationServlet circles = ServletAccess.get(LegalConsolidationServlet.class);
		long circle = circles.readConsolidationCircles().get(0).getObjectID();
		if (type == ConsolidationMainType.LIABILITIES_CONSOLIDATION) {
			circles.createPartnerAccountConsolidationConfig(type, Name.valueOf("Paarweise"), circle);
		} else {
			circles.createICProfitEliminationInStocksConfig(type, Name.valueOf("Vorräte"), circle);
		}
		List<LegalConsolidationConfigTreeDataNode> configs = circles.readLegalConsolidationList(consolidation.getObjectID(), type, null, false);
		long config = configs.get(configs.size() - 1).getObjectID();
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		Map<String, Object> configPanel = new HashMap<>(panels.readPanelData(config));
		TreeDataModel ledger = (TreeDataModel) DataModelAccess.get(StatisticsDataModelGenerator.class,
				new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class, 1700L));
		configPanel.putAll(Map.of("financialPositionList", List.of(new IdentifiableView(ledger.getRoot().getObjectID())), "baseValuationLevel",
				model.valuationLevel(), "targetValuationLevel", model.valuationLevel()));
		panels.updateByPanelData(config, configPanel);
		return config;
	}

	private static void book(String area, String partner, AccountTreeDataNode debit, AccountTreeDataNode credit, long side, long value,
			TestServer.BookingModel model) throws Exception {
		FinancialAreaTreeDataNode areaNode = find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), area, FinancialAreaTreeDataNode.class);
		DefaultBEContainer entry = TestServer.journalEntry("IC", areaNode, model.actual(), model.valuationLevel(), model.euro(), 1, debit, credit, value, -value);
		LegalEntityPartnerItemTreeDataNode item = find(DataModelAccess.get(LegalEntityPartnerTreeDataModelGenerator.class), partner,
				LegalEntityPartnerItemTreeDataNode.class);
		entry.getBlockContainers().get(0).getSubBlock(side).getRows().get(0).setLegalEntityPartnerItem(item);
		ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, entry, Name.valueOf("IC"), null);
	}
}
