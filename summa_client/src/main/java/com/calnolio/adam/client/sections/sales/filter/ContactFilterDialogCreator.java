/*
 * Builds and runs an OK/Cancel dialog that edits one ContactFilterData: which contact group to
 * use, company data ranges, address check dates, flags, memo types, users, a time range and
 * contact actions. The static entry points create an instance, whose constructor loads the user
 * list, lays out the panels, fills the flag, memo and action sheets, copies the filter values into
 * the widgets, and only then registers listeners. From that point every widget listener writes
 * straight into the shared filterData field, and the state-update methods read that field back to
 * enable or disable widgets. On OK the filter is validated before the dialog's commit action runs.
 * The result carries the cancel flag together with that same edited filterData object.
 */
package com.calnolio.adam.client.sections.sales.filter;

import com.calnolio.adam.shared.ContactFilterData;
import com.calnolio.adam.shared.FlagTreeDataNode;
import com.calnolio.adam.shared.MemoType;
import com.calnolio.adam.shared.communication.servlet.imdb.FlagServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.ZipCodeNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.DayField;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.field.ZipCodeNumberField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCell;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.datamodel.UserDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_data.time.period.Days;
import ln.base_data.time.point.Date;
import ln.base_util.IteratorUtil;
import ln.ui_data.ColorStore;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ln.base_data.i18n.UIText.DE;

/**
 * A {@link ContactFilterDialogCreator} creates and shows a dialog for editing the
 * filter data of contacts.
 */
public class ContactFilterDialogCreator {

    /**
     * One cell type shared by every checkbox column in the flag and memo sheets of all dialogs.
     * Columns with this type pair it with centerFormat, whose editor and renderer are a checkbox.
     */
    private static final LNTableCellType checkBoxCellType =
            new LNTableCellType("checkBoxCellType");

    /**
     * Opens the full filter dialog, where both the companies and persons radios can be chosen.
     * Returns after show() with the cancel state and the filter data as edited.
     */
    @NotNull
    public static Result showDialog(@NotNull XWindow parentWindow,
            @NotNull UIContext context,
            @Nullable ContactFilterData oldFilterData) {
        return runFilterDialog(parentWindow, context, oldFilterData, false);
    }

    /**
     * Same as showDialog, but the filter is forced to persons. loadData sets the persons flag on
     * the data, selects the persons radio and disables the companies radio.
     */
    @NotNull
    public static Result showForPersonsOnly(@NotNull XWindow parentWindow,
            @NotNull UIContext context,
            @Nullable ContactFilterData oldFilterData) {
        return runFilterDialog(parentWindow, context, oldFilterData, true);
    }

    /**
     * The creator is built first so its rootPanel is complete before it becomes the dialog
     * content. The builder hands a Runnable to confirmAndRun on commit, and that Runnable runs
     * only if validation passes. The Result is built from the dialog's isCanceled() and the
     * creator's filterData. When an old filter was passed in, that is the same instance the
     * listeners modified, whether or not the dialog was canceled.
     */
    @NotNull
    private static Result runFilterDialog(@NotNull XWindow parentWindow,
            @NotNull UIContext context,
            @Nullable ContactFilterData oldFilterData,
            boolean personsOnly) {
        ContactFilterDialogCreator creator =
                new ContactFilterDialogCreator(context, oldFilterData, personsOnly);
        XOKCancelDialog dialog =
                DialogBuilder.forOKCancel(context)
                        .owner(parentWindow)
                        .title(UIText.DE("Kontakte Filtern"))
                        .content(creator.rootPanel)
                        .onCommit(creator::confirmAndRun)
                        .create();
        dialog.show();
        return new Result(dialog.isCanceled(), creator.filterData);
    }

    /**
     * Dialog outcome: the inherited cancel flag plus the filter data the dialog worked on.
     */
    public final static class Result extends DialogResult {

        private final ContactFilterData filterData;

        Result(boolean canceled, ContactFilterData filterData) {
            super(canceled);
            this.filterData = filterData;
        }

        public ContactFilterData getContactFilterData() {
            return filterData;
        }
    }

    /**
     * Used for server error messages and as the context for the contact action chooser.
     */
    private final UIContext context;

    /**
     * Dialog content holding all four form panels. getDialog walks up from it to find the
     * enclosing dialog.
     */
    private final LNPanel rootPanel = new LNPanel();

    private final FormPanel flagPanel = new FormPanel(DE("Flags filtern"), true);
    private final FormPanel companyPanel = new FormPanel(DE("Unternehmensdaten"), true);
    private final FormPanel groupPanel = new FormPanel(DE("Gruppe"), true);
    private final FormPanel memoPanel = new FormPanel(DE("Memos filtern"), true);
    private final InnerFormPanel actionButtonPanel = new InnerFormPanel();
    private final InnerFormPanel timeRangePanel = new InnerFormPanel();
    private final InnerFormPanel userPanel = new InnerFormPanel();

    private final LNCheckBox flagFilterCheckBox =
            new LNCheckBox(DE("nach Flags filtern"), false);
    private final Sheet flagSheet = new Sheet();
    private final SheetTable flagSheetTable = new SheetTable(flagSheet);
    private final LNRadioButton andRadio = new LNRadioButton(DE("AND"));
    private final LNRadioButton orRadio = new LNRadioButton(DE("OR"));

    private final LNCheckBox memoFilterCheckBox =
            new LNCheckBox(DE("nach Memos filtern"), false);
    private final LNCheckBox allUsersCheckBox =
            new LNCheckBox(DE("Alle Benutzer"), false);
    private final LNCheckBox wholePeriodCheckBox =
            new LNCheckBox(DE("Gesamter Zeitraum"), false);
    private final Sheet memoSheet = new Sheet();
    private final SheetTable memoSheetTable = new SheetTable(memoSheet);
    private final LNLabel memoLabel =
            new LNLabel(DE("Alle Kontakte die Memos des selektierten Typs"));
    private final LNRadioButton containsRadio = new LNRadioButton(DE("enthalten"));
    private final LNRadioButton notContainsRadio = new LNRadioButton(DE("nicht enthalten"));
    private final ListSelectionField userSelectionField = new ListSelectionField();
    private final DefaultLNComboBoxModel userComboModel = new DefaultLNComboBoxModel();
    private final DayField fromDayField = new DayField();
    private final DayField toDayField = new DayField();
    private final LNButton todayButton = new LNButton(DE("Heute"));
    private final LNButton next14DaysButton = new LNButton(DE("N\u00e4chsten 14 Tage"));

