package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.toolbar.ToolBar;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarPanel;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.development.DevelopmentServiceUtil;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNKeyStrokeManager;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.dialogs.LNOneInputDialogCreator;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellController;
import com.calnolio.lisa.widgets.sheet.CellControllerAdapter;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.LabelCell;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.RowLabels;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.splitpane.LeftRightSplitPane;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPaneModelEvent;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellRange;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.table.LNTableContext;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.AbstractUserInteractionController;
import com.calnolio.lisa.widgets.treetable.Expandable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableExpansionController;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionEvent;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionListener;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.HierarchyElementPopupController;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AutoAssignDialog.AutoAssignCallback;
import com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AutoAssignDialog.AutoAssignPanel;
import com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AssignmentTableActions.AdoptSourceNameAction;
import com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AssignmentTableActions.AssignAction;
import com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AssignmentTableActions.AssignWithCreateAction;
import com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AssignmentTableActions.CopyAction;
import com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AssignmentTableActions.CutAction;
import com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AssignmentTableActions.DeleteRowsAction;
import com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AssignmentTableActions.PasteAction;
import com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AssignmentTableActions.ShowTargetAction;
import com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AssignmentTableActions.UnassignAction;
import com.calnolio.summa.client.viewconfig.AssignmentTableViewConfig;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.AssignmentKey;
import com.calnolio.summa.shared.communication.servlet.imdb.AssignmentTablePanelServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer;
import com.calnolio.summa.shared.container.AssignmentTableContainer.Assignment;
import com.calnolio.summa.shared.container.AssignmentTableContainer.AssignmentMap;
import com.calnolio.summa.shared.container.AssignmentTableContainer.TechnicalConfigAssignment;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;
import com.calnolio.user.shared.datamodel.UserType;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.SwingConstants;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.ui_x.XWindow;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Basic type for assignment table tabs.
 */
abstract class AbstractAssignmentTableDPSectionTab extends DPSectionTab implements AutoAssignCallback {

	/**
	 * Action commands that let the find button and its two key accelerators share one listener:
	 * `actionListener` compares the event's command against these to choose between a new search
	 * and "find next".
	 */
	private static final String SEARCH_COMMAND = "search";
	private static final String SEARCH_NEXT_COMMAND = "searchNext";
	/**
	 * Cell type set on target columns in `TargetColumn.initSheetColumn`; the context menu keys
	 * selected column definitions by cell type when it builds cut, copy and paste actions.
	 */
	private static final LNTableCellType TARGET_CELL_TYPE = new LNTableCellType("Target");

	/**
	 * Usability of this panel gates the assign, create-and-assign and auto-assign buttons in
	 * `updateButtonStates`, so `setUsable` sets it before those states are recomputed.
	 */
	private final FormPanel sourcePanel = new FormPanel(UIText.DE("Datenquelle"), true, this);
	private final FormPanel missingPanel = new FormPanel(UIText.DE("Fehlende Zuordnungen"), true);

	private final FormPanel targetPanel = new FormPanel(UIText.DE("Ziel"), true, this);
	private final LNHyperlink autoAssignLink = new LNHyperlink(UIText.DE("Automatisch zuordnen"));
	private final LNButton createAndAssignButton = LNButton.createToolbarButton(
	  Text.NIL, Symbol.createCascadingSymbol(Symbol.ASSIGN_SELECTION_RIGHT_16, Symbol.SMALL_ADD_16), UIText.DE("Erzeugen und zuordnen"));
	private final LNButton assignButton = LNButton.createToolbarButton(
	  Text.NIL, Symbol.ASSIGN_SELECTION_RIGHT_16, UIText.DE("Zuordnen"));
	private final LNButton autoAssignButton = LNButton.createToolbarButton(
	  Text.NIL, Symbol.createCascadingSymbol(Symbol.ASSIGN_SELECTION_RIGHT_16, Symbol.SMALL_FLASH_16), UIText.DE("Automatisch zuordnen"));
	private final LNButton findButton = LNButton.createToolbarButton(
	  Text.NIL, Symbol.FIND_16, LNKeyStroke.getFindAndFindNextText());
	private final LNButton expandButton = LNButton.createToolbarButton(
	  Text.NIL, Symbol.FOLDER_EXPANSION_CONTROL_16, UIText.DE("Ebenen auf- und zuklappen"));
	private final LNRadioButton unassignedRadio = new LNRadioButton(UIText.DE("nicht zugeordnet"));
	private final LNRadioButton allRadio = new LNRadioButton(UIText.DE("alle"));
	private final LeftRightSplitPane splitPane = new LeftRightSplitPane();
	private final LNTabbedPane tabbedPane;

	private final InnerFormPanel missingDetailPanel = new InnerFormPanel();
	private final LNLabel completeLabel = LNLabel.createMessageLabel(UIText.DE("Die Zuordnungen sind vollständig."));
	private final LNLabel missingCaption = LNLabel.createCaption(UIText.DE("Fehlende Zuordnungen:"));
	private final LNLabel emptyLabel = LNLabel.createMessageLabel(UIText.DE("Keine Zuordnungen vorhanden."));
	/**
	 * One label per `Dimension`, indexed by ordinal: the tab's own dimension gets a plain label
	 * and every other dimension gets a `DimensionTab` link (see `createDimensionLabel`).
	 */
	private final javax.swing.JComponent[] dimensionLabels = new javax.swing.JComponent[Dimension.values().length];
	/**
	 * Panels in the same order as the tabs added by `refreshTabs`, so a tab index is also an index
	 * into this list; `refreshSheets` replaces the whole content.
	 */
	private final List<AssignmentSheetPanel> sheetPanels = new ArrayList<>();
	/**
	 * Undo records kept in the order they were added; `commitAbortListener` replays them in
	 * reverse or discards them.
	 */
	private final List<AssignmentUndo> undoHandlers = new ArrayList<>();
	private final TabModel tabModel = new TabModel();
	private final AssignmentTableItem infoIcon = new AssignmentTableItem(Text.NIL, Symbol.INFORMATION_16);
	private final AssignmentTableItem warningIcon = new AssignmentTableItem(Text.NIL, Symbol.WARNING_16);

	private DPSectionModel sectionModel;
	private DetailPanelContext detailContext;
	/**
	 * Separate sort state for the "all" and "unassigned" views, so a header click in one view
	 * leaves the other view's order unchanged.
	 */
	private final ColumnComparator allComparator = new ColumnComparator();
	private final ColumnComparator unassignedComparator = new ColumnComparator();

	/**
	 * `searchString` stays null until the first search. `currentNode` holds the last match, and
	 * "find next" continues from it; it is null after a failed search, so the next search starts
	 * at the beginning.
	 */
	protected String searchString = null;
	protected Object currentNode = null;

	private final ActionListener hyperlinkListener;
	/**
	 * Both column lists are fetched once in the constructor and reused by every `buildSheet` call,
	 * so later overrides cannot change which columns a sheet has.
	 */
	private final List<ColumnDefinition> notAssignedColumns;
	private final List<ColumnDefinition> allAssignmentsColumns;

