/*
 * Reads a booking sheet row by row and builds ExcelContainer objects from it, using the
 * first-column cell of each row as a keyword. createExcelContainers skips blank and import-marker
 * rows and passes every other row to parseRow. parseRow either fills header cells on the current
 * ExcelContainerHead or hands the row to the generator attached to that head. A head is validated
 * by closeContainer, which appends its generator's containers, when a repeated header keyword
 * starts a new block and once more after the last row. Financial area or booking day must be given
 * before the column-definition row, because createGenerator picks the generator type from what the
 * head already holds.
 */
package com.calnolio.summa.database.model.excel.converter;

import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.Token;
import com.calnolio.sarah.shared.container.excel.ExcelBESheetContainer;
import com.calnolio.summa.shared.SummaTokens;

import java.util.ArrayList;
import java.util.Collection;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.imdb.string.ModelKey;

import calnolio.service.excel.ExcelUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parser fuer den Import von Buchungstabellen.
 */
public class ExcelBESheetParser
{

    /**
     * Source of every cell value, and of the row and cell names used in error messages.
     */
    private final ExcelBESheetContainer sheetContainer;
    /**
     * Passed unchanged to each generator that createGenerator builds.
     */
    private final ModelKey modelKey;

    public ExcelBESheetParser(ExcelBESheetContainer sheetContainer, ModelKey modelKey)
    {
        this.sheetContainer = sheetContainer;
        this.modelKey = modelKey;
    }

    /**
     * Returns the containers of every block in the sheet, in sheet order; any validation error
     * aborts the whole import with an ImportParseException.
     */
    public Collection<ExcelContainer> createExcelContainers()  throws ImportParseException{
        Collection<ExcelContainer> containers = new ArrayList<ExcelContainer>();
        // Stays null until the first keyword row; parseRow returns the head that later rows must
        // use, which may be a new one.
        ExcelContainerHead head = null;
        for (int row_i = 0; row_i < this.sheetContainer.getRowCount(); ++row_i) {
            // The key is the column-0 value after Token.enhance; columnHasToken applies the same
            // call, so both compare values in the same form.
            String key = Token.enhance(sheetContainer.getValue(row_i, 0));
            //Leere Zeile erkannt, naechste Zeile
            if (key.length() == 0) {
                continue;
            }
            //Import-Kennung erkannt, naechste Zeile
            if (summaImportToken.contains(key)) {
                continue;
            }

            //Verarbeite Zeile
            head = parseRow(key, row_i, head, containers);
        }
        // A sheet with only blank or import-marker rows never creates a head, so it fails here.
        if (head == null)  throw new ImportParseException((Data) UIText.DE("Keine Buchungen vorhanden!"));
        // No later header row closes the final block, so without this call its containers would
        // never be validated or returned.
        closeContainer(head, containers);
        return containers;
    }

