/*
 * Builds a modal OK/Cancel dialog that adds, removes or renames warehouse dimensions, or widens
 * the dimension code columns, and applies each change to both a main and a temporary database. The
 * static showDialog creates an instance. Its constructor reads the dimension list and the current
 * code length from the main connection and lays out one form whose sections four radio buttons
 * show or hide. On OK, commitAndRun runs the selected action as a ProcessLoggerTask in a process
 * logger dialog and finishes only if the task's log ends at OK. Both connections are closed on
 * that success path and on cancel. Two list editor models hold the rows shown in the form.
 */
package com.calnolio.summa.shared.etl.fsa;

import com.calnolio.lisa.connections.jdbc.JDBCConnection;
import com.calnolio.lisa.connections.jdbc.JDBCConstants;
import com.calnolio.lisa.connections.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.connections.jdbc.JDBCResultSet;
import com.calnolio.lisa.connections.jdbc.QueryContext;
import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.NaturalFormattedNumber;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.field.NaturalFormattedNumberField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorViewModelListener;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerErrorLevel;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerTask;
import com.calnolio.lisa.widgets.processlogger.ui.ProcessLoggerDialogCreator;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseVerificationException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;

import ln.base_data.constraints.VarCharDataConstraint;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.num.Float64;
import ln.base_data.num.Int32;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.Text;
import ln.base_data.text.VarChar;
import ln.ui_x.XComponent;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;

import org.jetbrains.annotations.NotNull;

/**
 * One instance serves one dialog. The inner models and tasks read its radio buttons, models,
 * connections and currentColumnLength directly, so the UI state at the moment OK is pressed
 * decides what a task writes.
 */
public class FinancialWarehouseDimensionDialogCreator {

    private static final UIText DIALOG_TITLE = UIText.DE("Dimensionen verwalten");

    /**
     * Each column has a fixed cell type, shared by both models. The editable model also passes
     * CODE_CELL_TYPE to its superclass as the master column's type.
     */
    private static final LNTableCellType CODE_CELL_TYPE =
        new LNTableCellType("fWDimensionCode");
    private static final LNTableCellType NAME_CELL_TYPE =
        new LNTableCellType("fWhouseName");
    private static final LNTableCellType DESCRIPTION_CELL_TYPE =
        new LNTableCellType("fWDescription");

    /**
     * Content of the OK/Cancel dialog. It also serves as parent for message and progress dialogs
     * and as the starting point for finding the enclosing dialog.
     */
    private final FormPanel formPanel;
    private final UIContext context;

    /* default elements */
    private final LNLabel headlineLabel =
        LNLabel.createOuterHeadline(UIText.DE("Was m\u00f6chten Sie tun?"));

    /**
     * The ButtonGroup in layoutComponents keeps these mutually exclusive. Which one is selected is
     * read by executeSelectedAction, updateVisibility and both models' getCellFormat, so it
     * decides what is shown, which cell editors are offered and which task runs.
     */
    private final LNRadioButton addRadio =
        new LNRadioButton(UIText.DE("Dimensionen hinzuf\u00fcgen"));
    private final LNRadioButton removeRadio =
        new LNRadioButton(UIText.DE("Dimensionen entfernen"));
    private final LNRadioButton editRadio =
        new LNRadioButton(UIText.DE("Name und Beschreibung bearbeiten"));
    private final LNRadioButton extendRadio =
        new LNRadioButton(UIText.DE("Dimensionsspalten vergr\u00f6\u00dfern"));

    /* state specific elements */
    private final LNLabel addLabel = LNLabel.createMenuLabel(UIText.DE("Dimensionen hinzuf\u00fcgen:"), true);
    /**
     * These captions share grid cells with each other in the form, and updateVisibility shows only
     * the ones that belong to the current mode.
     */
    private final LNLabel existingDimensionsLabel =
        LNLabel.createCaption(UIText.DE("Das CalnoLio.Financial Warehouse beinhaltet zurzeit die folgenden Dimensionen:"));
    private final LNLabel newDimensionsLabel =
        LNLabel.createCaption(UIText.DE("Folgende Dimensionen sollen dem CalnoLio.Financial Warehouse hinzugef\u00fcgt werden:"));
    private final LNLabel noteLabel =
        LNLabel.createText(UIText.DE("Bitte beachten Sie, dass diese Aktion bei gro\u00dfen Datenbanken einige Minuten in Anspruch nehmen kann."));
    private final LNLabel removeLabel = LNLabel.createMenuLabel(UIText.DE("Dimensionen entfernen:"), true);
    private final LNLabel dimensionsToRemoveLabel =
        LNLabel.createCaption(UIText.DE("Folgende Dimensionen sollen aus dem CalnoLio.Financial Warehouse entfernt werden:"));
    private final LNLabel editLabel = LNLabel.createMenuLabel(UIText.DE("Name und Beschreibung bearbeiten:"), true);
    private final LNLabel extendLabel =
        LNLabel.createMenuLabel(UIText.DE("Dimensionsspalten vergr\u00f6\u00dfern:"), true);

    /**
     * typeSelector edits the code cell of a new row in add mode and offers getDimensionTypes.
     * existingDimensionSelector edits the code cell in remove mode and offers the dimensions
     * already in the warehouse.
     */
    private final ListSelectionField typeSelector = new ListSelectionField();
    private final ListSelectionField existingDimensionSelector =
        new ListSelectionField();

    /**
     * Every write task applies the same change through both connections, main first, except the
     * column extension, which starts with the temporary database. closeConnections closes both, so
     * the dialog owns them once showDialog is called.
     */
    private final JDBCDatabaseConfig mainDatabaseConfig;
    private final JDBCConnection mainConnection;

    private final JDBCDatabaseConfig tempDatabaseConfig;
    private final JDBCConnection tempConnection;

    /**
     * Rows the user types or picks. AddDimensionsTask and RemoveDimensionsTask both read this
     * list, and updateVisibility clears it when switching to add or remove mode.
     */
    private final EditableDimensionModel addedDimensionsModel =
        new EditableDimensionModel();
    private final ListEditor addedDimensionsEditor =
        new ListEditor(addedDimensionsModel);
    /**
     * Mirrors the dimensions stored in the main database. EditDimensionsTask writes every one of
     * its rows back.
     */
    private final ReadOnlyDimensionModel existingDimensionsModel =
        new ReadOnlyDimensionModel();
    /**
     * Created without a model. configureListEditors assigns existingDimensionsModel to it.
     */
    private final ListEditor existingDimensionsEditor = new ListEditor();

    private final InnerFormPanel columnLengthPanel = new InnerFormPanel();
    /**
     * Not final because loadColumnLength creates it. It must exist before layoutComponents places
     * it in columnLengthPanel.
     */
    private NaturalFormattedNumberField columnLengthField;
    /**
     * Read once at construction and left at 0 if that read fails. It is the VARCHAR length used by
     * the add, remove and edit tasks and the lower bound a new length must exceed.
     */
    private int currentColumnLength;

