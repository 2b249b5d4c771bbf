/*
 * Drives a Swing section for a report on object changes, using the section model as the shared
 * store. On activation the category combo box is filled from the ids, names and hidden ids
 * supplied by subclasses, and the model's stored category is selected. Choosing a category stores
 * it and a fresh context container in the model. The folder and task/project panels are then
 * reset, and the panel matching the container's type is handed the container's first list. Every
 * container change hides the previous result table. Validation demands a chosen category and
 * non-empty object lists, and a returned result either opens an error dialog or shows the table.
 */
package com.calnolio.sarah.client.report;

import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.shared.changeevent.ReportContextContainer;
import com.calnolio.sarah.shared.container.report.ChangeEventReportResultContainer;
import com.calnolio.sarah.shared.container.report.ExceptionReportResultContainer;
import com.calnolio.sarah.shared.container.report.ReportResultContainer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A report of the changes of objects: the user chooses a search category; categories searching
 * within chosen objects show panels listing them ("contextContainer" of the model); the result
 * is a table shown below.
 */
public abstract class ChangeEventReportDPSection extends AbstractReportDPSection {

	/**
	 * Category names that subclasses can use when building the list returned by
	 * getSortedSearchCategorys.
	 */
	protected static final UIText SEARCHCATEGORY_FOLDER_STRUCTURE = UIText.DE("Ordnerstruktur");
	protected static final UIText SEARCHCATEGORY_TASK_PROJECT = UIText.DE("Aufgaben und Projekte");
	protected static final UIText SEARCHCATEGORY_USER_AND_USERGROUP = UIText.DE("Benutzer und Benutzergruppen");
	protected static final UIText SEARCHCATEGORY_WORKSPACE = UIText.DE("Arbeitsbereiche");
	protected static final UIText SEARCHCATEGORY_ATTRIBUTE = UIText.DE("Attribute");
	protected static final UIText SEARCHCATEGORY_TEXT_TEMPLATE_INDEX = UIText.DE("Textbausteine");

	/**
	 * Model keys: the chosen category id is stored as a Byte, and the context container is a
	 * ReportContextContainer or null.
	 */
	private static final String SEARCH_CATEGORY = "searchCategory";
	private static final String CONTEXT_CONTAINER = "contextContainer";

	private final JComboBox<String> categoryBox = new JComboBox<>();
	/**
	 * Category id for each entry of categoryBox, by index. fillCategories rebuilds both together,
	 * so entry i of the box stands for element i here.
	 */
	private final List<Byte> shownCategories = new ArrayList<>();
	private final PanelCheckBox allUserBox = new PanelCheckBox(UIText.DE("Alle Benutzer"));
	private final PanelCheckBox fullTimeBox = new PanelCheckBox(UIText.DE("Gesamter Zeitraum"));
	private final SimpleTableReportViewer resultViewer = new SimpleTableReportViewer();
	private final InnerFormPanel resultMenuPanel = new InnerFormPanel();
	/**
	 * Offers workspace tree nodes whose delegate class has the simple name "Tree"; the
	 * task/project panel below takes "TaskProjectModel".
	 */
	private final AbstractChangeEventDefaultReportPanel folderStructurePanel = new ContextPanel(SEARCHCATEGORY_FOLDER_STRUCTURE,
			UIText.DE("Alle Ordner"), "Tree");
	private final AbstractChangeEventDefaultReportPanel taskProjectPanel = new ContextPanel(SEARCHCATEGORY_TASK_PROJECT,
			UIText.DE("Alle Aufgaben und Projekte"), "TaskProjectModel");
	/**
	 * True while fillCategories changes the combo box. The action events fired by removeAllItems,
	 * addItem and setSelectedIndex must not be taken as a user choice, which would replace the
	 * model's container with an empty one.
	 */
	private boolean updatingCategories;

	@Override
	public void initDPSection() {
		super.initDPSection();
		allUserBox.setModelAndKey(model, "allUser");
		fullTimeBox.setModelAndKey(model, "fullTime");
		folderStructurePanel.initPanel(model);
		taskProjectPanel.initPanel(model);
		// The listener also fires on changes made by the program, hence the updatingCategories
		// guard in categoryChosen.
		categoryBox.addActionListener(event -> categoryChosen());
	}

	@Override
	protected void fillCommonLayout(FormLayout layout, int startRow) {
		// Takes three rows from startRow: the category box, then the two check boxes beneath it in
		// column 1.
		layout.add(0, startRow, LNLabel.createCaption(UIText.DE("Suche nach:")), FormAlignment.LABEL_WEST);
		layout.add(1, startRow, categoryBox, FormAlignment.HORIZONTAL_FILL);
		layout.add(1, startRow + 1, allUserBox, FormAlignment.WEST);
		layout.add(1, startRow + 2, fullTimeBox, FormAlignment.WEST);
	}