    /**
     * Dispatches on the keyword. Header keywords fill the head, column-definition data goes to the
     * generator, and booking rows are parsed by the generator.
     */
    private ExcelContainerHead parseRow(String key, int row_i, ExcelContainerHead head, Collection<ExcelContainer> containers) throws ImportParseException
    {
        //Neuen Kopf anlegen, falls keiner existiert
        if (head == null) {
            // The first keyword row opens the first block, and that row becomes its start row for
            // messages.
            head = startNewContainer(null, row_i, containers);
        }

        if ((autoStornoToken.contains(key))) { //Auto-Storno
            // A header keyword that is already set on the head marks the start of a new block. For
            // example, a second Name row closes the block above it and starts a fresh head at that
            // row.
            if (head.getAutoStorno() != null) {
                head = startNewContainer(head, row_i, containers);
            }
            head.setAutoStorno(new ExcelCellBoolean(row_i, 0, true));

        } else if ((nameToken.contains(key))) { //Name
            if (head.getName() != null) {
                head = startNewContainer(head, row_i, containers);
            }
            head.setName(new ExcelCellString(row_i, 1, sheetContainer));

        } else if ((timeLevelToken.contains(key))) { //Datenebene
            if (head.getTimeLevel() != null) {
                head = startNewContainer(head, row_i, containers);
            }
            head.setTimeLevel(new ExcelCellString(row_i, 1, sheetContainer));

        } else if ((descriptionToken.contains(key))) { //Beschreibung
            if (head.getDescription() != null) {
                head = startNewContainer(head, row_i, containers);
            }
            head.setDescription(new ExcelCellString(row_i, 1, sheetContainer));

        } else if ((valuationLevelToken.contains(key))) { //Bewertungsebene
            if (head.getValuationLevel() != null) {
                head = startNewContainer(head, row_i, containers);
            }
            head.setValuationLevel(new ExcelCellString(row_i, 1, sheetContainer));

        } else if (columnDefinitionToken.contains(key)) {
            // Unlike the header keywords, a second column definition in the same block is an
            // error, not the start of a new block.
            if (head.getGenerator() != null) {
                throw new ImportParseException(UIText.textDE("Zeile %1: Schl\u00fcsselwort 'Spaltendefinition' ist in mehreren Zeilen enthalten!")
                        .param("%1", (Data) Text.safeValueOf(sheetContainer.getRowName(row_i)))
                        .build());
            }
            createGenerator(head, row_i);
            
        } else if (periodicityToken.contains(key)) { //Periodizitaet
            // Periodicity, BA and Faktor rows belong to the column definition. Each may appear
            // once, and only with a StandardContainerGenerator.
            checkColumnDefinitionPresent(head, row_i, UIText.DE("Periodizit\u00e4t"));
            if (head.getGenerator() instanceof StandardContainerGenerator) {
                StandardContainerGenerator generator = (StandardContainerGenerator) head.getGenerator();
                if (generator.isAccountRowRead()) {
                    throw new ImportParseException(UIText.textDE("Zeile %1: Schl\u00fcsselwort 'Periodizit\u00e4t' ist in mehreren Zeilen enthalten!")
                            .param("%1", (Data) Text.safeValueOf(sheetContainer.getRowName(row_i)))
                            .build());
                }
                generator.readAccountRow(row_i);
            } else {
                throw new ImportParseException(UIText.textDE("Zeile %1: Schl\u00fcsselwort 'Periodizit\u00e4t' ist beim Importieren von Konto-Wert-Paaren je Buchungszeile nicht erlaubt!")
                        .param("%1", (Data) Text.safeValueOf(sheetContainer.getRowName(row_i)))
                        .build());
            }

        } else if (transactionTypeToken.contains(key)) { // BA
            checkColumnDefinitionPresent(head, row_i, UIText.DE("BA"));
            if (head.getGenerator() instanceof StandardContainerGenerator) {
                StandardContainerGenerator generator = (StandardContainerGenerator) head.getGenerator();
                if (generator.isMovementRowRead()) {
                    throw new ImportParseException(UIText.textDE("Zeile %1: Schl\u00fcsselwort 'BA' ist in mehreren Zeilen enthalten!")
                            .param("%1", (Data) Text.safeValueOf(sheetContainer.getRowName(row_i)))
                            .build());
                }
                generator.readMovementRow(row_i);
            } else {
                throw new ImportParseException(UIText.textDE("Zeile %1: Schl\u00fcsselwort 'BA' ist beim Importieren von Konto-Wert-Paaren je Buchungszeile nicht erlaubt!")
                        .param("%1", (Data) Text.safeValueOf(sheetContainer.getRowName(row_i)))
                        .build());
            }

        } else if ((profitCenterToken.contains(key)) || (financialAreaToken.contains(key))) { //Buchungkreis
            // Before the column definition, this value is a header for the whole block. Afterwards
            // a companies generator reads it as per-column data until its main row is read, and
            // later such rows are ignored. Any other generator type starts a new block.
            if (head.getGenerator() == null) {
                head.setFinancialArea(new ProfitCenterExcelCellString(row_i, 1, sheetContainer, key));
            } else if (head.getGenerator() instanceof CompaniesContainerGenerator) {
                CompaniesContainerGenerator generator = (CompaniesContainerGenerator) head.getGenerator();
                if (!generator.isMainRowRead()) {
                    generator.readProfitCenterRow(row_i, key);
                }
            } else {
                head = startNewContainer(head, row_i, containers);
                head.setFinancialArea(new ProfitCenterExcelCellString(row_i, 1, sheetContainer, key));
            }

        } else if (transactionCurrencyToken.contains(key)) { //Waehrung
            // Uses the same three-way pattern as the financial area. For an
            // AdvancedContainerGenerator, the currency row is read only once, and later currency
            // rows are ignored.
            if (head.getGenerator() == null) {
                head.setTransactionCurrency(new ExcelCellString(row_i, 1, sheetContainer));

            } else if (head.getGenerator() instanceof AdvancedContainerGenerator) {
                AdvancedContainerGenerator generator = AdvancedContainerGenerator.class.cast(head.getGenerator());
                if (!generator.isTransactionCurrencyRowRead()) {
                    generator.readTransactionCurrencies(row_i);
                }

            } else {
                head = startNewContainer(head, row_i, containers);
                head.setTransactionCurrency(new ExcelCellString(row_i, 1, sheetContainer));
            }

        } else if (bookingDayToken.contains(key)) { //Datum
            // Uses the same pattern for the booking day. A BookingDaysContainerGenerator takes
            // per-column days from the first day row only.
            if (head.getGenerator() == null) {
                head.setDay(new ExcelCellDay(row_i, 1, sheetContainer));

            } else if (head.getGenerator() instanceof BookingDaysContainerGenerator) {
                BookingDaysContainerGenerator generator = (BookingDaysContainerGenerator) head.getGenerator();
                if (!generator.isDayRowRead()) {
                    generator.readDayRow(row_i);
                }

            } else {
                head = startNewContainer(head, row_i, containers);
                head.setDay(new ExcelCellDay(row_i, 1, sheetContainer));
            }

        } else if (bookingToken.contains(key)) {
            checkColumnDefinitionPresent(head, row_i, UIText.DE("Buchung"));
            // Booking and auto-booking rows go to the same generator method; only the boolean flag
            // differs, false here and true below.
            head.getGenerator().parseRow(row_i, false);

        } else if (autoBookingToken.contains(key)) {
            checkColumnDefinitionPresent(head, row_i, UIText.DE("Auto-Buchung"));
            head.getGenerator().parseRow(row_i, true);

        } else if (factorToken.contains(key)) { // Faktor, Standardwert 1
            if (head.getGenerator() == null) {
                // Passing 1.0 as the default means an empty factor cell yields a factor of 1.
                head.setAmount(new ExcelCellDouble(row_i, 1, sheetContainer, 1.0));

            } else if (head.getGenerator() instanceof StandardContainerGenerator) {
                StandardContainerGenerator generator = (StandardContainerGenerator) head.getGenerator();
                if (generator.isFactorRowRead()) {
                    throw new ImportParseException(UIText.textDE("Zeile %1: Schl\u00fcsselwort 'Faktor' ist in mehreren Zeilen enthalten!")
                            .param("%1", (Data) Text.safeValueOf(sheetContainer.getRowName(row_i)))
                            .build());
                }
                generator.readFactorRow(row_i);
            } else {
                throw new ImportParseException(UIText.textDE("Zeile %1: Schl\u00fcsselwort 'Faktor' ist beim Importieren von Konto-Wert-Paaren je Buchungszeile nicht erlaubt!")
                        .param("%1", (Data) Text.safeValueOf(sheetContainer.getRowName(row_i)))
                        .build());
            }

        } else {
            // Keys contained in skipToken leave the head unchanged. Any other key fails with the
            // name of its column-0 cell.
            if (skipToken.contains(key)) {
                return head;
            } else {
                throw new ImportParseException(UIText.textDE("%1: Unbekanntes Schl\u00fcsselwort '%2'!")
                        .param("%1", (Data) Text.safeValueOf(sheetContainer.getCellName(row_i, 0)))
                        .param("%2", (Data) Text.safeValueOf(key))
                        .build());
            }
        }
        return head;
    }
    