	/**
	 * One controller shared by every sheet; it builds the sheet context menu from the current
	 * selection and turns header clicks into sorting.
	 */
	private final CellController cellController = new CellControllerAdapter() {

		// Builds the menu in a fixed order. In the "all" view it adds show-target (single
		// selection only) and unassign. It then adds delete, then adopt-source-name (all view with
		// permission), then the subclass extras, and finally cut/copy/paste when exactly one range
		// is selected. Most entries are disabled when any assigned selection has an unreadable
		// target.
		public UserActionList getUserActionList(Cell cell, LNTableContext context) {
			UserActionList result = new UserActionList();
			List<Assignment> selectedAssignments = getSelectedAssignments();
			boolean unassigned = unassignedRadio.isSelected();
			if (!unassigned) {
				// Show-target needs exactly one selected assignment, and it is enabled only if
				// that assignment is assigned and its target is readable.
				if (selectedAssignments.size() == 1) {
					Assignment assignment = selectedAssignments.iterator().next();
					UserAction goTo = new ShowTargetAction(detailContext, AbstractAssignmentTableDPSectionTab.this, assignment.getAssignmentOID());
					goTo.setEnabled(assignment.isAssigned() && allTargetsReadable(selectedAssignments));
					result.add(goTo);
					result.addSeparator();
				}
				if (context.isUsable()) {
					UserAction unassign = new UnassignAction(detailContext, selectedAssignments, AbstractAssignmentTableDPSectionTab.this);
					unassign.setEnabled(allAssigned(selectedAssignments) && allTargetsReadable(selectedAssignments));
					result.add(unassign);
				}
			}
			if (context.isUsable()) {
				DeleteRowsAction deleteAction = new DeleteRowsAction(
				  detailContext, selectedAssignments, getAssignmentMap(), AbstractAssignmentTableDPSectionTab.this);
				deleteAction.setEnabled(allTargetsReadable(selectedAssignments));
				result.add(deleteAction);
			}
			// Renaming targets to source names needs the "all" view, a usable context and the
			// subclass's modification permission.
			if (!unassigned && context.isUsable() && hasModificationPermission()) {
				result.addSeparator();
				UserAction adoptAction =
				  new AdoptSourceNameAction(detailContext, selectedAssignments, AbstractAssignmentTableDPSectionTab.this);
				adoptAction.setEnabled(canAdoptSourceName(selectedAssignments) && allTargetsReadable(selectedAssignments));
				result.add(adoptAction);
			}
			result.addAll(getAdditionalSourceUserActionList(context, selectedAssignments));

			// Clipboard actions need a single contiguous range so that the selected columns can be
			// mapped to their column definitions.
			if (context.getSelection().isSingleRangeSelected()) {
				result.addSeparator();
				Map<LNTableCellType, ColumnDefinition> columnsByType = new LinkedHashMap<>();
				LNTableSelection selection = context.getSelection();
				// With one panel, index 0 is used and the tab index is not consulted.
				int i = sheetPanels.size() == 1 ? 0 : tabbedPane.getCurrentTabIndex();
				// `getSheet(true)` is the "all" sheet, so the negated radio state picks the sheet
				// that is currently visible.
				Sheet sheet = sheetPanels.get(i).getSheet(!unassigned);
				for (int col = selection.getFirstSelectedColumn(); col <= selection.getLastSelectedColumn(); col++) {
					Column sheetColumn = sheet.getColumn(col);
					// Columns without a cell type are left out of the map.
					// `IconColumn.initSheetColumn` sets none, so the clipboard actions act only on
					// columns such as source and target that do set one.
					if (sheetColumn.getCellType() != null) {
						columnsByType.put(sheetColumn.getCellType(), (ColumnDefinition) sheetColumn.getUserObject());
					}
				}
				UserAction cutAction = new CutAction(detailContext, selectedAssignments, columnsByType);
				cutAction.setEnabled(context.isUsable() && allTargetsReadable(selectedAssignments));
				result.add(cutAction);
				CopyAction copyAction = new CopyAction(detailContext, selectedAssignments, columnsByType);
				copyAction.setEnabled(allTargetsReadable(selectedAssignments));
				result.add(copyAction);
				PasteAction pasteAction = new PasteAction(detailContext, AbstractAssignmentTableDPSectionTab.this, columnsByType);
				pasteAction.setEnabled(
				  PasteAction.hasClipboardEntries() && context.isUsable() && allTargetsReadable(selectedAssignments));
				result.add(pasteAction);
			}
			return result;
		}

		// Pre-selection clicks are accepted only on header label cells of sortable columns; icon
		// columns and data cells pass through as normal selection.
		public boolean isPreSelectionClickEnabled(Cell cell) {
			return cell instanceof LabelCell && cell.getColumn() != null
			  && cell.getColumn().getUserObject() != null && ((ColumnDefinition)cell.getColumn().getUserObject()).isSortable();
		}

		// Sorts the view that is currently shown and rebuilds that view's sheet on every panel, so
		// all tabs share one sort order per view; returns false for non-label cells.
		public boolean preSelectionClicked(Cell cell) {
			if (!(cell instanceof LabelCell)) {
				return false;
			}
			if (unassignedRadio.isSelected()) {
				unassignedComparator.sortBy(((ColumnDefinition) cell.getColumn().getUserObject()));
				for (AssignmentSheetPanel panel : sheetPanels) {
					buildSheet(panel, false);
				}
			} else {
				allComparator.sortBy(((ColumnDefinition) cell.getColumn().getUserObject()));
				for (AssignmentSheetPanel panel : sheetPanels) {
					buildSheet(panel, true);
				}
			}
			return true;
		}

		// True for an empty collection; false as soon as one assignment is unassigned.
		private boolean allAssigned(Collection<Assignment> assignments) {
			for (Assignment assignment : assignments) {
				if (!assignment.isAssigned()) {
					return false;
				}
			}
			return true;
		}

		// Every assignment must be assigned with a readable target whose name differs from its
		// source name, and no two targets may share a name. For example, two selected rows whose
		// targets are both named "Cash" fail at the second row, and any unassigned row fails at
		// once. An empty selection yields true.
		private boolean canAdoptSourceName(Collection<Assignment> assignments) {
			Set<String> alreadyUsed = new HashSet<>();
			// A throwaway `TargetColumn` is used only to read each target value; its label is
			// never shown.
			ColumnDefinition target = new TargetColumn(UIName.NIL);
			for (Assignment assignment : assignments) {
				if (assignment.isAssigned() && assignment.hasTargetReadPermission()) {
					String targetName = target.getValue(assignment).toString();
					if (Util.equals(targetName, assignment.getSourceName()) || alreadyUsed.contains(targetName)) {
						return false;
					}
					alreadyUsed.add(targetName);
				} else {
					return false;
				}
			}
			return true;
		}
	};

