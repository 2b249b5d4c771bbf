/*
 * The test first sets up data on the test server: a booking model, an accounting area and a
 * consolidation group that references the area. It also books one amount from expense to revenue.
 * It then reads the expense account's split-up postings for the group in January and hands them to
 * a CurrencyResolver together with the matching dimensions. The resolver gets a UI context that
 * only records where it is told to navigate. After refresh, the test clicks every sheet cell that
 * accepts a pre-selection click and checks that exactly one journal navigation point was recorded,
 * pointing at the booked entry.
 */
package com.calnolio.summa.client.misc.splitup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.AbstractUIContext;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.start.TestSession;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;
import com.calnolio.summa.shared.JournalNavigationPoint;
import com.calnolio.summa.shared.SplitUpKey;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.SplitUpServlet;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;
import ln.ui_x.XWindow;

/** The postings of Belege anzeigen: a click on a Beleg's link opens the entry in Belege. */
class CurrencyResolverTest {

	@Test
	void aBelegsLinkOpensTheEntryInBelege(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
			elements.createConsolidationGroup(1453L, (NameData) UIName.DE("Konzern"), false, Map.of(), model.euro().getDisplayCurrencyOID(), 1700L);
			// The group's object ID is not returned by its creation, so the test looks the group
			// up by name in the organisation element data model.
			long unit = TestServer.find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), "Konzern").getObjectID();
			// Referencing the area under the group makes the area's booking part of the group's
			// values, which the split-up below reads.
			elements.createNewReferences(unit, List.of(area));
			// A single booking of 3740 gives the expense account exactly one posting, and so one
			// link in the sheet.
			model.book(area, model.expense(), model.revenue(), 3740);
			// The range starts and ends in January of the test year, so only that month's postings
			// are read.
			MonthRange january = new MonthRange(Month.create(TestServer.YEAR, 1), Month.create(TestServer.YEAR, 1));
			// The key's time level 1201 is the one the navigation point must carry in the final
			// assertion.
			SplitUpFacade postings = ServletAccess.get(SplitUpServlet.class).readAccountValueSplitUp(new SplitUpKey(model.expense().getObjectID(), unit,
					1201L, model.valuationLevel().getObjectID(), 1355L, model.euro().getDisplayCurrencyOID(), 4203L, -9999L, january, false));
			// An empty invokeAndWait returns only after every event queued before it has run on
			// the event thread.
			SwingUtilities.invokeAndWait(() -> { });
			List<NavigationPoint> opened = new ArrayList<>();
			// The context's getters return null. navigateTo stores each point in opened, so the
			// test sees navigation without a frame.
			CurrencyResolver panel = new CurrencyResolver(new ClarkAppFrameViewConfigImpl(), new AbstractUIContext() {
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
					return null;
				}

				@Override
				public void navigateTo(NavigationPoint point) {
					opened.add(point);
				}
			}, () -> null);
			// The consolidatable passed to the builder is the group's node, found by its object ID
			// in the filtered organisation element data model.
			panel.setSplitUpInformation(postings, new ClientSplitUpKeyDimensionHolder.Builder()
					.account(AccountManager.getInstance().getAccount(model.expense().getObjectID()))
					.consolidatable(DimensionAccess.getInstance().getFilteredOrganisationElementDataModel().getTreeDataNodeForOID(unit)).timeLevel(model.actual()).actualTimeLevel(model.actual())
					.valuationLevel(model.valuationLevel()).period(january).transactionCurrency(CurrencyClientUtil.findTransactionCurrency(1355L))
					.displayCurrency(CurrencyClientUtil.findDisplayCurrency(model.euro().getDisplayCurrencyOID())).build());
			// The sheet is read only after refresh.
			panel.refresh();

			// The sheet table is taken as the second child of the panel's component, so this cast
			// depends on the panel's child order.
			Sheet sheet = ((SheetTable) ((Container) panel.getComponent()).getComponent(1)).getSheet();
			// Every cell is visited, but only cells whose controller enables a pre-selection click
			// are clicked. A link cell then calls navigateTo on the context.
			for (int row = 0; row < sheet.getRowCount(); row++) {
				for (int column = 0; column < sheet.getColumnCount(); column++) {
					Cell cell = sheet.getCell(row, column);
					if (cell.getController().isPreSelectionClickEnabled(cell)) {
						cell.getController().preSelectionClicked(cell);
					}
				}
			}
			// Exactly one navigation matches the single posting, so any other clickable cell must
			// not navigate.
			assertEquals(1, opened.size());
			JournalNavigationPoint point = (JournalNavigationPoint) opened.get(0);
			// The point must name the accounting area, the time level 1201 from the split-up key
			// and the business event of the first posting.
			assertEquals(List.of(area, 1201L, postings.getUnmodifiableEntries().get(0).getBusinessEvent().getObjectID()),
					List.of(point.getFinancialAreaOID(), point.getTimeLevelOID(), point.getObjectID()));
		}
	}
}
