/*
 * Reads the column-definition row of an Excel booking block and records which column holds
 * accounts, texts, profit centers, currencies, movement types, partners, positions, the factor and
 * the value amounts. The constructor parses that header straight away, so every column index is
 * known before any further row is read, and -1 marks a role with no column. Subclasses then pass
 * the account, movement and factor rows through the read methods, each of which may run once.
 * These methods also enforce that movement types, the factor and the transaction currency each
 * come from only one source among a column, a row and the booking head. getFactorCell and
 * parsePeriodicity turn sheet cells into typed cell objects for the data rows.
 */
package com.calnolio.summa.database.model.excel.converter;

import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.Token;
import com.calnolio.sarah.shared.container.excel.ExcelBESheetContainer;
import com.calnolio.summa.shared.SummaTokens;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.imdb.string.ModelKey;

/**
 * Convenience class for adding common features (like Factor Column) to ExcelContainerGenerator.
 * <p>
 * The following features are available:
 * <ul>
 * <li>Value columns</li>
 * <li>Factor column or factor row</li>
 * </ul>
 * </p>
 */
abstract class StandardContainerGenerator extends ExcelContainerGenerator {

    /**
     * Column indexes filled in by parseHeaderColumns; -1 means the header named no such column.
     */
    int accountColumn = -1;
    int textColumn = -1;
    int profitCenterColumn = -1;
    int movementTypeColumn = -1;
    int partnerColumn = -1;
    int currencyColumn = -1;
    int positionColumn = -1;
    /**
     * Only one of factorColumn, a factor row and the head's amount can be in use; getFactorCell
     * picks whichever is present.
     */
    private int factorColumn = -1;
    /**
     * A HashSet, so iteration does not follow column order. ValueColumn has no equals override, so
     * every added column stays its own entry.
     */
    private Set<ValueColumn> valueColumns = new HashSet<ValueColumn>();
    /**
     * Filled only by readFactorRow, keyed by value-column index.
     */
    private Map<Integer, ExcelCellDouble> factorCells = new HashMap<Integer, ExcelCellDouble>();

    /**
     * Each flag is set only after its row was processed without an exception, and a second read of
     * the same row kind is rejected.
     */
    private boolean accountRowRead = false;
    private boolean movementRowRead = false;
    private boolean factorRowRead = false;

    /**
     * Creates the generator and reads the column definitions of the header row.
     *
     * @param head           generated header
     * @param sheetContainer parent sheet container
     * @param rowIndex       row index of header definition row
     * @param key            model key
     */
    public StandardContainerGenerator(ExcelContainerHead head, ExcelBESheetContainer sheetContainer, int rowIndex, ModelKey key) throws ImportParseException {
        // super must run first: parseHeaderColumns reads the head, sheet and row index stored
        // there. It runs before subclass field initialisers do.
        super(head, sheetContainer, rowIndex, key);
        parseHeaderColumns();
    }

    Iterator<ValueColumn> valueColumnIterator() {
        return valueColumns.iterator();
    }

    /**
     * Returns the same iterator as valueColumnIterator.
     */
    Iterator<ValueColumn> valueColumns() {
        return valueColumnIterator();
    }

    /**
     * Precedence is factor row, then factor column, then the head's amount. With a factor row, the
     * row argument is ignored and the cell made for that column is returned; a column that is not
     * a value column gives null. With only a factor column, a new cell is built at the given row
     * on each call. Otherwise the head's amount is returned, which may itself be null.
     */
    ExcelCellDouble getFactorCell(int row, int column) throws ImportParseException {
        if (factorRowRead) {
            return factorCells.get(column);
        } else if (factorColumn != -1) {
            return new ExcelCellDouble(row, factorColumn, getSheetContainer(), 1.0);
        } else {
            return getHead().getAmount();
        }
    }

    final boolean isAccountRowRead() {
        return accountRowRead;
    }

