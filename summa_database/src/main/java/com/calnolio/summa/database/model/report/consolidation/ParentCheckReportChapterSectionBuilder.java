/*
 * Builds the report section that compares, for each account, the parent company's balance with the
 * summed balance of the consolidation circle. It produces an intro paragraph, a header row and one
 * table row per account. Fields such as accountProvider, checkType, calculator and objectID come
 * from ReportChapterSectionBuilder, as do helpers such as translate, getDebitCreditCode and the
 * partner-cell methods. For each account, getEntryBlock must call calculator.parentCheck first.
 * That call refills the calculator's per-partner value maps, which getParentValue and
 * getCircleValue then total for the same account.
 */
package com.calnolio.summa.database.model.report.consolidation;

import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.embedded.MediaDocumentSymbol;
import com.calnolio.lisa.doc.html.MediaDocumentTools;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TableDataBlock;
import com.calnolio.lisa.doc.html.TableRowBlock;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.database.model.account.Account;

import java.util.Map;
import java.util.TreeSet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

public class ParentCheckReportChapterSectionBuilder extends ReportChapterSectionBuilder {
    public ParentCheckReportChapterSectionBuilder(ReportChapterBuilder.AccountProvider accountProvider,
            ReportChapterBuilder.ConsolidationStatusReportCalculator calculator, byte checkType) {
        // The super constructor takes the check type before the calculator, so the argument order
        // differs from this constructor's.
        super(accountProvider, checkType, calculator);
    }

    @Override
    protected ParagraphBlock generateIntroTextParagraphBlock() {
        UIText text;
        ParagraphBlock paragraphBlock = new ParagraphBlock();
        if (accountProvider.getProviderType() == ReportChapterBuilder.AccountProvider.POSITION) {
            if (checkType == ReportChapterBuilder.ConsolidationStatusReportCalculator.CAPITAL_OR_DEBTS_CONSOLIDATION) {
                text = (UIText) UIText.textDE("Stimmen die Salden in den Partnern des Konsolidierungskreises <c_strong>%1</c_strong> " +
                        "(inkl. des Standard-Partners) per <c_strong>%2</c_strong> aller Konten unterhalb " +
                        "der Position <c_strong>%3</c_strong> auf der Ebene <c_strong>%1</c_strong> mit den " +
                        "Salden der Konzernmutter <c_strong>%4</c_strong> überein?")
                        .param("%1", calculator.getConsolidationCircleName())
                        .param("%2", calculator.getPeriod().getLastMonth().toData())
                        .param("%3", accountProvider.getModelLocalName())
                        .param("%4", calculator.getParentCompanyName())
                        .build();
            } else {
                text = (UIText) UIText.textDE("Stimmen die Salden in den Partnern des Konsolidierungskreises <c_strong>%1</c_strong> " +
                        "(inkl. des Standard-Partners) für den Zeitraum <c_strong>%2</c_strong> " +
                        "aller Konten unterhalb der Position <c_strong>%3</c_strong> auf der Ebene " +
                        "<c_strong>%1</c_strong> mit den Salden der Konzernmutter <c_strong>%4</c_strong> " +
                        "überein?")
                        .param("%1", calculator.getConsolidationCircleName())
                        .param("%2", (Data) Text.safeValueOf(calculator.getPeriod().getName()))
                        .param("%3", accountProvider.getModelLocalName())
                        .param("%4", calculator.getParentCompanyName())
                        .build();
            }
        } else {
            if (checkType == ReportChapterBuilder.ConsolidationStatusReportCalculator.CAPITAL_OR_DEBTS_CONSOLIDATION) {
                text = (UIText) UIText.textDE("Stimmen die Salden in den Partnern des Konsolidierungskreises <c_strong>%1</c_strong> " +
                        "(inkl. des Standard-Partners) per <c_strong>%2</c_strong> folgender Konten auf der Ebene " +
                        "<c_strong>%1</c_strong> mit den Salden der Konzernmutter <c_strong>%3</c_strong> " +
                        "überein?")
                        .param("%1", calculator.getConsolidationCircleName())
                        .param("%2", calculator.getPeriod().getLastMonth().toData())
                        .param("%3", calculator.getParentCompanyName())
                        .build();
            } else {
                text = (UIText) UIText.textDE("Stimmen die Salden in den Partnern des Konsolidierungskreises <c_strong>%1</c_strong> " +
                        "(inkl. des Standard-Partners) für den Zeitraum <c_strong>%2</c_strong> " +
                        "folgender Konten auf der Ebene <c_strong>%1</c_strong> mit den Salden der " +
                        "Konzernmutter <c_strong>%3</c_strong> überein?")
                        .param("%1", calculator.getConsolidationCircleName())
                        .param("%2", (Data) Text.safeValueOf(calculator.getPeriod().getName()))
                        .param("%3", calculator.getParentCompanyName())
                        .build();
            }
        }

        // The built UIText is cast to Data and split by PhraseTokenizer to fill the paragraph.
        paragraphBlock.fill(new PhraseTokenizer((Data) text));
        return paragraphBlock;
    }

