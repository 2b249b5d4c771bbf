/*
 * Shows the number range containers of the account framework section model in a tree table, with
 * toolbar controls for printing, expanding levels and creating a new range. initDPSection must run
 * first: it stores the section model and detail context, builds the print handler and hands the
 * model plus a tree-state wrapper to NumberRangeTreeModel, which backs the table. initUI then lays
 * out the form and wires one shared toolbar listener and a selection listener, and activate
 * expands the tree each time the tab is shown. The context menu comes from the interaction
 * controller, which offers range-editing actions only when the selection consists of containers.
 * The selection listener and shouldSetUsable apply the same rule to decide whether the new-range
 * link is usable.
 */
package com.calnolio.summa.client.sections.importconfiguration.accountframework;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.print.AbstractAppFrameViewConfigScalablePrintHandler;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.PrintService;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.util.print.ScalablePrintHandler;
import com.calnolio.lisa.util.print.StringHeaderFooterPart;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableExpansionController;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionEvent;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionListener;
import com.calnolio.lisa.widgets.treetable.LNTreeTableUserInteractionEvent;
import com.calnolio.sarah.client.misc.IdentifiableViewSelection;
import com.calnolio.summa.shared.container.accountframework.NumberRangeContainer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

/**
 * DPSectionTab for displaying the number ranges.
 */
final class NumberRangeDPSectionTab extends DPSectionTab {

    /**
     * Handed to the print handler's superclass together with the view configuration from the
     * detail context.
     */
    private static final String printingKey = "AccountFrameworkNumberRangeDPSectionTabPrintingKey";

    private final FormPanel form = new FormPanel(UIText.NIL, true, this);

    private final LNButton printButton = LNButton.createToolbarButton(Text.NIL, Symbol.PRINT_16, UIText.DE("Drucken"));

    private final LNButton expandButton = LNButton.createToolbarButton(
            Text.NIL, 
            Symbol.FOLDER_EXPANSION_CONTROL_16, 
            UIText.DE("Ebenen auf- und zuklappen"));

    private final LNHyperlink newRangeLink = new LNHyperlink(UIText.DE("Neuen Nummernkreis anlegen"));

    //Widgets
    private final LNTreeTable treeTable;
    /**
     * Built with the field so the constructor can pass it to LNTreeTable, where this one object
     * fills all three model roles.
     */
    private final NumberRangeTreeModel treeModel = new NumberRangeTreeModel();

    //Other attributes
    private ScalablePrintHandler printHandler;
    /**
     * Null until initDPSection runs, so the listeners, context menu actions and print handler
     * below all depend on that call having happened first.
     */
    private DPSectionModel sectionModel;
    private DetailPanelContext detailContext;

    /**
     * Print and expand stay usable even when the section is disabled, so a read-only view can
     * still be printed and folded. The new-range link needs both the enabled flag and a fitting
     * selection: with enabled true but two rows selected it stays unusable. Every other widget
     * simply follows the enabled flag.
     */
    @Override
    public boolean shouldSetUsable(Usable usable, boolean enabled) {
        if (usable == expandButton || usable == printButton) {
            return true;
        } else if (usable == newRangeLink) {
            return enabled && isNewRangeAllowed();
        } else {
            return enabled;
        }
    }

    NumberRangeDPSectionTab() {
        super(UIName.DE("Nummernkreise"), true);
        treeTable = new LNTreeTable(treeModel, treeModel, treeModel);
    }

    @Override
    protected void initDPSection(DPSection dpSection) {
        this.sectionModel = dpSection.getDPSectionModel();
        detailContext = dpSection.getDetailPanelContext();
        // Created here rather than at the field because its constructor reads detailContext, which
        // is assigned on the line above.
        this.printHandler = new NumberRangePrintHandler();
        // The cast requires the section model to be an AccountFrameworkDPSectionModel; any other
        // model type fails here with a ClassCastException.
        treeModel.init((AccountFrameworkDPSectionModel) sectionModel, new NumberRangeTreeModel.TreeTableState(treeTable));
    }

    @Override
    protected void activate() {
        // Runs on every activation, before the expansion, so the position account field is set up
        // again each time the tab is shown.
        treeModel.initPositionAccountSelectionField();
        //Initially, expand all nodes to the third level.
        treeTable.expandPathes(new LNTreeTableExpansionController.ShowLevels(3));
    }

    @Override
    protected void deactivate() {
        //Nothing to do.
    }

