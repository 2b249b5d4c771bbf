/*
 * Builds and shows an OK/Cancel dialog where the user filters comments by dimension objects, sees
 * the matches in a sheet, shows or hides columns, prints or exports the sheet and deletes
 * comments. Deletions are only collected locally in removedComments, and the remaining and removed
 * lists reach the comment servlet together when the dialog is committed. Cancelling sends nothing.
 * Changes on the dimension viewer's panels and events from the comment data model both re-read the
 * matching comments from the server. The columns popup flips per-column flags kept in the view
 * config's section properties and signals a sheet rebuild through SectionSettingsModel. Commit and
 * cancel both remove the data model listener and release the shared lock.
 */
package com.calnolio.summa.client.sections.journal.wizard.comment.gui.dialog;

import com.calnolio.lisa.excel.export.LNTableExcelExportTable;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.AbstractPanelModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.LisaUserActions;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.print.AbstractScalablePrintHandler;
import com.calnolio.lisa.util.print.DefaultHeaderFooterPart;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.util.print.ScalablePrintProperties;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNKeyStrokeManager;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.lisa.widgets.table.LNTableCellRange;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.Lock;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.misc.DimObjectsViewer;
import com.calnolio.summa.client.misc.DimObjectsViewerFactory;
import com.calnolio.summa.client.sections.journal.wizard.comment.DimObjectsWrapper;
import com.calnolio.summa.client.sections.journal.wizard.comment.action.ShowCommentsUserAction;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.datamodel.CommentDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.CommentServlet;
import com.calnolio.summa.shared.container.DimensionsContainer;
import com.calnolio.summa.shared.container.comment.CommentContainer;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.ui_x.dialog.OKCancelDialogBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Instances exist only through showDialog, because the constructor is private; each one owns the
 * widgets, lock and comment lists of a single dialog.
 */
public final class CommentFilterDialogCreator {

    /**
     * Key under which ConfigurableColumnAction stores its per-column flags in the app frame view
     * config's section properties.
     */
    public static final String SECTION_KEY = CommentFilterDialogCreator.class.getName();

    /**
     * Property name that ConfigurableColumnAction fires on sectionModel and that the listener in
     * addListeners matches to rebuild the sheet columns; both sides must use this same string.
     */
    private static final String COLUMN_CONFIG_CHANGED_PROPERTY = "columnConfigarationChanged";

    private final LNPanel contentPanel = new LNPanel();

    private final DimObjectsViewer objectsViewer;
    private final LNHyperlink deleteLink = new LNHyperlink(UIText.DE("Kommentar löschen"));
    private final SheetTable sheetTable = new SheetTable();
    private final LNLabel emptyLabel = LNLabel.createCaption(UIText.DE("Keinen Kommentar gefunden"));

    private final AbstractButton printButton;
    private final AbstractButton columnsButton;

    /**
     * Lock handed to sheetSupport; unlockAllObjects releases everything it holds on commit and on
     * cancel.
     */
    private final Lock lock = new Lock();

    /**
     * Used here only as an event source: ConfigurableColumnAction fires on it and addListeners
     * listens on it.
     */
    private final SectionSettingsModel sectionModel = new SectionSettingsModel();
    /**
     * Holds the nine dimension panel keys added in the constructor; the shared property listener
     * uses it to tell a filter change apart from the column event.
     */
    private final List<String> panelModelKeys = new ArrayList<>(SummaKeys.Constants.Dimension.values().length);

    /**
     * Working list built from the caller's set, shared with sheetSupport and sent back to the
     * server on commit.
     */
    private final List<CommentContainer> comments;
    /**
     * Collects the containers that sheetSupport.removeRows returns, so the servlet can delete them
     * on commit.
     */
    private final List<CommentContainer> removedComments;

    private final SheetTableSupport sheetSupport;

    private final UIContext context;

    /**
     * Any event from the comment data model re-reads the matching comments. It is registered in
     * addListeners and removed in saveChanges and unlockObjects, so a closed dialog stops
     * reloading.
     */
    private final DataModelListener dataModelListener = event -> reloadComments();

    /**
     * Wires the content panel into an OK/Cancel dialog. Commit runs saveChanges and cancel runs
     * unlockAndRun, and each is handed the builder's callback, which it invokes only after its own
     * work.
     */
    public static void showDialog(UIContext context, DimObjectsWrapper dimObjectsWrapper, ClarkAppFrameViewConfig viewConfig, Set<CommentContainer> comments, long scenarioOid) {
        CommentFilterDialogCreator dialogCreator = new CommentFilterDialogCreator(context, dimObjectsWrapper, viewConfig, comments, scenarioOid);

        OKCancelDialogBuilder.forOKCancel(context)
                .owner(context)
                .title(UIText.DE("Kommentare anzeigen"))
                .content(dialogCreator.contentPanel)
                .onCommit(dialogCreator::saveChanges)
                .onCancel(dialogCreator::unlockAndRun)
                .create()
                .show();
    }

