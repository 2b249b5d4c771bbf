/*
 * Shows the memos held in the model's "memoList" as an editable six-column sheet, with an HTML
 * editor below it for the selected memo's description. Sheet row i always stands for list element
 * i. The cell formula reads each cell from that element on demand and writes edits back into it,
 * then re-sorts the list and keeps the selection on the edited memo. Before the selection moves,
 * pending editor text is saved into the memo that is still selected; after it moves, the new
 * memo's description is loaded. Every "memoList" change saves, rebuilds the rows and refreshes the
 * editor. initDPSection must run before activate, because it creates documentSource, htmlEditor
 * and userModel.
 */
package com.calnolio.adam.client.sections.sales;

import com.calnolio.adam.shared.MemoContainer;
import com.calnolio.adam.shared.MemoType;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.FormattedObjectListCellRenderer;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.DayField;
import com.calnolio.lisa.widgets.field.FieldContent;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.field.TimeOfDayField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.LabelCell;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.splitpane.TopDownSplitPane;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;
import com.calnolio.sarah.client.tree.DefaultSarahMediaDocumentSource;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.datamodel.UserDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.SwingConstants;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.time.period.formats.TimeFormats;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.DateTime;
import ln.base_data.time.point.TimeOfDay;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;

/**
 * DP-Section zum Erfassen, Ändern und Löschen von Memos.
 * 
 * {@link MemoContainer}
 */
public class MemoDPSection extends NonScrollingDPSection implements Usable.Callback {

    /**
     * Cell content holding an edit value together with its display text.
     */
    private static class DisplayedValue implements FieldContent {
        /**
         * Carries the raw edit value, such as a Date or TimeOfDay. setValue unwraps it through
         * getEditValue, so the editor gets back a typed value while the cell shows formatted text.
         */
        private Object value;
        private final Data displayedValue;

        DisplayedValue(final Object value, @NotNull final Data displayedValue) {
            this.value = value;
            this.displayedValue = displayedValue;
        }

        @Override
        public Object getEditValue() {
            return value;
        }

        @Override
        public String toString() {
            // The cell text comes from the Data passed in, formatted for display, not from value.
            return DisplayDataFormatContextManager.toDisplayString(displayedValue);
        }
    }

    /** Zelle IDs */
    private static final LNTableCellType USER_CELL_TYPE = new LNTableCellType("user");
    /**
     * Shared cell-type instances, assigned to the user and type columns in configureSheet.
     */
    private static final LNTableCellType TYPE_CELL_TYPE = new LNTableCellType("type");

    /**
     * This section is passed in as the Usable.Callback, whose shouldSetUsable is implemented
     * below.
     */
    private FormPanel listPanel = new FormPanel((Data) Text.NIL, true, this);
    private FormPanel editorPanel = new FormPanel(true);
    private InnerFormPanel sheetPanel = new InnerFormPanel(); // Wrapper-Panel for the memo sheet
    private InnerFormPanel buttonPanel = new InnerFormPanel(); // Wrapper-Panel for the button row

    private LNLabel emptyLabel = new LNLabel(UIText.DE("Keine Memos vorhanden."));
    private LNLabel notesCaption = LNLabel.createCaption(UIText.DE("Weitere Bemerkungen:"));
    private LNButton newButton = new LNButton(UIText.DE("&_Neues Memo"));
    private LNButton deleteButton = new LNButton(UIText.DE("Memo &_löschen"));

    /**
     * Starts with no rows and six columns, one for each COLUMN_ index 0 to 5; reloadMemos adds one
     * row per memo.
     */
    private Sheet sheet = new Sheet(0, 6);
    private SheetTable sheetTable = new SheetTable(sheet);

    /**
     * Each format is cloned, so the cell editors set in configureSheet go onto these copies and
     * not onto the shared factory formats.
     */
    private LNCellFormat dateFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    private LNCellFormat timeFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
    private LNCellFormat userFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    private LNCellFormat typeFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    private LNCellFormat descriptionFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
    private LNCellFormat nameFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    private LNCellFormat columnLabelFormat = LNCellFormatFactory.FORMAT_COLUMN_LABEL_CENTER.cloneFormat();