    /**
     * A second call throws an unchecked IllegalArgumentException, not an ImportParseException,
     * carrying the row index.
     */
    final void readAccountRow(int mergedRowIndex) throws ImportParseException {
        if (accountRowRead) {
            throw new IllegalArgumentException("SNH: " + mergedRowIndex);
        }
        processAccountRow(mergedRowIndex);
        // Set only after processing, so a failing processAccountRow leaves the flag false.
        accountRowRead = true;
    }

    final boolean isMovementRowRead() {
        return movementRowRead;
    }

    final void readMovementRow(int mergedRowIndex) throws ImportParseException {
        if (movementRowRead) {
            throw new IllegalArgumentException("SNH: " + mergedRowIndex);
        }
        // Movement types come from either a header column or this row, never both; since the
        // header is parsed in the constructor, this check sees every movement column.
        if (movementTypeColumn != -1) {
            throw new ImportParseException(
                    UIText.textDE("Zeile %1: Es ist bereits eine Spalte für Bewegungsarten definiert! " +
                            "Bitte geben Sie nur entweder eine Spalte oder eine Zeile für die Bewegungsarten an.")
                            .param("%1", Text.safeValueOf(getSheetContainer().getRowName(mergedRowIndex)))
                            .build());
        }
        processMovementRow(mergedRowIndex);
        movementRowRead = true;
    }

    public boolean isFactorRowRead() {
        return factorRowRead;
    }

    final void readFactorRow(int mergedRowIndex) throws ImportParseException {
        if (factorRowRead) {
            throw new IllegalArgumentException("SNH: " + mergedRowIndex);
        }
        // A factor row is refused when the header already had a factor column or the head carries
        // an amount. setFactorColumn covers the reverse case against the head.
        if (factorColumn != -1) {
            throw new ImportParseException(
                    UIText.textDE("Zeile %1: Es ist bereits eine Faktorspalte definiert! " +
                            "Bitte geben Sie nur entweder eine Faktorspalte oder eine Faktorzeile an")
                            .param("%1", Text.safeValueOf(getSheetContainer().getRowName(mergedRowIndex)))
                            .build());
        } else if (getHead().getAmount() != null) {
            throw new ImportParseException(
                    UIText.textDE("Zeile %1: Im Buchungskopf wurde bereits ein Faktor definiert! " +
                            "Bitte geben Sie nur entweder einen Faktor im Buchungskopf oder eine Faktorzeile an.")
                            .param("%1", Text.safeValueOf(getSheetContainer().getRowName(mergedRowIndex)))
                            .build());
        }
        // Creates one factor cell per value column, on the factor row at that column, passing 1.0
        // as getFactorCell does for a factor column. Columns that are not value columns get no
        // factor cell.
        for (Iterator<ValueColumn> iterator = valueColumnIterator(); iterator.hasNext(); ) {
            int column = iterator.next().getColumn();
            factorCells.put(column, new ExcelCellDouble(mergedRowIndex, column, getSheetContainer(), 1.0));
        }
        factorRowRead = true;
    }

    /**
     * Subclass hooks, each called at most once through readAccountRow or readMovementRow.
     */
    abstract void processAccountRow(int mergedRowIndex) throws ImportParseException;

    abstract void processMovementRow(int mergedRowIndex) throws ImportParseException;