    /**
     * Order matters: the print and columns buttons must exist before buildLayout places them.
     * sheetSupport must exist before addListeners registers listeners whose reloadComments calls
     * use it.
     */
    private CommentFilterDialogCreator(UIContext context, DimObjectsWrapper dimObjectsWrapper, ClarkAppFrameViewConfig viewConfig, Set<CommentContainer> comments, long scenarioOid) {
        this.context = context;

        this.objectsViewer = DimObjectsViewerFactory.createForExistingComments(viewConfig, scenarioOid, context, HelpID.create("CommentDialog"), dimObjectsWrapper.getMasterDimObjects());
        this.objectsViewer.setReferenceParentTreeDataNode(dimObjectsWrapper.getReferenceParent());

        this.columnsButton = new ColumnsMenuAction(context, sectionModel).createToolbarButton();
        // Copying the set into an ArrayList gives a mutable, indexable list; changes to it leave
        // the caller's set unchanged.
        this.comments = new ArrayList<>(comments);
        this.removedComments = new ArrayList<>(this.comments.size());


        this.printButton = new PrintMenuAction(context, this.sheetTable).createToolbarButton();

        Sheet sheet = new Sheet();
        this.sheetTable.setSheet(sheet);
        this.sheetTable.setAutoCalcPreferredColumnWidth(true);

        buildLayout();

        // create a list of keys of the relevant objectsViewer's panels
        panelModelKeys.add(SummaKeys.Constants.Dimension.ValueHolders.getPanelModelkey());
        panelModelKeys.add(SummaKeys.Constants.Dimension.Periods.getPanelModelkey());
        panelModelKeys.add(SummaKeys.Constants.Dimension.ValuationLevels.getPanelModelkey());
        panelModelKeys.add(SummaKeys.Constants.Dimension.TimeLevels.getPanelModelkey());
        panelModelKeys.add(SummaKeys.Constants.Dimension.Consolidatables.getPanelModelkey());
        panelModelKeys.add(SummaKeys.Constants.Dimension.TransactionCurrencies.getPanelModelkey());
        panelModelKeys.add(SummaKeys.Constants.Dimension.DisplayCurrencies.getPanelModelkey());
        panelModelKeys.add(SummaKeys.Constants.Dimension.TransactionTypes.getPanelModelkey());
        panelModelKeys.add(SummaKeys.Constants.Dimension.LegalEntityPartner.getPanelModelkey());

        // sheetSupport receives the same comments list, the sheet and the lock, plus the
        // dimensions currently configured in the viewer.
        sheetSupport = new SheetTableSupport(context, this.comments, sheet, viewConfig, lock, objectsViewer.getConfiguredDimensions(), scenarioOid);

        addListeners();

        // With no comments, only the empty caption is shown. The delete link stays unusable until
        // a row is selected.
        updateVisibility(this.comments);
        updateDeleteEnabled();
    }

    /**
     * Stops listening and releases the locks first, then sends the remaining and removed comments
     * in one server call behind a please-wait dialog. The callback runs only if that call returns
     * normally. On ServerAccessException the error is shown and the callback is not invoked, with
     * listener and locks already released by then.
     */
    private void saveChanges(Runnable callback) {
        try {
            unregisterDataModelListener();

            lock.unlockAllObjects();

            ServerAccessRunnable removingRunnable = () -> updateAndRemoveComments(comments, removedComments);

            ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(context, ln.base_data.i18n.UIText.DE("Bitte warten..."), removingRunnable);

            callback.run();
        } catch (ServerAccessException ex) {
            ServerAccessUIUtil.showErrorMessage(context, ex);
        }
    }

    /**
     * Cancel path: releases the listener and locks and sends nothing, so deletions gathered in
     * removedComments never reach the server.
     */
    private void unlockAndRun(Runnable callback) {
        unlockObjects();
        callback.run();
    }

    private void unlockObjects() {
        unregisterDataModelListener();
        lock.unlockAllObjects();
    }

    private void registerDataModelListener() {
        // listen for changes (e.g. comment created)
        DataModelAccess.addDataModelListener(DataModelAccess.get(CommentDataModelGenerator.class), dataModelListener);
    }

