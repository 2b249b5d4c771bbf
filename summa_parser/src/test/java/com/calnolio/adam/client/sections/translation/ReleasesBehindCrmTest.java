/*
 * Drives the translation section and its servlet inside a TestSession kept in a temporary folder,
 * which is closed at the end of each test. Each test creates the models, names releases through
 * ReleasesListEditorModel and sends them with updateReleaseKeys, then reads source strings in
 * under a release with updateSourceCodeStrings. readIn sets up two releases holding three texts,
 * and open builds and selects the section on the event thread. The tests check the table header,
 * filtering, reports, the resource bundle download, the deviant German text tab and regular
 * expression search. Swing work runs through invokeAndWait, and an empty invokeAndWait afterwards
 * lets queued events finish before anything is asserted.
 */
package com.calnolio.adam.client.sections.translation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipInputStream;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.adam.shared.CreateResourceBundleResult;
import com.calnolio.adam.shared.ReleaseAssociation;
import com.calnolio.adam.shared.SourceCodeStringContainer;
import com.calnolio.adam.shared.SourceCodeStringDataItemContainer;
import com.calnolio.adam.shared.TranslationFilterType;
import com.calnolio.adam.shared.communication.servlet.imdb.SourceCodeStringServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfig;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.doc.editor.MediaDocumentHTML;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.start.TestSession;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.servlet.imdb.FileTransmissionServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;
import com.calnolio.summa.client.viewconfig.TranslationViewConfig;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.translation.ProjectBuild;
import com.calnolio.translation.SourceCodeOccurrence;

/**
 * Internationalisierung behind the CRM check, on a model holding the adam sub models as the model makes them under
 * CRM: "Releases verwalten" names a release, and "Originaltexte einlesen" reads source texts in under it.
 */
class ReleasesBehindCrmTest {