	@Override
	protected void addAdditionalPanels(VerticalFormFlowLayout layout) {
		super.addAdditionalPanels(layout);
		InnerFormPanel contextPanel = new InnerFormPanel();
		// Subclasses place their context panels into this embedded layout through fillFormLayout.
		fillFormLayout(FormLayout.createEmbeddedDefault(contextPanel));
		layout.addRow(contextPanel);
	}

	@Override
	protected void addAdditionalResultComponents(VerticalFormFlowLayout layout) {
		super.addAdditionalResultComponents(layout);
		// The subclass hook fills the menu panel before it is placed. Both the menu and the table
		// stay hidden until handleResultContainer receives a table.
		addResultPanelMenuItems(HorizontalFormFlowLayout.createForToolBarButtons(resultMenuPanel));
		layout.addRow(resultMenuPanel, FormAlignment.WEST);
		layout.addCrunchableAndFillableRow(new JScrollPane(resultViewer), 10);
		resultMenuPanel.setVisible(false);
		resultViewer.setVisible(false);
	}

	@Override
	public void activate() {
		super.activate();
		// The combo box is refilled on each activation, and the container already in the model is
		// shown, so the panels match the model's current values.
		fillCategories();
		ReportContextContainer container = model.get(CONTEXT_CONTAINER);
		showContainer(container);
	}

	@Override
	public void setUsableComponents(boolean usable) {
		super.setUsableComponents(usable);
		categoryBox.setEnabled(usable);
		folderStructurePanel.setUsable(usable);
		taskProjectPanel.setUsable(usable);
	}

	/** The panel of the objects of the folder structure (category 1). */
	@NotNull
	protected AbstractChangeEventPanel getChangeEventFolderstructurePanel() {
		return folderStructurePanel;
	}

	/** The panel of the tasks and projects (category 2). */
	@NotNull
	protected AbstractChangeEventPanel getChangeEventTaskprojectPanel() {
		return taskProjectPanel;
	}

	@NotNull
	protected SimpleTableReportViewer getResultSimpleTableReportViewer() {
		return resultViewer;
	}

	/** The ids of the search categories in the order they are offered. */
	protected abstract byte[] getSortedSearchCategoryPositions();

	/** The names of the categories of {@link #getSortedSearchCategoryPositions()}, hidden ones only if asked for. */
	protected abstract List<UIText> getSortedSearchCategorys(boolean includeHidden);

	/** Places the panels of the objects searched within. */
	protected abstract void fillFormLayout(FormLayout formLayout);

	/** The categories not offered. */
	@NotNull
	protected List<Byte> getHiddenSearchCategoryPositions() {
		// By default every category is offered.
		return new ArrayList<>();
	}

	/** The objects searched within for the category; null where it searches everything. */
	@Nullable
	protected ReportContextContainer getReportContextContainerBySearchCategory(byte searchCategory) {
		// Categories 1 and 2 get a container of the same type with an empty first list; any other
		// category searches without a container. Example: choosing 2 creates a type 2 container,
		// which updateChangeEventPanel routes to taskProjectPanel. validateConfig keeps reporting
		// the category 2 message until an object is added.
		switch (searchCategory) {
			case 1:
				return new ReportContextContainer((byte) 1, new ArrayList<>());
			case 2:
				return new ReportContextContainer((byte) 2, new ArrayList<>());
			default:
				return null;
		}
	}

	/** The message when no object to search within was chosen. */
	@NotNull
	protected Data getEmptyListErrorMessage(byte searchCategory) {
		switch (searchCategory) {
			case 1:
				return UIText.DE("Es muss mindestens ein Ordner gewählt werden.");
			case 2:
				return UIText.DE("Es muss mindestens eine Aufgabe oder ein Projekt gewählt werden.");
			default:
				return UIText.DE("Es muss mindestens ein Element gewählt werden.");
		}
	}

	/** The objects searched within changed: a result shown is out of date. */
	protected void handleContainerChanged() {
		resultViewer.setVisible(false);
		resultMenuPanel.setVisible(false);
		validityChanged();
	}

	/** Components shown above the result table. */
	protected void addResultPanelMenuItems(HorizontalFormFlowLayout formFlowLayout) {
	}

	/** Empties the panels of the objects searched within. */
	protected void resetAllPanels() {
		folderStructurePanel.reset();
		taskProjectPanel.reset();
	}

	/** Lets the panel of the container's type edit its lists. */
	protected void updateChangeEventPanel(ReportContextContainer reportContainer) {
		// Only types 1 and 2 have a panel here. A subclass returning containers of other types
		// from getReportContextContainerBySearchCategory must override this method, or the call
		// fails with IllegalArgumentException.
		switch (reportContainer.getType()) {
			case 1:
				folderStructurePanel.updateBy(reportContainer.getFirstList());
				break;
			case 2:
				taskProjectPanel.updateBy(reportContainer.getFirstList());
				break;
			default:
				throw new IllegalArgumentException("no panel for the context type " + reportContainer.getType());
		}
	}

