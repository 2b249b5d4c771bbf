/*
 * Turns an Excel source into a SuSaDocument by switching on the parser context's source type and
 * handing off to one of four readers, which call back into this parser for the import settings and
 * for its static cell readers. handleSetSuSaParserContext must run first: it creates the
 * SEPContext that createImportDialogPanelController and doParse both read, and both throw a
 * NullPointerException while it is null. The import-context getters fall back to DimensionAccess
 * defaults or Date.NIL when no import context is set. The cell readers turn empty, missing or
 * malformed cells into an ImportParseException whose message names the cell and the sheet.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.Token;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParser;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.parser.util.AbstractExcelParser;
import com.calnolio.summa.parser.util.DefaultImportContext;
import com.calnolio.summa.parser.util.DefaultImportDialogPanelConfig;
import com.calnolio.summa.parser.util.DefaultImportDialogPanelController;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.SummaTokens;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.io.File;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.base_log.Logger;

import calnolio.plaf.jre.service.excel.JREExcelUtil;
import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelSheet;
import calnolio.service.excel.ExcelWorkbook;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SummaExcelParser extends AbstractExcelParser {
    
    /**
     * Sheet lookup key in openSourceSheet; the first sheet is used when no sheet matches it.
     */
    private static final Token summaImportToken = SummaTokens.Parsers.SUMMA_IMPORT;
    
    /**
     * Null until handleSetSuSaParserContext runs, and replaced by a new SEPContext on each later
     * call.
     */
    private SEPContext parserContext;

    /**
     * Read only by source type 2 in doParse, where it is passed to SummaSheetImporter.parse; the
     * no-argument constructor leaves it false.
     */
    private final boolean drillDown;
    

    public SummaExcelParser() {
        drillDown = false;
    }

    public SummaExcelParser(boolean drillDown) {
        this.drillDown = drillDown;
    }

    @Override
    protected void handleSetSuSaParserContext(SuSaParserAssignmentTableContext newSuSaParserContext) {
        parserContext = new SEPContext(newSuSaParserContext);
    }


    /** Builds the dialog panel configuration from the source settings of the parser context. */
    @NotNull
    @Override
    public SuSaParser.ImportDialogPanelController createImportDialogPanelController() {
        // The configuration is the sum of the DefaultImportDialogPanelConfig constants picked
        // below, starting from TYPE_ALL_TIME_LEVELS.
        int config = DefaultImportDialogPanelConfig.TYPE_ALL_TIME_LEVELS;
        
        // Only source type 4 offers several source files; every other type gets a single source
        // file.
        if (parserContext.getSourceType() == 4) {
            config += DefaultImportDialogPanelConfig.TYPE_MULTI_SOURCE_FILES;
        } else {
            config += DefaultImportDialogPanelConfig.TYPE_SINGLE_SOURCE_FILE;
        }
        
        // For type 4, valuation levels, booking day and transaction currency are added only when
        // the matching context setting asks for them; every other type always gets valuation
        // levels.
        if (parserContext.getSourceType() == 4) {
            if (parserContext.getValuationLevelSource() == 1) {
                config += DefaultImportDialogPanelConfig.TYPE_VALUATIONLEVELS;
            }
            if (parserContext.getPeriodSource() == 2) {
                config += DefaultImportDialogPanelConfig.TYPE_BOOKING_DAY;
            }
            if (parserContext.getTransactionCurrencySource() == SEPContext.TransactionCurrencySource.IMPORT) {
                config += DefaultImportDialogPanelConfig.TYPE_TRANSACTION_CURRENCY;
            }
        } else {
            config += DefaultImportDialogPanelConfig.TYPE_VALUATIONLEVELS;
        }
        
        // Example: type 1 with company source 2 and period source 2 gives TYPE_ALL_TIME_LEVELS +
        // TYPE_SINGLE_SOURCE_FILE + TYPE_VALUATIONLEVELS + TYPE_COMPANY + TYPE_MONTH, plus
        // TYPE_TRANSACTION_CURRENCY when the currency source is IMPORT.
        if (parserContext.getSourceType() == 1) {
            if (parserContext.getCompanySource() == 2) {
                config += DefaultImportDialogPanelConfig.TYPE_COMPANY;
            }
            if (parserContext.getPeriodSource() == 2) {
                config += DefaultImportDialogPanelConfig.TYPE_MONTH;
            }
            if (parserContext.getTransactionCurrencySource() == SEPContext.TransactionCurrencySource.IMPORT) {
                config += DefaultImportDialogPanelConfig.TYPE_TRANSACTION_CURRENCY;
            }
        }

        return new DefaultImportDialogPanelController(getSuSaParserContext(), config);

    }
    
    @Override
    public String toString() {
        return SuSaParserMetaInfo.SUMMA_EXCEL_PARSER_META_INFO.getNameTranslated();
    }
    


    
    
    @Override
    protected SuSaDocument doParse(ProcessLogger logger) throws ImportParseException, UserAbortedException {
    
        SuSaDocument doc = null;
       
        // the source type of the parser context selects the reader
        switch (parserContext.getSourceType()) {

            // The document builder gets only this parser and the context; no sheet is opened here
            // for this type.
            case 1:

                SummaExcelDocumentBuilder docBuilder = new SummaExcelDocumentBuilder(this, parserContext);
                doc = docBuilder.run(logger);
                
                break;
                 
                
            // Types 2 and 3 open the source sheet before the importer is built, so a missing file
            // or workbook fails here. Type 2 is the only path that uses drillDown.
            case 2:

                SummaSheetImporter importer = new SummaSheetImporter(this, parserContext, openSourceSheet(logger));
                doc = importer.parse(drillDown, logger);
                
                break;
                
                
            case 3:
                
                ExcelSheet defaultSheet = openSourceSheet(logger);
                SheetBasedParser sisParser = new SheetBasedParser(this, parserContext, defaultSheet);
                doc = sisParser.parse(logger);
                
                break;
                
                
            // Like type 1, the reader gets no sheet from this method.
            case 4:
                
                SuSaExcelReader r = new SuSaExcelReader(this, parserContext);
                doc = r.importDocument(logger);
                
                break;
                
                
            // Any other source type fails with the offending value in the message.
            default:
                throw new IllegalStateException("snh: " + parserContext.getSourceType());
                
        }

        return doc;

    }
    

    /* ----- data file -------------------------------------------- */
    
    @Override
    protected ExcelWorkbook openWorkbook(File dataFile, ProcessLogger logger) throws ImportParseException, UserAbortedException {
        return super.openWorkbook(dataFile, logger);
    }
    
    /**
     * Reads the single source file from the import context, which must be a DefaultImportContext
     * or the cast throws ClassCastException.
     */
    private ExcelSheet openSourceSheet(ProcessLogger logger) throws ImportParseException, UserAbortedException {
        // file
        DefaultImportContext importContext = (DefaultImportContext) 
        getImportController().getSuSaParserImportContext();
        File dataFile = importContext.getSingleSourceFile();

        // workbook
        ExcelWorkbook book = openWorkbook(dataFile, logger);
        // An ExcelException from the named lookup is swallowed so that a workbook without that
        // sheet still imports.
        try {
            // by name of the import token
            return JREExcelUtil.getExcelSheet(book, summaImportToken);
        } catch (ExcelException ex) {
            // no such sheet: fall back to the first one
        }

        // Fallback: sheet index 0, whatever its name.
        return book.getSheet(0);
    }
    



    /* ----- parser context -------------------------------------------- */
 
    IdentifiableView getImportTimeLevel() {
        // Class.cast passes null through, so a missing import context reaches the DimensionAccess
        // fallback. A context whose time level is null returns null, after a debug log whose
        // Throwable records the caller's stack.
        DefaultImportContext importContext = DefaultImportContext.class.cast(getImportController().getSuSaParserImportContext());
        if (importContext != null) {
            IdentifiableView timeLevel = importContext.getTimeLevel();
            if (timeLevel == null) {
                Logger.debug("LNP-12843"
                        , Text.valueOf("The 'DefaultImportContext' inside the 'SummaExcelParser' has [NULL] as timeLevel - SNH!")
                        , new Throwable());
            }
            return timeLevel;
        }
        return DimensionAccess.getInstance().getActualTimeLevel();
    }

    
    /**
     * Either branch can return null, and each null is logged first with a stack trace.
     */
    @Nullable
    /* package private! */ IdentifiableView getImportValuationLevel() {
        DefaultImportContext importContext = DefaultImportContext.class.cast(getImportController().getSuSaParserImportContext());
        if (importContext != null) {
            IdentifiableView valuationLevel = importContext.getValuationLevel();
            if (valuationLevel == null) {
                Logger.debug("LNP-12843"
                        , Text.valueOf("The 'DefaultImportContext' inside the 'SummaExcelParser' has [NULL] as valuationLevel - SNH!")
                        , new Throwable());
            }
            return valuationLevel;
        }
        // Used only when no import context is set.
        ValuationLevelTreeDataNode valuationLevel = DimensionAccess.getInstance().getValuationLevelTreeDataModel().getDefaultDataImportValuationLevel();
        if (valuationLevel == null) {
            Logger.debug("LNP-12843"
                    , Text.valueOf("The 'DimensionAccess.[..].getDefaultDataImportValuationLevel()' delivers [NULL] as valuationLevel")
                    , new Throwable());
        }
        return valuationLevel;
    }


    /**
     * Returns Date.NIL rather than null when no import context is set, so callers test isNIL().
     */
    Date getImportBookingDay() {
        DefaultImportContext importContext = DefaultImportContext.class.cast(getImportController().getSuSaParserImportContext());
        if (importContext != null) {
            return importContext.getBookingDay();
        }
        return Date.NIL;
    }


    /* ----- cells -------------------------------------------- */
    
    /**
     * @returns the trimmed text of cell (address)
     * @guards if null or <code>.length() == 0</code> throws exception
     * @throws ImportParseException
     */
    /* package private! */ static String readTransactionCurrency(ExcelSheet sheet, SEPContext.CellAddress c) throws ImportParseException {
        // The message is built before the cell is read, with the cell name and sheet name, and is
        // thrown only if the trimmed text is empty.
        return readRequiredCell(sheet, c, 
                UIText.textDE("Die Zelle %1 im Arbeitsblatt '%2' enthält nicht die zu importierende Transaktionswährung!")
                .param("%1", Text.valueOf(c.getCellName()))
                .param("%2", Text.valueOf(sheet.getName()))
                .build()
        );
    }

    /** @guards see transact.currency! 
     * @throws ImportParseException if null or <code>.length() == 0</code>
     */
    /* package private! */ static String readBookingCompany(ExcelSheet sheet, SEPContext.CellAddress c) throws ImportParseException {
        return readRequiredCell(sheet, c, 
                UIText.textDE("Die Zelle %1 im Arbeitsblatt '%2' enthält nicht den zu importierenden Buchungskreis!")
                .param("%1", Text.valueOf(c.getCellName()))
                .param("%2", Text.valueOf(sheet.getName()))
                .build()
        );
    }

    /** @guards see transact.currency! 
     * @throws ImportParseException if null or <code>.length() == 0</code>
     */
    /* package private! */ static String readValuationLevel(ExcelSheet sheet, SEPContext.CellAddress c) throws ImportParseException {
        return readRequiredCell(sheet, c, 
                UIText.textDE("Die Zelle %1 im Arbeitsblatt '%2' enthält nicht die zu importierende Bewertungsebene!")
                .param("%1", Text.valueOf(c.getCellName()))
                .param("%2", Text.valueOf(sheet.getName()))
                .build()
        );
    }

    /**
     * @guards on empty cell throws exception
     * @guards on WRONG format throws exception
     * @throws ImportParseException
     */
    /* package private! */ static Date readBookingPeriod(ExcelSheet sheet, SEPContext.CellAddress c) throws ImportParseException {
        // 1) get date from sheet
        Date bookingDay = Date.NIL;
        try {
            // getOrCreateRow and getOrCreateCell let an unused cell read as empty. An
            // IndexOutOfBoundsException for an address outside the sheet is caught by the outer
            // handler.
            ExcelCell cell = sheet.getOrCreateRow(c.getRowIndex()).getOrCreateCell(c.getColumnIndex());
            bookingDay = (Date) Date.TYPE.convert(cell.getTimeStampData());
            
            // A cell without a date value yields NIL, so the text is parsed instead.
            if (bookingDay.isNIL()) {
                String textValue = cell.getStringValue();
                
                // Blank or whitespace-only text counts as no booking period.
                if (textValue == null || textValue.trim().length() == 0) {
                    throw new ImportParseException(UIText.textDE("Die Zelle %1 im Arbeitsblatt '%2' enthält nicht die Buchungsperiode!")
                        .param("%1", Text.valueOf(c.getCellName()))
                        .param("%2", Text.valueOf(sheet.getName()))
                        .build()
                    );
                }
                
                // no date value: parse text as day.month.year
                
                try {
                    String text = textValue.trim();

                    // Needs two dots. Example: "15.3.24" splits at positions 2 and 4 into day 15,
                    // month 3 and year 24. Text such as "2024-03-15" has no dot and fails at once.
                    int firstDotPos = text.indexOf('.');
                    if (firstDotPos == -1) {
                        throw new RuntimeException();
                    }
                    int secondDotPos = text.indexOf('.', firstDotPos + 1);
                    if (secondDotPos == -1) {
                        throw new RuntimeException();
                    }
                    
                    int day = Integer.parseInt(text.substring(0, firstDotPos));
                    int month = Integer.parseInt(text.substring(firstDotPos + 1, secondDotPos));
                    int year = Integer.parseInt(text.substring(secondDotPos + 1));
                    // Two-digit years are put in the 2000s: 24 becomes 2024, 99 becomes 2099. A
                    // year of 100 or more is kept as written.
                    if (year < 100) {
                        year += 2000;
                    }
                    bookingDay = Date.valueOf(year, month, day);
                    
                } catch (RuntimeException ex) {
                    // NumberFormatException from parseInt, the exceptions thrown above and any
                    // RuntimeException from Date.valueOf all end here, and the message quotes the
                    // trimmed text.
                    throw new ImportParseException(
                            UIText.textDE("Die Zelle %1 im Arbeitsblatt '%2' enthält nicht die Buchungsperiode im Datumsformat, sondern: '%3'!")
                            .param("%1", Text.safeValueOf(c.getCellName()))
                            .param("%2", Text.safeValueOf(sheet.getName()))
                            .param("%3", Text.safeValueOf(textValue.trim()))
                            .build()
                      , ex);
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            // Only reached for exceptions from the cell lookup and conversion before the text
            // parse, because the inner catch takes RuntimeException, and so
            // IndexOutOfBoundsException, first.
            throw new ImportParseException(
                    UIText.textDE("Die Zelle %1 im Arbeitsblatt '%2' enthält nicht die Buchungsperiode!")
                    .param("%1", Text.valueOf(c.getCellName()))
                    .param("%2", Text.valueOf(sheet.getName()))
                    .build()
            );
        }
        
        // 2) return
        return bookingDay;
    }

    
    /**
     * Shared by the three string readers: read the trimmed text, then fail with the given message
     * if it is empty.
     */
    private static String readRequiredCell(ExcelSheet sheet, SEPContext.CellAddress address, @NotNull Data data) throws ImportParseException {
        String value = readCellText(sheet, address);
        requireNonEmpty(value, data);
        return value;
    }


    private static void requireNonEmpty(String value, @NotNull Data data) throws ImportParseException {
        // value is never null here because readCellText maps null to an empty string.
        if (value.length() == 0) {
            throw new ImportParseException(data);
        }
    }

    

    /** The number of the cell, 0 for an empty one; a cell holding no number fails the import. */
    /* package private! */ static double readNumber(ExcelCell cell) throws ImportParseException {
        try {
            return cell.getDoubleValue();
        } catch (ExcelException ex) {
            // Wraps the ExcelException and keeps both its message data and the exception as the
            // cause.
            throw new ImportParseException(ex.getMessageData(), ex);
        }
    }

    /**
     * Never returns null: a missing row or column and a null string value both become "", and any
     * other text is trimmed.
     */
    @NotNull
    private static String readCellText(ExcelSheet sheet, SEPContext.CellAddress address) throws ImportParseException {
        String value;
        try {
            ExcelCell cell = sheet.getOrCreateRow(address.getRowIndex()).getOrCreateCell(address.getColumnIndex());
            value = cell.getStringValue();
        } catch (IndexOutOfBoundsException ex) {
            value = null;
        }
        return value == null ? "" : value.trim();
    }
    
}
