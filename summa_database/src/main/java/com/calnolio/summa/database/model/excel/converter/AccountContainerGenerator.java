/*
 * Reads a sheet whose header row lists keywords column by column, splits those columns into one or
 * more account definitions, and then turns each data row into booking rows grouped by transaction
 * currency. The constructor parses the header once. That fills the list of account definitions and
 * a template container holding every amount column. For each data row, parseRow uses every
 * definition to add a row, with its amounts, to the container for that row's currency key.
 * getContainers then returns the containers collected so far.
 */
package com.calnolio.summa.database.model.excel.converter;

import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.Token;
import com.calnolio.sarah.shared.container.excel.ExcelBESheetContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.imdb.string.ModelKey;

import calnolio.service.excel.ExcelUtil;

/**
 * Header parsing must finish in the constructor before any parseRow call, because parseRow relies
 * on the definitions and template columns that the header produced.
 */
class AccountContainerGenerator extends ExcelContainerGenerator {

    /**
     * Definitions in header order, each already validated. parseHeader always adds at least one,
     * or it throws.
     */
    private final List<AccountDefinition> accountDefinitions = new ArrayList<AccountDefinition>();
    /**
     * A cost center column given before the first account keyword, shared by definitions that name
     * no profit center of their own; -1 means there is none.
     */
    private int costCenterColumn = -1;
    /**
     * Collects one amount column per value, debit or credit keyword across all definitions. It is
     * copied for each new currency key, so every container has the full column set.
     */
    private ExcelContainer templateContainer;
    /**
     * Keyed by the currency cell's value, or by the company code when a definition yields no
     * currency. Each key gets one container.
     */
    private final Map<String, ExcelContainer> containersByAccount =
            new HashMap<String, ExcelContainer>();

    /**
     * The template must exist before parseHeader, because parseHeader adds columns to it. Any
     * header error surfaces as an ImportParseException from this constructor.
     */
    public AccountContainerGenerator(ExcelContainerHead head, ExcelBESheetContainer sheetContainer,
            int headerRow, ModelKey creationParent) throws ImportParseException {
        super(head, sheetContainer, headerRow, creationParent);
        templateContainer = new ExcelContainer(head);
        parseHeader();
    }

    /**
     * Each definition in turn adds a row for the same sheet row, so a sheet row with two account
     * definitions produces two booking rows, possibly in different containers.
     */
    @Override
    void parseRow(int currentRow, boolean autoComplete) throws ImportParseException {
        // Keyed by sheet column index. It covers every column added during header parsing, so each
        // index from getValueColumns is found.
        Map<Integer, ExcelContainer.Column> columns = buildColumnMap(templateContainer
                .getColumnList());
        for (AccountDefinition accountDef : accountDefinitions) {
            ExcelCellString currency = parseCurrency(currentRow, accountDef.currencyColumn);
            // For example, a currency cell holding a value puts the row in the container for that
            // value. A null result, such as when no currency is parsed, puts it in the company
            // code's container.
            String accountKey = currency != null ? currency.getValue() : getCompanyCode();
            ExcelContainer entry = containersByAccount.get(accountKey);
            // The currency is set only when the container is created, from the first row that
            // produces this key. Later rows with the same key reuse it unchanged.
            if (entry == null) {
                entry = templateContainer.copy();
                entry.getHead().setTransactionCurrency(currency);
                containersByAccount.put(accountKey, entry);
            }
            ExcelContainer.Row row = entry.addRow(currentRow);
            // a cost center column given before the first account applies to all accounts without their own
            int profitCenter =
                    accountDef.profitCenterColumn == -1 ? costCenterColumn
                            : accountDef.profitCenterColumn;
            // Column indexes of -1 are passed through unchanged for optional fields the definition
            // did not declare. How each parse helper treats them is up to that helper.
            row.setAccount(parseAccount(currentRow, accountDef.accountColumn));
            row.setProfitCenter(parseProfitCenter(currentRow, profitCenter));
            row.setTransactionType2(parseOptionalText(currentRow, accountDef.businessAreaColumn));
            row.setLegalEntityPartner(parseOptionalName(currentRow, accountDef.productGroupColumn));
            row.setBookingText(parseText(currentRow, accountDef.textColumn));
            row.setPosition(parseCell(currentRow, accountDef.positionColumn));
            row.setAutoComplete(autoComplete);
            // Yields the value column, or the debit column, or the credit column, or the debit and
            // credit columns, in that order, as validate permits.
            for (int c : accountDef.getValueColumns()) {
                ExcelContainer.Column column = columns.get(c);
                ExcelCellDouble cell =
                        new ExcelCellDouble(currentRow, c, getSheetContainer(), 0.0);
                ExcelCellDouble factor = getHead().getAmount();
                // The head's amount acts as a multiplier on every amount. For example, a factor of
                // 1000 and a cell of 2.5 gives 2500. Without a factor the cell value is kept as
                // read.
                if (factor != null) {
                    cell = cell.clone(factor.getValue() * cell.getValue());
                }
                // The amount goes to the template-derived column with the same sheet index. Its
                // value type (AUTO, DEBIT or CREDIT) was fixed during header parsing.
                row.putAmount(column, cell);
            }
        }
    }

