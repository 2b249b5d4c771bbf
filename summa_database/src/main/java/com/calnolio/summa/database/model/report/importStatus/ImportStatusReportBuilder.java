/*
 * Builds an import status report as a MediaDocument with three parts: a configuration table, a
 * result table with one row per consolidation unit and one column per month, and a legend.
 * doGenerate loads the report config and passes it to the section builders, which append blocks to
 * the shared document in call order. Each result cell compares a unit's total import count for a
 * month with the SUSA_IMPORT business events found in the journal for the configured time level,
 * then draws OK, delete or red-flag symbols. Every symbol takes an id from one static counter that
 * all builder instances share.
 */
package com.calnolio.summa.database.model.report.importStatus;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.doc.embedded.MediaDocumentSymbol;
import com.calnolio.lisa.doc.html.ChapterBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.MediaDocumentTools;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TableBlock;
import com.calnolio.lisa.doc.html.TableDataBlock;
import com.calnolio.lisa.doc.html.TableRowBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.report.AbstractModelAccessReportBuilder;
import com.calnolio.sarah.database.report.ReportNode;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.shared.container.report.ReportAdditionalParams;
import com.calnolio.sarah.shared.container.report.ReportMetaInfo;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle;
import com.calnolio.summa.database.model.report.consolidation.SuSaImportReportStatusHolder;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;
import com.calnolio.summa.shared.container.report.MediaDocumentReportResultContainer;
import com.calnolio.user.database.model.UserModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.time.period.formats.TimeFormats;
import ln.base_data.time.point.DateTime;

import org.jetbrains.annotations.NotNull;

/**
 * Builder for an import status report
 */
public class ImportStatusReportBuilder extends AbstractModelAccessReportBuilder {

    /**
     * Starts at -1 so that the first id handed out by nextSymbolId is 0. Because the field is
     * static and never reset, ids keep rising across every report built in the same JVM.
     */
    private static int symbolCounter = -1;

    public ImportStatusReportBuilder(long configOID) {
        super(configOID);
    }

    @Override
    protected MediaDocumentReportResultContainer doGenerate(ReportAdditionalParams additionalParams) {
        // Resolves the report node by its OID through the current IdentifiableManager and reads
        // its configuration. The unchecked cast assumes the node carries an
        // ImportStatusReportConfig.
        ImportStatusReportConfig config = ((ReportNode<ImportStatusReportConfig>) IdentifiableManager.current().getIdentifiableThrowRuntimeException(this.getReportNodeOID())).getConfig();

        MediaDocument doc = new MediaDocument();

        // The order of these three calls fixes the order of the sections in the document:
        // configuration, then result, then legend.
        addConfigurationSection(doc, config);

        addResultSection(doc, config);

        addLegendSection(doc);

        return new MediaDocumentReportResultContainer(doc);
    }

