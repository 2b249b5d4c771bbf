/*
 * Shows a read-only summary table of the consolidation hierarchy categories.
 * OrganisationReportDPSectionModel loads the report under the key
 * "consolidatableHierarchyCategoryReport", and the single ReportTab binds a
 * SimpleTableReportViewer to that key. Hyperlinks in the table navigate by OID through the section
 * context. The German title "Zusammenfassung" serves as the tab name and, formatted for display,
 * as the section name.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.sarah.client.sections.AbstractOverviewDPSection;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrganisationReportDPSection extends AbstractOverviewDPSection {

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // construction
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public OrganisationReportDPSection() {
        super(false);
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // overrides
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public Class getDPSectionModelClass() {
        return OrganisationReportDPSectionModel.class;
    }

    public String getName() {
        // The name is the title converted to a display string, so both always match.
        return DisplayDataFormatContextManager.toDisplayString(getTitle());
    }

    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("ConsolidationHierarchyReportDPSection");
    }

    public Data getTitle() {
        return UIText.DE("Zusammenfassung");
    }

    protected DPSectionTab getOverviewTab() {
        // A new tab is created on each call and named after the section title.
        return new ReportTab(getTitle());
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // private classes
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private final class ReportTab extends DPSectionTab {

        //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // members
        //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();


        //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // construction
        //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        private ReportTab(@NotNull Data tabName) {
            super(tabName);
        }


        //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // overrides
        //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        protected void initDPSection(DPSection host) {
            // The literal must equal OrganisationReportDPSectionModel.reportKey, where loadData
            // stores the report; a mismatch would leave the table empty.
            reportViewer.setModelAndKey(OrganisationReportDPSection.this.model, "consolidatableHierarchyCategoryReport");
            // Links in the table resolve through the outer section's context, so clicking one
            // navigates within the same application frame.
            reportViewer.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(OrganisationReportDPSection.this.context));
        }

        protected void activate() {
        }

        protected void deactivate() {
        }


        //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // internal methods
        //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        protected void initUI() {
            // The viewer occupies the single cell at column 0, row 0, and that column takes all
            // spare width.
            final FormLayout contentPanelLayout = getContentPanelLayout();
            contentPanelLayout.add(0, 0, reportViewer, FormLayout.HORIZONTAL_FILL);
            contentPanelLayout.addColumnToFillIfSpaceAvailable(0);
        }
    }
}
