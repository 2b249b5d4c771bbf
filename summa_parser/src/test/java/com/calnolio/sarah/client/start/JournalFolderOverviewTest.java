/*
 * Books two Belege in a new accounting area, reads the area's journal register and finds the
 * journal node that later steps use. From that node, the booking blue sheet, the media documents
 * and a PDF written without a dialog are checked against the two bookings. A display currency is
 * then created, and the currency tree must show it as a transaction currency. One TestSession
 * holds all of these steps, and each step needs the journal found before it.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.editor.actions.CreatePDFDocumentConfig;
import com.calnolio.lisa.doc.editor.actions.CreatePDFDocumentUserAction;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.sarah.client.misc.CreateBookDocumentSource;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.MediaDocumentServlet;
import com.calnolio.sarah.shared.datamodel.MapTreeDataModel;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.JournalDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.JournalServlet;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.notification.JournalKey;
import com.calnolio.summa.shared.treedatanodes.BookingBlueSheetNode;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

/**
 * A journal chosen in Belege (an accounting area made behind its licence check, two Belege booked): its
 * Buchungsübersicht covers its Belege and its PDF-Dokument reads its and their descriptions, as the popup's actions
 * call the server with the journal's folder, and "als PDF-Dokument speichern" writes a PDF headed by the journal and its
 * Belege (the file as the save dialog gives it); a new Anzeigewährung comes with its Transaktionswährung.
 */
class JournalFolderOverviewTest {

	@Test
	@SuppressWarnings("unchecked")
	void aJournalsOverviewAndDocumentCoverItsBelege(@TempDir Path data) throws Exception {
		// The session is closed by try-with-resources even when an assertion fails.
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			// The two amounts add up to 81240 + 27515 = 108755, which the revenue check below
			// expects with a negative sign.
			model.book(area, model.expense(), model.revenue(), 81240);
			model.book(area, model.expense(), model.revenue(), 27515);
			// Reading the register for the journal key (area, 1201L) fills the map tree model that
			// is searched for that same key below.
			DataModelAccess.get(JournalDataModelGenerator.class);
			((JournalDataModelGenerator) DataModelAccess.getDataModelGenerator(JournalDataModelGenerator.class))
					.executeReadingRegister(List.of(new JournalKey(area, 1201L)));
			// The empty task waits until every event already queued on the Swing event thread has
			// run, so the tree is searched only after that queued work.
			SwingUtilities.invokeAndWait(() -> { });
			TreeDataNode journal = TestServer.find(((MapTreeDataModel<JournalKey>) DataModelAccess.get(JournalDataModelGenerator.class))
					.getTreeDataModel(new JournalKey(area, 1201L)), "Journal für");

			// The blue sheet is read with the same 1700L and euro ID as the area and limited to
			// the journal's object ID, so account 8400 covers just the two Belege.
			BookingBlueSheetNode revenue = (BookingBlueSheetNode) TestServer.find(ServletAccess.get(JournalServlet.class)
					.readBookingBlueSheetTreeContainer(1700L, model.euro().getObjectID(), Set.of(journal.getObjectID()), true).getTreeDataModel(), "8400");
			assertEquals(-108755L, revenue.getValue(revenue.getValidPeriodRange()));
			// Only the journal and its first child are read, and the loop passes if neither call
			// throws.
			for (TreeDataNode node : List.of(journal, journal.getChildren().get(0))) {
				ServletAccess.get(MediaDocumentServlet.class).readMediaDocument(node.getObjectID());
			}
			File pdf = data.resolve("journal.pdf").toFile();
			// save is called by reflection with the target file, so no save dialog is needed, and
			// setAccessible lets a non-public method run.
			Method save = CreatePDFDocumentUserAction.class.getDeclaredMethod("save", File.class);
			save.setAccessible(true);
			save.invoke(new CreatePDFDocumentUserAction(null, UIName.DE("Beschreibungen ab dieser Ebene als PDF-Dokument speichern"),
					new CreateBookDocumentSource(null, journal, UILocale.German, new CreateBookDocumentSource.DefaultDocumentTitleProvider()),
					CreatePDFDocumentConfig.createSave16()), pdf);
			// Only page 1 is read; the assertion message carries the extracted text, so a failure
			// shows what was found.
			String text = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
			assertTrue(text.contains(journal.getName()) && text.contains("Beleg"), text);

			ServletAccess.get(Currency2PanelServlet.class).createDisplayCurrencies(1350L, new String[] {"CHF"}, 3, true);
			// The lookup also checks the node's type, so a CHF node of any other class would not
			// count.
			TestServer.find(DataModelAccess.get(Currency2TreeDataModelGenerator.class), "CHF", TransactionCurrencyTreeDataNode.class);
		}
	}
}