    @Override
    protected void initUI() {
        //Application-specific configuration of LNTreetable.
        treeTable.setRootVisible(false);
        treeTable.setAddCPMenuItems(false);
        treeTable.setAutoCalcPreferredColumnWidth(true);

        //Set interaction controller
        treeModel.setUserInteractionController(new NumberRangeInteractionController());

        form.add(0, 0, printButton);
        form.add(1, 0, expandButton);
        form.add(2, 0, newRangeLink);
        // The table spans all three toolbar columns in row 1 and fills both ways. Column 2, which
        // holds the link, and row 1 take up the spare space, so the two buttons stay at their
        // natural width on the left while the table grows.
        form.add(0, 1, 3, 1, treeTable, FormAlignment.BOTH_FILL);
        //Define flex components.
        form.addColToFillIfSpaceAvailable(2);
        form.addRowToFillIfSpaceAvailable(1);
        //Lay out panel.
        VerticalFormFlowLayout.createForDetailPanel(this).addRow(form);

        expandButton.addActionListener(toolbarListener);
        printButton.addActionListener(toolbarListener);
        // Each selection change re-evaluates whether the new-range link may be used.
        treeTable.getSelectionModel().addSelectionListener(selectionListener);
        //Add New Number Range Link 
        newRangeLink.addActionListener(toolbarListener);
    }

    /**
     * Creates the popup menu associated with the expand button.
     *
     * @return  the popup menu.
     */
    private UserActionList createPopupMenu() {
        // A new list is built on every click, so each action is bound to the current detail
        // context and table.
        UserActionList userActions = new UserActionList();
        userActions.add(new LNTreeTableExpansionController.ExpandNextLevelUserAction(detailContext, treeTable));
        userActions.add(new LNTreeTableExpansionController.ExpandAllUserAction(detailContext, treeTable));
        userActions.addSeparator();
        userActions.add(new LNTreeTableExpansionController.CollapseToCurrentLevelUserAction(detailContext, treeTable));
        userActions.add(new LNTreeTableExpansionController.CollapseAllUserAction(detailContext, treeTable));
        return userActions;
    }

    private ActionListener toolbarListener = new ActionListener() {

        public void actionPerformed(ActionEvent event) {
            if (event.getSource() == expandButton) {
                // The menu opens directly below the button: x offset 0, y offset equal to the
                // button height.
                PopupManager.showPopup(createPopupMenu(), expandButton, 0, expandButton.getHeight(),false);
            } else if (event.getSource() == printButton) {
                PrintService.showPrintPreviewDialog(getXWindow(), detailContext, printHandler);
            } else if (event.getSource() == newRangeLink) {                
                // With no focused cell the click does nothing. Otherwise findContainer climbs from
                // the focused node to its container, and the new range is created relative to that
                // container.
                LNTreeTableCell focusedCell = treeTable.getSelectionModel().getSelection().getFocusedCell();
                if (focusedCell != null) {
                    //Execute the new number range action
                    AccountFrameworkUserActions.NewNumberRangeUserAction newNumberRange = new AccountFrameworkUserActions.NewNumberRangeUserAction(
                            detailContext,
                            sectionModel,
                            findContainer(focusedCell.getNode()));
                    newNumberRange.doExecute(event);
                }
            }
        }
    };
    
    /**
     * Returns true if a new number range can be created via the 
     * "newrange" hyperlink button, i.e. if exactly one path is selected
     * and the focused cell is in the first column, false otherwise.
     * 
     */
    private boolean isNewRangeAllowed() {
        LNTreeTableSelection ttSelection = treeTable.getSelectionModel().getSelection();
        // True only for exactly one selected path whose focused cell lies in column 0. For
        // example, one row focused in column 2, or two rows selected, gives false.
        return ttSelection.getSelectedPathes().length == 1 && ttSelection.getFocusedCell().getColumn() == 0;
    }

    /**
     * Finds the NumberRangeContainer "responsible" for a specific node. That means for
     * a node of type NumberRangeContainer itself, the node is returned as it is. For any node with
     * a lower tree level, the parent is the responsible container. If no parent can be found,
     * the first child of the root is returned.
     * @return  the number range container.
     */
    private NumberRangeContainer findContainer(Object node) {
        // Recurses up through getParent until it meets a NumberRangeContainer. When the walk
        // yields null, the first child of the "ROOT" node is used instead, so a chain of parents
        // that never reaches a container still resolves to some container.
        if (node == null) {
            //Root node.
            return (NumberRangeContainer)treeModel.getChild("ROOT", 0);
        } else if (node instanceof NumberRangeContainer) {
            //Node is a NumberRangeContainer, so return this node.
            return (NumberRangeContainer)node;
        } else {
            return findContainer(treeModel.getParent(node));
        }
    }

    private LNTreeTableSelectionListener selectionListener = new LNTreeTableSelectionListener() {

        public void selectionWillChange(LNTreeTableSelectionEvent event) throws SelectionVetoException {
            //do nothing
        }

        public void selectionChanged(LNTreeTableSelectionEvent event) {
            // Mirrors shouldSetUsable: the link is only made usable when the whole form is usable
            // and the selection passes isNewRangeAllowed.
            newRangeLink.setUsable(form.isUsable() && isNewRangeAllowed());           
        }
    };

    /**
     * The print handler used for printing.
     */
    private final class NumberRangePrintHandler extends AbstractAppFrameViewConfigScalablePrintHandler {

        public NumberRangePrintHandler() {
            // Reads detailContext, so this handler can only be constructed once initDPSection has
            // run.
            super(printingKey, detailContext.getAppFrameViewConfig());
        }