    /**
     * Maps the keyword in the cell to a periodicity code from 1 to 9. The checks run month,
     * quarter, trimester, semester and year, then the financial variants, in that order. A blank
     * cell counts as monthly, so it returns 1, and a year keyword returns 5. Any other text
     * throws, naming the cell and the text read.
     */
    ExcelCellInteger parsePeriodicity(int row, int column) throws ImportParseException {
        String periodicityString = Token.enhance(getSheetContainer().getValue(row, column));
        if (periodicityString.length() == 0 || monthToken.contains(periodicityString)) {
            return new ExcelCellInteger(row, column, 1);
        } else if (quarterToken.contains(periodicityString)) {
            return new ExcelCellInteger(row, column, 2);
        } else if (trimesterToken.contains(periodicityString)) {
            return new ExcelCellInteger(row, column, 3);
        } else if (semesterToken.contains(periodicityString)) {
            return new ExcelCellInteger(row, column, 4);
        } else if (yearToken.contains(periodicityString)) {
            return new ExcelCellInteger(row, column, 5);
        } else if (financialQuarterToken.contains(periodicityString)) {
            return new ExcelCellInteger(row, column, 6);
        } else if (financialTrimesterToken.contains(periodicityString)) {
            return new ExcelCellInteger(row, column, 7);
        } else if (financialSemesterToken.contains(periodicityString)) {
            return new ExcelCellInteger(row, column, 8);
        } else if (financialYearToken.contains(periodicityString)) {
            return new ExcelCellInteger(row, column, 9);
        } else {
            throw new ImportParseException(
                    UIText.textDE("%1: Fehler beim Einlesen der Periodizität '%2' " +
                            "(Gültige Werte: 'M', 'Q' und 'J')!")
                            .param("%1", Text.safeValueOf(getSheetContainer().getCellName(row, column)))
                            .param("%2", Text.valueOf(periodicityString)).build());
        }
    }

    /**
     * This and the following column setters share one rule: a role may be claimed by a single
     * header column, and a repeat throws, naming the header row.
     */
    private void setAccountColumn(int column) throws ImportParseException {
        if (accountColumn != -1) {
            throw new ImportParseException(
                    UIText.textDE("Zeile %1: Es darf nur eine Spalte als Konto-Spalte definiert werden!")
                            .param("%1", Text.safeValueOf(getSheetContainer().getRowName(getRowIndex())))
                            .build());
        }
        accountColumn = column;
    }

    private void setTextColumn(int column) throws ImportParseException {
        if (textColumn != -1) {
            throw new ImportParseException(
                    UIText.textDE("Zeile %1: Es darf nur eine Spalte als Buchungstext-Spalte definiert werden!")
                            .param("%1", Text.safeValueOf(getSheetContainer().getRowName(getRowIndex())))
                            .build());
        }
        textColumn = column;
    }

    /**
     * cellValue is the header keyword. When the head already names a financial area, the keyword
     * has to match it: a consolidation area needs the consolidation-unit keyword and an accounting
     * area the business-unit keyword. For example, a head with an accounting area and a
     * consolidation-unit header column throws here.
     */
    protected void setProfitCenterColumn(int column, String cellValue) throws ImportParseException {
        ProfitCenterExcelCellString preparedProfitCenterCell = getHead().getFinancialArea();
        boolean isBusinessUnit = SummaTokens.Dimensions.BUSINESS_UNIT.contains(cellValue);
        boolean isConsolidationUnit = SummaTokens.Dimensions.CONSOLIDATION_UNIT.contains(cellValue);

        if (preparedProfitCenterCell != null) {
            if (preparedProfitCenterCell.isConsolidationArea() && !isConsolidationUnit) {
                throw new ImportParseException(
                        UIText.textDE("%1: Das Schlüsselwort '%2' ist in Kombination mit dem Schlüsselwort" +
                                " '%3' nicht erlaubt.")
                                .param("%1",
                                        Text.safeValueOf(getSheetContainer().getCellName(getRowIndex(), column)))
                                .param("%2",
                                        Text.safeValueOf(cellValue))
                                .param("%3",
                                        Text.safeValueOf(preparedProfitCenterCell.getDimension()))
                                .build());
            } else if (preparedProfitCenterCell.isAccountingArea() && !isBusinessUnit) {
                throw new ImportParseException(
                        UIText.textDE("%1: Das Schlüsselwort '%2' ist in Kombination mit dem Schlüsselwort" +
                                " '%3' nicht erlaubt.")
                                .param("%1",
                                        Text.safeValueOf(getSheetContainer().getCellName(getRowIndex(), column)))
                                .param("%2",
                                        Text.safeValueOf(cellValue))
                                .param("%3",
                                        Text.safeValueOf(preparedProfitCenterCell.getDimension()))
                                .build());
            }
        }
        // A second profit-center column throws with a message for its kind. A keyword that is
        // neither business unit nor consolidation unit falls through to the generic message.
        if (profitCenterColumn != -1) {
            if (isBusinessUnit) {
                throw new ImportParseException(
                        UIText.textDE("Zeile %1: Es darf nur eine Spalte als Spalte für Kostenstellen" +
                                " definiert werden!")
                                .param("%1", Text.safeValueOf(getSheetContainer().getRowName(getRowIndex())))
                                .build());
            } else if (isConsolidationUnit) {
                throw new ImportParseException(
                        UIText.textDE("Zeile %1: Es darf nur eine Spalte als Spalte für" +
                                " Konsolidierungseinheiten definiert werden!")
                                .param("%1", Text.safeValueOf(getSheetContainer().getRowName(getRowIndex())))
                                .build());

            }
            throw new ImportParseException(Text.valueOf(getSheetContainer().getRowName(getRowIndex()) + ": " + "Unknown Financial Unit!"));
        }
        profitCenterColumn = column;
    }