    @Override
    ExcelContainer[] getContainers() {
        // One container per distinct key in HashMap iteration order, which is unspecified. Before
        // any row is parsed the array is empty.
        Collection<ExcelContainer> coll = containersByAccount.values();
        return coll.toArray(new ExcelContainer[coll.size()]);
    }

    /**
     * Each sheet column is visited once in parseHeader, so each index is added to the template at
     * most once and no entry here is overwritten.
     */
    private Map<Integer, ExcelContainer.Column> buildColumnMap(List<ExcelContainer.Column> columns) {
        Map<Integer, ExcelContainer.Column> columnMap = new HashMap<Integer, ExcelContainer.Column>();
        for (ExcelContainer.Column column : columns) {
            columnMap.put(column.getExcelSheetColumnIndex(), column);
        }
        return columnMap;
    }

    /**
     * Scans the header row left to right. An account keyword opens a new definition, and later
     * keywords attach to the definition most recently opened. A definition is validated and stored
     * only when the next account keyword or the end of the row closes it.
     */
    private void parseHeader() throws ImportParseException {
        AccountDefinition accountDef = null;
        // Column 0 is never read as a keyword. The scan stops before getColumnCount().
        for (int column = 1; column < getSheetContainer().getColumnCount(); column++) {
            String token = Token.enhance(getSheetContainer().getValue(getRowIndex(), column));

            // Blank header cells are ignored, so gaps between keyword columns are allowed.
            if (token.length() == 0) {
                continue;
            }

            // Closing the previous definition here means a definition lacking amount columns fails
            // at the next account keyword, before the rest of the header is read.
            if (accountToken.contains(token)) {
                if (accountDef != null) {
                    accountDef.validate();
                    accountDefinitions.add(accountDef);
                }
                accountDef = new AccountDefinition(column);
            } else if (profitCenterToken.contains(token)) {
                if (accountDef == null) {
                    // Only one shared cost center column is allowed. A second one before the first
                    // account is rejected instead of silently replacing the first.
                    if (costCenterColumn != -1) {
                        throw new ImportParseException(UIText
                                .textDE(
                                        "%1: Vor der ersten Kontodefinition darf das Schlüsselwort 'Kostenstelle' oder 'Konsolidierungseinheit' nur einmal angegeben werden.")
                                .param("%1",
                                        (Data) Text.safeValueOf(getSheetContainer().getCellName(getRowIndex(),
                                                column))).build());
                    }
                    // The continue skips the per-definition assignment below.
                    costCenterColumn = column;
                    continue;
                }
                if (accountDef == null) {
                    throw missingAccountError(column);
                }
                accountDef.setProfitCenterColumn(column);
            } else if (currencyToken.contains(token)) {
                if (accountDef == null) {
                    throw missingAccountError(column);
                }
                accountDef.setCurrencyColumn(column);
            } else if (transactionTypeToken.contains(token)) {
                if (accountDef == null) {
                    throw missingAccountError(column);
                }
                accountDef.setBusinessAreaColumn(column);
            } else if (legalEntityPartnerToken.contains(token)) {
                if (accountDef == null) {
                    throw missingAccountError(column);
                }
                accountDef.setProductGroupColumn(column);
            } else if (valueToken.contains(token)) {
                if (accountDef == null) {
                    throw missingAccountError(column);
                }
                accountDef.setValueColumn(column);
                // Each value, debit or credit column also becomes a template column, stamped with
                // the head's day. Every definition's amount columns therefore end up in every
                // currency container.
                templateContainer.addColumn(column, ExcelContainerConverter.ValueType.AUTO)
                        .setDay(getHead().getDay());
            } else if (debitToken.contains(token)) {
                if (accountDef == null) {
                    throw missingAccountError(column);
                }
                accountDef.setDebitColumn(column);
                templateContainer.addColumn(column, ExcelContainerConverter.ValueType.DEBIT)
                        .setDay(getHead().getDay());
            } else if (creditToken.contains(token)) {
                if (accountDef == null) {
                    throw missingAccountError(column);
                }
                accountDef.setCreditColumn(column);
                templateContainer.addColumn(column, ExcelContainerConverter.ValueType.CREDIT)
                        .setDay(getHead().getDay());
            } else if (textToken.contains(token)) {
                if (accountDef == null) {
                    throw missingAccountError(column);
                }
                accountDef.setTextColumn(column);
            } else if (positionToken.contains(token)) {
                if (accountDef == null) {
                    throw missingAccountError(column);
                }
                accountDef.setPositionColumn(column);
            } else if (factorToken.contains(token)) {
                // The factor keyword is always rejected in the header row. The message says it
                // requires the booking date keyword below the column definition row.
                throw new ImportParseException(
                        (Data) UIText.DE("Bei der Verwendung des Schlüsselworts '"
                                + "Faktor' muss das Schlüsselwort 'Buchungsdatum' unterhalb der Zeile "
                                + "'Spaltendefinition' definiert werden!"));
            } else {
                // Any non-blank token matching no keyword set aborts the whole header, reporting
                // the row name and the token.
                throw new ImportParseException(UIText
                        .textDE(
                                "Zeile %1: Unbekanntes Schlüsselwort '%2' innerhalb der "
                                    + "Spaltendefinition!")
                        .param("%1", (Data) Text.safeValueOf(getSheetContainer().getRowName(getRowIndex())))
                        .param("%2", (Data) Text.safeValueOf(token)).build());
            }
        }

        // Reached when the row had no account keyword, even if it had only blanks or a shared cost
        // center.
        if (accountDef == null) {
            throw new ImportParseException(
                    UIText
                            .textDE(
                                    "Zeile %1: Bitte definieren Sie mindestens eine "
                                        + "Konto- und Werte-Spalte!")
                            .param("%1",
                                    (Data) Text.safeValueOf(getSheetContainer().getRowName(getRowIndex())))
                            .build());
        }
        // The last definition has no following account keyword to close it, so it is validated and
        // stored here.
        accountDef.validate();
        accountDefinitions.add(accountDef);
    }