	@Override
	protected void validateConfig(List<Data> errorMessages) {
		Object category = model.get(SEARCH_CATEGORY);
		ReportContextContainer container = model.get(CONTEXT_CONTAINER);
		// A missing category (null) also fails this test, so nothing else is checked until a
		// category is chosen.
		if (!(category instanceof Byte)) {
			errorMessages.add(UIText.DE("Es ist keine Suchkategorie gewählt."));
		} else if (container != null && (container.getFirstList().isEmpty()
				|| container.getSecondList() != null && container.getSecondList().isEmpty())) {
			errorMessages.add(getEmptyListErrorMessage((Byte) category));
		}
	}

	@Override
	protected void handleResultContainer(@Nullable ReportResultContainer result) {
		if (result instanceof ExceptionReportResultContainer) {
			ExceptionReportResultContainer exceptionResult = (ExceptionReportResultContainer) result;
			// A user abort shows no dialog. Other errors show the message of the exception's cause
			// if it has one, else of the exception itself.
			if (exceptionResult.getErrorcode() != ExceptionReportResultContainer.USER_ABORT_EXCEPTION) {
				Exception exception = exceptionResult.getException();
				LNOptionPane.showErrorMessage(context.getXWindow(), UIText.DE("Berichterstellung"),
						UITextBlock.textDE("Beim Erstellen ist ein Fehler aufgetreten:\n%1")
								.param("%1", LNException.getMessageDataFrom(exception.getCause() == null ? exception : exception.getCause())).build());
			}
		} else if (result instanceof ChangeEventReportResultContainer
				&& ((ChangeEventReportResultContainer) result).getChangeEventSimpleTableReport() != null) {
			resultViewer.setSimpleTable(((ChangeEventReportResultContainer) result).getChangeEventSimpleTableReport());
			resultViewer.setVisible(true);
			resultMenuPanel.setVisible(true);
			// Needed so the layout makes room for the components that just became visible.
			revalidate();
		}
	}

	private void fillCategories() {
		updatingCategories = true;
		try {
			// Both are cleared together to keep the index mapping between box and list.
			categoryBox.removeAllItems();
			shownCategories.clear();
			List<Byte> hidden = getHiddenSearchCategoryPositions();
			// The names list holds only the offered categories, in the same order as the ids, so
			// index advances only for shown ids. Example: ids [1,2,3], hidden [2], names [A,C]
			// gives box entries A and C and shownCategories [1,3].
			List<UIText> names = getSortedSearchCategorys(false);
			int index = 0;
			for (byte position : getSortedSearchCategoryPositions()) {
				if (!hidden.contains(position)) {
					shownCategories.add(position);
					categoryBox.addItem(DisplayDataFormatContextManager.toDisplayString(names.get(index++)));
				}
			}
			Object category = model.get(SEARCH_CATEGORY);
			// indexOf gives -1 when the stored category is hidden or absent, which leaves the box
			// with no selection.
			categoryBox.setSelectedIndex(category instanceof Byte ? shownCategories.indexOf(category) : -1);
		} finally {
			updatingCategories = false;
		}
	}

	/** A category was chosen: the objects searched within start empty. */
	private void categoryChosen() {
		int index = categoryBox.getSelectedIndex();
		// Returns early during a refill, when nothing is selected, or when the selected category
		// equals the stored one, so reselecting it keeps the objects already chosen.
		if (updatingCategories || index < 0 || Byte.valueOf(shownCategories.get(index)).equals(model.get(SEARCH_CATEGORY))) {
			return;
		}
		byte category = shownCategories.get(index);
		model.set(SEARCH_CATEGORY, category);
		ReportContextContainer container = getReportContextContainerBySearchCategory(category);
		model.set(CONTEXT_CONTAINER, container);
		showContainer(container);
	}

	private void showContainer(@Nullable ReportContextContainer container) {
		// Both panels are emptied first, so the panel of the previous category keeps no objects.
		resetAllPanels();
		if (container != null) {
			updateChangeEventPanel(container);
		}
		handleContainerChanged();
	}

	/** The objects of the workspace tree whose delegate classes have one of the given simple names, as the report's context config takes them. */
	private static final class ContextPanel extends AbstractChangeEventDefaultReportPanel {

		private final String[] delegateClassParts;

		ContextPanel(@NotNull Data<?> title, @NotNull Data<?> allText, String... delegateClassParts) {
			super(title, allText);
			this.delegateClassParts = delegateClassParts;
		}

		@Override
		protected boolean isSupportedDelegateClass(String delegateClassName) {
			// A node without a delegate class name is never offered.
			if (delegateClassName == null) {
				return false;
			}
			// With no dot, lastIndexOf gives -1 and the whole name is kept. Example: "a.b.Tree"
			// gives "Tree".
			String simpleName = delegateClassName.substring(delegateClassName.lastIndexOf('.') + 1);
			for (String part : delegateClassParts) {
				// Exact, case-sensitive match against each configured simple name.
				if (simpleName.equals(part)) {
					return true;
				}
			}
			return false;
		}
	}
}