    /**
     * The transaction currency comes from either this column or the head, not both.
     */
    protected void setTransactionCurrencyColumn(int column) throws ImportParseException {
        if (currencyColumn != -1) {
            throw new ImportParseException(
                    UIText.textDE("Zeile %1: Es darf nur eine Spalte als Transaktionswährungsspalte definiert werden!")
                            .param("%1", Text.valueOf(getSheetContainer().getRowName(getRowIndex())))
                            .build());
        } else if (getHead().getTransactionCurrency() != null) {
            throw new ImportParseException(
                    UIText.textDE("Zeile %1: Im Buchungskopf wurde bereits eine Transaktionswährung definiert! " +
                            "Bitte geben Sie nur entweder eine Transaktionswährung im Buchungskopf oder eine Transaktionswährungsspalte an.")
                            .param("%1", Text.valueOf(getSheetContainer().getCellName(getRowIndex(), column)))
                            .build());
        }
        currencyColumn = column;
    }

    private void setMovementTypeColumn(int column) throws ImportParseException {
        if (movementTypeColumn != -1) {
            throw new ImportParseException(
                    UIText.textDE("Zeile %1: Es darf nur eine Spalte als Bewegungsarten-Spalte definiert werden!")
                            .param("%1", Text.valueOf(getSheetContainer().getRowName(getRowIndex())))
                            .build());
        }
        movementTypeColumn = column;
    }

    private void setPartnerColumn(int column) throws ImportParseException {
        if (partnerColumn != -1) {
            throw new ImportParseException(
                    UIText.textDE("Zeile %1: Es darf nur eine Spalte als Partner-Spalte definiert werden!")
                            .param("%1", Text.safeValueOf(getSheetContainer().getRowName(getRowIndex())))
                            .build());
        }
        partnerColumn = column;
    }

    private void setPositionColumn(int column) throws ImportParseException {
        if (positionColumn != -1) {
            throw new ImportParseException(
                    UIText.textDE("Zeile %1: Es darf nur eine Spalte als Positionsspalte definiert werden!")
                            .param("%1", Text.safeValueOf(getSheetContainer().getRowName(getRowIndex())))
                            .build());
        }
        positionColumn = column;
    }

    /**
     * Also rejected when the head has an amount. This runs during construction, before any factor
     * row can be read, so readFactorRow's check covers the other direction.
     */
    private void setFactorColumn(int column) throws ImportParseException {
        if (factorColumn != -1) {
            throw new ImportParseException(
                    UIText.textDE("Zeile %1: Es darf nur eine Spalte als Faktor-Spalte definiert werden!")
                            .param("%1", Text.safeValueOf(getSheetContainer().getRowName(getRowIndex())))
                            .build());
        } else if (getHead().getAmount() != null) {
            throw new ImportParseException(
                    UIText.textDE("Zeile %1: Im Buchungskopf wurde bereits ein Faktor definiert! " +
                            "Bitte geben Sie nur entweder einen Faktor im Buchungskopf oder eine Faktorspalte an.")
                            .param("%1", Text.safeValueOf(getSheetContainer().getRowName(getRowIndex())))
                            .build());
        }
        factorColumn = column;
    }

