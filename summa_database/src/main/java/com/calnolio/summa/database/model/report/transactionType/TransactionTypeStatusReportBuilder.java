/*
 * Builds a transaction-type status report as a media document. It first writes a configuration
 * table, then adds one chapter block per matching statistic model, so the configuration always
 * comes before the chapters. doGenerate reads the report node's config and hands it, together with
 * the shared document, to addConfigurationSection and then to addChapters. addChapters creates a
 * single ReportChapterBuilder and uses it for every chapter. For each chapter, the recursive
 * collectAccounts walks the model's position tree and fills a fresh account set, which is passed
 * to createChapter.
 */
package com.calnolio.summa.database.model.report.transactionType;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.MediaDocumentTools;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TableBlock;
import com.calnolio.lisa.doc.html.TableRowBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.sarah.database.report.AbstractModelAccessReportBuilder;
import com.calnolio.sarah.database.report.ReportNode;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.shared.container.report.ReportAdditionalParams;
import com.calnolio.sarah.shared.container.report.ReportMetaInfo;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.shared.container.report.MediaDocumentReportResultContainer;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.time.period.formats.TimeFormats;
import ln.base_data.time.point.DateTime;

/**
 * Report builder for transaction-type-related statuses.
 */
public class TransactionTypeStatusReportBuilder extends AbstractModelAccessReportBuilder {

    /**
     * loadInfo is passed unchanged to the superclass, which owns all loading state. This class
     * keeps no fields of its own.
     */
    public TransactionTypeStatusReportBuilder(long loadInfo) {
        super(loadInfo);
    }

    @Override
    protected MediaDocumentReportResultContainer doGenerate(ReportAdditionalParams additionalParams) {
        // extract config
        ReportNode reportNode = (ReportNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(getReportNodeOID());
        // The cast fails with a ClassCastException if the report node holds any config type other
        // than TransactionTypeStatusReportConfig.
        TransactionTypeStatusReportConfig reportConfig = (TransactionTypeStatusReportConfig) reportNode.getConfig();

        // One document collects every block. The order of the two calls below decides the order of
        // the report sections.
        MediaDocument doc = new MediaDocument();

        // configuration section
        addConfigurationSection(doc, reportConfig);

        // chapters
        addChapters(doc, reportConfig);

        return new MediaDocumentReportResultContainer(doc);
    }

    /**
     * Creates the report section for the configuration of the report run.
     * @param doc Document to add section to
     * @param config Config used for this report
     */
    private static void addConfigurationSection(MediaDocument doc, TransactionTypeStatusReportConfig config) {
        // headline
        ParagraphBlock headline = new ParagraphBlock("p_headline_paragraph", new TextContent(UIText.DE("Konfiguration")));
        doc.addBlock(headline);

        // create table to hold configuration entries

        TableBlock tableBlock = new TableBlock((byte) 2);
        // These table settings use the same values as the section tables built for the chapters,
        // so all tables in the report share one layout.
        tableBlock.setHorizontalAlignment((byte) 1);
        tableBlock.setMargin(true);
        tableBlock.setCellPadding((byte) 1);
        doc.addBlock(tableBlock);

        // report type
        TableRowBlock reportTypeRow = new TableRowBlock();
        tableBlock.addTableRow(reportTypeRow);
        // Each row pairs a label cell and a value cell. The only difference between them is the
        // fourth argument, which is false for the label and true for the value. Every row below
        // follows this pattern.
        reportTypeRow.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(UIText.DE("Typ"), (byte) 1, (byte) 4, false, "p_cell_paragraph"));
        reportTypeRow.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock((Data) ReportMetaInfo.TransactionTypeStatusReport.getName(), (byte) 1, (byte) 4, true, "p_cell_paragraph"));