    private final LNRadioButton companiesRadio = new LNRadioButton(DE("Unternehmen"));
    private final LNRadioButton personsRadio = new LNRadioButton(DE("Personen"));

    private final LNCheckBox salesCheckBox = new LNCheckBox(DE("Umsatz"), false);
    private final LNCheckBox employeesCheckBox = new LNCheckBox(DE("Mitarbeiter"), false);
    private final LNCheckBox zipCheckBox = new LNCheckBox(DE("PLZ."), false);
    private final LNCheckBox countryCheckBox = new LNCheckBox(DE("Land"), false);
    private final LNCheckBox lastCheckCheckBox =
            new LNCheckBox(DE("letzte Adresspr\u00fcfung"), false);
    private final LNCheckBox noCheckCheckBox =
            new LNCheckBox(DE("Adresse noch nicht gepr\u00fcft"), false);

    private final FormattedNumberField salesFromField = new FormattedNumberField();
    private final FormattedNumberField salesToField = new FormattedNumberField();
    private final FormattedNumberField employeesFromField = new FormattedNumberField();
    private final FormattedNumberField employeesToField = new FormattedNumberField();
    private final ZipCodeNumberField zipFromField = new ZipCodeNumberField();
    private final ZipCodeNumberField zipToField = new ZipCodeNumberField();
    private final StringField countryField = new StringField();
    private final DayField lastCheckFromField = new DayField();
    private final DayField lastCheckToField = new DayField();

    private final LNCheckBox actionCheckBox = new LNCheckBox(DE("nach Aktionen filtern"), false);
    private final LNButton addActionButton = new LNButton(Text.valueOf("+"));
    private final LNButton removeActionButton = new LNButton(Text.valueOf("-"));
    private final LNLabel actionLabel = new LNLabel(DE("Folgende Aktionen sollen in den Memos enthalten sein"));
    private final Sheet actionSheet = new Sheet();
    private final SheetTable actionSheetTable = new SheetTable(actionSheet);

    private final LNCellFormat centerFormat =
            LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
    private final LNCellFormat leftFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT;

    /**
     * Flag nodes as returned by the flag servlet; loadFlags replaces it with an empty list on a
     * server error. It stays raw, and refreshFlagSheet casts each element to FlagTreeDataNode.
     */
    private List flagList = new ArrayList(0);

    /**
     * The single filter object edited in place. It is set once in loadData, and every listener,
     * state method and cell formula reads or writes it.
     */
    private ContactFilterData filterData;
    private boolean personsOnly;


    /**
     * initUserList runs first so the combo model already holds the users when loadData selects the
     * filter's user. registerListeners runs last, so values pushed into widgets while loading do
     * not trigger the sync methods that write back into filterData.
     */
    private ContactFilterDialogCreator(@NotNull UIContext context,
            @Nullable ContactFilterData oldFilterData,
            boolean personsOnly) {
        this.context = context;
        this.personsOnly = personsOnly;
        initUserList();
        initialize(oldFilterData);
        registerListeners();
    }

    private UIContext getContext() {
        return context;
    }

    /**
     * Finds the dialog containing rootPanel. It is only meaningful once the panel has been placed
     * in a shown dialog, which is the case for the commit check and the action buttons.
     */
    private XDialog getDialog() {
        return LNSwingUtilities.getXDialogAncestor(rootPanel);
    }

    /**
     * Copies filterData into the widgets. The order matters: filterData is settled first, then the
     * controls are set, then the update methods run, because those methods read filterData rather
     * than the widgets.
     */
    private void loadData(@Nullable ContactFilterData oldFilter) {

        // create a new filter data if no old data have been handed over
        filterData = oldFilter;
        if (oldFilter == null) {
            // With no old filter, a fresh one is created for the user reported by the access
            // bridge.
            filterData = new ContactFilterData(getAccessBridge().getUser());
        }

        // when filtering for persons only check it
        if (personsOnly) {
            // Persons-only mode overrides whatever the old filter said about persons.
            filterData.setFilterPersons(true);
        }

        // restore values of radio buttons
        companiesRadio.setEnabled(!personsOnly);
        // The two radios form a button group. With personsOnly true the companies radio is
        // deselected and disabled even if the data says companies, and the persons radio is
        // selected.
        companiesRadio.setSelected(filterData.isFilterCompanies() && !personsOnly);
        personsRadio.setSelected(filterData.isFilterPersons() || personsOnly);
        andRadio.setSelected(filterData.isUseLogicalAnd());
        orRadio.setSelected(!filterData.isUseLogicalAnd());

        // restore values of a range (sales)
        salesCheckBox.setSelected(filterData.isFilterSales());
        // A range is written into its fields only when that filter is on. Otherwise the fields
        // keep their initial empty values, and updateFieldEditability later makes them read-only.
        if (filterData.isFilterSales()) {
            salesToField.setValue(new FormattedNumber(filterData.getToSales(), 0, true));
            salesFromField.setValue(new FormattedNumber(filterData.getFromSales(), 0, true));
        }

        // restore values of a range (employees)
        employeesCheckBox.setSelected(filterData.isFilterEmployees());
        if (filterData.isFilterEmployees()) {
            employeesToField.setValue(new FormattedNumber(filterData.getToEmployees(), 0, true));
            employeesFromField.setValue(new FormattedNumber(filterData.getFromEmployees(), 0, true));
        }

        // restore values of a range (zip code)
        zipCheckBox.setSelected(filterData.isFilterZip());
        if (filterData.isFilterZip()) {
            zipToField.setValue(new ZipCodeNumber(filterData.getToZip()));
            zipFromField.setValue(new ZipCodeNumber(filterData.getFromZip()));
        }

        // restore value (country)
        countryCheckBox.setSelected(filterData.isFilterCountry());
        if (filterData.isFilterCountry()) {
            countryField.setStringValue(filterData.getFilteredCountry());
        }

        // restore last audit date values
        lastCheckCheckBox.setSelected(filterData.isFilterLastCheck());
        if (filterData.isFilterLastCheck()) {
            lastCheckToField.setValue(filterData.getToLastCheck());
            lastCheckFromField.setValue(filterData.getFromLastCheck());
        }

        // restore value never audited date
        noCheckCheckBox.setSelected(filterData.isFilterNoCheck());

        // restore value flag filter
        flagFilterCheckBox.setSelected(filterData.isFilterFlags());

        // restore value memo filter contains/not contains
        memoFilterCheckBox.setSelected(filterData.isFilterMemos());
        // The contains and not-contains radios are set to opposite values from one boolean, so
        // exactly one of the pair ends up selected.
        containsRadio.setSelected(filterData.isContainsMemo());
        notContainsRadio.setSelected(!filterData.isContainsMemo());

        // restore values of the time range filter
        allUsersCheckBox.setSelected(filterData.isAllUsers());
        // Selects the filter's user in the combo model. The user listener is not registered yet,
        // so this does not write back into filterData.
        userComboModel.setSelectedItem(filterData.getUser());
        wholePeriodCheckBox.setSelected(filterData.isIgnoreTime());
        // An unset (NIL) time range is shown as today to today plus 14 days. For example, with
        // both ends NIL, the from field shows today and the to field shows the date two weeks
        // later. These values only go into the widgets; filterData keeps NIL until a field changes
        // or a range button is pressed.
        Date fromTime = filterData.getFromTime().isNIL() ? Date.today() :
                filterData.getFromTime();
        fromDayField.setValue(fromTime);
        Date toTime = filterData.getToTime().isNIL() ?
                (Date) ((Date) Date.today()).add(Days.valueOf(14)) :
                filterData.getToTime();
        toDayField.setValue(toTime);

        // update the filter action states
        actionCheckBox.setSelected(filterData.isFilterActions());

        // set graphical stuff to status corresponding to the fetched
        // filter data
        updateFieldEditability();
        // Applies enabled and usable states, then builds the flag and action sheets from the
        // loaded data. refreshFlagSheet needs flagList, which setupData loaded before calling this
        // method.
        updateFlagSheetState();
        updateMemoState();
        refreshFlagSheet();
        refreshActionSheet();
    }

