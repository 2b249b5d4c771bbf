/*
 * Hyperlink row for "generalLedger" that shows only when more than one general ledger exists, and
 * navigates through StatisticsUtil instead of a section key.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;

import ln.base_data.i18n.UIText;

public class GeneralLedgerRow extends HyperlinkRow {
    public GeneralLedgerRow() {
        super(UIText.DE("Hauptbuch:"), "generalLedger");
    }

    @Override
    protected void setVisible(boolean visible) {
        // With exactly one ledger the list size is 1, so the row stays hidden even when visible is
        // true.
        super.setVisible(visible && StatisticsUtil
                .createLedgerList(StatisticsUtil.LedgerFinancialPositionModelType.GENERAL_LEDGER).size() > 1);
    }

    @Override
    protected void navigateTo(IdentifiableView identifiableView) {
        StatisticsUtil.navigateToLedger(identifiableView, getDetailPanelContext());
    }

}
