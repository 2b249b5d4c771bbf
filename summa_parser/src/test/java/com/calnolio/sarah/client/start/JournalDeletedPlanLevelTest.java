package com.calnolio.sarah.client.start;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.num.Int32;
import ln.base_data.text.Name;
import ln.base_encode.Encodings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.explorer.SortedExplorerViewModel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.DefaultIdentifiableServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.TimeLevelServlet;
import com.calnolio.summa.client.sections.journal.JournalTreeViewModel;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;
import com.calnolio.summa.shared.communication.datamodel.JournalDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.notification.JournalKey;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

/**
 * Belege shown on a plan level when it is deleted (by the servlet call of the Löschen in Datenebenen, greyed without the
 * licence) turn to the actual level, and Belege first opened afterwards open on it; a class of its own, as the client
 * keeps the journals of its first session.
 */
class JournalDeletedPlanLevelTest {

	@Test
	void belegeOnADeletedPlanLevelShowTheActualLevel(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = JournalEntryPanelsTest.area(model);
			long plan = TestServer.createPlanningTimeLevel("tester", "Plan", new MonthRange(Month.create(TestServer.YEAR, 1), Month.create(TestServer.YEAR, 12)));
			TimeLevelTreeDataNode planNode = find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Plan", TimeLevelTreeDataNode.class, plan);
			// Belege shown on the level when it is deleted turn to the actual level, their listeners told
			ExplorerDetailSection shown = JournalEntryPanelsTest.journal(planNode, area);
			for (int i = 0; i < 100 && shown.getExplorer().getViewModel().getRoot() == null; i++) {
				Thread.sleep(100);
			}
			List<Object> told = new ArrayList<>();
			shown.getExplorerContext().getAppFrameViewConfig().getPropertyChangeFacade().addPropertyChangeListener("journalTimeLevel", e -> told.add(e.getNewValue()));
			ServletAccess.get(DefaultIdentifiableServlet.class).deleteIdentifiable(plan);
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals(List.of(model.actual().getObjectID()), told.stream().map(level -> ((IdentifiableView) level).getObjectID()).toList());
			assertEquals(model.actual().getObjectID(), ((JournalTreeViewModel) ((SortedExplorerViewModel<?>) shown.getExplorer().getViewModel()).getViewModel()).getTimeLevel().getObjectID());
			assertNull(find(DataModelAccess.get(TimeLevelFilteredDelegatingTreeDataModelGenerator.class), "Plan"));
			// the level's journal asked by a client that chose the level before its removal reached it: no failure, no journal
			((JournalDataModelGenerator) DataModelAccess.getDataModelGenerator(JournalDataModelGenerator.class))
					.executeReadingRegister(List.of(new JournalKey(area.getObjectID(), plan)));
			ExplorerDetailSection section = JournalEntryPanelsTest.journal(planNode, area);
			assertEquals(model.actual().getObjectID(), ((ClarkAppFrameViewConfigImpl) section.getExplorerContext().getAppFrameViewConfig())
					.getJournalTimeLevel().getObjectID());
			// a level with a booking is refused with their count, as Löschen asks, and is deleted only anyway
			long booked = TestServer.createPlanningTimeLevel("tester", "Plan B", new MonthRange(Month.create(TestServer.YEAR, 1), Month.create(TestServer.YEAR, 12)));
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, TestServer.journalEntry("Beleg", area, find(DataModelAccess.get(
					TimeLevelDataModelGenerator.class), "Plan B", TimeLevelTreeDataNode.class, booked), model.valuationLevel(), model.euro(), 1,
					model.expense(), model.revenue(), 100, -100), Name.valueOf("Beleg"), null);
			String code = assertThrows(ServerAccessException.class, () -> ServletAccess.get(DefaultIdentifiableServlet.class).deleteIdentifiable(booked)).getErrorCode();
			assertEquals(Int32.valueOf(1), Encodings.decodeObject(code.substring(SummaKeys.ErrorCodes.TIME_LEVEL_HAS_BOOKINGS.length()), Data.class), code);
			ServletAccess.get(TimeLevelServlet.class).deleteTimeLevelAnyway(booked);
			SwingUtilities.invokeAndWait(() -> { });
			assertNull(find(DataModelAccess.get(TimeLevelFilteredDelegatingTreeDataModelGenerator.class), "Plan B"));
			// its values go with it: a Beleg booked afterwards on the same accounts opens
			long beleg = ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, TestServer.journalEntry("Beleg", area, model.actual(),
					model.valuationLevel(), model.euro(), 1, model.expense(), model.revenue(), 100, -100), Name.valueOf("Beleg"), null).getObjectID();
			ServletAccess.get(PanelDataServlet.class).readPanelData(beleg);
		}
	}
}