    /**
     * Builds the error but does not throw it; every caller throws the result so the compiler sees
     * the branch end.
     */
    private ImportParseException missingAccountError(int column) {
        return new ImportParseException(UIText
                .textDE(
                        "%1: Bitte geben Sie zuerst das Schlüsselwort "
                            + "'Konto' an!")
                .param("%1", (Data) Text.safeValueOf(getSheetContainer().getCellName(getRowIndex(), column)))
                .build());
    }

    /**
     * Non-static so that its error messages can use the enclosing generator's sheet container and
     * header row index.
     */
    private class AccountDefinition {

        /**
         * Every column index uses -1 for "not declared". Only the account column is set at
         * construction.
         */
        private int accountColumn = -1;
        private int profitCenterColumn = -1;
        private int businessAreaColumn = -1;
        private int productGroupColumn = -1;
        private int currencyColumn = -1;
        private int valueColumn = -1;
        private int debitColumn = -1;
        private int creditColumn = -1;
        private int textColumn = -1;
        private int positionColumn = -1;

        private AccountDefinition(int accountColumn) {
            this.accountColumn = accountColumn;
        }

        /**
         * This setter and the ones below share one pattern: a keyword may appear once per
         * definition, and a second occurrence throws with the cell name of the duplicate.
         */
        private void setProfitCenterColumn(int column) throws ImportParseException {
            if (profitCenterColumn != -1) {
                throw new ImportParseException(
                        UIText
                                .textDE(
                                        "%1: Das Schlüsselwort 'ProfitCenter' ist "
                                            + "mehrfach innerhalb einer Kontodefinition vorhanden!")
                                .param(
                                        "%1",
                                        (Data) Text.safeValueOf(getSheetContainer().getCellName(getRowIndex(),
                                                column))).build());
            }
            profitCenterColumn = column;
        }

