/*
 * Shows, for the section's statistic model, one tab per position model with a tree table of its
 * accounts or positions and their assignment states, plus a legend, print menu and add/remove
 * buttons. The list assignedOIDs is rebuilt from the section model's "assignmentSet", sorted by
 * name, and drives rebuildTabs, which recreates every tab's table while keeping each table's view
 * state and selection. activate registers propertyListener on four section-model properties and
 * deactivate removes it; changes trigger reload or a totals refresh. The "checkAssignmentState"
 * flag decides what is visible, and turning it off clears both assignedOIDs and the assignment
 * set.
 */
package com.calnolio.summa.client.sections.statistic.statisticsmanager;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DefaultExplorerContextImpl;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.explorer.SortedExplorerViewModel;
import com.calnolio.lisa.excel.export.ExcelExportObject;
import com.calnolio.lisa.excel.export.LNTreeTableExcelExportTree;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.LisaUserActions;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNTableBackgroundPanel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.borders.BorderFactory;
import com.calnolio.lisa.widgets.button.LNButtonFactory;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.treetable.Expandable;
import com.calnolio.lisa.widgets.treetable.LNExpandedNodesController;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableExpansionController;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.lisa.widgets.util.LNMultiCheckBox;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.position.PositionMultiDimNodeSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimColumnSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimDataItemSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimFormatModel;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNodeSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimViewModel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.StatisticModelAssignment;
import com.calnolio.summa.shared.container.StatisticModelAssignmentSet;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.tree.TreePath;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.Util;

/**
 * Implements Usable.Callback so shouldSetUsable can give each control its own usability rule when
 * LNSwingUtilities.updateUsability walks contentForm.
 */
public class StatisticsModelAssignmentTab extends DPSectionTab implements Usable.Callback {
	/**
	 * Key handed to the print handler created in initDPSection.
	 */
	private static final String PRINTING_KEY = "StatisticsModelAssignmentDPSection_PrintingKey";

	/**
	 * Set in initDPSection and null before it, so every method that reads the section model needs
	 * initDPSection to have run first.
	 */
	private DPSectionModel dpModel;
	/**
	 * Maps each tab's panel to its table; the panel is the tab object, so lookups by
	 * tabModel.getCurrentTab() or getTabAt find the table. rebuildTabs clears the map and refills
	 * it through createTablePanel.
	 */
	private final Map<Container, LNTreeTable> panelTables = new HashMap<Container, LNTreeTable>();

	private final DefaultLNTabbedPaneModel tabModel = new DefaultLNTabbedPaneModel();
	private final LNTabbedPane tabbedPane = new LNTabbedPane(tabModel);

	/*
	 * legend and print button
	 */
	private final InnerFormPanel contentForm = new InnerFormPanel();
	private final LNButton addButton = new LNButton(UIText.DE("Arbeitsbereich hinzufügen"));
	private final LNButton removeButton = new LNButton(UIText.DE("Arbeitsbereich entfernen"));
	private final LNButton expansionButton = LNButtonFactory.createShowExpansionControlButton();
	/**
	 * One shared controller, used when activating tables, by the "expand all" menu entry and by
	 * updateVisibility.
	 */
	private final AssignmentExpansionController expansionController = new AssignmentExpansionController();
	// position model OIDs shown as tabs
	private final List<Long> assignedOIDs = new ArrayList<>();

	/*
	 * check box
	 */
	private final PanelCheckBox checkAssignmentBox = new PanelCheckBox(UIText.DE("Zuordnungsstatus überprüfen"));

	/*
	 * legend
	 */
	private final LNMultiCheckBox nonAssignBox = new LNMultiCheckBox(LNMultiCheckBoxAssignmentStateRenderer.getStateValues(),
		StatisticModelAssignment.State.NON_ASSIGN, LNMultiCheckBoxAssignmentStateRenderer.getLNMultiCheckBoxRenderer());
	/**
	 * The four legend boxes show one state each as a sample; shouldSetUsable returns false for
	 * them, so they cannot be edited.
	 */
	private final LNMultiCheckBox positiveBox = new LNMultiCheckBox(LNMultiCheckBoxAssignmentStateRenderer.getStateValues(),
		StatisticModelAssignment.State.POSITIVE_ASSIGN, LNMultiCheckBoxAssignmentStateRenderer.getLNMultiCheckBoxRenderer());
	private final LNMultiCheckBox negativeBox = new LNMultiCheckBox(LNMultiCheckBoxAssignmentStateRenderer.getStateValues(),
		StatisticModelAssignment.State.NEGATIVE_ASSIGN, LNMultiCheckBoxAssignmentStateRenderer.getLNMultiCheckBoxRenderer());
	private final LNMultiCheckBox dontCheckBox = new LNMultiCheckBox(LNMultiCheckBoxAssignmentStateRenderer.getStateValues(),
		StatisticModelAssignment.State.DONT_CHECK, LNMultiCheckBoxAssignmentStateRenderer.getLNMultiCheckBoxRenderer());

