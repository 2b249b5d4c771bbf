/*
 * Shows relations from a context built on the owning section's model in a tree table, with a
 * toolbar for refresh, print/export, expansion and an optional partner column. When there are no
 * relations, or the data must be updated first, a centred hint button takes the table's place. The
 * section drives the lifecycle: setUpTable wires the models into the table and creates the
 * expansion menu controller, then activate, refresh and updateState keep the visibility in step
 * with the context. Selection changes and both refresh buttons are passed on to the section's
 * value tab.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.section.explorer.DefaultExplorerExpansionMenuController;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.excel.export.ExcelExportObject;
import com.calnolio.lisa.excel.export.LNTreeTableExcelExportTree;
import com.calnolio.lisa.useraction.LisaUserActions;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.print.AbstractAppFrameViewConfigScalablePrintHandler;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.util.print.StringHeaderFooterPart;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNButtonFactory;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.lisa.widgets.treetable.LNExpandedNodesController;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionEvent;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionListener;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionModel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionalColumnController;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

final class ICProfitEliminationInStocksBERelationsPanel extends FormPanel implements Usable.Callback {

	/**
	 * Key handed to the print handler for its print settings.
	 */
	private static final String printingKey = "ICProfitEliminationInStocksBEDPSectionExplorerPanelPrintingKey"; //$NON-NLS-1$

	/**
	 * Text for the empty-state button, chosen in updateState: this one while the user must update,
	 * emptyHint otherwise.
	 */
	private static final UIText refreshHint = UIText.DE("Bitte aktualisieren Sie zunächst den Assistenten."); //$NON-NLS-1$
	private static final UIText emptyHint = UIText.DE("Keine Leistungsbeziehungen mit Werten vorhanden."); //$NON-NLS-1$

	private final ICProfitEliminationInStocksBEDPSection section;

	/**
	 * Shares grid cell 0,0 with the table, so it is visible only while the table is hidden, and a
	 * click on it refreshes the same way as refreshButton.
	 */
	private final LNButton emptyStateButton = LNButton.createButton((Data) Text.NIL, Symbol.REFRESH_16, true);
	private final LNButton refreshButton = LNButton.createToolbarButton((Data) Text.NIL, Symbol.REFRESH_16, (Data) UIText.DE("Aktualisieren")); //$NON-NLS-1$
	private final ExplorerPrintHandler printHandler;
	private final LNButton printButton = LNButton.createToolbarButton((Data) Text.NIL, Symbol.PRINT_16, (Data) UIText.DE("Drucken")); //$NON-NLS-1$
	private final LNButton expansionButton = LNButtonFactory.createShowExpansionControlButton();
	/**
	 * Always offered, but shouldSetUsable enables its button only when the column type can be
	 * removed.
	 */
	private final OptionalColumnController optionalColumnController = OptionalColumnController.createOptionalLegalEntityPartnerColumnController(
			OptionalColumnController.Visibility.ALWAYS);

	private final LNTreeTable treeTable = new LNTreeTable();

	private final ICProfitEliminationInStocksContext dataModel;
	private final ICProfitEliminationInStocksTreeTableModel treeTableModel;
	private final ICProfitEliminationInStocksBERelationsFormatModel formatModel;

	/**
	 * Assigned only in setUpTable, which has to run before the expansion button can open its menu.
	 */
	private Explorer.ExpansionMenuController expansionMenuController;

	private final LNTreeTableSelectionListener selectionListener = new LNTreeTableSelectionListener() {
		@Override
		public void selectionWillChange(LNTreeTableSelectionEvent event) throws SelectionVetoException {
			// nothing
		}

		@Override
		public void selectionChanged(LNTreeTableSelectionEvent event) {
			// Deferred to a later event-queue turn so the value tab reads the selection after the
			// current selection event has finished.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					section.getICProfitEliminationInStocksBEValueTab().onRelationSelectionChanged();
				}

			});
		}

	};

	/**
	 * One listener serves the four toolbar and empty-state buttons by comparing the event source;
	 * any other source throws.
	 */
	private final ActionListener actionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent event) {
			if (event.getSource().equals(expansionButton)) {
				PopupManager.showPopup(expansionMenuController.getUserActionList(dataModel.getDetailPanelContext(), treeTable), expansionButton, 0,
						expansionButton.getHeight(), false);
			} else if (event.getSource().equals(printButton)) {
				// The menu is built on each click, so the Excel export is created from the table
				// as it is at that moment.
				UserActionList userActionList = new UserActionList();
				userActionList.add(new LisaUserActions.PrintUserAction(dataModel.getDetailPanelContext(), printHandler, null));
				userActionList.addSeparator();
				userActionList.add(new LisaUserActions.SaveAsGraphicUserAction(dataModel.getDetailPanelContext(), printHandler));
				userActionList.add(new LisaUserActions.CopyGraphicToClipboardUserAction(dataModel.getDetailPanelContext(), printHandler));
				userActionList.addSeparator();
				userActionList.add(new LisaUserActions.ExportToExcelUserAction(dataModel.getDetailPanelContext(), createExcelExport()));
				PopupManager.showPopup(userActionList, printButton, 0, printButton.getHeight(), false);
			} else if (event.getSource().equals(refreshButton) || event.getSource().equals(emptyStateButton)) {
				// Both refresh buttons delegate to the value tab rather than calling this panel's
				// refresh directly.
				section.getICProfitEliminationInStocksBEValueTab().refresh();
			} else {
				throw new IllegalStateException("snh"); //$NON-NLS-1$
			}
		}
	};

	ICProfitEliminationInStocksBERelationsPanel(ICProfitEliminationInStocksBEDPSection section) {
		super((Data) UIText.DE("Leistungsbeziehungen"), true); //$NON-NLS-1$
		this.section = section;
		// Order matters: the context comes first, since the print handler, tree model and format
		// model are all built from it, and the format model also needs the tree model.
		this.dataModel = new ICProfitEliminationInStocksContext(this.section.getModel());
		printHandler = new ExplorerPrintHandler(printingKey, dataModel.getClarkAppFrameViewConfig());
		treeTableModel = new ICProfitEliminationInStocksTreeTableModel(dataModel);
		formatModel = new ICProfitEliminationInStocksBERelationsFormatModel(dataModel, treeTableModel);
		buildLayout();
	}

	@Override
	public void setUsable(boolean usable) {
		// After the superclass pass, the column controller is updated and a total reset is fired
		// so the table redraws in its new state.
		super.setUsable(usable);
		// print and expansion buttons stay usable regardless of the flag
		printButton.setUsable(true);
		expansionButton.setUsable(true);
		optionalColumnController.update();
		treeTableModel.fireTreeTableTotalReset();
	}

	@Override
	public boolean shouldSetUsable(Usable object, boolean usable) {
		// Decides usability per child: print and expansion are always true, the column button is
		// true only if usable and removable (usable=true, not removable gives false), and all
		// others follow the flag.
		if (object != expansionButton && object != printButton) {
			if (object == optionalColumnController.getButton()) {
				return usable && optionalColumnController.isColumnTypeRemoveable();
			} else {
				return usable;
			}
		} else {
			return true;
		}
	}

	LNTreeTableSelectionModel selectionModel() {
		return treeTable.getSelectionModel();
	}

	void setUpTable() {
		// The expanded-nodes controller is set before the first reload so the model can track
		// expansion from the start.
		treeTableModel.setExpandedNodesController(new LNExpandedNodesController(treeTable));
		expansionMenuController = new DefaultExplorerExpansionMenuController();
		// Relations are loaded before the model is installed, so the table receives populated
		// data.
		treeTableModel.reloadRelations();
		treeTable.setModel(treeTableModel);
		treeTable.setControlModel(treeTableModel);
		treeTable.setFormatModel(formatModel);
		treeTable.getSelectionModel().addSelectionListener(selectionListener);
		treeTable.setCachingMode((byte) 0);
		// Initialised last, once the model holds its relations and is attached to the table.
		optionalColumnController.init(dataModel, treeTableModel, treeTableModel, this);
	}

	void activate() {
		treeTableModel.activate();
		updateState();
	}

	void deactivate() {
		// Only the model is deactivated; visibility is left as it was until the next activate or
		// refresh.
		treeTableModel.deactivate();
	}

	void refresh() {
		// While an update is pending the old relations are kept, and updateState switches to the
		// refresh hint instead.
		if (!dataModel.isUserMustUpdateBE()) {
			// reload only when the data is up to date
			treeTableModel.reloadRelations();
		}
		updateState();
	}

	void setDecimalDigits(int digits) {
		dataModel.setDecimalDigits(digits);
	}

	void clearPeriodCache() {
		dataModel.clearPeriodCache();
	}

	ExcelExportObject createExcelExport() {
		// The sheet is named after the context, the same name the print header uses.
		return new LNTreeTableExcelExportTree(treeTable, false, dataModel.getName());
	}

	private void buildLayout() {
		refreshButton.addActionListener(actionListener);
		expansionButton.addActionListener(actionListener);
		printButton.addActionListener(actionListener);
		emptyStateButton.addActionListener(actionListener);
		treeTable.setRootVisible(false);
		treeTable.setMinimumSize(new Dimension(0, 0));

		InnerFormPanel toolBarPanel = new InnerFormPanel();
		HorizontalFormFlowLayout toolBarLayout = HorizontalFormFlowLayout.createForToolBarButtons(toolBarPanel);
		toolBarLayout.addColumn(refreshButton);
		toolBarLayout.addColumn(printButton);
		toolBarLayout.addColumn(expansionButton);
		toolBarLayout.addColumn(optionalColumnController.getButton());

		InnerFormPanel contentPanel = new InnerFormPanel();
		FormLayout contentLayout = FormLayout.createEmbeddedDefault(contentPanel);
		contentPanel.setBackground(Color.white);
		contentLayout.add(0, 0, treeTable, FormLayout.HORIZONTAL_FILL);
		// Placed in the same cell as the table; updateState keeps exactly one of the two visible.
		contentLayout.add(0, 0, emptyStateButton, FormLayout.CENTER);
		contentLayout.addColumnToFillIfSpaceAvailable(0);
		contentLayout.setRowToCrunchIfNecessary(0, 0);

		add(0, 0, toolBarPanel, FormLayout.WEST);
		add(0, 1, contentPanel, FormLayout.HORIZONTAL_FILL);
		addColToFillIfSpaceAvailable(0);
		// Only the content row, not the toolbar, shrinks when space runs short.
		setRowToCrunchIfNecessary(1, 0);
	}

	void updateState() {
		boolean showTable = shouldShowTable();
		if (dataModel.isUserMustUpdateBE()) {
			emptyStateButton.setText((Data) refreshHint);
		} else {
			emptyStateButton.setText((Data) emptyHint);
		}
		// Print, refresh and expansion buttons hide along with the table; the optional-column
		// button is left to its controller's update.
		emptyStateButton.setVisible(!showTable);
		treeTable.setVisible(showTable);
		printButton.setVisible(showTable);
		refreshButton.setVisible(showTable);
		expansionButton.setVisible(showTable);
		optionalColumnController.update();
	}

	private boolean shouldShowTable() {
		// The table shows only with relations and no pending update, so relations plus a pending
		// update still show the refresh hint.
		boolean hasRelations = !dataModel.hasNoRelations();
		boolean mustUpdate = dataModel.isUserMustUpdateBE();
		return hasRelations && !mustUpdate;
	}

	/**
	 * Prints the tree table with the context's name centred in the header, using the view
	 * configuration taken from the context.
	 */
	private class ExplorerPrintHandler extends AbstractAppFrameViewConfigScalablePrintHandler {
		private ExplorerPrintHandler(String printingKey, AppFrameViewConfig appFrameViewConfig) {
			super(printingKey, appFrameViewConfig);
		}

		@Override
		public PrintableComponent getPrintableComponent() {
			return treeTable;
		}

		@Override
		public HeaderFooter getHeader() {
			HeaderFooter result = new HeaderFooter(true);
			result.setCenterComponent(new StringHeaderFooterPart(dataModel.getName()));
			return result;
		}
	}
}
