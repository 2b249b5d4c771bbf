/*
 * Starts a server and headless client per test with TestSession and drives client pieces without
 * any window: the web client's login URL, the state buttons, navigation by internal URL into
 * time-level, currency and tree sections, full-text search, language and number formats across
 * logins, and the user and group administration panels. Private members are reached by reflection
 * where the UI offers no other way. The nested Container stands in for the application frame,
 * being its own UI context and handing out the SectionManager given to it. Sections are opened by
 * a section opener installed on that manager, which generates the section for the key that find
 * locates in the workspace tree. Tests that restart open a second TestSession on the same data
 * directory, so only what the server stored carries over.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.locale.UIDateFormat;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.locale.uilangueandformatting.ChangeUILanguageAndFormattingAction;
import com.calnolio.lisa.locale.uilangueandformatting.UIDateFormatChooserRow;
import com.calnolio.lisa.locale.uilangueandformatting.UINegativeNumberFormatChooserRow;
import com.calnolio.lisa.locale.uilangueandformatting.UINumberFormatChooserRow;
import com.calnolio.lisa.panelwidgets.DefaultExplorerDetailSectionDialogCreator;
import com.calnolio.lisa.security.PasswordCoder;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.listeditor.ListEditorModel;
import com.calnolio.permission.PermissionStore;
import com.calnolio.lisa.ui.AbstractUIContext;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.field.datafield.DataField;
import com.calnolio.lisa.widgets.selectionsearch.DefaultSearchResult;
import com.calnolio.lisa.widgets.selectionsearch.Fields;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.client.misc.SectionGenerators;
import com.calnolio.sarah.client.search.FullTextSearchEngine;
import com.calnolio.sarah.client.user.UserPopupController;
import com.calnolio.sarah.client.user.UserRoleChooser;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.datamodel.StateDataModelGenerator;
import com.calnolio.sarah.shared.communication.datamodel.UserDataModelGenerator;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.sarah.shared.state.StateTypeInterface;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.SummaClientFrameServiceImpl;
import com.calnolio.summa.client.misc.SummaExtrasMenuController;
import com.calnolio.summa.client.misc.WebClientLoginPageURIBuilder;
import com.calnolio.summa.client.misc.state.SummaStateViewComponent;
import com.calnolio.summa.client.sections.timelevel.sectiongenerator.TimeLevelSectionGenerator;
import com.calnolio.summa.client.sections.user.UserGroupGeneralDPSection;
import com.calnolio.summa.client.sections.user.UserSectionGenerator;
import com.calnolio.summa.client.sections.user.permissions.eventsource.PermissionChangesPanel;
import com.calnolio.summa.client.fi.fi_currency2.gui.workspace.sectiongenerator.Currency2SectionGenerator;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.StateType;
import com.calnolio.user.database.model.User;
import com.calnolio.user.shared.datamodel.role.RoleStore;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.num.Decimal2;
import ln.base_data.text.Name;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.UTC;
import ln.base_locale.UINegativeNumberFormat;
import ln.base_locale.UINumberFormat;
import ln.ui_x.XWindow;

/** The client's Extras menu, full-text search and state buttons, headless against a server on a free port. */
class ExtrasMenuClientTest {

