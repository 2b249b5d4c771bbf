/*
 * Each test configures a temporary data folder, logs in through TestServer and makes import
 * configurations or account framework ranges with the servlets the dialogs use. Deletions go
 * through TreeEditServlet, and further logins on the same folder show what was written. makeTables
 * is shared by the read-back test, which cycles through several starts before one that must fail.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.FolderServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.SuSaAssignmentTableListDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountFrameworkServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PropertiesPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.SuSaImportPanelServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accountframework.NumberRangeContainer;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.accountupdate.DataTypeContainer;
import com.calnolio.summa.shared.container.positionupdate.GeneralPositionInformationContainer;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * A data source and an assignment table made as the import section's dialogs make them and deleted by Löschen leave their
 * folders: the data folder written then holds neither (a data source would stop the next start at its licence check).
 * Assignment tables in the root and in a folder are read back where they were; a data source is read back up to its
 * licence check, which refuses it on this installation. A Kontenrahmen's ranges give the position's Eigenschaften its free ranges.
 */
class ImportConfigurationDeleteTest {

	@Test
	void aDeletedDataSourceAndAssignmentTableAreNotWrittenAgain(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			SuSaImportPanelServlet imports = ServletAccess.get(SuSaImportPanelServlet.class);
			// The data source's id is kept so it can be deleted together with the table in one
			// call.
			long source = imports.createDataSource(-2501L, SuSaImportPanelServlet.DataSourceType.DATA_SOURCE, Name.valueOf("Quelle Süd"), new HashMap<>())
					.getObjectID();
			imports.createAssignmentTable(1700L, Name.valueOf("Tabelle"), -2505L);
			long table = TestServer.find(DataModelAccess.get(SuSaAssignmentTableListDataModelGenerator.class), "Tabelle").getObjectID();
			// Both ids go in a single delete, and neither is refused.
			assertEquals(Set.of(), ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(source, table)));
		});
		// The second login only succeeds if no data source was written, since one would stop the
		// start at its licence check. It also checks that the table is gone.
		TestServer.runLoggedIn(base, "tester", "secret",
				() -> assertNull(TestServer.find(DataModelAccess.get(SuSaAssignmentTableListDataModelGenerator.class), "Tabelle")));
	}

	@Test
	void assignmentTablesAreReadBackInPlaceAndADataSourceUpToItsLicenceCheck(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			// The folder goes under -2505L, the same parent the root table is later asserted to
			// have.
			ServletAccess.get(FolderServlet.class).createFolder(FolderServlet.FolderType.IMPORT_CONFIGURATION_FOLDER, Name.valueOf("Ordner"), -2505L);
			makeTables();
		});
		// Two more starts. Each finds the tables where the previous login left them, deletes them
		// and makes them again, so the second start reads tables written after a delete and a
		// re-creation.
		for (int start = 0; start < 2; start++) {
			TestServer.runLoggedIn(base, "tester", "secret", () -> {
				TreeDataNode inRoot = TestServer.find(DataModelAccess.get(SuSaAssignmentTableListDataModelGenerator.class), "Rhön");
				TreeDataNode inFolder = TestServer.find(DataModelAccess.get(SuSaAssignmentTableListDataModelGenerator.class), "Main");
				assertEquals(-2505L, inRoot.getParent().getObjectID());
				assertEquals("Ordner", inFolder.getParent().getName().toString());
				assertEquals(Set.of(), ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(inRoot.getObjectID(), inFolder.getObjectID())));
				makeTables();
			});
		}
		// This login writes a data source, which the following start must refuse.
		TestServer.runLoggedIn(base, "tester", "secret", () -> ServletAccess.get(SuSaImportPanelServlet.class)
				.createDataSource(-2501L, SuSaImportPanelServlet.DataSourceType.DATA_SOURCE, Name.valueOf("Quelle Rhön"), new HashMap<>()));
		// The empty body means only the start itself runs, and it is expected to throw.
		Throwable refused = assertThrows(Throwable.class, () -> TestServer.run(() -> { }));
		String messages = "";
		// Walks the whole cause chain and joins every message, because the licence text may sit on
		// any wrapped cause; a null message adds the text "null".
		for (Throwable cause = refused; cause != null; cause = cause.getCause()) {
			messages += cause.getMessage();
		}
		assertTrue(messages.contains("Ihre Lizenz lässt das Einspielen dieser Datensicherung nicht zu (Datenquelle)!"), messages);
	}

	/** Makes an assignment table in the root and one in its folder Ordner, as Neu does. */
	private static void makeTables() throws Exception {
		SuSaImportPanelServlet imports = ServletAccess.get(SuSaImportPanelServlet.class);
		imports.createAssignmentTable(1700L, Name.valueOf("Zuordnung Rhön"), -2505L);
		// The folder Ordner is looked up in the assignment table list model by its name.
		long folder = TestServer.find(DataModelAccess.get(SuSaAssignmentTableListDataModelGenerator.class), "Ordner").getObjectID();
		imports.createAssignmentTable(1700L, Name.valueOf("Zuordnung Main"), folder);
	}

	/** A position's Kontenrahmen ranges, saved out of order, each end before the next range that starts after them. */
	@Test
	void eachRangeOfAPositionEndsBeforeTheNextRange(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			TreeDataModel ledger = DataModelAccess.get(StatisticsDataModelGenerator.class,
					new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class, 1700L));
			PositionTreeDataNode position = (PositionTreeDataNode) ServletAccess.get(FinancialPositionServlet.class).createLedgerPosition(
					ledger.getRoot().getObjectID(), new GeneralPositionInformationContainer((NameData) NameAndAttributes.valueOf(Name.valueOf("Erlöse")),
							Symbol.BULLET_BLUE_16, null),
					new DataTypeContainer(DefaultAccountType.CURRENCY_SALDO_PERIODIC_UPDATE, DebitCreditType.DEBIT), Map.of(), ParentPositionChangeProperties.getDefault());
			// The framework's id is taken from the first entry of the list read back for 1700L.
			ServletAccess.get(AccountFrameworkServlet.class).createAccountFramework(1700L, -2506L, Name.valueOf("Kontenrahmen"));
			long framework = ServletAccess.get(AccountFrameworkServlet.class).readAccountFrameworkList(1700L).get(0).getObjectID();
			Map<String, Object> ranges = ServletAccess.get(PanelDataServlet.class).readPanelData(framework);
			// The two assigned ranges are made starting at 2000, then 1000, both for the position.
			// Bank at 3000 is left unassigned.
			for (long first : new long[] { 2000, 1000 }) {
				NumberRangeContainer range = new NumberRangeContainer((NameData) Name.valueOf("Erlöse " + first), first, true);
				// Hanging each range under the panel's assigned-ranges container is how it reaches
				// the map saved by updateByPanelData below.
				range.setParent((NumberRangeContainer) ranges.get("keyAssignedNumberRanges"));
				range.setAssignedPosition(position);
			}
			new NumberRangeContainer((NameData) Name.valueOf("Bank"), 3000, false).setParent((NumberRangeContainer) ranges.get("keyNotAssignedNumberRanges"));
			ServletAccess.get(PanelDataServlet.class).updateByPanelData(framework, ranges);

			NumberRangeContainer.PositionPropertiesContainer read = ((List<NumberRangeContainer.PositionPropertiesContainer>) ServletAccess
					.get(PropertiesPanelServlet.class).readPanelData(position.getObjectID()).get("accountFrameworkData")).get(0);
			// Each range ends one before the next start above it: 2000 runs to 2999 because Bank
			// starts at 3000, and 1000 runs to 1999 because of 2000. The children are read in
			// saved order, 2000 first.
			assertEquals(List.of("2000-2999", "1000-1999"), List.of(read.getChild(0).getStartIndex() + "-" + read.getChild(0).getEndIndex(),
					read.getChild(1).getStartIndex() + "-" + read.getChild(1).getEndIndex()));
		});
	}
}