    /**
     * Each row pairs a label cell with a value cell. The two cells differ only in the boolean flag
     * passed to createTextTableDataBlock, so keep that flag consistent when adding rows.
     */
    private static void addConfigurationSection(MediaDocument doc, ImportStatusReportConfig config) {
        doc.addBlock(new ParagraphBlock("p_headline_paragraph", new TextContent(UIName.DE("Konfiguration:"))));
        TableBlock confTable = new TableBlock((byte) 2);
        confTable.setHorizontalAlignment((byte) 1);
        confTable.setMargin(true);
        confTable.setCellPadding((byte) 1);
        doc.addBlock(confTable);

        TableRowBlock row;
        row = new TableRowBlock();
        confTable.addTableRow(row);
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(UIName.DE("Typ"), (byte)1, (byte)4, false, "p_cell_paragraph"));
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(ReportMetaInfo.ImportStatusReport.getName(), (byte)1, (byte)4, true, "p_cell_paragraph"));

        row = new TableRowBlock();
        confTable.addTableRow(row);
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(UIName.DE("Konsolidierungskreis"), (byte)1, (byte)4, false, "p_cell_paragraph"));
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(config.getConsolidationCircle().getNameData(), (byte)1, (byte)4, true, "p_cell_paragraph"));

        row = new TableRowBlock();
        confTable.addTableRow(row);
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(UIName.DE("Datenebene"), (byte)1, (byte)4, false, "p_cell_paragraph"));
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(translate(config.getTimeLevel()), (byte)1, (byte)4, true, "p_cell_paragraph"));

        row = new TableRowBlock();
        confTable.addTableRow(row);
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(UIName.DE("Zeitraum"), (byte)1, (byte)4, false, "p_cell_paragraph"));
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(config.getMonthRange().toString(), (byte)1, (byte)4, true, "p_cell_paragraph"));

        // Captured once, so the date and the time of day shown below come from the same instant.
        DateTime now = DateTime.now();
        // %1 is the date in the current user's date format, %2 is the time as HH_MM, and %3 is the
        // name of the session user.
        UIText creationTimeText =
                UIText.textDE("%1 (%2) von %3")
                        .param("%1", UserModel.currentUser().getUIDateFormat().getDateFormat().format(now.getDate()))
                        .param("%2", TimeFormats.HH_MM.format(now.getTimeOfDay()))
                        .param("%3", Name.safeValueOf(SessionManager.currentSession().getSessionUser().getName())).build();
        row = new TableRowBlock();
        confTable.addTableRow(row);
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(UIText.DE("Erzeugt am"), (byte)1, (byte)4, false, "p_cell_paragraph"));
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(creationTimeText, (byte)1, (byte)4, true, "p_cell_paragraph"));
    }

    private static void addResultSection(MediaDocument doc, ImportStatusReportConfig config) {

        // The list is sorted with the translation service's object comparator, and that order
        // becomes the row order of the result table.
        List<FinancialConsolidatable> units = getSortedConsolidationUnits(config.getConsolidationCircle());

        ChapterBlock resultChapter = new ChapterBlock(UIText.DE("Ergebnis"));
        doc.addBlock(resultChapter);

        // A circle without units still gets the result chapter, but with a single explanatory
        // paragraph instead of a table.
        if (units.size() == 0) {
            resultChapter.addBlock(new ParagraphBlock(new TextContent(UIText.DE("Das Ergebnis enthält keine Organisationselemente."))));
        } else {

            TableBlock resultTable = new TableBlock((byte) 2);
            resultTable.setHorizontalAlignment((byte) 1);
            resultTable.setMargin(true);
            resultTable.setCellPadding((byte) 1);
            resultChapter.addBlock(resultTable);

            TableRowBlock row = new TableRowBlock();
            resultTable.addTableRow(row);
            TableDataBlock dataBlock;
            dataBlock = new TableDataBlock(true, UIText.DE("Organisationselement"));
            dataBlock.setHorizontalAlignment((byte) 2);
            row.addTableDataBlock(dataBlock);

            // The header gets one cell per month in array order. addHolderRow walks the same
            // array, so its data cells line up under these headers.
            Month[] months = config.getMonthRange().toArray();
            for (Month month : months) {
                dataBlock = new TableDataBlock(true, month.getShortName());
                dataBlock.setHorizontalAlignment((byte) 2);
                row.addTableDataBlock(dataBlock);
            }

            for (FinancialConsolidatable unit : units) {
                // Each unit is passed as a SuSaImportReportStatusHolder, which addHolderRow uses
                // to look up the total import count per month.
                addHolderRow(resultTable, unit, months, config);
            }
        }
    }

    /**
     * Explains the three symbols that result cells can hold. Each legend symbol also draws an id
     * from the shared counter.
     */
    private static void addLegendSection(MediaDocument doc) {

        ChapterBlock legendChapter = new ChapterBlock(UIName.DE("Legende"));
        doc.addBlock(legendChapter);

        TableBlock confTable = new TableBlock((byte) 2);
        confTable.setHorizontalAlignment((byte) 1);
        confTable.setMargin(true);
        confTable.setCellPadding((byte) 1);
        legendChapter.addBlock(confTable);

        TableRowBlock row;
        ParagraphBlock p;

        row = new TableRowBlock();
        confTable.addTableRow(row);
        p = new ParagraphBlock("p_cell_paragraph");
        p.addContent(new ObjectContent(new MediaDocumentSymbol(nextSymbolId(), Symbol.OK_16, false)));
        row.addTableDataBlock(createCellDataBlock(p));
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(UIText.DE("Für diese Periode wurden Buchungen von einem Datenimport angelegt."), (byte)1, (byte)5, false, "p_cell_paragraph"));

        row = new TableRowBlock();
        confTable.addTableRow(row);
        p = new ParagraphBlock("p_cell_paragraph");
        p.addContent(new ObjectContent(new MediaDocumentSymbol(nextSymbolId(), Symbol.DELETE_16, false)));
        row.addTableDataBlock(createCellDataBlock(p));
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(UIText.DE("In dieser Periode fehlt ein Datenimport."), (byte)1, (byte)5, false, "p_cell_paragraph"));

        row = new TableRowBlock();
        confTable.addTableRow(row);
        p = new ParagraphBlock("p_cell_paragraph");
        p.addContent(new ObjectContent(new MediaDocumentSymbol(nextSymbolId(), Symbol.FLAG_RED_16, false)));
        row.addTableDataBlock(createCellDataBlock(p));
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(UIText.DE("Für diese Periode wurden unzulässigerweise Buchungen von einem Datenimport angelegt."), (byte)1, (byte)5, false, "p_cell_paragraph"));

    }

    /**
     * Adds one row: a name cell, then one symbol cell for each month in months.
     */
    private static void addHolderRow(TableBlock table, SuSaImportReportStatusHolder holder, Month[] months, ImportStatusReportConfig config) {

        Map<Month, Integer> monthToImportCountCurrentLevel;
        // Only holders that are FinancialAreaReference get journal counts. For any other holder
        // the map is empty, so every import in its total shows up as a delete symbol.
        if (holder instanceof FinancialAreaReference) {
            monthToImportCountCurrentLevel = countImportsPerMonth((FinancialAreaReference)holder, months, config);
        } else {
            monthToImportCountCurrentLevel = Collections.emptyMap();
        }

        TableRowBlock row = new TableRowBlock();
        table.addTableRow(row);

        TableDataBlock dataBlock;
        ParagraphBlock p;

        dataBlock = new TableDataBlock(translate(holder));
        dataBlock.setHorizontalAlignment((byte) 1);
        dataBlock.setVerticalAlignment((byte) 4);
        row.addTableDataBlock(dataBlock);

        for (Month month : months) {
            p = new ParagraphBlock("p_cell_paragraph");

            // A month with no entry in the map counts as zero imports at the current level, so
            // deltaCount is then the whole total.
            int impCountTotal = holder.getSuSaImportCount(month);
            Integer impCountCurrentLevel = monthToImportCountCurrentLevel.get(month);
            int deltaCount = impCountTotal - (impCountCurrentLevel == null ? 0 : impCountCurrentLevel);

            // Worked cases: total 3 and current 3 give delta 0, so three OK symbols. Total 3 and
            // current 1 give delta 2, so one OK and two delete symbols. Total 1 and current 3 give
            // delta -2, so one OK and two red flags. Zero on both sides leaves the cell empty.
            if (deltaCount == 0) {
                addSymbolContents(p, Symbol.OK_16, impCountTotal);
            } else if (deltaCount > 0){
                addSymbolContents(p, Symbol.OK_16, impCountTotal - deltaCount);
                addSymbolContents(p, Symbol.DELETE_16, deltaCount);
            } else {
                addSymbolContents(p, Symbol.OK_16, impCountTotal);
                addSymbolContents(p, Symbol.FLAG_RED_16, Math.abs(deltaCount));
            }

            dataBlock = new TableDataBlock(p);
            dataBlock.setHorizontalAlignment((byte) 2);
            dataBlock.setVerticalAlignment((byte) 4);
            row.addTableDataBlock(dataBlock);
        }
    }

    /**
     * Appends count copies of the symbol, each with its own id. A count of zero or less adds
     * nothing.
     */
    private static void addSymbolContents(ParagraphBlock block, @NotNull Symbol symbol, int count) {
        for (int i=0; i<count; i++) {
            block.addContent(new ObjectContent(new MediaDocumentSymbol(nextSymbolId(), symbol, false)));
        }
    }

    /**
     * Synchronized on the class because the counter is static and shared by concurrent report
     * runs. The pre-increment returns the new value. Past Integer.MAX_VALUE the int wraps to
     * Integer.MIN_VALUE.
     */
    private static synchronized int nextSymbolId() {
        return ++symbolCounter;
    }

    /**
     * Walks every DefaultBusinessEvent in the journal that the configured time level gives for the
     * reference target's financial area. Only events of type SUSA_IMPORT count. Each such event
     * adds one to every requested month that its joined month range contains, so an event spanning
     * three of the months counts once in each. Events whose range is null are skipped, and months
     * never hit get no key.
     */
    private static Map<Month, Integer> countImportsPerMonth(FinancialAreaReference financialAreaReference, Month[] months, ImportStatusReportConfig config) {
        Map<Month, Integer> counterMap = new HashMap<>();

        Iterator<DefaultBusinessEvent> journalIter =
                config.getTimeLevel().getJournal(financialAreaReference.getTarget().getFinancialArea()).getBusinessEvents(DefaultBusinessEvent.class);
        while(journalIter.hasNext()) {
            DefaultBusinessEvent be = journalIter.next();
            if (be.getDefaultBEType() == DefaultBEType.SUSA_IMPORT) {
                MonthRange beMonthRange = be.calculateCompleteJoinedMonthRange();
                if (beMonthRange != null) {
                    for (Month month : months) {
                        if (beMonthRange.contains(month)) {
                            Integer count = counterMap.get(month);
                            counterMap.put(month, count == null ? 1 : count+1);
                        }
                    }
                }
            }
        }
        return counterMap;
    }

    /**
     * Sorts the list returned by getConsolidationUnitList in place and returns that same list
     * object.
     */
    private static List<FinancialConsolidatable> getSortedConsolidationUnits(ConsolidationCircle consolidationCircle) {
        List<FinancialConsolidatable> allReferences = consolidationCircle.getConsolidationUnitList();
        allReferences.sort(UILocaleManager.getTranslationService().getObjectComparator());
        return allReferences;
    }

    /**
     * Wraps a paragraph in a cell with the alignment values used for the legend's symbol column.
     */
    private static TableDataBlock createCellDataBlock(ParagraphBlock p) {
        TableDataBlock dataBlock = new TableDataBlock(p);
        dataBlock.setHorizontalAlignment((byte) 2);
        dataBlock.setVerticalAlignment((byte) 5);
        return dataBlock;
    }
}