    /**
     * owner must not be null, because getXWindowOrNull is called on it. The dialog hands each
     * callback a continuation; commitAndRun runs it only after a successful action, while
     * closeAndRun always runs it.
     */
    public static void showDialog(XComponent owner, UIContext context, JDBCDatabaseConfig mainDatabaseConfig, JDBCConnection mainConnection, JDBCDatabaseConfig tempDatabaseConfig,
                                  JDBCConnection tempConnection) {

        FinancialWarehouseDimensionDialogCreator dialogCreator =
            new FinancialWarehouseDimensionDialogCreator(context, mainDatabaseConfig, mainConnection, tempDatabaseConfig, tempConnection);

        DialogBuilder.forOKCancel(context)
            .owner(owner.getXWindowOrNull())
            .content(dialogCreator.formPanel)
            .onCommit(dialogCreator::commitAndRun)
            .onCancel(dialogCreator::closeAndRun)
            .title(DIALOG_TITLE)
            .create()
            .show();
    }

    /**
     * The panel is handed to the dialog builder only after this constructor returns, so database
     * errors raised by initialize happen before any dialog encloses formPanel.
     */
    private FinancialWarehouseDimensionDialogCreator(UIContext context, JDBCDatabaseConfig mainDatabaseConfig, JDBCConnection mainConnection, JDBCDatabaseConfig tempDatabaseConfig,
                                                     JDBCConnection tempConnection) {
        this.formPanel = new FormPanel(true);
        this.context = context;

        this.mainDatabaseConfig = mainDatabaseConfig;
        this.mainConnection = mainConnection;

        this.tempDatabaseConfig = tempDatabaseConfig;
        this.tempConnection = tempConnection;

        initialize();
    }

    /**
     * Cancel always closes both connections before continuing, so the instance cannot run another
     * action afterwards.
     */
    private void closeAndRun(Runnable continuation) {
        releaseResources();

        continuation.run();
    }

    /**
     * When the action fails or the length check rejects the input, the continuation is skipped.
     * The dialog then stays open with its connections still open, and the user can correct the
     * input and press OK again.
     */
    private void commitAndRun(Runnable continuation) {
        if (executeSelectedAction()) {
            continuation.run();
        }
    }

    /**
     * @return <code>true</code> if the selected action was executed
     * successfully, <code>false</code> otherwise
     */
    private boolean executeSelectedAction() {
        // determine action to execute
        if (addRadio.isSelected()) {
            // Every branch follows the same pattern: build the task, hand it to startAndShow, then
            // read the task's error level. Only ProcessLoggerErrorLevel.OK counts as success. Any
            // other level, for example after logError, returns false and keeps the connections.
            AddDimensionsTask addTask = new AddDimensionsTask();

            ProcessLoggerDialogCreator.startAndShow(formPanel, context, UIText.DE("Dimensionen hinzuf\u00fcgen"), addTask, "INFO.LN_FWH", false,
                UIText.DE("Dimensionen hinzuf\u00fcgen"));

            if (addTask.getProcessLogElement().getErrorLevel() == ProcessLoggerErrorLevel.OK) {
                releaseResources();

                return true;
            }
        } else if (removeRadio.isSelected()) {
            RemoveDimensionsTask removeTask = new RemoveDimensionsTask();

            ProcessLoggerDialogCreator.startAndShow(formPanel, context, UIText.DE("Dimensionen entfernen"), removeTask, "INFO.LN_FWH", false,
                UIText.DE("Dimensionen entfernen"));

            if (removeTask.getProcessLogElement().getErrorLevel() == ProcessLoggerErrorLevel.OK) {
                releaseResources();

                return true;
            }
        } else if (editRadio.isSelected()) {
            EditDimensionsTask editTask = new EditDimensionsTask();

            ProcessLoggerDialogCreator.startAndShow(formPanel, context, UIText.DE("Dimensionen bearbeiten"), editTask, "INFO.LN_FWH", false,
                UIText.DE("Dimensionen bearbeiten"));

            if (editTask.getProcessLogElement().getErrorLevel() == ProcessLoggerErrorLevel.OK) {
                releaseResources();

                return true;
            }
        } else if (extendRadio.isSelected()) {
            // The new length must be strictly greater. With a current length of 20, entering 20
            // shows the message below and returns false, while entering 30 runs the task.
            if (((Number) columnLengthField.getValue()).intValue() > currentColumnLength) {
                ExtendColumnLengthTask extendTask = new ExtendColumnLengthTask();

                ProcessLoggerDialogCreator.startAndShow(formPanel, context, UIText.DE("Dimensionsspalten vergr\u00f6\u00dfern"), extendTask, "INFO.LN_FWH", false,
                    UIText.DE("Dimensionsspalten vergr\u00f6\u00dfern"));

                if (extendTask.getProcessLogElement().getErrorLevel() == ProcessLoggerErrorLevel.OK) {
                    releaseResources();

                    return true;
                }
            } else {
                // No task runs in this case, so nothing in either database changes.
                LNOptionPane.showErrorMessage(formPanel, UIText.DE("Dimensionsspalten vergr\u00f6\u00dfern"), UIText.DE("Bitte geben Sie eine neue Spaltenl\u00e4nge an, die gr\u00f6\u00dfer" +
                    " ist als die aktuelle Spaltenl\u00e4nge."));
            }
        }

        // Reached after a failed task or a rejected length, which keeps the dialog open.
        return false;
    }

    /**
     * Called from every successful branch and from closeAndRun. Its only work is closing both
     * connections.
     */
    private void releaseResources() {
        closeConnections();
    }

    /**
     * Order matters. loadColumnLength must create columnLengthField before layoutComponents adds
     * it. loadDimensions fills existingDimensionsModel before its list feeds
     * existingDimensionSelector. updateVisibility comes last because layout leaves every
     * overlapping component visible.
     */
    private void initialize() {
        loadDimensions();
        loadColumnLength();

        layoutComponents();

        // assign models to listSelectionFields
        @SuppressWarnings("unchecked") final DefaultLNComboBoxModel<DimensionContainer> typesModel =
            new DefaultLNComboBoxModel<>(getDimensionTypes());
        // The add-mode selector offers the fixed type list from getDimensionTypes.
        typeSelector.setModel(typesModel);

        @SuppressWarnings("unchecked") final DefaultLNComboBoxModel<DimensionContainer> existingDimensionsComboBoxModel =
            new DefaultLNComboBoxModel<>(existingDimensionsModel.getList());
        // The combo box model is given the same list object that replaceRows later clears and
        // refills.
        existingDimensionSelector.setModel(existingDimensionsComboBoxModel);

        configureListEditors();
        updateVisibility();
    }