	/**
	 * Writes the radio state into the view config only when it differs. Both radios share this
	 * listener, so one toggle fires twice (a select and a deselect), and the second call finds the
	 * config already equal and does nothing. For example, `allRadio` SELECTED and
	 * `unassignedRadio` DESELECTED both mean "show all".
	 */
	private ItemListener showAllListener = event -> {
		ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) detailContext.getAppFrameViewConfig();
		AssignmentTableViewConfig viewConfig = appFrameViewConfig.getAssignmentTableViewConfig();
		boolean fireProperty;
		if (event.getSource() == allRadio) {
			fireProperty = event.getStateChange() == ItemEvent.SELECTED;
		} else {
			fireProperty = event.getStateChange() == ItemEvent.DESELECTED;
		}
		if (viewConfig.isShowAllAssignments() != fireProperty) {
			appFrameViewConfig.setAssignmentTableViewConfig(viewConfig.setShowAllAssignments(fireProperty));
		}
	};
	/**
	 * Dispatches clicks by source. Inside this lambda `this` is the enclosing tab, which the
	 * actions receive as their callback. The assign actions run at once through
	 * `actionPerformed(null)` on the focused target node and the current sheet selection.
	 */
	private final ActionListener actionListener = event -> {
		if (event.getSource() == assignButton) {
			UserAction assign = new AssignAction(detailContext, Text.NIL, getFocusedTargetNode(), getSelectedAssignments(), this, isRenameToSourceEnabled());
			assign.actionPerformed(null);
		} else if (event.getSource() == createAndAssignButton) {
			UserAction createAndAssign = new AssignWithCreateAction(detailContext, Text.NIL, getFocusedTargetNode(), getSelectedAssignments(), this);
			createAndAssign.actionPerformed(null);
		} else if (event.getSource() == autoAssignButton) {
			runAutoAssign();
		} else if (event.getSource() == findButton) {
			if (event.getActionCommand().equals(SEARCH_COMMAND)) {
				promptSearch();
			} else if (event.getActionCommand().equals(SEARCH_NEXT_COMMAND)) {
				// "Find next" with no earlier search term falls back to asking for one.
				if (searchString == null) {
					promptSearch();
				} else {
					findNext(true);
				}
			}
		} else if (event.getSource() == expandButton) {
			showExpandPopup();
		} else if (event.getSource() == autoAssignLink) {
			runAutoAssign();
		}
	};
	/**
	 * One listener serves three sources: the section model's container property, the split pane's
	 * divider location and the app frame's assignment view config.
	 */
	private PropertyChangeListener propertyListener = event -> {
		if (event.getPropertyName().equals("assignmentTableContainer")) {
			refreshAll();
			updateButtonStates();
		} else if (event.getPropertyName().equals("dividerLocation")) {
			ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) detailContext.getAppFrameViewConfig();
			AssignmentTableViewConfig viewConfig = appFrameViewConfig.getAssignmentTableViewConfig();
			// The divider position is stored only when it changed. `applyViewConfig` moves the
			// divider, and the resulting property event then finds equal values, so no write loop
			// arises.
			int dividerPosition = (Integer) event.getNewValue();
			if (viewConfig.getDividerPosition() != dividerPosition) {
				appFrameViewConfig.setAssignmentTableViewConfig(viewConfig.setDividerPosition(dividerPosition));
			}
		} else if (event.getPropertyName().equals("keyAssignmentTableViewConfig")) {
			applyViewConfig();
		}
	};
	/**
	 * Edits made inside a sheet publish a container change, which rebuilds all sheets through
	 * `propertyListener`.
	 */
	private Sheet.DataItemsChangedHandler dataChangedHandler = this::fireContainerChanged;
	private LNTreeTableSelectionListener treeSelectionListener = new LNTreeTableSelectionListener() {
		@Override
		public void selectionWillChange(LNTreeTableSelectionEvent event) { }

		@Override
		public void selectionChanged(LNTreeTableSelectionEvent event) { updateButtonStates(); }
	};
	private LNTableSelectionListener tableSelectionListener = new LNTableSelectionListener() {
		@Override
		public void selectionWillChange(LNTableSelectionEvent event) { }

		@Override
		public void selectionChanged(LNTableSelectionEvent event) { updateButtonStates(); }
	};
	/**
	 * On an aborted commit, result type 1 undoes the recorded changes on the server and then
	 * forgets them; type 4 only forgets them; other types keep the records.
	 */
	private DPSectionModel.CommitAbortListener commitAbortListener = new DPSectionModel.CommitAbortListener() {
		@Override
		public void handle(byte commitResultType) {
			switch (commitResultType) {
				case 1:
					undoAllChanges();
					clearUndoHandlers();
					break;
				case 4:
					clearUndoHandlers();
					break;
			}
		}

		// The listener itself requests no wait message; `undoAllChanges` shows its own please-wait
		// dialog while the server call runs.
		public boolean isShowPleaseWaitMessage() {
			return false;
		}
	};

	/**
	 * The column-list getters are called here during construction, so overrides run before the
	 * subclass constructor body and must not depend on subclass instance fields.
	 */
	protected AbstractAssignmentTableDPSectionTab(@NotNull Data tabTitle, ActionListener hyperlinkListener) {
		super(tabTitle, true);
		this.allAssignmentsColumns = getAllAssignmentsColumns();
		this.notAssignedColumns = getNotAssignedColumns();
		this.hyperlinkListener = hyperlinkListener;
		// `tabModel` is already set at this point because field initializers run before the
		// constructor body.
		this.tabbedPane = LNTabbedPane.createEmbedded(tabModel);
	}

	@Override
	public final void addUndoAction(AssignmentUndo handler) {
		undoHandlers.add(handler);
	}

	/**
	 * Stores the view in the section model when a key is given, then always publishes a container
	 * change so that sheets, tabs and buttons refresh.
	 */
	@Override
	public void assignmentComplete(String keyToSet, IdentifiableView viewToSet) {
		if (keyToSet != null) {
			sectionModel.set(keyToSet, viewToSet);
		}
		fireContainerChanged();
	}

	/**
	 * Find and expand follow `isFindEnabled` whatever the requested state, and the two view radios
	 * stay usable in any state so read-only users can still switch views; everything else takes
	 * the requested state.
	 */
	@Override
	public boolean shouldSetUsable(Usable usable, boolean isUsable) {
		if (usable == findButton || usable == expandButton) {
			return isFindEnabled();
		} else if (usable == unassignedRadio || usable == allRadio) {
			return true;
		}
		return isUsable;
	}

	/**
	 * The panels are updated before `updateButtonStates` because that method reads
	 * `sourcePanel.isUsable()`.
	 */
	@Override
	public void setUsable(boolean usable) {
		super.setUsable(usable);
		sourcePanel.setUsable(usable);
		missingPanel.setUsable(usable);
		targetPanel.setUsable(usable);
		updateLabelColors();
		updateButtonStates();
	}

	/**
	 * Drops assignments whose readable target can no longer be found through `getTargetNode`. Keys
	 * are collected first and removed after the iteration so the map is not changed while
	 * iterating. Returns true when nothing was removed; for example, one vanished target among
	 * three assignments removes that entry and returns false.
	 */
	final boolean removeStaleTargets() {
		AssignmentMap assignmentMap = getAssignmentMap();
		Iterator<Map.Entry<AssignmentKey, Assignment>> iterator = assignmentMap.getAssignmentEntryIterator();
		Set<AssignmentKey> staleKeys = new HashSet<>();
		while (iterator.hasNext()) {
			Map.Entry<AssignmentKey, Assignment> entry = iterator.next();
			Assignment assignment = entry.getValue();
			if (assignment.isAssigned() && assignment.hasTargetReadPermission()) {
				if (getTargetNode(assignment.getAssignmentOID()) == null) {
					staleKeys.add(entry.getKey());
				}
			}
		}
		for (AssignmentKey key : staleKeys) {
			assignmentMap.removeAssignment(key);
		}
		return staleKeys.isEmpty();
	}

	protected abstract void fillUserActionList(UserActionList result, LNTreeTableContext context);

	protected final DPSectionModel getDpSectionModel() {
		return sectionModel;
	}

	protected final DetailPanelContext getDetailPanelContext() {
		return detailContext;
	}

	boolean isFindEnabled() {
		return true;
	}

	/**
	 * Returns the info icon when there is no target or its object ID is -1, the warning icon when
	 * the target name differs from the source name (for example "Revenue" against "Revenues"), and
	 * null when they match.
	 */
	protected Object getSourceIcon(IdentifiableView focusedNode, String sourceName) {
		if (focusedNode == null || focusedNode.getObjectID() == -1) {
			return infoIcon;
		} else if (!Util.equals(focusedNode.getName(), sourceName)) {
			return warningIcon;
		}
		return null;
	}

	protected abstract Expandable getCurrentExpandable();

	protected abstract Object getNextSearchNode(Object currentNode, boolean searchForward);

	protected abstract void showTargetNode(Object node);

	protected abstract Optional<ServerAccessRunnable>
	getChildCreateServletRunnable(Map<Assignment, IdentifiableView> identifiableViewMap, @NotNull IdentifiableView parentView);

	protected abstract TreeDataNode getFocusedTargetNode();

	/**
	 * Listeners registered in `initDPSection` react by calling `refreshAll` and
	 * `updateButtonStates`.
	 */
	protected final void fireContainerChanged() {
		sectionModel.firePropertyChange("assignmentTableContainer");
	}


	/**
	 * Reads the table of the visible view on the current tab and walks every row of every selected
	 * range. Placeholder rows of an empty sheet carry no `AssignmentCellFormula` and are skipped,
	 * and overlapping ranges do not add an assignment twice. The result is in selection order.
	 */
	protected List<Assignment> getSelectedAssignments() {
		List<Assignment> assignments = new ArrayList<>();
		int index = sheetPanels.size() == 1 ? 0 : tabbedPane.getCurrentTabIndex();
		if(index == -1) {
			System.out.println("-1 : -> " + sheetPanels.size());
		}
		SheetTable table = sheetPanels.get(index).getTable(allRadio.isSelected());
		int selectionCount = table.getSelectionModel().getSelection().getRangeCount();
		for (int selectionIndex = 0; selectionIndex < selectionCount; selectionIndex++) {
			LNTableCellRange rangeAt = table.getSelectionModel().getSelection().getRangeAt(selectionIndex);
			// A range whose first row index is negative starts at row 0 instead.
			for (int row = Math.max(rangeAt.getFirstPosition().getRow(), 0); row <= rangeAt.getLastPosition().getRow(); row++) {
				Row sheetRow = table.getSheet().getRow(row);
				if (sheetRow.getFormula() instanceof AssignmentCellFormula) {
					AssignmentCellFormula cellFormula = (AssignmentCellFormula) sheetRow.getFormula();
					if (!assignments.contains(cellFormula.getAssignment())) {
						assignments.add(cellFormula.getAssignment());
					}
				}
			}
		}
		return assignments;
	}

	protected abstract AssignmentMap getAssignmentMap();

	/**
	 * Takes the model and context from the section, builds the sheets once, and only then
	 * registers the listeners, so the first build does not trigger a second refresh.
	 */
	protected void initDPSection(DPSection dpSection) {
		sectionModel = dpSection.getDPSectionModel();
		detailContext = dpSection.getDetailPanelContext();
		refreshAll();
		setTreeSelectionListener(treeSelectionListener);
		sectionModel.getPropertyChangeFacade().addPropertyChangeListener("assignmentTableContainer", propertyListener);
		sectionModel.addCommitAbortListener(commitAbortListener);
	}

	protected abstract void setTreeSelectionListener(LNTreeTableSelectionListener treeSelectionListener);

	/**
	 * Each activation re-reads the view config, because the tab may have missed config changes
	 * while it was inactive.
	 */
	protected void activate() {
		detailContext.getAppFrameViewConfig().getPropertyChangeFacade().addPropertyChangeListener(
		  "keyAssignmentTableViewConfig", propertyListener);
		applyViewConfig();
	}

	protected void deactivate() {
		detailContext.getAppFrameViewConfig().getPropertyChangeFacade().removePropertyChangeListener(
		  "keyAssignmentTableViewConfig", propertyListener);
	}

	/**
	 * Builds the UI once: the source side with toolbar, tabs and missing-assignments summary, the
	 * divider holding the assign buttons, and the target side. When `getAutoAssignType()` returns
	 * null, the auto-assign link and button are never added. Listeners are attached at the end so
	 * that the initial settings do not write to the view config.
	 */
	protected void initUI() {
		initTargetPanel();
		for (Dimension dimension : Dimension.values()) {
			dimensionLabels[dimension.ordinal()] = createDimensionLabel(dimension);
		}
		ButtonGroup group = new ButtonGroup();
		group.add(unassignedRadio);
		group.add(allRadio);
		// The default selection is made before `showAllListener` is attached, so it does not
		// change the stored view config.
		unassignedRadio.setSelected(true);
		InnerFormPanel radioPanel = new InnerFormPanel();
		FormLayout radioLayout = FormLayout.createEmbeddedDefault(radioPanel);
		radioLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Anzeige:")));
		radioLayout.add(1, 0, unassignedRadio);
		radioLayout.add(2, 0, allRadio);
		radioLayout.setHorizontalGapBefore(2, FormGap.GAP_BETWEEN_HORIZONTAL_RADIO_BUTTONS);
		radioPanel.setBorder(FormGap.GAP_BETWEEN_TOOL_BAR_BUTTONS.createEmptyBorder(false, true, false, true));
		ToolBarGroup toolBarPanelGroup = new ToolBarGroup(getClass());
		if (getAutoAssignType() != null) {
			toolBarPanelGroup.add(autoAssignLink);
		}
		toolBarPanelGroup.add(radioPanel);
		addAdditionalSourceToolBarButtons(toolBarPanelGroup);
		ToolBar toolBar = new ToolBar();
		toolBar.addGroup(toolBarPanelGroup);
		ToolBarPanel toolBarPanel = new ToolBarPanel(toolBar);
		toolBarPanel.setHGapBetweenToolBarComponents(FormGap.GAP_BETWEEN_HORIZONTAL_RADIO_BUTTONS);
		toolBarPanel.setVGapBetweenRows(FormGap.DEFAULT_GAP);

		// The 3x3 grid has fillers weighted 0.5 around the centre cell, which keeps cell (1,1)
		// centred. Three components share that cell, and `updateMissingDimensions` makes only the
		// relevant ones visible.
		InnerFormPanel messagePanel = new InnerFormPanel();
		FormLayout messageLayout = FormLayout.createEmbeddedDefault(messagePanel);
		messageLayout.add(0, 1, new InnerFormPanel());
		messageLayout.add(2, 1, new InnerFormPanel());
		messageLayout.add(1, 0, new InnerFormPanel());
		messageLayout.add(1, 2, new InnerFormPanel());
		messageLayout.addColumnToFillIfSpaceAvailable(0, 0.5);
		messageLayout.addColumnToFillIfSpaceAvailable(2, 0.5);
		messageLayout.addRowToFillIfSpaceAvailable(0, 0.5);
		messageLayout.addRowToFillIfSpaceAvailable(2, 0.5);
		messageLayout.add(1, 1, completeLabel, FormLayout.CENTER);
		messageLayout.add(1, 1, missingDetailPanel);
		messageLayout.add(1, 1, emptyLabel, FormLayout.CENTER);
		FormLayout missingDetailPanelLayout = FormLayout.createEmbeddedDefault(missingDetailPanel);
		missingDetailPanelLayout.add(0, 0, missingCaption, FormAlignment.NORTH);
		InnerFormPanel dimensionLabelPanel = new InnerFormPanel();
		VerticalFormFlowLayout dimensionLabelLayout = VerticalFormFlowLayout.createEmbeddedDefault(dimensionLabelPanel);
		missingDetailPanelLayout.add(1, 0, dimensionLabelPanel);
		// Labels exist for every dimension, but only dimensions with a visible tab are laid out;
		// updates to the others are never seen.
		for (Dimension dimension : Dimension.values()) {
			if (dimension.isDimensionTabVisible()) {
				javax.swing.JComponent label = dimensionLabels[dimension.ordinal()];
				dimensionLabelLayout.addRow(label);
				styleLabel(label);
			}
		}
		missingPanel.add(0, 0, messagePanel, FormPanel.BOTH_FILL);
		missingPanel.addRowToFillIfSpaceAvailable(0);
		missingPanel.addColToFillIfSpaceAvailable(0);
		missingPanel.setRowToCrunchIfNecessary(0, 0);
		missingPanel.setColToCrunchIfNecessary(0, 0);
		sourcePanel.add(0, 0, toolBarPanel, FormLayout.BOTH_FILL);
		sourcePanel.add(0, 1, tabbedPane, FormLayout.BOTH_FILL);
		sourcePanel.addColToFillIfSpaceAvailable(0);
		sourcePanel.addRowToFillIfSpaceAvailable(1);
		sourcePanel.setColToCrunchIfNecessary(0, 20);
		tabbedPane.setTabPlacement(SwingConstants.TOP);

		LNPanel leftPanel = new LNPanel();
		leftPanel.setOpaque(false);
		VerticalFormFlowLayout leftPanelLayout = VerticalFormFlowLayout.createEmbeddedDefault(leftPanel);
		leftPanelLayout.addFillableRow(sourcePanel);
		leftPanelLayout.addRow(missingPanel);
		leftPanelLayout.setCrunchableRow(sourcePanel, 20);
		// The small minimum size lets the split pane divider shrink the left side far down.
		leftPanel.setMinimumSize(new java.awt.Dimension(10, 10));
		createAndAssignButton.setCursor(Cursor.getDefaultCursor());
		assignButton.setCursor(Cursor.getDefaultCursor());
		autoAssignButton.setCursor(Cursor.getDefaultCursor());
		// The fillable rows weighted 0.5 above and below keep the assign buttons vertically
		// centred in the divider.
		InnerFormPanel divider = new InnerFormPanel();
		divider.setBorder(FormGap.GAP_BETWEEN_TOOL_BAR_BUTTONS.createEmptyBorder(false, true, false, true));
		VerticalFormFlowLayout dividerLayout = VerticalFormFlowLayout.createEmbeddedDefault(divider);
		dividerLayout.addFillableRow(new InnerFormPanel(), 0.5);
		dividerLayout.addRow(createAndAssignButton);
		dividerLayout.addRow(assignButton);
		if (getAutoAssignType() != null) {
			dividerLayout.addRow(autoAssignButton);
		}
		dividerLayout.addFillableRow(new InnerFormPanel(), 0.5);
		InnerFormPanel toolbarPanel = new InnerFormPanel();
		HorizontalFormFlowLayout toolbarLayout = HorizontalFormFlowLayout.createEmbeddedDefault(toolbarPanel);
		LNButton[] additionalButtons = getAdditionalTargetToolbarButtons();
		for (LNButton button : additionalButtons) {
			toolbarLayout.addColumn(button);
		}
		toolbarLayout.addColumn(expandButton);
		toolbarLayout.addColumn(findButton);
		targetPanel.add(0, 0, toolbarPanel, FormPanel.WEST);
		targetPanel.add(0, 1, getTargetPanel(), FormPanel.BOTH_FILL);
		targetPanel.addColToFillIfSpaceAvailable(0);
		targetPanel.setColToCrunchIfNecessary(0, 20);
		targetPanel.addRowToFillIfSpaceAvailable(1);
		targetPanel.setRowToCrunchIfNecessary(1, 20);
		splitPane.setOpaque(false);
		splitPane.setLeftComponent(leftPanel);
		splitPane.setRightComponent(targetPanel);
		splitPane.setDividerComponent(divider);
		// This lets `propertyListener` observe "dividerLocation" and persist it.
		splitPane.getPropertyChangeFacade().addPropertyChangeListener(propertyListener);
		VerticalFormFlowLayout.createForDetailPanel(this).addRow(splitPane);
		unassignedRadio.addItemListener(showAllListener);
		allRadio.addItemListener(showAllListener);
		createAndAssignButton.addActionListener(actionListener);
		assignButton.addActionListener(actionListener);
		autoAssignButton.addActionListener(actionListener);
		expandButton.addActionListener(actionListener);
		autoAssignLink.addActionListener(actionListener);
		findButton.setActionCommand(SEARCH_COMMAND);
		findButton.addActionListener(actionListener);
		// Both accelerators reuse the find button with different commands, which `actionListener`
		// uses to tell a new search from "find next".
		LNKeyStrokeManager.addKeyAccelerator(findButton, LNKeyStroke.FIND, SEARCH_COMMAND, actionListener);
		LNKeyStrokeManager.addKeyAccelerator(findButton, LNKeyStroke.FIND_NEXT, SEARCH_NEXT_COMMAND, actionListener);
	}

	protected abstract IdentifiableView getTargetNode(long assignmentOID);

	protected abstract void initTargetPanel();

	protected LNButton[] getAdditionalTargetToolbarButtons() {
		return new LNButton[0];
	}

	protected abstract LNPanel getTargetPanel();

	protected abstract boolean hasModificationPermission();

	protected abstract boolean isCreateAndAssignActionEnabled();

	protected boolean isRenameWithTrimRequested() {
		return false;
	}

	@NotNull
	protected abstract Data getCreateChildMessage(int numberOfUncreatedChildren);

	protected List<String> getTabNames() { return Collections.emptyList(); }

	protected abstract UserActionList getAdditionalSourceUserActionList(LNTableContext context, Collection<Assignment> assignments);

	void selectUnassigned() {
		unassignedRadio.setSelected(true);
	}

	/** Prepares the tab to be shown from a link to its missing assignments: the unassigned entries are shown. */
	void prepareForSelection() {
		selectUnassigned();
	}

	/** While true, changes of the target data model do not refresh the container. */
	private boolean containerChangeSuppressed;

	protected final boolean isContainerChangeSuppressed() {
		return containerChangeSuppressed;
	}

	/** Runs the action without refreshing the container on target model changes; refreshes once afterwards. */
	protected final void runWithContainerChangesSuppressed(Runnable action) {
		// The previous flag is saved so that nested calls restore it. Only the outermost call
		// publishes a single container change: a nested call sees `old` as true and fires nothing.
		// If the action throws, the flag is still restored, but no change is published.
		boolean old = containerChangeSuppressed;
		containerChangeSuppressed = true;
		try {
			action.run();
		} finally {
			containerChangeSuppressed = old;
		}
		if (!old) {
			fireContainerChanged();
		}
	}

	protected abstract Dimension getDimension();

	protected void addAdditionalSourceToolBarButtons(ToolBarGroup toolBarPanelGroup) {
		// add nothing by default
	}

	/**
	 * By default the unassigned view shows only the source-name column.
	 */
	protected List<ColumnDefinition> getNotAssignedColumns() {
		List<ColumnDefinition> columns = new ArrayList<>();
		columns.add(new SourceColumn());
		return columns;
	}

	protected abstract List<ColumnDefinition> getAllAssignmentsColumns();

	/**
	 * Reuses the panels of tabs that still have entries and rebuilds both of their sheets, creates
	 * panels for tabs that gained entries, and detaches panels whose tab emptied. The unnamed
	 * default panel is kept when it has entries or when no named panel is left, so the list is
	 * never empty. For example, with tabs ["A","B"] where only A has entries and the default is
	 * empty, the result is [A]; with no entries anywhere it is [default].
	 */
	void refreshSheets() {
		List<String> tabNames = getTabNames();
		List<AssignmentSheetPanel> newSheetPanels = new ArrayList<>();
		for (String tabName : tabNames) {
			AssignmentSheetPanel sheet = findSheetPanel(tabName);
			boolean isRequiredSheet = !getAssignmentMap().isEmpty(tabName);
			if (sheet == null) {
				if (isRequiredSheet) {
					newSheetPanels.add(createSheetPanel(tabName));
				}
			} else if (isRequiredSheet) {
				buildSheet(sheet, true);
				buildSheet(sheet, false);
				newSheetPanels.add(sheet);
			} else {
				sheet.removeSelectionListener(tableSelectionListener);
			}
		}
		AssignmentSheetPanel defaultSheet = findSheetPanel(null);
		boolean defaultSheetRequired = !getAssignmentMap().isEmpty(null);
		if (defaultSheet == null) {
			if (newSheetPanels.isEmpty() || defaultSheetRequired) {
				newSheetPanels.add(createSheetPanel((String) null));
			}
		} else if (!newSheetPanels.isEmpty() && !defaultSheetRequired) {
			defaultSheet.removeSelectionListener(tableSelectionListener);
		} else {
			buildSheet(defaultSheet, true);
			buildSheet(defaultSheet, false);
			newSheetPanels.add(defaultSheet);
		}
		sheetPanels.clear();
		sheetPanels.addAll(newSheetPanels);
	}

	protected final boolean isRenameToSourceEnabled() {
		// Reads the Boolean stored under "renameToSource", which `runAutoAssign` updates after a
		// dialog that was not cancelled.
		return (Boolean) getDpSectionModel().get("renameToSource");
	}

	/**
	 * Builds both sheets up front, so switching views later only changes which one is visible.
	 */
	private AssignmentSheetPanel createSheetPanel(String tabName) {
		AssignmentSheetPanel sheetPanel = new AssignmentSheetPanel(tabName);
		buildSheet(sheetPanel, true);
		buildSheet(sheetPanel, false);
		boolean showAll = ((ClarkAppFrameViewConfig) detailContext.getAppFrameViewConfig()).getAssignmentTableViewConfig().isShowAllAssignments();
		sheetPanel.setAlternateVisible(showAll);
		// The count on the tab caption follows the current view, counting only this tab's entries.
		sheetPanel.setCount(showAll ? getAssignmentMap().values(tabName).size() : getAssignmentMap().extractNotAssigned(tabName).size());
		sheetPanel.addSelectionListener(tableSelectionListener);
		return sheetPanel;
	}

	/**
	 * Fills one sheet of a panel with that tab's assignments, sorted by the view's comparator. The
	 * radio caption, however, shows the count over the whole map across all tabs: with tab A
	 * holding 3 unassigned and tab B holding 2, the "unassigned" radio reads 5 while sheet A has 3
	 * rows.
	 */
	private void buildSheet(AssignmentSheetPanel sheetPanel, boolean allSheet) {
		Sheet sheet = sheetPanel.getSheet(allSheet);
		String tabName = sheetPanel.getName();
		List<Assignment> assignments = new ArrayList<>(allSheet ? getAssignmentMap().values(tabName) : getAssignmentMap().extractNotAssigned(tabName));
		List<ColumnDefinition> columns = allSheet ? allAssignmentsColumns : notAssignedColumns;

		int count = allSheet ? getAssignmentMap().values().size() : getAssignmentMap().extractNotAssigned().size();

		ColumnComparator comparator;
		if (allSheet) {
			comparator = allComparator;
			allRadio.setText(UIText.textDE("alle (%1)").param("%1", count).build());
		} else {
			comparator = unassignedComparator;
			unassignedRadio.setText(UIText.textDE("nicht zugeordnet (%1)").param("%1", count).build());
		}
		// Sorting happens before rows are added, so a row's position matches its 1-based row
		// label.
		assignments.sort(comparator);
		sheet.clear();
		sheet.setDataItemsChangedHandler(dataChangedHandler);
		sheet.setController(cellController);
		ColumnLabels columnLabels = sheet.addColumnLabels();
		columnLabels.setFormat(LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT);
		RowLabels rowLabels = sheet.addRowLabels();
		rowLabels.setFormat(LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT);
		for (ColumnDefinition columnDefinition : columns) {
			if (!columnDefinition.isVisible()) {
				continue;
			}
			Column column = sheet.addColumn();
			column.setUserObject(columnDefinition);
			LabelCell labelCell = columnLabels.getLabelCell(column.getColumnIndex());
			// Columns learn whether the sheet has data rows, since an empty sheet gets only a
			// placeholder row.
			columnDefinition.initSheetColumn(column, labelCell, !assignments.isEmpty());
		}
		// An empty view still gets one placeholder row, labelled "1", whose `EmptyCellFormula`
		// shows "-" in the source column and nothing elsewhere.
		if (assignments.isEmpty()) {
			Row row = sheet.addRow();
			LabelCell label = rowLabels.getLabelCell(row.getRowIndex());
			label.setValue(row.getRowIndex() + 1 + "");
			row.setFormula(new EmptyCellFormula());
		} else {
			for (int i = 0; i < assignments.size(); i++) {
				Assignment assignment = assignments.get(i);
				Row row = sheet.addRow();
				LabelCell label = rowLabels.getLabelCell(i);
				label.setValue(i + 1 + "");
				row.setFormula(new AssignmentCellFormula(assignment));
			}
		}
		sheet.fireSheetChanged();
		// Runs after `fireSheetChanged`, so the selection refers to rows that already exist.
		selectFirstRow(sheetPanel.getTable(allSheet), allSheet);
	}

	private void selectFirstRow(SheetTable table, boolean allSheet) {
		// Selects the first row only when nothing is focused yet, so rebuilding keeps an existing
		// selection; the "all" sheet starts at column 1 and the unassigned sheet at column 0.
		if (table.getSelectionModel().getSelection().getFocusedCell() == null && table.getSheet().getRowCount() > 0) {
			table.getSelectionModel().setSelection(new LNTableSelection(0, allSheet ? 1 : 0), true, true);
		}
	}

	/**
	 * Plain labels, used for the tab's own dimension, turn red when usable and grey otherwise;
	 * link labels keep the colours set in `styleLabel`.
	 */
	private void updateLabelColors() {
		for (javax.swing.JComponent dimensionLabel : dimensionLabels) {
			if (!(dimensionLabel instanceof LNHyperlink)) {
				dimensionLabel.setForeground(
				  isUsable() ? LookAndFeel.COLOR_FOREGROUND_RED : LookAndFeel.COLOR_FOREGROUND_GREY);
			}
		}
	}

	private void styleLabel(javax.swing.JComponent label) {
		if (label instanceof LNHyperlink) {
			LNHyperlink hyperlink = (LNHyperlink) label;
			hyperlink.setUnarmedForeground(LookAndFeel.COLOR_FOREGROUND_RED);
			hyperlink.setArmedForeground(LookAndFeel.COLOR_FOREGROUND_BERRY);
			hyperlink.addActionListener(hyperlinkListener);
		} else {
			label.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		}
	}

	/**
	 * Applies the stored divider position (negative values become 0) and view mode. Setting the
	 * radios fires `showAllListener`, but the config already matches, so nothing is written back.
	 * Tab titles are refreshed only when more than one tab exists, because their counts change
	 * with the view.
	 */
	private void applyViewConfig() {
		AssignmentTableViewConfig viewConfig = ((ClarkAppFrameViewConfig) detailContext.getAppFrameViewConfig()).getAssignmentTableViewConfig();
		setDividerPosition(Math.max(viewConfig.getDividerPosition(), 0));
		allRadio.setSelected(viewConfig.isShowAllAssignments());
		unassignedRadio.setSelected(!viewConfig.isShowAllAssignments());
		boolean showAll = viewConfig.isShowAllAssignments();
		for (AssignmentSheetPanel sheetPanel : sheetPanels) {
			sheetPanel.setAlternateVisible(showAll);
			String tabName = sheetPanel.getName();
			sheetPanel.setCount(showAll ? getAssignmentMap().values(tabName).size() : getAssignmentMap().extractNotAssigned(tabName).size());
		}
		if (sheetPanels.size() > 1) {
			tabModel.fireTabsChanged();
		}
		updateButtonStates();
	}

	/**
	 * Sets the divider at once when there is no window or it is already visible; for a hidden
	 * window it waits for the window's first opening and then removes its own listener.
	 */
	private void setDividerPosition(int dividerPosition) {
		XWindow window = getXWindowOrNull();
		if (window == null || window.isVisible()) {
			splitPane.setHorizontalDividerLocation(dividerPosition);
		} else {
			Object windowDelegate = window.getDelegate();
			if (windowDelegate instanceof Window) {
				// the divider can only be placed once the window has been opened
				((Window) windowDelegate).addWindowListener(new WindowAdapter() {
					@Override
					public void windowOpened(WindowEvent e) {
						splitPane.setHorizontalDividerLocation(dividerPosition);
						((Window) windowDelegate).removeWindowListener(this);
					}
				});
			} else {
				splitPane.setHorizontalDividerLocation(dividerPosition);
			}
		}
	}

	/**
	 * Assign needs a usable source panel, a selection and a target accepted by
	 * `validateTargetNode` with false. Create-and-assign also needs modification permission, the
	 * subclass's consent and validation with true. Auto-assign needs an auto-assign type and at
	 * least one unassigned entry in the whole map, not only on the current tab.
	 */
	private void updateButtonStates() {
		Collection<Assignment> selectedAssignments = getSelectedAssignments();
		boolean assignEnabled = sourcePanel.isUsable() && !selectedAssignments.isEmpty() && validateTargetNode(getFocusedTargetNode(), false) != null;
		boolean createAndAssignEnabled = sourcePanel.isUsable() && hasModificationPermission() && isCreateAndAssignActionEnabled() && !selectedAssignments.isEmpty() && validateTargetNode(getFocusedTargetNode(), true) != null;
		boolean autoAssignEnabled = getAutoAssignType() != null && sourcePanel.isUsable() && getAssignmentMap().extractNotAssigned().size() > 0;
		assignButton.setUsable(assignEnabled);
		createAndAssignButton.setUsable(createAndAssignEnabled);
		autoAssignButton.setUsable(autoAssignEnabled);
		autoAssignLink.setUsable(autoAssignEnabled);
	}

	/**
	 * Gathers unassigned entries across all tabs. A null panel from the mode dialog ends the run.
	 * If the panel's preparation reports false, only its headline is shown; otherwise the
	 * auto-assign dialog opens, and unless it is cancelled the panel's readiness is stored as
	 * "renameToSource".
	 */
	private void runAutoAssign() {
		Collection<Assignment> toAutoAssign = getAssignmentMap().extractNotAssigned();
		AutoAssignPanel autoAssignPanel = AssignmentModeDialog.showDialog(
		  detailContext, this, (IdentifiableView) sectionModel.get("keyAccountFramework"),
		  (Boolean) sectionModel.get("renameToSource"));
		if (autoAssignPanel != null) {
			if (!autoAssignPanel.initWithProgress(detailContext, this, toAutoAssign)) {
				LNOptionPane.showInformationMessage(
				  this, UIText.DE("Automatisch zuordnen"), autoAssignPanel.getHeadline());
			} else {
				boolean canceled = AutoAssignDialog.showAutoAssignDialog(detailContext, autoAssignPanel);
				if (!canceled) {
					sectionModel.set("renameToSource",
					  autoAssignPanel.isReadyToApply());
				}
			}
		}
	}

	/**
	 * Cancelling keeps the previous term. A new term is trimmed and searched from the first node,
	 * not from the last match.
	 */
	private void promptSearch() {
		LNOneInputDialogCreator.Result result = LNOneInputDialogCreator.showDialog(
		  detailContext, UIText.DE("Suchen"), UIText.DE("Bitte geben Sie einen Suchbegriff an:"),
		  Text.safeValueOf(searchString), -1, -1);
		String searchTerm = !result.wasDialogCanceled() ? result.getString() : null;
		if (searchTerm == null) {
			return;
		}
		this.searchString = searchTerm.trim();
		findNext(false);
	}

	/**
	 * Walks nodes forward through `getNextSearchNode` until a node's `toString` contains the term,
	 * ignoring case, or the nodes run out. Starting from the current match continues after it. A
	 * miss leaves `currentNode` null, so the next search restarts at the top. A term that is empty
	 * after trimming matches the first node, since every string contains "".
	 */
	private void findNext(boolean startFromCurrent) {
		Object iterationNode = startFromCurrent ? currentNode : null;
		currentNode = null;
		while (currentNode == null) {
			iterationNode = getNextSearchNode(iterationNode, true);
			if (iterationNode == null) {
				break;
			} else {
				String nodeString = iterationNode.toString();
				if (nodeString.toLowerCase().contains(searchString.toLowerCase())) {
					currentNode = iterationNode;
				}
			}
		}
		if (currentNode == null) {
			LNOptionPane.showInformationMessage(this, UIText.DE("Suchen"),
			  UIText.textDE("Der Suchbegriff '%1' konnte nicht gefunden werden!").param("%1", Text.safeValueOf(searchString)).build());
		} else {
			showTargetNode(currentNode);
		}
	}

	/**
	 * Does nothing when the subclass has no expandable view; otherwise the popup opens directly
	 * below the expand button.
	 */
	private void showExpandPopup() {
		Expandable expandable = getCurrentExpandable();
		if (expandable == null) {
			return;
		}
		UserActionList userActionList = new UserActionList();
		userActionList.add(new LNTreeTableExpansionController.ExpandNextLevelUserAction(detailContext, expandable));
		userActionList.add(new LNTreeTableExpansionController.ExpandAllUserAction(detailContext, expandable));
		userActionList.addSeparator();
		userActionList.add(new LNTreeTableExpansionController.CollapseToCurrentLevelUserAction(detailContext, expandable));
		userActionList.add(new LNTreeTableExpansionController.CollapseAllUserAction(detailContext, expandable));
		PopupManager.showPopup(userActionList, expandButton, 0, expandButton.getHeight(), false);
	}

	/**
	 * Sheets are rebuilt first because `refreshTabs` reads `sheetPanels`.
	 */
	private void refreshAll() {
		refreshSheets();
		refreshTabs();
		updateMissingDimensions();
	}

	/**
	 * Rebuilds all tabs from the current panels and reselects the previous tab index when it still
	 * exists; otherwise the tab model's default selection stands.
	 */
	private void refreshTabs() {
		int selectedTab = tabbedPane.getCurrentTabIndex();
		boolean showAll = ((ClarkAppFrameViewConfig) detailContext.getAppFrameViewConfig()).getAssignmentTableViewConfig().isShowAllAssignments();
		tabModel.removeAllTabs();
		for (AssignmentSheetPanel sheetPanel : sheetPanels) {
			String tabName = sheetPanel.getName();
			sheetPanel.setCount(showAll ? getAssignmentMap().values(tabName).size() : getAssignmentMap().extractNotAssigned(tabName).size());
			tabModel.addTab(sheetPanel.getPanel(), sheetPanel.getCaption());
		}
		if (selectedTab >= 0 && tabModel.getTabCount() > selectedTab) {
			tabModel.setCurrentTab(tabModel.getTabAt(selectedTab));
		}
	}

	/**
	 * Dimensions absent from the validation map count as 0 and their labels are hidden. The
	 * "complete" message needs no missing dimensions and at least one assignment, the "empty"
	 * message needs no assignments, and the detail list shows whenever anything is missing.
	 */
	private void updateMissingDimensions() {
		AssignmentTableUtil.AssignmentValidationContainer assignmentValidationContainer = AssignmentTableUtil.getAssignmentValidationContainer(((AssignmentTableContainer) sectionModel.get("assignmentTableContainer")));

		Map<Dimension, Integer> missingAssignmentDimensionMap = assignmentValidationContainer.getMissingAssignmentDimensionsMap();
		for (Dimension dimension : Dimension.values()) {
			Integer i = missingAssignmentDimensionMap.get(dimension);
			updateDimensionLabel(dimension, i != null ? i : 0);
		}
		boolean hasValidAssignments = missingAssignmentDimensionMap.isEmpty();
		completeLabel.setVisible(hasValidAssignments && assignmentValidationContainer.hasAnyAssignment());
		emptyLabel.setVisible(!assignmentValidationContainer.hasAnyAssignment());
		missingDetailPanel.setVisible(!hasValidAssignments);
	}

	private void updateDimensionLabel(Dimension dimension, int missing) {
		javax.swing.JComponent label = dimensionLabels[dimension.ordinal()];
		// A dimension with nothing missing gets no label in the summary.
		label.setVisible(missing > 0);
		// the own dimension is a plain label, the others are links; the label wraps at the column's edge as the links do
		if (label instanceof LNHyperlink) {
			((LNHyperlink) label).setText(dimension.getCountLabel(missing));
		} else {
			((LNLabel) label).setText("<html>" + DisplayDataFormatContextManager.toDisplayString(dimension.getCountLabel(missing)) + "</html>");
		}
	}

	private AssignmentSheetPanel findSheetPanel(String tabName) {
		for (AssignmentSheetPanel sheetPanel : sheetPanels) {
			if (Util.equals(tabName, sheetPanel.getName())) {
				return sheetPanel;
			}
		}
		return null;
	}

	private void clearUndoHandlers() {
		undoHandlers.clear();
	}

	/**
	 * Groups the recorded views by undo type and asks for confirmation once per type, dropping
	 * declined types. The server call then collects undo containers only for confirmed types,
	 * newest first, and sends them in one request. Server failures are reported to the user rather
	 * than thrown.
	 */
	private void undoAllChanges() {
		try {
			if (undoHandlers.isEmpty()) {
				return;
			}
			Map<Object, List<IdentifiableView>> undoTypesMap = new HashMap<>();
			for (AssignmentUndo undoHandler : undoHandlers) {
				undoTypesMap.computeIfAbsent(undoHandler.getUndoType(), undoType -> new ArrayList<>()).add(undoHandler.getView());
			}
			undoTypesMap.entrySet().removeIf(entry -> !AssignmentUndo.confirmUndo(detailContext, entry.getKey(), entry.getValue()));
			ServerAccessRunnable serverRunnable = () -> {
				List undoContainers = new ArrayList<>();
				// undo in reverse order of the recorded changes
				for (int i = undoHandlers.size() - 1; i >= 0; i--) {
					AssignmentUndo undoHandler = undoHandlers.get(i);
					if (undoTypesMap.containsKey(undoHandler.getUndoType())) {
						undoHandler.addUndoContainer(undoContainers, detailContext);
					}
				}
				AssignmentTablePanelServlet servlet = ServletAccess.get(AssignmentTablePanelServlet.class);
				servlet.executeWritingUndoAll(undoContainers);
			};
			ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(
			  detailContext, UIText.DE("Die Änderungen werden rückgängig gemacht..."), serverRunnable);
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(detailContext, e);
		}
	}

	/**
	 * The tab's own dimension gets an empty plain label, while other dimensions become links whose
	 * clicks go to `hyperlinkListener`.
	 */
	private javax.swing.JComponent createDimensionLabel(Dimension dimension) {
		if (getDimension() == dimension) {
			return LNLabel.createEmptyText();
		} else {
			return new DimensionTab(dimension);
		}
	}

	/**
	 * Unassigned entries count as readable and an empty collection yields true; only an assigned
	 * entry whose target is unreadable makes it false.
	 */
	final boolean allTargetsReadable(Collection<Assignment> assignments) {
		for (Assignment assignment : assignments) {
			if (assignment.isAssigned() && !assignment.hasTargetReadPermission()) {
				return false;
			}
		}
		return true;
	}



	/**
	 * A link that remembers the dimension it was created for, readable through `getDimension`.
	 */
	final static class DimensionTab extends LNHyperlink {

		final Dimension dimension;

		DimensionTab(Dimension dimension) {
			this.dimension = dimension;
		}

		public Dimension getDimension() {
			return dimension;
		}
	}

	/**
	 * Tree context menu for the target side: tab-specific actions first, then, if an interaction
	 * controller exists, a separator and its actions. An unusable context yields an empty menu.
	 */
	protected final class MyPopupController extends HierarchyElementPopupController<AbstractUserInteractionController.Selection> {

		private AbstractLNTreeTableViewModel.UserInteractionController interactionController;

		MyPopupController(AbstractLNTreeTableViewModel.UserInteractionController interactionController,
						  UIContext uiContext, AbstractLNTreeTableViewModel viewModel) {
			super(uiContext, viewModel);
			this.interactionController = interactionController;
		}

		@Override
		@Nullable
		protected AbstractUserInteractionController.Selection createUserActionSelection(LNTreeTableContext context) {
			return new AbstractUserInteractionController.DefaultSelection(context.getSelection());
		}

		protected void fillUserActionList(UserActionList result, LNTreeTableContext treeContext, AbstractUserInteractionController.Selection selection) {
			if (treeContext.isUsable()) {
				AbstractAssignmentTableDPSectionTab.this.fillUserActionList(result, treeContext);
				if (interactionController != null) {
					result.addSeparator();
					result.addAll(interactionController.getUserActionList(treeContext));
				}
			}
		}
	}

	/**
	 * Takes tab titles from the sheet panels once the section model is set and panels exist, so
	 * the counts shown follow `setCount`; before that the default titles apply.
	 */
	private final class TabModel extends DefaultLNTabbedPaneModel {
		@Override
		@NotNull
		public Data getTitleAt(int aIndex) {
			if (sectionModel != null && !sheetPanels.isEmpty()) {
				return sheetPanels.get(aIndex).getCaption();
			} else {
				return super.getTitleAt(aIndex);
			}
		}

		private void fireTabsChanged() {
			// Tells the tabbed pane that its tabs changed so that titles are read again.
			fireModelChanged(new LNTabbedPaneModelEvent(2, null, null));
		}
	}

	/**
	 * Sort state for one view. Without a chosen column it sorts by source name in ascending order.
	 * Null assignments sort first and null values are treated as "". Values are compared as
	 * strings with the UI locale's collator.
	 */
	private final static class ColumnComparator implements Comparator<Assignment> {
		private boolean descending = false;
		private ColumnDefinition sortColumn;

		/**
		 * Columns are matched by class, so a new instance of the same column class counts as the
		 * same column. Clicking source gives ascending order and clicking it again gives
		 * descending; clicking target then clears the source header symbol and starts target in
		 * ascending order. Unsortable columns are ignored.
		 */
		void sortBy(ColumnDefinition columnDefinition) {
			if (!columnDefinition.isSortable()) {
				return;
			}
			if (sortColumn == null || !sortColumn.getClass().equals(columnDefinition.getClass())) {
				if (sortColumn != null) {
					sortColumn.setLabelSymbol(Symbol.NIL);
				}
				sortColumn = columnDefinition;
				sortColumn.setLabelSymbol(Symbol.SORT_A_TO_Z_16);
				descending = false;
			} else {
				descending = !descending;
				sortColumn.setLabelSymbol(descending ? Symbol.SORT_Z_TO_A_16 : Symbol.SORT_A_TO_Z_16);
			}
		}

		public int compare(Assignment f1, Assignment f2) {
			int result;
			if (f1 == f2) {
				return 0;
			} else if (f1 == null) {
				return -1;
			} else if (f2 == null) {
				return 1;
			}
			Object o1;
			Object o2;
			if (sortColumn == null) {
				o1 = f1.getSourceName();
				o2 = f2.getSourceName();
			} else {
				o1 = sortColumn.getValue(f1);
				o2 = sortColumn.getValue(f2);
			}
			if (o1 == null) {
				o1 = "";
			}
			if (o2 == null) {
				o2 = "";
			}
			result = UILocaleManager.getTranslationService().getCollator().compare(o1.toString(), o2.toString());
			return descending ? -result : result;
		}
	}

	/**
	 * Links a sheet row to its assignment. Each value read also refreshes the cell's format and
	 * comment through the column definition, so permission styling stays current.
	 */
	private final static class AssignmentCellFormula implements CellFormula {
		private Assignment assignment;

		AssignmentCellFormula(Assignment assignment) {
			this.assignment = assignment;
		}

		@Override
		public Object getValue(Cell cell) {
			ColumnDefinition columnDefinition = (ColumnDefinition) cell.getColumn().getUserObject();
			columnDefinition.updateCellComment(cell, assignment);
			return columnDefinition.getValue(assignment);
		}

		public boolean setValue(Cell cell, Object value) {
			ColumnDefinition columnDefinition = (ColumnDefinition) cell.getColumn().getUserObject();
			return columnDefinition.setValue(assignment, value);
		}

		public Assignment getAssignment() {
			return assignment;
		}
	}

	/**
	 * Formula of the placeholder row in an empty sheet; it cannot be edited, and writing to it
	 * throws.
	 */
	private final static class EmptyCellFormula implements CellFormula {
		public Object getValue(Cell cell) {
			ColumnDefinition columnDefinition = (ColumnDefinition) cell.getColumn().getUserObject();
			if (columnDefinition instanceof SourceColumn) {
				return "-";
			} else {
				return null;
			}
		}

		public boolean setValue(Cell cell, Object value) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Describes one sheet column: how it sets up its header and format, how it reads and writes an
	 * assignment, how it styles a cell, and whether header clicks sort it.
	 */
	interface ColumnDefinition {

		boolean isVisible();

		void initSheetColumn(Column column, LabelCell labelCell, boolean nonEmptySheet);

		Object getValue(Assignment assignment);

		boolean setValue(Assignment assignment, Object value);

		void updateCellComment(Cell cell, Assignment assignment);

		boolean isSortable();

		void setLabelSymbol(@NotNull Symbol labelSymbol);
	}

	/**
	 * An inner class because it needs the tab's `getTargetNode` and `validateTargetNode`.
	 * Unassigned entries show no target.
	 */
	protected class TargetColumn extends AbstractAssignmentColumn {

		private final LNCellFormat valueFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		private final LNCellFormat headerFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_CENTER.cloneFormat();
		private final UIName name;

		TargetColumn(@NotNull UIName name) {
			this.name = name;
			setWidth(100);
		}

		public void initSheetColumn(Column column, LabelCell labelCell, boolean nonEmptySheet) {
			column.setFormat(valueFormat);
			column.setCellType(TARGET_CELL_TYPE);
			labelCell.setValue(new AssignmentTableItem(name, getLabelSymbol()));
			labelCell.setFormat(headerFormat);
		}

		public boolean isSortable() {
			return true;
		}

		@Override
		public Object getPermittedValue(Assignment assignment) {
			return assignment.isAssigned() ? getTargetNode(assignment.getAssignmentOID()) : null;
		}

		/**
		 * Accepts a table item or a tree node only when validation yields a target; a rejected
		 * target returns false and leaves the assignment unchanged. Any other value, null
		 * included, clears the assignment.
		 */
		public boolean setValue(Assignment assignment, Object value) {
			IdentifiableView targetNode;
			if (value instanceof AssignmentTableItem) {
				targetNode = validateTargetNode(((AssignmentTableItem) value).getTreeDataNode(), false);
				if (targetNode == null) {
					return false;
				}
			} else if (value instanceof TreeDataNode) {
				targetNode = validateTargetNode((TreeDataNode) value, false);
				if (targetNode == null) {
					return false;
				}
			} else {
				targetNode = null;
			}
			return assignment.setAssignment(targetNode, true);
		}
	}

	/**
	 * Shows `getSourceIcon` for each row. Only the fixed column width is set, so its adjusting
	 * weight stays 0; its cells are read-only and unreadable targets show no icon.
	 */
	protected class IconColumn extends AbstractAssignmentColumn {
		private final LNCellFormat iconFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_CENTER.cloneFormat();

		IconColumn() {
			setColumnWidth(20);
		}

		public void initSheetColumn(Column column, LabelCell labelCell, boolean nonEmptySheet) {
			column.setFormat(iconFormat);
		}

		@Override
		public boolean isSortable() {
			return false;
		}

		@Override
		public Object getPermittedValue(Assignment assignment) {
			return getSourceIcon(getTargetNode(assignment.getAssignmentOID()), assignment.getSourceName());
		}

		@Override
		protected Object getNotPermittedValue(Assignment assignment) {
			return null;		// no icon at all
		}

		public boolean setValue(Assignment assignment, Object value) {
			return false;
		}
	}

	/**
	 * Read-only column with the source name, usable by any tab because it needs no tab state.
	 */
	protected static class SourceColumn extends AbstractAssignmentColumn {

		private final LNCellFormat valueFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		private final LNCellFormat headerFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_CENTER.cloneFormat();

		SourceColumn() {
			setWidth(100);
		}

		public void initSheetColumn(Column column, LabelCell labelCell, boolean nonEmptySheet) {
			column.setFormat(valueFormat);
			column.setCellType(LNTableCellType.STRING_CELL_TYPE);
			labelCell.setFormat(headerFormat);
			labelCell.setValue(new AssignmentTableItem(UIText.DE("Bezeichnung in Datenquelle"), getLabelSymbol()));
		}

		public boolean isSortable() {
			return true;
		}

		@Override
		public Object getPermittedValue(Assignment assignment) {
			return assignment.getSourceName();
		}

		/**
		 * For users allowed to see technical configs, an assignment that carries any gets a
		 * red-corner format and an XML comment built only when it is requested. For other users
		 * the comment is cleared, while eligible assignments without configs keep their comment
		 * untouched.
		 */
		@Override
		public void updateCellComment(Cell cell, Assignment assignment) {
			super.updateCellComment(cell, assignment);
			UserTreeDataNode user = SarahAccessBridge.getInstance().getUser();
			if((DevelopmentServiceUtil.isShowAssignmentTechnicalConfig() || user.getUserType() == UserType.CALNOLIO_CERTIFIED_PROFESSIONAL)
			  && assignment instanceof TechnicalConfigAssignment) {
				TechnicalConfigAssignment techAssignment = (TechnicalConfigAssignment) assignment;
				if (techAssignment.getAllDataSourceOIDsWithTechnicalConfigs().length > 0) {
					LNCellFormat modifiedFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
					modifiedFormat.setBorderStyle(4, LNCellBorderStyle.RED_CORNER);
					cell.setFormat(modifiedFormat);
					cell.setCellCommentSupplier(() -> XMLUtil.transformXMLElementToString(techAssignment.buildXML()));
				}
			} else {
				cell.setCellComment(Text.NIL);
			}
		}

		public boolean setValue(Assignment assignment, Object value) {
			return false;
		}
	}

	/**
	 * Base for columns that depend on permission. `getValue` is final so that every column shows
	 * the no-permission text and grey format for unreadable targets. The value set through
	 * `setWidth` doubles as the column's adjusting weight.
	 */
	protected abstract static class AbstractAssignmentColumn implements ColumnDefinition {
		private final LNCellFormat notPermittedFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		private double width;
		private int columnWidth;
		@NotNull
		private Symbol labelSymbol = Symbol.NIL;

		AbstractAssignmentColumn() {
			notPermittedFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_GREY);
		}

		@Override
		public final Object getValue(Assignment assignment) {
			return assignment.hasTargetReadPermission() ? getPermittedValue(assignment) : getNotPermittedValue(assignment);
		}

		/**
		 * Unreadable targets get the grey format on the cell, while readable ones reset the format
		 * of the whole row.
		 */
		public void updateCellComment(Cell cell, Assignment assignment) {
			if (!assignment.hasTargetReadPermission()) {
				cell.setFormat(notPermittedFormat);
			} else {
				cell.getRow().setFormat(null);
			}
		}

		protected Object getNotPermittedValue(Assignment assignment) {
			return DisplayDataFormatContextManager.toDisplayString(UIText.DE("Keine Berechtigung"));
		}

		@NotNull
		Symbol getLabelSymbol() {
			return labelSymbol;
		}

		public void setLabelSymbol(@NotNull Symbol labelSymbol) {
			this.labelSymbol = labelSymbol;
		}

		@Override
		public boolean isVisible() {
			return true;
		}

		double getWidth() {
			return width;
		}

		void setWidth(double width) {
			this.width = width;
		}

		/** The share of extra width this column takes; the width set by the column is used as weight. */
		double getColumnAdjustingWeight() {
			return width;
		}

		void setColumnAdjustingWeight(double weight) {
			this.width = weight;
		}

		public int getColumnWidth() {
			return columnWidth;
		}

		public void setColumnWidth(int columnWidth) {
			this.columnWidth = columnWidth;
		}

		protected abstract Object getPermittedValue(Assignment assignment);
	}
}