        private void setBusinessAreaColumn(int column) throws ImportParseException {
            if (businessAreaColumn != -1) {
                throw new ImportParseException(
                        UIText
                                .textDE(
                                        "%1: Das Schlüsselwort 'BA' ist mehrfach "
                                            + "innerhalb einer Kontodefinition vorhanden!")
                                .param(
                                        "%1",
                                        (Data) Text.safeValueOf(getSheetContainer().getCellName(getRowIndex(),
                                                column))).build());
            }
            businessAreaColumn = column;
        }

        private void setCurrencyColumn(int column) throws ImportParseException {
            if (currencyColumn != -1) {
                throw new ImportParseException(
                        UIText
                                .textDE(
                                        "%1: Das Schlüsselwort 'TW' ist mehrfach in "
                                            + "einer Kontodefinition vorhanden!")
                                .param(
                                        "%1",
                                        (Data) Text.safeValueOf(getSheetContainer().getCellName(getRowIndex(),
                                                column))).build());
            }
            currencyColumn = column;
        }

        private void setProductGroupColumn(int column) throws ImportParseException {
            if (productGroupColumn != -1) {
                throw new ImportParseException(
                        UIText
                                .textDE(
                                        "%1: Das Schlüsselwort 'PG' ist mehrfach "
                                            + "innerhalb einer Kontodefinition vorhanden!")
                                .param(
                                        "%1",
                                        (Data) Text.safeValueOf(getSheetContainer().getCellName(getRowIndex(),
                                                column))).build());
            }
            productGroupColumn = column;
        }

        private void setValueColumn(int column) throws ImportParseException {
            if (valueColumn != -1) {
                throw new ImportParseException(
                        UIText
                                .textDE(
                                        "%1: Das Schlüsselwort 'Wert' ist mehrfach "
                                            + "innerhalb einer Kontodefinition vorhanden!")
                                .param(
                                        "%1",
                                        (Data) Text.safeValueOf(getSheetContainer().getCellName(getRowIndex(),
                                                column))).build());
            }
            valueColumn = column;
        }

        private void setDebitColumn(int column) throws ImportParseException {
            if (debitColumn != -1) {
                throw new ImportParseException(
                        UIText
                                .textDE(
                                        "%1: Das Schlüsselwort 'Soll' ist mehrfach "
                                            + "innerhalb einer Kontodefinition vorhanden!")
                                .param(
                                        "%1",
                                        (Data) Text.safeValueOf(getSheetContainer().getCellName(getRowIndex(),
                                                column))).build());
            }
            debitColumn = column;
        }

        private void setCreditColumn(int column) throws ImportParseException {
            if (creditColumn != -1) {
                throw new ImportParseException(
                        UIText
                                .textDE(
                                        "%1: Das Schlüsselwort 'Haben' ist mehrfach "
                                            + "innerhalb einer Kontodefinition vorhanden!")
                                .param(
                                        "%1",
                                        (Data) Text.safeValueOf(getSheetContainer().getCellName(getRowIndex(),
                                                column))).build());
            }
            creditColumn = column;
        }