    /**
     * Fetches the bridge singleton inside a privileged action, so the call runs with this code's
     * own permissions rather than those of its callers.
     */
    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged(
                (PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    /**
     * Initializes the list of users.
     */
    private void initUserList() {
        userComboModel.setItemList(fetchUsers());
    }


    /**
     * Builds the whole UI, then loads data. The cell formats are set up before any sheet uses
     * centerFormat, and setupData comes last because it fills sheets and widgets that the layout
     * steps have created.
     */
    private void initialize(ContactFilterData oldFilterData) {
        // create layout panels
        layoutGroupPanel();

        // create cell formats
        initCellFormats();

        // create flag editor components
        layoutFlagPanel();

        // create memo type editor components
        layoutMemoPanel();

        // create company data filter components
        layoutCompanyPanel();

        // Initialize button groups
        initButtonGroups();

        // compose panels
        layoutRootPanel();

        // load available filter data
        setupData(oldFilterData);
    }

    /**
     * Column 0, rows 0 and 1; the two radios are made mutually exclusive in initButtonGroups.
     */
    private void layoutGroupPanel() {
        groupPanel.add(0, 0, companiesRadio);
        groupPanel.add(0, 1, personsRadio);
    }

    /**
     * centerFormat is a private clone of the factory format, so attaching the checkbox editor and
     * renderer changes only this dialog's format. leftFormat is used unchanged.
     */
    private void initCellFormats() {
        LNCheckBox centerCheckBox = new LNCheckBox(Text.NIL, false);
        centerFormat.setCellEditor(centerCheckBox);
        centerFormat.setCellRenderer(centerCheckBox.getCellRenderer());
    }

    /**
     * Arguments are column, row, and then column and row span: the checkbox and the sheet span
     * both columns, and the AND/OR radios share row 1. The sheet's row takes spare height and may
     * be shrunk when space is short.
     */
    private void layoutFlagPanel() {
        flagPanel.add(0, 0, 2, 1, flagFilterCheckBox);
        flagPanel.add(0, 1, andRadio);
        flagPanel.add(1, 1, orRadio);
        flagPanel.add(0, 2, 2, 1, flagSheetTable, FormAlignment.BOTH_FILL);
        flagPanel.addColToFillIfSpaceAvailable(1);
        flagPanel.addRowToFillIfSpaceAvailable(2);
        flagPanel.setRowToCrunchIfNecessary(flagSheetTable, 20);
    }

    /**
     * The left columns hold the user choice, the memo label, the contains radios and the memo-type
     * sheet. The right columns hold the time range, the action checkbox and label, the action
     * sheet, and the add/remove buttons. Spare width goes to columns 1 and 2 with weights 1.0 and
     * 2.0, so column 2 gets two thirds of it. Row 5, with both sheets, takes spare height.
     */
    private void layoutMemoPanel() {
        memoPanel.add(0, 0, 2, 1, memoFilterCheckBox);
        memoPanel.add(0, 1, 1, 2, userPanel);
        memoPanel.add(0, 3, 2, 1, memoLabel);
        memoPanel.add(0, 4, containsRadio);
        memoPanel.add(1, 4, notContainsRadio);
        memoPanel.add(0, 5, 2, 1, memoSheetTable, FormAlignment.BOTH_FILL);
        memoPanel.add(2, 1, 2, 2, timeRangePanel);
        memoPanel.add(2, 3, 2, 1, actionCheckBox);
        memoPanel.add(2, 4, 2, 1, actionLabel);
        memoPanel.add(2, 5, actionSheetTable, FormAlignment.BOTH_FILL);
        memoPanel.add(3, 5, actionButtonPanel, FormAlignment.CENTER);
        memoPanel.addColToFillIfSpaceAvailable(1, 1.0);
        memoPanel.addColToFillIfSpaceAvailable(2, 2.0);
        memoPanel.addRowToFillIfSpaceAvailable(5);
        memoPanel.setRowToCrunchIfNecessary(5, 175);

        VerticalFormFlowLayout actionButtonLayout =
                VerticalFormFlowLayout.createEmbeddedDefault(actionButtonPanel);
        actionButtonLayout.addRow(addActionButton);
        actionButtonLayout.addRow(removeActionButton);

        // Row 0 holds from, the "bis" label, to and the today button. Row 1 holds the whole-period
        // checkbox over three columns and the next-14-days button under the today button.
        FormLayout timeRangeLayout = FormLayout.createEmbeddedDefault(timeRangePanel);
        timeRangeLayout.add(0, 0, fromDayField);
        timeRangeLayout.add(1, 0, new LNLabel(DE("bis")), FormAlignment.LABEL_WEST);
        timeRangeLayout.add(2, 0, toDayField);
        timeRangeLayout.add(3, 0, todayButton, FormAlignment.HORIZONTAL_FILL);
        timeRangeLayout.add(0, 1, 3, 1, wholePeriodCheckBox);
        timeRangeLayout.add(3, 1, next14DaysButton);

        // The user list field shows the shared combo model, whose selection the user listener
        // copies into filterData.
        userSelectionField.setModel(userComboModel);

        VerticalFormFlowLayout userLayout = VerticalFormFlowLayout.createEmbeddedDefault(userPanel);
        userLayout.addRow(userSelectionField);
        userLayout.addRow(allUsersCheckBox);
    }

    /**
     * Every range and text field gets a minimum width of 75, keeping the sales field's own minimum
     * height, so the columns do not collapse. Each of rows 0 to 4 is checkbox, label, from field,
     * "bis" label and to field; the country row has no to part. The no-check box spans all five
     * columns in row 5.
     */
    private void layoutCompanyPanel() {
        Dimension minDim = new Dimension(75, salesFromField.getMinimumSize().height);
        salesFromField.setMinimumSize(minDim);
        salesToField.setMinimumSize(minDim);
        employeesFromField.setMinimumSize(minDim);
        employeesToField.setMinimumSize(minDim);
        zipFromField.setMinimumSize(minDim);
        zipToField.setMinimumSize(minDim);
        countryField.setMinimumSize(minDim);
        lastCheckFromField.setMinimumSize(minDim);
        lastCheckToField.setMinimumSize(minDim);

        companyPanel.add(0, 0, salesCheckBox);
        companyPanel.add(1, 0, new LNLabel(DE("von (DE:Zahlenwert)")), FormAlignment.LABEL_WEST);
        companyPanel.add(2, 0, salesFromField, FormAlignment.HORIZONTAL_FILL);
        companyPanel.add(3, 0, new LNLabel(DE("bis")), FormAlignment.LABEL_WEST);
        companyPanel.add(4, 0, salesToField);

        companyPanel.add(0, 1, employeesCheckBox);
        companyPanel.add(1, 1, new LNLabel(DE("von (DE:Zahlenwert)")), FormAlignment.LABEL_WEST);
        companyPanel.add(2, 1, employeesFromField, FormAlignment.HORIZONTAL_FILL);
        companyPanel.add(3, 1, new LNLabel(DE("bis")), FormAlignment.LABEL_WEST);
        companyPanel.add(4, 1, employeesToField);

        companyPanel.add(0, 2, zipCheckBox);
        companyPanel.add(1, 2, new LNLabel(DE("von (DE:Zahlenwert)")), FormAlignment.LABEL_WEST);
        companyPanel.add(2, 2, zipFromField, FormAlignment.HORIZONTAL_FILL);
        companyPanel.add(3, 2, new LNLabel(DE("bis")), FormAlignment.LABEL_WEST);
        companyPanel.add(4, 2, zipToField);

        companyPanel.add(0, 3, countryCheckBox);
        companyPanel.add(1, 3, new LNLabel(DE("Land:")), FormAlignment.LABEL_WEST);
        companyPanel.add(2, 3, countryField, FormAlignment.HORIZONTAL_FILL);

        companyPanel.add(0, 4, lastCheckCheckBox);
        companyPanel.add(1, 4, new LNLabel(DE("von (DE:Datum)")), FormAlignment.LABEL_WEST);
        companyPanel.add(2, 4, lastCheckFromField, FormAlignment.HORIZONTAL_FILL);
        companyPanel.add(3, 4, new LNLabel(DE("bis")), FormAlignment.LABEL_WEST);
        companyPanel.add(4, 4, lastCheckToField);

        companyPanel.add(0, 5, 5, 1, noCheckCheckBox);
    }

    /**
     * Groups each radio pair so only one of the pair can be selected: companies/persons, AND/OR,
     * contains/not contains.
     */
    private void initButtonGroups() {
        ButtonGroup companyGroup = new ButtonGroup();
        companyGroup.add(companiesRadio);
        companyGroup.add(personsRadio);
        ButtonGroup logicalGroup = new ButtonGroup();
        logicalGroup.add(andRadio);
        logicalGroup.add(orRadio);
        ButtonGroup treeGroup = new ButtonGroup();
        treeGroup.add(containsRadio);
        treeGroup.add(notContainsRadio);
    }

    /**
     * Group panel top left, company panel below it, the flag panel on the right spanning both
     * rows, and the memo panel across the full bottom row. Column 1 and row 2 take spare space.
     */
    private void layoutRootPanel() {
        rootPanel.setBackground(new Color(ColorStore.ALICE_BLUE.getRGB()));
        FormLayout rootLayout = FormLayout.createEmbeddedDefault(rootPanel);
        rootLayout.add(0, 0, groupPanel, FormAlignment.HORIZONTAL_FILL);
        rootLayout.add(0, 1, companyPanel, FormAlignment.VERTICAL_FILL);
        rootLayout.add(1, 0, 1, 2, flagPanel, FormAlignment.BOTH_FILL);
        rootLayout.add(0, 2, 2, 1, memoPanel, FormAlignment.BOTH_FILL);
        rootLayout.addColumnToFillIfSpaceAvailable(1);
        rootLayout.addRowToFillIfSpaceAvailable(2);
        rootLayout.setRowToCrunchIfNecessary(1, 175);
    }

    /**
     * Flags are loaded and the memo and action sheets are structured before loadData, which
     * refreshes the flag and action sheets and sets the memo state.
     */
    private void setupData(ContactFilterData oldFilter) {
        loadFlags();
        populateMemoSheet();
        initActionSheet();
        loadData(oldFilter);
    }

    /**
     * Connects every control to filterData. Checkbox listeners copy all checkbox states through
     * saveFilterState, radio pairs and fields have dedicated listeners, and the buttons edit the
     * action set or the time range.
     */
    private void registerListeners() {
        // Last-check and no-check exclude each other: ticking last-check while no-check is ticked
        // clears no-check. For example, with no-check on and last-check then ticked, no-check
        // becomes !true = false. The state is saved before updateFieldEditability so the date
        // fields follow the new value.
        lastCheckCheckBox.addActionListener(runThenSync(() -> {
            if (noCheckCheckBox.isSelected()) {
                noCheckCheckBox.setSelected(!lastCheckCheckBox.isSelected());
            }
            saveFilterState();
            updateFieldEditability();
        }));
        // Mirror rule: ticking no-check while last-check is on clears last-check. The change
        // reaches filterData through the save that runThenSync performs afterwards.
        noCheckCheckBox.addActionListener(runThenSync(() -> {
            if (lastCheckCheckBox.isSelected()) {
                lastCheckCheckBox.setSelected(!noCheckCheckBox.isSelected());
            }
        }));
        // Each update method reads filterData, so the checkbox states are saved first and the
        // update then sees the click.
        salesCheckBox.addActionListener(syncThenRun(this::updateFieldEditability));
        employeesCheckBox.addActionListener(syncThenRun(this::updateFieldEditability));
        zipCheckBox.addActionListener(syncThenRun(this::updateFieldEditability));
        countryCheckBox.addActionListener(syncThenRun(this::updateFieldEditability));
        memoFilterCheckBox.addActionListener(syncThenRun(this::updateMemoState));
        flagFilterCheckBox.addActionListener(syncThenRun(this::updateFlagSheetState));
        actionCheckBox.addActionListener(syncThenRun(this::updateActionState));
        wholePeriodCheckBox.addActionListener(syncThenRun(this::updateMemoState));
        allUsersCheckBox.addActionListener(syncThenRun(this::updateMemoState));

        // Both radios of each pair get the same listener. A switch changes selection on both, and
        // each event writes the same value taken from one of the radios.
        andRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection", logicalAndListener);
        orRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection", logicalAndListener);

        companiesRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection", companyListener);
        personsRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection", companyListener);
        containsRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection", containsListener);
        notContainsRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection", containsListener);

        // Each field listener passes through guardedListener, so nothing is written while
        // filterData is unset.
        salesFromField.addPropertyChangeListener(guardedListener(this::syncSalesFrom));
        salesToField.addPropertyChangeListener(guardedListener(this::syncSalesTo));
        employeesFromField.addPropertyChangeListener(guardedListener(this::syncEmployeesFrom));
        employeesToField.addPropertyChangeListener(guardedListener(this::syncEmployeesTo));
        zipFromField.addPropertyChangeListener(guardedListener(this::syncZipFrom));
        zipToField.addPropertyChangeListener(guardedListener(this::syncZipTo));
        countryField.addPropertyChangeListener(guardedListener(this::updateCountryCode));
        lastCheckFromField.addPropertyChangeListener(guardedListener(this::updateLastCheckFrom));
        lastCheckToField.addPropertyChangeListener(guardedListener(this::updateLastCheckTo));
        fromDayField.addPropertyChangeListener(guardedListener(this::updateFromTime));
        toDayField.addPropertyChangeListener(guardedListener(this::updateToTime));
        // The combo model's listener keeps filterData's user equal to the model's selection.
        userComboModel.addListDataListener(userListener);

        addActionButton.addActionListener(this::addAction);
        removeActionButton.addActionListener(this::removeAction);

        todayButton.addActionListener(this::setToday);
        next14DaysButton.addActionListener(this::setTodayPlus14Days);
    }

    /**
     * Saves all checkbox states into filterData, then runs the update, for updates that depend on
     * the new state.
     */
    private ActionListener syncThenRun(Runnable runnable) {
        return e -> {
            saveFilterState();
            runnable.run();
        };
    }

    /**
     * Runs the action first and saves afterwards, so checkbox changes the action makes are saved
     * too.
     */
    private ActionListener runThenSync(Runnable runnable) {
        return e -> {
            runnable.run();
            saveFilterState();
        };
    }

    /**
     * Copies every filter checkbox into filterData. Radio selections and field values are not
     * included; they are written by their own listeners.
     */
    private void saveFilterState() {
        filterData.setFilterFlags(flagFilterCheckBox.isSelected());
        filterData.setFilterSales(salesCheckBox.isSelected());
        filterData.setFilterEmployees(employeesCheckBox.isSelected());
        filterData.setFilterZip(zipCheckBox.isSelected());
        filterData.setFilterCountry(countryCheckBox.isSelected());
        filterData.setFilterLastCheck(lastCheckCheckBox.isSelected());
        filterData.setFilterNoCheck(noCheckCheckBox.isSelected());
        filterData.setFilterMemos(memoFilterCheckBox.isSelected());
        filterData.setFilterActions(actionCheckBox.isSelected());

        filterData.setIgnoreTime(wholePeriodCheckBox.isSelected());
        filterData.setAllUsers(allUsersCheckBox.isSelected());
    }

    /**
     * Wraps a field sync so it does nothing until filterData has been assigned in loadData.
     */
    private PropertyChangeListener guardedListener(Runnable action) {
        return e -> {
            if (filterData == null) {
                return;
            } else {
                action.run();
            }
        };
    }

    /**
     * Instance field initializers run before the constructor body, so these listeners exist when
     * registerListeners adds them. Switching AND/OR rebuilds the flag sheet, because AND mode adds
     * a third "nicht enthalten" column.
     */
    private final PropertyChangeListener logicalAndListener = (PropertyChangeEvent e) -> {
        filterData.setUseLogicalAnd(andRadio.isSelected());
        refreshFlagSheet();
    };
    /**
     * Stores whether contacts must contain, or must not contain, the selected memo types.
     */
    private final PropertyChangeListener containsListener = (PropertyChangeEvent e) -> {
        filterData.setContainsMemo(containsRadio.isSelected());
    };
    /**
     * Only the companies flag is written here; the persons flag is changed only in loadData.
     */
    private final PropertyChangeListener companyListener = (PropertyChangeEvent e) -> {
        filterData.setFilterCompanies(companiesRadio.isSelected());
    };

    /**
     * Keeps the range ordered by raising the upper bound. For example, from 500 with to 200 gives
     * to = 500. This method stores only the from value; the to field's own listener handles its
     * value.
     */
    private void syncSalesFrom() {
        if (salesToField.getFormattedNumber().intValue() <
                salesFromField.getFormattedNumber().intValue()) {
            salesToField.setValue(salesFromField.getValue());
        }
        filterData.setFromSales(salesFromField.getFormattedNumber().intValue());
    }

    /**
     * Mirror of syncSalesFrom: a to value below from pulls from down to it, for example to 100
     * with from 300 gives from = 100.
     */
    private void syncSalesTo() {
        if (salesFromField.getFormattedNumber().intValue() >
                salesToField.getFormattedNumber().intValue()) {
            salesFromField.setValue(salesToField.getValue());
        }
        filterData.setToSales(salesToField.getFormattedNumber().intValue());
    }

    /**
     * Same ordering rule as for sales, applied to the employee count range.
     */
    private void syncEmployeesFrom() {
        if (employeesToField.getFormattedNumber().intValue() <
                employeesFromField.getFormattedNumber().intValue()) {
            employeesToField.setValue(employeesFromField.getValue());
        }
        filterData.setFromEmployees(employeesFromField.getFormattedNumber().intValue());
    }

    /**
     * Lowers the employee from value when to drops below it, then stores to.
     */
    private void syncEmployeesTo() {
        if (employeesFromField.getFormattedNumber().intValue() >
                employeesToField.getFormattedNumber().intValue()) {
            employeesFromField.setValue(employeesToField.getValue());
        }
        filterData.setToEmployees(employeesToField.getFormattedNumber().intValue());
    }

    /**
     * Zip codes are compared and stored as int values of the field's formatted number, using the
     * same raise-the-upper-bound rule.
     */
    private void syncZipFrom() {
        if (zipToField.getFormattedNumber().intValue() <
                zipFromField.getFormattedNumber().intValue()) {
            zipToField.setValue(zipFromField.getValue());
        }
        filterData.setFromZip(zipFromField.getFormattedNumber().intValue());
    }

    /**
     * Lowers zip from to zip to when it would exceed it, then stores to.
     */
    private void syncZipTo() {
        if (zipFromField.getFormattedNumber().intValue() >
                zipToField.getFormattedNumber().intValue()) {
            zipFromField.setValue(zipToField.getValue());
        }
        filterData.setToZip(zipToField.getFormattedNumber().intValue());
    }

    /**
     * Stores the typed country text into the filter's country code, whether or not the country
     * checkbox is on.
     */
    private void updateCountryCode() {
        filterData.setFilterCountryCode(countryField.getStringValue());
    }

    /**
     * An empty from date stores nothing. Otherwise, if to is empty or earlier, it is set to the
     * same day, for example from 10 with to 5 gives to = 10. Then from is stored.
     */
    private void updateLastCheckFrom() {
        Date from = lastCheckFromField.getDate();
        if (from.isNIL()) {
            return;
        }
        Date to = lastCheckToField.getDate();
        if (to.isNIL() || to.isBefore(from)) {
            lastCheckToField.setValue(lastCheckFromField.getValue());
        }
        filterData.setFromLastCheck(from);
    }

    /**
     * Mirror rule: an empty to stores nothing; an empty or later from is set to to's day before to
     * is stored.
     */
    private void updateLastCheckTo() {
        Date to = lastCheckToField.getDate();
        if (to.isNIL()) {
            return;
        }
        Date from = lastCheckFromField.getDate();
        if (from.isNIL() || from.isAfter(to)) {
            lastCheckFromField.setValue(lastCheckToField.getValue());
        }
        filterData.setToLastCheck(to);
    }

    /**
     * Stores the field's date as is, including NIL when the field is cleared.
     */
    private void updateFromTime() {
        filterData.setFromTime(fromDayField.getDate());
    }

    private void updateToTime() {
        filterData.setToTime(toDayField.getDate());
    }

    /**
     * Rebuilds the flag sheet from scratch because its column count depends on the logic mode: two
     * columns in OR mode, three in AND mode. Only activated flags get a row, and each row reads
     * and writes filterData through its formula, so ticking a cell needs no rebuild.
     */
    private void refreshFlagSheet() {
        boolean useLogicalAnd = filterData.isUseLogicalAnd();

        flagSheet.removeAllRows();
        flagSheet.removeAllColumns();
        flagSheet.removeAllColumnLabels();

        flagSheet.addColumn().setColumnAdjustingWeight(1.0);
        flagSheet.getColumn(0).setColumnWidth(150);
        flagSheet.addColumn().setCellType(checkBoxCellType);
        flagSheet.getColumn(1).setFormat(centerFormat);
        if (useLogicalAnd) {
            flagSheet.addColumn().setCellType(checkBoxCellType);
            flagSheet.getColumn(2).setFormat(centerFormat);
        }
        ColumnLabels labels = flagSheet.addColumnLabels();
        labels.getLabelCell(0).setValue(DE("Flag"));
        labels.getLabelCell(1).setValue(DE("enthalten"));
        if (useLogicalAnd) {
            labels.getLabelCell(2).setValue(DE("nicht enthalten"));
        }

        for (Object aFlagList : flagList) {
            FlagTreeDataNode flagNode = (FlagTreeDataNode) aFlagList;
            if (flagNode.isActivated()) {
                Row row = flagSheet.addRow();
                row.setFormula(new FlagCellFormula(flagNode));
                row.getCell(0).setFormat(leftFormat);
            }
        }
        flagSheet.fireSheetChanged();
    }

    /**
     * Only rows are rebuilt; the single column and its label are created once in initActionSheet.
     * Rows follow the iteration order of the filter's action set.
     */
    private void refreshActionSheet() {
        Set contactActionSet = filterData.getContactActionSet();
        actionSheet.removeAllRows();

        for (Object contactAction : contactActionSet) {
            Row row = actionSheet.addRow();
            row.getCell(0).setValue(contactAction);
        }
        actionSheet.fireSheetChanged();
    }

    /**
     * Built once: one row per memo type from MemoType.getMemoList(), with a name column and a
     * checkbox column bound to filterData through MemoTypeCellFormula.
     */
    private void populateMemoSheet() {
        List memoList = MemoType.getMemoList();

        Column nameCol = memoSheet.addColumn();
        nameCol.setFormat(leftFormat);
        nameCol.setColumnWidth(300);
        Column checkBoxCol = memoSheet.addColumn();
        checkBoxCol.setFormat(centerFormat);
        checkBoxCol.setCellType(checkBoxCellType);
        checkBoxCol.setColumnWidth(50);
        ColumnLabels labels = memoSheet.addColumnLabels();
        labels.getLabelCell(0).setValue(DE("Memotyp"));
        labels.getLabelCell(1).setValue(DE("selektiert"));
        for (Object aMemoList : memoList) {
            MemoType memoType = (MemoType) aMemoList;
            Row row = memoSheet.addRow();
            row.setFormula(new MemoTypeCellFormula(memoType));
        }
        memoSheet.fireSheetChanged();
    }

    /**
     * Creates the single action column and hooks the selection listener, so the remove button
     * follows the focused cell.
     */
    private void initActionSheet() {
        actionSheet.addColumn().setColumnWidth(300);
        actionSheet.addColumnLabels().getLabelCell(0).setValue(DE("ausgew\u00e4hlte Aktionen"));
        actionSheetTable.getSelectionModel().addSelectionListener(selectionListener);
        actionSheet.fireSheetChanged();
    }

    /**
     * Only the finished selection change matters: it re-evaluates the action buttons.
     */
    private LNTableSelectionListener selectionListener = new LNTableSelectionListener() {

        @Override
        public void selectionWillChange(LNTableSelectionEvent event) {

        }

        @Override
        public void selectionChanged(LNTableSelectionEvent e) {
            updateActionState();
        }
    };

    /**
     * Copies the model's current selection into filterData each time contentsChanged fires;
     * additions and removals are ignored.
     */
    private ListDataListener userListener = new ListDataListener() {

        @Override
        public void intervalAdded(ListDataEvent e) {
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            filterData.setUser((IdentifiableView) userComboModel.getSelectedItem());
        }

    };

    /**
     * Each range's fields are editable only while its filter is on in filterData. No-check has no
     * fields.
     */
    private void updateFieldEditability() {
        salesFromField.setEditable(filterData.isFilterSales());
        salesToField.setEditable(filterData.isFilterSales());
        employeesFromField.setEditable(filterData.isFilterEmployees());
        employeesToField.setEditable(filterData.isFilterEmployees());
        zipFromField.setEditable(filterData.isFilterZip());
        zipToField.setEditable(filterData.isFilterZip());
        countryField.setEditable(filterData.isFilterCountry());
        lastCheckFromField.setEditable(filterData.isFilterLastCheck());
        lastCheckToField.setEditable(filterData.isFilterLastCheck());
    }

    /**
     * Makes the flag table usable or unusable depending on the status of the flag check
     * box. Also makes the radio buttons selectable or not selectable, but does not change
     * their selection.
     */
    private void updateFlagSheetState() {
        flagSheetTable.setUsable(filterData.isFilterFlags());
        flagSheetTable.repaint();
        andRadio.setEnabled(filterData.isFilterFlags());
        orRadio.setEnabled(filterData.isFilterFlags());
    }

    /**
     * Makes the memo table usable or unusable depending on the status of the memo check
     * box. Also makes the radio buttons selectable or not selectable, but does not change
     * their selection.
     */
    private void updateMemoState() {
        memoSheetTable.setUsable(filterData.isFilterMemos());
        memoSheetTable.repaint();
        containsRadio.setEnabled(filterData.isFilterMemos());
        notContainsRadio.setEnabled(filterData.isFilterMemos());
        actionCheckBox.setEnabled(filterData.isFilterMemos());
        wholePeriodCheckBox.setEnabled(filterData.isFilterMemos());
        // The date fields and range buttons need memo filtering on and the whole-period box off.
        // For example, memos on with whole period ticked leaves them read-only and disabled.
        fromDayField.setEditable(filterData.isFilterMemos() && !wholePeriodCheckBox.isSelected());
        toDayField.setEditable(filterData.isFilterMemos() && !wholePeriodCheckBox.isSelected());
        todayButton.setEnabled(filterData.isFilterMemos() && !wholePeriodCheckBox.isSelected());
        next14DaysButton.setEnabled(filterData.isFilterMemos() && !wholePeriodCheckBox.isSelected());
        // The user choice is usable only for memo filtering without "all users". Action state is
        // refreshed last because it also depends on the memo filter.
        userSelectionField.setUsable(filterData.isFilterMemos() && !filterData.isAllUsers());
        allUsersCheckBox.setEnabled(filterData.isFilterMemos());
        updateActionState();
    }

    /**
     * Action filtering needs both the action filter and the memo filter. Removing additionally
     * needs a focused cell in the action sheet.
     */
    private void updateActionState() {
        // enable actions filter only when filtering for memos as well
        actionSheetTable.setUsable(filterData.isFilterActions() && filterData.isFilterMemos());
        actionSheetTable.repaint();

        addActionButton.setEnabled(filterData.isFilterActions() && filterData.isFilterMemos());
        LNTableCell selectedCell = actionSheetTable.getSelectionModel().getSelection().getFocusedCell();
        removeActionButton.setEnabled(selectedCell != null && filterData.isFilterActions() && filterData.isFilterMemos());
    }

    /**
     * Collects every user from the user tree data model into a new list for the combo model.
     */
    private List<UserTreeDataNode> fetchUsers() {
        List<UserTreeDataNode> userList = new ArrayList<>();
        UserTreeDataModel treeModel = DataModelAccess.get(UserDataModelGenerator.class);
        IteratorUtil.buildList(treeModel.getAllUsersIterator(true), userList);
        return userList;
    }

    /**
     * On a server error the message is shown and the list becomes empty, so the flag sheet gets no
     * rows.
     */
    private void loadFlags() {
        try {
            FlagServlet servlet = ServletAccess.get(FlagServlet.class);
            flagList = servlet.readFlagList();
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(getContext(), e);
            flagList = Collections.emptyList();
        }
    }

    // validation of the filter

    private void confirmAndRun(Runnable action) {
        Data errorText = validateFilter();
        if (errorText.isNIL()) {
            action.run();
        } else {
            LNOptionPane.showErrorMessage(getDialog(), DE("Kontakte filtern"), errorText);
        }
    }

    /**
     * Checks run in a fixed order, and the first failure is returned. A last-check filter needs
     * both dates; flag, memo and action filters each need at least one entry. UITextBlock.NIL
     * means the filter is valid.
     */
    private Data validateFilter() {
        // first check the last check date range if filtering on it
        if (filterData.isFilterLastCheck()) {
            if (filterData.getFromLastCheck().isNIL()) {
                return UITextBlock.DE("Es wurde kein Startwert des letzen Pr\u00fcfdatums " +
                        "eingegeben.\nBitte geben Sie Start- und Zielwert des letzten Pr\u00fcfdatums an.");
            } else if (filterData.getToLastCheck().isNIL()) {
                return UITextBlock.DE("Es wurde kein Zielwert des letzen Pr\u00fcfdatums " +
                        "eingegeben.\nBitte geben Sie Start- und Zielwert des letzten Pr\u00fcfdatums an.");
            }
        }
        if (flagFilterCheckBox.isSelected() && filterData.getFlagMap().isEmpty()) {
            return UITextBlock.DE("Es wurden keine Flags ausgew\u00e4hlt.\nBitte w\u00e4hlen Sie " +
                    "mindestens ein Flag aus.");
        }
        if (memoFilterCheckBox.isSelected() && filterData.getMemoTypeList().isEmpty()) {
            return UITextBlock.DE("Es wurden keine Memotypen ausgew\u00e4hlt.\nBitte w\u00e4hlen " +
                    "Sie mindestens einen Memotyp aus.");
        }
        if (actionCheckBox.isSelected() && filterData.getContactActionSet().isEmpty()) {
            return UITextBlock.DE("Es wurden keine Aktionen ausgew\u00e4hlt.\nBitte w\u00e4hlen " +
                    "Sie mindestens eine Aktion aus.");
        }
        return UITextBlock.NIL;
    }

    /**
     * A null selection from the action chooser leaves the filter unchanged. Otherwise the action
     * is added and the sheet rebuilt.
     */
    private void addAction(ActionEvent e) {
        IdentifiableView selectedAction =
                ContactActionDialog.show(getDialog(), getContext()).getSelectedAction();
        if (selectedAction == null) {
            return;
        }
        filterData.addContactAction(selectedAction);
        refreshActionSheet();

    }

    /**
     * Without a focused cell nothing is removed. The focused cell's value is taken as the action
     * to drop from filterData before the sheet is rebuilt.
     */
    private void removeAction(ActionEvent e) {
        LNTableCell selectedCell = actionSheetTable.getSelectionModel().getSelection().getFocusedCell();
        if (selectedCell == null) {
            return;
        }
        IdentifiableView contactAction =
                (IdentifiableView) actionSheet.getCell(selectedCell).getValue();
        filterData.removeContactData(contactAction);
        refreshActionSheet();
    }

    /**
     * Sets both ends to today in the fields and in filterData.
     */
    private void setToday(ActionEvent e) {
        Date today = Date.today();
        setUiTimeRange(today, today);
        setFilterTimeRange(today, today);
    }

    /**
     * From today to today plus 14 days, for example a range that starts on day 1 and ends on day
     * 15, written to both the fields and filterData.
     */
    private void setTodayPlus14Days(ActionEvent e) {
        Date today = Date.today();
        Date todayPlus14Days = (Date) today.add(Days.valueOf(14));
        setUiTimeRange(today, todayPlus14Days);
        setFilterTimeRange(today, todayPlus14Days);
    }

    /**
     * Only puts the dates into the two day fields; setFilterTimeRange stores them in the filter.
     */
    private void setUiTimeRange(Date from, Date to) {
        toDayField.setValue(to);
        fromDayField.setValue(from);
    }

    /**
     * Stores both range ends into filterData directly.
     */
    private void setFilterTimeRange(Date from, Date to) {
        filterData.setFromTime(from);
        filterData.setToTime(to);
    }

    /**
     * Binds one sheet row to one flag node. Column 0 shows the node, column 1 whether it is
     * selected, and column 2 (only present in AND mode) whether it is negated. Edits to columns 1
     * and 2 go straight to filterData and return true; column 0 is not editable and returns false.
     */
    private class FlagCellFormula implements CellFormula {

        private FlagTreeDataNode flagNode;

        FlagCellFormula(FlagTreeDataNode flagNode) {
            this.flagNode = flagNode;
        }

        @Override
        public Object getValue(Cell cell) {
            switch (cell.getColumnIndex()) {
                case 0:
                    return flagNode;
                case 1:
                    return filterData.isSelected(flagNode);
                case 2:
                    return filterData.isNegated(flagNode);
                default:
                    return "Unknown Column";
            }
        }

        @Override
        public boolean setValue(Cell cell, Object value) {
            switch (cell.getColumnIndex()) {
                case 1:
                    filterData.setSelected(flagNode, (Boolean) value);
                    return true;
                case 2:
                    filterData.setNegated(flagNode, (Boolean) value);
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Binds one sheet row to one memo type. Column 0 shows the type, and column 1 reads and writes
     * its selection in filterData; only column 1 accepts edits.
     */
    private class MemoTypeCellFormula implements CellFormula {

        private MemoType memoType;

        MemoTypeCellFormula(MemoType memoType) {
            this.memoType = memoType;
        }

        @Override
        public Object getValue(Cell cell) {
            switch (cell.getColumnIndex()) {
                case 0:
                    return memoType;
                case 1:
                    return filterData.isSelectedMemoType(memoType);
                default:
                    return "Unknown Column";
            }
        }

        @Override
        public boolean setValue(Cell cell, Object value) {
            if (cell.getColumnIndex() == 1) {
                filterData.setSelectedMemoType(memoType, (Boolean) value);
                return true;
            }
            return false;
        }
    }
}