    /**
     * Created in configureSheet and given a fresh user list on each activate.
     */
    private DefaultLNComboBoxModel userModel; // Zuweisbare Nutzer

    /* Widget für die HTML-Beschreibung eines Eintrags */
    private MemoDocumentSource documentSource;
    /**
     * Stays null until initDPSection creates it together with documentSource.
     */
    private EditableHTMLEditor htmlEditor;

    /**
     * Column indices must stay in the range 0 to 5 to match the sheet's column count and the
     * switches in cellFormula.
     */
    private final static int COLUMN_DATE        = 0;
    private final static int COLUMN_TIME        = 1;
    private final static int COLUMN_USER        = 2;
    private final static int COLUMN_TYPE        = 3;
    private final static int COLUMN_DESCRIPTION = 4;
    private final static int COLUMN_NAME        = 5;

    /**
     * Last value given to setUsableComponents; updateEditorState combines it with the selection
     * state.
     */
    private boolean usable;

    /**
     * SelectionListener for Sheet selection.
     */
    private LNTableSelectionListener selectionListener = new LNTableSelectionListener() {
        @Override
        public void selectionWillChange(final LNTableSelectionEvent e) {
            // Saves first, while the current cell still points at the old row, so the edited
            // description goes to the memo being left and not to the newly selected one.
            saveEditorChanges();
        }

        @Override
        public void selectionChanged(final LNTableSelectionEvent e) {
            // Loads the newly selected memo's description into the editor.
            updateEditorState();
        }
    };

    /**
     * Listen on DefaultDPSectionModel property changes
     */
    private PropertyChangeListener modelChangeListener = event -> {
        // The order matters: save while the row indices still match the old rows, then rebuild the
        // rows, then load the description of whatever is now selected.
        saveEditorChanges();
        reloadMemos();
        updateEditorState();
    };

    /**
     * ActionListener for the buttons.
     */
    private ActionListener buttonListener = event -> {
        // Both buttons share this listener, so the event source decides the action.
        if (event.getSource() == newButton) {
            addMemo();
        } else if (event.getSource() == deleteButton) {
            removeMemo();
        } else {
            // Only the two buttons are registered, so any other source is rejected.
            throw new IllegalArgumentException("snh: " + event.getSource());
        }
    };

