/*
 * Edits a formula-based calculation container in place. The user types a formula into a string
 * field, and a sheet below it shows one row per variable with its name, position or account,
 * transaction type, value get type and year-to-date setting. VariableOperandHandler is the shared
 * state between the two: the formula field parses through it, and both the row rebuild and the
 * commit read its list of parsed variables. A valid new field value is written into the container
 * together with those variables, and the section model is then told "KEY_calculationDelegate"
 * changed. Sheet data edits re-read the container and fire the same property. initDPSection must
 * run before any refresh, since the rows and handlers dereference the section model.
 */
package com.calnolio.summa.client.sections.position.properties.calculated;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.FormulaStringField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.DefaultLNCellContentFormatter;
import com.calnolio.lisa.widgets.table.LNCellBackground;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.view.viewfiltertreemodel.DoNotShowAnyChildIfParentIsInvalidStructureBehavior;
import com.calnolio.sarah.client.view.viewfiltertreemodel.TreeElementFilter;
import com.calnolio.sarah.shared.datamodel.ListDataModel;
import com.calnolio.summa.client.sections.biintegration.YearToDateTreeSelectionField;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeHandler;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionField;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.communication.datamodel.YearToDateDataModelGenerator;
import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer.MyVariable;
import com.calnolio.summa.shared.datamodel.YearToDateDataModel;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.LedgerPositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.TransactionCategoryOwner;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.FocusManager;
import javax.swing.SwingUtilities;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.expression.formula.Formula;
import ln.expression.formula.FormulaBuilder;
import ln.expression.formula.FormulaParseException;
import ln.expression.formula.FormulaParser;
import ln.expression.formula.FunctionParseException;
import ln.expression.formula.OperandHandler;
import ln.expression.formula.OperandParseException;
import ln.expression.formula.builder.DefaultFormulaBuilder;
import ln.expression.formula.builder.function.CreatableFunctionDefaults;
import ln.expression.formula.builder.function.FunctionFactory;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;

/**
 * Tab view which displays table with all variables and a formula string field that describes the formula.
 */
final class FormulaEditorTab extends DPSectionTab {

    /**
     * These four cell types tag sheet columns 1 to 4 (variable value, transaction type, value get
     * type, year-to-date), while column 0 uses the stock string cell type.
     */
    private static final LNTableCellType variableValueCellType = new LNTableCellType("variableValue");
    private static final LNTableCellType transactionTypeCellType = new LNTableCellType("transactionType");
    private static final LNTableCellType valueGetTypeCellType = new LNTableCellType("valueGetType");
    private static final LNTableCellType yearToDateCellType = new LNTableCellType("YearToDate");

    /**
     * A single editor instance serves every row of its column: initSheet sets it once on that
     * column's format.
     */
    private final YearToDateTreeSelectionField yearToDateField = new YearToDateTreeSelectionField();
    private final AccountSelectionField accountField = new AccountSelectionField();
    private final Sheet sheet = new Sheet();
    private final SheetTable sheetTable = new SheetTable(sheet);
    /**
     * The formula field parses through this handler, and rebuildRows and commitFormula read its
     * parsed list, so the rows shown and the variables committed are those of the last parse or of
     * the last setVariableList call.
     */
    private final VariableOperandHandler operandHandler = new VariableOperandHandler();
    private final FormulaStringField formulaField = new FormulaStringField(operandHandler);
    /**
     * Cloned once and given the value get type combo box in the constructor. rebuildRows reuses
     * this one instance for every row whose variable allows choosing a value get type.
     */
    private final LNCellFormat selectableFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    private final FormulaCalculationDelegateContainer calculationDelegate;
    /**
     * Both stay null until initDPSection runs. updateFromContainer, rebuildRows and the handlers
     * dereference sectionModel, so none of them may run earlier.
     */
    private DPSectionModel sectionModel;
    private DetailPanelContext<Object> detailContext;

    /**
     * The view is rebuilt from the container before the property fires, so listeners see rows that
     * already match the edited variables. If the container has no formula, updateFromContainer
     * returns at once but the property change still fires.
     */
    private Sheet.DataItemsChangedHandler dataItemsChangedHandler = new Sheet.DataItemsChangedHandler() {

        @Override
        public void handleDataItemsChanged() {
            updateFromContainer();
            sectionModel.firePropertyChange("KEY_calculationDelegate");
        }

    };

