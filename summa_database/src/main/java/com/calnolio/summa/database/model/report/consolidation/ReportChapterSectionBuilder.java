package com.calnolio.summa.database.model.report.consolidation;

import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TableBlock;
import com.calnolio.lisa.doc.html.TableDataBlock;
import com.calnolio.lisa.doc.html.TableRowBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a section of a chapter that lists the check results for the accounts of an account provider.
 * @see ReportChapterBuilder
 */
public abstract  class ReportChapterSectionBuilder {


    /**
     * Each subclass supplies the row content; the base class fixes the order of the blocks and the
     * layout of the shared cells.
     */
    ReportChapterBuilder.AccountProvider accountProvider;
    byte checkType;
    ReportChapterBuilder.ConsolidationStatusReportCalculator calculator;
    /**
     * Shared by every section builder and never reset here; each pre-incremented use takes the
     * next ID, so the first symbol gets 0.
     */
    protected static int objectID = -1;

    ReportChapterSectionBuilder(ReportChapterBuilder.AccountProvider accountProvider, byte checkType, ReportChapterBuilder.ConsolidationStatusReportCalculator calculator) {
        this.accountProvider = accountProvider;
        this.checkType = checkType;
        this.calculator = calculator;
    }

    protected abstract TableRowBlock getEntryBlock(Account df);
    protected abstract TableRowBlock getTableHeaderBlock();
    protected abstract ParagraphBlock generateIntroTextParagraphBlock();

    /**
     * Output order is headline, intro paragraph, then one table: a header row followed by exactly
     * one row per account, in the order the provider returns them.
     */
    List<MediaBlock> buildContent() {

        List<MediaBlock> b = new ArrayList<MediaBlock>();

        ParagraphBlock pb = new ParagraphBlock("p_headline_paragraph", new TextContent(accountProvider.getModelLocalName()));
        b.add(pb);

        pb = generateIntroTextParagraphBlock();
        b.add(pb);

        TableBlock tb = new TableBlock((byte) 2);
        tb.setHorizontalAlignment((byte) 1);
        tb.setMargin(true);
        tb.setCellPadding((byte) 1);
        b.add(tb);

        TableRowBlock h = getTableHeaderBlock();
        tb.addTableRow(h);


        // Every account gets a row, including accounts whose check passes.
        for (Account account : (List<Account>) accountProvider.getAccounts()) {
            TableRowBlock row = getEntryBlock(account);
            tb.addTableRow(row);
        }
        return b;
    }

    /**
     * Collects the Legal Entity Partners whose value in the map is false.
     * @param qualifyingPartnersMap the map to search
     * @return The sorted set of Legal Entity Partners with a false value
     */
    TreeSet<LegalEntityPartnerItem> getNonZeroPartners(Map<LegalEntityPartnerItem, Boolean> qualifyingPartnersMap) {

        TreeSet<LegalEntityPartnerItem> dataList = new TreeSet<LegalEntityPartnerItem>();

        for (Map.Entry<LegalEntityPartnerItem, Boolean> e : qualifyingPartnersMap.entrySet()) {
            if (e.getValue() == false) {
                dataList.add(e.getKey());
            }
        }

        return dataList;
    }

    /**
     * Adds a table cell for each of the specified partners. If there are not qualifying partners, a cell is added with text "Alle Partner". If
     * there is at least one qualifying partner, the cell will be a table block that itself contains a row for each qualifying parnter.
     * @param qualifyingPartnerList list of qualifying partners
     * @param r TableRowBlock
     */
    void addPartnerCells(TreeSet<LegalEntityPartnerItem> qualifyingPartnerList, TableRowBlock r) {

        TableBlock partnerTable = new TableBlock((byte) 0);
        partnerTable.setHorizontalAlignment((byte) 1);
        partnerTable.setMargin(false);
        partnerTable.setCellPadding((byte) 0);

        // The partner table is built even in this branch but only attached in the else branch.
        if (qualifyingPartnerList.size() == 0) {
            r.addTableDataBlock(new TableDataBlock((Data) UIText.DE("Alle Partner")));
        } else {
            for (LegalEntityPartnerItem p : qualifyingPartnerList) {
                TableDataBlock dbp = new TableDataBlock(translate(p));
                TableRowBlock rp = new TableRowBlock();
                rp.addTableDataBlock(dbp);
                partnerTable.addTableRow(rp);
            }
            r.addTableDataBlock(new TableDataBlock(partnerTable));
        }

    }