    /**
     * CellFormula für die Anzeige und Bearbeitung der Memo-Zellen.
     */
    private CellFormula cellFormula = new CellFormula() {

        @Override
        public Object getValue(final Cell cell) {
            // LabelCell is the header row created by addColumnLabels in configureSheet.
            if (cell instanceof LabelCell) {
                switch (cell.getColumnIndex()) {
                case COLUMN_DATE:
                    return UIText.DE("Datum");
                case COLUMN_TIME:
                    return UIText.DE("Zeit");
                case COLUMN_USER:
                    return UIText.DE("Wer?");
                case COLUMN_TYPE:
                    return UIText.DE("Was?");
                case COLUMN_DESCRIPTION:
                    // The description column has no header text.
                    return null;
                case COLUMN_NAME:
                    return UIText.DE("Und zwar?");
                default:
                    throw new IllegalArgumentException("unknown labelColumnIndex: " + cell.getColumnIndex());
                }
            } else {
                // The data row index is used directly as the list index.
                final MemoContainer memo = getMemoContainer(cell.getRowIndex());
                // Update cell.
                switch (cell.getColumnIndex()) {
                case COLUMN_DATE:
                    // A memo with a NIL timestamp shows an empty date cell.
                    if (memo.getDateAndTimeUTC().isNIL()) {
                        return null;
                    }
                    // The stored UTC value is converted to local time for display, so the date
                    // shown can differ from the UTC date near midnight.
                    final Date date = memo.getDateAndTimeUTC().toLocalDateTime().getDate();

                    // Display the date followed by the day of week
                    return new DisplayedValue(date,
                            UIText.textGlobal("%1   %2").param("%1", date).param("%2", date.getDayAsText()).build());
                // Shows the local time of day, formatted with HH_MM, and keeps the TimeOfDay as
                // the edit value.
                case COLUMN_TIME:
                    if (!memo.getDateAndTimeUTC().isNIL()) {
                        final TimeOfDay time = memo.getDateAndTimeUTC().toLocalDateTime().getTimeOfDay();
                        return new DisplayedValue(time, TimeFormats.HH_MM.format(time));
                    } else {
                        return null;
                    }
                case COLUMN_USER:
                    // User, type and name are returned as they are and rendered by the column's
                    // format.
                    return memo.getUser();
                case COLUMN_TYPE:
                    return memo.getType();
                case COLUMN_DESCRIPTION:
                    // The description column only marks whether a description exists, showing "X"
                    // or nothing.
                    return memo.hasDescription() ? "X" : "";
                case COLUMN_NAME:
                    return memo.getName();
                default:
                    throw new IllegalArgumentException("unknown columnIndex: " + cell.getColumnIndex());
                }
            }
        }

        @Override
        public boolean setValue(final Cell cell, final Object original_value) {
            // Values from DayField or TimeOfDayField arrive wrapped as FieldContent and are
            // unwrapped here; values from the list fields pass through as they are.
            final Object value = original_value instanceof FieldContent
                    ? ((FieldContent) original_value).getEditValue()
                    : original_value;

            final MemoContainer memo = getMemoContainer(cell.getRowIndex());
            switch (cell.getColumnIndex()) {
            case COLUMN_DATE:
                // A null date is ignored and reported as no change.
                if (value == null) {
                    return false;
                }

                // Keeps the memo's existing local time of day. A memo at 14:30 moved to another
                // day stays at 14:30 local on the new date, then is converted back to UTC.
                final DateTime date = DateTime.valueOf((Date) value, memo.getDateAndTimeUTC().toLocalDateTime().getTimeOfDay());

                final boolean changed = memo.setDateAndTimeUtc(date.toUTC());

                // The list's sort order depends on memo fields, so every accepted edit re-sorts it
                // and moves the current cell to the memo's new row.
                sortMemos(); // Immediately update list
                return changed;

            case COLUMN_TIME:
                if (value == null) {
                    return false;
                }

                final TimeOfDay new_time = (TimeOfDay) value;
                final DateTime old_dat = memo.getDateAndTimeUTC().toLocalDateTime();
                // Mirrors the date case: keeps the local date, replaces the time of day and
                // converts back to UTC.
                final ln.base_data.time.point.UTC new_dat = DateTime.valueOf(old_dat.getDate(), new_time).toUTC();

                final boolean date_changed = memo.setDateAndTimeUtc(new_dat);

                sortMemos(); // Immediately update list
                return date_changed;

            case COLUMN_USER:
                if (value == null) {
                    return false;
                }
                // The value comes from the user list field, backed by userModel.
                final boolean user_changed = memo.setUser((IdentifiableView) value);

                sortMemos(); // Immediately update list
                return user_changed;

            case COLUMN_TYPE:
                if (value == null) {
                    return false;
                }
                final boolean type_changed = memo.setType((MemoType) value);

                sortMemos(); // Immediately update list
                return type_changed;

            case COLUMN_NAME:
                // The text from StringField is turned into a name through Name.safeValueOf before
                // it is stored.
                final boolean name_changed = memo.setName((NameData) Name.safeValueOf((String) value));

                sortMemos(); // Immediately update list
                return name_changed;

            default:
                // COLUMN_DESCRIPTION has no case here; its format gets no cell editor, and the
                // description is changed through the HTML editor instead.
                throw new IllegalArgumentException("unknown columnIndex: " + cell.getColumnIndex());
            }
        }

    };

    // @formatter:off
    private Sheet.DataItemsChangedHandler dataItemsChangedHandler = () -> model.firePropertyChange("memoList");
    // @formatter:on

    /**
     * {@inheritDoc}
     */
    @Override
    public Class getDPSectionModelClass() {
        // The section's model is a DefaultDPSectionModel, which MemoDocumentSource casts to.
        return DefaultDPSectionModel.class;
    }