        // consolidation circle
        TableRowBlock consolidationCircleRow = new TableRowBlock();
        tableBlock.addTableRow(consolidationCircleRow);
        consolidationCircleRow.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(UIText.DE("Konsolidierungskreis"), (byte) 1, (byte) 4, false, "p_cell_paragraph"));
        consolidationCircleRow.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(config.getConsolidationCircle().getNameData(), (byte) 1, (byte) 4, true, "p_cell_paragraph"));

        // data level
        TableRowBlock dataLevelRow = new TableRowBlock();
        tableBlock.addTableRow(dataLevelRow);
        dataLevelRow.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(UIText.DE("Datenebene"), (byte) 1, (byte) 4, false, "p_cell_paragraph"));
        dataLevelRow.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(translate(config.getTimeLevel()), (byte) 1, (byte) 4, true, "p_cell_paragraph"));

        // valuation level
        TableRowBlock valuationLevelRow = new TableRowBlock();
        tableBlock.addTableRow(valuationLevelRow);
        valuationLevelRow.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(UIText.DE("Bewertungsebene"), (byte) 1, (byte) 4, false, "p_cell_paragraph"));
        valuationLevelRow.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(translate(config.getValuationLevel()), (byte) 1, (byte) 4, true, "p_cell_paragraph"));

        // month
        TableRowBlock monthRow = new TableRowBlock();
        tableBlock.addTableRow(monthRow);
        monthRow.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(UIText.DE("Zeitraum"), (byte) 1, (byte) 4, false, "p_cell_paragraph"));
        // The month range is shown through its own toString, not through translate like the two
        // levels above.
        monthRow.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(config.getMonthRange().toString(), (byte) 1, (byte) 4, true, "p_cell_paragraph"));

        // date and user
        DateTime now = DateTime.now();
        // Placeholder %1 receives the date and %2 the time of day formatted as HH_MM. %3 receives
        // the current session user's name. For example, at 14:05 the text becomes "<date> (14:05)
        // von <user>".
        UIText generatedTime = (UIText) (UIText.textDE("%1 (%2) von %3")
                .param("%1", now.getDate())
                .param("%2", TimeFormats.HH_MM.format(now.getTimeOfDay()))
                .param("%3", Name.safeValueOf(SessionManager.currentSession().getSessionUser().getName())))
                .build();
        TableRowBlock createdByRow = new TableRowBlock();
        tableBlock.addTableRow(createdByRow);
        createdByRow.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(UIText.DE("Erzeugt am"), (byte) 1, (byte) 4, false, "p_cell_paragraph"));
        createdByRow.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock((Data) generatedTime, (byte) 1, (byte) 4, true, "p_cell_paragraph"));
    }

    /**
     * Creates the chapters for the report run.
     * @param doc Document to add section to
     * @param config Config used for this report
     */
    private static void addChapters(MediaDocument doc, TransactionTypeStatusReportConfig config) {
        // get basics
        ConsolidationCircle consolidationCircle = config.getConsolidationCircle();
        // This is a raw List. It is sorted in place on the next step with the translation
        // service's object comparator, so the chapter builder receives the units in that sorted
        // order.
        List consolidationUnitList = consolidationCircle.getConsolidationUnitList();
        // The default transaction currency comes from the circle's consolidation accounting area.
        // Its display currency is then used for every chapter.
        TransactionCurrency transactionCurrency = consolidationCircle.getConsolidationConsolidationAccountingArea().getCurrencySupport().getDefaultTransactionCurrency();

        // sort consolidation units
        Collections.sort(consolidationUnitList, UILocaleManager.getTranslationService().getObjectComparator());

        // prepare builder
        ReportChapterBuilder builder = new ReportChapterBuilder(
                consolidationUnitList,
                config.getTimeLevel(),
                config.getValuationLevel(),
                transactionCurrency.getDisplayCurrency(),
                config.getMonthRange());

        // iterate over chapters
        List<StatisticModel> statisticModels = (List<StatisticModel>) (List) SummaRoot.current().getWorkspaceManager().getAllWorkspaces(StatisticModel.class);
        // Every statistic model in the workspace manager is visited, in the order the workspace
        // manager returns them. Only the filters below decide which ones become chapters.
        for (StatisticModel model : statisticModels) {
            // Only models whose assignment state config has the TransactionCategory type get a
            // chapter.
            if (model.getPersistentAssignmentStateConfig().getType() == PositionModelType.TransactionCategory) {
                // Models whose transaction category OID is 1510 are skipped, even when their type
                // is TransactionCategory.
                if (model.getPersistentAssignmentStateConfig().getTransactionCategoryOID() != 1510L) {
                    // collect accounts
                    Set<Account> accounts = new HashSet<>();
                    // A new set is created for each chapter, so accounts from one model never
                    // carry over into another. Because it is a HashSet, an account that is reached
                    // through several positions is kept only once.
                    collectAccounts(model.getRoot_2(), accounts);

                    // create and add chapter
                    doc.addBlock(builder.createChapter(model, accounts));
                }
            }
        }
    }

    /**
     * Collects all accounts contained in {@link FinancialPosition}s and {@link ReferencePosition}s (with {@link Account}s
     * as {@link ValueHolder}s) within the sub-tree spanned at <code>position</code>, i.e. collects them for the given
     * <code>position</code> in the given <code>container</code>.
     * @param position Position to collect accounts for
     * @param container Container to collect account into
     */
    private static void collectAccounts(Position position, Set<Account> container) {
        // position's direct accounts
        if (position instanceof FinancialPosition) {
            // A FinancialPosition adds all of its own accounts directly. Its children are still
            // visited by the loop at the end of the method.
            container.addAll(((FinancialPosition) position).getAccounts());
        } else if (position instanceof ReferencePosition) {
            // A ReferencePosition adds nothing of its own. If it points to an Account, that
            // account is added. If it points to a FinancialPosition, the walk continues into that
            // position's whole subtree. Any other kind of value holder adds nothing.
            ValueHolder valueHolder = ((ReferencePosition) position).getValueHolder();
            // An Account is also a ValueHolder, so this check must come before the
            // FinancialPosition branch.
            if (valueHolder instanceof Account) {
                // referenced to an account position, keep this account in mind for this chapter
                container.add((Account) valueHolder);
            } else if (valueHolder instanceof FinancialPosition) {
                // reference to all accounts of that given position
                collectAccounts((FinancialPosition) valueHolder, container);
            }
        }

        // recursion for children
        for (Position child : position.getChildren()) {
            // Children are visited for every kind of position, including plain positions and
            // reference positions. Their accounts are added after the parent's own accounts, but
            // the set keeps no order anyway.
            collectAccounts(child, container);
        }
    }

}