	/**
	 * Its usability is read by focusListener when the tabbed pane gains focus.
	 */
	private final MultiLineLabel infoLabel = new MultiLineLabel(UIText.DE("Der aktuelle Zuordnungsstatus wird Ihnen oben rechts in der Menüleiste in dem Bereich 'Status der Datenbank' angezeigt. Der Arbeitsbereich ist korrekt zugeordnet, wenn folgende Positionen bzw. Konten zugeordnet sind:"));
	private final LNLabel legendCaption = LNLabel.createCaption(UIText.DE("Legende:"));
	private final LNLabel positiveLabel = LNLabel.createText(UIText.DE("positiv"));
	private final LNLabel negativeLabel = LNLabel.createText(UIText.DE("negativ"));
	private final LNLabel dontCheckLabel = LNLabel.createText(UIText.DE("nicht überprüfen"));
	private final LNLabel noAssignLabel = LNLabel.createText(UIText.DE("keine Zuordnung"));
	private final LNButton printButton = LNButton.createToolbarButton(Text.NIL, Symbol.PRINT_16, UIText.DE("Drucken"));

	/*
	 * tables
	 */
	private final InnerFormPanel resultPanel = new InnerFormPanel();
	private final InnerFormPanel buttonForm = new InnerFormPanel();

	/*
	 * print
	 */
	private StatisticModelAssignmentPrintHandler printHandler;

	/**
	 * True between activate and deactivate; createViewModel and rebuildTabs use it so that
	 * sectionSelected and sectionDeselected are called only while the tab is shown.
	 */
	private boolean active;

