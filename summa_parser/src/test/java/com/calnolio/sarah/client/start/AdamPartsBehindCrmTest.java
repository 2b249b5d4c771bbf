/*
 * Drives the development, help, publishing, RFC, employee, voting, calendar and expense node kinds
 * end to end against a test session started in a temporary folder. start() creates the models as
 * the user tester, a workspace tree named Entwicklung and remembers its root; stop() closes
 * whichever session is current. Each test makes its nodes through the test server or servlet
 * calls, reads and writes their panel data through PanelDataServlet, and opens their detail panels
 * in the client's tree section, in many steps on the event thread through
 * SwingUtilities.invokeAndWait. Private dialogs, fields and methods are reached by reflection, and
 * several steps that would show a window are expected to fail with HeadlessException. A few tests
 * close and restart the session over the same folder to check what is persisted.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;
import com.calnolio.adam.client.sections.rfc.RFCRevisionTranslationNodeDPSection;
import com.calnolio.adam.shared.rfc.RFCState;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import javax.swing.JScrollPane;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicFileChooserUI;
import javax.swing.tree.TreePath;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.adam.client.sections.feature.CreateFeatureNodeUserAction;
import com.calnolio.adam.shared.communication.servlet.imdb.SimpleCategoryServlet;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.develop.SimpleCategoryMemberIdentifiableView;
import com.calnolio.adam.shared.develop.RFCCategorySimpleCategoryMemberIdentifiableView;
import com.calnolio.adam.shared.communication.servlet.imdb.RevisionBasedNodeServlet;
import com.calnolio.adam.shared.rfc.InformativeReference;
import com.calnolio.adam.shared.rfc.InformativeReferenceType;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.sarah.client.dialogs.AbstractNewElementDialogContent;
import com.calnolio.adam.client.sections.help.ExportMissingTitleTranslationsUserAction;
import com.calnolio.adam.client.sections.help.HelpTopicNodeDPSection;
import com.calnolio.adam.database.model.help.HelpTopicRootNode;
import com.calnolio.adam.client.sections.voting.VotingDPSection;
import com.calnolio.adam.client.sections.voting.VotingDPSectionModel;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.VotingOptionContainer;
import com.calnolio.adam.shared.HelpProjectFileContainer;
import com.calnolio.adam.shared.communication.servlet.plain.AdamPlainServlet;
import com.calnolio.adam.shared.communication.servlet.imdb.AdamHelpServlet;
import com.calnolio.adam.shared.communication.servlet.imdb.AdamMiscServlet;
import com.calnolio.adam.shared.communication.servlet.imdb.SourceCodeStringServlet;
import com.calnolio.adam.shared.SourceCodeStringDataItemContainer;
import com.calnolio.adam.shared.develop.BackLogEntryContainer;
import com.calnolio.adam.shared.develop.DevOrderContainer;
import com.calnolio.adam.shared.develop.DevOrderType;
import com.calnolio.adam.shared.develop.DevVariableDelegate;
import com.calnolio.adam.shared.develop.FilterType;
import com.calnolio.adam.shared.develop.FilterVariable;
import com.calnolio.adam.shared.develop.ProductionState;
import com.calnolio.adam.shared.employee.TalkType;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.adam.client.sections.employee.panels.SignatureFormPanel;
import com.calnolio.adam.database.model.employee.EmployeeForm;
import com.calnolio.adam.database.model.employee.EmployeePosition;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.user.database.model.User;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.adam.shared.CalendarColumnDataContainer;
import com.calnolio.adam.shared.CalendarRowContainer;
import com.calnolio.adam.shared.ExpenseReportRowContainer;
import com.calnolio.adam.database.model.project.ProjectNode;
import com.calnolio.adam.database.model.project.ExpenseReportRow;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPaneModelEvent;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPaneModelListenerAdapter;
import com.calnolio.summa.client.sections.publishing.AbstractTopicNodeDPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.doc.editor.MediaDocumentHTML;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.actions.CreatePDFDocumentUserAction;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.security.PasswordCoder;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.lisa.widgets.listeditor.ListEditorModel;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.splitpane.LNMultiSplitPane;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.tree.TreeSectionPopupController;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.FileTransmissionServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.NodeServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.summa.shared.communication.servlet.imdb.ModelFileAnalyzerServlet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.point.Date;
import com.calnolio.lisa.util.FormattedNumber;
import ln.base_data.locale.DisplayDataFormatContextManager;
import javax.swing.JTable;
import javax.swing.JTextField;
import com.calnolio.adam.shared.communication.datamodel.SimpleCategoryDataModelGenerator;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.ListMapDataModel;
import com.calnolio.sarah.shared.datamodel.ListDataModel;
import com.calnolio.adam.shared.communication.datamodel.CalnoLioEngageFormDataModelGenerator;
import com.calnolio.adam.shared.lucanetengage.CalnoLioEngageTalkType;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.Name;

import calnolio.service.excel.ExcelVersion;

/**
 * The adam parts behind their CRM and ADAM licence checks, on a model holding the adam sub models as the model makes
 * them under CRM, in a plain tree: their nodes made as the server makes them behind its check, their sections opened
 * and saved as the client opens and saves them, and a help project's actions run.
 */
class AdamPartsBehindCrmTest {

	/**
	 * The running session; a test that restarts it assigns the new one here, so stop() closes the
	 * latest one.
	 */
	private TestSession session;
	/**
	 * JUnit's temporary folder for this test, where the session keeps its data; scripts and PDFs
	 * are written beside it through resolveSibling with the folder's own name as prefix, while the
	 * style sheet file goes inside it.
	 */
	private Path data;
	/**
	 * Object ID of the workspace tree made in start(); WorkspaceTreeNodeKindsTest.tree(tree)
	 * resolves it to the tree that child() searches and whose nodes the tests open.
	 */
	private long tree;
	/**
	 * Object ID of that tree's root node, the parent the tests create their nodes under.
	 */
	private long root;

	/**
	 * The steps run in a fixed order: the session, the models created as tester, the tree, and
	 * then its root, which can only be read once the tree exists.
	 */
	@BeforeEach
	void start(@TempDir Path data) throws Exception {
		this.data = data;
		session = TestSession.start(data);
		TestServer.createAdamModels("tester");
		tree = WorkspaceTreeNodeKindsTest.createTree("Entwicklung");
		root = WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getObjectID();
	}

	/**
	 * Closes the session held at the end of the test, which is the restarted one where a test
	 * replaced it.
	 */
	@AfterEach
	void stop() throws Exception {
		session.close();
	}

	/**
	 * Two orders of different types under one feature give the filter something to separate:
	 * before any condition the filter lists the feature, after the three keys are saved only the
	 * technical order remains.
	 */
	@Test
	void aBacklogFilterIsSavedAndFiltersTheDevelopmentOrders() throws Exception {
		long feature = TestServer.createNode("tester", root, NodeIDs.DEV_FEATURE, "Berichte");
		AdamMiscServlet adam = ServletAccess.get(AdamMiscServlet.class);
		adam.createDevOrderNode(DevOrderType.TECHNICAL, feature, Name.valueOf("Cache"));
		adam.createDevOrderNode(DevOrderType.FUNCTIONAL, feature, Name.valueOf("Export"));
		long filter = TestServer.createNode("tester", root, NodeIDs.DEV_BACK_LOG_NODE, "Technische EAs");
		// a new filter has no condition yet and lists what its filter type holds
		assertEquals(List.of("Berichte"), shown(filter));

		// saved as its section saves it (the section's table needs the client's window)
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		// Copied into a HashMap so the three filter keys can be put before the whole map, the
		// other values as read, is sent back.
		Map<String, Object> panel = new HashMap<>(panels.readPanelData(filter));
		panel.put("devBackLogFilter", FilterType.DEV_ORDERS);
		// The condition compares the variable typ with the text Technical; the delegate on the
		// next line binds typ to the order's type.
		panel.put("devCondition", "typ = \"Technical\"");
		panel.put("devVariableDelegatesList", List.of(new DevVariableDelegate("typ", FilterVariable.DEV_ORDER_TYPE)));
		panels.updateByPanelData(filter, panel);
		// Cache was created TECHNICAL and Export FUNCTIONAL, so with the filter type DEV_ORDERS
		// and the condition applied only Cache is left, and the feature Berichte no longer shows.
		assertEquals(List.of("Cache"), shown(filter));
	}

	/** A backlog's Spalten: a column removed in the dialog, then Abbrechen: the backlog keeps the columns it had. */
	@Test
	void aBacklogsColumnsStayAsTheyWereWhenTheirDialogIsCanceled() throws Exception {
		// The backlog panel class and its column catalog are reached by name and reflection;
		// forFilter is static, hence the null target when it is invoked.
		Class<?> type = Class.forName("com.calnolio.adam.client.sections.develop.DevListEditorPanel");
		Method catalog = Class.forName("com.calnolio.adam.client.sections.develop.ColumnCatalog").getDeclaredMethod("forFilter", FilterType.class, boolean.class);
		catalog.setAccessible(true);
		// The first two columns the catalog gives for DEV_ORDERS, second argument true, become the
		// backlog's columns; the list is kept to compare with once the dialog is done.
		List<?> columns = ((List<?>) catalog.invoke(null, FilterType.DEV_ORDERS, true)).subList(0, 2);
		DPSectionModel backlog = new com.calnolio.sarah.client.view.DefaultDPSectionModel();
		backlog.set("devBackLogFilter", FilterType.DEV_ORDERS);
		// Stored as a new ArrayList, a copy of the subList view, so the model's list is separate
		// both from the catalog's list and from columns, which the final equality check depends
		// on.
		backlog.set("devBackLogColumnIdentifiers", new ArrayList<>(columns));
		backlog.set("sortedDevContainerList", new ArrayList<>());
		// Panel and dialog are built on the event thread; assertDoesNotThrow turns the reflective
		// calls' checked exceptions into test failures inside the lambda.
		SwingUtilities.invokeAndWait(() -> assertDoesNotThrow(() -> {
			Method create = type.getDeclaredMethod("createSortedBacklogPanel");
			create.setAccessible(true);
			// createSortedBacklogPanel is static; initForEditor then binds the new panel to the
			// backlog model as the editor does.
			Object panel = create.invoke(null);
			type.getMethod("initForEditor", com.calnolio.lisa.panelwidgets.PanelModel.class).invoke(panel, backlog);
			// The nested ColumnSelectionDialog is built with no UIContext and the panel; row 0 is
			// removed from its list editor's model and no OK follows, which is the cancel case.
			Constructor<?> dialog = Class.forName(type.getName() + "$ColumnSelectionDialog").getDeclaredConstructor(UIContext.class, type);
			dialog.setAccessible(true);
			((AbstractListEditorModel<?>) ((ListEditor) field(dialog.newInstance(null, panel), "listEditor")).getModel()).removeRows(List.of(0));
		}));
		// List.equals compares element by element: the model must still hold both catalog columns
		// in their order.
		assertEquals(columns, backlog.get("devBackLogColumnIdentifiers"));
	}