    private void unregisterDataModelListener() {
        DataModelAccess.removeDataModelListener(DataModelAccess.get(CommentDataModelGenerator.class), dataModelListener);
    }

    /**
     * Both lists go to the servlet in one round trip: commentsList for updating and
     * removedComments for deleting.
     */
    private void updateAndRemoveComments(List<CommentContainer> commentsList, List<CommentContainer> removedComments) throws ServerAccessException {
        CommentServlet servlet = ServletAccess.get(CommentServlet.class);
        servlet.updateAndRemoveByContainerLists(commentsList, removedComments);
    }

    private void addListeners() {
        registerDataModelListener();
        //change listener(s)
        PropertyChangeListener listener = event -> {
            String propertyName = event.getPropertyName();
            if (Util.equals(propertyName, COLUMN_CONFIG_CHANGED_PROPERTY)) {
                refreshSheetColumns();
            } else if (panelModelKeys.contains(propertyName)) {
                reloadComments();
            }
        };

        // The listener is registered on sectionModel only for the column property, and on the
        // viewer once per panel key.
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(COLUMN_CONFIG_CHANGED_PROPERTY, listener);

        for (String key : panelModelKeys) {
            objectsViewer.addPropertyListener(key, listener);
        }

        //delete listener
        ActionListener deleteAction = e -> {
            List<Integer> selectedRows = new ArrayList<>(comments.size());

            int rangeCount = sheetTable.getSelectionModel().getSelection().getRangeCount();
            for (int i = 0; i < rangeCount; i++) {
                LNTableCellRange range = sheetTable.getSelectionModel().getSelection().getRangeAt(i);
                int rangeStartCellRow = range.getFirstPosition().getRow();
                for (int row = rangeStartCellRow; row <= range.getLastPosition().getRow(); row++) {
                    selectedRows.add(row);
                }
            }

            removedComments.addAll(sheetSupport.removeRows(selectedRows));
            updateDeleteEnabled();
        };

        deleteLink.addActionListener(deleteAction);
        // The Delete key runs the same action as the link.
        LNKeyStrokeManager.addKeyAccelerator(sheetTable, LNKeyStroke.DELETE_SELECTION, deleteAction);

        //selection changed listener
        sheetTable.getSelectionModel().addSelectionListener(new LNTableSelectionListener() {

            @Override
            public void selectionWillChange(LNTableSelectionEvent e) {

            }

            @Override
            public void selectionChanged(LNTableSelectionEvent e) {
                // Usable only with the create/modify comment permission and a non-empty selection;
                // unlike updateDeleteEnabled, this does not check whether the comment list is
                // empty.
                deleteLink.setUsable(com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.AccountPermissions.CREATE_AND_MODIFY_COMMENT) && sheetTable.getSelectionModel().getSelection().isSelected());

            }
        });
    }

    /**
     * Called after a column flag is toggled: re-initialises the sheet with the viewer's current
     * dimensions, then updates its content.
     */
    private void refreshSheetColumns() {
        sheetSupport.initSheet(objectsViewer.getConfiguredDimensions());
        sheetSupport.updateSheet();
    }

    /**
     * Filter panel on top with the viewer filling its width; below it the comments panel with the
     * toolbar and the sheet. The sheet and the empty caption are placed in the same cell, and
     * updateVisibility shows exactly one of them.
     */
    private void buildLayout() {

        FormPanel filterPanel = new FormPanel(UIText.DE("Filter"), true);
        filterPanel.enableToggling("filterPanel");
        filterPanel.add(0, 0, objectsViewer, FormAlignment.HORIZONTAL_FILL);

        filterPanel.addColToFillIfSpaceAvailable(objectsViewer);

        FormPanel commentsPanel = new FormPanel(UIText.DE("Kommentare"), true);
        InnerFormPanel toolbarPanel = new InnerFormPanel();
        HorizontalFormFlowLayout toolbarLayout = HorizontalFormFlowLayout.createEmbeddedDefault(toolbarPanel);
        toolbarLayout.addColumn(printButton);
        toolbarLayout.addColumn(columnsButton);
        toolbarLayout.addColumn(deleteLink);

        commentsPanel.add(0, 0, toolbarPanel);
        commentsPanel.add(0, 0, emptyLabel);
        commentsPanel.add(0, 1, sheetTable, FormLayout.HORIZONTAL_FILL);
        commentsPanel.add(0, 1, emptyLabel);

        commentsPanel.addColToFillIfSpaceAvailable(sheetTable);

        FormLayout formLayout = FormLayout.createEmbeddedDefault(contentPanel);

        formLayout.add(0, 0, filterPanel, FormLayout.HORIZONTAL_FILL);
        formLayout.add(0, 1, commentsPanel, FormLayout.BOTH_FILL);

        // Column 0 and row 1 take spare space, so the comments panel grows in both directions
        // while the filter panel only widens.
        formLayout.addColumnToFillIfSpaceAvailable(0);
        formLayout.addRowToFillIfSpaceAvailable(1);

        contentPanel.setBackground(LookAndFeel.COLOR_APPLICATION_BACKGROUND_BLUE);
    }

    /**
     * Delete needs the comment permission, at least one comment in the working list and a current
     * selection.
     */
    private void updateDeleteEnabled() {
        deleteLink.setUsable(com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.AccountPermissions.CREATE_AND_MODIFY_COMMENT) && !this.comments.isEmpty() && sheetTable.getSelectionModel().getSelection().isSelected());
    }

    /**
     * Takes the collection to judge as a parameter because reloadComments passes the freshly read
     * set rather than the field.
     */
    private void updateVisibility(Collection<CommentContainer> commentContainers) {
        boolean hasComments = !commentContainers.isEmpty();
        printButton.setVisible(hasComments);
        columnsButton.setVisible(hasComments);
        deleteLink.setVisible(hasComments);
        sheetTable.setVisible(hasComments);
        emptyLabel.setVisible(!hasComments);
    }

    /**
     * Queries the server for all comments matching the viewer's configured dimensions and passes
     * them, with those dimensions, to sheetSupport. Visibility is then set from the new result;
     * delete usability is not recomputed here.
     */
    private void reloadComments() {
        DimensionsContainer selectedDimensions = this.objectsViewer.getConfiguredDimensions();

        Set<CommentContainer> comments = ShowCommentsUserAction.readAllMatchingComments(selectedDimensions, context);

        sheetSupport.updateCommentContainers(comments, selectedDimensions);
        updateVisibility(comments);
    }

    // === inner classes

    public enum ConfigurableColumn {
        LAST_MODIFIED_TIME(UIText.DE("Zeitpunkt"), "time"),
        USER(UIText.DE("Benutzer (DE:EZ)"), "user");

        private final UIText optionLabel;
        private final String key;

        ConfigurableColumn(@NotNull UIText label, String key) {
            this.key = key;
            this.optionLabel = label;
        }

        public String getKey() {
            return key;
        }

        @NotNull
        public Data getOptionName() {
            return optionLabel;
        }
    }

    /**
     * Icon-only toolbar action with no text. It opens a popup with a bold header, a separator and
     * one checkbox entry per ConfigurableColumn.
     */
    private static final class ColumnsMenuAction extends ClientUserAction {

        private final SectionSettingsModel settings;

        ColumnsMenuAction(UIContext context, SectionSettingsModel settings) {
            super(context, Text.NIL, Symbol.CONFIG_16);
            this.settings = settings;

            setTooltip(UIText.DE("Spalten einblenden"));
        }

        @Override
        protected void doExecute(ActionEvent e) {
            // The source is cast to Container so the popup can be placed at x 0 and y equal to the
            // component's height, just below it.
            Container sourceComponent = (Container) e.getSource();

            UserActionList configCommandsList = new UserActionList();

            // Both %1 placeholders take "---", so the header shows the caption framed by dashes on
            // both sides.
            UIText stripeText = UIText.textGlobal("%1 %2 %1")
                    .param("%1", Text.valueOf("---"))
                    .param("%2", UIText.DE("Spalten einblenden"))
                    .build();
            configCommandsList.addLabel(stripeText, false, LookAndFeel.FONT_STANDARD_BOLD);
            configCommandsList.addSeparator();

            for (ConfigurableColumn column : ConfigurableColumn.values()) {
                configCommandsList.add(new ConfigurableColumnAction(getUIContext(), column, this.settings));
            }

            PopupManager.showPopup(configCommandsList, sourceComponent, 0, sourceComponent.getHeight(), false);
        }
    }

    /**
     * Checkbox entry for one column. Its flag lives in the view config's section properties under
     * SECTION_KEY, not in SectionSettingsModel.
     */
    private static class ConfigurableColumnAction extends ClientUserAction {

        final ConfigurableColumn column;
        final SectionSettingsModel settings;

        ConfigurableColumnAction(UIContext context, ConfigurableColumn column, SectionSettingsModel model) {
            super(context, column.getOptionName());
            this.column = column;
            this.settings = model;
            setCheckBox(true);

            // If there is no map yet, a new one is created and stored in the view config. A
            // missing flag defaults to true, so the checkbox starts checked.
            Map<String, Object> propertiesMap = context.getAppFrameViewConfig().getSectionProperties(SECTION_KEY);

            boolean bRet;
            // retrieve the saved value
            if (propertiesMap == null) {
                propertiesMap = new HashMap<>();
                context.getAppFrameViewConfig().setSectionProperties(SECTION_KEY, propertiesMap);
                bRet = true;
            } else {
                Boolean storedValue = (Boolean) propertiesMap.get(this.column.getKey());
                bRet = storedValue != null ? storedValue : true;
            }

            // Writing the value back means doExecute always finds a Boolean for this key in the
            // same map.
            propertiesMap.put(this.column.getKey(), bRet);

            // select from config
            setSelected(bRet);
        }

        @Override
        protected void doExecute(ActionEvent e) {
            Map<String, Object> propertiesMap = getUIContext().getAppFrameViewConfig().getSectionProperties(SECTION_KEY);

            Boolean oldValue = (Boolean) propertiesMap.get(column.getKey());
            boolean newValue = !oldValue;
            propertiesMap.put(column.getKey(), newValue);

            settings.firePropertyChange(COLUMN_CONFIG_CHANGED_PROPERTY);
        }
    }

    /**
     * Print button whose popup offers printing, saving as a graphic, copying to the clipboard and
     * Excel export of the sheet.
     */
    private static final class PrintMenuAction extends ClientUserAction {

        private AbstractButton toolbarButton;
        private final SheetTable sheet;

        private PrintMenuAction(UIContext context, SheetTable sheet) {
            super(context, UIText.DE("Drucken"), Symbol.PRINT_16);
            setAccelerationType(LNKeyStroke.PRINT.getKeyCode());

            this.sheet = sheet;
        }

        /**
         * The button is kept so doExecute can anchor the popup under it, so this must be called
         * before the action runs; the dialog's constructor does that.
         */
        @Override
        public AbstractButton createToolbarButton() {
            toolbarButton = super.createToolbarButton();
            return toolbarButton;
        }

        @Override
        protected void doExecute(ActionEvent e) {
            PopupManager.showPopup(createPrintMenu(), toolbarButton, 0, toolbarButton.getHeight(), false);
        }

        /**
         * Builds a new menu and print handler on each click. Print and both graphic actions share
         * that handler, while the Excel export wraps the sheet's underlying table.
         */
        private UserActionList createPrintMenu() {
            UserActionList actionList = new UserActionList(UIText.DE("Drucken"), LNKeyStroke.PRINT);

            actionList.setSymbol(Symbol.PRINT_16);

            SheetPrintHandler printHandler = new SheetPrintHandler(sheet);

            actionList.add(new LisaUserActions.PrintUserAction(getUIContext(), printHandler, null));
            actionList.addSeparator();

            actionList.add(new LisaUserActions.SaveAsGraphicUserAction(getUIContext(), printHandler));
            actionList.add(new LisaUserActions.CopyGraphicToClipboardUserAction(getUIContext(), printHandler));

            actionList.addSeparator();
            actionList.add(new LisaUserActions.ExportToExcelUserAction(getUIContext(), new LNTableExcelExportTable(sheet.getTable(), Text.valueOf("Test"))));

            return actionList;
        }
    }

    /**
     * Print handler that prints the sheet table itself, with a header whose right part is a
     * DefaultHeaderFooterPart.
     */
    private static final class SheetPrintHandler extends AbstractScalablePrintHandler {

        private final SheetTable sheet;

        /**
         * Null until setScalablePrintProperties is called; the getter returns whatever value was
         * last set.
         */
        private ScalablePrintProperties printProperties;

        private SheetPrintHandler(SheetTable sheet) {
            this.sheet = sheet;
        }

        @Override
        public PrintableComponent getPrintableComponent() {
            return this.sheet;
        }

        @Override
        public HeaderFooter getHeader() {
            // A new header object is built on every call.
            HeaderFooter result = new HeaderFooter(true);
            result.setRightComponent(new DefaultHeaderFooterPart(1, true, true));

            return result;
        }

        @Override
        public ScalablePrintProperties getScalablePrintProperties() {
            return printProperties;
        }

        @Override
        public void setScalablePrintProperties(ScalablePrintProperties scalablePrintProperties) {
            this.printProperties = scalablePrintProperties;
        }
    }

    /**
     * Panel model used to fire the column event. set always throws UnsupportedOperationException,
     * and get only reads the values map.
     */
    private static class SectionSettingsModel extends AbstractPanelModel {

        final Map<String, Object> values = new HashMap<>();

        @Override
        public final void set(String key, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final Object get(String key) {
            return values.get(key);
        }
    }
}