    /**
     * Several components share grid cells: four headline labels in row 1, two captions in row 4,
     * and the editor panel and the column length panel in row 5. Only updateVisibility keeps this
     * readable by hiding all but one per cell.
     */
    private void layoutComponents() {
        addLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        removeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        editLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

        // Makes the four radio buttons mutually exclusive.
        ButtonGroup radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(addRadio);
        radioButtonGroup.add(removeRadio);
        radioButtonGroup.add(editRadio);
        radioButtonGroup.add(extendRadio);
        // Selected before any listener is attached below, so this default triggers no
        // updateVisibility. initialize calls it explicitly instead.
        addRadio.setSelected(true);

        // Any selection change on a radio button refreshes the visible sections, which also
        // reloads dimensions from the database.
        addRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection",
            e -> updateVisibility());
        removeRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection",
            e -> updateVisibility());
        editRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection",
            e -> updateVisibility());
        extendRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection",
            e -> updateVisibility());

        // setting up the radio buttons (state specific buttons)
        final InnerFormPanel optionsPanel = new InnerFormPanel();
        final FormLayout optionsPanelLayout =
            FormLayout.createEmbeddedDefault(optionsPanel);

        // Headline in column 0, row 0; the four choices stacked in column 1, rows 0 to 3.
        optionsPanelLayout.add(0, 0, headlineLabel, FormPanel.LABEL_WEST);
        optionsPanelLayout.add(1, 0, addRadio);
        optionsPanelLayout.add(1, 1, removeRadio);
        optionsPanelLayout.add(1, 2, editRadio);
        optionsPanelLayout.add(1, 3, extendRadio);

        InnerFormPanel dimensionExtendPanel = new InnerFormPanel();
        final FormLayout dimensionExtendPanelLayout =
            FormLayout.createEmbeddedDefault(dimensionExtendPanel);

        // The added-dimensions editor sits in its own panel so it can fill both directions inside
        // row 5 of the form.
        dimensionExtendPanelLayout.add(0, 0, addedDimensionsEditor, FormLayout.BOTH_FILL);

        final FormLayout columnLengthPanelLayout =
            FormLayout.createEmbeddedDefault(columnLengthPanel);

        // Two columns: captions on the left, values on the right. The final note spans both
        // columns in row 2.
        columnLengthPanelLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Aktuelle Spaltenl\u00e4nge:")), FormAlignment.LABEL_WEST);
        // Fixed text built from the length read at construction. It does not change while the
        // dialog is open.
        columnLengthPanelLayout.add(1, 0, LNLabel.createText(Int32.valueOf(currentColumnLength)));
        columnLengthPanelLayout.add(0, 1, LNLabel.createCaption(UIText.DE("Neue Spaltenl\u00e4nge:")), FormAlignment.LABEL_WEST);
        // Entry field whose lower bound is the current length, as set up in loadColumnLength.
        columnLengthPanelLayout.add(1, 1, columnLengthField);
        columnLengthPanelLayout.add(0, 2, 2, 1, LNLabel.createText(UIText.DE("Bitte beachten Sie, dass die neue Spaltenl\u00e4nge nicht kleiner sein darf als die aktuelle" +
            " Spaltenl\u00e4nge.")));

        // setup main form positions
        formPanel.add(0, 0, 2, 1, optionsPanel, FormPanel.HORIZONTAL_FILL);

        // All four mode headlines occupy the same cell, and updateVisibility leaves exactly one of
        // them visible.
        formPanel.add(0, 1, 2, 1, addLabel, FormPanel.HORIZONTAL_FILL);
        formPanel.add(0, 1, 2, 1, removeLabel,
            FormPanel.HORIZONTAL_FILL);
        formPanel.add(0, 1, 2, 1, editLabel,
            FormPanel.HORIZONTAL_FILL);
        formPanel.add(0, 1, 2, 1, extendLabel, FormPanel.HORIZONTAL_FILL);

        // Rows 2 and 3 hold the list of existing dimensions, shown in add, remove and edit modes.
        formPanel.add(0, 2, 2, 1, existingDimensionsLabel, FormPanel.HORIZONTAL_FILL);
        formPanel.add(0, 3, 2, 1, existingDimensionsEditor, FormPanel.HORIZONTAL_FILL);

        // Row 4 holds either the "to add" or the "to remove" caption, depending on the mode.
        formPanel.add(0, 4, 2, 1, newDimensionsLabel,
            FormPanel.HORIZONTAL_FILL);
        formPanel.add(0, 4, 2, 1, dimensionsToRemoveLabel,
            FormPanel.HORIZONTAL_FILL);
        // Row 5 holds either the row editor panel or the column length panel.
        formPanel.add(0, 5, 2, 1, dimensionExtendPanel, FormPanel.HORIZONTAL_FILL);
        formPanel.add(0, 5, 2, 1, columnLengthPanel, FormPanel.HORIZONTAL_FILL);
        formPanel.add(0, 6, 2, 1, noteLabel,
            FormPanel.HORIZONTAL_FILL);

        // setup resize attributes
        formPanel.addColToFillIfSpaceAvailable(0);
        // Marks the existing-dimensions editor's row as the one that yields space when the form
        // gets too small.
        formPanel.setRowToCrunchIfNecessary(existingDimensionsEditor, 100);

        // Extra spacing above the mode headline and above the new-dimensions caption. It is set on
        // those labels only, not on the other labels sharing their cells.
        formPanel.setVerticalGapBefore(addLabel, FormGap.GAP_BETWEEN_ROWS);
        formPanel.setVerticalGapBefore(newDimensionsLabel, FormGap.GAP_BETWEEN_ROWS);
    }

    /**
     * The existing list can only change through replaceRows and setValue, because add, remove and
     * move are switched off here.
     */
    private void configureListEditors() {
        // existingDimensionsEditor
        this.existingDimensionsEditor.setAddAndRemoveAvailable(false);
        this.existingDimensionsEditor.setModel(existingDimensionsModel);
        this.existingDimensionsEditor.setMoveAvailable(false);

        // Repacks the enclosing window whenever an editor's view model changes, so the dialog
        // grows as rows are added. The isShowing check skips the construction phase, and
        // ofNullable covers a panel without a window.
        final ListEditorViewModelListener viewModelListener = () -> {
            if (formPanel.isShowing()) {
                Optional.ofNullable(formPanel.getXWindowOrNull()).ifPresent(XWindow::pack);
            }
        };


        existingDimensionsEditor.addListViewModelEditorListener(viewModelListener);

        // added-dimensions editor
        this.addedDimensionsEditor.setModel(addedDimensionsModel);
        // The same listener is shared, so either editor's changes resize the dialog.
        addedDimensionsEditor.addListViewModelEditorListener(viewModelListener);
    }

    /**
     * Reloads from the database on every call. For example, name edits typed in edit mode are
     * discarded when the user switches to extend mode and back, since replaceRows overwrites them
     * with stored values.
     */
    private void updateVisibility() {
        // load all dimensions again from db
        loadDimensions();

        // Add mode shows the existing list, the editor for new rows and the duration note. Old
        // input rows are cleared so nothing leaks in from another mode.
        if (addRadio.isSelected()) {
            addLabel.setVisible(true);
            removeLabel.setVisible(false);
            existingDimensionsLabel.setVisible(true);
            editLabel.setVisible(false);
            extendLabel.setVisible(false);
            existingDimensionsEditor.setVisible(true);
            columnLengthPanel.setVisible(false);
            newDimensionsLabel.setVisible(true);
            dimensionsToRemoveLabel.setVisible(false);
            noteLabel.setVisible(true);

            addedDimensionsModel.clearRows();
            addedDimensionsEditor.setVisible(true);
        } else if (removeRadio.isSelected()) {
            // Remove mode reuses the added-dimensions editor. Its getCellFormat switches the code
            // cell to existingDimensionSelector, so the rows entered here name dimensions to drop.
            addLabel.setVisible(false);
            removeLabel.setVisible(true);
            existingDimensionsLabel.setVisible(true);
            editLabel.setVisible(false);
            extendLabel.setVisible(false);
            existingDimensionsEditor.setVisible(true);
            columnLengthPanel.setVisible(false);
            newDimensionsLabel.setVisible(false);
            dimensionsToRemoveLabel.setVisible(true);
            noteLabel.setVisible(true);

            addedDimensionsModel.clearRows();
            addedDimensionsEditor.setVisible(true);
        } else if (editRadio.isSelected()) {
            // Edit mode shows only the existing list, whose name and description cells become
            // editable. addedDimensionsModel is not cleared here; its editor is only hidden.
            addLabel.setVisible(false);
            removeLabel.setVisible(false);
            existingDimensionsLabel.setVisible(false);
            editLabel.setVisible(true);
            extendLabel.setVisible(false);
            existingDimensionsEditor.setVisible(true);
            columnLengthPanel.setVisible(false);
            newDimensionsLabel.setVisible(false);
            dimensionsToRemoveLabel.setVisible(false);
            noteLabel.setVisible(false);

            addedDimensionsEditor.setVisible(false);
        } else if (extendRadio.isSelected()) {
            // Extend mode hides both list editors and shows only the column length inputs.
            addLabel.setVisible(false);
            removeLabel.setVisible(false);
            existingDimensionsLabel.setVisible(false);
            editLabel.setVisible(false);
            extendLabel.setVisible(true);
            existingDimensionsEditor.setVisible(false);
            columnLengthPanel.setVisible(true);
            newDimensionsLabel.setVisible(false);
            dimensionsToRemoveLabel.setVisible(false);
            noteLabel.setVisible(false);

            addedDimensionsEditor.setVisible(false);
        }
    }

    /**
     * Runs once from initialize and again on every updateVisibility, so the existing list always
     * reflects the main database when a mode is entered.
     */
    private void loadDimensions() {
        // read dimensions from database
        try {
            // replaceRows refills the model in place. On a database error, the message is shown
            // and the enclosing OK/Cancel dialog is cancelled, if it exists yet.
            existingDimensionsModel.replaceRows(FinancialWarehouseDatabaseBridge.getDimensions(mainConnection));
        } catch (SQLException ex) {
            LNExceptionDialogCreator.newDialog(context)
                .withTitle(UIText.DE("Fehler beim Verbinden mit dem Calnolio.Financial Warehouse"))
                .withMessage(LNException.getMessageDataFrom(ex)).withThrowable(ex).show();
            cancelDialogIfPresent();
        }
    }

    /**
     * The cast expects the OK/Cancel dialog built in showDialog. A null ancestor, as during
     * construction, leaves nothing to cancel.
     */
    private void cancelDialogIfPresent() {
        final XOKCancelDialog dialog = (XOKCancelDialog) LNSwingUtilities.getXDialogAncestor(formPanel);
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * The length comes from the main database only. The field accepts values from the current
     * length up to 255.
     */
    private void loadColumnLength() {
        try {
            // If this call throws, currentColumnLength keeps its default 0.
            currentColumnLength = FinancialWarehouseDatabaseBridge.getDimensionCodeLength(ProcessLogger.EMPTY, mainConnection, false);
            columnLengthField = new NaturalFormattedNumberField(new NaturalFormattedNumber(currentColumnLength, true), currentColumnLength, 255.0);
        } catch (FinancialWarehouseVerificationException | UserAbortedException e) {
            LNExceptionDialogCreator.newDialog(context)
                .withTitle(UIText.DE("Fehler beim Verbinden mit dem Calnolio.Financial Warehouse"))
                .withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
            // Fallback field, so layout still works after an error. After a failed read it starts
            // at 0 with a lower bound of 0.
            columnLengthField = new NaturalFormattedNumberField(new NaturalFormattedNumber(currentColumnLength, true), currentColumnLength, 255.0);
            cancelDialogIfPresent();
        }
    }


    /**
     * Package-visible fixed list offered by typeSelector in add mode. Each entry pairs a code with
     * display text localized through DisplayDataFormatContextManager. The first entry instead
     * carries the localized "benutzerdefiniert" text framed by dashes as its first argument and
     * null as its second. Arrays.asList gives a fixed-size list.
     */
    static List<DimensionContainer> getDimensionTypes() {
        return Arrays.asList(new DimensionContainer("--- " + DisplayDataFormatContextManager.toDisplayString(UIText.DE("benutzerdefiniert")) + " ---",
                null),
            new DimensionContainer("GLAccount",
                DisplayDataFormatContextManager.toDisplayString(UIText.DE("Sachkonto"))),
            new DimensionContainer("GroupAccount",
                DisplayDataFormatContextManager.toDisplayString(UIText.DE("Konzernkonto"))),
            new DimensionContainer("SubLedgerAccount",
                DisplayDataFormatContextManager.toDisplayString(UIText.DE("Unterkonto vom Sachkonto (z. B. Debitor, Kreditor oder Anlage)"))),
            new DimensionContainer("CostCenter",
                DisplayDataFormatContextManager.toDisplayString(UIText.DE("Kostenstelle"))),
            new DimensionContainer("FunctionArea",
                DisplayDataFormatContextManager.toDisplayString(UIText.DE("Funktionsbereich"))),
            new DimensionContainer("LegalEntityPartner",
                DisplayDataFormatContextManager.toDisplayString(UIText.DE("Partner"))),
            new DimensionContainer("TransactionType",
                DisplayDataFormatContextManager.toDisplayString(UIText.DE("Bewegungsart f\u00fcr Spiegel"))),
            new DimensionContainer("BusinessUnit",
                DisplayDataFormatContextManager.toDisplayString(UIText.DE("Gesch\u00e4ftseinheit"))),
            new DimensionContainer("CostElement",
                DisplayDataFormatContextManager.toDisplayString(UIText.DE("Kosten- bzw. Erl\u00f6sart (Kostenrechnung)"))),
            new DimensionContainer("CostUnit",
                DisplayDataFormatContextManager.toDisplayString(UIText.DE("Kostentr\u00e4ger"))),
            new DimensionContainer("Order",
                DisplayDataFormatContextManager.toDisplayString(UIText.DE("Auftrag"))),
            new DimensionContainer("OrganisationUnit",
                DisplayDataFormatContextManager.toDisplayString(UIText.DE("Organisationseinheit"))),
            new DimensionContainer("Project",
                DisplayDataFormatContextManager.toDisplayString(UIText.DE("Projekt"))),
            new DimensionContainer("StatisticAccount",
                DisplayDataFormatContextManager.toDisplayString(UIText.DE("Statistisches Konto")))
        );
    }


    /**
     * Closes main, then temp.
     */
    private void closeConnections() {
        mainConnection.close();
        tempConnection.close();
    }

    /**
     * Only valid while formPanel is inside a dialog, since the ancestor is used without a check.
     */
    public XWindow getOwner() {
        return LNSwingUtilities.getXDialogAncestor(formPanel).getOwner();
    }

    /**
     * Model of the added-dimensions editor, with columns code, name and description. It stores
     * copies of picked containers, so editing a row never changes a getDimensionTypes entry or an
     * existing-dimension object. Editors and editability follow the selected radio button.
     */
    private final class EditableDimensionModel extends AbstractListEditorModel<DimensionContainer> {

        private final List<DimensionContainer> addedDimensions = new ArrayList<>();

        /**
         * Each format is cloned from the same factory base so it can carry its own cell editor.
         * readOnlyFormat gets no editor.
         */
        private final LNCellFormat readOnlyFormat =
            LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        private final LNCellFormat editableFormat =
            LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        private final LNCellFormat newRowFormat =
            LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        private final LNCellFormat removeFormat =
            LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

        private EditableDimensionModel() {
            super(0, 3, CODE_CELL_TYPE);

            // Free text for typed codes and for name and description. The two selectors are used
            // for code cells in add and remove mode.
            editableFormat.setCellEditor(new StringField());
            newRowFormat.setCellEditor(typeSelector);
            removeFormat.setCellEditor(existingDimensionSelector);
        }

        @Override
        protected List<DimensionContainer> getList() {
            return addedDimensions;
        }

        /**
         * Compares codes only against rows already in this model, not against dimensions stored in
         * the warehouse. Picking CostCenter twice is refused on the second attempt. A
         * DimensionContainer contributes its code, and any other value is cast to String.
         */
        @Override
        public boolean isMasterColumnValueInsertable(Object value) {
            String code = (value instanceof DimensionContainer) ?
                ((DimensionContainer) value).getCode() : (String) value;

            for (DimensionContainer dimension : getList()) {
                if (dimension.getCode().equals(code)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * A picked container is copied. A typed string becomes an empty container holding that
         * code. This method applies no 20-character check, unlike setValue.
         */
        @Override
        public void insertRow(int rowPosition, Object value) {
            final DimensionContainer container;

            if (value instanceof DimensionContainer) {
                container = new DimensionContainer((DimensionContainer) value);
            } else {
                container = new DimensionContainer();
                container.setCode((String) value);
            }

            getList().add(rowPosition, container);
            fireModelChanged();
        }

        /**
         * Column 0 is the code, column 1 the name and column 2 the description. Any other index
         * throws.
         */
        @Override
        public Object getValue(int row, int col) {
            final DimensionContainer container = getList().get(row);

            switch (col) {
                case 0:
                    return container.getCode();
                case 1:
                    return container.getName();
                case 2:
                    return container.getDescription();
                default:
                    throw new IllegalArgumentException("snh: invalid column-index!");
            }
        }

        @Override
        public void setValue(int row, int col, Object value) {
            final DimensionContainer container = getList().get(row);

            switch (col) {
                case 0:
                    // A null code is ignored. A picked container replaces the row as a copy, like
                    // in insertRow. A typed code longer than 20 characters is
                    // dropped without notice, whatever the current column length is.
                    if (value == null) {
                        break;
                    }
                    if (value instanceof DimensionContainer) {
                        getList().set(row, new DimensionContainer((DimensionContainer) value));
                    } else {
                        if (((String) value).length() <= 20) {
                            container.setCode((String) value);
                        }
                    }
                    break;
                case 1:
                    container.setName((String) value);
                    break;
                case 2:
                    container.setDescription((String) value);
                    break;
                default:
                    throw new IllegalArgumentException("snh: invalid column-Index!");
            }

            // Fires even when a null or over-long code was ignored.
            fireModelChanged();
        }

        /**
         * Code cell: in add mode an empty code opens typeSelector; in remove mode every row uses
         * existingDimensionSelector; otherwise free text. For example, an add-mode row already
         * holding "Project" edits as text. Name and description are editable only in add mode.
         */
        @Override
        public LNCellFormat getCellFormat(int row, int col) {
            switch (col) {
                case 0:
                    String value = (String) getValue(row, col);

                    if (addRadio.isSelected() && (value == null || value.equals(""))) {
                        return newRowFormat;
                    } else if (removeRadio.isSelected()) {
                        return removeFormat;
                    } else {
                        return editableFormat;
                    }
                case 1:
                case 2:
                    if (addRadio.isSelected()) {
                        return editableFormat;
                    }
                    return readOnlyFormat;
                default:
                    throw new IllegalArgumentException("snh: invalid column-index!");
            }
        }

        /**
         * The trailing empty row's code cell follows the same mode choice as the code cells in
         * getCellFormat.
         */
        @Override
        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            if (addRadio.isSelected()) {
                return newRowFormat;
            } else if (removeRadio.isSelected()) {
                return removeFormat;
            } else {
                return editableFormat;
            }
        }

        /**
         * Same fixed per-column types as the read-only model.
         */
        @Override
        public LNTableCellType getCellType(int row, int col) {
            switch (col) {
                case 0:
                    return CODE_CELL_TYPE;
                case 1:
                    return NAME_CELL_TYPE;
                case 2:
                    return DESCRIPTION_CELL_TYPE;

                default:
                    throw new IllegalArgumentException("snh: invalid column-index!");
            }
        }

        @Override
        @NotNull
        public UIText getColumnLabel(int col, int colIdx) {
            switch (col) {
                case 0:
                    return UIText.DE("DimensionCode");
                case 1:
                    return UIText.DE("Name");
                case 2:
                    return UIText.DE("Beschreibung");
                default:
                    throw new IllegalArgumentException("snh: invalid column-index!");
            }
        }

        /**
         * Empties the input rows and refreshes the editor. Used on every switch to add or remove
         * mode.
         */
        private void clearRows() {
            getList().clear();
            fireModelChanged();
        }
    }

    /**
     * Model of the existing-dimensions editor. Rows come only from replaceRows. Codes are never
     * editable, and name and description gain an editor only in edit mode. setValue on column 0
     * stores a given container as is, without copying.
     */
    private final class ReadOnlyDimensionModel extends AbstractListEditorModel<DimensionContainer> {

        /**
         * Never reassigned. replaceRows refills it in place, so the list object stays the same.
         */
        private List<DimensionContainer> existingDimensions = new ArrayList<>();

        private final LNCellFormat readOnlyFormat =
            LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        private final LNCellFormat editableFormat =
            LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        /**
         * One editor instance serves both the name and the description column.
         */
        private final StringField nameEditor = new StringField();

        private ReadOnlyDimensionModel() {
            // Declares this model's master column type as not supporting copy and paste.
            super(0, 3, LNTableCellType.NO_COPY_PASTE_SUPPORTED);
        }

        @Override
        protected List<DimensionContainer> getList() {
            return existingDimensions;
        }

        /**
         * Same duplicate-code rule as the editable model, applied to this model's rows.
         */
        @Override
        public boolean isMasterColumnValueInsertable(Object value) {
            String code = (value instanceof DimensionContainer) ?
                ((DimensionContainer) value).getCode() : (String) value;

            for (DimensionContainer dimension : getList()) {
                if (dimension.getCode().equals(code)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Together with setAddAndRemoveAvailable(false), this keeps rows from leaving except
         * through replaceRows.
         */
        @Override
        public boolean isRowRemovable(int row) {
            return false;
        }

        /**
         * Inserts are switched off in configureListEditors, so this path is never offered.
         */
        @Override
        public void insertRow(int rowPosition, Object value) {
            throw new UnsupportedOperationException("snh: no insert-row-operation supported!");
        }

        @Override public Object getValue(int row, int col) {
            final DimensionContainer container = getList().get(row);

            switch (col) {
                case 0:
                    return container.getCode();
                case 1:
                    return container.getName();
                case 2:
                    return container.getDescription();
                default:
                    throw new IllegalArgumentException("snh: invalid column-index!");
            }
        }

        @Override
        public void setValue(int row, int col, Object value) {
            final DimensionContainer container = getList().get(row);

            switch (col) {
                case 0:
                    if (value == null) {
                        break;
                    }
                    if (value instanceof DimensionContainer) {
                        // Stores the given object itself, so later edits to it also change this
                        // row.
                        getList().set(row, (DimensionContainer) value);
                    } else {
                        if (((String) value).length() <= 20) {
                            container.setCode((String) value);
                        }
                    }
                    break;
                case 1:
                    container.setName((String) value);
                    break;
                case 2:
                    container.setDescription((String) value);
                    break;
                default:
                    throw new IllegalArgumentException("snh: invalid column-Index!");
            }

            fireModelChanged();
        }

        /**
         * The shared editableFormat gets its editor set on every call, so a mode switch takes
         * effect on the next format lookup without rebuilding formats.
         */
        @Override public LNCellFormat getCellFormat(int row, int col) {
            // name and description are only editable in edit mode
            if (editRadio.isSelected()) {
                editableFormat.setCellEditor(nameEditor);
            } else {
                editableFormat.setCellEditor(null);
            }

            switch (col) {
                case 0:
                    return readOnlyFormat;
                case 1:
                case 2:
                    return editableFormat;
                default:
                    throw new IllegalArgumentException("snh: invalid-column-index!");
            }
        }

        /**
         * No empty trailing row exists because adding is disabled.
         */
        @Override
        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            throw new UnsupportedOperationException("snh: no insert-row-operation supported!");
        }

        @Override
        public LNTableCellType getCellType(int row, int col) {
            switch (col) {
                case 0:
                    return CODE_CELL_TYPE;
                case 1:
                    return NAME_CELL_TYPE;
                case 2:
                    return DESCRIPTION_CELL_TYPE;
                default:
                    throw new IllegalArgumentException("snh: invalid column-index!");
            }
        }

        @Override
        @NotNull
        public UIText getColumnLabel(int col, int colIdx) {
            switch (col) {
                case 0:
                    return UIText.DE("DimensionCode");
                case 1:
                    return UIText.DE("Name");
                case 2:
                    return UIText.DE("Beschreibung");
                default:
                    throw new IllegalArgumentException("snh: invalid column-index!");
            }
        }

        /**
         * Refills the same list object, then notifies listeners once for the whole list.
         */
        private void replaceRows(List<DimensionContainer> rows) {
            existingDimensions.clear();
            existingDimensions.addAll(rows);
            fireModelChanged();
        }
    }

    /**
     * Runs in the process logger dialog. For each filled row it registers the dimension and adds a
     * column to three fact tables, in main, then temp. The try surrounds the whole loop. If the
     * third of five dimensions fails, the first two stay applied and the last two are skipped. A
     * UserAbortedException propagates.
     */
    private class AddDimensionsTask extends ProcessLoggerTask {

        @Override
        public void execute() throws UserAbortedException {
            try {
                // Column type VARCHAR of the length read at construction, so new columns match the
                // existing dimension columns.
                final UserDefinedDataType<VarChar> type =
                    UserDefinedDataType.valueOf(VarChar.TYPE, new VarCharDataConstraint(currentColumnLength, false));

                for (final DimensionContainer container : addedDimensionsModel.getList()) {
                    // Skips blank rows, such as input rows whose code was never set.
                    if (container.isEmpty() || container.getCode() == null || container.getCode().equals("")) {
                        continue;
                    }

                    // One child logger per dimension groups its main and temp steps. safeValueOf
                    // is used for the code.
                    ProcessLogger dimensionLogger = logProcess(UIText.textDE("Dimension '%1'").param("%1", Text.safeValueOf(container.getCode())).build());

                    final ProcessLogger mainLogger = dimensionLogger.logProcess(Text.valueOf("CalnoLio.Financial Warehouse"));
                    // The dimension record is written before the fact table columns that use it.
                    FinancialWarehouseDatabaseBridge.updateDimension(mainLogger, mainConnection, container, type, currentColumnLength);
                    FinancialWarehouseDatabaseBridge.addDimensionColumn(mainLogger, mainConnection, "FinancialPostingLine", container.getCode(), type);
                    FinancialWarehouseDatabaseBridge.addDimensionColumn(mainLogger, mainConnection, "OpeningBalance", container.getCode(), type);
                    FinancialWarehouseDatabaseBridge.addDimensionColumn(mainLogger, mainConnection, "StatisticValue", container.getCode(), type);

                    // The temp database gets the same four steps after the main database.
                    final ProcessLogger tempLogger = dimensionLogger.logProcess(FWHConstants.NAME_FWH_TEMP);
                    FinancialWarehouseDatabaseBridge.updateDimension(tempLogger, tempConnection, container, type, currentColumnLength);
                    FinancialWarehouseDatabaseBridge.addDimensionColumn(tempLogger, tempConnection, "FinancialPostingLine", container.getCode(), type);
                    FinancialWarehouseDatabaseBridge.addDimensionColumn(tempLogger, tempConnection, "OpeningBalance", container.getCode(), type);
                    FinancialWarehouseDatabaseBridge.addDimensionColumn(tempLogger, tempConnection, "StatisticValue", container.getCode(), type);
                }
            } catch (SQLException | IllegalStateException e) {
                logError(e);
            }
        }
    }

    /**
     * Drops the dimensions named in the input rows, normally picked with existingDimensionSelector
     * in remove mode. Unlike the add and edit tasks, it catches only SQLException.
     */
    private class RemoveDimensionsTask extends ProcessLoggerTask {

        @Override
        public void execute() throws UserAbortedException {
            try {
                final UserDefinedDataType<VarChar> type =
                    UserDefinedDataType.valueOf(VarChar.TYPE, new VarCharDataConstraint(currentColumnLength, false));

                // Same loop and blank-row rule as the add task, but with the order reversed:
                // columns are dropped first, then the dimension record.
                for (final DimensionContainer container : addedDimensionsModel.getList()) {
                    if (container.isEmpty() || container.getCode() == null || container.getCode().equals("")) {
                        continue;
                    }

                    ProcessLogger dimensionLogger = logProcess(
                        UIText.textDE("Dimension '%1'")
                            .param("%1", Text.safeValueOf(container.getCode()))
                            .build());

                    final ProcessLogger mainLogger = dimensionLogger.logProcess(Text.valueOf("CalnoLio.Financial Warehouse"));
                    FinancialWarehouseDatabaseBridge.removeDimensionColumn(mainLogger, mainConnection, "FinancialPostingLine", container.getCode());
                    FinancialWarehouseDatabaseBridge.removeDimensionColumn(mainLogger, mainConnection, "OpeningBalance", container.getCode());
                    FinancialWarehouseDatabaseBridge.removeDimensionColumn(mainLogger, mainConnection, "StatisticValue", container.getCode());
                    // The dimension record is removed only after all three columns are gone from
                    // this database.
                    FinancialWarehouseDatabaseBridge.removeDimension(mainLogger, mainConnection, container, type);

                    final ProcessLogger tempLogger = dimensionLogger.logProcess(FWHConstants.NAME_FWH_TEMP);
                    FinancialWarehouseDatabaseBridge.removeDimensionColumn(tempLogger, tempConnection, "FinancialPostingLine", container.getCode());
                    FinancialWarehouseDatabaseBridge.removeDimensionColumn(tempLogger, tempConnection, "OpeningBalance", container.getCode());
                    FinancialWarehouseDatabaseBridge.removeDimensionColumn(tempLogger, tempConnection, "StatisticValue", container.getCode());
                    FinancialWarehouseDatabaseBridge.removeDimension(tempLogger, tempConnection, container, type);
                }
            } catch (SQLException e) {
                logError(e);
            }
        }
    }

    /**
     * Writes every row of the existing list back through updateDimension to both databases,
     * whether or not it was edited, so name and description edits reach main and temp.
     */
    private class EditDimensionsTask extends ProcessLoggerTask {

        @Override
        public void execute() throws UserAbortedException {
            try {
                final UserDefinedDataType<VarChar> type =
                    UserDefinedDataType.valueOf(VarChar.TYPE,
                        new VarCharDataConstraint(currentColumnLength, false));

                for (final DimensionContainer container : existingDimensionsModel.getList()) {
                    if (container.isEmpty() || container.getCode() == null || container.getCode().equals("")) {
                        continue;
                    }

                    // Uses Text.valueOf for the code, where the add and remove tasks use
                    // safeValueOf.
                    ProcessLogger dimensionLogger = logProcess(UIText.textDE("Dimension '%1'").param("%1", Text.valueOf(container.getCode())).build());

                    // Main first, then temp, each under its own child logger.
                    FinancialWarehouseDatabaseBridge.updateDimension(dimensionLogger.logProcess(Text.valueOf("CalnoLio.Financial Warehouse")), mainConnection, container, type, currentColumnLength);
                    FinancialWarehouseDatabaseBridge.updateDimension(dimensionLogger.logProcess(FWHConstants.NAME_FWH_TEMP), tempConnection, container, type,
                        currentColumnLength);
                }
            } catch (SQLException | IllegalStateException e) {
                logError(e);
            }
        }
    }

    /**
     * Widens every code column to the entered length, temp database first, then main, and records
     * the new length in each database's dictionary table. currentColumnLength itself is not
     * updated here.
     */
    private class ExtendColumnLengthTask extends ProcessLoggerTask {

        @Override
        public void execute() throws UserAbortedException {
            // Re-reads the field at run time instead of trusting the check in
            // executeSelectedAction.
            final int newColumnLength = ((Number) columnLengthField.getValue()).intValue();

            // Repeats the strictly-greater check. A smaller or equal value makes the task end
            // without any change.
            if (newColumnLength > currentColumnLength) {
                try {
                    // The dimension list is read fresh from the main database, not taken from the
                    // model, and every code is turned into its column name.
                    final List<String> dimensionColumnNames =
                        FinancialWarehouseDatabaseBridge.getDimensions(mainConnection).stream()
                            .map(dim -> FWHConstants.createDimensionColumnName(dim.getCode()))
                            .collect(Collectors.toList());
                    // Same VARCHAR type as the other tasks, but with the new length.
                    final UserDefinedDataType<VarChar> dimensionCodeType =
                        UserDefinedDataType.valueOf(VarChar.TYPE, new VarCharDataConstraint(
                            newColumnLength, false));

                    // Temp-FWH
                    ProcessLogger tempProcessLogger = logProcess(UIText.DE("Tempor\u00e4re Datenbank"));

                    // Any SQLException in the temp steps jumps to logError before the main
                    // database is touched, leaving main at its old length.
                    updateColumnLengths(tempProcessLogger, tempDatabaseConfig, tempConnection, dimensionColumnNames, dimensionCodeType);

                    // action tables, updated only in the temp-FWH
                    FinancialWarehouseDatabaseBridge.updateDimensionCodeColumnLength(tempProcessLogger, tempConnection,
                        tempDatabaseConfig.getCatalogName(), tempDatabaseConfig.getSchemaName(),
                        "ActionDeleteFinancialPostings",
                        Arrays.asList("LegalEntityCode", "AdjustmentLevelCode", "DataLevelCode"),
                        dimensionCodeType);
                    FinancialWarehouseDatabaseBridge.updateDimensionCodeColumnLength(tempProcessLogger, tempConnection,
                        tempDatabaseConfig.getCatalogName(), tempDatabaseConfig.getSchemaName(),
                        "ActionDeleteOpeningBalances",
                        Arrays.asList("LegalEntityCode", "AdjustmentLevelCode", "DataLevelCode"),
                        dimensionCodeType);
                    FinancialWarehouseDatabaseBridge.updateDimensionCodeColumnLength(tempProcessLogger, tempConnection,
                        tempDatabaseConfig.getCatalogName(), tempDatabaseConfig.getSchemaName(),
                        "ActionDeleteStatisticValues",
                        Arrays.asList("LegalEntityCode", "AdjustmentLevelCode", "DataLevelCode"),
                        dimensionCodeType);

                    // isTemp true stores the value under the temporary database's own dictionary
                    // category.
                    recordColumnLength(tempProcessLogger, tempConnection, true, newColumnLength);

                    // FWH
                    ProcessLogger mainProcessLogger = logProcess(UIText.DE("CalnoLio.Financial Warehouse"));

                    // A failure here leaves the temp database already widened and recorded while
                    // main is partly done.
                    updateColumnLengths(mainProcessLogger, mainDatabaseConfig, mainConnection, dimensionColumnNames, dimensionCodeType);

                    recordColumnLength(mainProcessLogger, mainConnection, false, newColumnLength);
                } catch (SQLException e) {
                    // Marks the task's log as failed, so executeSelectedAction returns false and
                    // the dialog stays open.
                    logError(e);
                }
            }
        }

        /**
         * The same table set applies to both databases: master data tables with their code
         * columns, and fact tables with every dimension column. With dimensions CostCenter and
         * Project, OpeningBalance, FinancialPostingLine and StatisticValue each get both derived
         * column names widened. FinancialPosting widens only DocumentCode.
         */
        private void updateColumnLengths(ProcessLogger processLogger, JDBCDatabaseConfig databaseConfig, JDBCConnection connection,
                                         List<String> dimensionColumnNames, UserDefinedDataType<VarChar> dimensionCodeType)
            throws SQLException, UserAbortedException {
            // Master Data
            FinancialWarehouseDatabaseBridge.updateDimensionCodeColumnLength(processLogger, connection,
                databaseConfig.getCatalogName(), databaseConfig.getSchemaName(), "LegalEntity",
                Collections.singletonList("LegalEntityCode"), dimensionCodeType);
            FinancialWarehouseDatabaseBridge.updateDimensionCodeColumnLength(processLogger, connection,
                databaseConfig.getCatalogName(), databaseConfig.getSchemaName(), "AdjustmentLevel",
                Collections.singletonList("AdjustmentLevelCode"), dimensionCodeType);
            FinancialWarehouseDatabaseBridge.updateDimensionCodeColumnLength(processLogger, connection,
                databaseConfig.getCatalogName(), databaseConfig.getSchemaName(), "DataLevel",
                Collections.singletonList("DataLevelCode"), dimensionCodeType);
            FinancialWarehouseDatabaseBridge.updateDimensionCodeColumnLength(processLogger, connection,
                databaseConfig.getCatalogName(), databaseConfig.getSchemaName(), "Bundle",
                Arrays.asList("LegalEntityCode", "AdjustmentLevelCode", "DataLevelCode"), dimensionCodeType);
            FinancialWarehouseDatabaseBridge.updateDimensionCodeColumnLength(processLogger, connection,
                databaseConfig.getCatalogName(), databaseConfig.getSchemaName(), "ElementAttribute",
                Arrays.asList("LegalEntityCode", "ElementCode"), dimensionCodeType);

            // Opening Balance Data
            FinancialWarehouseDatabaseBridge.updateDimensionCodeColumnLength(processLogger, connection,
                databaseConfig.getCatalogName(), databaseConfig.getSchemaName(), "OpeningBalance",
                dimensionColumnNames, dimensionCodeType);

            // Financial Posting Data
            FinancialWarehouseDatabaseBridge.updateDimensionCodeColumnLength(processLogger, connection,
                databaseConfig.getCatalogName(), databaseConfig.getSchemaName(), "FinancialPosting",
                Collections.singletonList("DocumentCode"), dimensionCodeType);
            FinancialWarehouseDatabaseBridge.updateDimensionCodeColumnLength(processLogger, connection,
                databaseConfig.getCatalogName(), databaseConfig.getSchemaName(), "FinancialPostingLine",
                dimensionColumnNames, dimensionCodeType);
            FinancialWarehouseDatabaseBridge.updateDimensionCodeColumnLength(processLogger, connection,
                databaseConfig.getCatalogName(), databaseConfig.getSchemaName(), "StatisticValue",
                dimensionColumnNames, dimensionCodeType);
            FinancialWarehouseDatabaseBridge.updateDimensionCodeColumnLength(processLogger, connection,
                databaseConfig.getCatalogName(), databaseConfig.getSchemaName(), "LastFinancialPosting",
                Arrays.asList("LegalEntityCode", "AdjustmentLevelCode", "DataLevelCode"), dimensionCodeType);
        }

        /**
         * Writes or updates one dictionary row keyed by Category and Key, storing the length as a
         * Float64 in DoubleValue. The choice between update and insert depends on whether the
         * SELECT finds that row.
         */
        private void recordColumnLength(ProcessLogger processLogger, JDBCConnection connection, boolean isTemp, int dimCodeLength)
            throws SQLException, UserAbortedException {
            // The temporary database keeps its length under its own Category. "CalnoLio.Financial
            // Warehouse (Temporary Database)" is 48 characters, which fits the 50 of VARCHAR_50
            // below, and "dimCodeLength" (13) fits VARCHAR_20. A longer suffix would no longer
            // pass those constraints.
            final String dictionaryCategoryColumnName = "CalnoLio.Financial Warehouse" + (isTemp ? " (Temporary Database)" : "");
            final String dimCodeLengthKey = "dimCodeLength";

            // Identifiers are quoted and the two keys are inlined as quoted literals. The equality
            // operator comes from the connection.
            JDBCResultSet rs = connection.executeQuery(processLogger, QueryContext.create(
                "SELECT " + JDBCConstants.quoteIdentifier("DoubleValue") + "\n" +
                    "FROM " + connection.enhanceTableName(JDBCConstants.quoteIdentifier(FWHConstants.dictionaryTable.getName())) + "\n" +
                    "WHERE " + JDBCConstants.quoteIdentifier("Category") + connection.getStringEqualityOperator() +
                    JDBCConstants.quoteLiteral(dictionaryCategoryColumnName) + "\n" +
                    "AND " + JDBCConstants.quoteIdentifier("Key") + connection.getStringEqualityOperator() +
                    JDBCConstants.quoteLiteral(dimCodeLengthKey)
            ));

            // Only whether any row exists matters. The result set is closed even if next() throws.
            boolean hasDimCodeLengthValue;
            try {
                hasDimCodeLengthValue = rs.next();
            } finally {
                rs.close();
            }

            // Columns are picked by position, so this depends on the column order of
            // FWHConstants.dictionaryTable. Index 2 is never written.
            List<DataColumn> dictionaryTableColumns = FWHConstants.dictionaryTable.getColumns();
            DataColumn dictionaryCategoryColumn = dictionaryTableColumns.get(0);
            DataColumn dictionaryKeyColumn = dictionaryTableColumns.get(1);
            DataColumn dictionaryValueColumn = dictionaryTableColumns.get(3);

            if (hasDimCodeLengthValue) {
                // SET value WHERE category AND key. The parameter order is value, category, key,
                // matching setData 0 to 2 below.
                JDBCPreparedStatement ps = connection.createUpdateStatement(processLogger,
                    FWHConstants.dictionaryTable.getName(),
                    Collections.singletonList(dictionaryValueColumn.getColumnName()),
                    Arrays.asList(dictionaryCategoryColumn.getColumnName(), dictionaryKeyColumn.getColumnName()));

                try {
                    ps.setData(0, Float64.valueOf(dimCodeLength));
                    ps.setData(1, FWHConstants.VARCHAR_50.accept(VarChar.valueOf(dictionaryCategoryColumnName)));
                    ps.setData(2, FWHConstants.VARCHAR_20.accept(VarChar.valueOf(dimCodeLengthKey)));

                    ps.execute();
                } finally {
                    ps.close();
                }
            } else {
                // Parameters follow the listed column order: category, key, value.
                JDBCPreparedStatement ps = connection.createInsertStatement(processLogger,
                    FWHConstants.dictionaryTable.getName(),
                    Arrays.asList(dictionaryCategoryColumn.getColumnName(), dictionaryKeyColumn.getColumnName(), dictionaryValueColumn.getColumnName()));

                try {
                    ps.setData(0, FWHConstants.VARCHAR_50.accept(VarChar.valueOf(dictionaryCategoryColumnName)));
                    ps.setData(1, FWHConstants.VARCHAR_20.accept(VarChar.valueOf(dimCodeLengthKey)));
                    ps.setData(2, Float64.valueOf(dimCodeLength));

                    // The statement is closed in the finally block even when execute throws.
                    ps.execute();
                } finally {
                    ps.close();
                }
            }
        }
    }

}