    /**
     * @param calculationDelegate container to edit. This container is directly manipulated by this panel and no
     *                            explicit "save"/"commit" is needed.
     */
    public FormulaEditorTab(FormulaCalculationDelegateContainer calculationDelegate) {
        super(UIName.DE("Formel"));

        this.calculationDelegate = calculationDelegate;

        // The combo box offers exactly four value get type codes, 21, 23, 25 and 99, each wrapped
        // as a ValueGetTypeItem and cast to byte.
        DefaultLNComboBoxModel model = new DefaultLNComboBoxModel(new ValueGetTypeItem[]{new ValueGetTypeItem(
                (byte) 21), new ValueGetTypeItem(
                (byte) 23), new ValueGetTypeItem(
                (byte) 25), new ValueGetTypeItem(
                (byte) 99)});
        ListSelectionField<ValueGetTypeItem> field = new ListSelectionField(model);
        selectableFormat.setCellEditor(field);
    }

    /**
     * Fills in a transaction type only when the variable has none, so an existing choice is never
     * replaced. A type owner whose type has value type 1 gets transaction type 1513, and any other
     * value type gets 1514. The type owner must be non-null because its type is dereferenced;
     * configureTransactionTypeCell only calls this after checking the owner is a
     * TransactionCategoryOwner.
     */
    public void setVariableTransactionType(MyVariable variable) {
        if (variable.getVariableTransactionType() == null) {
            if (variable.getTypeOwner().getType().getValueType() == 1) {
                variable.setTransactionTypeModelView(TransactionTypeHandler.getInstance().getTransactionType(1513L));
            } else {
                variable.setTransactionTypeModelView(TransactionTypeHandler.getInstance().getTransactionType(1514L));
            }

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initDPSection(DPSection section) {
        // Both fields must be set before initSheet, which reads "positionModelOID" from the
        // section model and passes detailContext to StatisticsUtil.
        sectionModel = section.getDPSectionModel();
        detailContext = section.getDetailPanelContext();
        initSheet();

        // UI elements
        LNButton button = LNButton.createToolbarButton(Text.NIL, Symbol.COMMIT_16, UIText.DE("Formel übernehmen"));
        {
            // One handler serves three sources. The button and the Enter key only move focus to
            // the next component, while writing to the container happens solely on the field's
            // "value" property change.
            FormulaCommitHandler commitHandler = new FormulaCommitHandler();
            button.addActionListener(commitHandler);
            formulaField.addPropertyChangeListener("value", commitHandler);
            formulaField.addKeyListener(commitHandler);
        }

        // general layout
        FormLayout formLayout = getFormLayout();
        // Row 0 holds the caption, the formula field and the commit button in columns 0 to 2. The
        // sheet table sits below it in row 1.
        formLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Formel:")), FormLayout.LABEL_WEST);
        formLayout.add(1, 0, formulaField, FormLayout.HORIZONTAL_FILL);
        formLayout.add(2, 0, button, FormLayout.EAST);
        formLayout.add(1, 1, 2, 1, sheetTable, FormLayout.BOTH_FILL);

        // Column 1, which holds the field and the table, takes spare width and is the one shrunk
        // when space is short. Row 1 (the table) takes spare height.
        formLayout.addColumnToFillIfSpaceAvailable(1);
        formLayout.setColumnToCrunchIfNecessary(1, 20);
        formLayout.addRowToFillIfSpaceAvailable(1);


    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initUI() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void activate() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void deactivate() {

    }

    /** Shows the container's formula and variables anew. */
    void refresh() {
        updateFromContainer();
    }

    /**
     * Update the view from the container, called if contents of container change.
     */
    void updateFromContainer() {
        // A container without a formula leaves the handler, the field and the rows exactly as they
        // were; nothing is cleared.
        if (calculationDelegate.getFormula() == null) {
            return;
        }

        // rebuildRows iterates the handler's list rather than the container, so this list must be
        // filled before the rows are rebuilt.
        operandHandler.setVariableList(calculationDelegate.getVariableList());
        formulaField.setValue(calculationDelegate.getFormula());
        rebuildRows(calculationDelegate);
        // Packing lets the window fit the new number of rows. It is skipped while the tab is not
        // shown in a window.
        XWindow window = getXWindowOrNull();
        if (window != null) {
            window.pack();
        }
    }

    /**
     * Creates the columns and column labels of the variable sheet.
     */
    private void initSheet() {
        sheetTable.setAutoCalcPreferredColumnWidth(true);
        // From here on, any data item change in the sheet runs dataItemsChangedHandler.
        sheet.setDataItemsChangedHandler(dataItemsChangedHandler);

        // shared by the variable name column and the transaction type column
        LNCellFormat borderedFormat;
        {
            Column column = sheet.addColumn();
            // This one format object is also set on the transaction type column below, so changing
            // it affects both columns.
            borderedFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
            borderedFormat.setBorderStyle(3, LNCellBorderStyle.LIGHT_GRAY);
            column.setFormat(borderedFormat);
            column.setCellType(LNTableCellType.STRING_CELL_TYPE);
        }

        // The position model OID decides which position models the account field may pick from.
        Long positionModelOID = (Long) sectionModel.get("positionModelOID");

        {
            Column column = sheet.addColumn();
            LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
            format.setCellEditor(accountField);
            long[] accountModelOIDs = null;
            // A statistic book or spiegel may reference all four ledger and financial position
            // model types. Any other model gets the list StatisticsUtil derives for its own OID.
            if (StatisticsUtil.isStatisticBookOrSpiegel(positionModelOID)) {
                accountModelOIDs = StatisticsUtil.getAllPositionModelOIDs(
                        StatisticsUtil.LedgerFinancialPositionModelType.GENERAL_LEDGER,
                        StatisticsUtil.LedgerFinancialPositionModelType.SUB_LEDGER,
                        StatisticsUtil.LedgerFinancialPositionModelType.STATISTIC_BOOK,
                        StatisticsUtil.LedgerFinancialPositionModelType.SPIEGEL);
            } else {
                accountModelOIDs = StatisticsUtil.getAllPositionModelOIDsFor(
                        positionModelOID, true, true, true, true, detailContext);
            }

            // show other statistic book and spiegel positions.
            AccountSelectionFieldConfig accountSelectionFieldConfig = AccountSelectionFieldConfig.create(
                    accountModelOIDs, true, true);
            // The app frame view config is cast to ClarkAppFrameViewConfig, so any other config
            // type fails here with a ClassCastException.
            accountField.initSelectionField((ClarkAppFrameViewConfig) sectionModel.getContext()
                            .getAppFrameViewConfig(),
                    accountSelectionFieldConfig, AccountSelectionFieldValidatorFactory
                            .createAccountsAndCalculatedPositionsValidator());
            format.setBorderStyle(3, LNCellBorderStyle.LIGHT_GRAY);
            format.setCellContentFormatter(DefaultLNCellContentFormatter.INSTANCE);
            column.setFormat(format);
            column.setCellType(variableValueCellType);
        }

        {
            Column column = sheet.addColumn();
            column.setFormat(borderedFormat);
            column.setCellType(transactionTypeCellType);
        }

        {
            Column column = sheet.addColumn();
            // This column has no column-level format, because rebuildRows sets a format on each
            // row's cell according to its variable.
            column.setCellType(valueGetTypeCellType);
        }

        {
            Column column = sheet.addColumn();
            // The year-to-date choices are loaded once, when the sheet is built, from the shared
            // data model access.
            YearToDateDataModel yearToDateDataModel = DataModelAccess.get(YearToDateDataModelGenerator.class);
            ListDataModel listDataModel = yearToDateDataModel.getListDataModel();
            yearToDateField.initSelectionField(listDataModel.getList());
            LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
            format.setCellEditor(yearToDateField);
            format.setBorderStyle(3, LNCellBorderStyle.LIGHT_GRAY);
            format.setCellContentFormatter(DefaultLNCellContentFormatter.INSTANCE);
            column.setFormat(format);
            column.setCellType(yearToDateCellType);
        }

        // column labels
        {
            LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
            // Label cells are made non-traversable so keyboard traversal skips the header row.
            format.setTraversable(false);

            ColumnLabels labels = sheet.addColumnLabels();
            // Label indices 0 to 4 must match the order in which the columns were added above.
            labels.getLabelCell(0).setValue(UIText.DE("Variable"));
            labels.getLabelCell(0).setFormat(format);
            labels.getLabelCell(1).setValue(UIText.DE("Position/Konto"));
            labels.getLabelCell(1).setFormat(format);
            labels.getLabelCell(2).setValue(UIText.DE("Bewegungsart"));
            labels.getLabelCell(2).setFormat(format);
            labels.getLabelCell(3).setValue(UIText.DE("Saldo vs. Verkehrszahl"));
            labels.getLabelCell(3).setFormat(format);
            labels.getLabelCell(4).setValue(UIText.DE("Year-To-Date"));
            labels.getLabelCell(4).setFormat(format);
        }

        sheet.fireSheetChanged();
    }

    /**
     * Build or rebuild rows in sheet to match list if parameters from container.
     */
    private void rebuildRows(FormulaCalculationDelegateContainer container) {
        // Rows are discarded and recreated on every call, and each cell gets a fresh formula bound
        // to the current variable object and the section model.
        sheet.removeAllRows();
        if (container == null) {
            sheet.fireSheetChanged();
            return;
        }

        // One row per entry of the handler's parsed list, in that list's order.
        for (MyVariable variable : operandHandler.getVariableList()) {
            Row row = sheet.addRow();
            row.getCell(0).setFormula(new VariableNameCellFormula(variable, sectionModel));
            row.getCell(1).setFormula(new TypeOwnerCellFormula(variable, sectionModel));
            configureTransactionTypeCell(variable, row);

            // Selectable rows share selectableFormat with its combo box. Every other row gets a
            // fresh clone without an editor, so its value get type cannot be edited in the cell.
            row.getCell(3).setFormat(variable.isValueGetTypeSelectable() ? selectableFormat : LNCellFormatFactory
                    .FORMAT_TRAVERSABLE_LEFT.cloneFormat());
            row.getCell(3).setFormula(new ValueGetTypeCellFormula(variable, sectionModel));
            row.getCell(4).setFormula(new YearToDateValueCellFormula(variable, sectionModel));
        }
        sheet.fireSheetChanged();
    }

    /**
     * There are three outcomes for the transaction type cell: greyed and cleared, editable with a
     * filtered chooser, or plain with no editor.
     */
    private void configureTransactionTypeCell(MyVariable variable, Row row) {
        LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        // If the owner cannot carry transaction categories, or its position model type does not
        // support them, the cell is greyed out. Any transaction type already on the variable is
        // removed, so such a variable has none after a rebuild.
        if (!(variable.getTypeOwner() instanceof TransactionCategoryOwner) || !supportsTransactionCategories(variable)) {
            format.setBackground(LNCellBackground.UNIQUE_LIGHT_GREY);
            if (variable.getVariableTransactionType() != null) {
                variable.setTransactionTypeModelView(null);
            }
        } else if (isTransactionTypeSelectable(variable)) {
            // A new field is built per row because its filter depends on this variable's own
            // transaction category. The variable then gets a default type if it had none.
            TransactionTypeSelectionField field = new TransactionTypeSelectionField();
            field.initSelectionField(TransactionTypeSelectionFieldConfig.BOOKABLE_TRANSACTION_TYPES_INCLUDING_GROUPS_AND_NO_RESTRICTION,
                    new TransactionCategoryFilter(variable.getTransactionCategory()),
                    DoNotShowAnyChildIfParentIsInvalidStructureBehavior.LOGIC);
            setVariableTransactionType(variable);
            format.setCellEditor(field);
        }
        // A category owner that is not selectable falls through with a plain format and no editor,
        // and its current transaction type is left unchanged.
        row.getCell(2).setFormat(format);
        row.getCell(2).setFormula(new TransactionTypeCellFormula(variable, sectionModel));
    }

    /**
     * Account owners are always selectable. A ledger position is selectable when its category is
     * not 1510, or when it is 1510 and no descendant position has another category. Any other
     * owner type is not selectable.
     */
    private boolean isTransactionTypeSelectable(MyVariable variable) {
        TypeOwnerTreeDataNode typeOwner = variable.getTypeOwner();
        if (typeOwner instanceof AccountTreeDataNode) {
            return true;
        } else if (typeOwner instanceof LedgerPositionTreeDataNode) {
            // Example: a 1510 position whose child position has category 1600 makes the stream
            // find that child, so the negation returns false. If every descendant is also 1510, or
            // there are no children, it returns true.
            if (variable.getTransactionCategory().getObjectID() != 1510L) {
                return true; // simple case
            }

            // selectable only if no descendant position has a transaction category other than 1510
            return !StatisticsUtil.getPositionModel(variable.getTypeOwner().getPositionModelOID())
                    .getTreeDataNodeForOID(variable.getTypeOwner().getObjectID())
                    .getChildren().stream().filter(this::hasSelectableDescendant).findFirst().isPresent();
        } else {
            return false;
        }
    }

    /**
     * This is a depth-first search that returns true at the first node, this one or one below it,
     * that is a LedgerPositionTreeDataNode with a category other than 1510. Other node types are
     * only passed through to their children, and a leaf that does not match returns false.
     */
    private boolean hasSelectableDescendant(TreeDataNode treeDataNode) {
        if (treeDataNode instanceof TypeOwnerTreeDataNode) {
            TypeOwnerTreeDataNode typeOwner = (TypeOwnerTreeDataNode) treeDataNode;
            if (typeOwner instanceof LedgerPositionTreeDataNode) {
                if (((LedgerPositionTreeDataNode) typeOwner).getTransactionCategory().getObjectID()
                        != 1510L) {
                    return true;
                }
            }
        }
        for (TreeDataNode child : treeDataNode.getChildren()) {
            if (hasSelectableDescendant(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A variable without a type owner never supports transaction categories. Otherwise the answer
     * comes from the type of the financial position model the owner belongs to.
     */
    private boolean supportsTransactionCategories(MyVariable variable) {
        if (variable.getTypeOwner() == null) {
            return false;
        }
        return StatisticsUtil.getFinancialPositionModelNode(variable.getTypeOwner().getPositionModelOID())
                .getPositionModelType().isElementsSupportTransactionCategories();
    }

    /**
     * Restricts the transaction type chooser to the variable's own transaction category; the view
     * given here is that category.
     */
    private class TransactionCategoryFilter implements TreeElementFilter<TreeDataNode> {

        private IdentifiableView view;

        public TransactionCategoryFilter(IdentifiableView view) {
            this.view = view;
        }

        @Override
        public boolean isValid(@NotNull TreeDataNode element) {
            // Only nodes whose delegate class is the TransactionCategory class are tested. For
            // example, a category node with the view's object ID passes, another category node is
            // rejected, and a transaction type node always passes.
            return !StringUtil.equalStrings(element.getDelegateClass(), "com.calnolio.summa.database.model.businessevent.transactiontype" +
                    ".TransactionCategory") || view.getObjectID() == element.getObjectID();
        }
    }

    /**
     * Handles actions that commit changes from the formula string field to the container, which directly updates the view.
     */
    private class FormulaCommitHandler extends KeyAdapter implements ActionListener, PropertyChangeListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void keyPressed(KeyEvent e) {
            // Enter is consumed so the field does not handle it itself. The focus move is deferred
            // with invokeLater so it runs after the current key event has been dispatched.
            if (e.getKeyChar() == '\n') {
                SwingUtilities.invokeLater(() -> FocusManager.getCurrentManager().focusNextComponent());
                e.consume();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            SwingUtilities.invokeLater(() -> FocusManager.getCurrentManager().focusNextComponent());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // An invalid formula is ignored: the field keeps its text and the container stays
            // unchanged.
            if (evt.getPropertyName().equals("value")) {

                if (!formulaField.isValidFormula()) {
                    return;
                }

                commitFormula();
            }
        }

        /**
         * Writes the formula of the field into the container if it differs from the current one.
         */
        private void commitFormula() {
            // The persistent strings are compared so that a value event without a real change,
            // such as re-entering the same formula, writes nothing and fires no property change.
            // Two null formulas also count as equal.
            Formula formula = formulaField.getFormula();
            List<MyVariable> variables = operandHandler.getVariableList();
            String oldFormula = calculationDelegate.getFormula() == null ? null : calculationDelegate.getFormula().toPersistentString();
            String newFormula = formula == null ? null : formula.toPersistentString();

            if (Util.equals(oldFormula, newFormula)) {
                return;
            }

            try {
                // The container receives the handler's parsed list, meaning the variables
                // referenced by the formula just parsed.
                calculationDelegate.setFormula(formula, variables);
            } catch (FormulaParseException e) {
                // this should not happen because the formula is validated in the formula string field
                LNOptionPane.showErrorMessage(getXWindow(), UIText.DE("Formel übernehmen"),
                        UIText.textDE("Die Formel '%1' enthält Fehler, bitte überprüfen Sie die Syntax!").param("%1",
                                formula == null ? Text.NIL : Text.safeValueOf(formula.toString())).build());
            }
            // These steps also run after the error message above. The cursor then returns to the
            // top-left cell of the sheet.
            sectionModel.set("KEY_calculationDelegate", calculationDelegate);
            sectionModel.firePropertyChange("KEY_calculationDelegate");
            sheetTable.setCurrentCell(0, 0);
        }

    }


    /**
     * Handler that searches for variables in a variable name and keeps track of the currently used set of variables.
     */
    private static class VariableOperandHandler implements FormulaStringField.Handler, OperandHandler<Formula> {

        /**
         * variables is the pool that operand names are matched against; it persists across parses
         * and grows with placeholders. parsedVariables holds only the variables referenced by the
         * current parse.
         */
        private final List<MyVariable> variables = new ArrayList<>();
        private final List<MyVariable> parsedVariables = new ArrayList<>();

        /**
         * Formula functions are created from the defaults in CreatableFunctionDefaults.
         */
        private final FunctionFactory<Formula> functionFactory =  new FunctionFactory<>(CreatableFunctionDefaults.toSet());

        public VariableOperandHandler() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public OperandHandler<Formula> getOperandHandler() {
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void startParsing() {
            // Each parse empties only the parsed list. The pool is kept, so a name that reappears
            // gets back its earlier variable object with its settings.
            init();
        }

        /**
         * @return already created list of operands for given formula string.
         */
        public List<MyVariable> getVariableList() {
            // The internal list itself is returned, so callers see later parses change it.
            return parsedVariables;
        }

        /**
         * Sets the working list of variables for the operand handler.
         */
        public void setVariableList(List<MyVariable> variableList) {
            // Both lists get the same content, so each given variable is both known and counted as
            // parsed.
            this.parsedVariables.clear();
            this.parsedVariables.addAll(variableList);
            variables.clear();
            variables.addAll(variableList);
        }

        /**
         * Clears the internal variable list until an updateable set is cloned.
         */
        public void init() {
            parsedVariables.clear();
        }

        /**
         * Refresh the list of updatable elements by cloning the current results of the single parsing process.
         */
        public void updateExisiting() {
            // The pool is replaced by the parsed list, which drops every variable the last parse
            // did not reference.
            variables.clear();
            variables.addAll(parsedVariables);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Formula getOperand(String operandString, FormulaBuilder<Formula> builder) throws OperandParseException {
            // An operand the builder can read as a constant is returned as that constant and is
            // never looked up as a variable.
            Optional<? extends Formula> constantFormula = builder.tryToCreateConstantFromString(operandString);
            if (constantFormula.isPresent()) {
                return constantFormula.get();
            }
            // Names match case-insensitively, and the stored name takes the spelling just typed.
            // For example, a variable "Umsatz" typed as "umsatz" is renamed "umsatz". A name used
            // twice, as in "a+A", is added to the parsed list once.
            for (MyVariable variable : variables) {
                if (StringUtil.equalsIgnoreCase(variable.getVariableName(), operandString)) {
                    variable.setVariableName(operandString);
                    if (parsedVariables.contains(variable)) {
                        return variable;
                    }
                    parsedVariables.add(variable);
                    return variable;
                }
            }

            // create a new placeholder variable that has no type owner and no transaction type
            MyVariable var = new MyVariable(operandString, (IdentifiableView) DimensionAccess.getInstance().getYearToDateListDataModel()
                    .getItemForObjectID(4001L));
            // An unknown name gets a placeholder whose year-to-date item is the entry with object
            // ID 4001. It is added to both lists, so later parses reuse the same object.
            parsedVariables.add(var);
            variables.add(var);
            return var;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Formula getFunction(String name, String argString) throws FunctionParseException {
            try {
                // A new parser is built for each function call on this same handler, so operands
                // inside the arguments resolve against the same variable lists.
                FormulaParser<Formula> parser = new FormulaParser<Formula>(this, new DefaultFormulaBuilder());
                return functionFactory.createInstance(parser, name, argString);
            } catch (FormulaParseException e) {
                // Any parse error in the arguments becomes a FunctionParseException carrying
                // Text.NIL, and the original exception's details are not kept.
                throw new FunctionParseException(Text.NIL);
            }
        }

    }
}
