/*
 * Drives window-less DetailPanels against a running session to check the time level, script,
 * valuation level and placeholder panels end to end. Most panels are built the same way: a Context
 * holding the chosen tree node, a section controller, then explorerNodeChanged, after which
 * getCurrentDPSections holds the loaded models. Edits go through the panel state controller
 * (enterEditMode, set on a section model, then commitChanges or abortChanges), and results are
 * read back through the servlets. Three recursive helpers find a button by text, the print button
 * by tooltip, and the first tabbed pane, each depth-first and returning null when nothing matches.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPCommitListener;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.AbstractUIContext;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.platform_api.YouniversalAppsActorApi;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.sections.excel.reporting.ConstraintExplorerPanel;
import com.calnolio.summa.client.sections.script.controllers.ScriptDetailPanelController;
import com.calnolio.summa.client.sections.script.panels.DOMInformationPanel;
import com.calnolio.summa.client.sections.timelevel.TimeLevelDetailPanelController;
import com.calnolio.summa.client.sections.timelevel.dpsections.ActualTimeLevelDPSection;
import com.calnolio.summa.client.sections.timelevel.sectiongenerator.TimeLevelSectionGenerator;
import com.calnolio.summa.client.sections.valuationlevel.controllers.ValuationLevelDetailPanelController;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.datamodel.ScriptSectionDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ValuationLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.TimeLevelPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuationLevelPanelServlet;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;
import com.calnolio.summa.shared.delayedexecution.UpdateTimeLevelParameter;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;
import ln.imdb.util.LockingException;
import ln.ui_x.XWindow;

/**
 * The client against a server on a free port, headless: it logs in, reads the workspace tree and
 * opens the detail panel of the time level section for the actual time level.
 */
class SummaClientTest {