    /**
     * Closes the previous head first, so its containers are validated and added before the new
     * block begins. The new head records the file name, sheet name and start row.
     */
    private ExcelContainerHead startNewContainer(@Nullable ExcelContainerHead head, int row_i, Collection<ExcelContainer> containers)
          throws ImportParseException {
        if (head != null) {
            closeContainer(head, containers);
        }
        return new ExcelContainerHead(sheetContainer.getExcelFileName(), sheetContainer.getName(), row_i);
    }

    /**
     * Checks run in this order: generator present, then time level, valuation level and name. Each
     * generated container must then have value columns and booking rows, and every remaining
     * column needs a booking day. The first failure throws.
     */
    private void closeContainer(ExcelContainerHead head, Collection<ExcelContainer> containers)
          throws ImportParseException {
        // The prefix names the block's start row, so every error below points to where the block
        // begins.
        UIText message = (UIText) UIText.textDE("Buchungen ab Zeile %1:")
                .param("%1", (Data) Text.safeValueOf(sheetContainer.getRowName(head.getStartRow())))
                .build();
        ExcelContainerGenerator generator = head.getGenerator();
        if (generator == null) {
            throw new ImportParseException(UIText.textDE("%1 Buchungskreis/Kostenstelle und Buchungsdatum nicht angegeben!")
                    .param("%1", (Data) message)
                    .build());
        } else if (head.getTimeLevel() == null || !head.getTimeLevel().hasValue()) {
            throw new ImportParseException(UIText.textDE("%1 Datenebene nicht angegeben!")
                    .param("%1", (Data) message)
                    .build());
        } else if (head.getValuationLevel() == null || !head.getValuationLevel().hasValue()) {
            throw new ImportParseException(UIText.textDE("%1 Bewertungsebene nicht angegeben!")
                    .param("%1", (Data) message)
                    .build());
        } else if (head.getName() == null || !head.getName().hasValue()) {
            throw new ImportParseException(UIText.textDE("%1 Name nicht angegeben!")
                    .param("%1", (Data) message)
                    .build());
            
        } else {
            for (ExcelContainer container : generator.getContainers()) {
                if (container.getColumnList().isEmpty()) {
                    throw new ImportParseException(UIText.textDE("%1 Keine Wertespalten angegeben!")
                            .param("%1", (Data) message)
                            .build());
                } else if (container.getRowList().isEmpty()) {
                    throw new ImportParseException(UIText.textDE("%1 Keine Buchungszeilen angegeben!")
                            .param("%1", (Data) message)
                            .build());
                } else {
                    // The day check below runs on the columns left after this removal.
                    container.removeEmptyRowsAndColumns();
                    for (ExcelContainer.Column column : container.getColumnList()) {
                        if (column.getDay() == null) {
                            throw new ImportParseException(UIText.textDE("Spalte %1: Kein Buchungsdatum vorhanden!")
                                    .param("%1", (Data) Text.safeValueOf(ExcelUtil.getColumnName(container.getExcelSheetName(), column.getExcelSheetColumnIndex())))
                                    .build());
                        }
                    }
                    containers.add(container);
                }
            }
        }
    }
    
