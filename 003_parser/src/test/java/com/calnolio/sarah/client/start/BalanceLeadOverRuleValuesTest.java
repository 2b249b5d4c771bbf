package com.calnolio.sarah.client.start;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfig;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.RelativeMonth;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.client.sections.BookingUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.LegalEntityPartnerTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.BalanceLeadOverPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.container.automaticbooking.PaymentRuleContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.BalanceLeadOverBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.RuleCorrectionDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * A balance lead-over by rule on a planning time level (made behind its licence check), made and shown as the journal
 * shows it: its Werte tab shows the payments of the rule in their months and what is left of the start value.
 */
class BalanceLeadOverRuleValuesTest {

	@Test
	void theValuesTabShowsTheRulesPaymentsAndTheRest(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			TestServer.createPartner("tester", (NameData) UIName.DE("Kunde Meier"), area);
			long planOID = TestServer.createPlanningTimeLevel("tester", "Plan", new MonthRange(Month.create(TestServer.YEAR, 2), Month.create(TestServer.YEAR, 12)));
			TimeLevelTreeDataNode plan = find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Plan", TimeLevelTreeDataNode.class, planOID);
			FinancialAreaTreeDataNode areaNode = find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "", FinancialAreaTreeDataNode.class, area);
			LegalEntityPartnerItemTreeDataNode partner = find(DataModelAccess.get(LegalEntityPartnerTreeDataModelGenerator.class), "Kunde Meier",
					LegalEntityPartnerItemTreeDataNode.class);

			// Neu › Überleitung des Hauptbuchs on the receivables, by rule: half paid two months after the start, half four
			BalanceLeadOverBEDataContainer lead = new BalanceLeadOverBEDataContainer();
			lead.setBasicData(plan, areaNode, Name.valueOf("Zahlungen"));
			lead.setTargetValuationLevel(model.valuationLevel());
			lead.setBaseValuationLevel(model.valuationLevel());
			lead.setTransactionCurrency(model.euro());
			lead.setProfitCenter(areaNode);
			lead.getReceivableAndLiabilitiesDataContainer().setAccountOrPosition(TestServer.BookingModel.account("1400 Forderungen", DebitCreditType.DEBIT));
			lead.setEnableRule(true);
			RuleCorrectionDataContainer rule = new RuleCorrectionDataContainer();
			rule.setCashAccount(TestServer.BookingModel.account("1200 Bank", DebitCreditType.DEBIT));
			PaymentRuleContainer payments = new PaymentRuleContainer(new ArrayList<>());
			payments.addPaymentItem(new RelativeMonth(2), 50);
			payments.addPaymentItem(new RelativeMonth(4), 50);
			rule.setPaymentRuleContainer(payments);
			lead.setRuleCorrectionDataContainer(rule);
			lead = ServletAccess.get(BalanceLeadOverPanelServlet.class).readUpdatedBalanceLeadOverBEDataContainer(lead, false);
			IdentifiableView event = ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, lead, Name.valueOf("Zahlungen"), null);

			// its panel as the journal opens it; the start value as the section's refresh brings it from the synchronised
			// plan level (this installation's synchronisation copies no values)
			UIController ui = new UIController(new UserViewConfig(), stored -> { });
			UIController.install(ui);
			ui.setCurrentUIContainer(new ExtrasMenuClientTest.Container(new SectionManager()));
			TreeDataNode node = new TreeDataNode(event.getObjectID(), event.getNameData(), event.getDelegateClass(), event.getUriPath());
			DetailPanel panel = new DetailPanel();
			SummaClientTest.Context context = new SummaClientTest.Context(node, panel);
			// the journal's time level and area, as the Belege section chose them
			ClarkAppFrameViewConfig journal = (ClarkAppFrameViewConfig) context.getAppFrameViewConfig();
			journal.setJournalTimeLevel(plan);
			journal.setJournalConsolidatablePath(new TreeDataNode[] {areaNode});
			panel.setDetailPanelContext(context);
			panel.setDetailPanelController(new AbstractDetailPanelController() {
				@Override
				public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object object) {
					return BookingUtil.getDPSectionClassesForBE(node.getDelegateClass());
				}
			});
			SwingUtilities.invokeAndWait(() -> {
				panel.explorerNodeChanged();
				panel.sectionSelected();
				panel.getCurrentDPSections().get(0).getDPSectionModel().set("planStartValues", Map.of(partner, 120000L));
				component(panel, JTabbedPane.class).setSelectedIndex(1);
			});
			Sheet sheet = component(panel, SheetTable.class).getSheet();
			List<String> shown = new ArrayList<>();
			for (int column = 0; column < sheet.getColumnCount(); column++) {
				shown.add(sheet.getColumnLabels(0).getLabelCell(column).getValue() + " " + sheet.getColumnLabels(1).getLabelCell(column).getValue()
						+ " " + ((FormattedNumber) sheet.getCell(0, column).getValue()).longValue());
			}
			// the plan's first month holds its start values; payments are made from its second month on
			// (the month stands over the first column of its two)
			assertEquals(List.of("null Startwert 120000", month(2) + " Regel 0", "null Rest 120000", month(3) + " Regel -60000", "null Rest 60000",
					month(4) + " Regel 0", "null Rest 60000", month(5) + " Regel -60000", "null Rest 0"), shown);
		}
	}

	private static String month(int month) {
		return String.valueOf(Month.create(TestServer.YEAR, month));
	}

	private static <T> T component(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			T found = type.isInstance(component) ? type.cast(component) : component instanceof Container ? component((Container) component, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