	@Test
	void logsInReadsTheTreeAndOpensTheTimeLevelSection(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			List<String> generators = new ArrayList<>();
			TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			// Walks the whole workspace tree and records the generator class of every node that
			// has a section class; the time level generator must be among them.
			collectGenerators(workspace.getRoot(), generators);
			assertTrue(generators.contains(TimeLevelSectionGenerator.class.getName()), generators.toString());

			// the client changes the actual time level's period through the panel servlet
			long actual = SummaKeys.Constants.TimeLevelStatus.ACTUAL_TIME_LEVEL_OID;
			TimeLevelPanelServlet servlet = ServletAccess.get(TimeLevelPanelServlet.class);
			NameData name = (NameData) servlet.readPanelData(actual).get("name");
			// January 2025 to December 2026, converted by LisaTimeLegacyUtil to the interval type
			// the update parameter takes.
			MonthRange range = new MonthRange(Month.create(2025, 1), Month.create(2026, 12));
			// The name read just before is passed back through getGlobalName, so this update
			// changes only the period.
			servlet.updateTimeLevel(new UpdateTimeLevelParameter(actual, name.getGlobalName(), false, null, Map.of(),
					LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval(range), false, false));

			// the section's detail panel for the time level chosen in its tree loads its data from the server
			TreeDataNode node = DimensionAccess.getInstance().getTimeLevel(actual);
			DetailPanel panel = new DetailPanel();
			panel.setDetailPanelContext(new Context(node, panel));
			panel.setDetailPanelController(new TimeLevelDetailPanelController());
			// Called directly on the test thread here, not through invokeAndWait.
			panel.explorerNodeChanged();
			DPSection section = panel.getCurrentDPSections().get(0);
			assertInstanceOf(ActualTimeLevelDPSection.class, section);
			// Equality with the range written above shows the panel data came from the server.
			assertEquals(range, section.getDPSectionModel().get("monthRange"));
			assertEquals(name, section.getDPSectionModel().get("name"));
			// saved by another client while the panel is shown: Bearbeiten shows, and Speichern keeps, what the server holds
			servlet.updateTimeLevel(new UpdateTimeLevelParameter(actual, Name.valueOf("Ist-Daten"), false, null, Map.of(),
					LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval(range), false, false));
			assertTrue(panel.getPanelStateController().enterEditMode());
			assertEquals("Ist-Daten", panel.getCurrentDPSections().get(0).getDPSectionModel().get("name").toString());
			assertTrue(panel.getPanelStateController().commitChanges());
			assertEquals("Ist-Daten", servlet.readPanelData(actual).get("name").toString());
			// panel data that can't be read is a LoadDataException for the caller, not an empty map
			TreeDataNode missing = new TreeDataNode(987654321L, name, TreeDataNode.class.getName(), URIPath.NIL);
			// The first argument is null; the failure is expected to surface as LoadDataException.
			assertThrows(LoadDataException.class, () -> SarahAccessBridge.getInstance().getPanelData(null, missing));

			// an actor call at the server's stage reaches the server's actor over the connection (no licence: no apps)
			YouniversalAppsActorApi apps = YouniversalAppsActorApi.of(YouniversalAppsActorApi.createActorAddress(
					SarahAccessBridge.getInstance().getModelKey().toString()).withRemoteStageAlias("LNFOS"));
			assertTrue(apps.appDetails().installedApps().value().isEmpty());
		}
	}

	@Test
	void bearbeitenOfAnObjectAnotherClientEditsSaysOnlyWhoEditsIt(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TreeDataNode node = DimensionAccess.getInstance().getTimeLevel(SummaKeys.Constants.TimeLevelStatus.ACTUAL_TIME_LEVEL_OID);
			DetailPanel first = new DetailPanel();
			first.setDetailPanelContext(new Context(node, first));
			first.setDetailPanelController(new TimeLevelDetailPanelController());
			first.explorerNodeChanged();
			// The first panel stays in edit mode for the rest of the test and is never committed
			// or aborted, so its lock is still held below.
			assertTrue(first.getPanelStateController().enterEditMode());
			// a second client: its Bearbeiten locks the panel's models, and the refusal is shown with its message
			URI base = URI.create("http://" + ServerSettings.HOST + ":" + System.getProperty("summa.server.port") + "/");
			// Logs in as "tester" with the given password, and connect takes the login result and
			// an empty argument array.
			SummaClient.connect(base, SummaClient.login(base, "tester", "secret".toCharArray()), new String[0]);
			DetailPanel second = new DetailPanel();
			second.setDetailPanelContext(new Context(node, second));
			second.setDetailPanelController(new TimeLevelDetailPanelController());
			second.explorerNodeChanged();
			// lockPanelData is called directly on the second panel's model, not through
			// enterEditMode, so the exception itself can be caught and checked.
			LockingException refused = assertThrows(LockingException.class,
					() -> second.getCurrentDPSections().get(0).getDPSectionModel().lockPanelData());
			// The expected message names the node and the user holding the lock.
			assertEquals("'" + node.getName() + "' wird gerade von tester bearbeitet.", refused.getMessage());
		}
	}

	@Test
	void abbrechenKeepsTheChosenTab(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			DetailPanel panel = scriptPanel("Leer");
			// Beschreibung chosen; the script's own tab shows only while its script loads
			chosenTab(panel).setSelectedIndex(chosenTab(panel).indexOfTab("Beschreibung"));
			assertTrue(panel.getPanelStateController().enterEditMode());
			assertTrue(panel.getPanelStateController().abortChanges());
			// chosenTab searches again after abortChanges, so the assertion reads whatever pane
			// the panel holds now.
			assertEquals("Beschreibung", chosenTab(panel).getTitleAt(chosenTab(panel).getSelectedIndex()));
		}
	}

	@Test
	void anEmptyScriptsNameAndDescriptionAreSavedInItsPanel(@TempDir Path data) throws Exception {
		// Declared outside both sessions so the script's id outlives the first one.
		long script;
		try (TestSession session = TestSession.start(data)) {
			DetailPanel panel = scriptPanel("Leer");
			assertTrue(panel.getPanelStateController().enterEditMode());
			DPSectionModel model = panel.getCurrentDPSections().get(0).getDPSectionModel();
			// The id is taken from the model's "oid" entry while the first session is still open.
			script = (Long) model.get("oid");
			model.set("name", Name.valueOf("Kasse"));
			model.set("descriptionMediaDocument", MediaDocument.fromString("Liest die Kassenbuchungen.", false));
			assertTrue(panel.getPanelStateController().commitChanges());
		}
		// A second session on the same directory: the values must come from what the first session
		// stored there.
		try (TestSession session = TestSession.start(data)) {
			Map<String, Object> saved = ServletAccess.get(PanelDataServlet.class).readPanelData(script);
			assertEquals("Kasse", saved.get("name").toString());
			assertEquals("Liest die Kassenbuchungen.", ((MediaDocument) saved.get("descriptionMediaDocument")).getText());
		}
	}

	/** An empty script's Informationen (the panel its link shows) read its compatibility and password protection. */
	@Test
	void anEmptyScriptsInformationenShowItsCompatibilityAndPassword(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			DPSectionModel model = scriptPanel("Leer").getCurrentDPSections().get(0).getDPSectionModel();
			List<String> shown = new ArrayList<>();
			// The DOMInformationPanel is built on the event dispatch thread from the script's
			// section model and four of its keys, and every JLabel's text is collected in
			// component order.
			SwingUtilities.invokeAndWait(() -> JournalEntryPanelsTest.components(new DOMInformationPanel(UIText.DE("Allgemein"), "leastAvailableVersion",
					"lastUpdate", "checkSum", "passwordConfiguration", model), JLabel.class).forEach(label -> shown.add(label.getText())));
			// Kompatibilität: the empty script document's version; Kennwortschutz: Nein
			assertEquals(List.of("8.0", "Nein"), List.of(shown.get(1), shown.get(7)));
		}
	}

	@Test
	void thePlaceholdersPrintButtonTakesCtrlPOnlyWhileItHasTheFocus() {
		// No session is opened; the panel gets a Context without node or panel, and a null second
		// argument.
		ConstraintExplorerPanel placeholders = new ConstraintExplorerPanel(new Context(null, null), null);
		AbstractButton print = printButton(placeholders);
		// The PRINT keystroke is bound only in the focused input map, to the action key
		// "accelerator", and the window-wide map has no entry for it.
		assertEquals("accelerator", print.getInputMap(JComponent.WHEN_FOCUSED).get(LNKeyStroke.PRINT.getKeyStroke()));
		assertEquals(null, print.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(LNKeyStroke.PRINT.getKeyStroke()));
	}

	/** With planned actions allowed (Länger dauernde Aktionen), a time level's Speichern, where nobody is asked, runs at once. */
	@Test
	void aTimeLevelsSpeichernNobodyChoseToPlanRunsAtOnce(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// Turns on delayedExecutionEnabled on object 3807 before the panel opens; the rest is
			// an ordinary time level rename.
			ServletAccess.get(PanelDataServlet.class).updateByPanelData(3807L, Map.of("delayedExecutionEnabled", true));
			long actual = SummaKeys.Constants.TimeLevelStatus.ACTUAL_TIME_LEVEL_OID;
			DetailPanel panel = new DetailPanel();
			panel.setDetailPanelContext(new Context(DimensionAccess.getInstance().getTimeLevel(actual), panel));
			panel.setDetailPanelController(new TimeLevelDetailPanelController());
			panel.explorerNodeChanged();
			assertTrue(panel.getPanelStateController().enterEditMode());
			// The name is given as UIName.DE, and the read-back compares its string form.
			panel.getCurrentDPSections().get(0).getDPSectionModel().set("name", UIName.DE("Ist-Werte"));
			assertTrue(panel.getPanelStateController().commitChanges());
			assertEquals("Ist-Werte", ServletAccess.get(TimeLevelPanelServlet.class).readPanelData(actual).get("name").toString());
		}
	}

	/** Bewertungsebenen › a new DEFAULT_DELTA level › Bearbeiten: ticking the import box makes the lock box usable at once. */
	@Test
	void theLockBoxIsUsableAsSoonAsTheImportBoxIsTicked(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// Creates the valuation level "IFRS" with DEFAULT_DELTA and 1127 as last argument, so
			// the tree lookup below can find it by name.
			ServletAccess.get(ValuationLevelPanelServlet.class).createValuationLevelDelta((NameData) UIName.DE("IFRS"), false,
					ValuationLevelDeltaType.DEFAULT_DELTA, Map.of(), 1127L);
			DetailPanel panel = new DetailPanel();
			// The lookup is limited to ValuationLevelTreeDataNode, so a node of another type named
			// "IFRS" would not match.
			panel.setDetailPanelContext(new Context(TestServer.find(DataModelAccess.get(ValuationLevelDataModelGenerator.class), "IFRS",
					ValuationLevelTreeDataNode.class), panel));
			panel.setDetailPanelController(new ValuationLevelDetailPanelController());
			panel.explorerNodeChanged();
			panel.sectionSelected();
			assertTrue(panel.getPanelStateController().enterEditMode());
			AbstractButton lock = button(panel, "Bewertungsebene für andere Buchungen sperren");
			// Before the import box is clicked, the lock box is not usable; Usable is checked, not
			// Swing's isEnabled.
			assertFalse(((Usable) lock).isUsable());
			// doClick fires the box's listeners on this thread before returning, so the next line
			// sees their result without waiting.
			button(panel, "Datenimporte werden standardmäßig in dieser Bewertungsebene gespeichert").doClick();
			assertTrue(((Usable) lock).isUsable());
		}
	}

	/**
	 * Depth-first: an AbstractButton with exactly this text is returned, and any other container,
	 * a non-matching button included, is searched in turn. The first hit wins and null means none.
	 * For panel > JPanel > JCheckBox "Sperren", a search for "Sperren" descends into the JPanel
	 * and returns the checkbox.
	 */
	private static AbstractButton button(java.awt.Container container, String text) {
		for (java.awt.Component child : container.getComponents()) {
			AbstractButton found = child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())
					? (AbstractButton) child : child instanceof java.awt.Container ? button((java.awt.Container) child, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Same search as button, but matching the tooltip "Drucken" in place of the text.
	 */
	private static AbstractButton printButton(java.awt.Container container) {
		for (java.awt.Component child : container.getComponents()) {
			AbstractButton found = child instanceof AbstractButton && "Drucken".equals(((AbstractButton) child).getToolTipText())
					? (AbstractButton) child : child instanceof java.awt.Container ? printButton((java.awt.Container) child) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The panel of a new empty script (Neu › Skript without a file) chosen in the open script tree. */
	private static DetailPanel scriptPanel(String name) throws Exception {
		// The script tree's root; the new script is read back as its child 0, so the tree must
		// hold no script before this call.
		TreeDataNode root = ((TreeDataModel) DataModelAccess.get(ScriptSectionDataModelGenerator.class)).getRoot();
		// Created under the root with the given name and a null third argument.
		ServletAccess.get(ScriptNodeServlet.class).createScriptNode(Name.valueOf(name), root.getObjectID(), null);
		// An empty runnable makes invokeAndWait return only after every event already queued on
		// the event dispatch thread has run, before the child is read.
		SwingUtilities.invokeAndWait(() -> { });
		DetailPanel panel = new DetailPanel();
		panel.setDetailPanelContext(new Context(root.getChild(0), panel));
		panel.setDetailPanelController(new ScriptDetailPanelController());
		panel.explorerNodeChanged();
		return panel;
	}

	/**
	 * Returns the first JTabbedPane found depth-first without searching inside it, or null when
	 * there is none.
	 */
	private static JTabbedPane chosenTab(java.awt.Container container) {
		for (java.awt.Component child : container.getComponents()) {
			JTabbedPane found = child instanceof JTabbedPane ? (JTabbedPane) child
					: child instanceof java.awt.Container ? chosenTab((java.awt.Container) child) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Pre-order walk over all children; a node adds its generator class name only when it is a
	 * workspace element with a section class.
	 */
	private static void collectGenerators(TreeDataNode node, List<String> generators) {
		if (node instanceof WorkspaceElementTreeDataNode && ((WorkspaceElementTreeDataNode) node).getSectionClass() != null) {
			generators.add(((WorkspaceElementTreeDataNode) node).getSectionClass().getGeneratorClassName());
		}
		for (TreeDataNode child : node.getChildren()) {
			collectGenerators(child, generators);
		}
	}

	/** The detail panel's context without a window: the node chosen in the section's tree. */
	static class Context extends AbstractUIContext implements DetailPanelContext<TreeDataNode> {

		/**
		 * Returned as the current explorer node; null in the print button test.
		 */
		private final TreeDataNode node;
		/**
		 * The panel that refresh, commit and listener calls are passed on to.
		 */
		private final DetailPanel panel;
		/**
		 * One view config per context, returned by getAppFrameViewConfig.
		 */
		private final AppFrameViewConfig viewConfig = new ClarkAppFrameViewConfigImpl();

		Context(TreeDataNode node, DetailPanel panel) {
			this.node = node;
			this.panel = panel;
		}

		@Override
		public TreeDataNode getCurrentExplorerNode() {
			return node;
		}

		@Override
		public DetailPanel getDetailPanel() {
			return panel;
		}

		@Override
		public void refreshDetailPanel() {
			panel.refreshDetailPanel();
		}

		@Override
		public List getCurrentDPSections() {
			return panel.getCurrentDPSections();
		}

		/**
		 * Ignored: this context does not track which section is current.
		 */
		@Override
		public void setCurrentDPSection(DPSection dpSection) {
		}

		@Override
		public void commitChanges() {
			// The boolean result of commitChanges is dropped, since this method returns void.
			panel.getPanelStateController().commitChanges();
		}

		@Override
		public void addDPCommitListener(DPCommitListener listener) {
			panel.getPanelStateController().addDPCommitListener(listener);
		}

		@Override
		public void removeDPCommitListener(DPCommitListener listener) {
			panel.getPanelStateController().removeDPCommitListener(listener);
		}

		/** A container without a window whose UI context is this one. */
		@Override
		public UIContainer getUiContainer() {
			// A new proxy on each call: getUIContext returns this context and every other method
			// returns null, so only methods with object or void results can be called on it, as a
			// null for a primitive result makes the proxy throw.
			return (UIContainer) java.lang.reflect.Proxy.newProxyInstance(UIContainer.class.getClassLoader(), new Class<?>[] {UIContainer.class},
					(proxy, method, args) -> method.getName().equals("getUIContext") ? this : null);
		}

		@Override
		public XWindow getXWindow() {
			// No window: every caller gets null.
			return null;
		}

		/** The view settings of a run, as the client's window has them. */
		@Override
		public AppFrameViewConfig getAppFrameViewConfig() {
			return viewConfig;
		}
	}
}
