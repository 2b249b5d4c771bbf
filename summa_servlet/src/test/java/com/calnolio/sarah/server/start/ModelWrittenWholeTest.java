/*
 * Checks that objects made over the servlets survive a server stop and restart. Each test
 * configures a fresh data folder, makes its objects in one runLoggedIn run and checks them in a
 * second run. Between the runs the server writes model.zip and reads it back at the next start.
 * IDs are carried between the runs in one-element arrays, because the lambdas cannot assign local
 * variables. Some tests open model.zip as a zip file system to edit or inspect its XML files, and
 * the helpers at the end look up workspace trees by name through DataModelAccess.
 */
package com.calnolio.sarah.server.start;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.adam.shared.communication.datamodel.SimpleCategoryDataModelGenerator;
import com.calnolio.adam.shared.communication.servlet.imdb.AdamMiscServlet;
import com.calnolio.adam.shared.communication.servlet.imdb.RevisionBasedNodeServlet;
import com.calnolio.adam.shared.communication.servlet.imdb.SimpleCategoryServlet;
import com.calnolio.adam.shared.develop.DevOrderType;
import com.calnolio.adam.shared.develop.RFCCategorySimpleCategoryMemberIdentifiableView;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.develop.SimpleCategoryMemberIdentifiableView;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.database.model.tree.multidimension.DimensionKey;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.shared.communication.datamodel.MultidimensionalTreeDMG;
import com.calnolio.sarah.shared.communication.datamodel.TreeDMG;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.servlet.imdb.FileTransmissionServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.FolderServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeServlet;
import com.calnolio.sarah.shared.datamodel.ListMapDataModel;
import com.calnolio.sarah.shared.datamodel.MultipleMapDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.DimensionsDataModelGeneratorParameter;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.datamodel.AccountDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TransactionTypeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionModelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialStatementServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.LedgerPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PropertiesPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PublishingServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.TransactionTypeServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.TransactionCategoryStatisticModelConfigContainer;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.accountupdate.DataTypeContainer;
import com.calnolio.summa.shared.container.positionupdate.GeneralPositionInformationContainer;
import com.calnolio.summa.shared.ledger.LedgerCreationInfo;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.database.model.webclient.WebClientSessionSubModelRoot;
import com.calnolio.summa.database.model.webclient.settings.PersistentSize;
import com.calnolio.summa.database.model.webclient.settings.PersistentUserSettings;
import com.calnolio.user.database.model.Size;
import com.calnolio.user.shared.misc.SessionUser;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.persistent.maps.PersistentHashMap;

/** A model is written at the stop and read back whole at the next start. */
class ModelWrittenWholeTest {