	@Test
	void theWebClientsUrlIsBuiltFromTheServerAddress(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// The port comes from the system property the session sets; the expected URL is the
			// loopback address with that port.
			String server = System.getProperty("summa.server.port");
			assertEquals("http://127.0.0.1:" + server + "/login#summa", WebClientLoginPageURIBuilder.build());
		}
	}

	@Test
	void eachStateButtonIsAStateTheModelShows(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// States the model holds; only these become expected button labels.
			MapDataModel<StateTypeInterface, TreeDataNode> states = DataModelAccess.get(StateDataModelGenerator.class);
			List<String> shown = new ArrayList<>();
			for (StateTypeInterface stateType : StateType.getSarahAndSummaStates()) {
				// States missing from the model are skipped, so the expected list is the model's
				// subset in getSarahAndSummaStates order.
				if (states.get(stateType) != null) {
					// Passed through display formatting so it compares with the buttons' text.
					shown.add(DisplayDataFormatContextManager.toDisplayString(stateType.getFolderName()));
				}
			}
			// addNotify is called by hand since no window adds the component; the buttons are read
			// only after it.
			SummaStateViewComponent buttons = new SummaStateViewComponent(null);
			buttons.addNotify();
			List<String> texts = new ArrayList<>();
			for (Component button : buttons.getComponents()) {
				// Each child is cast to JButton; any other component type fails the test with
				// ClassCastException.
				texts.add(((JButton) button).getText());
			}
			// the planning time levels' states need a licence, so the model shows them not
			assertEquals(shown, texts);
			// The count is pinned besides the equality, so a model offering a different number of
			// states also fails.
			assertEquals(5, texts.size());
		}
	}

	@Test
	void goingToTheUrlOfTheActualTimeLevelSelectsItInItsSection(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// Object 1201 is the actual time level; the point is loaded from its internal URL
			// before any section exists.
			NavigationPoint point = SarahAccessBridge.getInstance().loadNavigationPoint(null, "lnfc://?oid=1201");
			SectionManager sections = new SectionManager();
			UIContainer container = new Container(sections);
			// the section is opened as the frame opens the section of a workspace node
			TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			// The time-level section class is found first, to compare its key after navigation.
			SectionClass timeLevels = find(workspace.getRoot(), "timeLevelSection_");
			// One-element array so the lambda can hand out the generated section; captured locals
			// must be effectively final.
			DefaultExplorerDetailSection[] section = new DefaultExplorerDetailSection[1];
			// The opener reports false if generation throws and true after the section is made
			// current; navigation sees only that result.
			sections.setSectionOpener(key -> {
				try {
					section[0] = (DefaultExplorerDetailSection) new TimeLevelSectionGenerator()
							.generate(new SectionGeneratorConfig(null, container, null), find(workspace.getRoot(), key));
				} catch (Exception e) {
					return false;
				}
				sections.setCurrentSection(section[0]);
				return true;
			});
			List<String> outcome = new ArrayList<>();
			// recording collects the navigation's outcome; exactly one entry, "shown", is
			// expected.
			point.navigateIn(container.getUIContext(), TestSession.recording(outcome));
			assertEquals(List.of("shown"), outcome);
			assertEquals(timeLevels.getKey(), sections.getCurrentSection().getKey());
			// The section's explorer must have moved to object 1201 itself, not only opened the
			// section.
			assertEquals(1201L, ((TreeDataNode) section[0].getExplorer().getCurrentExplorerNode()).getObjectID());
		}
	}

	/** A currency's links (a display currency's "Bezug auf", a transaction currency's "Anzeigewährung") open the other one in the currency section. */
	@Test
	void aCurrencysLinkOpensTheOtherCurrencyInTheCurrencySection(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			SectionManager sections = new SectionManager();
			UIContainer container = new Container(sections);
			TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			DefaultExplorerDetailSection[] section = new DefaultExplorerDetailSection[1];
			sections.setSectionOpener(key -> {
				try {
					section[0] = (DefaultExplorerDetailSection) new Currency2SectionGenerator()
							.generate(new SectionGeneratorConfig(null, container, null), find(workspace.getRoot(), key));
				} catch (Exception e) {
					return false;
				}
				sections.setCurrentSection(section[0]);
				return true;
			});
			// Both the display currency and the euro itself are navigated to; each must land in
			// the currency section on its own node.
			for (long currency : new long[] {model.euro().getDisplayCurrencyOID(), model.euro().getObjectID()}) {
				NavigationPoint point = SarahAccessBridge.getInstance().loadNavigationPoint(null, InternalURL.create(currency).toString());
				List<String> outcome = new ArrayList<>();
				// Run on the event thread, where the currency section's explorer is changed.
				SwingUtilities.invokeAndWait(() -> point.navigateIn(container.getUIContext(), TestSession.recording(outcome)));
				assertEquals(List.of("shown"), outcome);
				assertEquals("currency2Section_", sections.getCurrentSection().getKey());
				assertEquals(currency, ((TreeDataNode) section[0].getExplorer().getCurrentExplorerNode()).getObjectID());
			}
		}
	}

	@Test
	void theFramesSearchFindsANodeAndShowsItInItsTree(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			long tree = WorkspaceTreeNodeKindsTest.createTree("Berichte");
			long root = WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getObjectID();
			// A folder node named so that the full-text search below can find it by name.
			long node = TestServer.createNode("tester", root, NodeIDs.DIRECTORY_STRUCTURE_TASKABLE_FOLDER, "Monatsabschluss");
			SectionManager sections = new SectionManager();
			UIContainer container = new Container(sections);
			// The frame's first user action is taken as the search; its accelerator confirms it is
			// the full-text search.
			UserAction search = new SummaClientFrameServiceImpl().createFrameUserActions(container).get(0);
			assertEquals(LNKeyStroke.FULL_TEXT_SEARCH, search.getAccelerator());

			// the search its dialog runs, and the hit chosen there followed as the action follows it, the tree's
			// section opened as the frame opens the section of a workspace node
			DefaultSearchResult hit = new FullTextSearchEngine(container.getUIContext()).search("Monatsabschluss", List.of(Fields.NAME), null, 10).get(0);
			TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			DefaultExplorerDetailSection[] section = new DefaultExplorerDetailSection[1];
			sections.setSectionOpener(key -> {
				try {
					section[0] = (DefaultExplorerDetailSection) new SectionGenerators.TreeSectionGenerator()
							.generate(new SectionGeneratorConfig(null, container, null), find(workspace.getRoot(), key));
				} catch (Exception e) {
					return false;
				}
				sections.setCurrentSection(section[0]);
				return true;
			});
			// The hit's internal URL goes through the hyperlink handler, which asks the opener for
			// the tree section and selects the node.
			new DefaultOIDNavigationHyperlinkHandler(container.getUIContext()).handleHyperlink(InternalURL.create(hit.getObjectID()).toString());
			assertEquals(node, ((TreeDataNode) section[0].getExplorer().getCurrentExplorerNode()).getObjectID());
		}
	}

	@Test
	void aUsersLanguageAndFormatsComeBackAtHerNextLoginOnly(@TempDir Path data) throws Exception {
		// Declared outside the first session because the admin edits this user's panel in the
		// second.
		long annaID;
		try (TestSession session = TestSession.start(data)) {
			UserServlet.UserCreationInfo.Builder anna = new UserServlet.UserCreationInfo.Builder().setUserName(Name.valueOf("anna"));
			annaID = ServletAccess.get(UserServlet.class).createUser(anna.setPassword(PasswordCoder.encode("Leserin-77")).build(),
					UserTreeDataModel.USER_FOLDER_OID);
			// Reconnecting as the new user makes the formats applied below hers.
			logIn("anna", "Leserin-77");
			// Extras › Sprache und Formate as anna: OK with "Negative Zahlen" (1234) puts the row in force and calls the menu's callback
			new UINegativeNumberFormatChooserRow().apply(UINegativeNumberFormat.BRACKETED);
			// The menu's callback receives the current language key, so only the negative-number
			// format changes.
			languageAndFormatsCallback().accept(UILocaleManager.getUILocale().getKey());
		}
		// a new client of the restarted server starts with the default
		UILocaleManager.getInstance().setUINegativeNumberFormat(UINegativeNumberFormat.MINUS_SIGN);
		try (TestSession session = TestSession.start(data)) {
			logIn("anna", "Leserin-77");
			assertEquals(UINegativeNumberFormat.BRACKETED, UILocaleManager.getUINegativeNumberFormat());
			// The default login shows the minus sign, so the format is per user, not global.
			logIn("tester", "secret");
			assertEquals(UINegativeNumberFormat.MINUS_SIGN, UILocaleManager.getUINegativeNumberFormat());
			// Benutzer › anna, tab Sprache und Format: it shows her (1234); the admin chooses -1234 and saves the panel
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			// Copied into a HashMap before one key is replaced and the whole map written back.
			Map<String, Object> panel = new HashMap<>(panels.readPanelData(annaID));
			assertEquals(UINegativeNumberFormat.BRACKETED, panel.get(User.UI_NEGATIVE_NUMBER_FORMAT_KEY));
			panel.put(User.UI_NEGATIVE_NUMBER_FORMAT_KEY, UINegativeNumberFormat.MINUS_SIGN);
			panels.updateByPanelData(annaID, panel);
			logIn("anna", "Leserin-77");
			// Her next login takes the format the admin saved, not the one she chose herself.
			assertEquals(UINegativeNumberFormat.MINUS_SIGN, UILocaleManager.getUINegativeNumberFormat());
		}
	}

	/** Benutzer und Benutzergruppen: Löschen (Ja) of a user and of a group deletes them as the servlet's delete does; not so of a folder. */
	@Test
	void loeschenDeletesAUserAndAGroup(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			UserServlet users = ServletAccess.get(UserServlet.class);
			users.createNewUserGroup(Name.valueOf("Leser"), UserTreeDataModel.USER_GROUP_FOLDER_OID);
			users.createUser(new UserServlet.UserCreationInfo.Builder().setUserName(Name.valueOf("greta")).setPassword(PasswordCoder.encode("Greta-2026"))
					.build(), UserTreeDataModel.USER_FOLDER_OID);
			TreeDataModel tree = DataModelAccess.get(UserDataModelGenerator.class);
			// The root's second child is expected to have a disabled Löschen.
			assertFalse(delete(tree.getRoot().getChild(1)).isEnabled());
			// Private deleteSelectedViews stands for answering Ja; invoking it directly skips the
			// dialog.
			Method yes = SarahUserActions.DeleteAllUserAction.class.getDeclaredMethod("deleteSelectedViews");
			yes.setAccessible(true);
			for (String name : List.of("greta", "Leser")) {
				UserAction delete = delete(TestServer.find(tree, name));
				assertTrue(delete.isEnabled());
				yes.invoke(delete);
				// find returns null once the node is gone from the refreshed user tree.
				assertNull(TestServer.find(tree, name));
			}
		}
	}

	/** The Löschen of the user tree's popup on the node. */
	private static UserAction delete(TreeDataNode node) {
		// Builds the path from the root down by prepending each ancestor, as TreePath needs root
		// first.
		List<Object> path = new ArrayList<>();
		for (TreeDataNode above = node; above != null; above = above.getParent()) {
			path.add(0, above);
		}
		LNTreeTableCell cell = new LNTreeTableCell(new TreePath(path.toArray()), 0);
		UserAction[] delete = new UserAction[1];
		// The popup controller is built without UI arguments; the action whose display name is
		// "Löschen" is kept, the last one if several match, null if none.
		new UserPopupController(null, null).getUserActionList(new LNTreeTableContext(null, new LNTreeTableSelection(cell), cell, null)).applyToActions(
				action -> "Löschen".equals(DisplayDataFormatContextManager.toDisplayString(action.getName())), action -> delete[0] = action);
		return delete[0];
	}

	@Test
	void theZugriffOfAGroupIsKeptAndShownAgainAfterARestart(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			ServletAccess.get(UserServlet.class).createNewUserGroup(Name.valueOf("Leser"), UserTreeDataModel.USER_GROUP_FOLDER_OID);
			// Benutzergruppen › Leser, Bearbeiten, Zugriff › "Anmeldung am Client", Speichern
			DetailPanel panel = FinancialAreaPanelsTest.open("Benutzer und Benutzergruppen", new UserSectionGenerator(), "Leser").getDetailPanel();
			// Edit mode must be entered before the box can be ticked.
			assertTrue(panel.getPanelStateController().enterEditMode());
			// The first box of tab 1 is clicked on the event thread.
			SwingUtilities.invokeAndWait(() -> accessBox(panel, 0).doClick());
			// commit must succeed, or nothing is stored for the restart below.
			assertTrue(FinancialAreaPanelsTest.commit(panel));
		}
		// A fresh session on the same data: only the first box is expected ticked.
		try (TestSession session = TestSession.start(data)) {
			DetailPanel panel = FinancialAreaPanelsTest.open("Benutzer und Benutzergruppen", new UserSectionGenerator(), "Leser").getDetailPanel();
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(accessBox(panel, 0).isSelected());
				assertFalse(accessBox(panel, 1).isSelected());
			});
		}
	}

	/** Benutzer und Benutzergruppen › Benutzerübersicht chosen: the tree finds it under its root and shows its panel. */
	@Test
	void theBenutzeruebersichtIsChosenUnderTheRoot(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			ExplorerDetailSection section = FinancialAreaPanelsTest.open("Benutzer und Benutzergruppen", new UserSectionGenerator(), "Benutzerübersicht");
			SwingUtilities.invokeAndWait(() -> {
				Object overview = section.getExplorer().getCurrentExplorerNode();
				// The current node's first column must read "Benutzerübersicht", and its path must
				// start at the view model's root.
				assertEquals("Benutzerübersicht", String.valueOf(section.getExplorer().getViewModel().getDataItem(overview, 0)));
				assertEquals(section.getExplorer().getViewModel().getRoot(), section.getExplorer().getTreePath(overview).getPathComponent(0));
				// Non-empty sections show that the panel for the node was built.
				assertFalse(section.getDetailPanel().getCurrentDPSections().isEmpty());
			});
		}
	}

	/**
	 * Benutzergruppen › Controlling with member greta, Bearbeiten, tab of its members: the empty row's editor starts empty after
	 * greta's row was edited, so the group itself chosen there and refused leaves the row empty, not greta a second time.
	 */
	@Test
	void aRefusedChoiceInTheEmptyMemberRowLeavesItEmpty(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			UserServlet users = ServletAccess.get(UserServlet.class);
			long group = users.createNewUserGroup(Name.valueOf("Controlling"), UserTreeDataModel.USER_GROUP_FOLDER_OID);
			long greta = users.createUser(new UserServlet.UserCreationInfo.Builder().setUserName(Name.valueOf("greta"))
					.setPassword(PasswordCoder.encode("Greta-2026")).build(), UserTreeDataModel.USER_FOLDER_OID);
			// Membership from UTC.FIRST to UTC.LAST, so the member row is filled whatever the
			// clock says.
			users.updateUserGroup(group, Map.of(), Map.of(greta, List.of(UTC_Interval.valueOf(UTC.FIRST, UTC.LAST))), Name.valueOf("Controlling"),
					new PermissionStore(List.of(), false));
			DetailPanel panel = FinancialAreaPanelsTest.open("Benutzer und Benutzergruppen", new UserSectionGenerator(), "Controlling").getDetailPanel();
			assertTrue(panel.getPanelStateController().enterEditMode());
			SwingUtilities.invokeAndWait(() -> {
				// Tab 2 holds the member list; its first list editor is taken.
				ListEditorModel members = JournalEntryPanelsTest.editors(tab(panel, 2).getContentPanel()).get(0).getListEditorModel();
				TreeSelectionField field = (TreeSelectionField) members.getCellFormatForMasterColumnInEmptyRow().getCellEditor();
				// The editor is first fetched for the member's row, then for the empty row; the
				// order is the point, as the empty row must not keep the member.
				field.getEditorComponent(members.getValue(0, 0));
				field.getEditorComponent(null);
				Object itself = null;
				// Keeps the last combo entry whose text is "Controlling"; itself stays null if
				// there is none.
				for (int i = 0; i < field.getLNComboBoxModel().getSize(); i++) {
					Object node = field.getLNComboBoxModel().getElementAt(i).getTreePath().getLastPathComponent();
					itself = String.valueOf(node).equals("Controlling") ? node : itself;
				}
				TreeSelectionFieldTreePath path = field.getTreeSelectionFieldModel().toTreePath(itself);
				// Choosing the group as its own member is refused with SelectionException.
				assertThrows(SelectionException.class, () -> field.getTreeSelectionFieldModel().checkSelection(path));
				// After the refusal the editor holds no value, not the earlier member.
				assertNull(field.getCellEditorValue());
			});
		}
	}

	/**
	 * Benutzer › lena made Administrator and saved, then Beobachter with Administrative Berechtigungen in front, Administrator again, and
	 * her box of the Benutzerverwaltung unticked with Kontaktdaten in front: no exception, the tab goes with the role, and
	 * Speichern keeps the role, also after a restart.
	 */
	@Test
	void anAdministratorsRoleIsTakenAwayInHerPanel(@TempDir Path data) throws Exception {
		// Declared outside the first session so the restarted one can read her stored role.
		long lena;
		try (TestSession session = TestSession.start(data)) {
			lena = ServletAccess.get(UserServlet.class).createUser(new UserServlet.UserCreationInfo.Builder().setUserName(Name.valueOf("lena"))
					.setPassword(PasswordCoder.encode("Lena-2026")).build(), UserTreeDataModel.USER_FOLDER_OID);
			// Four rounds, each opening the panel afresh, editing, committing and checking; the
			// last round removes the role.
			for (UserAdministrationRole role : List.of(UserAdministrationRole.ADMINISTRATOR, UserAdministrationRole.OBSERVER,
					UserAdministrationRole.ADMINISTRATOR, UserAdministrationRole.NO_ACCESS)) {
				DetailPanel panel = FinancialAreaPanelsTest.open("Benutzer und Benutzergruppen", new UserSectionGenerator(), "lena").getDetailPanel();
				assertTrue(panel.getPanelStateController().enterEditMode());
				SwingUtilities.invokeAndWait(() -> {
					((DPSectionTab) field(panel, role == UserAdministrationRole.OBSERVER ? "permissionsTab" : "contactDetailsTab")).makeActiveTab();
					UserRoleChooser<UserAdministrationRole> chooser = field(panel, "adminRoleChooser");
					// The box is clicked only when its state differs from whether the role grants
					// a role, so the no-access round unticks it.
					if (chooser.getCheckBox().isSelected() != role.hasRole()) {
						chooser.getCheckBox().doClick();
					}
					if (role.hasRole()) {
						// The list choice is set only while the box is ticked.
						chooser.getListSelectionField().setSelectedItem(role);
					}
				});
				assertTrue(FinancialAreaPanelsTest.commit(panel));
				// The administrative tab shows exactly when the committed role is administrator.
				SwingUtilities.invokeAndWait(() -> assertEquals(role.isAdministrator(), ((DPSectionTab) field(panel, "administrativePermissionTab")).isShow()));
				// The stored role is read back under "userRole" each round, so each save must have
				// reached the server.
				assertEquals(role, ((RoleStore) ServletAccess.get(PanelDataServlet.class).readPanelData(lena).get("userRole")).getUserAdministrationRole());
			}
		}
		try (TestSession session = TestSession.start(data)) {
			// After the restart the last role, no access, is still stored.
			assertEquals(UserAdministrationRole.NO_ACCESS,
					((RoleStore) ServletAccess.get(PanelDataServlet.class).readPanelData(lena).get("userRole")).getUserAdministrationRole());
		}
	}

	/** The field of the panel's first section. */
	@SuppressWarnings("unchecked")
	private static <T> T field(DetailPanel panel, String name) {
		try {
			// getDeclaredField looks only in the first section's own class, not in its
			// superclasses.
			Field field = panel.getCurrentDPSections().get(0).getClass().getDeclaredField(name);
			field.setAccessible(true);
			// Unchecked cast; a wrong T shows only where the caller uses the value.
			return (T) field.get(panel.getCurrentDPSections().get(0));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A box of the group's tab Zugriff, the tab chosen. */
	private static AbstractButton accessBox(DetailPanel panel, int index) {
		// The component at the index of tab 1's content panel, expected to be a button.
		return (AbstractButton) tab(panel, 1).getContentPanel().getComponent(index);
	}

	/** The group's tab of the index, chosen. */
	private static DPSectionTab tab(DetailPanel panel, int index) {
		try {
			// Read from UserGroupGeneralDPSection; field.get throws IllegalArgumentException when
			// the first section is of another class.
			Field tabs = UserGroupGeneralDPSection.class.getDeclaredField("tabManager");
			tabs.setAccessible(true);
			DPSectionTabManager manager = (DPSectionTabManager) tabs.get(panel.getCurrentDPSections().get(0));
			// The tab is selected before it is returned, so callers work on the tab in front.
			manager.setSelectedTab(index);
			return manager.getSelectedTab();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void theChosenFormatsShowInTheDataTheClientShows(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			UserServlet users = ServletAccess.get(UserServlet.class);
			long group = users.createNewUserGroup(Name.valueOf("Leser"), UserTreeDataModel.USER_GROUP_FOLDER_OID);
			long anna = users.createUser(new UserServlet.UserCreationInfo.Builder().setUserName(Name.valueOf("anna"))
					.setPassword(PasswordCoder.encode("Leserin-77")).build(), UserTreeDataModel.USER_FOLDER_OID);
			users.updateUserGroup(group, Map.of(), Map.of(anna, List.of(UTC_Interval.valueOf(UTC.valueOf(1797330000000L), UTC.LAST))),
					Name.valueOf("Leser"), new PermissionStore(List.of(), false));
			// "Zugeordnet seit" of her group in Erhaltene Berechtigungen, as the list shows it
			Date since = ((Map<Long, List<UTC_Interval>>) ServletAccess.get(PanelDataServlet.class).readPanelData(anna)
					.get("parentPermissionHolders")).get(group).get(0).getStart().toLocalDateTime().getDate();
			// Logged in as her so the formats applied below are hers.
			logIn("anna", "Leserin-77");
			assertEquals("15.12.2026", DisplayDataFormatContextManager.toDisplayString(since));
			// Typed in the default dotted day format, it parses to the same date.
			assertEquals(Date.valueOf(2024, 1, 31), dayTypedInBerechtigungsaenderungen("31.01.2024"));
			// Extras › Sprache und Formate: OK with English, yyyy-MM-dd, 1'234.56 and (1234)
			new UIDateFormatChooserRow().apply(UIDateFormat.YYYY_MM_DD_DASHED);
			new UINumberFormatChooserRow().apply(UINumberFormat.APOSTROPHE_GROUPING_SEPARATOR_WITH_DOT_DECIMAL_SEPARATOR);
			new UINegativeNumberFormatChooserRow().apply(UINegativeNumberFormat.BRACKETED);
			// The callback with the English key makes the rows applied just before take effect.
			languageAndFormatsCallback().accept(UILocale.English_US.getKey());
			assertEquals("2026-12-15", DisplayDataFormatContextManager.toDisplayString(since));
			// The raw value counts hundredths: -123450 is -1234.50, shown bracketed with an
			// apostrophe group separator.
			assertEquals("(1'234.50)", DisplayDataFormatContextManager.toDisplayString(Decimal2.valueOf(-123450)));
			assertEquals(Date.valueOf(2024, 1, 31), dayTypedInBerechtigungsaenderungen("2024-01-31"));
			// her next login puts them in force again
			UILocaleManager.getInstance().setUIDateFormat(UIDateFormat.DD_MM_YYYY_DOTTED);
			logIn("anna", "Leserin-77");
			assertEquals("2026-12-15", DisplayDataFormatContextManager.toDisplayString(since));
			assertEquals("(1'234.50)", DisplayDataFormatContextManager.toDisplayString(Decimal2.valueOf(-123450)));
			// The default login returns to the dotted date format.
			logIn("tester", "secret");
			assertEquals("15.12.2026", DisplayDataFormatContextManager.toDisplayString(since));
		}
	}

	/** The last day of the interval of Änderungen an Berechtigungen after the text is typed into its field. */
	private static Object dayTypedInBerechtigungsaenderungen(String text) throws Exception {
		Field field = PermissionChangesPanel.class.getDeclaredField("toDateField");
		field.setAccessible(true);
		// Built with a windowless Container without sections and a supplier returning null; only
		// the date field is used.
		DataField day = (DataField) field.get(new PermissionChangesPanel(new Container(null), () -> null, PermissionChangesPanel.USER_HEADLINE_FUNCTION));
		day.setText(text);
		// getData returns the value parsed from the typed text in the formats in force.
		return day.getData();
	}

	/** What OK of the Extras menu's "Sprache und Formate..." hands the chosen language to (the rows are applied before). */
	@SuppressWarnings("unchecked")
	private static Consumer<String> languageAndFormatsCallback() throws Exception {
		// A fresh menu list that the private static method fills; invoke passes null as it is
		// static.
		UserActionList menu = new UserActionList();
		Method add = SummaExtrasMenuController.class.getDeclaredMethod("addLanguageAndFormatActions", UserActionList.class, UIContext.class);
		add.setAccessible(true);
		add.invoke(null, menu, new Container(null));
		Field callback = ChangeUILanguageAndFormattingAction.class.getDeclaredField("languageKeyConsumer");
		callback.setAccessible(true);
		// The consumer is read from the list's first action, taken as the language and formats
		// action.
		return (Consumer<String>) callback.get(menu.get(0));
	}

	/** Logs off and on again as the user, as the client's restart does. */
	private static void logIn(String user, String password) throws Exception {
		// The open connection is closed first so connect starts a new one as the given user.
		ServerConnection.close();
		URI base = URI.create("http://" + ServerSettings.HOST + ":" + System.getProperty("summa.server.port") + "/");
		// login's result is handed to connect, as at client start, with no command-line arguments.
		SummaClient.connect(base, SummaClient.login(base, user, password.toCharArray()), new String[0]);
	}

	/**
	 * Depth-first search that returns the first node in preorder whose section class has the key,
	 * or null if none has.
	 */
	private static SectionClass find(TreeDataNode node, String key) {
		if (node instanceof WorkspaceElementTreeDataNode && ((WorkspaceElementTreeDataNode) node).getSectionClass() != null
				&& key.equals(((WorkspaceElementTreeDataNode) node).getSectionClass().getKey())) {
			return ((WorkspaceElementTreeDataNode) node).getSectionClass();
		}
		for (TreeDataNode child : node.getChildren()) {
			SectionClass found = find(child, key);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A frame without a window, which is its own UI context: its sections and view settings. */
	static final class Container extends AbstractUIContext implements UIContainer {

		/**
		 * May be null; tests pass null where no section is opened.
		 */
		private final SectionManager sections;

		Container(SectionManager sections) {
			this.sections = sections;
		}

		@Override
		public SectionManager getSectionManager() {
			return sections;
		}

		@Override
		public UIContainer getUiContainer() {
			return this;
		}

		@Override
		public UIContext getUIContext() {
			return this;
		}

		@Override
		public XWindow getXWindow() {
			// No window exists, so callers get null here.
			return null;
		}

		@Override
		public AppFrameViewConfig getAppFrameViewConfig() {
			// A new view config on each call.
			return new ClarkAppFrameViewConfigImpl();
		}

		@Override
		public Optional<DefaultExplorerDetailSectionDialogCreator> getFinancialConfigDialog() {
			// No dialog is ever present; the setter below ignores what it is given.
			return Optional.empty();
		}

		@Override
		public void setFinancialConfigDialog(DefaultExplorerDetailSectionDialogCreator dialog) {
		}
	}
}