        private void setTextColumn(int column) throws ImportParseException {
            if (textColumn != -1) {
                throw new ImportParseException(
                        UIText
                                .textDE(
                                        "%1: Das Schlüsselwort 'Text' ist mehrfach "
                                            + "innerhalb einer Kontodefinition vorhanden!")
                                .param(
                                        "%1",
                                        (Data) Text.safeValueOf(getSheetContainer().getCellName(getRowIndex(),
                                                column))).build());
            }
            textColumn = column;
        }

        private void setPositionColumn(int column) throws ImportParseException {
            if (positionColumn != -1) {
                throw new ImportParseException(
                        UIText
                                .textDE(
                                        "%1: Das Schlüsselwort 'Position' ist mehrfach "
                                            + "innerhalb einer Kontodefinition vorhanden!")
                                .param(
                                        "%1",
                                        (Data) Text.safeValueOf(getSheetContainer().getCellName(getRowIndex(),
                                                column))).build());
            }
            positionColumn = column;
        }

        /**
         * The allowed amount layouts are value alone, debit alone, credit alone, or debit and
         * credit together. No amount column, or value mixed with debit and/or credit, throws with
         * the account's column name.
         */
        private void validate() throws ImportParseException {
            if ((valueColumn == -1) && (debitColumn == -1) && (creditColumn == -1)) {
                throw new ImportParseException(
                        UIText
                                .textDE(
                                        "Zeile %1: Keine Werte-, Soll- oder Haben-Spalte "
                                            + "definiert für das Konto in Spalte %2!")
                                .param(
                                        "%1",
                                        (Data) Text.safeValueOf(getSheetContainer().getRowName(getRowIndex())))
                                .param("%2", (Data) Text.safeValueOf(ExcelUtil.getColumnName(accountColumn)))
                                .build());
            }
            // Value plus credit without debit.
            if ((valueColumn != -1) && (debitColumn == -1) && (creditColumn != -1)) {
                throw new ImportParseException(
                        UIText
                                .textDE(
                                        "Zeile %1: Für das Konto in Spalte %2 kann es nur "
                                            + "eine Wert- oder eine Haben-Spalte geben!")
                                .param(
                                        "%1",
                                        (Data) Text.safeValueOf(getSheetContainer().getRowName(getRowIndex())))
                                .param("%2", (Data) Text.safeValueOf(ExcelUtil.getColumnName(accountColumn)))
                                .build());
            }
            // Value plus debit without credit.
            if ((valueColumn != -1) && (debitColumn != -1) && (creditColumn == -1)) {
                throw new ImportParseException(
                        UIText
                                .textDE(
                                        "Zeile %1: Für das Konto in Spalte %2 kann es nur "
                                            + "eine Wert- oder eine Soll-Spalte geben!")
                                .param(
                                        "%1",
                                        (Data) Text.safeValueOf(getSheetContainer().getRowName(getRowIndex())))
                                .param("%2", (Data) Text.safeValueOf(ExcelUtil.getColumnName(accountColumn)))
                                .build());
            }
            // Value plus both debit and credit.
            if ((valueColumn != -1) && (debitColumn != -1) && (creditColumn != -1)) {
                throw new ImportParseException(
                        UIText
                                .textDE(
                                        "Zeile %1: Für das Konto in Spalte %2 kann es nur "
                                            + "eine Wert-Spalte oder einen Haben-Soll-Block geben!")
                                .param(
                                        "%1",
                                        (Data) Text.safeValueOf(getSheetContainer().getRowName(getRowIndex())))
                                .param("%2", (Data) Text.safeValueOf(ExcelUtil.getColumnName(accountColumn)))
                                .build());
            }
        }

        /**
         * After validate this returns one or two indexes. For example, debit 4 and credit 5 give
         * [4, 5]. The capacity of 3 covers the declared fields.
         */
        Iterable<Integer> getValueColumns() {
            Collection<Integer> coll = new ArrayList<Integer>(3);
            if (valueColumn != -1) {
                coll.add(valueColumn);
            }
            if (debitColumn != -1) {
                coll.add(debitColumn);
            }
            if (creditColumn != -1) {
                coll.add(creditColumn);
            }
            return coll;
        }
    }
}
