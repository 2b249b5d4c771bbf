/*
 * Builds one report chapter per transaction category, using the consolidatables, time level,
 * valuation level, display currency and month range fixed at construction. createChapter makes a
 * ReportChapterSectionBuilder for each consolidatable and keeps those that report entries. If none
 * are kept, the chapter holds a one-row summary table stating that all accounts hold values only
 * in the category's transaction types. Otherwise it holds an introductory paragraph followed by
 * each kept builder's blocks. Both German texts name the category object found through the
 * transaction category OID in the statistic model's assignment state config.
 */
package com.calnolio.summa.database.model.report.transactionType;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.embedded.MediaDocumentSymbol;
import com.calnolio.lisa.doc.html.ChapterBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocumentTools;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TableBlock;
import com.calnolio.lisa.doc.html.TableDataBlock;
import com.calnolio.lisa.doc.html.TableRowBlock;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.statistic.StatisticModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

public class ReportChapterBuilder {

    private List<FinancialConsolidatable> consolidatables;
    private TimeLevel timeLevel;
    private ValuationLevel valuationLevel;
    private DisplayCurrency displayCurrency;
    private MonthRange monthRange;

    /**
     * Shared by all instances and threads; incrementAndGet gives 0 for the first symbol and a new
     * index for each further summary table in the process.
     */
    private static final AtomicInteger symbolIndex = new AtomicInteger(-1);

    public ReportChapterBuilder(List<FinancialConsolidatable> consolidatables, TimeLevel timeLevel, ValuationLevel valuationLevel,
                                DisplayCurrency displayCurrency, MonthRange monthRange) {
        this.consolidatables = consolidatables;
        this.timeLevel = timeLevel;
        this.valuationLevel = valuationLevel;
        this.displayCurrency = displayCurrency;
        this.monthRange = monthRange;
    }

    /**
     * Section builders are created in the order of the consolidatables list, and their blocks keep
     * that order in the chapter.
     */
    public ChapterBlock createChapter(StatisticModel transactionCategory, Set<Account> accounts) {
        List<ReportChapterSectionBuilder> reportChapterSectionBuilders = new ArrayList<>();

        for (FinancialConsolidatable consolidatable : this.consolidatables) {
            ReportChapterSectionBuilder builder = new ReportChapterSectionBuilder(consolidatable,
                    transactionCategory, accounts, this.timeLevel, this.valuationLevel, this.displayCurrency, this.monthRange);

            // Builders without entries are dropped, so an empty list means no consolidatable
            // reported any account for this category.
            if (builder.hasEntries()) {
                reportChapterSectionBuilders.add(builder);
            }
        }

        // The headline is translated from the statistic model's own name, while the body texts use
        // the name of the category object looked up by OID.
        final NameData chapterHeadline = ModelLocaleManager.getInstance().translate(transactionCategory.getObjectID(),
                transactionCategory.getNameData(), UILocaleManager.getTranslationService());
        ChapterBlock chapterBlock = new ChapterBlock(chapterHeadline);

        // With nothing to report, the chapter gets only the summary table; otherwise the paragraph
        // comes first so that it introduces the account blocks.
        if (reportChapterSectionBuilders.isEmpty()) {
            chapterBlock.addBlock(buildSummaryTable(transactionCategory));
        } else {
            chapterBlock.addBlock(buildCategoryParagraph(transactionCategory));

            for (ReportChapterSectionBuilder builder : reportChapterSectionBuilders) {
                for (MediaBlock mediaBlock : builder.buildBlocks()) {
                    chapterBlock.addBlock(mediaBlock);
                }
            }
        }

        return chapterBlock;
    }

    private MediaBlock buildCategoryParagraph(StatisticModel transactionCategory) {
        ParagraphBlock pragraphBlock = new ParagraphBlock();

        // Resolves the category object from the OID in the statistic model's assignment state
        // config, then translates its name data through the UI translation service.
        Identifiable transactionCategoryIdentifiable = IdentifiableManager.current().getIdentifiableThrowRuntimeException(transactionCategory.getPersistentAssignmentStateConfig().getTransactionCategoryOID());
        final NameData name = ModelLocaleManager.getInstance().translate(transactionCategoryIdentifiable.getObjectID(),
                transactionCategoryIdentifiable.getNameData(), UILocaleManager.getTranslationService());

        // %1 is replaced by the translated category name, and the c_strong tags stay in the text
        // that is handed to the PhraseTokenizer.
        UIText text = (UIText) UIText.textDE("Die folgenden Konten weisen in einer Bewegungsart Werte auf, die nicht zur Bewegungsartenkategorie "
                + "<c_strong>%1</c_strong> gehört:").param("%1", name).build();

        pragraphBlock.fill(new PhraseTokenizer((Data) text));

        return pragraphBlock;
    }

    private MediaBlock buildSummaryTable(StatisticModel transactionCategory) {
        // Each row below receives two cells: a status cell holding a symbol and an account cell
        // holding the summary sentence.
        TableBlock tableBlock = new TableBlock((byte) 2);

        tableBlock.setHorizontalAlignment((byte) 1);
        tableBlock.setMargin(true);
        tableBlock.setCellPadding((byte) 1);

        TableRowBlock headerRow = new TableRowBlock();
        TableDataBlock col1Header = new TableDataBlock(true, (Data) UIText.DE("Status"));
        col1Header.setHorizontalAlignment((byte) 2);
        headerRow.addTableDataBlock(col1Header);
        TableDataBlock col2Header = new TableDataBlock(true, (Data) UIText.DE("Konto"));
        col2Header.setHorizontalAlignment((byte) 2);
        headerRow.addTableDataBlock(col2Header);
        tableBlock.addTableRow(headerRow);

        TableRowBlock dataRow = new TableRowBlock();
        // Each call draws a fresh symbol index from the shared static counter.
        ObjectContent content = new ObjectContent(new MediaDocumentSymbol(symbolIndex.incrementAndGet(), Symbol.OK_16, false));
        ParagraphBlock relationSymbol = new ParagraphBlock("p_cell_paragraph", content);
        TableDataBlock relationCell = new TableDataBlock(relationSymbol);
        relationCell.setHorizontalAlignment((byte) 2);
        relationCell.setVerticalAlignment((byte) 4);
        dataRow.addTableDataBlock(relationCell);

        ParagraphBlock accountPragraphBlock = new ParagraphBlock();
        // Repeats the same category lookup and translation as the paragraph, here for the summary
        // sentence.
        Identifiable transactionCategoryIdentifiable = IdentifiableManager.current().getIdentifiableThrowRuntimeException(transactionCategory.getPersistentAssignmentStateConfig().getTransactionCategoryOID());
        final NameData name = ModelLocaleManager.getInstance().translate(transactionCategoryIdentifiable.getObjectID(),
                transactionCategoryIdentifiable.getNameData(), UILocaleManager.getTranslationService());

        UIText text = (UIText) UIText.textDE("Sämtliche Konten weisen ausschließlich Werte in den Bewegungsarten der Bewegungsartenkategorie <c_strong>%1</c_strong> aus." )
                .param("%1", name).build();

        accountPragraphBlock.fill(new PhraseTokenizer((Data) text));

        // The sentence goes into the second cell through MediaDocumentTools instead of a directly
        // built TableDataBlock like the status cell.
        dataRow.addTableDataBlock(MediaDocumentTools.createParagraphTableDataBlock(accountPragraphBlock, (byte) 1, (byte) 4));
        tableBlock.addTableRow(dataRow);

        return tableBlock;
    }
}