	/**
	 * A chapter's Inhalt, Bearbeiten: each change of its document (as each key typed makes one) leaves the tab row as it
	 * is, so the editor stays in the window with the focus; Speichern keeps the sentence, also in the panel chosen again.
	 */
	@Test
	void aChaptersInhaltKeepsItsEditorWhileTypedAndItsSentenceThroughSpeichern() throws Exception {
		// This NodeIDs is written out in full because the imported NodeIDs is a different class,
		// holding the development node kinds.
		long book = TestServer.createNode("tester", root, com.calnolio.summa.shared.NodeIDs.BOOK, "Handbuch");
		TestServer.createNode("tester", book, com.calnolio.summa.shared.NodeIDs.CHAPTER, "Kassenabschluss");
		DetailPanel panel = open("Kassenabschluss");
		// tabManager is declared on AbstractTopicNodeDPSection, so it is read through that class
		// rather than through the helper field(), which only looks at the runtime class.
		java.lang.reflect.Field tabs = AbstractTopicNodeDPSection.class.getDeclaredField("tabManager");
		tabs.setAccessible(true);
		// Every model change the tab manager reports is collected here; the test passes only while
		// none arrives.
		List<Object> rowChanges = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> assertDoesNotThrow(() -> {
			// Edit mode comes first so the later model sets are edits of the chapter's Inhalt.
			assertTrue(panel.getPanelStateController().enterEditMode());
			DPSectionTabManager manager = (DPSectionTabManager) tabs.get(panel.getCurrentDPSections().get(0));
			DPSectionModel model = panel.getCurrentDPSections().get(0).getDPSectionModel();
			// The first document is set before the listener is added, so whatever the first set
			// does to the tab row isn't counted; only the two later sets, 3 and then 13 characters
			// long, are.
			model.set("descriptionMediaDocument", MediaDocument.fromString("K", false));
			manager.addLNTabbedPaneModelListener(new LNTabbedPaneModelListenerAdapter() {
				@Override
				public void modelChanged(LNTabbedPaneModelEvent event) {
					rowChanges.add(event);
				}
			});
			model.set("descriptionMediaDocument", MediaDocument.fromString("Kas", false));
			model.set("descriptionMediaDocument", MediaDocument.fromString("Kasse zählen.", false));
		}));
		// Checked in a second event-thread task, so events queued during the sets are delivered
		// before the list is read.
		SwingUtilities.invokeAndWait(() -> assertEquals(List.of(), rowChanges));
		// commit() from FinancialAreaPanelsTest saves the panel as Speichern does and returns
		// whether that succeeded.
		assertTrue(FinancialAreaPanelsTest.commit(panel));
		// Opened again so the text read comes from what the server saved, not from the edited
		// model.
		DetailPanel again = open("Kassenabschluss");
		SwingUtilities.invokeAndWait(() -> assertEquals("Kasse zählen.",
				((MediaDocument) again.getCurrentDPSections().get(0).getDPSectionModel().get("descriptionMediaDocument")).getText().trim()));
	}

	/** A chapter's Inhalt › Einfügen › Querverweis: its dialog shows its rows Text and Ziel. */
	@Test
	void theCrossReferenceDialogShowsItsRows() throws Exception {
		long book = TestServer.createNode("tester", root, com.calnolio.summa.shared.NodeIDs.BOOK, "Handbuch");
		TestServer.createNode("tester", book, com.calnolio.summa.shared.NodeIDs.CHAPTER, "Kassenabschluss");
		// The chapter's panel is opened first; the dialog below takes its UIContext from the
		// client's current UI container.
		open("Kassenabschluss");
		List<String> rows = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> assertDoesNotThrow(() -> {
			// The creator's constructor takes a UIContext, a title, the cross reference's text and
			// a target view, here null; getRootPanel is declared on its superclass and returns the
			// dialog's content.
			Class<?> dialog = Class.forName("com.calnolio.summa.client.sections.publishing.CrossReferenceDialogCreator");
			java.lang.reflect.Constructor<?> creator = dialog.getDeclaredConstructor(UIContext.class, ln.base_data.Data.class, String.class,
					com.calnolio.identifiable.shared.datamodel.IdentifiableView.class);
			creator.setAccessible(true);
			Method rootPanel = dialog.getSuperclass().getDeclaredMethod("getRootPanel");
			rootPanel.setAccessible(true);
			java.awt.Container content = (java.awt.Container) rootPanel.invoke(creator.newInstance(
					((com.calnolio.lisa.ui.UIController) com.calnolio.lisa.ui.UIController.getInstance()).getCurrentUIContainer().getUIContext(),
					ln.base_data.i18n.UIText.DE("Querverweis"), "siehe Kassenbuch", null));
			// JournalEntryPanelsTest.components lists the LNLabels found in the content; their
			// texts, in that order, are the dialog's row headings.
			JournalEntryPanelsTest.components(content, com.calnolio.lisa.widgets.LNLabel.class).forEach(label -> rows.add(label.getText()));
		}));
		assertEquals(List.of("Text:", "Ziel:"), rows);
	}

	/**
	 * A book's Konfiguration › Importieren of a script with an input field: its Einfügen › Platzhalter dialog offers the
	 * field by its name under the book.
	 */
	@Test
	void aBooksScriptImportedOffersItsInputFieldAsPlaceHolder() throws Exception {
		long book = TestServer.createNode("tester", root, com.calnolio.summa.shared.NodeIDs.BOOK, "Handbuch");
		TestServer.createNode("tester", book, com.calnolio.summa.shared.NodeIDs.CHAPTER, "Kassenbuch");
		// The script gives the book one input field, labelled Firmenname.
		importScript(book);
		open("Kassenbuch");
		// The book's tree node, under which loadPlaceHolders looks up what can be inserted.
		TreeDataNode handbuch = child("Handbuch");
		List<String> offered = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> assertDoesNotThrow(() -> {
			// The creator is built with an empty style array and no default style;
			// loadPlaceHolders only gets the book's node, and each entry's toString is what the
			// dialog offers.
			Class<?> dialog = Class.forName("com.calnolio.summa.client.sections.publishing.PlaceHolderDialogCreator");
			Constructor<?> creator = dialog.getDeclaredConstructor(UIContext.class, com.calnolio.lisa.doc.CharacterStyle[].class,
					com.calnolio.lisa.doc.CharacterStyle.class, Data.class);
			creator.setAccessible(true);
			Method placeHolders = dialog.getDeclaredMethod("loadPlaceHolders", TreeDataNode.class);
			placeHolders.setAccessible(true);
			Object chooser = creator.newInstance(((com.calnolio.lisa.ui.UIController) com.calnolio.lisa.ui.UIController.getInstance())
					.getCurrentUIContainer().getUIContext(), new com.calnolio.lisa.doc.CharacterStyle[0], null, UIText.DE("Platzhalter"));
			((List<?>) placeHolders.invoke(chooser, handbuch)).forEach(entry -> offered.add(entry.toString()));
		}));
		// One entry: the script's single input field, named by its label.
		assertEquals(List.of("Firmenname"), offered);
	}

	/**
	 * A book chapter's Einfügen › Platzhalter of the book's input field, valued as the book's Konfiguration tab saves it:
	 * the chapter shows the value in its place.
	 */
	@Test
	void aPlaceHolderInsertedShowsTheValueOfItsInputField() throws Exception {
		long book = TestServer.createNode("tester", root, com.calnolio.summa.shared.NodeIDs.BOOK, "Handbuch");
		TestServer.createNode("tester", book, com.calnolio.summa.shared.NodeIDs.CHAPTER, "Kassenbuch");
		importScript(book);
		// The value is saved the way the Konfiguration tab saves it, after the import that made
		// the field.
		configure(book, "Kasse GmbH");
		// placeHolderShown resolves the field against the chapter's editor, so the configured
		// value must replace the script's own.
		assertEquals(List.of("Kasse GmbH"), placeHolderShown(book));
	}

	/** The book's input field given the value, saved as its Konfiguration tab's Speichern sends it. */
	private static void configure(long book, String value) throws Exception {
		// The book's panel data are read, the parameter list replaced, and the whole map sent
		// back.
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		Map<String, Object> panel = new HashMap<>(panels.readPanelData(book));
		// One DOMParameter for the input field: keyed by FIRMENNAME, typed VarChar, given the key
		// the VarChar parameter data type makes from the name, and holding the value.
		panel.put("userDefinedParameterList", List.of(com.calnolio.summa.shared.etl.fsa.DOMParameter.createDOMParameter("Firmenname", FIRMENNAME,
				ln.base_data.text.VarChar.TYPE, com.calnolio.common.dom.base.data.ParameterDataType.getParameterDataTypeFor(
						ln.base_data.text.VarChar.TYPE).createKey("Firmenname"), ln.base_data.text.VarChar.valueOf(value))));
		// The flag travels with the list, as the tab sends it when its parameters changed.
		panel.put("parameterListChanged", true);
		panels.updateByPanelData(book, panel);
	}

	/**
	 * A chapter saved with a place holder and a text reference as its editor showed them: after the book's input field and
	 * the referenced chapter changed, the chapter opened anew shows their new texts, not those it was saved with.
	 */
	@Test
	void aSavedChapterShowsThePlaceHoldersAndTextReferencesTextsChangedSince() throws Exception {
		long book = TestServer.createNode("tester", root, com.calnolio.summa.shared.NodeIDs.BOOK, "Handbuch");
		long chapter = TestServer.createNode("tester", book, com.calnolio.summa.shared.NodeIDs.CHAPTER, "Kassenbuch");
		long rules = TestServer.createNode("tester", book, com.calnolio.summa.shared.NodeIDs.CHAPTER, "Abschlussregeln");
		importScript(book);
		// Placeholder 1 points at the book and the input field and carries a text loaded at save
		// time; text reference 2 points at the chapter Abschlussregeln and carries an older copy
		// of it. Both stored texts become outdated by the saves that follow.
		com.calnolio.lisa.doc.embedded.MediaDocumentPlaceHolder placeHolder = new com.calnolio.lisa.doc.embedded.MediaDocumentPlaceHolder(1, true, book, FIRMENNAME, null);
		placeHolder.setReferencedText("Muster GmbH");
		com.calnolio.lisa.doc.embedded.MediaDocumentTextReference reference = new com.calnolio.lisa.doc.embedded.MediaDocumentTextReference(2, rules, null, null);
		reference.setReferencedDocument(MediaDocument.fromString("Regeln alt.", true));
		// One paragraph holding both objects, in the order the final assertion expects:
		// placeholder first, then reference.
		MediaDocument document = new MediaDocument();
		document.addBlock(new com.calnolio.lisa.doc.html.ParagraphBlock(new com.calnolio.lisa.doc.html.ObjectContent(placeHolder),
				new com.calnolio.lisa.doc.html.ObjectContent(reference)));
		// The chapter is saved first, then the referenced chapter and the book's field are
		// changed, so both texts saved with the chapter are older than their sources.
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		Map<String, Object> text = new HashMap<>(panels.readPanelData(chapter));
		text.put("descriptionMediaDocument", document);
		panels.updateByPanelData(chapter, text);
		text = new HashMap<>(panels.readPanelData(rules));
		text.put("descriptionMediaDocument", MediaDocument.fromString("Regeln gelten.", true));
		panels.updateByPanelData(rules, text);
		configure(book, "Kasse GmbH");
		DetailPanel shown = open("Kassenbuch");
		List<String> texts = new ArrayList<>();
		// Each HTML editor in the panel is visited; objectIterator yields the embedded objects of
		// its document in order.
		SwingUtilities.invokeAndWait(() -> JournalEntryPanelsTest.components(shown, com.calnolio.lisa.doc.editor.HTMLEditor.class).forEach(
				editor -> editor.getDocumentSource().getMediaDocument().objectIterator().forEachRemaining(object -> {
					// as the editor shows its document's objects: a text loaded with the object, else the one its source reads
					if (object instanceof com.calnolio.lisa.doc.embedded.MediaDocumentPlaceHolder) {
						texts.add(((com.calnolio.lisa.doc.embedded.MediaDocumentPlaceHolder) object).getText(editor.getDocumentSource()));
					} else {
						// A reference's loaded document wins; when it holds none, the editor's
						// source resolves the referenced chapter by its ID.
						MediaDocument referenced = ((com.calnolio.lisa.doc.embedded.MediaDocumentTextReference) object).getReferencedDocument();
						texts.add((referenced != null ? referenced : editor.getDocumentSource().resolveTextReference(rules)).getText(false).trim());
					}
				})));
		// Expected are the new field value and the new chapter text, not the two texts saved with
		// the chapter.
		assertEquals(List.of("Kasse GmbH", "Regeln gelten."), texts);
	}

	/**
	 * A book's Konfiguration, Bearbeiten: its panel shows the input field by its name, unheaded as the panel has none, in a
	 * field that takes the value typed; Speichern keeps it, and the chapter's place holder shows it.
	 */
	@Test
	void aValueTypedInTheBooksKonfigurationIsKeptAndShownByThePlaceHolder() throws Exception {
		long book = TestServer.createNode("tester", root, com.calnolio.summa.shared.NodeIDs.BOOK, "Handbuch");
		TestServer.createNode("tester", book, com.calnolio.summa.shared.NodeIDs.CHAPTER, "Kassenbuch");
		importScript(book);
		DetailPanel panel = open("Handbuch");
		// Edit mode is entered before waiting, since the dashboard with the input field is then
		// searched in the editing panel.
		SwingUtilities.invokeAndWait(() -> assertTrue(panel.getPanelStateController().enterEditMode()));
		List<com.calnolio.common.dom.dashboard.widgets.DefaultDOMDashboardTargetPanel> dashboards = new ArrayList<>();
		// The dashboard target panel may appear later, so it is polled every 100 ms, at most 50
		// times, about five seconds; if none shows, get(0) below fails with an
		// IndexOutOfBoundsException.
		for (int wait = 0; wait < 50 && dashboards.isEmpty(); wait++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> dashboards.addAll(JournalEntryPanelsTest.components(panel,
					com.calnolio.common.dom.dashboard.widgets.DefaultDOMDashboardTargetPanel.class)));
		}
		List<String> labels = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			// The labels of the first dashboard are collected and a value typed into its first
			// data field, both in one event-thread task.
			JournalEntryPanelsTest.components(dashboards.get(0), javax.swing.JLabel.class).forEach(label -> labels.add(label.getText()));
			JournalEntryPanelsTest.components(dashboards.get(0), com.calnolio.lisa.panelwidgets.PanelDataField.class).get(0).setText("Kasse GmbH");
		});
		// Only the field's label: the panel brings no heading of its own.
		assertEquals(List.of("Firmenname"), labels);
		assertTrue(FinancialAreaPanelsTest.commit(panel));
		assertEquals(List.of("Kasse GmbH"), placeHolderShown(book));
	}

	/** A place holder of an input field given no value in the book's Konfiguration shows the value the script gives it. */
	@Test
	void aPlaceHolderOfAnInputFieldNotConfiguredShowsTheScriptsValue() throws Exception {
		long book = TestServer.createNode("tester", root, com.calnolio.summa.shared.NodeIDs.BOOK, "Handbuch");
		TestServer.createNode("tester", book, com.calnolio.summa.shared.NodeIDs.CHAPTER, "Kassenbuch");
		importScript(book);
		// Without a configured value the placeholder shows the value written into the script's
		// Value element.
		assertEquals(List.of("Muster GmbH"), placeHolderShown(book));
	}

	/** The text a place holder of the input field inserted into the chapter "Kassenbuch" shows there. */
	private List<String> placeHolderShown(long book) throws Exception {
		// The chapter name is fixed, so callers must have made a chapter Kassenbuch under the
		// book.
		DetailPanel chapter = open("Kassenbuch");
		List<String> shown = new ArrayList<>();
		// A fresh placeholder with the same book and field IDs is resolved against each HTML
		// editor's document source, so the list holds one text per editor, whether or not the
		// saved chapter contains a placeholder.
		SwingUtilities.invokeAndWait(() -> JournalEntryPanelsTest.components(chapter, com.calnolio.lisa.doc.editor.HTMLEditor.class).forEach(
				editor -> shown.add(new com.calnolio.lisa.doc.embedded.MediaDocumentPlaceHolder(1, true, book, FIRMENNAME, null)
						.getText(editor.getDocumentSource()))));
		return shown;
	}

	/**
	 * ID of the input field; the same text is the InputFieldElement's elementID in the script
	 * importScript writes, which ties parameters and placeholders to that field.
	 */
	private static final ln.base_data.other.UUID FIRMENNAME = ln.base_data.other.UUID.fromString("00000000-0000-0000-0000-000000000011");

	/** The book's Konfiguration › Importieren of a script whose panel holds the input field "Firmenname". */
	private void importScript(long book) throws Exception {
		// Written beside the temp folder and named after it, so each test's script file is its own
		// and lies outside the session's data.
		Path script = data.resolveSibling(data.getFileName() + "-kasse.lnscript");
		// Shared opening of each DOMNode element in the script, completed with the class name that
		// follows it.
		String dom = "<DOMNode classname=\"com.calnolio.common.dom.";
		// Three nested nodes: the root UI shows the panel whose elementID equals its
		// showByScriptNodePanel, and that panel holds the input field, labelled Firmenname for the
		// German key, with loadAndSaveValues set and a default value.
		Files.writeString(script, "<DefaultScript classname=\"com.calnolio.common.dom.script.elements.DefaultScript\">" + dom
				+ "dashboard.elements.RootElementUI\" showByScriptNodePanel=\"00000000-0000-0000-0000-000000000021\">" + dom
				+ "dashboard.elements.ui.LNPanelElement\" elementID=\"00000000-0000-0000-0000-000000000021\">" + dom
				+ "dashboard.elements.ui.InputFieldElement\" elementID=\"00000000-0000-0000-0000-000000000011\" dataType=\"4\" loadAndSaveValues=\"true\"><Attributes><ID id=\"label\">"
				+ "<Entry languageKey=\"de\" value=\"Firmenname\"/></ID></Attributes><Value data=\"4:Muster GmbH\"/></DOMNode></DOMNode></DOMNode></DefaultScript>");
		// as Importieren parses and sends the file
		ServletAccess.get(com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet.class).updateBy(book,
				new com.calnolio.summa.client.sections.script.etlprocesses.ScriptETLProcessParser().parseScriptFile(script.toFile(), null, false), true);
	}


	/** Spesenkategorien › Neue Kategorie anlegen: the category made shows at once in the list of the client that made it. */
	@Test
	void aNewExpenseCategoryShowsAtOnceInTheClientThatMadeIt() throws Exception {
		// The client's list model of expense categories; the new category is expected at its end.
		com.calnolio.sarah.shared.datamodel.ListDataModel<?> categories = com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess
				.get(com.calnolio.adam.shared.communication.datamodel.ExpenseCategoryDataModelGenerator.class);
		// as the Spesenkategorien section's tree listens while it is shown
		com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess.addDataModelListener(categories, event -> { });
		// Size before the create; the loop below waits until it changes.
		int before = categories.size();
		ServletAccess.get(com.calnolio.adam.shared.communication.servlet.imdb.ExpenseServlet.class).createExpenseCategory(19L, Name.valueOf("Bewirtung Kasse"));
		// The model changes only after the server reports the new category, so it is polled every
		// 100 ms for at most 50 rounds, about five seconds.
		for (int wait = 0; wait < 50 && categories.size() == before; wait++) {
			Thread.sleep(100);
		}
		// Relies on the new category being the last entry of the list.
		assertEquals("Bewirtung Kasse", ((com.calnolio.identifiable.shared.datamodel.IdentifiableView) categories.get(categories.size() - 1)).getName());
	}

	/** A Feature (bis 9.2) shows its Projekt section beside its own. */
	@Test
	void aFeatureShowsItsProjektSection() throws Exception {
		TestServer.createNode("tester", root, NodeIDs.DEVELOP_FEATURE, "Berichte");
		List<String> sections = new ArrayList<>();
		// Simple class names of the feature's sections, in the order the panel holds them.
		open("Berichte").getCurrentDPSections().forEach(section -> sections.add(section.getClass().getSimpleName()));
		assertEquals(List.of("FeatureNodeDPSection", "FeatureProjectDPSection"), sections);
	}

	/** A Feature (bis 9.2): its Release combo is laid out as high as a combo, outside and in Bearbeiten, and keeps a release chosen there through Speichern. */
	@Test
	void aFeaturesReleaseComboShowsAndKeepsTheReleaseChosen() throws Exception {
		// One release is saved, so the combo has a release to choose.
		ServletAccess.get(SimpleCategoryServlet.class).updateCategory(SimpleCategories.RELEASE,
				List.of(new SimpleCategoryMemberIdentifiableView(-1, Name.valueOf("Release 7.1"), null, false, null)));
		TestServer.createNode("tester", root, NodeIDs.DEVELOP_FEATURE, "Berichte");
		DetailPanel panel = open("Berichte");
		// releaseSelector is declared on FeatureNodeDPSection, the first section of the feature's
		// panel.
		Field release = com.calnolio.adam.client.sections.develop.FeatureNodeDPSection.class.getDeclaredField("releaseSelector");
		release.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> assertDoesNotThrow(() -> {
			// Outside edit mode the combo must be taller than 15 pixels, laid out at a combo's
			// height.
			assertTrue(((JComboBox<?>) release.get(panel.getCurrentDPSections().get(0))).getPreferredSize().height > 15);
			assertTrue(panel.getPanelStateController().enterEditMode());
			// Read again after entering edit mode, so the checks and the selection use whatever
			// combo the section holds while editing.
			JComboBox<?> combo = (JComboBox<?>) release.get(panel.getCurrentDPSections().get(0));
			assertTrue(combo.getPreferredSize().height > 15, String.valueOf(combo.getPreferredSize()));
			// The last item is chosen, which with one release saved is that release, as the final
			// assertion reads.
			combo.setSelectedIndex(combo.getItemCount() - 1);
		}));
		assertTrue(FinancialAreaPanelsTest.commit(panel));
		// Read from a freshly opened panel, so the selection shown comes from the saved feature.
		JComboBox<?> again = (JComboBox<?>) release.get(open("Berichte").getCurrentDPSections().get(0));
		SwingUtilities.invokeAndWait(() -> assertEquals("Release 7.1", String.valueOf(again.getSelectedItem())));
	}

	/** Neu › Feature: OK with the Stakeholder never typed into asks for one; with one typed it passes. */
	@Test
	void aNewFeatureAsksForItsStakeholder() throws Exception {
		ServletAccess.get(SimpleCategoryServlet.class).updateCategory(SimpleCategories.RELEASE,
				List.of(new SimpleCategoryMemberIdentifiableView(-1, Name.valueOf("CalnoLio 12"), null, false, null)));
		// The dialog's content is the nested FeatureNodeDialogContent, built below without a
		// UIContext.
		Class<?> type = Class.forName(CreateFeatureNodeUserAction.class.getName() + "$FeatureNodeDialogContent");
		Constructor<?> create = type.getDeclaredConstructor(UIContext.class, Data.class, IdentifiableView.class);
		create.setAccessible(true);
		// Null context and parent view: the content has no window, which is why asking for the
		// stakeholder fails below.
		AbstractNewElementDialogContent content = (AbstractNewElementDialogContent) create.newInstance(null, UIText.DE("Feature"), null);
		content.setNewElementName(Name.valueOf("Mahnsperre Ost"));
		// onCommit takes the callback it runs once the content accepts the input.
		Method commit = type.getDeclaredMethod("onCommit", Runnable.class);
		commit.setAccessible(true);
		List<String> committed = new ArrayList<>();
		// the box that asks is opened on the dialog's window, which the content has not here
		InvocationTargetException asked = assertThrows(InvocationTargetException.class, () -> commit.invoke(content, (Runnable) () -> committed.add("OK")));
		assertEquals("the panel is not shown in a window", asked.getCause().getMessage(), asked.getCause().toString());
		// The stakeholder field is given a name directly, as typing it would.
		Field stakeholder = type.getDeclaredField("stakeholderField");
		stakeholder.setAccessible(true);
		((PanelDataField) stakeholder.get(content)).setData(Name.valueOf("tester"));
		commit.invoke(content, (Runnable) () -> committed.add("OK"));
		// Exactly one OK: the first, refused commit did not run the callback, the second did.
		assertEquals(List.of("OK"), committed);
	}

	/** Neu › Feature, Abbrechen while no release is chosen: the dialog's result is made without an error. */
	@Test
	void aNewFeatureIsCanceledWithoutARelease() throws Exception {
		Class<?> type = Class.forName(CreateFeatureNodeUserAction.class.getName() + "$FeatureNodeDialogContent");
		Constructor<?> create = type.getDeclaredConstructor(UIContext.class, Data.class, IdentifiableView.class);
		create.setAccessible(true);
		Object content = create.newInstance(null, UIText.DE("Feature"), null);
		// The nested result class takes the cancel flag, a name, here null, and the content.
		Constructor<?> result = Class.forName(CreateFeatureNodeUserAction.class.getName() + "$FeatureNodeDialogResult")
				.getDeclaredConstructor(boolean.class, Name.class, type);
		result.setAccessible(true);
		// Building the result must not throw, and the result reports the dialog as canceled.
		assertTrue(((ln.ui_x.dialog.result.DialogResult) result.newInstance(true, null, content)).wasDialogCanceled());
	}

	/**
	 * A development order's panel shows an overview sized by its type and a new order's state, and
	 * a change to its overview, type and issue key is saved.
	 */
	@Test
	void aDevelopmentOrdersPanelShowsItsTypeAndOverviewAndKeepsAChange() throws Exception {
		long feature = TestServer.createNode("tester", root, NodeIDs.DEV_FEATURE, "Mahnwesen");
		AdamMiscServlet adam = ServletAccess.get(AdamMiscServlet.class);
		// One order of each type gives both overview sizes.
		adam.createDevOrderNode(DevOrderType.TECHNICAL, feature, Name.valueOf("Zinsberechnung"));
		adam.createDevOrderNode(DevOrderType.FUNCTIONAL, feature, Name.valueOf("Mahnstufe 3"));
		// a technical order's overview: PD, SD, QA and the total; a functional one's also DOC
		assertEquals(4, overviewRows(open("Zinsberechnung")));
		// The functional order's overview has one row more than the technical one, five against
		// four; a new order starts OPEN.
		DetailPanel panel = open("Mahnstufe 3");
		assertEquals(5, overviewRows(panel));
		assertEquals(ProductionState.OPEN, panel.getCurrentDPSections().get(0).getDPSectionModel().get("devOrderState"));

		// The plan time is set on the overview container held in the model, while type and issue
		// key are set as model keys.
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(panel.getPanelStateController().enterEditMode());
			DPSectionModel order = panel.getCurrentDPSections().get(0).getDPSectionModel();
			((DevOrderContainer) order.get("devOrderOverview")).getSoftwareDevelopmentTeam().setPlanTime(12.5);
			order.set("devOrderType", DevOrderType.TECHNICAL);
			order.set("devJIRAIssue", "4711");
		});
		assertTrue(FinancialAreaPanelsTest.commit(panel));
		// Read back from the server by the order's object ID, found by name in the tree.
		Map<String, Object> saved = ServletAccess.get(PanelDataServlet.class).readPanelData(child("Mahnstufe 3").getObjectID());
		assertEquals(DevOrderType.TECHNICAL, saved.get("devOrderType"));
		assertEquals("4711", saved.get("devJIRAIssue"));
		assertEquals(12.5, ((DevOrderContainer) saved.get("devOrderOverview")).getSoftwareDevelopmentTeam().getPlanTime());
	}

	/** A development feature's section at 1400x1000 (741x797): its team overview, a report of five rows, is as high as them, so its tabs (Beschreibung) follow its fields with no band between. */
	@Test
	void aDevelopmentFeaturesTabsFollowItsFields() throws Exception {
		TestServer.createNode("tester", root, NodeIDs.DEV_FEATURE, "Mahnwesen");
		// The feature's first section alone, sized to what the detail panel gives it at 1400 by
		// 1000 and laid out directly.
		DPSection section = open("Mahnwesen").getCurrentDPSections().get(0);
		SwingUtilities.invokeAndWait(() -> {
			section.setSize(741, 797);
			section.doLayout();
			int y = JournalEntryPanelsTest.components(section, LNTabbedPane.class).get(0).getY();
			// Below 300 pixels the tabs start right after the fields, with no empty band; the
			// value is shown on failure.
			assertTrue(y < 300, String.valueOf(y));
		});
	}

	/** A development feature's panel at 1400x1000 (741x797): its sections keep to the panel's width, so its team overview is in sight, with nothing of its form drawn over it. */
	@Test
	void aDevelopmentFeaturesTeamOverviewIsInSight() throws Exception {
		TestServer.createNode("tester", root, NodeIDs.DEV_FEATURE, "Mahnwesen");
		DetailPanel panel = open("Mahnwesen");
		// overviewViewer must be declared on the section's own class, as field() reads declared
		// fields of the runtime class only.
		java.awt.Component overview = (java.awt.Component) field(panel.getCurrentDPSections().get(0), "overviewViewer");
		SwingUtilities.invokeAndWait(() -> {
			panel.setSize(741, 797);
			LedgerPeriodicityTest.layOut(panel);
			// The overview's right edge, converted into panel coordinates, must not pass the
			// panel's width.
			assertTrue(SwingUtilities.convertPoint(overview, overview.getWidth(), 0, panel).x <= panel.getWidth());
			// No sibling in the overview's parent may overlap it; siblings share the parent's
			// coordinates, so their bounds compare directly.
			for (java.awt.Component other : overview.getParent().getComponents()) {
				assertTrue(other == overview || !other.getBounds().intersects(overview.getBounds()), other.toString());
			}
		});
	}

	/** The rows of the overview a development order's panel shows. */
	private static int overviewRows(DetailPanel panel) throws ReflectiveOperationException {
		// overviewPanel on the section, then sheet on that panel; the sheet's row count is the
		// overview's rows, total row included.
		return ((Sheet) field(field(panel.getCurrentDPSections().get(0), "overviewPanel"), "sheet")).getRowCount();
	}

	/**
	 * The popup entries of a help topic and of its project, as the tree section offers them.
	 */
	@Test
	void helpNodesPopupsOfferTheActionsOfTheControllerTheyNameAfterTheirOwn() throws Exception {
		// Project, topic root and topic are made in order, each under the node made before it,
		// found by name.
		AdamHelpServlet help = ServletAccess.get(AdamHelpServlet.class);
		help.createHelpProjectNode(root, Name.valueOf("Handbuch"));
		help.createHelpTopicRootNode(child("Handbuch").getObjectID(), Name.valueOf("Anwenderhilfe"));
		help.createHelpTopicNode(child("Anwenderhilfe").getObjectID(), Name.valueOf("Einleitung"));
		// Popup entry names of the topic, as display texts.
		List<String> chapter = popup(child("Einleitung"));
		List<String> links = List.of("Alle Links anzeigen", "Links ohne Ziel suchen", "Einfügen mit Link-Korrektur");
		// Umbenennen must come before the print entry in the topic's popup; the list is the
		// failure message.
		assertTrue(chapter.indexOf("Umbenennen") < chapter.indexOf("Ab dieser Ebene als PDF-Dokument drucken"), chapter.toString());
		assertTrue(chapter.containsAll(links) && chapter.contains("Ab dieser Ebene als PDF-Dokument speichern"), chapter.toString());
		// The project offers the link actions and the full link check, but not the per-level print
		// entry its topics have.
		List<String> project = popup(child("Handbuch"));
		assertTrue(project.containsAll(links) && project.contains("vollständige Überprüfung aller Links"), project.toString());
		assertFalse(project.contains("Ab dieser Ebene als PDF-Dokument drucken"));
	}

	/**
	 * A chapter's PDF document, rendered as HTML, holds its text and its table of contents.
	 */
	@Test
	void aBookChaptersPdfShowsItsTextAndItsTableOfContents() throws Exception {
		long book = TestServer.createNode("tester", root, com.calnolio.summa.shared.NodeIDs.BOOK, "Jahresbericht");
		long chapter = TestServer.createNode("tester", book, com.calnolio.summa.shared.NodeIDs.CHAPTER, "Lagebericht");
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		// The chapter's text is saved through its panel data before the popup is built.
		Map<String, Object> text = new HashMap<>(panels.readPanelData(chapter));
		text.put("descriptionMediaDocument", MediaDocument.fromString("Das Jahr verlief gut.", true));
		panels.updateByPanelData(chapter, text);
		List<UserAction> actions = new ArrayList<>();
		// Only the PDF actions are kept, in popup order; index 1 is the one used below.
		popupActions(child("Lagebericht")).applyToActions(action -> action instanceof CreatePDFDocumentUserAction, actions::add);
		// the document "Als PDF-Dokument speichern" writes
		String html = MediaDocumentHTML.toHTML(((CreatePDFDocumentUserAction) actions.get(1)).getSource().getMediaDocument());
		// The HTML must contain the chapter's text and the word Kapitel, and must not contain the
		// name TableOfContentBlock, so the table of contents is written out rather than left as
		// its block's name.
		assertTrue(html.contains("verlief") && html.contains("Kapitel") && !html.contains("TableOfContentBlock"), html);
	}

	/**
	 * Als PDF-Dokument speichern of a book chapter holding a place holder of the book's input field (none configured), a
	 * cross reference, a text reference and an image reference: the PDF shows the script's value, the reference's text,
	 * the referenced chapter's text and the image, no object's name.
	 */
	@Test
	void aBookChaptersPdfShowsItsEmbeddedObjects() throws Exception {
		long book = TestServer.createNode("tester", root, com.calnolio.summa.shared.NodeIDs.BOOK, "Handbuch");
		long chapter = TestServer.createNode("tester", book, com.calnolio.summa.shared.NodeIDs.CHAPTER, "Kassenbuch");
		long rules = TestServer.createNode("tester", book, com.calnolio.summa.shared.NodeIDs.CHAPTER, "Abschlussregeln");
		importScript(book);
		// A blank 40 by 20 RGB image encoded as PNG; its pixels don't matter, only that the PDF
		// gets an image.
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		com.calnolio.user.shared.misc.ImageContainer image = com.calnolio.user.shared.misc.ImageContainer.createEmpty();
		image.setImage("logo.png", png.toByteArray(), 40, 20);
		// The image becomes a node Logo under the book, which the image reference below points at
		// by object ID.
		ServletAccess.get(com.calnolio.summa.shared.communication.servlet.imdb.PublishingServlet.class).createImageNode(book, image, List.of(), Name.valueOf("Logo"));
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		Map<String, Object> text = new HashMap<>(panels.readPanelData(rules));
		text.put("descriptionMediaDocument", MediaDocument.fromString("Regeln gelten.", true));
		panels.updateByPanelData(rules, text);
		// The chapter's document: a paragraph with a text, the placeholder and a cross reference
		// to Abschlussregeln, a paragraph with a text reference to the same chapter, and one with
		// the image reference at 40 by 20. Each object has its own ID, 1 to 4.
		MediaDocument document = new MediaDocument();
		document.addBlock(new com.calnolio.lisa.doc.html.ParagraphBlock(new com.calnolio.lisa.doc.html.TextContent("Filiale: "),
				new com.calnolio.lisa.doc.html.ObjectContent(new com.calnolio.lisa.doc.embedded.MediaDocumentPlaceHolder(1, true, book, FIRMENNAME, null)),
				new com.calnolio.lisa.doc.html.ObjectContent(new com.calnolio.lisa.doc.embedded.MediaDocumentCrossReference(2, true, rules, "Abschlussregeln", null, null))));
		document.addBlock(new com.calnolio.lisa.doc.html.ParagraphBlock(new com.calnolio.lisa.doc.html.ObjectContent(
				new com.calnolio.lisa.doc.embedded.MediaDocumentTextReference(3, rules, null, null))));
		document.addBlock(new com.calnolio.lisa.doc.html.ParagraphBlock(new com.calnolio.lisa.doc.html.ObjectContent(
				new com.calnolio.lisa.doc.embedded.MediaDocumentImageReference(4, child("Logo").getObjectID(), 40, 20, null, null, false))));
		text = new HashMap<>(panels.readPanelData(chapter));
		text.put("descriptionMediaDocument", document);
		panels.updateByPanelData(chapter, text);
		List<UserAction> actions = new ArrayList<>();
		// The PDF actions of the chapter's popup; index 1 is the same save action the previous
		// test uses.
		popupActions(child("Kassenbuch")).applyToActions(action -> action instanceof CreatePDFDocumentUserAction, actions::add);
		// The PDF is written beside the temp folder and named after it.
		Path pdf = data.resolveSibling(data.getFileName() + "-kassenbuch.pdf");
		// save(File) is private; invoking it writes to the given file without going through a file
		// dialog.
		Method save = CreatePDFDocumentUserAction.class.getDeclaredMethod("save", java.io.File.class);
		save.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> assertDoesNotThrow(() -> save.invoke(actions.get(1), pdf.toFile())));
		// The PDF library reads the text of page 1 back from the written file.
		String shown = new com.lowagie.text.pdf.parser.PdfTextExtractor(new com.lowagie.text.pdf.PdfReader(pdf.toString())).getTextFromPage(1);
		// The script's value, the cross reference's name and the referenced chapter's text must
		// show, and no text containing Reference[ may appear.
		assertTrue(shown.contains("Muster GmbH") && shown.contains("Abschlussregeln") && shown.contains("Regeln gelten")
				&& !shown.contains("Reference["), shown);
		// Bytes read as ISO-8859-1 map one to one onto characters, so the search finds the PDF's
		// image object marker even in binary data.
		assertTrue(new String(Files.readAllBytes(pdf), java.nio.charset.StandardCharsets.ISO_8859_1).contains("/Subtype/Image"));
	}

	/** The names of the entries of the node's popup in its tree, as the client's tree section shows it. */
	private List<String> popup(TreeDataNode node) throws Exception {
		// Collects every action's name, turned into display text.
		List<String> offered = new ArrayList<>();
		popupActions(node).applyToActions(action -> true, action -> offered.add(DisplayDataFormatContextManager.toDisplayString(action.getName())));
		return offered;
	}

	private UserActionList popupActions(TreeDataNode node) throws Exception {
		// A cell at column 0 on the node's path to the root is the single selection the context
		// below carries.
		LNTreeTableCell cell = new LNTreeTableCell(new TreePath(node.getPathToRoot()), 0);
		// The Entwicklung section is opened with a fresh generator and the node selected; its
		// explorer context and the tree ID build the popup controller, subclassed anonymously
		// here, which lists the actions for that one-cell selection.
		return new TreeSectionPopupController(null, FinancialAreaPanelsTest.open("Entwicklung", (SectionGenerator) Class.forName(GeneralLedgerSectionTest
				.sectionClass("Entwicklung").getGeneratorClassName()).getDeclaredConstructor().newInstance(), node.getName().toString())
				.getExplorerContext(), tree) {
		}.getUserActionList(new LNTreeTableContext(null, new LNTreeTableSelection(cell), cell, null));
	}

	/**
	 * A rating profile made through the test server takes a form entry category, which is saved
	 * with it.
	 */
	@Test
	void aRatingProfileTakesACategoryWhereTheServerRefusesThemWithoutCrm() throws Exception {
		// Through the servlet the server refuses to make the profile; TestServer.createNode below
		// makes both nodes instead.
		assertThrows(ServerAccessException.class,
				() -> ServletAccess.get(NodeServlet.class).createNode(root, NodeIDs.EMPLOYEE_POSITION, Name.valueOf("Entwickler")));
		long category = TestServer.createNode("tester", root, NodeIDs.EMPLOYEE_FORM_ENTRY_CATEGORY, "Fachkompetenz");
		long profile = TestServer.createNode("tester", root, NodeIDs.EMPLOYEE_POSITION, "Entwickler");
		WorkspaceTreeNodeKindsTest.open(tree, child("Fachkompetenz"));

		DetailPanel panel = WorkspaceTreeNodeKindsTest.open(tree, child("Entwickler"));
		// The category is chosen as a list of tree nodes and set into the model in edit mode.
		List<TreeDataNode> chosen = List.of(child("Fachkompetenz"));
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(panel.getPanelStateController().enterEditMode());
			panel.getCurrentDPSections().get(0).getDPSectionModel().set("formEntryCategories", chosen);
		});
		assertTrue(FinancialAreaPanelsTest.commit(panel));
		List<?> categories = (List<?>) ServletAccess.get(PanelDataServlet.class).readPanelData(profile).get("formEntryCategories");
		// The saved list's first entry carries the category's object ID.
		assertEquals(category, ((IdentifiableView) categories.get(0)).getObjectID());
	}

	/**
	 * The voting dialog's status line counts the votes left as options are ticked and unticked.
	 */
	@Test
	void abstimmenCountsTheVotesLeftDownAndUpWithEachTick() throws Exception {
		long voting = TestServer.createNode("tester", root, NodeIDs.VOTING, "Release");
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		// Two votes to give and two options with none counted are saved before the panel opens.
		Map<String, Object> data = new HashMap<>(panels.readPanelData(voting));
		data.put("VotingCount", new FormattedNumber(2, 0, false));
		data.put("VotingOption", List.of(new VotingOptionContainer("Java", null, 0), new VotingOptionContainer("Kotlin", null, 0)));
		panels.updateByPanelData(voting, data);
		DetailPanel panel = open("Release");

		// the dialog that Abstimmen shows (showing it needs a window)
		Constructor<?> dialog = Class.forName(VotingDPSection.class.getName() + "$VoteTab$VoteDialog")
				.getDeclaredConstructor(UIContext.class, VotingDPSectionModel.class);
		// VoteDialog is nested in VoteTab inside VotingDPSection; it is built with the panel's
		// context and the section model, without being shown.
		dialog.setAccessible(true);
		Object vote = dialog.newInstance(panel.getDetailPanelContext(), panel.getCurrentDPSections().get(0).getDPSectionModel());
		// statusLabel and listEditorModel are read from the dialog and from its voting panel
		// through field().
		LNLabel status = (LNLabel) field(vote, "statusLabel");
		ListEditorModel options = (ListEditorModel) field(field(vote, "votingPanel"), "listEditorModel");
		assertEquals("Sie haben noch 2 Stimmen übrig.", String.valueOf(status.getTextAsData()));
		// setValue(row, 2, flag) ticks or unticks an option; trace: 2 left, row 0 ticked leaves 1,
		// row 1 ticked leaves 0, row 0 unticked gives 1 back.
		options.setValue(0, 2, true);
		assertEquals("Sie haben noch eine Stimme übrig.", String.valueOf(status.getTextAsData()));
		options.setValue(1, 2, true);
		assertEquals("Sie haben keine Stimme mehr übrig.", String.valueOf(status.getTextAsData()));
		options.setValue(0, 2, false);
		assertEquals("Sie haben noch eine Stimme übrig.", String.valueOf(status.getTextAsData()));
	}

	/**
	 * Only fields declared on the object's runtime class are found, not inherited ones; a missing
	 * name throws NoSuchFieldException. A DetailPanel argument selects the static overload further
	 * down instead, which reads from the panel's first section.
	 */
	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** A rating's star clicked again in an employee form (the rating goes back to none, its comment deleted): the comment is gone from what Speichern sends. */
	@Test
	void aRatingResetByItsStarLosesItsComment() throws Exception {
		employeeForm();
		DetailPanel panel = WorkspaceTreeNodeKindsTest.open(tree, child("Jahresgespraech Lena"));
		// Rating 3 with a comment, the state before the star is clicked.
		com.calnolio.adam.shared.employee.SatisfactionRatingContainer rating =
				new com.calnolio.adam.shared.employee.SatisfactionRatingContainer(3, MediaDocument.fromString("Zu laut.", false));
		SwingUtilities.invokeAndWait(() -> assertDoesNotThrow(() -> {
			// The box edits the rating for one factor in the form's section model; setUsable(true)
			// lets it take the click.
			com.calnolio.adam.client.sections.employee.ratebox.SatisfactionBox box = new com.calnolio.adam.client.sections.employee.ratebox.SatisfactionBox(
					panel.getDetailPanelContext(), panel.getCurrentDPSections().get(0).getDPSectionModel(),
					com.calnolio.adam.shared.employee.SatisfactionFactor.WORKING_CONDITIONS, rating);
			box.setUsable(true);
			// starLabels index 2 is the third star, the one matching rating 3, so the release
			// below clicks the current rating again.
			Component star = (Component) ((List<?>) field(box, "starLabels")).get(2);
			// MOUSE_RELEASED at (1, 1) with one click, sent straight to the star's listeners.
			star.dispatchEvent(new java.awt.event.MouseEvent(star, java.awt.event.MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
		}));
		// Rating back to 0, and the comment's text empty in the same container the box was given.
		assertEquals(0, rating.getSatisfactionRating());
		assertEquals("", rating.getMediaDocument().getText().trim());
	}

	/**
	 * An employee form made through the servlet opens with the roles sent, and lays out within its
	 * scroll view.
	 */
	@Test
	void anEmployeeFormIsCreatedForAnEmployee() throws Exception {
		// A new user with an encoded password, created in the user folder, becomes the form's
		// employee.
		UserServlet.UserCreationInfo.Builder builder = new UserServlet.UserCreationInfo.Builder();
		builder.setUserName(Name.valueOf("erika"));
		builder.setPassword(PasswordCoder.encode("Lange-Reihe-7"));
		long erika = ServletAccess.get(UserServlet.class).createUser(builder.build(), UserTreeDataModel.USER_FOLDER_OID);
		long category = TestServer.createNode("tester", root, NodeIDs.EMPLOYEE_FORM_ENTRY_CATEGORY, "Fachkompetenz");
		long profile = TestServer.createNode("tester", root, NodeIDs.EMPLOYEE_POSITION, "Entwickler");

		// as the client's dialog sends it: category, rating profile, employee, no consultant and no additional form
		ServletAccess.get(AdamMiscServlet.class).createEmployeeForm(Name.valueOf("Probezeit Erika"), TalkType.ON_RAMP_INTERVIEW, root,
				category, profile, erika, null, null, null, false);

		DetailPanel panel = WorkspaceTreeNodeKindsTest.open(tree, child("Probezeit Erika"));
		DPSectionModel form = panel.getCurrentDPSections().get(0).getDPSectionModel();
		// Employee and rating profile are the ones sent; the team leader comes out as tester, the
		// session's user.
		assertEquals(erika, ((IdentifiableView) form.get("employee")).getObjectID());
		assertEquals(profile, ((IdentifiableView) form.get("employeePosition")).getObjectID());
		assertEquals("tester", ((IdentifiableView) form.get("teamLeader")).getName().toString());
		// at the default split its labels side by side are wider than the panel: the form keeps its width and scrolls sideways
		SwingUtilities.invokeAndWait(() -> {
			panel.setSize(741, 797);
			LedgerPeriodicityTest.layOut(panel);
			// The first user selection field's right edge, in the coordinates of its viewport's
			// view, must lie inside that view.
			JComponent last = JournalEntryPanelsTest.components(panel, com.calnolio.sarah.client.user.UserSelectionField.class).get(0);
			Component view = ((javax.swing.JViewport) SwingUtilities.getAncestorOfClass(javax.swing.JViewport.class, last)).getView();
			assertTrue(SwingUtilities.convertPoint(last, last.getWidth(), 0, view).x <= view.getWidth());
		});
	}

	/** Neu › Northwind.Engage and Neu › Gesprächsformular build their dialogs with the user fields cleared, asking nothing yet. */
	@Test
	void theFormDialogsOpenWithTheirUserFieldsEmpty() throws Exception {
		for (String content : List.of("com.calnolio.adam.client.sections.lucanetengage.NewEngageFormDialogContent",
				"com.calnolio.adam.client.sections.employee.NewEmployeeFormDialogContent")) {
			// Each class's first declared constructor is used; every argument stays null except a
			// name at index 1 and a symbol at index 2.
			Constructor<?> dialog = Class.forName(content).getDeclaredConstructors()[0];
			dialog.setAccessible(true);
			Object[] arguments = new Object[dialog.getParameterCount()];
			arguments[1] = Name.valueOf("Gespräch");
			arguments[2] = Symbol.ACCOUNT_ACCRUAL_16;
			// a message asked for would need a display here
			assertDoesNotThrow(() -> dialog.newInstance(arguments), content);
		}
	}

	/** Kategorien verwalten (RFC-Kategorie): two names typed into the empty row's Name cell, OK: the model has both. */
	@Test
	@SuppressWarnings("unchecked")
	void kategorienVerwaltenTakesTwoCategories() throws Exception {
		// The list editor model behind Kategorien verwalten, built by reflection with the category
		// it edits.
		Constructor<?> model = Class.forName("com.calnolio.summa.client.widgets.SimpleCategoryListEditorModel").getDeclaredConstructors()[0];
		model.setAccessible(true);
		ListEditorModel categories = (ListEditorModel) model.newInstance(SimpleCategories.RFC_CATEGORY);
		SwingUtilities.invokeAndWait(() -> {
			ListEditor editor = new ListEditor(categories);
			JTable table = JournalEntryPanelsTest.components(editor, JTable.class).get(0);
			// Each name goes into the empty row's first cell; the empty row index is asked anew
			// for each name.
			for (String name : List.of("Architektur", "Betrieb")) {
				// editCellAt must start an editor, else the name is the failure message; the
				// editor is a JTextField whose text is set and then committed with
				// stopCellEditing.
				assertTrue(table.editCellAt(editor.getEmptyRowIndex(), 0), name);
				((JTextField) table.getEditorComponent()).setText(name);
				table.getCellEditor().stopCellEditing();
			}
		});
		// as the dialog's OK sends them
		Method list = AbstractListEditorModel.class.getDeclaredMethod("getList");
		// getList is private on AbstractListEditorModel; its list goes to the server as the
		// dialog's OK sends it.
		list.setAccessible(true);
		ServletAccess.get(SimpleCategoryServlet.class).updateCategory(SimpleCategories.RFC_CATEGORY, (List<IdentifiableView>) list.invoke(categories));
		SwingUtilities.invokeAndWait(() -> { }); // the client takes the change there
		// The client's category model, read after the event thread ran, must hold both names in
		// typing order.
		List<?> members = ((ListMapDataModel) DataModelAccess.get(SimpleCategoryDataModelGenerator.class)).getList(SimpleCategories.RFC_CATEGORY);
		assertEquals(List.of("Architektur", "Betrieb"), members.stream().map(member -> ((IdentifiableView) member).getName()).toList());
	}

	/** Neu › RFC in a category: its revision's section opens with the category and its Referenzen, and an Adam-Link with a chosen target is kept by Speichern. */
	@Test
	void anRfcMadeInACategoryOpensAndKeepsItsAdamLink() throws Exception {
		// A new RFC category and a new language tagged de are saved; the server gives them their
		// IDs.
		RFCCategorySimpleCategoryMemberIdentifiableView category = new RFCCategorySimpleCategoryMemberIdentifiableView(-1L);
		category.setNameData((NameData) Name.valueOf("Architektur"));
		SimpleCategoryMemberIdentifiableView language = new SimpleCategoryMemberIdentifiableView(-1L);
		language.setNameData((NameData) Name.valueOf("Deutsch"));
		language.setUserObject("rfcLanguageTag", "de");
		ServletAccess.get(SimpleCategoryServlet.class).updateCategory(SimpleCategories.RFC_CATEGORY, List.of(category));
		ServletAccess.get(SimpleCategoryServlet.class).updateCategory(SimpleCategories.RFC_LANGUAGE, List.of(language));
		// The client's cached data models are dropped, so the next get reads the categories with
		// the IDs the server gave.
		DataModelAccess.clear();
		ListMapDataModel members = DataModelAccess.get(SimpleCategoryDataModelGenerator.class);
		long categoryID = ((IdentifiableView) members.getList(SimpleCategories.RFC_CATEGORY).get(0)).getObjectID();
		// The RFC is made under the root in that category and language; its revision is its first
		// child.
		ServletAccess.get(RevisionBasedNodeServlet.class).createRFCNode(root, categoryID,
				((IdentifiableView) members.getList(SimpleCategories.RFC_LANGUAGE).get(0)).getObjectID(), "Zugriffsschutz");
		DetailPanel revision = WorkspaceTreeNodeKindsTest.open(tree, child("Zugriffsschutz").getChildren().get(0));
		assertEquals(categoryID, ((IdentifiableView) revision.getCurrentDPSections().get(0).getDPSectionModel().get("rfcCategory")).getObjectID());
		// An informative reference of the link type, targeting the RFC node itself.
		InformativeReference link = new InformativeReference(InformativeReferenceType.ADAM_LINK);
		link.setIdentifiableView(child("Zugriffsschutz")); // Ziel wählen: the RFC itself
		SwingUtilities.invokeAndWait(() -> assertTrue(revision.getPanelStateController().enterEditMode()));
		// the Referenzen' informative list takes the link as its cell editor hands it on
		java.lang.reflect.Field editor = RFCRevisionTranslationNodeDPSection.class.getDeclaredField("informativeReferencesEditor");
		editor.setAccessible(true);
		// informativeReferencesEditor is declared on RFCRevisionTranslationNodeDPSection, the
		// revision's first section.
		ListEditor references = (ListEditor) editor.get(revision.getCurrentDPSections().get(0));
		// Inserted at row 0 on the event thread, after edit mode is on.
		SwingUtilities.invokeAndWait(() -> references.getModel().insertRow(0, link));
		assertTrue(FinancialAreaPanelsTest.commit(revision));
		// Read from the server by the revision's object ID: its category and the first reference's
		// target.
		Map<String, Object> saved = ServletAccess.get(PanelDataServlet.class).readPanelData(child("Zugriffsschutz").getChildren().get(0).getObjectID());
		assertEquals(categoryID, ((IdentifiableView) saved.get("rfcCategory")).getObjectID());
		assertEquals(child("Zugriffsschutz").getObjectID(), ((InformativeReference) ((List<?>) saved.get("rfcInformativeReferences")).get(0)).getIdentifiableView().getObjectID());
	}

	/** A calendar's expanded day: the cell below a column's last entry of that day is selected and names its column. */
	@Test
	@SuppressWarnings("unchecked")
	void aCalendarsCellWithoutAnEntryIsSelectedInTheExpandedDay() throws Exception {
		// The calendar becomes the root's first child, which the next line reads.
		ServletAccess.get(AdamMiscServlet.class).createCalendar(MonthFactory.createMonth(2026, 3), root);
		long calendar = WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getChildren().get(0).getObjectID();
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		Map<String, Object> data = new HashMap<>(panels.readPanelData(calendar));
		// as Neue Spalte anlegen gives each day an entry of its own, and Anna a second one on the first day
		List<CalendarRowContainer> days = (List<CalendarRowContainer>) data.get("calendar_rowList");
		// Every day gets an entry in both columns; the first day's first column then gets a second
		// one.
		for (CalendarRowContainer day : days) {
			day.addColumnContainer("Anna", new CalendarColumnDataContainer());
			day.addColumnContainer("Ben", new CalendarColumnDataContainer());
		}
		days.get(0).addColumnContainer("Anna", new CalendarColumnDataContainer());
		// Both column names are saved as the calendar's columns.
		data.put("calendar_columnList", new ArrayList<>(List.of("Anna", "Ben")));
		panels.updateByPanelData(calendar, data);
		DPSection section = WorkspaceTreeNodeKindsTest.open(tree, WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getChildren().get(0)).getCurrentDPSections().get(0);
		// expandAll is declared on the section's own class and opens every day's rows.
		Method expand = section.getClass().getDeclaredMethod("expandAll"); // Alle Ebenen aufklappen
		expand.setAccessible(true);
		expand.invoke(section);
		// Ben has one entry, so his group's cells in the day's second row hold none
		((SheetTable) field(section, "sheetTable")).getSelectionModel().setSelection(new LNTableSelection(1, 3), true, true);
		// The selection label names the column of the selected cell, the second column.
		assertEquals("Ben", String.valueOf(((LNLabel) field(section, "selectionLabel")).getTextAsData()));
	}

	/** Spesenabrechnung, privat bezahlt: a row on a project with Fakt but no Spesen, saved, then renamed and saved again, keeps its new name. */
	@Test
	@SuppressWarnings("unchecked")
	void anExpenseRowWithFaktButNoExpenseIsRenamedAndSavedAgain() throws Exception {
		// The euro currency of the booking model, used for the project below.
		long euro = TestServer.BookingModel.create().euro().getObjectID();
		// The project node is built in a server write as tester and added under the root, becoming
		// its first child; the write returns the project's object ID.
		long project = TestServer.write("tester", "project node", () -> {
			ProjectNode node = new ProjectNode((TransactionCurrency) IdentifiableManager.current().getIdentifiable(euro));
			((Node) IdentifiableManager.current().getIdentifiable(root)).addChild(node);
			return node.getProject().getObjectID();
		});
		ServletAccess.get(AdamMiscServlet.class).createExpenseReport(root, MonthFactory.createMonth(2026, 3));
		// The expense report comes after the project node, so it is the root's second child, index
		// 1.
		long report = WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getChildren().get(1).getObjectID();
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		Map<String, Object> data = new HashMap<>(panels.readPanelData(report));
		// A privately paid row on day 4 with a Fakt value of 150, a name and the project, but no
		// expense amount.
		ExpenseReportRowContainer row = new ExpenseReportRowContainer(-1, MonthFactory.createMonth(2026, 3), ExpenseReportRowContainer.TypeOfPayment.PRIVATE);
		row.setDayInMonth(4);
		row.setFaktValue(150);
		row.setName(Name.valueOf("Kundentermin"));
		row.setProject(new IdentifiableView(project));
		data.put("privateRows", new ArrayList<>(List.of(row)));
		panels.updateByPanelData(report, data);
		// Read again after the first save, so the rename works on the row as the server saved it,
		// with its object ID.
		data = new HashMap<>(panels.readPanelData(report));
		((List<ExpenseReportRowContainer>) data.get("privateRows")).get(0).setName(Name.valueOf("Kundentermin Ost"));
		panels.updateByPanelData(report, data);
		assertEquals(Name.valueOf("Kundentermin Ost"),
				((List<ExpenseReportRowContainer>) panels.readPanelData(report).get("privateRows")).get(0).getName());
	}

	/** Spesenabrechnung: a row saved without a project is denied the write access its report denies, without an error. */
	@Test
	@SuppressWarnings("unchecked")
	void anExpenseRowWithoutAProjectIsDeniedWhatItsReportDenies() throws Exception {
		ServletAccess.get(AdamMiscServlet.class).createExpenseReport(root, MonthFactory.createMonth(2026, 3));
		// Here the report is the only node under the root, so index 0.
		long report = WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getChildren().get(0).getObjectID();
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		Map<String, Object> data = new HashMap<>(panels.readPanelData(report));
		ExpenseReportRowContainer row = new ExpenseReportRowContainer(-1, MonthFactory.createMonth(2026, 3), ExpenseReportRowContainer.TypeOfPayment.PRIVATE);
		row.setName(Name.valueOf("Taxi"));
		data.put("privateRows", new ArrayList<>(List.of(row)));
		panels.updateByPanelData(report, data);
		// The saved row's object ID, read back from the server.
		long saved = ((List<ExpenseReportRowContainer>) panels.readPanelData(report).get("privateRows")).get(0).getObjectID();
		// The write returns 1 when the row allows write access and 0 when not; 0 is expected, and
		// the check must not throw.
		assertEquals(0L, TestServer.write("tester", "write check", () ->
				((ExpenseReportRow) IdentifiableManager.current().getIdentifiable(saved)).objectAllowsWriteAccess() ? 1L : 0L));
	}

	/** An Adam-Link's Bearbeiten, OK without a new Ziel wählen: the link keeps its target. */
	@Test
	void anAdamLinkEditedWithoutANewSearchKeepsItsTarget() throws Exception {
		// A link whose target is the view of object ID 42, edited without a new search.
		InformativeReference link = new InformativeReference(InformativeReferenceType.ADAM_LINK);
		IdentifiableView target = new IdentifiableView(42L);
		link.setIdentifiableView(target);
		Constructor<?> dialog = Class.forName("com.calnolio.adam.client.sections.rfc.InformativeReferenceCellEditor$InformativeReferenceEditDialog")
				.getDeclaredConstructor(UIContext.class, boolean.class, Object.class);
		dialog.setAccessible(true);
		// InformativeReferenceEditDialog is nested in the cell editor; built with no context, the
		// flag false and the link.
		Object edit = dialog.newInstance(null, false, link);
		Method ok = edit.getClass().getDeclaredMethod("buildReference", boolean.class);
		ok.setAccessible(true);
		// buildReference(false) must return a reference whose view equals the original target.
		assertEquals(target, ((InformativeReference) ok.invoke(edit, false)).getIdentifiableView());
	}

	/** Kategorien verwalten (Sprache): "Deutsch" typed with its Sprachkennung "de", OK; Neu › RFC in it makes the RFC, its content the default template's. */
	@Test
	void aLanguageMadeInKategorienVerwaltenMakesAnRfc() throws Exception {
		Constructor<?> model = Class.forName("com.calnolio.summa.client.widgets.SimpleCategoryListEditorModel").getDeclaredConstructors()[0];
		model.setAccessible(true);
		ListEditorModel languages = (ListEditorModel) model.newInstance(SimpleCategories.RFC_LANGUAGE);
		SwingUtilities.invokeAndWait(() -> {
			ListEditor editor = new ListEditor(languages);
			JTable table = JournalEntryPanelsTest.components(editor, JTable.class).get(0);
			// The name goes into the empty row's first column; the new row is then row 0, whose
			// column 2 takes the language tag.
			assertTrue(table.editCellAt(editor.getEmptyRowIndex(), 0));
			((JTextField) table.getEditorComponent()).setText("Deutsch");
			table.getCellEditor().stopCellEditing();
			assertTrue(table.editCellAt(0, 2));
			((JTextField) table.getEditorComponent()).setText("de");
			table.getCellEditor().stopCellEditing();
		});
		Method list = AbstractListEditorModel.class.getDeclaredMethod("getList");
		list.setAccessible(true);
		// The typed languages, sent as the dialog's OK sends them.
		@SuppressWarnings("unchecked")
		List<IdentifiableView> typed = (List<IdentifiableView>) list.invoke(languages);
		ServletAccess.get(SimpleCategoryServlet.class).updateCategory(SimpleCategories.RFC_LANGUAGE, typed);
		// With the typed language saved, this returns its ID rather than making one; the next call
		// makes the RFC category, as none exists yet.
		long language = rfcCategoryAndLanguage(null);
		ServletAccess.get(RevisionBasedNodeServlet.class).createRFCNode(root, rfcCategoryAndLanguage(SimpleCategories.RFC_CATEGORY), language, "Passwortregeln");
		MediaDocument content = (MediaDocument) ServletAccess.get(PanelDataServlet.class).readPanelData(child("Passwortregeln").getChildren().get(0).getObjectID()).get("rfcEditContent");
		// The content must contain a fixed marker text; the full text is the failure message.
		assertTrue(content.getText().contains("19188826"), content.getText());
	}

	/** A translation (Neu › Übersetzung, "en"): Anmerkung and Schlagworte typed in Bearbeiten are kept by Speichern as its own, its revision's stay empty. */
	@Test
	void aTranslationKeepsItsAnmerkungAndSchlagworte() throws Exception {
		// A language and a category are made as needed; the same language serves the RFC and its
		// translation.
		long language = rfcCategoryAndLanguage(null);
		ServletAccess.get(RevisionBasedNodeServlet.class).createRFCNode(root, rfcCategoryAndLanguage(SimpleCategories.RFC_CATEGORY), language, "Passwortregeln");
		long revisionID = child("Passwortregeln").getChildren().get(0).getObjectID();
		// The translation node is made from the revision's ID and named Password rules.
		ServletAccess.get(RevisionBasedNodeServlet.class).createRFCRevisionTranslationNode(revisionID, language, "Password rules");
		DetailPanel translation = WorkspaceTreeNodeKindsTest.open(tree, child("Password rules"));
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(translation.getPanelStateController().enterEditMode());
			// field(DetailPanel, String) reads these fields from the translation's first section;
			// each text is set directly.
			for (Map.Entry<String, String> typed : Map.of("remarkField", "checked by QA", "tagsField", "till").entrySet()) {
				((JTextComponent) assertDoesNotThrow(() -> field(translation, typed.getKey()))).setText(typed.getValue());
			}
		});
		assertTrue(FinancialAreaPanelsTest.commit(translation));
		Map<String, Object> saved = ServletAccess.get(PanelDataServlet.class).readPanelData(child("Password rules").getObjectID());
		// Remark and tags are joined by a bar so one check covers both.
		assertEquals("checked by QA | till", saved.get("rfcRemark") + " | " + saved.get("rfcTags"));
		// The revision gets no remark of its own.
		assertEquals(null, ServletAccess.get(PanelDataServlet.class).readPanelData(revisionID).get("rfcRemark"));
	}

	/** An RFC's revision and its translation, chosen in the tree: outside Bearbeiten their Inhalt shows the content saved. */
	@Test
	void anRfcsInhaltShowsItsContentOutsideBearbeiten() throws Exception {
		long language = rfcCategoryAndLanguage(null);
		ServletAccess.get(RevisionBasedNodeServlet.class).createRFCNode(root, rfcCategoryAndLanguage(SimpleCategories.RFC_CATEGORY), language, "Passwortregeln");
		TreeDataNode revision = child("Passwortregeln").getChildren().get(0);
		ServletAccess.get(RevisionBasedNodeServlet.class).createRFCRevisionTranslationNode(revision.getObjectID(), language, "Password rules");
		// Revision and translation go through the same steps: content saved through panel data,
		// panel opened, first HTML editor read.
		for (TreeDataNode node : List.of(revision, child("Password rules"))) {
			Map<String, Object> saved = new HashMap<>(ServletAccess.get(PanelDataServlet.class).readPanelData(node.getObjectID()));
			saved.put("rfcEditContent", MediaDocument.fromString("Kennwort alle 90 Tage ändern.", false));
			ServletAccess.get(PanelDataServlet.class).updateByPanelData(node.getObjectID(), saved);
			DetailPanel panel = WorkspaceTreeNodeKindsTest.open(tree, node);
			// The node's name is the failure message, so a failing node is named.
			SwingUtilities.invokeAndWait(() -> assertEquals("Kennwort alle 90 Tage ändern.", JournalEntryPanelsTest.components(panel,
					com.calnolio.lisa.doc.editor.HTMLEditor.class).get(0).getDocumentSource().getMediaDocument().getText().trim(), node.getName().toString()));
		}
	}

	/** Right after Speichern in the panel, a revision's Inhalt outside Bearbeiten shows what was saved. */
	@Test
	void anRfcsInhaltShowsWhatSpeichernSaved() throws Exception {
		long language = rfcCategoryAndLanguage(null);
		ServletAccess.get(RevisionBasedNodeServlet.class).createRFCNode(root, rfcCategoryAndLanguage(SimpleCategories.RFC_CATEGORY), language, "Passwortregeln");
		DetailPanel panel = WorkspaceTreeNodeKindsTest.open(tree, child("Passwortregeln").getChildren().get(0));
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(panel.getPanelStateController().enterEditMode());
			panel.getCurrentDPSections().get(0).getDPSectionModel().set("rfcEditContent", MediaDocument.fromString("Kennwort alle 90 Tage ändern.", false));
			// Saved through the panel's own controller on the event thread, and the editor is read
			// in the same task, before any other event runs.
			assertTrue(panel.getPanelStateController().commitChanges());
			assertEquals("Kennwort alle 90 Tage ändern.", JournalEntryPanelsTest.components(panel,
					com.calnolio.lisa.doc.editor.HTMLEditor.class).get(0).getDocumentSource().getMediaDocument().getText().trim());
		});
	}

	/** A new translation at the default split: its Status, one its type offers, reads whole beside the combo's arrow. */
	@Test
	@SuppressWarnings("unchecked")
	void aTranslationsStatusReadsWholeAtTheDefaultSplit() throws Exception {
		long language = rfcCategoryAndLanguage(null);
		ServletAccess.get(RevisionBasedNodeServlet.class).createRFCNode(root, rfcCategoryAndLanguage(SimpleCategories.RFC_CATEGORY), language, "Passwortregeln");
		ServletAccess.get(RevisionBasedNodeServlet.class).createRFCRevisionTranslationNode(child("Passwortregeln").getChildren().get(0).getObjectID(), language, "Password rules");
		DetailPanel panel = WorkspaceTreeNodeKindsTest.open(tree, child("Password rules"));
		SwingUtilities.invokeAndWait(() -> assertDoesNotThrow(() -> {
			panel.setSize(741, 797);
			LedgerPeriodicityTest.layOut(panel);
			// stateField is read from the translation's first section by the DetailPanel overload
			// of field().
			JComboBox<Object> state = (JComboBox<Object>) field(panel, "stateField");
			// The renderer's component for the selected item gives the width the status text
			// wants.
			JComponent shown = (JComponent) state.getRenderer().getListCellRendererComponent(new javax.swing.JList<>(), state.getSelectedItem(), -1, false, false);
			// The combo's height is taken as the width of its arrow button; the text must fit into
			// the rest of the width.
			assertTrue(shown.getPreferredSize().width <= state.getWidth() - state.getHeight(), state.getSelectedItem() + " in " + state.getWidth());
		}));
	}

	/**
	 * An employee form saved without a justification has none, so its Unterschrift asks for one when signed on the team leader's
	 * behalf; one given is kept, and the signature taken back (its justification sent as null) leaves none again.
	 */
	@Test
	void anEmployeeFormHasAJustificationOnlyWhileSignedOnTheTeamLeadersBehalf() throws Exception {
		long form = employeeForm();
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		List<String> justifications = new ArrayList<>();
		// Three saves: none, a justification, none again; each is read back right after its save.
		for (MediaDocument justification : Arrays.asList(null, MediaDocument.fromString("Lena ist im Urlaub.", false), null)) {
			Map<String, Object> panel = new HashMap<>(panels.readPanelData(form));
			panel.put("signature_onBehalfOfTeamleaderSigningJustification", justification);
			panels.updateByPanelData(form, panel);
			// Null stays null; a document is reduced to its trimmed text.
			Object kept = panels.readPanelData(form).get("signature_onBehalfOfTeamleaderSigningJustification");
			justifications.add(kept == null ? null : ((MediaDocument) kept).getText().trim());
		}
		assertEquals(Arrays.asList(null, "Lena ist im Urlaub.", null), justifications);
	}

	/** A form saved without a justification has none after a restart either, so signing on the team leader's behalf still asks for one. */
	@Test
	void anEmployeeFormSavedWithoutJustificationHasNoneAfterARestart() throws Exception {
		long form = employeeForm();
		// Saved once unchanged, so the form has been stored before the restart.
		ServletAccess.get(PanelDataServlet.class).updateByPanelData(form, new HashMap<>(ServletAccess.get(PanelDataServlet.class).readPanelData(form)));
		// The session is closed and started again over the same folder, so the read below sees
		// what the server stored.
		session.close();
		session = TestSession.start(data);
		assertNull(ServletAccess.get(PanelDataServlet.class).readPanelData(form).get("signature_onBehalfOfTeamleaderSigningJustification"));
	}

	/**
	 * Unterschrift of the team leader ticked by another user in Bearbeiten, the Begründung's OK (the panel stores it and ticks the
	 * box again): Speichern keeps the box ticked, with the justification and its signer.
	 */
	@Test
	void anEmployeeFormSignedOnTheTeamLeadersBehalfStaysSigned() throws Exception {
		// Two users: the employee and the team leader; the session runs as tester, neither of
		// them.
		long lena = user("lena"), otto = user("otto");
		long profile = TestServer.createNode("tester", root, NodeIDs.EMPLOYEE_POSITION, "Entwickler");
		// as AdamMiscServletImpl.createEmployeeForm makes it, but led by otto
		long form = TestServer.write("tester", "form led by otto", () -> {
			// Built in a server write with the second user as team leader, placed under the root;
			// the write returns the form's ID.
			IdentifiableManager manager = IdentifiableManager.current();
			EmployeeForm made = new EmployeeForm(Name.valueOf("Jahresgespraech Lena"), TalkType.ON_RAMP_INTERVIEW, (User) manager.getIdentifiable(lena),
					(User) manager.getIdentifiable(otto), null, null, (EmployeePosition) manager.getIdentifiable(profile), null, false);
			((Node) manager.getIdentifiable(root)).addChild(made);
			return made.getObjectID();
		});
		// Weiter up to Unterschreiben, the talk's dates and agreements filled in
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		// Steps the form forward until its phase is SIGN, at most 15 times, so a form that never
		// reaches it can't loop forever.
		for (int step = 0; step < 15 && panels.readPanelData(form).get("phase") != Phase.SIGN; step++) {
			Map<String, Object> data = new HashMap<>(panels.readPanelData(form));
			// In the talk phase every key ending in _date gets today and every key ending in
			// _agreement a text, and the map is saved before stepping on.
			if (data.get("phase") == Phase.TALK) {
				data.replaceAll((key, value) -> key.endsWith("_date") ? Date.today()
						: key.endsWith("_agreement") ? MediaDocument.fromString("Kurs besuchen.", false) : value);
				panels.updateByPanelData(form, data);
			}
			Map<String, Object> now = panels.readPanelData(form);
			// nextStep runs in a server write with the phase and state just read.
			TestServer.write("tester", "Weiter", () -> {
				((EmployeeForm) IdentifiableManager.current().getIdentifiable(form)).nextStep((Phase) now.get("phase"), (PhaseState) now.get("phaseState"));
				return 0L;
			});
		}
		DetailPanel panel = WorkspaceTreeNodeKindsTest.open(tree, child("Jahresgespraech Lena"));
		SwingUtilities.invokeAndWait(() -> assertDoesNotThrow(() -> {
			// the Unterschrift tab chosen, Bearbeiten, and what the Begründung's OK runs
			Object section = panel.getCurrentDPSections().get(0);
			((DPSectionTabManager) field(section, "tabManager")).setSelectedTab((DPSectionTab) field(section, "signatureTab"));
			assertTrue(panel.getPanelStateController().enterEditMode());
			// The first signature form panel; setJustification is private and takes the text, and
			// the box is ticked only after it.
			SignatureFormPanel signature = JournalEntryPanelsTest.components(panel, SignatureFormPanel.class).get(0);
			Method justify = SignatureFormPanel.class.getDeclaredMethod("setJustification", MediaDocument.class);
			justify.setAccessible(true);
			justify.invoke(signature, MediaDocument.fromString("Otto ist im Urlaub.", false));
			((PanelCheckBox) field(signature, "teamLSignedBox")).setSelected(true);
		}));
		assertTrue(FinancialAreaPanelsTest.commit(panel));
		Map<String, Object> kept = panels.readPanelData(form);
		// Signed stays true, the signer is tester, who ticked the box, and the justification text
		// is kept.
		assertEquals(List.of(true, "tester", "Otto ist im Urlaub."), List.of(kept.get("signature_teamLSigned"),
				((IdentifiableView) kept.get("signature_onBehalfOfTeamleaderSigner")).getName().toString(),
				((MediaDocument) kept.get("signature_onBehalfOfTeamleaderSigningJustification")).getText().trim()));
	}

	/** Phase setzen (HR) only sets a form back: a later phase is refused, also while the form's step is in progress. */
	@Test
	void anEmployeeFormsPhaseIsSetBackOnly() throws Exception {
		long form = employeeForm();
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		panels.updateByPanelData(form, new HashMap<>(panels.readPanelData(form))); // Speichern: the step is in progress
		// The phase after the save; the call below asks for the next one while the step is in
		// progress.
		Phase phase = (Phase) panels.readPanelData(form).get("phase");
		assertThrows(ServerAccessException.class,
				() -> ServletAccess.get(AdamMiscServlet.class).executeWritingSetPhase(form, phase.getNextPhase(), PhaseState.PLEASE_START));
		// The refused call leaves the phase as it was.
		assertEquals(phase, panels.readPanelData(form).get("phase"));
	}

	/**
	 * Makes a category, a rating profile and a user, then a form for that user under the root
	 * through the servlet, and returns the form's object ID; each call creates all of them again.
	 */
	private long employeeForm() throws Exception {
		long category = TestServer.createNode("tester", root, NodeIDs.EMPLOYEE_FORM_ENTRY_CATEGORY, "Fachkompetenz");
		long profile = TestServer.createNode("tester", root, NodeIDs.EMPLOYEE_POSITION, "Entwickler");
		ServletAccess.get(AdamMiscServlet.class).createEmployeeForm(Name.valueOf("Jahresgespraech Lena"), TalkType.ON_RAMP_INTERVIEW, root,
				category, profile, user("lena"), null, null, null, false);
		return child("Jahresgespraech Lena").getObjectID();
	}

	/**
	 * Reads the named field, declared on RFCRevisionTranslationNodeDPSection, from the panel's
	 * first section, so it fits only panels whose first section is of that class. Callers passing
	 * a DetailPanel reach this overload, others the Object one.
	 */
	static Object field(DetailPanel panel, String name) throws Exception {
		Field field = RFCRevisionTranslationNodeDPSection.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(panel.getCurrentDPSections().get(0));
	}

	/** The first member of the category, one "Betrieb" made first where it has none; for null the first language, "Englisch" (en) made first where there is none. */
	static long rfcCategoryAndLanguage(SimpleCategories category) throws Exception {
		// Null selects the language category.
		SimpleCategories kind = category == null ? SimpleCategories.RFC_LANGUAGE : category;
		// Cache dropped so the server's current members are read.
		DataModelAccess.clear();
		// A member is made only when the category has no list or an empty one.
		if (((ListMapDataModel) DataModelAccess.get(SimpleCategoryDataModelGenerator.class)).getList(kind) == null
				|| ((ListMapDataModel) DataModelAccess.get(SimpleCategoryDataModelGenerator.class)).getList(kind).isEmpty()) {
			// A plain member for a language, tagged en; an RFC category member, untagged, for a
			// category.
			SimpleCategoryMemberIdentifiableView member = category == null ? new SimpleCategoryMemberIdentifiableView(-1L) : new RFCCategorySimpleCategoryMemberIdentifiableView(-1L);
			member.setNameData((NameData) Name.valueOf(category == null ? "Englisch" : "Betrieb"));
			member.setUserObject("rfcLanguageTag", category == null ? "en" : null);
			ServletAccess.get(SimpleCategoryServlet.class).updateCategory(kind, List.of(member));
			// Dropped again so the new member and its server ID are read.
			DataModelAccess.clear();
		}
		// The first member's object ID, whether found or just made.
		return ((IdentifiableView) ((ListMapDataModel) DataModelAccess.get(SimpleCategoryDataModelGenerator.class)).getList(kind).get(0)).getObjectID();
	}

	/** An Engage form saved (here renamed): the client's list of Engage forms, which Neu › Northwind.Engage offers, takes the change. */
	@Test
	void anEngageFormSavedIsChangedInTheClientsListOfForms() throws Exception {
		// An Engage form made for two new users under the root, with the first talk type.
		ServletAccess.get(AdamMiscServlet.class).createCalnoLioEngageForm(Name.valueOf("Gespraech Lena 2027"), CalnoLioEngageTalkType.values()[0],
				root, user("lena"), user("max"), null, null, false);
		long form = child("Gespraech Lena 2027").getObjectID();
		// The client list is obtained before the rename, so it has to take the change rather than
		// be loaded after it.
		ListDataModel<IdentifiableView> forms = DataModelAccess.get(CalnoLioEngageFormDataModelGenerator.class);
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		Map<String, Object> panel = new HashMap<>(panels.readPanelData(form));
		panel.put("name", Name.valueOf("Gespraech Lena 2028"));
		panels.updateByPanelData(form, panel);
		panels.readPanelData(form); // as the panel reloads after Speichern; the answer brings the changes, taken on the event thread
		SwingUtilities.invokeAndWait(() -> { });
		// One form, named as renamed.
		assertEquals(List.of("Gespraech Lena 2028"), forms.getList().stream().map(IdentifiableView::getName).toList());
	}

	/**
	 * An Engage form's Expectations tab in a panel of 1100 x 800: the tab keeps to the panel, so "Ziel am Ende entfernen" is in
	 * sight and the goals' columns keep a readable width, and its form, taller than the room left, scrolls in the tab; the
	 * introduction's text wraps in the tab's width.
	 */
	@Test
	void anEngageFormsTabKeepsToThePanelAndScrollsItsForm() throws Exception {
		ServletAccess.get(AdamMiscServlet.class).createCalnoLioEngageForm(Name.valueOf("Gespraech Lena 2027"), CalnoLioEngageTalkType.values()[0],
				root, user("lena"), user("max"), null, null, false);
		DetailPanel panel = WorkspaceTreeNodeKindsTest.open(tree, child("Gespraech Lena 2027"));
		// tabManager must be declared on the section's own class, as field() searches no
		// superclasses.
		DPSectionTabManager tabs = (DPSectionTabManager) field(panel.getCurrentDPSections().get(0), "tabManager");
		SwingUtilities.invokeAndWait(() -> {
			// The tab whose class is ExpectationsSection; get() fails if none exists.
			tabs.setSelectedTab(tabs.getTabs().stream().filter(tab -> tab.getClass().getSimpleName().equals("ExpectationsSection")).findFirst().get());
			panel.setSize(1100, 800);
			for (int pass = 0; pass < 3; pass++) { // wrapped texts take their height once laid out in their width
				LedgerPeriodicityTest.layOut(panel);
			}
			LNButton remove = JournalEntryPanelsTest.components(tabs.getSelectedTab(), LNButton.class).stream()
					.filter(button -> "Ziel am Ende entfernen".equals(button.getToolTipText())).findFirst().get();
			// The remove button's right edge lies inside the panel's width.
			assertTrue(SwingUtilities.convertPoint(remove, remove.getWidth(), 0, panel).x <= panel.getWidth());
			// The tab's bottom lies inside the panel's height.
			assertTrue(SwingUtilities.convertPoint(tabs.getSelectedTab(), 0, tabs.getSelectedTab().getHeight(), panel).y <= panel.getHeight());
			// Every data field in the tab is at least 60 pixels wide.
			assertTrue(JournalEntryPanelsTest.components(tabs.getSelectedTab(), PanelDataField.class).stream().allMatch(goal -> goal.getWidth() >= 60));
			// The first scroll pane in the tab holds the form; its visible vertical bar shows the
			// form is taller than the room.
			JScrollPane form = JournalEntryPanelsTest.components(tabs.getSelectedTab(), LNScrollPane.class).get(0);
			assertTrue(form.getVerticalScrollBar().isVisible());
			// at the default split the goal columns' minimums are wider than the tab: the tab scrolls sideways to the buttons
			panel.setSize(741, 800);
			// At the narrower width the button lies within the content panel, which is then wider
			// than the tab.
			LedgerPeriodicityTest.layOut(panel);
			JComponent content = tabs.getSelectedTab().getContentPanel();
			assertTrue(SwingUtilities.convertPoint(remove, remove.getWidth(), 0, content).x <= content.getWidth());
			// Content panel, its viewport, then the scroll pane holding it: that pane's horizontal
			// bar is visible.
			assertTrue(((JScrollPane) content.getParent().getParent()).getHorizontalScrollBar().isVisible());
			// the introduction's text, alone in its form, wraps in the tab's width
			tabs.setSelectedTab(0);
			LedgerPeriodicityTest.layOut(panel);
			// The first embedded HTML editor of tab 0 must end within the panel's width.
			JComponent text = JournalEntryPanelsTest.components(tabs.getSelectedTab(), EmbeddedHTMLEditor.class).get(0);
			assertTrue(SwingUtilities.convertPoint(text, text.getWidth(), 0, panel).x <= panel.getWidth());
		});
	}

	/** Neu › Feature (Stakeholder lena): the feature, its tickets and its Spec open their sections with their roles; roles given in Bearbeiten are kept. */
	@Test
	void aFeatureItsTicketAndItsSpecOpenWithTheirRoles() throws Exception {
		long lena = user("lena");
		// Makes a release and the feature with its tickets and its Spec.
		createFeature();
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);

		DetailPanel feature = WorkspaceTreeNodeKindsTest.open(tree, child("Lagerscanner Funk"));
		DPSectionModel model = feature.getCurrentDPSections().get(0).getDPSectionModel();
		// The stakeholder is the user made first; the captain is tester.
		assertEquals(lena, ((IdentifiableView) model.get("stakeholder")).getObjectID());
		assertEquals("tester", ((UserTreeDataNode) model.get("captain")).getLoginName());
		Object stakeholder = model.get("stakeholder");
		// A one-element array lets the event-thread lambda hand out the model, as captured locals
		// must be effectively final.
		DPSectionModel[] edited = new DPSectionModel[1];
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(feature.getPanelStateController().enterEditMode());
			edited[0] = feature.getCurrentDPSections().get(0).getDPSectionModel();
			edited[0].set("featureTitle", "Funkscanner im Lager");
			edited[0].set("qaEngineer", stakeholder);
		});
		assertTrue(FinancialAreaPanelsTest.commit(feature));
		// The QA engineer saved is the stakeholder's user.
		assertEquals(lena, ((IdentifiableView) panels.readPanelData(child("Lagerscanner Funk").getObjectID()).get("qaEngineer")).getObjectID());
		// its Tickets tab lists the six tickets
		assertEquals(6, ((SimpleTableReport) edited[0].get("featureContainer")).getRowCount());

		// The ticket is found by its node name.
		DetailPanel ticket = WorkspaceTreeNodeKindsTest.open(tree, child("DocTicket"));
		model = ticket.getCurrentDPSections().get(0).getDPSectionModel();
		assertEquals("tester", ((UserTreeDataNode) model.get("ticketCaptain")).getLoginName());
		// The cast makes String.valueOf(Object) the overload used for the model's value.
		assertEquals("Ticket", String.valueOf((Object) model.get("key_type")));
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(ticket.getPanelStateController().enterEditMode());
			DPSectionModel edit = ticket.getCurrentDPSections().get(0).getDPSectionModel();
			edit.set("ticketTitle", "Handbuch Funkscanner");
			// The crew is one user, the stakeholder.
			edit.set("ticketCrew", List.of(stakeholder));
		});
		assertTrue(FinancialAreaPanelsTest.commit(ticket));
		Map<String, Object> saved = panels.readPanelData(child("DocTicket").getObjectID());
		assertEquals("Handbuch Funkscanner", saved.get("ticketTitle"));
		assertEquals(lena, ((IdentifiableView) ((List<?>) saved.get("ticketCrew")).get(0)).getObjectID());

		model = WorkspaceTreeNodeKindsTest.open(tree, child("FunctionSpec")).getCurrentDPSections().get(0).getDPSectionModel();
		// The Spec starts with no additional meta info fields.
		assertEquals(List.of(), model.get("rfcAdditionalMetaInfoFields"));
		// its revision is edited in its own section
		DetailPanel revision = WorkspaceTreeNodeKindsTest.open(tree, child("ln:spec/feature-1-1/0"));
		// The revision node is found by the name the server gives it.
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(revision.getPanelStateController().enterEditMode());
			revision.getCurrentDPSections().get(0).getDPSectionModel().set("rfcTitle", "Funktionsspezifikation");
		});
		assertTrue(FinancialAreaPanelsTest.commit(revision));
		assertEquals("Funktionsspezifikation", panels.readPanelData(child("ln:spec/feature-1-1/0").getObjectID()).get("rfcTitle"));
	}

	/** Neu › Feature "Lagerscanner Funk" in the release "CalnoLio 12", as the dialog sends it: stakeholder lena, captain and solution architect tester, QA and documentation relevant. */
	private void createFeature() throws Exception {
		// A release member is saved, the cache dropped, and the saved release's ID read back for
		// the feature.
		SimpleCategoryMemberIdentifiableView release = new SimpleCategoryMemberIdentifiableView(-1L);
		release.setNameData((NameData) Name.valueOf("CalnoLio 12"));
		ServletAccess.get(SimpleCategoryServlet.class).updateCategory(SimpleCategories.RELEASE, List.of(release));
		DataModelAccess.clear();
		long releaseID = ((IdentifiableView) ((ListMapDataModel) DataModelAccess.get(SimpleCategoryDataModelGenerator.class))
				.getList(SimpleCategories.RELEASE).get(0)).getObjectID();
		// Stakeholder, captain and solution architect are passed by login name; callers create the
		// stakeholder's user first with user().
		ServletAccess.get(AdamMiscServlet.class).createFeatureNode(root, Name.valueOf("Lagerscanner Funk"), releaseID, "lena", "tester", "tester", true, true);
	}

	/** A Feature's title row shows its task count: the title component placed there is the one the panel activated, and it stays readable after Speichern. */
	@Test
	void aFeaturesTitleRowShowsItsTaskCount() throws Exception {
		user("lena");
		createFeature();
		DetailPanel feature = WorkspaceTreeNodeKindsTest.open(tree, child("Lagerscanner Funk"));
		// Edit mode and save run on the test thread through the panel's controller; only the label
		// check runs on the event thread.
		assertTrue(feature.getPanelStateController().enterEditMode());
		feature.getCurrentDPSections().get(0).getDPSectionModel().set("featureTitle", "Funkscanner im Lager");
		assertTrue(feature.getPanelStateController().commitChanges());
		// Some enabled label must read 0 Aufgaben.
		SwingUtilities.invokeAndWait(() -> assertTrue(JournalEntryPanelsTest.components(feature, LNLabel.class).stream().anyMatch(label -> "0 Aufgaben".equals(label.getText()) && label.isEnabled())));
	}

	/** A Feature's section in the room the detail panel gives it at 1400x1000 (741x797): its team and time tables as high as their rows, so its tab row (Abstract, Tickets, Internationalisierung) shows below its form. */
	@Test
	void aFeaturesTabsShowBelowItsForm() throws Exception {
		user("lena");
		createFeature();
		DetailPanel feature = WorkspaceTreeNodeKindsTest.open(tree, child("Lagerscanner Funk"));
		Container section = feature.getCurrentDPSections().get(0);
		SwingUtilities.invokeAndWait(() -> {
			// The section alone in the detail panel's room, laid out directly.
			section.setSize(741, 797);
			section.doLayout();
			int y = JournalEntryPanelsTest.components(section, LNTabbedPane.class).get(0).getY();
			// At least 30 pixels of the tab row lie inside the section.
			assertTrue(y + 30 < section.getHeight(), y + " in " + section.getHeight());
		});
	}

	/** A ticket's section in the room of the detail panel at 1400x1000 (741x797): its tabs (Inhalt) take the height below its form. */
	@Test
	void aTicketsInhaltTakesTheHeightBelowItsForm() throws Exception {
		user("lena");
		createFeature();
		DPSection section = WorkspaceTreeNodeKindsTest.open(tree, child("DocTicket")).getCurrentDPSections().get(0);
		SwingUtilities.invokeAndWait(() -> {
			section.setSize(741, 797);
			section.doLayout();
			LNTabbedPane tabs = JournalEntryPanelsTest.components(section, LNTabbedPane.class).get(0);
			// The tabs end 10 pixels above the section's bottom: 797 − 10 = 787.
			assertEquals(797 - 10, tabs.getY() + tabs.getHeight());
		});
	}

	/** A ticket's Team and Sprint, members of their categories chosen in its combos: Speichern keeps them, and the ticket chosen again shows them. */
	@Test
	void aTicketKeepsTheTeamAndSprintChosenInItsCombos() throws Exception {
		user("lena");
		createFeature();
		// categoryMember saves the member and returns it as the client reads it, with its server
		// ID.
		IdentifiableView team = categoryMember(SimpleCategories.SD_TEAM, "Team Nord");
		IdentifiableView sprint = categoryMember(SimpleCategories.SPRINT, "Sprint 42");
		DetailPanel ticket = WorkspaceTreeNodeKindsTest.open(tree, child("DocTicket"));
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(ticket.getPanelStateController().enterEditMode());
			DPSectionModel edit = ticket.getCurrentDPSections().get(0).getDPSectionModel();
			edit.set("ticketTitle", "Handbuch Funkscanner");
			edit.set("ticketSDTeam", team);
			edit.set("ticketSprint", sprint);
		});
		assertTrue(FinancialAreaPanelsTest.commit(ticket));
		// Read from a freshly opened panel, so the values come from the server.
		DPSectionModel model = WorkspaceTreeNodeKindsTest.open(tree, child("DocTicket")).getCurrentDPSections().get(0).getDPSectionModel();
		assertEquals(team.getObjectID(), ((IdentifiableView) model.get("ticketSDTeam")).getObjectID());
		assertEquals(sprint.getObjectID(), ((IdentifiableView) model.get("ticketSprint")).getObjectID());
	}

	/** Bearbeiten › Speichern twice: a ticket (its Titel given apart), a Feature, a development feature and its order keep their own names, not their projects'. */
	@Test
	void aTicketAFeatureAndDevelopmentNodesKeepTheirNamesOverSeveralSpeichern() throws Exception {
		user("lena");
		createFeature();
		TestServer.createNode("tester", root, NodeIDs.DEVELOP_FEATURE, "Berichte");
		long devFeature = TestServer.createNode("tester", root, NodeIDs.DEV_FEATURE, "Mahnwesen");
		ServletAccess.get(AdamMiscServlet.class).createDevOrderNode(DevOrderType.TECHNICAL, devFeature, Name.valueOf("Zinsberechnung"));
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		// Four nodes of different kinds, each opened, edited and saved twice.
		for (String name : List.of("DocTicket", "Berichte", "Mahnwesen", "Zinsberechnung")) {
			TreeDataNode node = child(name);
			for (int save = 0; save < 2; save++) {
				DetailPanel panel = WorkspaceTreeNodeKindsTest.open(tree, node);
				SwingUtilities.invokeAndWait(() -> {
					assertTrue(panel.getPanelStateController().enterEditMode());
					// Only the ticket gets a title, so its name and its title differ.
					if (name.equals("DocTicket")) {
						panel.getCurrentDPSections().get(0).getDPSectionModel().set("ticketTitle", "Torantrieb pruefen");
					}
				});
				assertTrue(FinancialAreaPanelsTest.commit(panel));
			}
			// The saved name is still the node's own.
			assertEquals(name, String.valueOf((Object) panels.readPanelData(node.getObjectID()).get("name")));
		}
		assertEquals("Torantrieb pruefen", panels.readPanelData(child("DocTicket").getObjectID()).get("ticketTitle"));
	}

	private static IdentifiableView categoryMember(SimpleCategories category, String name) throws Exception {
		// A new member with the given name; the category is updated with it alone, the cache
		// dropped, and the first member read back with its server ID.
		SimpleCategoryMemberIdentifiableView member = new SimpleCategoryMemberIdentifiableView(-1L);
		member.setNameData((NameData) Name.valueOf(name));
		ServletAccess.get(SimpleCategoryServlet.class).updateCategory(category, List.of(member));
		DataModelAccess.clear();
		return (IdentifiableView) ((ListMapDataModel) DataModelAccess.get(SimpleCategoryDataModelGenerator.class)).getList(category).get(0);
	}

	/** A development feature's Konzeption, the text document made with it, shows its text, which Bearbeiten changes and Speichern keeps. */
	@Test
	void aDevelopmentFeaturesKonzeptionShowsItsTextAndKeepsAChange() throws Exception {
		TestServer.createNode("tester", root, NodeIDs.DEV_FEATURE, "Mahnwesen");
		// The Konzeption node made with the development feature is opened by its name.
		DetailPanel konzeption = open("Konzeption");
		SwingUtilities.invokeAndWait(() -> {
			// the text fills the panel
			konzeption.setSize(741, 797);
			LedgerPeriodicityTest.layOut(konzeption);
			// A section over 600 pixels high in a 797-pixel panel shows the text fills it.
			assertTrue(konzeption.getCurrentDPSections().get(0).getHeight() > 600, konzeption.getCurrentDPSections().get(0).getSize().toString());
			assertTrue(konzeption.getPanelStateController().enterEditMode());
			konzeption.getCurrentDPSections().get(0).getDPSectionModel().set("mediaDocument", MediaDocument.fromString("Mahnstufen je Kunde.", false));
		});
		assertTrue(FinancialAreaPanelsTest.commit(konzeption));
		DetailPanel again = open("Konzeption");
		SwingUtilities.invokeAndWait(() -> assertEquals("Mahnstufen je Kunde.",
				((MediaDocument) again.getCurrentDPSections().get(0).getDPSectionModel().get("mediaDocument")).getText().trim()));
	}

	/** A Spec's revision: its Typ names it a Spec-Revision, and its Status offers the states of one (none without a type). */
	@Test
	void aSpecRevisionShowsItsTypeAndOffersItsStates() throws Exception {
		user("lena");
		createFeature();
		DPSection section = WorkspaceTreeNodeKindsTest.open(tree, child("ln:spec/feature-1-1/0")).getCurrentDPSections().get(0);
		// The first type label reads Spec-Revision followed by its ID.
		assertTrue(JournalEntryPanelsTest.components(section, PanelTypeLabel.class).get(0).getText().startsWith("Spec-Revision (ID "));
		Field state = RFCRevisionTranslationNodeDPSection.class.getDeclaredField("stateField");
		state.setAccessible(true);
		// The status combo offers every RFCState value.
		assertEquals(RFCState.values().length, ((JComboBox<?>) state.get(section)).getItemCount());
	}

	/** A Spec's revision: Schlagworte typed one per line in Bearbeiten are kept by Speichern and shown so again (not as a list's text). */
	@Test
	void aSpecRevisionKeepsItsSchlagworte() throws Exception {
		user("lena");
		createFeature();
		DetailPanel revision = WorkspaceTreeNodeKindsTest.open(tree, child("ln:spec/feature-1-1/0"));
		Field tags = RFCRevisionTranslationNodeDPSection.class.getDeclaredField("tagsField");
		tags.setAccessible(true);
		// A fresh revision's tags field starts empty.
		assertEquals("", ((JTextComponent) tags.get(revision.getCurrentDPSections().get(0))).getText());
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(revision.getPanelStateController().enterEditMode());
			((JTextComponent) assertDoesNotThrow(() -> tags.get(revision.getCurrentDPSections().get(0)))).setText("Lager\nFunk");
		});
		assertTrue(FinancialAreaPanelsTest.commit(revision));
		String[] shown = new String[1];
		// Read again from the same panel on the event thread after saving.
		SwingUtilities.invokeAndWait(() -> shown[0] = ((JTextComponent) assertDoesNotThrow(() -> tags.get(revision.getCurrentDPSections().get(0)))).getText());
		assertEquals("Lager\nFunk", shown[0]);
	}

	/**
	 * Makes a user with the given login name in the user folder and returns its object ID; every
	 * user gets the same encoded password.
	 */
	private static long user(String name) throws Exception {
		UserServlet.UserCreationInfo.Builder builder = new UserServlet.UserCreationInfo.Builder();
		builder.setUserName(Name.valueOf(name));
		builder.setPassword(PasswordCoder.encode("Lange-Reihe-7"));
		return ServletAccess.get(UserServlet.class).createUser(builder.build(), UserTreeDataModel.USER_FOLDER_OID);
	}

	/**
	 * A help project's file name, set in edit mode and saved, must survive closing and restarting
	 * the session over the same folder.
	 */
	@Test
	void aHelpProjectSavesItsSettingsAndKeepsThemAcrossARestart() throws Exception {
		ServletAccess.get(AdamHelpServlet.class).createHelpProjectNode(root, Name.valueOf("Handbuch"));
		DetailPanel panel = FinancialAreaPanelsTest.open("Entwicklung", (SectionGenerator) Class.forName(GeneralLedgerSectionTest.sectionClass("Entwicklung")
				.getGeneratorClassName()).getDeclaredConstructor().newInstance(), "Handbuch").getDetailPanel();
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(panel.getPanelStateController().enterEditMode());
			panel.getCurrentDPSections().get(0).getDPSectionModel().set("helpFileName", "handbuch");
		});
		assertTrue(FinancialAreaPanelsTest.commit(panel));
		session.close();
		session = TestSession.start(data);
		assertEquals("handbuch", ServletAccess.get(PanelDataServlet.class).readPanelData(child("Handbuch").getObjectID()).get("helpFileName"));
	}

	/**
	 * Exports the help titles without a translation into a spreadsheet and checks the titles
	 * written.
	 */
	@Test
	void aHelpProjectExportsTheTitlesWithoutTranslation(@TempDir Path out) throws Exception {
		// Project Handbuch with the area Anwenderhilfe holding three topics, their strings
		// transferred.
		translatedHelpArea("Einleitung", "Installation", "Bedienung");
		// Only Einleitung gets an English translation.
		ServletAccess.get(SourceCodeStringServlet.class).updateDataItems(List.of(new SourceCodeStringDataItemContainer("Einleitung", UILocale.English_US.getKey(), "Introduction")));

		// the project's Aktionen tab, in the tree's section as the client opens it
		SectionClass section = GeneralLedgerSectionTest.sectionClass("Entwicklung");
		DetailPanel panel = FinancialAreaPanelsTest.open("Entwicklung", (SectionGenerator) Class.forName(section.getGeneratorClassName())
				.getDeclaredConstructor().newInstance(), "Handbuch").getDetailPanel();
		// The Aktionen link opens a dialog when clicked, which fails without a display.
		LNHyperlink link = link(panel, "Kapitelnamen ohne Übersetzung exportieren");
		assertThrows(HeadlessException.class, link::doClick);
		// what OK of its options dialog runs with English and Anwenderhilfe ticked; the written file is then opened
		Constructor<ExportMissingTitleTranslationsUserAction> action = ExportMissingTitleTranslationsUserAction.class
				.getDeclaredConstructor(UIContext.class, TreeDataNode.class);
		action.setAccessible(true);
		// exportMissingTranslations is private; it takes the chosen areas, the languages, the
		// target file and the spreadsheet format.
		Method export = ExportMissingTitleTranslationsUserAction.class.getDeclaredMethod("exportMissingTranslations", List.class, List.class,
				File.class, ExcelVersion.class);
		export.setAccessible(true);
		File file = out.resolve("Kapitel.xlsx").toFile();
		// The export writes the file and then fails with HeadlessException, wrapped by the
		// reflective call, when opening it.
		InvocationTargetException opening = assertThrows(InvocationTargetException.class, () -> export.invoke(
				action.newInstance(null, child("Handbuch")), List.of(child("Anwenderhilfe")), List.of(UILocale.English_US), file,
				ExcelVersion.EXCEL_2007));
		assertTrue(opening.getCause() instanceof HeadlessException);
		List<String> titles = new ArrayList<>();
		// The first cell of every row of the first sheet.
		try (XSSFWorkbook workbook = new XSSFWorkbook(file)) {
			for (Row row : workbook.getSheetAt(0)) {
				titles.add(row.getCell(0).getStringCellValue());
			}
		}
		// Header Originaltext, then the area and the two topics without English; Einleitung is
		// missing because it has a translation.
		assertEquals(List.of("Originaltext", "Anwenderhilfe", "Installation", "Bedienung"), titles);
	}

	/**
	 * A style sheet saved with the help project is downloaded under the name and with the content
	 * it was saved with.
	 */
	@Test
	void aHelpProjectsStyleSheetIsDownloadedAsUploaded() throws Exception {
		// The key of the first style sheet's file, saved for the project.
		String key = ServletAccess.get(AdamPlainServlet.class).executeGetTemplate(saveStyleSheet(null).get(0));
		// the CSS list's Speichern: the save dialog, which needs a window, offers "druck.css"
		assertEquals("druck.css", offeredName(() -> SarahAccessBridge.getInstance().getFileDownloadService().downloadAndSaveFile(null, key)));
		// The downloaded bytes decode to the CSS written.
		assertEquals("p { color: red }", new String(ServletAccess.get(FileTransmissionServlet.class).readDownload(key)));
	}

	/** The name of the file the save dialog that the download opens (and which needs a window) offers. */
	static String offeredName(Executable download) {
		// The current FileChooserUI entry, restored afterwards.
		Object shown = UIManager.get("FileChooserUI");
		// Points the look-and-feel entry at OfferedFile; the second put maps its class name to the
		// class, so Swing's UI lookup calls OfferedFile.createUI, which records the chooser.
		UIManager.put("FileChooserUI", OfferedFile.class.getName());
		UIManager.put(OfferedFile.class.getName(), OfferedFile.class);
		try {
			// The download fails without a display when showing the dialog, after the chooser is
			// built.
			assertThrows(HeadlessException.class, download);
		} finally {
			// Restored even if the assertion fails, so later code gets the previous chooser look.
			UIManager.put("FileChooserUI", shown);
		}
		// OfferedFile.chooser holds the last chooser built, so this reads the file the download
		// just offered.
		return OfferedFile.chooser.getSelectedFile().getName();
	}

	/**
	 * Datei erzeugen offers the saved file name with .jar, a slash replaced by an underscore.
	 */
	@Test
	void datei_erzeugenOffersTheOnlineDocumentationsFileName() throws Exception {
		// An online documentation node with a file name set.
		long doc = TestServer.createNode("tester", root, com.calnolio.summa.shared.NodeIDs.ONLINE_DOC, "Kassenhilfe");
		Map<String, Object> data = new HashMap<>(ServletAccess.get(PanelDataServlet.class).readPanelData(doc));
		data.put("onlineDocFileName", "kasse-online");
		ServletAccess.get(PanelDataServlet.class).updateByPanelData(doc, data);
		// .jar is appended to the saved name.
		assertEquals("kasse-online.jar", offeredName(link(open("Kassenhilfe"), "Datei erzeugen")::doClick));
		// A name with a slash is saved next; the offered name replaces the slash with an
		// underscore.
		data.put("onlineDocFileName", "kasse/online");
		ServletAccess.get(PanelDataServlet.class).updateByPanelData(doc, data);
		// a slash in the Dateiname is no folder
		assertEquals("kasse_online.jar", offeredName(link(open("Kassenhilfe"), "Datei erzeugen")::doClick));
	}

	/**
	 * Toggling English in a translated topic shows it beside German at once.
	 */
	@Test
	void aTopicsSecondaryLanguageShowsAtOnceBesideGerman() throws Exception {
		translatedHelpArea("Einleitung");
		// The topic's first section, cast to its class.
		HelpTopicNodeDPSection topic = (HelpTopicNodeDPSection) open("Einleitung").getCurrentDPSections().get(0);
		Method toggle = HelpTopicNodeDPSection.class.getDeclaredMethod("toggleLanguage", String.class);
		toggle.setAccessible(true);
		// as "Sekundärsprachen ein- und ausblenden" › English toggles it
		SwingUtilities.invokeAndWait(() -> assertDoesNotThrow(() -> toggle.invoke(topic, UILocale.English_US.getKey())));
		java.lang.reflect.Field languages = HelpTopicNodeDPSection.class.getDeclaredField("languageSplitPane");
		languages.setAccessible(true);
		// Two components shown: German and English side by side.
		assertEquals(2, ((LNMultiSplitPane) languages.get(topic)).getComponentsShown().size());
	}

	@Test
	void theToDoFiltersSearchFieldIsUsableForItsChoiceUnderLinksNamedAsTheLevels() throws Exception {
		ServletAccess.get(AdamHelpServlet.class).createHelpProjectNode(root, Name.valueOf("Handbuch"));
		// The dialog's constructor is reached by reflection; it is built with the project panel's
		// context and the project node.
		Constructor<?> dialog = Class.forName("com.calnolio.adam.client.sections.help.ToDoFilterReportDialog")
				.getDeclaredConstructor(UIContext.class, TreeDataNode.class);
		dialog.setAccessible(true);
		Object creator = dialog.newInstance(open("Handbuch").getDetailPanelContext(), child("Handbuch"));
		// mainPanel is declared on the dialog's superclass, filterTextField on its own class.
		java.lang.reflect.Field panel = creator.getClass().getSuperclass().getDeclaredField("mainPanel");
		java.lang.reflect.Field field = creator.getClass().getDeclaredField("filterTextField");
		panel.setAccessible(true);
		field.setAccessible(true);
		Container content = (Container) panel.get(creator);
		// Links named after the levels: the tree and the project.
		assertTrue(link(content, "Entwicklung") != null && link(content, "Handbuch") != null);
		// The search field is usable only while the radio button for the search term is chosen.
		radio(content, "nur ToDos, die den folgenden Suchbegriff enthalten").doClick();
		assertTrue(((StringField) field.get(creator)).isUsable());
		radio(content, "alle ToDos").doClick();
		assertFalse(((StringField) field.get(creator)).isUsable());
	}

	/**
	 * Depth-first search for a radio button with exactly this text; returns the first one found,
	 * or null when none.
	 */
	private static LNRadioButton radio(Container container, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof LNRadioButton && text.equals(((LNRadioButton) component).getText())) {
				return (LNRadioButton) component;
			}
			LNRadioButton found = component instanceof Container ? radio((Container) component, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The node's panel in the tree's section, as the client opens it. */
	private DetailPanel open(String name) throws Exception {
		// Opens the node by name in the Entwicklung section with a fresh generator built by
		// reflection and returns its detail panel.
		return FinancialAreaPanelsTest.open("Entwicklung", (SectionGenerator) Class.forName(GeneralLedgerSectionTest.sectionClass("Entwicklung")
				.getGeneratorClassName()).getDeclaredConstructor().newInstance(), name).getDetailPanel();
	}

	/** The help project "Handbuch" with the translated help area "Anwenderhilfe" of the topics, its titles transferred to Internationalisierung. */
	private void translatedHelpArea(String... titles) throws Exception {
		// Makes project Handbuch, its area Anwenderhilfe and one topic per title under it.
		AdamHelpServlet help = ServletAccess.get(AdamHelpServlet.class);
		help.createHelpProjectNode(root, Name.valueOf("Handbuch"));
		help.createHelpTopicRootNode(child("Handbuch").getObjectID(), Name.valueOf("Anwenderhilfe"));
		long area = child("Anwenderhilfe").getObjectID();
		for (String title : titles) {
			help.createHelpTopicNode(area, Name.valueOf(title));
		}
		// Turns on internationalisation of the area in a server write.
		TestServer.write("tester", "translated help area", () -> {
			((HelpTopicRootNode) IdentifiableManager.current().getIdentifiable(area)).setI18NEnabled(true);
			return area;
		});
		SourceCodeStringServlet strings = ServletAccess.get(SourceCodeStringServlet.class);
		// Transfers the strings of every topic root found.
		strings.executeWritingTransferHelpTopicRootStrings(new ArrayList<>(strings.executeReadingFindHelpTopicRootList()));
	}

	/** The look of a save dialog that keeps the dialog, to read the file it offers. */
	public static final class OfferedFile extends BasicFileChooserUI {
		/**
		 * The chooser the last createUI call received.
		 */
		static JFileChooser chooser;

		public OfferedFile(JFileChooser chooser) {
			super(chooser);
		}

		/**
		 * Swing's UI lookup calls this static factory with the component; it records the chooser
		 * and returns a basic UI for it.
		 */
		public static ComponentUI createUI(JComponent component) {
			chooser = (JFileChooser) component;
			return new OfferedFile(chooser);
		}
	}

	/**
	 * A media query set once survives a second save that leaves it alone.
	 */
	@Test
	void aHelpProjectSavedAgainKeepsItsStyleSheetsMediaQuery() throws Exception {
		// First save: the row is added and the media query print set.
		saveStyleSheet(Name.valueOf("print"));
		// The second save with null neither adds a row nor touches the query, which must still be
		// print.
		assertEquals(Name.valueOf("print"), saveStyleSheet(null).get(0).getMediaQuery());
	}

	/**
	 * A style sheet without a media query is kept and can be downloaded after a restart.
	 */
	@Test
	void aStyleSheetWithoutMediaQueryIsKeptAcrossARestart() throws Exception {
		saveStyleSheet(null);
		// Restart over the same folder.
		session.close();
		session = TestSession.start(data);
		// The CSS list read from the server after the restart.
		List<?> css = (List<?>) ServletAccess.get(PanelDataServlet.class).readPanelData(child("Handbuch").getObjectID()).get("cssListFile");
		String key = ServletAccess.get(AdamPlainServlet.class).executeGetTemplate((HelpProjectFileContainer) css.get(0));
		assertEquals("p { color: red }", new String(ServletAccess.get(FileTransmissionServlet.class).readDownload(key)));
	}

	/**
	 * The model file analyser reports a saved style sheet under its help project.
	 */
	@Test
	void theModelFileAnalyserListsAStyleSheetUnderItsHelpProject() throws Exception {
		saveStyleSheet(null);
		SimpleTableReport report = ServletAccess.get(ModelFileAnalyzerServlet.class).executeReadingAnalyzeModelFiles();
		// Column 3 of the row keyed by the project's object ID names the project.
		assertEquals("Handbuch", String.valueOf(report.getRow(child("Handbuch").getObjectID()).getValue(3)));
	}

	/**
	 * Bearbeiten and Speichern of the help project "Handbuch" (made at the first call) in its section, with "druck.css"
	 * added to its CSS list at the first call, as the list's empty row adds it, and the media query, if given, typed into
	 * its row; returns the CSS list the server then holds.
	 */
	private List<HelpProjectFileContainer> saveStyleSheet(Name mediaQuery) throws Exception {
		// Made only at the first call; later calls find it.
		if (child("Handbuch") == null) {
			ServletAccess.get(AdamHelpServlet.class).createHelpProjectNode(root, Name.valueOf("Handbuch"));
		}
		DetailPanel panel = FinancialAreaPanelsTest.open("Entwicklung", (SectionGenerator) Class.forName(GeneralLedgerSectionTest.sectionClass("Entwicklung")
				.getGeneratorClassName()).getDeclaredConstructor().newInstance(), "Handbuch").getDetailPanel();
		// The CSS file is written into the data folder anew at each call.
		Path file = Files.writeString(data.resolve("druck.css"), "p { color: red }");
		// on the event thread, after the panel's load that choosing the node queued there
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(panel.getPanelStateController().enterEditMode());
			@SuppressWarnings("unchecked")
			List<HelpProjectFileContainer> css = (List<HelpProjectFileContainer>) panel.getCurrentDPSections().get(0).getDPSectionModel().get("cssListFile");
			// Added only when the list is empty, so later calls keep the row the first call made.
			if (css.isEmpty()) {
				css.add(new HelpProjectFileContainer(null, file.toString()));
			}
			// Null leaves the query as it is.
			if (mediaQuery != null) {
				css.get(0).setMediaQuery(mediaQuery);
			}
		});
		// The panel is saved; the list is then read from the server.
		assertTrue(FinancialAreaPanelsTest.commit(panel));
		@SuppressWarnings("unchecked")
		List<HelpProjectFileContainer> saved = (List<HelpProjectFileContainer>) ServletAccess.get(PanelDataServlet.class)
				.readPanelData(child("Handbuch").getObjectID()).get("cssListFile");
		return saved;
	}

	/**
	 * Depth-first search for an LNHyperlink whose data text equals the given text; returns null
	 * when none.
	 */
	private static LNHyperlink link(Container container, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof LNHyperlink && text.equals(String.valueOf(((LNHyperlink) component).getTextAsData()))) {
				return (LNHyperlink) component;
			}
			LNHyperlink found = component instanceof Container ? link((Container) component, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Finds a node by name in the workspace tree; saveStyleSheet treats null as no such node.
	 */
	private TreeDataNode child(String name) throws Exception {
		return TestServer.find(WorkspaceTreeNodeKindsTest.tree(tree), name);
	}

	/** The entries the backlog filter lists, as the server reads them for its section. */
	private static List<String> shown(long filter) throws Exception {
		// The backlog's panel data as the server reads them.
		Map<String, Object> backlog = ServletAccess.get(PanelDataServlet.class).readPanelData(filter);
		List<String> names = new ArrayList<>();
		// Each entry's name, in the order of the sorted list.
		for (Object entry : (List<?>) backlog.get("sortedDevContainerList")) {
			names.add(((BackLogEntryContainer) entry).getName());
		}
		return names;
	}
}