    @Override
    protected TableRowBlock getEntryBlock(Account account) {
        TableRowBlock row = new TableRowBlock();
        // This call must come before the totals below, because it replaces the calculator's
        // parentValues and circleValues with this account's partners.
        Map resultMap = calculator.parentCheck(account, checkType);
        TreeSet partners = getNonZeroPartners(resultMap);

        TableDataBlock data = MediaDocumentTools.createTextTableDataBlock(translate(account),
                (byte) 1, (byte) 4,
                false, "p_cell_paragraph");
        row.addTableDataBlock(data);
        // The parent total is shown as an absolute value, and its sign goes into the next cell as
        // a debit/credit code. For example, a total of -1500 is shown as 1500 beside the code
        // getDebitCreditCode returns for -1500.
        FormattedNumber value = calculator.getParentValue();
        data = MediaDocumentTools.createTextTableDataBlock(value.createClone(Math.abs(value.doubleValue())).toData(),
                (byte) 3, (byte) 4, false, "p_cell_paragraph");
        row.addTableDataBlock(data);
        // getParentValue sums the map again. The result matches the one above because nothing has
        // changed the map in between.
        data = MediaDocumentTools.createTextTableDataBlock(getDebitCreditCode(calculator.getParentValue().doubleValue()),
                (byte) 1, (byte) 4, false, "p_cell_paragraph");
        row.addTableDataBlock(data);
        // The circle total gets the same pair of cells: the magnitude, then the debit/credit code
        // taken from the signed value.
        value = calculator.getCircleValue();
        data = MediaDocumentTools.createTextTableDataBlock(value.createClone(Math.abs(value.doubleValue())).toData(),
                (byte) 3, (byte) 4, false, "p_cell_paragraph");
        row.addTableDataBlock(data);
        data = MediaDocumentTools.createTextTableDataBlock(getDebitCreditCode(calculator.getCircleValue().doubleValue()),
                (byte) 1, (byte) 4, false, "p_cell_paragraph");
        row.addTableDataBlock(data);
        addPartnerCells(partners, row);
        // The status cell shows OK_16 when the partner set is empty and DELETE_16 otherwise.
        // objectID is pre-incremented, so each symbol created gets a new id.
        data = new TableDataBlock(new ParagraphBlock("p_cell_paragraph",
                partners.size() == 0 ? new ObjectContent(new MediaDocumentSymbol(++objectID,
                        Symbol.OK_16, false)) : new ObjectContent(new MediaDocumentSymbol(++objectID,
                        Symbol.DELETE_16, false))));
        data.setHorizontalAlignment((byte) 2);
        data.setVerticalAlignment((byte) 4);
        row.addTableDataBlock(data);
        // The detail cells come after the status cell, in the column headed "Fehlerbeschreibung".
        addCheckDetailCells(resultMap, partners, row);
        return row;
    }

    @Override
    protected TableRowBlock getTableHeaderBlock() {
        TableRowBlock row = new TableRowBlock();

        TableDataBlock data = new TableDataBlock(true, (Data) UIText.DE("Konto"));
        data.setHorizontalAlignment((byte) 2);
        row.addTableDataBlock(data);

        data = new TableDataBlock(true, calculator.getParentCompanyName());
        data.setHorizontalAlignment((byte) 2);
        data.setHorizontalSpan(2);
        row.addTableDataBlock(data);

        data = new TableDataBlock(true, calculator.getConsolidationCircleName());
        data.setHorizontalAlignment((byte) 2);
        data.setHorizontalSpan(2);
        row.addTableDataBlock(data);

        data = new TableDataBlock(true, (Data) UIText.DE("Partner"));
        data.setHorizontalAlignment((byte) 2);
        row.addTableDataBlock(data);

        data = new TableDataBlock(true, (Data) UIText.DE("Status"));
        data.setHorizontalAlignment((byte) 2);
        row.addTableDataBlock(data);

        data = new TableDataBlock(true, (Data) UIText.DE("Fehlerbeschreibung"));
        data.setHorizontalAlignment((byte) 2);
        row.addTableDataBlock(data);

        return row;
    }

}
