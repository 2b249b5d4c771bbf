/*
 * Builds the zero-check section of a report chapter. Each account row combines
 * calculator.zeroCheck results with the shared helpers in ReportChapterSectionBuilder. A row has
 * four cells: the account name, the partners whose map value is false, an OK or delete status
 * symbol, and a detail table of amounts. The header labels these four columns in the same order.
 * The intro paragraph's wording depends on the provider type and on checkType.
 */
package com.calnolio.summa.database.model.report.consolidation;

import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.embedded.MediaDocumentSymbol;
import com.calnolio.lisa.doc.html.MediaDocumentTools;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TableDataBlock;
import com.calnolio.lisa.doc.html.TableRowBlock;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;

import java.util.Map;
import java.util.TreeSet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

/**
 * Builds a section of a chapter that lists the zero check results for the accounts of an account provider.
 *
 * @see ReportChapterBuilder
 * @see ReportChapterSectionBuilder
 */
public class ZeroCheckReportChapterSectionBuilder extends ReportChapterSectionBuilder {

    /**
     * Takes the calculator before checkType, the reverse of the superclass constructor's order.
     */
    public ZeroCheckReportChapterSectionBuilder(ReportChapterBuilder.AccountProvider accountProvider, ReportChapterBuilder.ConsolidationStatusReportCalculator calculator, byte checkType) {
        super(accountProvider, checkType, calculator);
    }

    @Override
    protected TableRowBlock getEntryBlock(Account df) {

            Map<LegalEntityPartnerItem, Boolean> qualifyingPartnerMap = calculator.zeroCheck(df, checkType);
            // Only partners mapped to false end up in this sorted set; an empty set means the
            // account passed for every partner.
            TreeSet<LegalEntityPartnerItem> qualifyingPartnerList = getNonZeroPartners(qualifyingPartnerMap);

            TableRowBlock r = new TableRowBlock();
            r.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(translate(df), (byte) 1, (byte) 4, false, "p_cell_paragraph"));
            // With an empty set this cell reads "Alle Partner"; otherwise it is a nested table
            // with one row per listed partner.
            addPartnerCells(qualifyingPartnerList, r);


            // ++objectID increments the static counter shared by all section builders, so every
            // symbol gets a new id across sections. The counter starts at -1, so the first symbol
            // gets 0.
            ParagraphBlock pb = (qualifyingPartnerList.size() == 0) ? new ParagraphBlock("p_cell_paragraph", new ObjectContent(new MediaDocumentSymbol(++objectID, Symbol.OK_16, false))) :
                    new ParagraphBlock("p_cell_paragraph", new ObjectContent(new MediaDocumentSymbol(++objectID, Symbol.DELETE_16, false)));
            TableDataBlock db = new TableDataBlock(pb);
            db.setHorizontalAlignment((byte) 2);
            db.setVerticalAlignment((byte) 4);
            r.addTableDataBlock(db);
            // Stays empty when the map is empty or no partner is false. Otherwise it shows, per
            // listed partner, the non-zero amounts per consolidation unit and a sum row.
            addCheckDetailCells(qualifyingPartnerMap, qualifyingPartnerList, r);

            return r;
    }

    @Override
    protected TableRowBlock getTableHeaderBlock() {
        // The column order must match the cells added in getEntryBlock: account, partners, status,
        // error description.
        TableRowBlock h = new TableRowBlock();
        TableDataBlock dbptname = new TableDataBlock(true, (Data) UIText.DE("Konto"));
        dbptname.setHorizontalAlignment((byte) 2);
        h.addTableDataBlock(dbptname);
        TableDataBlock dbp = new TableDataBlock(true, (Data) UIText.DE("Partner"));
        dbp.setHorizontalAlignment((byte) 2);
        h.addTableDataBlock(dbp);
        TableDataBlock dbs = new TableDataBlock(true, (Data) UIText.DE("Status"));
        dbs.setHorizontalAlignment((byte) 2);
        h.addTableDataBlock(dbs);
        TableDataBlock dbe = new TableDataBlock(true, (Data) UIText.DE("Fehlerbeschreibung"));
        dbe.setHorizontalAlignment((byte) 2);
        h.addTableDataBlock(dbe);
        return h;
    }


    @Override
    protected ParagraphBlock generateIntroTextParagraphBlock() {
        ParagraphBlock pb = new ParagraphBlock();
        UIText s;

        // Provider type 1 includes the position name as %2. Other provider types leave it out and
        // move the period to %2.
        if (accountProvider.getProviderType() == 1) {
            // checkType 25 fills the period parameter with the last period of
            // calculator.getPeriod(); any other check type uses the period's name instead. The
            // consolidation circle name fills both %1 places.
            if (checkType == 25) {
                s = (UIText) UIText.textDE("Weisen alle Konten in den Partnern des Konsolidierungskreises <c_strong>%1</c_strong> (inkl. des Standard-Partners) unterhalb der Position <c_strong>%2</c_strong> auf der Ebene <c_strong>%1</c_strong> per <c_strong>%3</c_strong> einen Saldo von 0 aus?")
                        .param("%1", calculator.getConsolidationCircleName()).param("%2", accountProvider.getModelLocalName()).param("%3", calculator.getPeriod().getLastPeriod().toData()).build();
            } else {
                s = (UIText) UIText.textDE("Weisen alle Konten in den Partnern des Konsolidierungskreises <c_strong>%1</c_strong> (inkl. des Standard-Partners) unterhalb der Position <c_strong>%2</c_strong> auf der Ebene <c_strong>%1</c_strong> für den Zeitraum <c_strong>%3</c_strong> einen Wert von 0 aus?")
                        .param("%1", calculator.getConsolidationCircleName()).param("%2", accountProvider.getModelLocalName()).param("%3", (Data) Text.safeValueOf(calculator.getPeriod().getName())).build();
            }
        } else {
            if (checkType == 25) {
                s = (UIText) UIText.textDE("Weisen folgende Konten in den Partnern des Konsolidierungskreises  <c_strong>%1</c_strong> (inkl. des Standard-Partners)auf der Ebene <c_strong>%1</c_strong> per <c_strong>%2</c_strong> einen Saldo von 0 aus?")
                        .param("%1", calculator.getConsolidationCircleName()).param("%2", calculator.getPeriod().getLastPeriod().toData()).build();
            } else {
                s = (UIText) UIText.textDE("Weisen folgende Konten in den Partnern des Konsolidierungskreises  <c_strong>%1</c_strong> (inkl. des Standard-Partners)auf der Ebene <c_strong>%1</c_strong> für den Zeitraum <c_strong>%2</c_strong> einen Saldo von 0 aus?")
                        .param("%1", calculator.getConsolidationCircleName()).param("%2", (Data) Text.safeValueOf(calculator.getPeriod().getName())).build();
            }
        }
        // The finished UIText is tokenized into the paragraph, so the intro appears as a single
        // paragraph block.
        pb.fill(new PhraseTokenizer((Data) s));

        return pb;
    }

}
