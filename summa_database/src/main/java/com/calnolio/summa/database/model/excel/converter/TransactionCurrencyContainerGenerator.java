/*
 * Turns a spreadsheet block into booking containers, taking each value column's transaction
 * currency from a single currency row instead of a column. readTransactionCurrencies must run once
 * before any booking rows: it groups the value columns into one ExcelContainer per currency and
 * caches each column's currency cell in cellStringsByColumn. readBookingRow later reads that cache
 * through getTransactionCurrency, so both depend on the currency row having been read first.
 */
package com.calnolio.summa.database.model.excel.converter;

import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.sarah.server.modelaccess.ObjectNotFoundException;
import com.calnolio.sarah.shared.container.excel.ExcelBESheetContainer;
import com.calnolio.summa.database.model.SummaIdentifiableFinder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.imdb.string.ModelKey;

final class TransactionCurrencyContainerGenerator extends AdvancedContainerGenerator {
    /**
     * Filled only by groupColumnsByArea; until the currency row is read, getTransactionCurrency
     * returns null for every column.
     */
    private final Map<Integer, ExcelCellString> cellStringsByColumn = new HashMap<>();

    /**
     * Set once the currency row has been read; a second read is rejected, and both row-read checks
     * report this flag.
     */
    private boolean mainRowRead = false;

    TransactionCurrencyContainerGenerator(final ExcelContainerHead head, final ExcelBESheetContainer sheetContainer,
            final int rowRainer, final ModelKey excelType) throws ImportParseException {
        super(head, sheetContainer, rowRainer, excelType);
    }

    @Override
    protected ExcelCellString getProfitCenter(final int rowRainer) {
        return this.parseProfitCenter(rowRainer, this.profitCenterColumn);
    }

    @Override
    protected ExcelCellString getTransactionCurrency(final int rowRainer, final int column) {
        return this.cellStringsByColumn.get(column);
    }

    @Override
    protected void setTransactionCurrencyColumn(final int column) throws ImportParseException {
        final String cellName = this.getSheetContainer().getCellName(this.getRowIndex(), column);
        throw new ImportParseException(UITextBlock.textGlobal(cellName + ": %1")
                .param("%1", (Data) UIText.DE("Die Schlüsselwörter 'Transaktionswährung' und 'TW' sind in der Zeile 'Spaltendefinition' nicht erlaubt!")).build());
    }

    @Override
    protected void readTransactionCurrencies(final int rowRainer) throws ImportParseException {
        // A second currency row would register a second set of containers and overwrite the cached
        // currency cells, so it fails fast instead.
        if (this.mainRowRead) {
            throw new IllegalStateException("transaction currency row already defined.");
        }

        final Collection<ExcelContainer> containers = this.groupColumnsByArea(rowRainer).values();
        // The containers are registered before the periodicity and transaction-type steps run.
        this.addContainers(containers);
        this.applyPeriodicities();
        this.applyTransactionTypes();

        this.mainRowRead = true;
    }

    @Override
    protected boolean isTransactionCurrencyRowRead() {
        return this.isMainRowRead();
    }

    @Override
    protected boolean isMainRowRead() {
        return this.mainRowRead;
    }

    @Override
    protected void readBookingRow(final ExcelContainer container, final int rowRainer, final boolean transactionCurrency) throws ImportParseException {
        // Adds a separate row for each of the container's columns, so a container with three
        // columns gets three rows for one sheet row, each holding one amount.
        for (final ExcelContainer.Column column : container.getColumnList()) {
            final ExcelContainer.Row row = container.addRow(rowRainer);
            row.setAccount(this.parseAccount(rowRainer, this.accountColumn));
            row.setPosition(this.parseCell(rowRainer, this.positionColumn));
            row.setTransactionType2(this.parseOptionalText(rowRainer, this.movementTypeColumn));
            row.setLegalEntityPartner(this.parseOptionalName(rowRainer, this.partnerColumn));
            // The profit center is resolved from the booking row.
            row.setProfitCenter(this.getProfitCenter(rowRainer));
            // The row parameter is ignored here: the currency is looked up by column alone, from
            // the cell cached when the currency row was read.
            row.setTransactionCurrency(this.getTransactionCurrency(rowRainer, column.getExcelSheetColumnIndex()));
            row.setBookingText(this.parseText(rowRainer, this.textColumn));
            row.setAutoComplete(transactionCurrency);

            ExcelCellDouble excelCellDouble = new ExcelCellDouble(rowRainer, column.getExcelSheetColumnIndex(), this.getSheetContainer(), 0.0);
            final ExcelCellDouble factorCell = this.getFactorCell(rowRainer, column.getExcelSheetColumnIndex());
            // A factor cell scales the amount, e.g. a value of 100 with factor 1000 is stored as
            // 100000; without one the value is kept as read.
            if (factorCell != null) {
                excelCellDouble = excelCellDouble.clone(excelCellDouble.getValue() * factorCell.getValue());
            }

            row.putAmount(column, excelCellDouble);
        }
    }

