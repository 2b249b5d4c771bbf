/*
 * Shows a read-only tab listing where the configuration is used. On each activation it takes the
 * table report stored under "usagesReport" in the section model and displays it. Hyperlinks in the
 * viewer navigate through the detail panel context, and since nothing is registered, deactivation
 * has nothing to undo.
 */
package com.calnolio.summa.client.sections.salestax;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

final class SalesTaxUsagesTab extends DPSectionTab
{
    private DPSectionModel model;
    private final SimpleTableReportViewer usagesViewer = new SimpleTableReportViewer();

    /**
     * Default c'tor.
     */
    public SalesTaxUsagesTab()
    {
        super((Data) UIName.DE("Verwendungen"));
    }

    protected void initDPSection(DPSection dpSection)
    {
        model = dpSection.getDPSectionModel();
        // Lets links in the report open the referenced objects within the same detail panel
        // context.
        usagesViewer.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(dpSection.getDetailPanelContext()));
    }

    protected void activate()
    {
        // The report is re-read on every activation, so it reflects the model's value at that
        // moment.
        updateUsagesReport();
    }

    protected void deactivate()
    {
        // nothing to do
    }

    protected void initUI()
    {
        FormLayout layout = getContentPanelLayout();
        layout.add(
            0,
            0,
            LNLabel.createCaption((Data) UIText.DE("Die Konfiguration wird in den folgenden Buchungskreisen verwendet:")),
            FormPanel.WEST);
        layout.add(0, 1, usagesViewer, FormAlignment.BOTH_FILL);
        // Column 0 takes any spare width, so the report viewer grows with the panel.
        layout.addColumnToFillIfSpaceAvailable(0);
    }

    private void updateUsagesReport()
    {
        SimpleTableReport report = (SimpleTableReport) model.get("usagesReport");
        usagesViewer.setSimpleTable(report, true);
    }
}