    @Override
    public void initDPSection() {
        // The document source and editor must exist before buildLayout, which adds htmlEditor to
        // the panel.
        documentSource = new MemoDocumentSource();
        htmlEditor = new EditableHTMLEditor(context, documentSource, new DefaultSarahHTMLEditorConfig());
        buildLayout();
        model.getPropertyChangeFacade().addPropertyChangeListener("memoList", modelChangeListener);
        // configureSheet must come before reloadMemos, because fireSheetChanged reads cells
        // through the formula and formats set there.
        configureSheet();
        reloadMemos();
    }

    @NotNull
    @Override
    public Data getTitle() {
        return UIText.DE("Memos");
    }

    @Override
    public void setUsableComponents(final boolean enabled) {
        // Stored so that later selection changes in updateEditorState respect it.
        usable = enabled;
        listPanel.setUsable(enabled);
        // The editor is enabled only while a cell is selected.
        editorPanel.setUsable(usable && sheetTable.getCurrentCell().isPresent()); // nur wenn ein Eintrag selektiert ist
    }

    @Override
    public boolean shouldSetUsable(final Usable component, final boolean enabled) {
        // The delete button needs both the requested state and a selection; every other component
        // just follows the requested state.
        return component == deleteButton
                ? enabled && sheetTable.getCurrentCell().isPresent() // Löschbutton nur zulassen, wenn ein Eintrag selektiert ist
                : enabled;
    }

    @Override
    public void activate() {
        // Refreshes the assignable users on every activation; requires userModel from
        // configureSheet.
        userModel.setItemList(loadUsers());
        // Activation and deactivation of the document source are paired with the same model.
        documentSource.activate(model);
        updateEditorState();
    }