	@Test
	void aReleaseIsNamedAndSourceTextsAreReadInUnderIt(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.createAdamModels("tester");
			// the dialog's editor offers the feature releases of the simple categories
			List<ReleaseAssociation> releases = new ArrayList<>(TranslationManager.getInstance().readReleaseAssociations());
			// The editor model is given the releases list itself. The assertion below relies on
			// the inserted release having reached that list before the list is sent.
			new ReleasesListEditorModel(releases).insertRow(0, "CalnoLio 12");
			SourceCodeStringServlet servlet = ServletAccess.get(SourceCodeStringServlet.class);
			servlet.updateReleaseKeys(releases);
			// The key list holds exactly the one release just named.
			assertEquals(List.of("CalnoLio 12"), TranslationManager.getInstance().readReleaseKeys());

			// the strings a source folder holds, sent as the import dialog sends them, with the release as branch
			servlet.updateSourceCodeStrings("CalnoLio 12", ProjectBuild.ofToday("12.0.1"),
					Set.of(new SourceCodeOccurrence("Guten Morgen", "com.example.Greeting:3")));
			// The map goes from original text to the releases it was read in under.
			assertEquals(Set.of("CalnoLio 12"), servlet.readSupportedReleasesAndModulesMap().get("Guten Morgen"));
		}
	}

	@Test
	void theListsHeaderNamesItsColumnsAndLanguagesAndFilterOkFiltersItAtOnce(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			readIn();
			ClarkAppFrameViewConfigImpl viewConfig = new ClarkAppFrameViewConfigImpl();
			TranslationSection section = open(viewConfig);
			JTable table = table(section.getExplorer().getTreeTable());
			// Column names may carry HTML markup; the regex strips every tag before comparing.
			assertEquals("Originaltext", table.getColumnName(0).replaceAll("<[^>]*>", ""));
			assertEquals("Vorkommen", table.getColumnName(1).replaceAll("<[^>]*>", ""));
			// Once its tags are removed, the third label reads as the language name directly
			// followed by the translation word.
			assertEquals("Deutsch (Deutschland)\u00dcbersetzung", table.getColumnName(2).replaceAll("<[^>]*>", ""));
			// both lines readable: the header is higher than one line of its labels
			int oneLine = table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, "Originaltext", false, false, -1, 0)
					.getPreferredSize().height;
			assertTrue(table.getTableHeader().getPreferredSize().height > oneLine * 3 / 2);
			// the narrow occurrence column is as wide as its title
			assertTrue(table.getColumnModel().getColumn(1).getPreferredWidth() >= table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table,
					table.getColumnName(1), false, false, -1, 1).getPreferredSize().width);
			// The three rows are the three texts readIn puts under both releases.
			assertEquals(3, section.getExplorer().getTreeTable().getRowCount());

			// Filter › OK: the section's config changed in place and set back, as the filter dialog's result is applied
			SwingUtilities.invokeAndWait(() -> {
				// The config is taken, changed and set back within one event-thread task, the same
				// way the filter dialog applies its result.
				TranslationViewConfig config = viewConfig.getTranslationViewConfig();
				// Only the release "Lager" is kept, and readIn gives it a single text.
				config.setFilterReleaseKeys(List.of("Lager"));
				viewConfig.setTranslationViewConfig(config);
			});
			// This empty task runs after any events that the config change queued, so the row
			// count below sees the filtered table.
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals(1, section.getExplorer().getTreeTable().getRowCount());
		}
	}

	@Test
	void theMissingTranslationsShowTheirChapterAlsoWhileTheReleaseRadioSwitches(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			readIn();
			// One statistics snapshot serves both report builds.
			TranslationStatistics statistics = TranslationManager.getInstance().createSnapshot();
			String chosen = MediaDocumentHTML.toHTML(ResourceBranchReportBuilder.getInstance().buildReport(new TranslationFilter.DefaultTranslationFilter(
					Set.of("CalnoLio 21"), Set.of(), Set.of(), UILocale.English_US), statistics, TranslationFilterType.ALL));
			// The entity &#32; is an encoded space in the HTML output; the heading must be
			// followed directly by the chosen release's paragraph.
			assertTrue(chosen.contains("Fehlende \u00dcbersetzungen (alle)</h2><p>Release&#32;CalnoLio&#32;21:"), chosen);
			// between the old radio's deselection and the new one's selection no release is chosen
			String switching = MediaDocumentHTML.toHTML(ResourceBranchReportBuilder.getInstance().buildReport(new TranslationFilter.DefaultTranslationFilter(
					Collections.singleton(null), Set.of(), Set.of(), UILocale.English_US), statistics, TranslationFilterType.ALL));
			// A filter set holding a single null stands for "no release chosen"; the report must
			// still build and count zero.
			assertTrue(switching.contains("Gesamt:&#32;0"), switching);
		}
	}

	@Test
	void theResourceBundleIsOfferedForDownloadWithTheTranslationsTyped(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			readIn();
			SourceCodeStringServlet servlet = ServletAccess.get(SourceCodeStringServlet.class);
			// An English translation is typed for "Gute Nacht" before the bundle is requested.
			servlet.updateDataItems(List.of(new SourceCodeStringDataItemContainer("Gute Nacht", UILocale.English_US.getKey(), "Good night")));
			CreateResourceBundleResult result = servlet.readResourceBundleResult("CalnoLio 21", (byte) 1);
			// The zip's bytes are fetched through the file key that the bundle result carries.
			byte[] zip = ServletAccess.get(FileTransmissionServlet.class).readDownload(result.getFileKey());
			try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
				// The first zip entry is named after the English locale.
				assertEquals("en_US.properties", in.getNextEntry().getName());
				// Properties files escape spaces in keys with a backslash, so the key "Gute Nacht"
				// is written as "Gute\ Nacht". The bytes are read as ISO-8859-1, the encoding of
				// properties files.
				assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("Gute\\ Nacht=Good night"));
			}
		}
	}

	@Test
	void aDeviatingGermanTextIsTypedInItsTabAndKeptWithTheCorrectionInTheSource(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			readIn();
			TranslationSection section = open(new ClarkAppFrameViewConfigImpl());
			Explorer explorer = section.getExplorer();
			Object row = null;
			// Scans the top-level rows for the one whose original text is "Speichern". The last
			// match wins, and row stays null if there is none.
			for (int i = 0; i < explorer.getViewModel().getChildCount(explorer.getViewModel().getRoot()); i++) {
				Object child = explorer.getViewModel().getChild(explorer.getViewModel().getRoot(), i);
				row = "Speichern".equals(((SourceCodeStringContainer) child).getOriginalText()) ? child : row;
			}
			// Copied to a final variable so the lambda below can use it.
			Object speichern = row;
			SwingUtilities.invokeAndWait(() -> explorer.setCurrentExplorerNode(explorer.getTreePath(speichern), 0));
			DetailPanel panel = section.getDetailPanel();
			// Edit mode must be entered before model changes can be committed.
			assertTrue(panel.getPanelStateController().enterEditMode());
			DPSectionModel model = panel.getCurrentDPSections().get(0).getDPSectionModel();
			// The tab manager is a private field of the section, so it is read by reflection.
			java.lang.reflect.Field tabs = SourceCodeStringDPSection.class.getDeclaredField("tabManager");
			tabs.setAccessible(true);
			// "Abweichender deutscher Text" ticked: its German tab comes to the front with the original text to change
			SwingUtilities.invokeAndWait(() -> model.set("DeviantGermanText", true));
			DeviantTextTab german = (DeviantTextTab) ((DPSectionTabManager) tabs.get(panel.getCurrentDPSections().get(0))).getSelectedTab();
			// The selected tab must be the German one, with the German value starting as the
			// original text.
			assertEquals(List.of(UILocale.German.getKey(), "Speichern"), List.of(german.getLocaleKey(), model.get(UILocale.German.getKey())));
			model.set(UILocale.German.getKey(), "Sichern");
			model.set("ApplyToSourceCode", true);
			assertTrue(panel.getPanelStateController().commitChanges());
			SourceCodeStringContainer saved = ServletAccess.get(SourceCodeStringServlet.class).readSourceCodeStringContainer("Speichern");
			// The saved container is read back from the servlet, so both flags must have been
			// persisted.
			assertTrue(saved.hasDeviantGermanText() && saved.isApplyDeviantTextToSourceCode());
			// unticked while the English tab is in front: the German text goes with it, so the flag stays off
			assertTrue(panel.getPanelStateController().enterEditMode());
			DPSectionModel again = panel.getCurrentDPSections().get(0).getDPSectionModel();
			// Tab index 1 is brought to the front before the flag is unticked.
			SwingUtilities.invokeAndWait(() -> ((DPSectionTabManager) get(tabs, panel)).setSelectedTab(1));
			SwingUtilities.invokeAndWait(() -> again.set("DeviantGermanText", false));
			assertTrue(panel.getPanelStateController().commitChanges());
			// After the untick is committed, the deviant German text no longer survives the save.
			assertTrue(!ServletAccess.get(SourceCodeStringServlet.class).readSourceCodeStringContainer("Speichern").hasDeviantGermanText());
		}
	}

	@Test
	void theSearchWithAnIncompleteRegularExpressionFindsNothingAndTheCompletedOneFindsItsText(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			readIn();
			TranslationSearchProvider search = new TranslationSearchProvider(open(new ClarkAppFrameViewConfigImpl()));
			// "Regulärer Ausdruck" ticked in the search field's menu, then the expression typed and Enter pressed
			search.getSearchInOptions().get(2).setOption(true);
			// "Gute (" leaves a group unclosed; the search must return null rather than throw.
			assertNull(search.search("Gute (", SearchContext.SearchDirection.NEW));
			// Once the group is closed, the expression matches "Gute Nacht".
			assertNotNull(search.search("Gute (Nacht)", SearchContext.SearchDirection.NEW));
		}
	}

	/**
	 * Wraps the reflective read so that a lambda can use it without a checked exception. An
	 * IllegalAccessException becomes an AssertionError, which fails the test.
	 */
	private static Object get(java.lang.reflect.Field field, DetailPanel panel) {
		try {
			return field.get(panel.getCurrentDPSections().get(0));
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	void theExportOfMissingTranslationsWritesWhatItsReportCounts(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			readIn();
			// Marking "Speichern" as not needing translation leaves only "Gute Nacht" of the
			// release missing in English.
			ServletAccess.get(SourceCodeStringServlet.class).updateTranslationNecessary("Speichern", false);
			// "nur fehlende Übersetzungen" of the release into English
			record Export(Set<String> getReleaseKeys, Set<String> getModules, Set<IdentifiableView> getHelpTopicRoots, List<UILocale> getLanguages,
					boolean onlyEmptyTranslations, boolean onlyApprovedHelpTopics, TranslationFilterType getFilterType) implements TranslationFilterSpec {
			}
			// The record supplies TranslationFilterSpec through its accessor names;
			// onlyEmptyTranslations is true and onlyApprovedHelpTopics is false.
			Export export = new Export(Set.of("CalnoLio 21"), Set.of(), Set.of(), List.of(UILocale.English_US), true, false, TranslationFilterType.ALL);
			String report = MediaDocumentHTML.toHTML(ResourceBranchReportBuilder.getInstance().createReport(export,
					TranslationManager.getInstance().createSnapshot(), export.getFilterType()));
			// The report counts the one text still untranslated.
			assertTrue(report.contains("Gesamt:&#32;1"), report);
			// The filter must agree with the report. The texts are joined with ", ", so a single
			// match gives "Gute Nacht" and no match gives "".
			assertEquals("Gute Nacht", TranslationManager.getInstance().filterContainers(export).stream().map(SourceCodeStringContainer::getOriginalText)
					.reduce((a, b) -> a + ", " + b).orElse(""));
		}
	}

	/** Two releases named in the dialog's editor, and texts read in under each. */
	private static void readIn() throws Exception {
		TestServer.createAdamModels("tester");
		List<ReleaseAssociation> releases = new ArrayList<>(TranslationManager.getInstance().readReleaseAssociations());
		// Each release is inserted at position 0 of the same list, which both models are given.
		new ReleasesListEditorModel(releases).insertRow(0, "CalnoLio 21");
		new ReleasesListEditorModel(releases).insertRow(0, "Lager");
		SourceCodeStringServlet servlet = ServletAccess.get(SourceCodeStringServlet.class);
		servlet.updateReleaseKeys(releases);
		// This release gets two texts and "Lager" gets one, three in all, matching the row counts
		// the tests expect.
		servlet.updateSourceCodeStrings("CalnoLio 21", ProjectBuild.ofToday("21.0.1"), Set.of(new SourceCodeOccurrence("Gute Nacht", "com.example.Greeting:3"),
				new SourceCodeOccurrence("Speichern", "com.example.Greeting:4")));
		servlet.updateSourceCodeStrings("Lager", ProjectBuild.ofToday("1.0.1"), Set.of(new SourceCodeOccurrence("Lagerort", "com.example.Lager:3")));
	}

	/** The Internationalisierung section, built and selected on the event thread as the client does. */
	private static TranslationSection open(ClarkAppFrameViewConfigImpl viewConfig) throws Exception {
		// A UIController with a no-op store callback is installed before any section is built.
		UIController.install(new UIController(new UserViewConfig(), stored -> { }));
		List<TreeDataNode> nodes = new ArrayList<>(List.of(((TreeDataModel) DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class)).getRoot()));
		// Breadth-first search of the workspace tree: the head is removed and its children are
		// appended until the head is named "Internationalisierung". If no node has that name,
		// nodes.get(0) fails on the emptied list.
		while (!nodes.get(0).getName().toString().equals("Internationalisierung")) {
			nodes.addAll(nodes.remove(0).getChildren());
		}
		// A one-element array carries the section out of the event-thread lambda.
		TranslationSection[] section = new TranslationSection[1];
		SwingUtilities.invokeAndWait(() -> {
			section[0] = (TranslationSection) new TranslationSection.Generator().generate(new SectionGeneratorConfig(null, null, viewConfig),
					((WorkspaceElementTreeDataNode) nodes.get(0)).getSectionClass());
			// selected() is called the way it is when the user selects the section.
			section[0].selected();
		});
		// Lets the events queued by building and selecting the section finish before the section
		// is returned.
		SwingUtilities.invokeAndWait(() -> { });
		return section[0];
	}

	/** The table in which the tree table shows its rows and header. */
	private static JTable table(Container container) {
		for (Component component : container.getComponents()) {
			// Depth-first search that returns the first JTable found at any depth of nesting.
			JTable table = component instanceof JTable ? (JTable) component : component instanceof Container ? table((Container) component) : null;
			if (table != null) {
				return table;
			}
		}
		// No JTable anywhere below the container gives null.
		return null;
	}
}