    /**
     * Creates a cell with the actual check results. The cell is empty if the partner map is empty or if there are no non-zero
     * partners. Otherwise the cell becomes a table block that contains, per non-zero partner, a row with the partner name, a row per
     * consolidation unit with a non-zero amount and a row with the partner's sum.
     * @param qualifyingPartnerMap All qualifying partners
     * @param qualifyingPartnerList The non-zero qualifying partners
     * @param r TableRowBlock
     */
    void addCheckDetailCells(Map<LegalEntityPartnerItem, Boolean> qualifyingPartnerMap, TreeSet<LegalEntityPartnerItem> qualifyingPartnerList, TableRowBlock r) {

        if (qualifyingPartnerMap.size() == 0) {
            r.addTableDataBlock(new TableDataBlock(""));
        } else {
            boolean nonZeroPartnerFound = false;
            TableBlock checkTable = new TableBlock((byte) 0);
            checkTable.setHorizontalAlignment((byte) 1);
            checkTable.setMargin(false);
            checkTable.setCellPadding((byte) 0);
            UIText summeText = UIText.DE("Summe");

            for (LegalEntityPartnerItem p : qualifyingPartnerList) {
                if (qualifyingPartnerMap.get(p) == false) {
                    nonZeroPartnerFound = true;
                    // Heading row for the partner: it has no amount, so its value and code cells
                    // stay empty.
                    TableRowBlock rp = createCheckRow(translate(p), (Data) Text.NIL, null, false);
                    checkTable.addTableRow(rp);
                    List<ReportChapterBuilder.ConsolidationStatusReportCalculator.DataEntry> resultEntries = calculator.getCheckData(p);
                    for (ReportChapterBuilder.ConsolidationStatusReportCalculator.DataEntry d : resultEntries) {
                        // A consolidation unit whose amount has a long value of 0 gets no row. The
                        // sum row below is still added even if every unit row is skipped.
                        if (d.getAmount().longValue() != 0L) {
                            rp = createCheckRow((Data) Text.NIL, translate(d.getConsolidationUnit()), d.getAmount(), false);
                            checkTable.addTableRow(rp);
                        }
                    }
                    rp = createCheckRow((Data) Text.NIL, (Data) summeText, calculator.getValue(p), true);
                    checkTable.addTableRow(rp);
                }
            }

            // The cell is also left empty when the map has entries but none is false.
            if (nonZeroPartnerFound) {
                r.addTableDataBlock(new TableDataBlock(checkTable));

            } else {
                r.addTableDataBlock(new TableDataBlock(""));
            }
        }

    }



    /**
     * Creates a row for a check in the contentBlock Table.
     * @param partnerName Name of partner
     * @param consolidationUnitName Name of the consolidation Unit
     * @param amount amount, shown as absolute value with its debit/credit code
     * @param showSumme passed to the name, value and code cells; set for the sum row
     * @return TableRowBlock
     */
    private TableRowBlock createCheckRow(@NotNull Data partnerName, @NotNull Data consolidationUnitName, FormattedNumber amount, boolean showSumme) {

        TableRowBlock r = new TableRowBlock();
        TableDataBlock dbp = new TableDataBlock(partnerName);
        dbp.setHorizontalAlignment((byte) 1);
        dbp.setVerticalAlignment((byte) 4);
        dbp.setColumnWidth(140);
        r.addTableDataBlock(dbp);

        TableDataBlock dba = new TableDataBlock(showSumme, consolidationUnitName);
        dba.setHorizontalAlignment((byte) 1);
        dba.setVerticalAlignment((byte) 4);
        dba.setColumnWidth(150);
        r.addTableDataBlock(dba);

        TableDataBlock dbv = new TableDataBlock(showSumme, (amount != null) ? amount.createClone(Math.abs(amount.doubleValue())).toData() : (Data) Text.NIL);
        dbv.setHorizontalAlignment((byte) 3);
        dbv.setVerticalAlignment((byte) 4);
        dbv.setColumnWidth(100);
        r.addTableDataBlock(dbv);

        TableDataBlock dbs = new TableDataBlock(showSumme, (amount != null) ? getDebitCreditCode(amount.doubleValue()) : "");
        dbs.setHorizontalAlignment((byte) 1);
        dbs.setVerticalAlignment((byte) 4);
        dbs.setColumnWidth(10);
        r.addTableDataBlock(dbs);

        return r;
    }

    /**
     * Positive values give the debit code and negative values the credit code. 0.0 gives an empty
     * string. Double.compare orders -0.0 below 0, so -0.0 gets the credit code, and it ranks NaN
     * above every value, so NaN gets the debit code.
     */
    String getDebitCreditCode(double doubleValue) {
        String s = "";
        if (Double.compare(doubleValue, 0) > 0) {
            s = UILocaleManager.getUIDebitCreditCode().getDebitCode();
        } else if (Double.compare(doubleValue, 0) < 0) {
            s = UILocaleManager.getUIDebitCreditCode().getCreditCode();
        }
        return s;
    }

    @NotNull
    protected NameData translate(Attributable atbl) {
        return ModelLocaleManager.getInstance().translate(atbl.getObjectID(), atbl.getNameData(), UILocaleManager.getTranslationService());
    }



}
