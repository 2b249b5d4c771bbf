/*
 * Two tests of a journal entry's end-consolidation Assistent. The first books entries in an
 * accounting area, opens entry "IC" in Belege and checks that the wizard control is enabled only
 * after Bearbeiten. It then asks BusinessEventWizardServlet for the container the wizard computes
 * for January and checks the cancelling rows. The second builds a wizard context around a
 * FinalConsolidationWizardContainer naming a stored base valuation level, constructs the wizard by
 * reflection, and checks that the container it builds keeps that level.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.client.sections.journal.wizard.BEWizardContext;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventWizardServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuationLevelPanelServlet;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;
import com.calnolio.summa.shared.container.wizard.FinalConsolidationWizardContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.ui_x.XWindow;

/**
 * A Beleg's Assistent (Entkonsolidierung) in Belege. In a class of its own: the client keeps the journals of its first
 * session.
 */
class EndConsolidationWizardTest {

	@Test
	void anEntrysAssistentIsOfferedInBearbeiten(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = JournalEntryPanelsTest.area(model);
			// 10000 is booked from expense to revenue without a partner. The partner entry below
			// books 25000 for Kunde.
			model.book(area.getObjectID(), model.expense(), model.revenue(), 10000);
			TestServer.createPartner("tester", (NameData) UIName.DE("Kunde"), area.getObjectID());
			ConsolidationPartnerValuesTest.book("BK1", "Kunde", model.expense(), model.revenue(), 1717L, 25000, model);
			ExplorerDetailSection section = JournalEntryPanelsTest.journal(model.actual(), area);
			DetailPanel panel = JournalEntryPanelsTest.open(section, "IC");
			// The wizard is checked disabled before edit mode and enabled after it, each time read
			// on the event thread.
			SwingUtilities.invokeAndWait(() -> assertFalse(JournalEntryPanelsTest.wizard(panel).isEnabled()));
			assertTrue(panel.getPanelStateController().enterEditMode());
			SwingUtilities.invokeAndWait(() -> assertTrue(JournalEntryPanelsTest.wizard(panel).isEnabled()));
			// Entkonsolidierung in January, read as the wizard reads it for the entry with the partner row: its own bookings
			// (the partner's among them) are taken off the balances, so only the other entry's 100,00 is cancelled
			DefaultBEContainer computed = ServletAccess.get(BusinessEventWizardServlet.class).readDefaultBEContainer(Name.valueOf("IC"),
					area.getObjectID(), model.actual().getObjectID(), model.valuationLevel().getObjectID(), DefaultBEType.MANUAL, null,
					model.euro().getObjectID(), new FinalConsolidationWizardContainer(Month.create(TestServer.YEAR, 1), model.valuationLevel()),
					((IdentifiableView) section.getExplorer().getCurrentExplorerNode()).getObjectID());
			List<String> rows = new ArrayList<>();
			// Rows are taken from the first block's sub-blocks as account, partner and the first
			// booking value only.
			computed.getBlockContainers().get(0).getSubBlockMap().values().forEach(block -> block.getRows().forEach(row -> rows.add(row.getAccount()
					+ " | " + row.getLegalEntityPartnerItem() + " | " + row.getBookingValueContainerAt(0).getValue())));
			// Traced: the unpartnered 10000 appears negated on the expense account and positive on
			// revenue, both with Standard-Partner. The 25000 booked for Kunde yields no row.
			assertEquals(List.of("4711 Aufwand | Standard-Partner | -10000", "8400 Erlöse | Standard-Partner | 10000"), rows);
		}
	}

	/** Opened again on an entry's stored Entkonsolidierung, the Assistent shows and confirms its base valuation level. */
	@Test
	void theAssistentKeepsTheStoredBaseValuationLevel(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			// Creates the valuation level "IFRS" that the wizard's container then names as its
			// base.
			ServletAccess.get(ValuationLevelPanelServlet.class).createValuationLevelDelta((NameData) UIName.DE("IFRS"), false,
					ValuationLevelDeltaType.DEFAULT_DELTA, Map.of(), 1127L);
			// the level as the wizard's field offers it
			ValuationLevelTreeDataNode ifrs = TestServer.find(DimensionAccess.getInstance().getValuationLevelTreeDataModel(), "IFRS",
					ValuationLevelTreeDataNode.class);
			// The wizard is built without a window, so this context supplies only a view
			// configuration and returns null for the UI container and window.
			UIContext client = new UIContext() {
				@Override
				public UIContainer getUiContainer() {
					return null;
				}

				@Override
				public XWindow getXWindow() {
					return null;
				}

				@Override
				public AppFrameViewConfig getAppFrameViewConfig() {
					return new ClarkAppFrameViewConfigImpl();
				}
			};
			// The context carries a stored container for January whose base valuation level is
			// IFRS, while the entry's own level is the model's.
			BEWizardContext context = new BEWizardContext(client, null, model.actual(), null, model.valuationLevel(), null,
					new FinalConsolidationWizardContainer(Month.create(TestServer.YEAR, 1), ifrs));
			Object[] confirmed = new Object[1];
			// The wizard is built on the event thread. The one-element array carries the result
			// out of the lambda, which cannot assign a local variable.
			SwingUtilities.invokeAndWait(() -> {
				try {
					Class<?> wizard = Class.forName("com.calnolio.summa.client.sections.journal.wizard.FinalConsolidationWizard2");
					Constructor<?> create = wizard.getDeclaredConstructor(BEWizardContext.class);
					// setAccessible lets the test call the constructor and buildContainer whatever
					// their access level.
					create.setAccessible(true);
					Method build = wizard.getDeclaredMethod("buildContainer");
					build.setAccessible(true);
					confirmed[0] = build.invoke(create.newInstance(context));
				} catch (ReflectiveOperationException e) {
					// An exception thrown inside buildContainer arrives as an
					// InvocationTargetException, a ReflectiveOperationException, and is rethrown
					// here as well.
					throw new IllegalStateException(e);
				}
			});
			// Compared by object id, so the same level held in another node object also passes.
			assertEquals(ifrs.getObjectID(), ((FinalConsolidationWizardContainer) confirmed[0]).getBaseValuationLevel().getObjectID());
		}
	}
}
