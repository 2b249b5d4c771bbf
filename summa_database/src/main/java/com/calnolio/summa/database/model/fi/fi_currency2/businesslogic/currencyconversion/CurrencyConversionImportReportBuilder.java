/*
 * Builds the German-language report documents shown after exchange rates are loaded, either from
 * an import file or from the European Central Bank query. Both initMediaDocument variants create a
 * MediaDocument with a headline paragraph and an outer table whose rows pair a header cell with a
 * content cell. Each time level gets a row whose content comes from initTimeLevelTableBlock, which
 * reports found and updated rate counts for each conversion and rate column. The file variant adds
 * a first row that summarises the dataset count and the failed rows, grouped into not-found and
 * not-unique lists and rendered through initErrorTableBlock and createErrorTableDataBlock.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion;

import static ln.base_data.i18n.UIText.DE;
import static ln.base_data.text.Text.valueOf;

import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TableBlock;
import com.calnolio.lisa.doc.html.TableDataBlock;
import com.calnolio.lisa.doc.html.TableRowBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public class CurrencyConversionImportReportBuilder {

    /**
     * These header labels are shared by the error tables and the per-time-level tables;
     * exchangeRateTableHeader appears in both, so changing it changes both.
     */
    private static final @NotNull UIText timeLevelHeader = DE("Datenebene");
    private static final @NotNull UIText periodHeader = DE("Periode");
    private static final @NotNull UIText exchangeRateTableHeader = DE("Wechselkurstabelle");
    private static final @NotNull UIText transactionCurrencyHeader = DE("Transaktionswährung");
    private static final @NotNull UIText displayCurrencyHeader = DE("Anzeigewährung");
    /**
     * These texts are shown instead of a count when a counter is zero, so a zero is never printed
     * as a number.
     */
    private static final @NotNull UIText noRatesFoundText = DE("Keine Kurse gefunden");
    private static final @NotNull UIText noRatesUpdatedText = DE("Keine Kurse aktualisiert");

    /**
     * Maps the three rate columns to their header labels; any other column throws a
     * RuntimeException, so callers must pass only these three.
     */
    private static @NotNull UIText columnLabel(CurrencyConversionImportDataContainer.@NotNull Column column) {
        return switch (column) {
            case AverageExchangeRate -> DE("Durchschnittskurse");
            case ClosingExchangeRate -> DE("Stichtagskurse");
            case YTDExchangeRate -> DE("Year-To-Date-Kurse");
            default -> throw new RuntimeException("Unknown valuecolumn: " + column);
        };
    }

    /**
     * Builds the import report: a headline with the file name, then a dataset row, then one row
     * per non-null time level. notFound holds the rows that failed and may be empty, in which case
     * the dataset cell shows only the count bullet.
     */
    public @NotNull MediaDocument initMediaDocument(
            @NotNull String importFileName,
            @NotNull Set<TimeLevel> timeLevelSet,
            Iterable<CurrencyConversionImportDataContainer> containers,
            int datasetCount,
            @NotNull List<CurrencyConversionImportDataContainer.RowValueHolder> notFound
    ) {
        MediaDocument file = new MediaDocument();
        TableBlock table = new TableBlock((byte) 2);

        // valueOf turns the plain file name into text before it is inserted into the strong
        // markup.
        UIText headline = UIText.textDE("Status nach Einlesen der Datei <c_strong>%1</c_strong>:")
                .param("%1", valueOf(importFileName)).build();
        // PhraseTokenizer turns the marked-up text into a paragraph block; the table is added
        // right after it, so the headline stays above the table.
        file.addBlock(new PhraseTokenizer(headline).createParagraphBlock());
        file.addBlock(table);

        TableRowBlock firstRow = new TableRowBlock();
        {
            ListBlock bullets = new ListBlock(false);
            TableDataBlock tableData = new TableDataBlock();

            UIText message = UIText.textDE("Es wurden <c_strong>%1</c_strong> Datensätze eingelesen.")
                    .param("%1", datasetCount).build();
            PhraseTokenizer phraseTokenizer = new PhraseTokenizer(message);
            bullets.addBullet(new ListBulletBlock(phraseTokenizer.createParagraphBlock()));
            tableData.addBlock(bullets);

            // Each failed row is sorted into one or both lists according to the error type of each
            // of its reasons.
            if (!notFound.isEmpty()) {
                List<CurrencyConversionImportDataContainer.RowValueHolder> holdersNotFound =
                        new ArrayList<>(notFound.size());
                List<CurrencyConversionImportDataContainer.RowValueHolder> holdersNonUnique =
                        new ArrayList<>(notFound.size());
                for (CurrencyConversionImportDataContainer.RowValueHolder rowValueHolder : notFound) {
                    for (CurrencyConversionImportDataContainer.ErrorReason errorReason :
                            rowValueHolder.getErrorReasons()) {
                        switch (rowValueHolder.getErrorType(errorReason)) {
                            case NOT_FOUND -> {
                                // Only the last added entry is compared, which is enough because
                                // all of one row's reasons are handled in turn: a row whose PERIOD
                                // and TIME_LEVEL are both NOT_FOUND is added once. A row with one
                                // NOT_FOUND and one NOT_UNIQUE reason ends up in both lists.
                                if (holdersNotFound.isEmpty()
                                        || holdersNotFound.get(holdersNotFound.size() - 1) != rowValueHolder) {
                                    holdersNotFound.add(rowValueHolder);
                                }
                            }
                            case NOT_UNIQUE -> {
                                if (holdersNonUnique.isEmpty()
                                        || holdersNonUnique.get(holdersNonUnique.size() - 1) != rowValueHolder) {
                                    holdersNonUnique.add(rowValueHolder);
                                }
                            }
                            // Any other error type throws, which aborts the whole report.
                            default -> throw new IllegalStateException("snh - unexpected conditon");
                        }
                    }
                }

                if (!holdersNotFound.isEmpty()) {
                    // The singular or plural text is chosen by the count; for example, 1 gives
                    // "Datensatz wurde" and 3 gives "Datensätze wurden".
                    UIText notFoundMessage =
                            UIText.iif(holdersNotFound.size() == 1)
                                    .thenDE("<c_warning>%1</c_warning> Datensatz wurde nicht in der Datenbank gefunden:")
                                    .otherwise("<c_warning>%1</c_warning> Datensätze wurden nicht in der Datenbank gefunden:")
                                    .param("%1", holdersNotFound.size()).build();

                    ListBlock notFoundBulletsWrapper = new ListBlock(false);
                    PhraseTokenizer notFoundTokenizer = new PhraseTokenizer(notFoundMessage);
                    notFoundBulletsWrapper.addBullet(new ListBulletBlock(notFoundTokenizer.createParagraphBlock()));
                    tableData.addBlock(notFoundBulletsWrapper);

                    // In this table only properties whose error type is NOT_FOUND get the warning
                    // markup, as decided in createErrorTableDataBlock.
                    tableData.addBlock(initErrorTableBlock(
                            holdersNotFound,
                            CurrencyConversionImportDataContainer.ErrorType.NOT_FOUND
                    ));
                }

                if (!holdersNonUnique.isEmpty()) {
                    UIText notUniqueMessage = UIText.iif(holdersNonUnique.size() == 1).
                            thenDE("<c_warning>%1</c_warning> Element wurde in der Datenbank gefunden, das nicht eindeutig ist:")
                            .otherwise("<c_warning>%1</c_warning> Elemente wurden in der Datenbank gefunden, die nicht eindeutig sind:")
                            .param("%1", holdersNonUnique.size()).build();
                    ListBlock notUniqueBullets = new ListBlock(false);
                    PhraseTokenizer phraseTokenizer2 = new PhraseTokenizer(notUniqueMessage);
                    notUniqueBullets.addBullet(new ListBulletBlock(phraseTokenizer2.createParagraphBlock()));
                    tableData.addBlock(notUniqueBullets);

                    tableData.addBlock(initErrorTableBlock(
                            holdersNonUnique,
                            CurrencyConversionImportDataContainer.ErrorType.NOT_UNIQUE
                    ));

                }
            }

            // This is the header cell of the dataset row; the bullets and error tables sit beside
            // it in tableData.
            TableDataBlock header = new TableDataBlock(true, DE("Datensätze"));
            header.setVerticalAlignment((byte) 4);

            firstRow.addTableDataBlock(header);
            firstRow.addTableDataBlock(tableData);
        }
        table.addTableRow(firstRow);

        // The set's iteration order decides the order of the time-level rows.
        for (TimeLevel timeLevel : timeLevelSet) {
            // Null entries are skipped, so they produce neither a row nor a counter lookup.
            if (timeLevel == null) {
                continue;
            }
            TableRowBlock rowBlock = new TableRowBlock();
            {
                TableDataBlock cel = new TableDataBlock();
                // The content cell holds this level's rate table, and the header cell shows the
                // level's name taken from getName_2.
                cel.addBlock(initTimeLevelTableBlock(containers, timeLevel));
                UIText text = UIText.textDE("Datenebene <c_strong>%1</c_strong>")
                        .param("%1", timeLevel.getName_2())
                        .build();
                TableDataBlock header = new TableDataBlock(new PhraseTokenizer(text).createParagraphBlock());
                header.setHeader(true);
                header.setVerticalAlignment((byte) 4);
                header.setHorizontalAlignment((byte) 1);
                rowBlock.addTableDataBlock(header);
                rowBlock.addTableDataBlock(cel);
            }
            table.addTableRow(rowBlock);
        }
        return file;
    }

    /**
     * This is the European Central Bank variant: a fixed headline, no dataset or error row, and
     * one row for each time level in the set.
     */
    public @NotNull MediaDocument initMediaDocument(
            @NotNull Set<TimeLevel> timeLevelSet,
            Iterable<CurrencyConversionImportDataContainer> containers

    ) {
        MediaDocument file = new MediaDocument();
        TableBlock table = new TableBlock((byte) 2);

        UIText text = DE("Status nach Abfrage der Wechselkurse von der Europäischen Zentralbank:");
        ParagraphBlock paragraphBlock = new ParagraphBlock(new TextContent(text));
        file.addBlock(paragraphBlock);
        file.addBlock(table);


        for (TimeLevel timeLevel : timeLevelSet) {
            TableRowBlock rowBlock = new TableRowBlock();
            {
                TableDataBlock cel = new TableDataBlock();
                cel.addBlock(initTimeLevelTableBlock(containers, timeLevel));
                UIText text2 = UIText.textDE("Datenebene <c_strong>%1</c_strong>").param("%1", timeLevel.getName_2()).build();
                TableDataBlock header = new TableDataBlock(new PhraseTokenizer(text2).createParagraphBlock());
                header.setHeader(true);
                header.setVerticalAlignment((byte) 4);
                header.setHorizontalAlignment((byte) 1);
                rowBlock.addTableDataBlock(header);
                rowBlock.addTableDataBlock(cel);
            }
            table.addTableRow(rowBlock);
        }
        return file;
    }


    /**
     * Builds one error table with a header row for time level, period and exchange rate table,
     * then one row per holder in list order. Every cell is filled by createErrorTableDataBlock
     * with the same errorType, so only matching properties get the warning markup.
     */
    public @NotNull TableBlock initErrorTableBlock(
            @NotNull List<CurrencyConversionImportDataContainer.RowValueHolder> allDifferentPeriods,
            CurrencyConversionImportDataContainer.@NotNull ErrorType errorType
    ) {
        TableBlock ans = new TableBlock((byte) 2);
        TableRowBlock headerRow = new TableRowBlock();
        headerRow.addTableDataBlock(new TableDataBlock(timeLevelHeader));
        headerRow.addTableDataBlock(new TableDataBlock(periodHeader));
        headerRow.addTableDataBlock(new TableDataBlock(exchangeRateTableHeader));
        ans.addTableRow(headerRow);

        for (CurrencyConversionImportDataContainer.RowValueHolder rowValueHolder : allDifferentPeriods) {
            TableRowBlock tableRowBlock = new TableRowBlock();

            tableRowBlock.addTableDataBlock(createErrorTableDataBlock(rowValueHolder,
                    CurrencyConversionImportDataContainer.ErrorReason.TIME_LEVEL,
                    errorType));

            tableRowBlock.addTableDataBlock(createErrorTableDataBlock(rowValueHolder,
                    CurrencyConversionImportDataContainer.ErrorReason.PERIOD,
                    errorType));

            tableRowBlock.addTableDataBlock(createErrorTableDataBlock(rowValueHolder,
                    CurrencyConversionImportDataContainer.ErrorReason.EXCHANGE_RATE_TABLE,
                    errorType));

            ans.addTableRow(tableRowBlock);
        }

        return ans;
    }

    /**
     * Picks the holder's display string for the given property, then wraps it in warning markup
     * only if that property is invalid and its error type equals the table's type.
     */
    public @NotNull TableDataBlock createErrorTableDataBlock(
            @NotNull CurrencyConversionImportDataContainer.RowValueHolder rowValueHolder,
            CurrencyConversionImportDataContainer.@NotNull ErrorReason errorReason,
            CurrencyConversionImportDataContainer.@NotNull ErrorType errorType
    ) {
        String errorString;
        switch (errorReason) {
            case PERIOD -> {
                errorString = rowValueHolder.getMonthString();
            }
            case TIME_LEVEL -> {
                errorString = rowValueHolder.getTimeLevelString();
            }
            case EXCHANGE_RATE_TABLE -> {
                errorString = rowValueHolder.getExchangeRateString();
            }
            default -> {
                throw new IllegalStateException("snh: unknown ErrorReason!");
            }
        }

        PhraseTokenizer phraseTokenizer;
        // For example, in the NOT_FOUND table a period marked NOT_UNIQUE is shown plain, while a
        // time level marked NOT_FOUND is highlighted; valid properties are always shown plain.
        if (rowValueHolder.isPropertyInvalid(errorReason) &&
                (rowValueHolder.getErrorType(errorReason) == errorType)) {
            phraseTokenizer = new PhraseTokenizer(
                    UIText.textDE("<c_warning>%1</c_warning>")
                            .param("%1", Text.safeValueOf(errorString))
                            .build());
        } else {
            // A plain string goes straight to the tokenizer without the warning wrapper.
            phraseTokenizer = new PhraseTokenizer(errorString);
        }

        return new TableDataBlock(phraseTokenizer.createParagraphBlock());
    }

    /**
     * Builds the rate table for one time level: three name columns plus one column per rate kind,
     * with one data row for each container that has a counter for this level.
     */
    public @NotNull TableBlock initTimeLevelTableBlock(
            Iterable<CurrencyConversionImportDataContainer> containers,
            @NotNull TimeLevel timeLevel
    ) {
        TableBlock table = new TableBlock((byte) 2);
        TableRowBlock columnHeaderRow = new TableRowBlock();
        {
            columnHeaderRow.addTableDataBlock(new TableDataBlock(exchangeRateTableHeader));
            columnHeaderRow.addTableDataBlock(new TableDataBlock(transactionCurrencyHeader));
            columnHeaderRow.addTableDataBlock(new TableDataBlock(displayCurrencyHeader));
        }
        // availableColumns keeps the same order as the header cells added next to it, so each data
        // cell lands under its own header.
        List<CurrencyConversionImportDataContainer.Column> availableColumns = new ArrayList<>();
        {
            availableColumns.add(CurrencyConversionImportDataContainer.Column.ClosingExchangeRate);
            availableColumns.add(CurrencyConversionImportDataContainer.Column.AverageExchangeRate);
            columnHeaderRow.addTableDataBlock(new TableDataBlock(columnLabel(CurrencyConversionImportDataContainer.Column.ClosingExchangeRate)));
            columnHeaderRow.addTableDataBlock(new TableDataBlock(columnLabel(CurrencyConversionImportDataContainer.Column.AverageExchangeRate)));
            {
                // Only actual time levels get the year-to-date column; for example, an actual
                // level yields six header cells and any other level yields five.
                if (timeLevel instanceof ActualTimeLevel) {
                    columnHeaderRow.addTableDataBlock(new TableDataBlock(columnLabel(CurrencyConversionImportDataContainer.Column.YTDExchangeRate)));
                    availableColumns.add(CurrencyConversionImportDataContainer.Column.YTDExchangeRate);
                }
            }
        }

        table.addTableRow(columnHeaderRow);
        for (CurrencyConversionImportDataContainer container : containers) {

            // Containers with no counter for this time level get no row at all.
            CurrencyConversionImportDataContainer.CurrencyRateCounter currencyRateCounter
                    = container.getCurrencyRateCounter(timeLevel);
            if (currencyRateCounter == null) {
                continue;
            }
            TableRowBlock dataRow = new TableRowBlock();

            {
                // exchangeRateTable
                Data text = wrapInStrong(container.getCurrencyConversion().getNameData());
                // transactionCurrency
                Data text1 = wrapInStrong(container.getCurrencyConversion().getTransactionCurrency().getNameData());
                //displayCurrency
                Data text2 = wrapInStrong(container.getCurrencyConversion().getDisplayCurrency().getNameData());
                dataRow.addTableDataBlock(new TableDataBlock(new PhraseTokenizer(text).createParagraphBlock()));
                dataRow.addTableDataBlock(new TableDataBlock(new PhraseTokenizer(text1).createParagraphBlock()));
                dataRow.addTableDataBlock(new TableDataBlock(new PhraseTokenizer(text2).createParagraphBlock()));
            }
            for (CurrencyConversionImportDataContainer.Column column : availableColumns) {
                // Only columns whose isValueColumn returns true get a data cell.
                if (column.isValueColumn()) {
                    TableDataBlock foundUpdated = new TableDataBlock();
                    ListBlock summed = new ListBlock(false);
                    {
                        // The found count picks its text: 0 gives "Keine Kurse gefunden", 1 gives
                        // the singular, and 4 gives "4 Kurse gefunden".
                        int found = currencyRateCounter.getCounter(column);
                        PhraseTokenizer phrase;
                        if (found == 0) {
                            phrase = new PhraseTokenizer(noRatesFoundText);
                        } else {
                            UIText amountFoundMessage = UIText.iif(found == 1).
                                    thenDE("<c_strong>%1</c_strong> Kurs gefunden")
                                    .otherwise("<c_strong>%1</c_strong> Kurse gefunden")
                                    .param("%1", found).build();
                            phrase = new PhraseTokenizer(amountFoundMessage);
                        }
                        summed.addBullet(new ListBulletBlock(phrase.createParagraphBlock()));
                        foundUpdated.addBlock(summed);
                    }
                    {
                        // The updated count follows the same scheme and becomes the second bullet
                        // in the same list, so each cell reads found first, then updated.
                        int updated = currencyRateCounter.getChangedCounter(column);
                        PhraseTokenizer phrase2;
                        if (updated == 0) {
                            phrase2 = new PhraseTokenizer(noRatesUpdatedText);
                        } else {
                            UIText amountUpdatedMessage
                                    = UIText.iif(updated == 1)
                                    .thenDE("<c_strong>%1</c_strong> Kurs aktualisiert")
                                    .otherwise("<c_strong>%1</c_strong> Kurse aktualisiert")
                                    .param("%1", updated).build();
                            phrase2 = new PhraseTokenizer(amountUpdatedMessage);
                        }
                        summed.addBullet(new ListBulletBlock(phrase2.createParagraphBlock()));
                        // The cell is added once, after both bullets have been built, so there is
                        // one cell per value column.
                        dataRow.addTableDataBlock(foundUpdated);
                    }
                }
            }
            table.addTableRow(dataRow);
        }
        return table;
    }

    /**
     * textGlobal is used rather than a German text because the template holds only markup and the
     * inserted name.
     */
    private static @NotNull Data wrapInStrong(@NotNull Data d) {
        return UIText.textGlobal("<c_strong>%1</c_strong>").param("%1", d).build();
    }
}