    // Groups the value columns by transaction currency; empty cells fall back to the financial area's default currency.
    private Map<Long, ExcelContainer> groupColumnsByArea(final int rowRainer) throws ImportParseException {
        try {
            final Map<Long, ExcelContainer> groupedBookings = new HashMap<>();
            final ExcelContainerHead head = this.getHead();
            final ProfitCenterExcelCellString financialArea = head.getFinancialArea();
            // Without a financial area there is no default currency for empty cells, so parsing
            // stops here.
            if (financialArea == null) {
                throw new ImportParseException((Data) UIText.DE("Kein Buchungskreis oder Konsolidierungskreis angegeben!"));
            }
            final String defaultCurrencyName = this.getDefaultCurrencyName(financialArea);

            final Iterator<StandardContainerGenerator.ValueColumn> iterator = this.valueColumnIterator();
            while (iterator.hasNext()) {
                final StandardContainerGenerator.ValueColumn valueColumn = iterator.next();
                final int columnIndex = valueColumn.getColumn();

                ExcelCellString cellString = new ExcelCellString(rowRainer, columnIndex, this.getSheetContainer());
                // An empty currency cell is replaced by one holding the default name, which is
                // also what gets cached for that column.
                if (!cellString.hasValue()) {
                    cellString = new ExcelCellString(rowRainer, columnIndex, defaultCurrencyName);
                }
                final Long currencyId = this.getCurrencyId(cellString.getValue());
                // Columns whose names resolve to the same currency id share a container, e.g.
                // cells "EUR", empty and "USD" with default "EUR" give two containers: EUR holding
                // the first two columns, USD the third.
                final ExcelContainer container = groupedBookings.computeIfAbsent(currencyId, c -> new ExcelContainer(head));
                container.addColumn(columnIndex, valueColumn.getValueType()).setDay(head.getDay());
                this.cellStringsByColumn.put(columnIndex, cellString);
            }

            return groupedBookings;
        } catch (NameNotUniqueException | ObjectNotFoundException e) {
            throw new ImportParseException(e);
        }
    }

    /**
     * Finds the financial area by its name and profit-center class in two namespaces, and returns
     * the name of its default transaction currency.
     */
    private String getDefaultCurrencyName(final ExcelCellString financialArea) throws ObjectNotFoundException, NameNotUniqueException {
        String[] namespaces = { "namespaceConsolidatable", "namespaceConsolidationAreaElement" };
        // The assert only runs with assertions enabled; otherwise a wrong type fails at the cast
        // below.
        assert financialArea instanceof ProfitCenterExcelCellString : "No FinancialArea provided";
        final ProfitCenter profitCenter = SummaIdentifiableFinder
                .getIdentifiable(financialArea.getValue(), ((ProfitCenterExcelCellString) financialArea).getProfitCenterClass(), namespaces);
        return profitCenter.getCurrencySupport().getDefaultTransactionCurrency().getNameAsString();
    }

    private long getCurrencyId(final String currency) throws ObjectNotFoundException, NameNotUniqueException {
        // Resolves the name in the transaction-currency namespace; an unknown or duplicate name
        // throws instead of returning a value.
        return SummaIdentifiableFinder.getIdentifiable(currency, TransactionCurrency.class, "namespaceTransactionCurrency").getObjectID();
    }
}