    /**
     * The keyword in message is placed into the error text, so the user sees which row came before
     * the column definition.
     */
    private void checkColumnDefinitionPresent(ExcelContainerHead head, int row_i, @NotNull UIText message)
            throws ImportParseException {
        if (head.getGenerator() == null)  throw new ImportParseException(UIText.textDE("Zeile %1: Keine Angabe der Spaltendefinition vor der Zeile %2")
                .param("%1", (Data) Text.safeValueOf(sheetContainer.getRowName(row_i)))
                .param("%2", (Data) message)
                .build());
    }

    /**
     * Chooses the generator from the header cells set so far. With a day but no financial area,
     * per-column areas are read by CompaniesContainerGenerator. With a financial area but no day,
     * per-column days are read by BookingDaysContainerGenerator. With both set, no currency in the
     * head and a currency keyword somewhere in column 0, TransactionCurrencyContainerGenerator is
     * used; otherwise AccountContainerGenerator.
     */
    private void createGenerator(ExcelContainerHead head, int row_i) throws ImportParseException {
        if (head.getFinancialArea() == null && head.getDay() == null) {
            throw new ImportParseException(UIText.textDE("Zeile %1: Das Buchungsdatum, der Buchungskreis oder der Konsolidierungskreis darf nicht vor der Zeile mit der Spaltendefinition angegeben werden!")
                    .param("%1", (Data) Text.safeValueOf(sheetContainer.getRowName(row_i)))
                    .build());

        } else if (head.getFinancialArea() == null) {
            head.setGenerator(new CompaniesContainerGenerator(head, sheetContainer, row_i, modelKey));

        } else if (head.getDay() == null) {
            head.setGenerator(new BookingDaysContainerGenerator(head, sheetContainer, row_i, modelKey));

        } else if ((head.getTransactionCurrency() == null)
                && (columnHasToken(0, transactionCurrencyToken))) {
            head.setGenerator(new TransactionCurrencyContainerGenerator(head, sheetContainer, row_i, modelKey));

        } else {
            head.setGenerator(new AccountContainerGenerator(head, sheetContainer, row_i, modelKey));
        }
    }