	private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(final PropertyChangeEvent pce) {
			switch (pce.getPropertyName()) {
				// An assignment change only resets totals and recomputes tab visibility; the tab
				// list itself is not rebuilt here.
				case "assignmentSet" -> {
					refreshTableModels();
					// Unboxes the flag, so a null "checkAssignmentState" would throw a
					// NullPointerException.
					final boolean checkState = (Boolean) dpModel.get("checkAssignmentState");
					final boolean isEmpty = assignedOIDs.isEmpty();
					tabbedPane.setVisible(checkState && !isEmpty);
				}
				// These changes reload assignedOIDs from the assignment set and rebuild all tabs.
				case "configContainerType", "isReferencePermitted" -> reload();
				case "checkAssignmentState" -> reload();
			}
		}
	};


	/**
	 * Dispatches on the event source; one listener serves the print, expansion, add and remove
	 * buttons.
	 */
	private final ActionListener actionListener = new ActionListener() {
		@Override
		public void actionPerformed(final ActionEvent ae) {
			if (ae.getSource().equals(printButton)) {
				showPrintMenu();
			} else if (ae.getSource().equals(expansionButton)) {
				// The expansion menu acts on the table of the current tab, looked up through
				// panelTables.
				UserActionList expansionControllerTable = new ExpansionMenuController(expansionController)
					.getUserActionList(dpModel.getContext(), panelTables.get(tabModel.getCurrentTab()));
				PopupManager.showPopup(expansionControllerTable, expansionButton, 0, expansionButton.getHeight(), false);
			} else if (ae.getSource().equals(addButton)) {
				final UserActionList actionList = new UserActionList();
				// Only position models without a tab are offered, sorted by name; choosing one
				// runs SelectPositionModelUserAction.
				final List<Long> unassignedOIDs = findUnassignedOIDs();
				unassignedOIDs.sort(StatisticsUtil.getPositionModelNameComparator());
				for (final long posModelOID : unassignedOIDs) {
					actionList.add(new SelectPositionModelUserAction(dpModel.getContext(), posModelOID));
				}
				PopupManager.showPopup(actionList, addButton, 0, addButton.getHeight(), false);
			} else if (ae.getSource().equals(removeButton)) {
				if (assignedOIDs.isEmpty()) {
					return;
				}
				// Uses the current tab's index as an index into assignedOIDs, which holds because
				// rebuildTabs adds tabs in list order. Example: list [A, B, C] with the second tab
				// selected gives index 1, so B is removed.
				final Long posModelOID = assignedOIDs.get(tabModel.indexOf(tabModel.getCurrentTab()));
				// The index is an int, so List.remove(int) removes by position, not by value.
				assignedOIDs.remove(tabModel.indexOf(tabModel.getCurrentTab()));
				// remove assignmentSet objects and rebuild assignments
				final Iterator<StatisticModelAssignment> iter = ((StatisticModelAssignmentSet) dpModel
					.get("assignmentSet")).getAssignmentsIterator();
				// The change is fired only if at least one assignment of that position model was
				// removed.
				boolean firePropertyChange = false;
				while (iter.hasNext()) {
					final StatisticModelAssignment assignment = iter.next();
					// Compares primitive longs, so boxed Long identity plays no part.
					if (assignment.getPositionModelOID() == posModelOID.longValue()) {
						iter.remove();
						firePropertyChange = true;
					}
				}
				if (firePropertyChange) {
					dpModel.firePropertyChange("assignmentSet");
				}
				// Rebuilds tabs from the shortened list; the current index is clamped there if it
				// now lies past the last tab.
				rebuildTabs();
			}
		}
	};


	/**
	 * Attached to the tabbed pane in initUI.
	 */
	private final FocusListener focusListener = new FocusListener() {
		@Override
		public void focusGained(final FocusEvent fe) {
			shouldSetUsable(removeButton, infoLabel.isUsable());
		}


		@Override
		public void focusLost(final FocusEvent fe) {
			shouldSetUsable(removeButton, false);
		}
	};


	/**
	 * Passes the tab's title to DPSectionTab.
	 */
	public StatisticsModelAssignmentTab() {
		super(UIName.DE("Zuordnungsstatus"));
	}


	/**
	 * Add and remove follow the usable flag, while expansion and print stay usable even when the
	 * tab is not; table panels are then synced through refreshTableModels.
	 */
	@Override
	public void setUsable(final boolean usable) {
		super.setUsable(usable);
		addButton.setUsable(usable);
		removeButton.setUsable(usable);
		expansionButton.setUsable(true);
		printButton.setUsable(true);
		refreshTableModels();
	}


	/**
	 * Rules per control. Example: with usable true and no assigned OIDs, remove gives false; add
	 * gives true only while some position model has no tab. Legend boxes always give false,
	 * expansion and print always true, and any other control takes the passed flag.
	 */
	@Override
	public boolean shouldSetUsable(final Usable control, final boolean usable) {
		if (control.equals(removeButton)) {
			return usable && !assignedOIDs.isEmpty();
		}
		if (control.equals(addButton)) {
			return usable && !findUnassignedOIDs().isEmpty();
		}
		if (control.equals(nonAssignBox)) {
			return false;
		}
		if (control.equals(positiveBox)) {
			return false;
		}
		if (control.equals(negativeBox)) {
			return false;
		}
		if (control.equals(dontCheckBox)) {
			return false;
		}
		if (control.equals(expansionButton)) {
			return true; // always usable
		}
		if (control.equals(printButton)) {
			return true;
		}
		return usable;
	}


	/**
	 * Binds the check box to "checkAssignmentState" and creates the print handler before the first
	 * load, since reload and the print path both use dpModel. reload fills assignedOIDs from the
	 * assignment set before tabs are built.
	 */
	@Override
	protected void initDPSection(final DPSection dpSection) {
		dpModel = dpSection.getDPSectionModel();
		checkAssignmentBox.setModelAndKey(dpModel, "checkAssignmentState");
		printHandler = new StatisticModelAssignmentPrintHandler(
			StatisticsModelAssignmentTab.PRINTING_KEY,
			dpModel.getContext().getAppFrameViewConfig(), null, getTitle());
		refreshTableModels();
		reload();
		rebuildTabs();
	}


	/**
	 * Existing tables are told the section is selected and expanded with the shared controller.
	 * Listeners are added only after reload and updateVisibility, so an "assignmentSet" change
	 * fired during those steps does not reach propertyListener.
	 */
	@Override
	protected void activate() {
		active = true;
		for (final LNTreeTable table : getTables()) {
			((AssignmentViewModel) table.getModel()).sectionSelected();
			table.expandPathes(expansionController);
		}
		reload();
		rebuildTabs();
		updateVisibility();
		dpModel.getPropertyChangeFacade().addPropertyChangeListener("assignmentSet", propertyListener);
		dpModel.getPropertyChangeFacade().addPropertyChangeListener("configContainerType", propertyListener);
		dpModel.getPropertyChangeFacade().addPropertyChangeListener("isReferencePermitted", propertyListener);
		dpModel.getPropertyChangeFacade().addPropertyChangeListener("checkAssignmentState", propertyListener);
	}


	/**
	 * Mirrors activate: tables are deselected and all four listeners are removed, so hidden tabs
	 * do not react to model changes.
	 */
	@Override
	protected void deactivate() {
		active = false;
		for (final LNTreeTable table : getTables()) {
			((AssignmentViewModel) table.getModel()).sectionDeselected();
		}
		dpModel.getPropertyChangeFacade().removePropertyChangeListener("assignmentSet", propertyListener);
		dpModel.getPropertyChangeFacade().removePropertyChangeListener("configContainerType", propertyListener);
		dpModel.getPropertyChangeFacade().removePropertyChangeListener("isReferencePermitted", propertyListener);
		dpModel.getPropertyChangeFacade().removePropertyChangeListener("checkAssignmentState", propertyListener);
	}


	/**
	 * Lays out contentForm in rows: row 0 the check box, row 1 the info text, row 2 print,
	 * expansion and the legend pairs, row 5 the tabbed pane and row 6 the add/remove buttons.
	 * Column 10 and row 5 take spare space and may shrink to 50 when space is short.
	 */
	@Override
	protected void initUI() {
		printButton.addActionListener(actionListener);
		checkAssignmentBox.setFonts(LookAndFeel.FONT_STANDARD, LookAndFeel.FONT_STANDARD_BOLD);
		// inner form
		FormLayout layout = FormLayout.createEmbeddedDefault(contentForm);
		layout.add(0, 0, 11, 1, checkAssignmentBox);
		infoLabel.setFakePreferredSize(true, false); // limit width
		expansionButton.addActionListener(actionListener);
		layout.add(0, 1, 11, 1, infoLabel, FormLayout.HORIZONTAL_FILL);

		layout.add(0, 2, printButton);
		layout.add(1, 2, expansionButton);
		layout.add(2, 2, legendCaption, FormLayout.LABEL_WEST);
		layout.setHorizontalGapBefore(legendCaption, FormGap.GAP_BETWEEN_COLUMNS);
		layout.add(3, 2, positiveBox, FormLayout.WEST);
		layout.add(4, 2, positiveLabel);
		layout.add(5, 2, negativeBox);
		layout.add(6, 2, negativeLabel);
		layout.add(7, 2, dontCheckBox);
		layout.add(8, 2, dontCheckLabel);
		layout.add(9, 2, nonAssignBox);
		layout.add(10, 2, noAssignLabel);
		tabbedPane.setTabPlacement(SwingConstants.TOP);
		tabbedPane.addFocusListener(focusListener);
		layout.add(0, 5, 11, 1, tabbedPane, FormLayout.BOTH_FILL);
		final HorizontalFormFlowLayout buttonLayout = HorizontalFormFlowLayout.createEmbeddedDefault(buttonForm);

		// Because these buttons cannot take focus, clicking them does not move focus away from the
		// tabbed pane, whose focus listener is tied to the remove button.
		addButton.setFocusable(false);
		removeButton.setFocusable(false);
		addButton.addActionListener(actionListener);
		removeButton.addActionListener(actionListener);
		buttonLayout.addColumn(addButton);
		buttonLayout.addColumn(removeButton);
		layout.add(0, 6, 11, 1, buttonForm, FormLayout.CENTER);
		layout.addColumnToFillIfSpaceAvailable(10);
		layout.addRowToFillIfSpaceAvailable(5);
		layout.setRowToCrunchIfNecessary(5, 50);
		layout.setColumnToCrunchIfNecessary(10, 50);
		final FormLayout formLayout = getContentPanelLayout();
		formLayout.add(0, 0, contentForm, FormLayout.BOTH_FILL);
		formLayout.addColumnToFillIfSpaceAvailable(0);
		formLayout.addRowToFillIfSpaceAvailable(0);
	}


	/**
	 * Collects the distinct position model OIDs of all assignments, then sorts them by name.
	 * Example: assignments for OIDs 7, 3, 7 give [7, 3] before sorting. A null "assignmentSet"
	 * would throw here.
	 */
	private void loadAssignedOIDs() {
		final StatisticModelAssignmentSet assignmentSet = (StatisticModelAssignmentSet) dpModel
			.get("assignmentSet");
		assignedOIDs.clear();
		final Iterator<StatisticModelAssignment> iter = assignmentSet.getAssignmentsIterator();
		while (iter.hasNext()) {
			final StatisticModelAssignment assignment = iter.next();
			final Long posModelOID = assignment.getPositionModelOID();
			// List.contains uses Long.equals, so repeated OIDs are kept once.
			if (!assignedOIDs.contains(posModelOID)) {
				assignedOIDs.add(posModelOID);
			}
		}
		assignedOIDs.sort(StatisticsUtil.getPositionModelNameComparator());
	}


	/**
	 * Returns every position model OID, SPIEGEL types excluded, that has no tab yet, in the order
	 * StatisticsUtil returns them.
	 */
	private List<Long> findUnassignedOIDs() {
		// all position model types except SPIEGEL
		final List<Long> list = new ArrayList<>();
		for (final long oid : StatisticsUtil.getAllPositionModelOIDs(
			EnumSet.complementOf(EnumSet.of(StatisticsUtil.LedgerFinancialPositionModelType.SPIEGEL)))) {
			// The long is boxed to Long, and contains then compares by value.
			if (!assignedOIDs.contains(oid)) {
				list.add(oid);
			}
		}
		return list;
	}


	/**
	 * Builds the tree table for one position model and registers it in panelTables under the
	 * returned panel, which becomes the tab component. Whether the current explorer node allows
	 * single transaction type references picks the column support: transaction type columns, or
	 * the two-column NoTransactionTypeColumnSupport.
	 */
	private JPanel createTablePanel(final long positionModelOID) {
		final LNTreeTable table = new LNTreeTable();
		table.setRenderOuterCellBorder(false);
		final ClarkAppFrameViewConfig viewConfig = (ClarkAppFrameViewConfig) dpModel.getContext()
			.getAppFrameViewConfig();
		final PositionMultiDimNodeSupport rowNodeSupport = new PositionMultiDimNodeSupport(
			StatisticsUtil.getPositionModel(positionModelOID), viewConfig, true);
		// Reuses the context when it already is an ExplorerContext; otherwise it is wrapped.
		final ExplorerContext explorerContext = dpModel.getContext() instanceof ExplorerContext
			? (ExplorerContext) dpModel.getContext()
			: new DefaultExplorerContextImpl(dpModel.getContext(), null, viewConfig);
		boolean isSinglePositionModel;
		AssignmentViewModel viewModel;
		// The assignment in the condition also keeps the result for AssignmentFormatModel, which
		// uses it to set the label row height.
		if (isSinglePositionModel = StatisticsUtil.allowsSingleTransactionTypeReferences(
			((IdentifiableView) dpModel.getContext().getCurrentExplorerNode()).getObjectID())) {
			final TransactionTypeColumnSupport ttColumnSupport = new TransactionTypeColumnSupport(viewConfig);
			AssignmentDataItemSupport dataItemSupport = new AssignmentDataItemSupport(rowNodeSupport,
				ttColumnSupport, dpModel);
			viewModel = createViewModel(rowNodeSupport, ttColumnSupport, dataItemSupport, explorerContext);
			table.setModel(viewModel);
			// Each table gets its own expanded-nodes controller, bound to that table.
			final LNExpandedNodesController expansionController1 = new LNExpandedNodesController(table);
			viewModel.attachExpansion(expansionController1);
			final AssignmentFormatModel formatModel = new AssignmentFormatModel(ttColumnSupport, rowNodeSupport,
				dataItemSupport, isSinglePositionModel);
			table.setFormatModel(formatModel);
		} else {
			final NoTransactionTypeColumnSupport columnSupport = new NoTransactionTypeColumnSupport(viewConfig);
			final AssignmentDataItemSupport dataItemSupport = new AssignmentDataItemSupport(rowNodeSupport,
				columnSupport, dpModel);
			viewModel = createViewModel(rowNodeSupport, columnSupport, dataItemSupport, explorerContext);
			table.setModel(viewModel);
			final LNExpandedNodesController expansionController1 = new LNExpandedNodesController(table);
			viewModel.attachExpansion(expansionController1);
			final AssignmentFormatModel formatModel = new AssignmentFormatModel(columnSupport, rowNodeSupport,
				dataItemSupport, isSinglePositionModel);
			table.setFormatModel(formatModel);
		}
		table.setRootVisible(true);
		final JPanel panel = new LNTableBackgroundPanel(new BorderLayout());
		panel.add(table, BorderLayout.CENTER);
		panel.setBorder(
			BorderFactory.getDefaultBorderFactory().createCompoundBorder(
				BorderFactory.getDefaultBorderFactory().createLineBorder(Color.LIGHT_GRAY),
				FormGap.DEFAULT_GAP.createEmptyBorder()));
		// Keyed by panel because tabModel hands back the panel as the current tab.
		panelTables.put(panel, table);
		return panel;
	}


	/**
	 * Wraps the multi-dimensional model in the sorted AssignmentViewModel. A model created while
	 * the tab is active is selected here, because activate only notified the tables that existed
	 * at that time.
	 */
	private AssignmentViewModel createViewModel(final PositionMultiDimNodeSupport rowNodeSupport,
		final MultiDimColumnSupport columnSupport, final MultiDimDataItemSupport dataItemSupport,
		final ExplorerContext explorerContext) {
		final AssignmentViewModel assignmentViewModel = new AssignmentViewModel(
			new MultiDimViewModel(rowNodeSupport, columnSupport, dataItemSupport, explorerContext));
		if (active) {
			assignmentViewModel.sectionSelected();
		}
		return assignmentViewModel;
	}


	/**
	 * The list is loaded first, since rebuildTabs creates one tab per entry.
	 */
	private void reload() {
		loadAssignedOIDs();
		rebuildTabs();
	}


	/**
	 * Builds a popup whose print, save-as-graphic and clipboard entries share one prepared print
	 * handler, plus an Excel export of the current table. preparePrint throws
	 * IllegalArgumentException when no tab is selected, so no menu appears then.
	 */
	private void showPrintMenu() {
		UserActionList printMenu = new UserActionList();
		final StatisticModelAssignmentPrintHandler printHandler = preparePrint();
		printMenu.add(new LisaUserActions.PrintUserAction(dpModel.getContext(), printHandler, null));
		printMenu.addSeparator();
		printMenu.add(new LisaUserActions.SaveAsGraphicUserAction(dpModel.getContext(), printHandler));
		printMenu.add(
			new LisaUserActions.CopyGraphicToClipboardUserAction(dpModel.getContext(), printHandler));
		printMenu.addSeparator();
		printMenu.add(new LisaUserActions.ExportToExcelUserAction(dpModel.getContext(), createExcelExport()));
		PopupManager.showPopup(printMenu, printButton, 0, printButton.getHeight(), false);
	}


	/**
	 * Points the shared handler at the current tab's table, with a heading built from the tab
	 * title and the current explorer node's text.
	 */
	private StatisticModelAssignmentPrintHandler preparePrint() {
		final LNTreeTable table = panelTables.get(tabModel.getCurrentTab());
		if (table == null) {
			throw new IllegalArgumentException("Nothing to print!");
		}
		printHandler.setContent(table, UIText.textDE("%1: %2")
			.param("%1", getTitle())
			.param("%2", Text.valueOf(dpModel.getContext().getCurrentExplorerNode().toString())).build());
		return printHandler;
	}


	/**
	 * Exports the table of the current tab, failing the same way as preparePrint when there is
	 * none.
	 */
	private ExcelExportObject createExcelExport() {
		final LNTreeTable table = panelTables.get(tabModel.getCurrentTab());
		if (table == null) {
			throw new IllegalArgumentException("Nothing to print!");
		}
		return new LNTreeTableExcelExportTree(table, true, getTitle());
	}


	/**
	 * For contentForm the flag goes to each legend component rather than to the form itself, so
	 * the check box and button row inside it stay visible. The check box and buttonForm are never
	 * hidden.
	 */
	private void setComponentVisible(final JComponent comp, final boolean visible) {
		if (comp == contentForm) {
			for (final JComponent comp1 : legendComponents()) {
				setComponentVisible(comp1, visible);
			}
		} else if (comp == checkAssignmentBox || comp == buttonForm) {
			// always visible
		} else {
			comp.setVisible(visible);
		}
	}


	/**
	 * Every child of contentForm except the check box, the tabbed pane and the button row.
	 */
	private JComponent[] legendComponents() {
		return new JComponent[]{
			infoLabel, expansionButton, printButton,
			legendCaption, positiveBox, positiveLabel, negativeBox, negativeLabel, dontCheckBox,
			dontCheckLabel, nonAssignBox, noAssignLabel};
	}


	/**
	 * With checking on, the tabs and legend show only when at least one position model has a tab.
	 * With checking off, assignedOIDs is cleared, the add/remove buttons and legend are hidden,
	 * and the assignment set is emptied and announced. Tabs already built stay in tabModel but
	 * hidden.
	 */
	private void updateVisibility() {
		final boolean checkState = (Boolean) dpModel.get("checkAssignmentState");
		if (!checkState) {
			assignedOIDs.clear();
		}
		addButton.setVisible(checkState);
		removeButton.setVisible(checkState);
		boolean isEmpty = assignedOIDs.isEmpty();
		tabbedPane.setVisible(checkState && !isEmpty);
		setComponentVisible(contentForm, checkState && !isEmpty);
		resultPanel.setVisible(checkState && !isEmpty);
		if (!checkState) {
			((StatisticModelAssignmentSet) dpModel.get("assignmentSet")).clear();
			dpModel.firePropertyChange("assignmentSet");
			// With checking off, the current table is expanded again with the shared controller
			// after the set was cleared.
			LNTreeTable table = panelTables.get(tabModel.getCurrentTab());
			if (table != null) {
				table.expandPathes(expansionController);
			}
		}
	}


	/**
	 * Saves each table's view state and selection under its root node's persistent id, then
	 * recreates one tab per assigned OID in list order and restores the saved data for roots that
	 * still exist. The previous tab index is kept if still valid, otherwise the last tab is
	 * chosen. Example: three tabs with index 2 selected, one removed: 2 >= 2, so index 1, the last
	 * tab, is selected.
	 */
	private void rebuildTabs() {
		boolean isEmpty = assignedOIDs.isEmpty();
		Map<String, Map<String, Object>> stateMemoryMap = new HashMap<>();
		Map<String, LNTreeTableSelection> selectionMemoryMap = new HashMap<>();
		for (final LNTreeTable table : getTables()) {
			final AssignmentViewModel tabViewModel = (AssignmentViewModel) table.getModel();
			String id = ((MultiDimNode) tabViewModel.getRoot()).toPersistent();

			stateMemoryMap.put(id, tabViewModel.storeViewState());
			selectionMemoryMap.put(id, table.getSelectionModel().getSelection());
			// The old models are dropped below, so they are deselected first; new models are
			// selected in createViewModel.
			if (active) {
				tabViewModel.sectionDeselected();
			}
		}
		// remember the selected tab
		final int currentTabIndex = tabbedPane.getCurrentTabIndex();
		tabModel.removeAllTabs();
		panelTables.clear();
		// Walks contentForm and lets shouldSetUsable decide each control.
		LNSwingUtilities.updateUsability(contentForm, this, isUsable());
		removeButton.setUsable(isUsable() && !isEmpty);
		addButton.setUsable(isUsable() && !findUnassignedOIDs().isEmpty());
		for (final Long posModelOID : assignedOIDs) {
			tabModel.addTab(createTablePanel(posModelOID),
				StatisticsUtil.getPositionModelDataName(posModelOID));
		}
		refreshTableModels();
		if (!isEmpty) {
			// -1 means no tab was selected before.
			if (currentTabIndex == -1 || currentTabIndex >= tabModel.getTabCount()) {
				tabModel.setCurrentTab(tabModel.getTabAt(tabModel.getTabCount() - 1));
			} else {
				tabModel.setCurrentTab(tabModel.getTabAt(currentTabIndex));
			}
		}

		//load previous config
		for (final LNTreeTable table : getTables()) {
			final AssignmentViewModel tabViewModel = (AssignmentViewModel) table.getModel();
			String id = ((MultiDimNode) tabViewModel.getRoot()).toPersistent();

			// Tabs for newly added position models have no saved entry and keep their defaults.
			if (stateMemoryMap.containsKey(id)) {
				tabViewModel.load(stateMemoryMap.get(id));
			}
			if (selectionMemoryMap.containsKey(id)) {
				table.getSelectionModel().setSelection(selectionMemoryMap.get(id), true, true);
			}
		}
		// Runs last, so visibility reflects the rebuilt tab list and the check flag.
		updateVisibility();
	}


	/**
	 * Resets totals in every table model and syncs the usability of each tab panel that implements
	 * Usable.
	 */
	private void refreshTableModels() {
		for (final Map.Entry<Container, LNTreeTable> entry : panelTables.entrySet()) {
			((AssignmentViewModel) entry.getValue().getModel()).resetTotals();
			if (entry.getKey() instanceof Usable) {
				((Usable) entry.getKey()).setUsable(isUsable());
			}
		}
	}


	/**
	 * Returns tables in tab order, read through the panels held in panelTables.
	 */
	private List<LNTreeTable> getTables() {
		final List<LNTreeTable> tables = new ArrayList<>();
		for (int tab = 0, tabcount = tabbedPane.getTabCount(); tab < tabcount; tab++) {
			tables.add(panelTables.get(tabbedPane.getTabAt(tab)));
		}
		return tables;
	}


	/**
	 * Menu entry showing a position model's name and symbol; running it appends the OID and
	 * rebuilds tabs without changing the assignment set. The new tab comes last, and the next
	 * reload drops it again if the set holds no assignment for it.
	 */
	private class SelectPositionModelUserAction extends ClientUserAction {
		private final Long positionModelOID;


		SelectPositionModelUserAction(final UIContext context, final long positionModelOID) {
			super(context, StatisticsUtil.getPositionModelDataName(positionModelOID),
				StatisticsUtil.getFinancialPositionModelNode(positionModelOID).getSymbol());
			this.positionModelOID = positionModelOID;
		}


		@Override
		protected void doExecute(final ActionEvent ae) {
			assignedOIDs.add(positionModelOID);
			rebuildTabs();
		}
	}

	/**
	 * Adds an "expand all assignments" entry, which applies the shared
	 * AssignmentExpansionController to the chosen table, above the entries of the base controller.
	 */
	private static class ExpansionMenuController
		extends
			PositionMultiDimNodeSupport.ExpansionController {
		private final AssignmentExpansionController expansionController;


		ExpansionMenuController(AssignmentExpansionController expansionController) {
			super(false);
			this.expansionController = expansionController;
		}


		@Override
		protected void fillAddAllUserActionList(final UserActionList list, final UIContext context,
			final Expandable expandable) {
			ClientUserAction userAction = new ClientUserAction(context, UIText.DE("Alle Zuordnungen aufklappen")) {
				@Override
				protected void doExecute(ActionEvent e) {
					expandable.expandPathes(expansionController);
				}
			};
			list.add(userAction);
			list.addSeparator();

			super.fillAddAllUserActionList(list, context, expandable);
		}
	}

	/**
	 * Returns 2 for the root node, 3 for nodes that are not real accounts or positions, and 1 for
	 * real accounts and positions.
	 */
	private static class AssignmentExpansionController implements LNTreeTableExpansionController {
		@Override
		public byte getExpansionMode(LNTreeTableModel model, LNTreeTableSelection selection, TreePath path) {
			MultiDimNode node = (MultiDimNode) path.getLastPathComponent();
			if (node.getParent() == null) {
				return 2;
			} else if (!StatisticModelAssignmentUtilities.isRealAccountOrPosition(node)) {
				return 3;
			} else {
				return 1;
			}
		}
	}

	/**
	 * Column support used when single transaction type references are not
	 * allowed.
	 */
	private static class NoTransactionTypeColumnSupport extends StatisticModelColumnSupport {
		/**
		 * Built once from the first check-box cell and reused for every later one.
		 */
		private LNCellFormat checkBoxFormat;


		NoTransactionTypeColumnSupport(final ClarkAppFrameViewConfig viewConfig) {
			super(viewConfig);
		}


		/**
		 * Column 0 is left to the base format, and column 1 holds the assignment check box.
		 */
		@Override
		public int getColumnCount() {
			return 2;
		}

		/**
		 * @return always null
		 */
		@Override
		public Object getColumnLabel(final int col, final int row) {
			return null;
		}


		@Override
		public void initCellFormat(final LNCellFormat cellFormat, final MultiDimNode node, final int col,
			final boolean drawTotalRow) {
			// Column 0 keeps its incoming format unchanged.
			if (col == 0) {
				return;
			}
			boolean isRealAccountOrPosition = StatisticModelAssignmentUtilities.isRealAccountOrPosition(node);
			// Only real accounts or positions get an editable check box; all other rows and
			// columns get a copy of the default format.
			if (col == 1 && isRealAccountOrPosition) {
				if (checkBoxFormat == null) {
					checkBoxFormat = initCheckBoxFormat(cellFormat);
				} else {
					cellFormat.init(checkBoxFormat);
				}
				// The editor is disabled when isFormatDisabled reports this node for the column's
				// transaction type OID.
				if (isFormatDisabled(node, getTransactionTypeOID(col))) {
					setEnableCellEditor(cellFormat, false);
				} else {
					setEnableCellEditor(cellFormat, true);
				}
			} else {
				cellFormat.init(MultiDimFormatModel.DEFAULT.cloneFormat());
			}
		}


		/**
		 * Returns the same fixed value for every column; initCellFormat passes it to
		 * isFormatDisabled.
		 */
		@Override
		public long getTransactionTypeOID(final int col) {
			return -9999L;
		}


		/**
		 * Each column gets a copy of the default format with a black bottom border.
		 */
		@Override
		public LNCellFormat getColumnFormat(final int col) {
			final LNCellFormat format = MultiDimFormatModel.DEFAULT.cloneFormat();
			format.setBorderStyle(SwingConstants.SOUTH, LNCellBorderStyle.BLACK);
			return format;
		}


		/**
		 * Label row 0 uses the last-of-group label format with a thick black bottom border; other
		 * rows use a thin one.
		 */
		@Override
		public LNCellFormat getColumnLabelFormat(final int col, final int row) {
			final LNCellFormat format = (row == 0 ? MultiDimFormatModel.VALUE_COLUMN_LABEL_LAST_ITEM_OF_GROUP
				: MultiDimFormatModel.VALUE_COLUMN_LABEL).cloneFormat();
			if (row == 0) {
				format.setBorderStyle(SwingConstants.SOUTH, LNCellBorderStyle.BLACK_THICK);
			} else {
				format.setBorderStyle(SwingConstants.SOUTH, LNCellBorderStyle.BLACK);
			}
			return format;
		}
	}


	/**
	 * Formats cells of the assignment tables; column 0 labels are styled from the row's assignment
	 * states.
	 */
	private static class AssignmentFormatModel extends MultiDimFormatModel {
		private final MultiDimDataItemSupport dataItemSupport;
		private final boolean isSinglePositionModel;
		private final MultiDimColumnSupport columnSupport;


		private AssignmentFormatModel(final MultiDimColumnSupport columnSupport,
			final MultiDimNodeSupport nodeSupport,
			final MultiDimDataItemSupport dataItemSupport, final boolean isSinglePositionModel) {
			super(columnSupport, nodeSupport);
			this.columnSupport = columnSupport;
			this.dataItemSupport = dataItemSupport;
			this.isSinglePositionModel = isSinglePositionModel;
		}

		@Override
		public int getColumnLabelRowHeight(final int row,
			final UIScaleContext uiScaleContext) {
			// 100 applies only with transaction type columns; otherwise the base height is used.
			return isSinglePositionModel ? 100 : super.getColumnLabelRowHeight(row, uiScaleContext);
		}


		/**
		 * Column 1 gets a copy of the base format. In column 0, a real account or position is
		 * styled from its states in columns 1 to count-1, and the last non-null state wins.
		 * Example: states [POSITIVE, NON_ASSIGN] give grey standard font; [NON_ASSIGN, POSITIVE]
		 * give bold black.
		 */
		@Override
		public LNCellFormat getCellFormat(final Object userObject, final int col, final boolean isSelected) {
			if (col == 1) {
				return super.getCellFormat(userObject, col, isSelected).cloneFormat();
			}
			LNCellFormat format = super.getCellFormat(userObject, col, isSelected).cloneFormat();
			if (col == 0 && userObject instanceof MultiDimNode && StatisticModelAssignmentUtilities
				.isRealAccountOrPosition(((MultiDimNode) userObject))) {
				for (int i = 1; i < columnSupport.getColumnCount(); i++) {
					StatisticModelAssignment.State state = (StatisticModelAssignment.State) dataItemSupport
						.getDataItem(((MultiDimNode) userObject), i);
					if (state != null && Util.equals(state, StatisticModelAssignment.State.NON_ASSIGN)) {
						format.setFont(LookAndFeel.FONT_STANDARD);
						format.setForeground(LookAndFeel.COLOR_BORDER_DARK_GREY);
					} else if (state != null && !Util.equals(state, StatisticModelAssignment.State.NON_ASSIGN)) {
						format.setFont(LookAndFeel.FONT_STANDARD_BOLD);
						format.setForeground(Color.black);
					}
				}
			}
			return format;
		}


		@Override
		public LNCellFormat getColumnCellFormat(final int col, final boolean drawTotalRow) {
			// Column 0 has no column cell format.
			if (col == 0) {
				return null;
			}
			return super.getColumnCellFormat(col, drawTotalRow);
		}


		@Override
		public double getColumnAdjustingWeight(final int columnIndex) {
			return 0.0;
		}
	}


	/**
	 * Sorted explorer model ordered by AccountManager's comparator; it keeps the wrapped
	 * multi-dimensional model for totals, expansion and saved view state.
	 */
	private static class AssignmentViewModel extends SortedExplorerViewModel {
		private final MultiDimViewModel viewModel;


		AssignmentViewModel(final MultiDimViewModel viewModel) {
			super(viewModel, AccountManager.multiDimViewModelComparator);
			this.viewModel = viewModel;
		}


		@Override
		public LNTableCellType getCellType(final Object node, final int col) {
			// The assignment-state cell type is used only when the base model sets no type and the
			// cell holds a State.
			LNTableCellType cellType = super.getCellType(node, col);
			Object dataItem = getDataItem(node, col);
			if (cellType == null && dataItem instanceof StatisticModelAssignment.State) {
				cellType = SummaKeys.CellTypes.ASSIGNMENT_STATE_CELL_TYPE;
			}
			return cellType;
		}


		void resetTotals() {
			viewModel.fireTreeTableTotalReset();
		}


		void attachExpansion(final LNExpandedNodesController expansionController) {
			viewModel.setExpandedNodesController(expansionController);
		}


		/**
		 * Returns a new map filled by the inner model; rebuildTabs keeps it per root id and passes
		 * it back to load.
		 */
		Map<String, Object> storeViewState() {
			HashMap<String, Object> stateMap = new HashMap<>();
			viewModel.storeViewConfigurationProperties(stateMap);

			return stateMap;
		}

		public void load(Map<String, Object> map) {
			viewModel.loadViewConfigurationProperties(map);
		}

	}
}