	@Test
	void aSubLedgerWithAnAccountIsReadBack(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		// made[0] holds the sub-ledger's ID and made[1] the account's ID, both filled in the first
		// run.
		long[] made = new long[2];
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			// the servlet the client's action calls, which the client offers only with FI-Basis
			ServletAccess.get(LedgerPanelServlet.class).createNewLedger(new LedgerCreationInfo.Builder().newSubLedger(find(workspace(), "Hauptbuch"))
					.setName("Nebenbuch Kreditoren").setMnemonic("NBK").setDebitEqualsCredit(true).build(),
					find(workspace(), "Berichten und Analysieren").getObjectID());
			// The new ledger's ID is looked up by name in the workspace tree, since
			// createNewLedger's result is not used.
			made[0] = find(workspace(), "Nebenbuch Kreditoren").getObjectID();
			TreeDataModel ledger = DataModelAccess.get(StatisticsDataModelGenerator.class,
					new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class, made[0]));
			// The account is created under the root of the sub-ledger's statistics model, on the
			// credit side; its ID comes from the node that is returned.
			made[1] = ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.createCurrencyAccountType((byte) 2),
					ledger.getRoot().getObjectID(), ParentPositionChangeProperties.getAllTrue(), false, Name.valueOf("7000 Lieferant"), null,
					Map.of(), false, DebitCreditType.CREDIT, null).getObjectID();
		});
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			// The same ID after the restart shows that the ledger keeps its object ID when read
			// back.
			assertEquals(made[0], find(workspace(), "Nebenbuch Kreditoren").getObjectID());
			AccountTreeDataNode account = (AccountTreeDataNode) DataModelAccess.<MultipleMapDataModel<Object, TreeDataNode>>get(
					AccountDataModelGenerator.class).get(made[1]);
			assertEquals("7000 Lieferant", account.getName().toString());
			// The account's position model is still the sub-ledger, so its attachment survived
			// along with its name.
			assertEquals(made[0], account.getPositionModelOID());
		});
	}

	@Test
	void aPercentageAccountKeepsItsDecimals(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		long[] made = new long[1];
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			TreeDataModel ledger = DataModelAccess.get(StatisticsDataModelGenerator.class,
					new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class, find(workspace(), "Hauptbuch").getObjectID()));
			// as the account dialog sends Prozent with 4 decimals
			made[0] = ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.createAccountType((byte) 3, (byte) 12, 4),
					ledger.getRoot().getObjectID(), ParentPositionChangeProperties.getAllTrue(), false, Name.valueOf("Quote"), null,
					Map.of(), false, DebitCreditType.DEBIT, null).getObjectID();
		});
		// After the restart the account type must still report 4 decimals.
		TestServer.runLoggedIn(base, "tester", "secret", () -> assertEquals(4, ((AccountTreeDataNode) DataModelAccess
				.<MultipleMapDataModel<Object, TreeDataNode>>get(AccountDataModelGenerator.class).get(made[0])).getType().getDecimals(2)));
	}

	@Test
	void aFolderInAFolderIsWrittenAndReadBack(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			// made as folders are made (FolderServlet), below the time levels' root 1202, whose folder class writes a
			// type for time levels only
			FolderServlet folders = ServletAccess.get(FolderServlet.class);
			folders.createFolder(FolderServlet.FolderType.TIME_LEVEL_FOLDER, Name.valueOf("Planung"), 1202L);
			// The second folder goes below the first, found by name in the time-level model.
			folders.createFolder(FolderServlet.FolderType.TIME_LEVEL_FOLDER, Name.valueOf("Szenarien"),
					find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Planung").getObjectID());
		});
		// Checks the nesting, not just that the folders exist: after the restart, the parent of
		// Szenarien must still be Planung.
		TestServer.runLoggedIn(base, "tester", "secret", () -> assertEquals("Planung",
				find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Szenarien").getParent().getName().toString()));
	}

	@Test
	void aStyleSheetKeepsTheWorkspacesChosenForIt(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		long[] made = new long[2];
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			// createTree's result is not used; the new tree is found by name on the next line.
			ServletAccess.get(TreeServlet.class).createTree(find(workspace(), "Berichten und Analysieren").getObjectID(), Name.valueOf("Stile"));
			made[0] = find(workspace(), "Stile").getObjectID();
			// TestServer.createNode returns the new node's ID; made[0] is the tree and made[1] the
			// style sheet.
			made[1] = TestServer.createNode("tester", tree("Stile").getRoot().getObjectID(), NodeIDs.STYLE_SHEET_NODE, "Stil 1");
			// the section saves its panel as the client does, with the tree chosen instead of the current workspace
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			// The panel data is copied into a HashMap so the two keys can be changed while every
			// other value is sent back as it was read.
			Map<String, Object> sheet = new HashMap<>(panels.readPanelData(made[1]));
			sheet.put("useForCurrentWorkspace", false);
			// The list holds the workspace node view itself, as the client's chooser would.
			sheet.put("workspaces", new ArrayList<>(List.of(find(workspace(), "Stile"))));
			panels.updateByPanelData(made[1], sheet);
		});
		// Only object IDs are compared, since the views read back after the restart are different
		// objects.
		TestServer.runLoggedIn(base, "tester", "secret", () -> assertEquals(List.of(made[0]), ((List<?>) ServletAccess.get(PanelDataServlet.class)
				.readPanelData(made[1]).get("workspaces")).stream().map(view -> ((IdentifiableView) view).getObjectID()).toList()));
	}

	@Test
	void aDevelopmentOrderIsReadBack(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			// made as the client's action makes it (offered only with the ADAM module), below no feature
			ServletAccess.get(TreeServlet.class).createTree(find(workspace(), "Berichten und Analysieren").getObjectID(), Name.valueOf("Entwicklung"));
			// tree() resolves the Entwicklung tree just created; the development order goes
			// directly under its root.
			ServletAccess.get(AdamMiscServlet.class).createDevOrderNode(DevOrderType.FUNCTIONAL, tree().getRoot().getObjectID(), Name.valueOf("EA 1"));
		});
		// Only its presence, found by name, is checked.
		TestServer.runLoggedIn(base, "tester", "secret", () -> assertNotNull(find(tree(), "EA 1")));
	}

	@Test
	void aConsolidatedStatementInAGroupsTreeIsReadBack(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		// The dimension elements are filled in the first run and reused in the second to address
		// the same sub-tree.
		Map<TreeDimension, Long> elements = new EnumMap<>(TreeDimension.class);
		long[] tree = new long[1];
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			ServletAccess.get(GroupServlet.class).createGroup(4601L, new HashMap<>(Map.of("name", UIName.DE("Konzern Nord"))), false);
			// The multidimensional tree for consolidated statements is found by name in the
			// workspace.
			tree[0] = find(workspace(), "Konzernabschlüsse").getObjectID();
			elements.put(TreeDimension.TIME_LEVEL, SummaKeys.Constants.TimeLevelStatus.ACTUAL_TIME_LEVEL_OID);
			// The group element is read from the consolidation-area model, which is where the
			// group made above appears.
			elements.put(TreeDimension.GROUP, find(DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class), "Konzern Nord").getObjectID());
			// the group's tree, made as MultidimensionalTreeServlet makes it behind the licence check of the kind
			long root = TestServer.write("tester", "inner tree behind the licence check", () -> IdentifiableManager.current()
					.<MultidimensionalTree>getIdentifiable(tree[0]).getOrCreateTree(new DimensionKey(elements)).getRoot().getObjectID());
			// The statement covers the single month of January of TestServer.YEAR.
			Month january = Month.create(TestServer.YEAR, 1);
			ServletAccess.get(FinancialStatementServlet.class).createConsolidatedFinancialStatementNode(root, new MonthRange(january, january),
					Name.valueOf("KA Jan"));
		});
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			// The generator parameter names the tree and gets the same dimension elements, so it
			// resolves to the sub-tree made in the first run, whose first child must be the
			// statement.
			DimensionsDataModelGeneratorParameter key = new DimensionsDataModelGeneratorParameter(MultidimensionalTreeDMG.class, tree[0]);
			elements.forEach(key::setDimensionElement);
			assertEquals("KA Jan", DataModelAccess.<TreeDataModel>get(MultidimensionalTreeDMG.class, key).getRoot().getChildren().get(0).getName().toString());
		});
	}

	@Test
	void aBookAndALibraryOpenAndKeepWhatIsSetInThem(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		long[] made = new long[2];
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			ServletAccess.get(TreeServlet.class).createTree(find(workspace(), "Berichten und Analysieren").getObjectID(), Name.valueOf("Handbücher"));
			long root = tree("Handbücher").getRoot().getObjectID();
			// Neu › Buch and Neu › Bibliothek, which the licence refuses here, make them without a script file
			made[0] = TestServer.createNode("tester", root, NodeIDs.BOOK, "Buch 1");
			made[1] = TestServer.createNode("tester", root, NodeIDs.LIBRARY, "Bibliothek 1");
			for (long node : made) {
				// the Konfiguration tab loads the node's script: an empty one
				String script = new String(ServletAccess.get(FileTransmissionServlet.class).readObjectFile(node), StandardCharsets.UTF_8);
				assertTrue(script.contains("DefaultScript"), script);
			}
			// the book's section saves its panel as the client does (all its values) with a caption and the library embedded
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			Map<String, Object> book = new HashMap<>(panels.readPanelData(made[0]));
			book.put("bookShowCaption", true);
			book.put("bookEmbedUsedLibraries", true);
			// Every library the server knows is embedded; assertKept expects exactly the one made
			// here.
			book.put("bookUsedLibraries", new ArrayList<>(ServletAccess.get(PublishingServlet.class).readAllLibraries()));
			panels.updateByPanelData(made[0], book);
			Map<String, Object> library = new HashMap<>(panels.readPanelData(made[1]));
			library.put("bookOrLibraryIsclosed", true);
			panels.updateByPanelData(made[1], library);
			// Checked once before the stop and once after, which tells a failed save apart from a
			// failed read-back.
			assertKept(made);
		});
		TestServer.runLoggedIn(base, "tester", "secret", () -> assertKept(made));
	}

	/**
	 * A model without CRM numbers its objects from 5200 upwards, so a folder of the build before the model's own flags, whose objects
	 * pass 5500, starts: here a group renumbered so in the folder.
	 */
	@Test
	void aGroupNumberedAsTheFlagsOfCrmIsReadBack(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		long[] group = new long[1];
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			ServletAccess.get(GroupServlet.class).createGroup(4601L, new HashMap<>(Map.of("name", UIName.DE("Konzern Nord"))), false);
			group[0] = find(DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class), "Konzern Nord").getObjectID();
		});
		// A jar: URI over model.zip opens the archive as a zip file system; edits are written into
		// the archive when the try block closes it.
		URI zip = URI.create("jar:" + data.resolve("model.zip").toUri());
		try (FileSystem model = FileSystems.newFileSystem(zip, Map.of())) {
			Path groups = model.getPath("ConsolidationElementHolderManager.xml");
			// Every quoted occurrence of the group's ID becomes 5500; were the ID 5203, each
			// "5203" in that file would read "5500".
			Files.writeString(groups, Files.readString(groups).replace("\"" + group[0] + "\"", "\"5500\""));
		}
		// After the edited model is read, the group found by name must carry the new ID.
		TestServer.runLoggedIn(base, "tester", "secret", () -> assertEquals(5500L,
				find(DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class), "Konzern Nord").getObjectID()));
	}

	/**
	 * An RFC in a category and a feature with a release, made behind the CRM check, start without it (whose model reads no categories
	 * back) and are written back with them.
	 */
	@Test
	void anRfcsCategoryAndAFeaturesReleaseAreKeptWithoutCrm(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			// The development models are created first, because the categories and nodes below
			// depend on them.
			TestServer.createAdamModels("tester");
			ServletAccess.get(TreeServlet.class).createTree(find(workspace(), "Berichten und Analysieren").getObjectID(), Name.valueOf("Entwicklung"));
			long root = tree().getRoot().getObjectID();
			// New members carry -1L as their ID; the server assigns real IDs, which are read back
			// afterwards through SimpleCategoryDataModelGenerator.
			RFCCategorySimpleCategoryMemberIdentifiableView category = new RFCCategorySimpleCategoryMemberIdentifiableView(-1L);
			category.setNameData((NameData) Name.valueOf("Architektur"));
			SimpleCategoryMemberIdentifiableView language = new SimpleCategoryMemberIdentifiableView(-1L);
			language.setNameData((NameData) Name.valueOf("Deutsch"));
			// Each language member carries a language tag as a user object: de here and en for the
			// second.
			language.setUserObject("rfcLanguageTag", "de");
			SimpleCategoryMemberIdentifiableView release = new SimpleCategoryMemberIdentifiableView(-1L);
			release.setNameData((NameData) Name.valueOf("Release 12"));
			SimpleCategoryServlet categories = ServletAccess.get(SimpleCategoryServlet.class);
			categories.updateCategory(SimpleCategories.RFC_CATEGORY, List.of(category));
			SimpleCategoryMemberIdentifiableView english = new SimpleCategoryMemberIdentifiableView(-1L);
			english.setNameData((NameData) Name.valueOf("Englisch"));
			english.setUserObject("rfcLanguageTag", "en");
			// Both languages are sent in one call; the code below takes index 0 as the German one
			// and index 1 as the English one.
			categories.updateCategory(SimpleCategories.RFC_LANGUAGE, List.of(language, english));
			categories.updateCategory(SimpleCategories.RELEASE, List.of(release));
			ListMapDataModel members = DataModelAccess.get(SimpleCategoryDataModelGenerator.class);
			// Creates the RFC under the root with the first category member and the first language
			// member, titled Zugriffsschutz.
			ServletAccess.get(RevisionBasedNodeServlet.class).createRFCNode(root, first(members, SimpleCategories.RFC_CATEGORY),
					first(members, SimpleCategories.RFC_LANGUAGE), "Zugriffsschutz");
			// The RFC node's first child receives a translation in the second language member.
			ServletAccess.get(RevisionBasedNodeServlet.class).createRFCRevisionTranslationNode(find(tree(), "Zugriffsschutz").getChildren().get(0).getObjectID(),
					((IdentifiableView) members.getList(SimpleCategories.RFC_LANGUAGE).get(1)).getObjectID(), "Access protection");
			ServletAccess.get(AdamMiscServlet.class).createFeatureNode(root, Name.valueOf("Feature 1"), first(members, SimpleCategories.RELEASE),
					"tester", "tester", "tester", false, false);
		});
		// This run starts from the written model and stops again, so the archive read next is the
		// one written after that second start.
		TestServer.runLoggedIn(base, "tester", "secret", () -> assertNotNull(find(tree(), "Feature 1")));
		try (FileSystem model = FileSystems.newFileSystem(URI.create("jar:" + data.resolve("model.zip").toUri()), Map.of())) {
			String nodes = Files.readString(model.getPath("WorkspaceManager.xml"));
			// All four attribute values must be in the written workspace file; the file text is
			// the failure message.
			assertTrue(nodes.contains("category=\"Architektur\"") && nodes.contains("language=\"Deutsch\"") && nodes.contains("release=\"Release 12\"")
					&& nodes.contains("language=\"Englisch\""), nodes);
		}
	}

	@Test
	void theWebClientsBoxSizesOfAUserAreReadBack(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		long[] user = new long[1];
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			SessionUser tester = ServletAccess.get(SessionServlet.class).readSessionUser();
			user[0] = tester.getObjectID();
			// as the web client's session stores them when it ends
			TestServer.write("tester", "web client settings", () -> {
				// Stores the settings under the key derived from the user's ID, with one box named
				// chart sized 300 by 200.
				WebClientSessionSubModelRoot.current().getWebClientSettings().store(PersistentUserSettings.createPersistenceKey(user[0]),
						new PersistentUserSettings(tester, new PersistentHashMap<>(Map.of("chart", new PersistentSize(300, 200)))));
				return 0L;
			});
		});
		// Loading also runs inside a write access; the stored PersistentSize must come back as an
		// equal Size in the box-size map.
		TestServer.runLoggedIn(base, "tester", "secret", () -> TestServer.write("tester", "web client settings", () -> {
			assertEquals(Map.of("chart", new Size(300, 200)), WebClientSessionSubModelRoot.current().getWebClientSettings()
					.<PersistentUserSettings>load(PersistentUserSettings.createPersistenceKey(user[0])).getBoxSizes());
			return 0L;
		}));
	}

	/**
	 * Returns the object ID of the first member in the given category's list, for the order in
	 * which the members were sent.
	 */
	private static long first(ListMapDataModel members, SimpleCategories category) {
		return ((IdentifiableView) members.getList(category).get(0)).getObjectID();
	}

	/**
	 * Checks the book's caption flag, that its used libraries are exactly the library made, that
	 * it holds two script containers, and the library's closed flag.
	 */
	private static void assertKept(long[] made) throws Exception {
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		Map<String, Object> book = panels.readPanelData(made[0]);
		assertEquals(true, book.get("bookShowCaption"));
		assertEquals(List.of(made[1]), ((List<?>) book.get("bookUsedLibraries")).stream().map(view -> ((IdentifiableView) view).getObjectID()).toList());
		assertEquals(2, ((List<?>) book.get("publishScriptContainerList")).size());
		assertEquals(true, panels.readPanelData(made[1]).get("bookOrLibraryIsclosed"));
	}

	/**
	 * Creates a transaction category, a statistic model for it and a position on that model's
	 * root, then reads the position back after the restart.
	 */
	@Test
	void aStatisticTakesANewPositionOfItsRootsTypeAndReadsItBack(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			// the servlets the client's actions call, which the client offers only with FI-Basis
			ServletAccess.get(TransactionTypeServlet.class).createTransactionCategory(NameAndAttributes.valueOf(Name.valueOf("Anlagen")), false, 1,
					Symbol.ACCOUNT_ACCRUAL_YELLOW_16, Map.of());
			long category = find(DataModelAccess.get(TransactionTypeDataModelGenerator.class), "Anlagen").getObjectID();
			// The statistic uses the default configuration for the category just found and is
			// placed in Berichten und Analysieren.
			ServletAccess.get(FinancialPositionModelServlet.class).createStatisticModel(TransactionCategoryStatisticModelConfigContainer.getDefault(category),
					Name.valueOf("Anlagenspiegel"), true, Symbol.BULLET_BLUE_16, "AS", find(workspace(), "Berichten und Analysieren").getObjectID());
			// Neue Position on the root: the dialog's data gives the root's type, which the user can't change
			long root = statistic().getRoot().getObjectID();
			// Asks for the data of a new position on the root, as the dialog does, and expects the
			// root's fixed account type.
			Map<String, Object> panel = ServletAccess.get(PropertiesPanelServlet.class).readNewPositionData(root);
			assertEquals(false, panel.get("accountTypeEditable"));
			assertEquals(DefaultAccountType.CURRENCY_SALDO_PERIODIC_UPDATE, panel.get("accountType"));
			// Creates the position with the account type and debit-credit side taken from that
			// dialog data, and with expanded values shown.
			ServletAccess.get(FinancialPositionServlet.class).createStatisticPosition(root,
					new GeneralPositionInformationContainer((NameData) NameAndAttributes.valueOf(Name.valueOf("Zugänge")), Symbol.BULLET_BLUE_16, null),
					new DataTypeContainer((AccountType) panel.get("accountType"), (DebitCreditType) panel.get("debitCreditType")),
					Map.of(SummaKeys.DPSectionParams.PropertiesDPSection.SHOW_EXPANDED_VALUES, true), ParentPositionChangeProperties.getDefault());
			assertNotNull(find(statistic(), "Zugänge"));
		});
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			// After the restart the properties panel must report the same account type and the
			// flag as saved.
			Map<String, Object> position = ServletAccess.get(PropertiesPanelServlet.class).readPanelData(find(statistic(), "Zugänge").getObjectID());
			assertEquals(DefaultAccountType.CURRENCY_SALDO_PERIODIC_UPDATE, position.get("accountType"));
			assertEquals(true, position.get("showExpandedValues"));
		});
	}

	/**
	 * Resolves the Anlagenspiegel statistic by name on every call, so it works in both runs.
	 */
	private static TreeDataModel statistic() throws Exception {
		return DataModelAccess.get(StatisticsDataModelGenerator.class,
				new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class, find(workspace(), "Anlagenspiegel").getObjectID()));
	}

	/**
	 * The licence-filtered workspace tree, which every name lookup in these tests starts from.
	 */
	private static TreeDataModel workspace() {
		return DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
	}

	/**
	 * The Entwicklung tree, which the development tests create.
	 */
	private static TreeDataModel tree() throws Exception {
		return tree("Entwicklung");
	}

	/**
	 * Finds the named node in the workspace and loads the tree model for its object ID.
	 */
	private static TreeDataModel tree(String name) throws Exception {
		return DataModelAccess.get(TreeDMG.class, new ObjectDataModelGeneratorParameter(TreeDMG.class, find(workspace(), name).getObjectID()));
	}
}