    /**
     *
     * @param columnIndex
     * @param token
     * @return true, wenn ein Feld von Spalte mit der uebergebenen columnIndex gleich dem uebergebenen token ist,
     * ansonsten false
     */
    private boolean columnHasToken(int columnIndex, Token token) {
        // Returns at the first matching row and skips empty cells; a sheet with no rows yields
        // false.
        for (int row = 0; row < sheetContainer.getRowCount(); ++row) {
            String value = Token.enhance(sheetContainer.getValue(row, columnIndex));
            if (!StringUtil.isEmpty(value)) {
                if (token.contains(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Tokens
    private static final Token profitCenterToken = SummaTokens.Dimensions.PROFIT_CENTER;
    private static final Token financialAreaToken = SummaTokens.Dimensions.FINANCIAL_AREA;
    private static final Token timeLevelToken = SummaTokens.Dimensions.TIME_LEVEL;
    private static final Token transactionCurrencyToken = SummaTokens.Dimensions.TRANSACTION_CURRENCY;
    private static final Token valuationLevelToken = SummaTokens.Dimensions.VALUATION_LEVEL;
    private static final Token transactionTypeToken = SummaTokens.Dimensions.TRANSACTION_TYPE;
    private static final Token periodicityToken = SummaTokens.Time.PERIODICITY;
    /**
     * Rows with this key are skipped in createExcelContainers before parseRow is reached.
     */
    private static final Token summaImportToken = SummaTokens.Parsers.SUMMA_IMPORT;
    private static final Token nameToken = SummaTokens.Parsers.NAME;
    private static final Token descriptionToken = SummaTokens.Parsers.DESCRIPTION;
    private static final Token bookingDayToken = SummaTokens.Parsers.BOOKING_DAY;
    private static final Token bookingToken = SummaTokens.Parsers.BOOKING;
    private static final Token autoBookingToken = SummaTokens.Parsers.AUTO_BOOKING;
    private static final Token factorToken = SummaTokens.Parsers.FACTOR;
    private static final Token columnDefinitionToken = SummaTokens.Parsers.COLUMN_DEFINITION;
    private static final Token autoStornoToken = SummaTokens.Parsers.AUTO_STORNO;
    /**
     * A freshly constructed Token. Any key it contains is ignored by parseRow instead of being
     * rejected as unknown.
     */
    private static final Token skipToken = new Token();

}