    private void addValueColumn(int column, ExcelContainerConverter.ValueType type) {
        valueColumns.add(new ValueColumn(column, type));
    }

    /**
     * Column 0 is skipped, and blank header cells are ignored. Each other cell is matched against
     * the token sets in this fixed order, and the first hit decides its role. Value, debit and
     * credit headers may repeat; every other role may appear once.
     */
    private void parseHeaderColumns() throws ImportParseException {
        // scan entire header for valid column types, report error if unknown one appears
        for (int i = 1; i < getSheetContainer().getColumnCount(); i++) {
            String currentHeader = Token.enhance(getSheetContainer().getValue(getRowIndex(), i));
            if (currentHeader.length() == 0) {
                continue;
            }
            if (accountToken.contains(currentHeader)) {
                setAccountColumn(i);
            } else if (positionToken.contains(currentHeader)) {
                setPositionColumn(i);
            } else if (profitCenterToken.contains(currentHeader)) {
                setProfitCenterColumn(i, currentHeader);
            } else if (currencyToken.contains(currentHeader)) {
                setTransactionCurrencyColumn(i);
            } else if (transactionTypeToken.contains(currentHeader)) {
                setMovementTypeColumn(i);
            } else if (legalEntityPartnerToken.contains(currentHeader)) {
                setPartnerColumn(i);
            } else if (factorToken.contains(currentHeader)) {
                setFactorColumn(i);
            } else if (valueToken.contains(currentHeader)) {
                addValueColumn(i, ExcelContainerConverter.ValueType.AUTO);
            } else if (debitToken.contains(currentHeader)) {
                addValueColumn(i, ExcelContainerConverter.ValueType.DEBIT);
            } else if (creditToken.contains(currentHeader)) {
                addValueColumn(i, ExcelContainerConverter.ValueType.CREDIT);
            } else if (textToken.contains(currentHeader)) {
                setTextColumn(i);
            } else {
                // Any other non-blank keyword aborts parsing of the whole header.
                throw new ImportParseException(
                        UIText.textDE("Zeile %1: Unbekanntes Schlüsselwort '%2' innerhalb der Spaltendefinition!")
                                .param("%1", Text.safeValueOf(getSheetContainer().getRowName(getRowIndex())))
                                .param("%2", Text.safeValueOf(getSheetContainer().getValue(getRowIndex(), i)))
                                .build());
            }
        }
        // At least one value, debit or credit column is required, so after construction
        // valueColumnIterator always has an element.
        if (valueColumns.isEmpty()) {
            throw new ImportParseException(
                    UIText.textDE("%1: Bitte definieren Sie mindestens eine Werte-Spalte (Schlüsselwort 'Wert'), " +
                            "eine Soll-Spalte (Schlüsselwort 'Soll') oder eine Haben-Spalte (Schlüsselwort 'Haben')!")
                            .param("%1", Text.safeValueOf(getSheetContainer().getRowName(getRowIndex())))
                            .build());
        }
    }

    /**
     * Value column: column index together with its value type.
     */
    static class ValueColumn {
        private final int column;
        private final ExcelContainerConverter.ValueType valueType;

        /**
         * column is unboxed on assignment, so a null Integer throws NullPointerException here.
         */
        public ValueColumn(Integer column, ExcelContainerConverter.ValueType valueType) {
            this.column = column;
            this.valueType = valueType;
        }

        int getColumn() {
            return column;
        }

        ExcelContainerConverter.ValueType getValueType() {
            return valueType;
        }
    }

}
