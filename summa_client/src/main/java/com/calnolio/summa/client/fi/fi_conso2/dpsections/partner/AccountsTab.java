/*
 * A tab captioned "Konten" with a caption line and a table report of the accounts that have
 * bookings against this partner. The table reads its rows from the section model's "accountList"
 * key, and its hyperlinks navigate by OID in the section model's context. activate and deactivate
 * do nothing, so the viewer stays bound from initDPSection on.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.partner;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

final class AccountsTab extends DPSectionTab {
    private final SimpleTableReportViewer accountsViewer;

    public AccountsTab() {
        super((Data) UIText.DE("Konten"));
        this.accountsViewer = new SimpleTableReportViewer();
    }

    protected void initDPSection(DPSection dpSection) {
        // Binds the table to the section model; later changes to "accountList" arrive through this
        // binding.
        this.accountsViewer.setModelAndKey(dpSection.getDPSectionModel(), "accountList");
        this.accountsViewer.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(dpSection.getDPSectionModel().getContext()));
    }

    protected void activate() {
    }

    protected void deactivate() {
    }

    protected void initUI() {
        // Grid row 0 holds the caption and row 1 the table below it.
        this.add(0, 0, LNLabel.createCaption((Data) UIText.DE("Die folgenden Konten weisen Buchungen gegen\u00fcber diesem Partner auf:")));
        this.add(0, 1, this.accountsViewer);
    }
}