        public PrintableComponent getPrintableComponent() {
            // The tree table itself is printed, in its current expansion state.
            return treeTable;
        }

        @Override
        public HeaderFooter getHeader() {
            HeaderFooter header = new HeaderFooter(true);
            Object nameObject = sectionModel.get("name");
            // A Data name is used as it is; any other non-null value goes through toString and
            // Text.safeValueOf; a missing name gives an empty header centre (Text.NIL).
            Data text = nameObject instanceof Data ?
                    (Data)nameObject :
                    nameObject == null ? Text.NIL : Text.safeValueOf(nameObject.toString());
            header.setCenterComponent(new StringHeaderFooterPart(text));
            return header;
        }
    }

    /**
     *The interaction controller implementation used for creating actions
     */
    private final class NumberRangeInteractionController implements AbstractLNTreeTableViewModel.UserInteractionController {

       
        public UserActionList getUserActionList(LNTreeTableContext ttContext) {
            UserActionList actions = new UserActionList();
            //Check if "editing actions" are applicable, i.e. whether only number range containers are selected.
            IdentifiableViewSelection selection = new NumberRangeSelection(ttContext.getSelection(), treeModel);
            // Editing actions appear only when the table is usable, the selection holds nodes
            // only, and the current object is a container; in every other case the menu falls back
            // to the table's default items.
            if (ttContext.isUsable() && 
                    selection.isOnlyNodesSelected() && 
                    selection.getCurrentObject() instanceof NumberRangeContainer) {
                NumberRangeContainer currentContainer = (NumberRangeContainer)selection.getCurrentObject();
                Object[] oids = selection.getSelectedObjects();
                List<NumberRangeContainer> containerList = new ArrayList<NumberRangeContainer>(oids.length);
                // The checks above are taken to mean that every selected object is a container.
                // The assert verifies this only when assertions are enabled; otherwise the cast
                // does.
                for (Object oid : oids) {
                    assert oid instanceof NumberRangeContainer;
                    containerList.add((NumberRangeContainer)oid);
                }

                // New, paste, sort and rename act on the current container alone, while cut, copy
                // and delete receive the whole selected list.
                UserAction newAction = new AccountFrameworkUserActions.NewNumberRangeUserAction(
                        ttContext.getUIContext(),
                        sectionModel,
                        currentContainer);
                // Every action is added even when disabled, so the menu keeps the same entries and
                // order; only the enabled state follows the selection flags.
                newAction.setEnabled(selection.isNewActionEnabled());
                actions.add(newAction);
                actions.addSeparator();
                // Cut and copy use the same action class and differ only in the final byte
                // argument.
                UserAction cutAction = new AccountFrameworkUserActions.CutCopyNumberRangeUserAction(
                        ttContext.getUIContext(), 
                        sectionModel, 
                        containerList, 
                        (byte) 2);
                cutAction.setEnabled(selection.isCutActionEnabled());
                actions.add(cutAction);
                UserAction copyAction = new AccountFrameworkUserActions.CutCopyNumberRangeUserAction(
                        ttContext.getUIContext(), 
                        sectionModel, 
                        containerList, 
                        (byte) 3);
                copyAction.setEnabled(selection.isCopyActionEnabled());
                actions.add(copyAction);
                UserAction pasteAction = new AccountFrameworkUserActions.PasteNumberRangeUserAction(
                        ttContext.getUIContext(), 
                        sectionModel, 
                        currentContainer);
                pasteAction.setEnabled(selection.isPasteActionEnabled());
                actions.add(pasteAction);
                UserAction sortAction = new AccountFrameworkUserActions.SortNumberRangeUserAction(
                        ttContext.getUIContext(), 
                        sectionModel, 
                        currentContainer);
                sortAction.setEnabled(selection.isSortActionEnabled());
                actions.add(sortAction);
                // Delete also receives the tree table, unlike the other actions.
                UserAction deleteAction = new AccountFrameworkUserActions.DeleteNumberRangeUserAction(
                        ttContext.getUIContext(), 
                        sectionModel,
                        treeTable,
                        containerList);
                deleteAction.setEnabled(selection.isDeleteActionEnabled());
                actions.add(deleteAction);
                actions.addSeparator();
                UserAction renameAction = new AccountFrameworkUserActions.RenameNumberRangeUserAction(
                        ttContext.getUIContext(), 
                        sectionModel, 
                        currentContainer);
                renameAction.setEnabled(selection.isRenameActionEnabled());
                actions.add(renameAction);
            } else {
                //Default menu items.
                treeTable.addCPMenuItems(actions);
            }
            return actions;
        }

        //Prohibit single-click interaction.
        public boolean isSingleClickInteractable(LNTreeTableCell cell) {
            // Single clicks never count as interaction, and userInteracted ignores any interaction
            // events it receives.
            return false;
        }

        public void userInteracted(LNTreeTableUserInteractionEvent event) {
            //do nothing
        }
    }
}