    @Override
    public void deactivate() {
        documentSource.deactivate(model);
    }

    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        // Passes a supplier, so the title component reads the model when it needs it.
        return new DetailPanelTitleComponent[] { new TaskableDetailPanelTitleComponent(context, () -> model) };
    }

    private void buildLayout() {
        // Editor panel and sheet panel.
        notesCaption.setLabelFor(htmlEditor);
        // The caption sits in row 0 and the editor fills row 1, which takes the spare height.
        editorPanel.add(0, 0, notesCaption);
        editorPanel.add(0, 1, htmlEditor, FormPanel.BOTH_FILL);
        editorPanel.addColToFillIfSpaceAvailable(0);
        editorPanel.addRowToFillIfSpaceAvailable(1);
        // A zero minimum size lets the split pane shrink the editor panel fully.
        editorPanel.setMinimumSize(new Dimension(0, 0));

        final VerticalFormFlowLayout sheet_layout = VerticalFormFlowLayout.createEmbeddedDefault(sheetPanel);
        // Only the sheet table grows with the available height.
        sheet_layout.addFillableRow(sheetTable);
        sheet_layout.addRow(editorPanel);
        // Ties selection changes to saving and loading the description.
        sheetTable.getSelectionModel().addSelectionListener(selectionListener);

        // Buttons and empty-list label.
        newButton.setFocusable(false);
        // Clicking a non-focusable button leaves keyboard focus where it was, for example in the
        // sheet.
        deleteButton.setFocusable(false);

        emptyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        emptyLabel.setVerticalAlignment(SwingConstants.CENTER);
        emptyLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

        final HorizontalFormFlowLayout button_layout = HorizontalFormFlowLayout.createEmbeddedDefault(buttonPanel);
        button_layout.addColumn(newButton);
        button_layout.addColumn(deleteButton);

        // Main split pane panel.
        final TopDownSplitPane tdsp = new TopDownSplitPane();
        // Memo list on top, description editor below; the list asks for about 300 pixels of
        // height.
        tdsp.setTopComponent(listPanel);
        tdsp.setBottomComponent(editorPanel);
        listPanel.setPreferredSize(new Dimension(10, 300));

        // emptyLabel and sheetPanel share cell (0,0); reloadMemos makes exactly one of them
        // visible.
        listPanel.add(0, 0, emptyLabel, FormAlignment.CENTER);
        listPanel.add(0, 0, sheetPanel, FormAlignment.BOTH_FILL);
        // The button row sits below the list in row 1.
        listPanel.add(0, 1, buttonPanel, FormAlignment.CENTER);
        listPanel.addColToFillIfSpaceAvailable(0);
        listPanel.addRowToFillIfSpaceAvailable(0);

        // The sheet panel is the row allowed to shrink when space is short.
        listPanel.setRowToCrunchIfNecessary(sheetPanel, 20);

        // Main layout for this section.
        VerticalFormFlowLayout.createEmbeddedDefault(this).addFillableRow(tdsp);

        // Add listener.
        newButton.addActionListener(buttonListener);
        // Both buttons share one dispatching listener.
        deleteButton.addActionListener(buttonListener);
    }

    private void configureSheet() {
        // Data-item changes in the sheet fire a "memoList" change on the model, which reaches
        // modelChangeListener.
        sheet.setDataItemsChangedHandler(dataItemsChangedHandler);
        sheet.addColumnLabels().setFormat(columnLabelFormat);
        // The formula supplies every cell value and takes every edit.
        sheet.setFormula(cellFormula);

        // Set the formats.
        dateFormat.setCellEditor(new DayField());
        timeFormat.setCellEditor(new TimeOfDayField(false));

        // userModel is kept in a field so activate can replace its items later.
        userModel = new DefaultLNComboBoxModel(loadUsers());
        final ListSelectionField llf = new ListSelectionField(userModel);
        userFormat.setCellEditor(llf);
        // Offers the MemoType values, rendered with FormattedObjectListCellRenderer.
        final ListSelectionField slf = new ListSelectionField(new DefaultLNComboBoxModel(MemoType.getMemoList()));
        slf.setRenderer(new FormattedObjectListCellRenderer());
        typeFormat.setCellEditor(slf);
        nameFormat.setCellEditor(new StringField());

        // Each column gets its own cloned format, so its cell editor applies to that column only.
        sheet.getColumn(COLUMN_DATE).setFormat(dateFormat);
        sheet.getColumn(COLUMN_TIME).setFormat(timeFormat);
        sheet.getColumn(COLUMN_USER).setFormat(userFormat);
        sheet.getColumn(COLUMN_TYPE).setFormat(typeFormat);
        sheet.getColumn(COLUMN_DESCRIPTION).setFormat(descriptionFormat);
        sheet.getColumn(COLUMN_NAME).setFormat(nameFormat);

        // Cell IDs.
        sheet.getColumn(COLUMN_DATE).setCellType(new LNTableCellType("Day"));
        // Day and Time cell types are created here; user and type use the shared constants.
        sheet.getColumn(COLUMN_TIME).setCellType(new LNTableCellType("Time"));
        sheet.getColumn(COLUMN_USER).setCellType(USER_CELL_TYPE);
        sheet.getColumn(COLUMN_TYPE).setCellType(TYPE_CELL_TYPE);
        sheet.getColumn(COLUMN_NAME).setCellType(LNTableCellType.STRING_CELL_TYPE);

        // Widths.
        sheet.getColumn(COLUMN_DATE).setColumnWidth(140);
        // Fixed widths for the first five columns; the name column takes the remaining width
        // through its weight of 1.0.
        sheet.getColumn(COLUMN_TIME).setColumnWidth(40);
        sheet.getColumn(COLUMN_USER).setColumnWidth(80);
        sheet.getColumn(COLUMN_TYPE).setColumnWidth(170);
        sheet.getColumn(COLUMN_DESCRIPTION).setColumnWidth(20);
        sheet.getColumn(COLUMN_NAME).setColumnAdjustingWeight(1.0);
    }

    /**
     * Die Liste aller Memos neu laden.
     */
    private void reloadMemos() {
        // Removes row 0 until none are left.
        while (sheet.getRowCount() > 0) {
            sheet.removeRow(0);
        }

        // This is the live list the formula indexes, so the row count must equal its size.
        final List<MemoContainer> memolist = (List<MemoContainer>) model.get("memoList");
        // An empty list hides the sheet and the delete button and shows the "no memos" label.
        if (memolist.isEmpty()) {
            deleteButton.setVisible(false);
            emptyLabel.setVisible(true);
            sheetPanel.setVisible(false);
        } else {
            deleteButton.setVisible(true);
            emptyLabel.setVisible(false);
            sheetPanel.setVisible(true);

            // Adds one empty row per memo; the formula fills the cells by row index.
            for (int i = 0; i < memolist.size(); i++) {
                sheet.addRow();
            }
        }

        sheet.fireSheetChanged();
        listPanel.repaint();

        // Selects the first cell when nothing is selected, even with no rows; the row range checks
        // in getCurrentDescription and the title keep such a cell from being read.
        if (sheetTable.getCurrentCell().isEmpty()) {
            sheetTable.setCurrentCell(0, 0);
        }
    }

    private MemoContainer getMemoContainer(final int row) {
        final List<MemoContainer> memo_list = (List<MemoContainer>) model.get("memoList");
        // Throws for a row outside the list, so callers filter the row range first.
        return memo_list.get(row);
    }

    /**
     * Add a memo.
     */
    private void addMemo() {
        // Commits a pending cell edit and saves the description before the list changes, so both
        // land on the memo that is still selected.
        sheetTable.commitCellEditing();
        saveEditorChanges();

        final List<MemoContainer> memo_list = (List<MemoContainer>) model.get("memoList");

        final UserTreeDataNode cur_user = getAccessBridge().getUser();
        // A new memo belongs to the current user, has type OTHER, a NIL name and an empty
        // document.
        final MemoContainer memo = new MemoContainer(cur_user, MemoType.OTHER, (NameData) Name.NIL, new MediaDocument());
        memo_list.add(memo);
        // The list is sorted before the index is looked up, because the memo may not end up last.
        // With three memos, a new one sorted to index 1 is selected at (1, COLUMN_TYPE).
        java.util.Collections.sort(memo_list);
        final int new_index = memo_list.indexOf(memo);

        // The change rebuilds the rows; only after that is the new row selected, in the type
        // column.
        model.firePropertyChange("memoList");
        sheetTable.setCurrentCell(new_index, COLUMN_TYPE);
        sheetTable.requestFocus();
    }

    /**
     * Remove a memo.
     */
    private void removeMemo() {
        saveEditorChanges();
        // With no selection, an error message is shown instead.
        sheetTable.getCurrentCell().ifPresentOrElse(cell -> {
            final int row = cell.getRow();
            final List<MemoContainer> memo_list = (List<MemoContainer>) model.get("memoList");
            memo_list.remove(row);
            // Firing rebuilds the rows; the current cell keeps its index, which now points at the
            // following memo.
            model.firePropertyChange("memoList");

            // When the last row was removed, the new last row is selected. With 3 memos, removing
            // row 2 leaves size 2, so row 1 is selected.
            if (row == memo_list.size() && memo_list.size() > 0) {
                sheetTable.setCurrentCell(memo_list.size() - 1, cell.getColumn());
            }
        }, () -> LNOptionPane.showErrorMessage(this, UIText.DE("Memo entfernen"), UIText.DE("Bitte wählen Sie ein Memo!")));

        sheetTable.requestFocus();
    }

    /**
     * Sort the memos.
     *
     * Remembers the memo of the current cell, sorts the memo list and reselects the row the memo has moved to, keeping the
     * column of the current cell.
     *
     * Called after a cell value has been changed.
     */
    private void sortMemos() {
        // Without a current cell the list is not sorted at all.
        sheetTable.getCurrentCell().ifPresent(cell -> {
            // The memo is read before sorting, while its row index is still valid.
            final MemoContainer memo = getMemoContainer(cell.getRow());

            final List<MemoContainer> memolist = (List<MemoContainer>) model.get("memoList");
            Collections.sort(memolist);

            if (memo != null) {
                // Finds where the memo moved to. A memo at row 0 whose date now sorts last among
                // three ends up at (2, same column).
                final int index = memolist.indexOf(memo);
                sheetTable.setCurrentCell(index, cell.getColumn());
            }
        });
    }

    /**
     * Alle Nutzer laden.
     *
     * @return Liste Nutzer
     */
    private List<UserTreeDataNode> loadUsers() {
        final List<UserTreeDataNode> result = new ArrayList<UserTreeDataNode>();
        // Nutzer aus dem Nutzerdatenbaum
        IteratorUtil.buildList(((UserTreeDataModel) DataModelAccess.get(UserDataModelGenerator.class)).getAllUsersIterator(true), result);
        return result;
    }

    /**
     * Save the changes if needed.
     */
    private void saveEditorChanges() {
        // Saves only when a row is selected and the editor reports changes.
        sheetTable.getCurrentCell()
                .filter(cell -> 0 <= cell.getRow())
                .filter(cell -> documentSource.isChangedByEditor())
                .ifPresent(cell -> {
                    documentSource.syncWithEditor();
                    // The changed flag is cleared before firing. The fired "memoList" change runs
                    // modelChangeListener, which calls this method again, and the cleared flag
                    // makes that nested call do nothing.
                    documentSource.clearChanged();
                    // The synced document becomes the description of the memo in the current row.
                    getMemoContainer(cell.getRow()).setDescription(documentSource.getMediaDocument());
                    model.firePropertyChange("memoList");
                });
    }

    /**
     * Enable/Disable the editor panel and delete button, depending on selection state.
     */
    private void updateEditorState() {
        final Optional<MediaDocument> description = getCurrentDescription();
        // With no valid selection the editor gets an empty document.
        documentSource.setMediaDocument(description.orElse(new MediaDocument()));
        // The editor and the delete button need both a valid selection and the usable state.
        editorPanel.setUsable(!description.isEmpty() && usable);
        deleteButton.setUsable(!description.isEmpty() && usable);
    }

    private Optional<MediaDocument> getCurrentDescription() {
        // The filters keep the row between 0 and rowCount - 1 before it is used as a list index.
        return sheetTable.getCurrentCell()
                .filter(cell -> 0 <= cell.getRow())
                .filter(cell -> cell.getRow() < sheet.getRowCount())
                .map(cell -> getMemoContainer(cell.getRow()).getDescription());
    }

    /**
     * Connects the HTML editor to the selected memo: it supplies its URL and title, marks the
     * model changed on edits and saves before a commit.
     */
    private class MemoDocumentSource extends DefaultSarahMediaDocumentSource {

        @Override
        public String getMediaDocumentURL() {
            // The URL comes from the object ID of the model's current explorer node.
            final IdentifiableView explorer = ((DefaultDPSectionModel) model).getCurrentExplorerNode();
            assert explorer != null;
            return InternalURL.create(explorer.getObjectID()).toString();
        }

        @Override
        @NotNull
        public Data getMediaDocumentTitle() {
            // Builds "Memo - name" from the trimmed memo name, or just "Memo" when there is no
            // selection or the name is blank. A name of "  Call back " gives "Memo - Call back".
            return Text.safeValueOf("Memo" + sheetTable.getCurrentCell()
                    .filter(cell -> 0 <= cell.getRow())
                    .filter(cell -> cell.getRow() < sheet.getRowCount())
                    .flatMap(cell -> {
                        return Optional.ofNullable(getMemoContainer(cell.getRow())
                                .getName()
                                .format(BaseLocaleManager.getDataFormatContext())
                                .stringValue())
                                .map(String::trim)
                                .filter(name -> 0 < name.length())
                                .map(name -> " - " + name);
                    })
                    .orElse(""));
        }

        @Override
        public void changedByEditor(final MediaDocumentSource.EditorCallback editor_callback) {
            // After the base handling, the model is flagged as changed.
            super.changedByEditor(editor_callback);

            // Mark the model as changed
            model.propHasChanged().set(true);
        }

        @Override
        protected void handlePrepareCommit() {
            // Before a commit, pending editor text is written into the memo.
            saveEditorChanges();
        }
    }

    private static SarahAccessBridge getAccessBridge() {
        // Gets the SarahAccessBridge instance inside AccessController.doPrivileged.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

}
