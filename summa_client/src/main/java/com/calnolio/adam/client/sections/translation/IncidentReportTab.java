/*
 * A tab that shows the incidents of one source code string as a table report read from the section
 * model under "IncidentSimpleTableReport", or a centred label when no report is present. The
 * viewer and the label share grid cell 0,0, and refresh toggles their visibility so that only one
 * is shown. refresh also sets the title, including the report's row count. On activate the tab
 * refreshes once and then listens for that property; deactivate removes the listener. Hyperlinks
 * in the report navigate through the detail panel context given in initDPSection.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

/**
 * DetailPanelTab for displaying the incidents for one source code string in a {@link SimpleTableReportViewer}.
 */
final class IncidentReportTab extends DPSectionTab {

    // ------------------------------------------------------------------------
    // Instance Fields

    private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();

    /**
     * Shown in place of the viewer whenever the model holds no report.
     */
    private final LNLabel emptyLabel = new LNLabel(UIText.DE("String kommt nicht vor!"));

    /**
     * Assigned in initDPSection; activate, deactivate and refresh need it to be set first.
     */
    private DPSectionModel dpSectionModel;

    /**
     * The event content is ignored and the model is read again, so any change to the watched
     * property rebuilds the whole view.
     */
    private final PropertyChangeListener modelChangeListener = new PropertyChangeListener() {
        // ------------------------------------------------------------------------
        // Public Methods

        @Override
        public void propertyChange(final PropertyChangeEvent ignored) {
            refresh();
        }
    };

    // ------------------------------------------------------------------------
    // Constructor

    public IncidentReportTab() {
        // Starts with an empty title; refresh sets the real one on activation.
        super(Text.NIL);
    }

    protected void initDPSection(final DPSection dpSection) {
        this.dpSectionModel = dpSection.getDPSectionModel();
        // Links in report cells open their targets through the section's detail panel context.
        this.reportViewer.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(dpSection.getDetailPanelContext()));

    }

    protected void activate() {
        // Refreshing before the listener is added makes the view match the current model even if
        // the property never changes afterwards.
        this.refresh();

        this.dpSectionModel.getPropertyChangeFacade().addPropertyChangeListener("IncidentSimpleTableReport", this.modelChangeListener);
    }

    protected void deactivate() {
        this.dpSectionModel.getPropertyChangeFacade().removePropertyChangeListener("IncidentSimpleTableReport",
            this.modelChangeListener);
    }

    protected void initUI() {
        FormLayout layout = this.getContentPanelLayout();

        layout.add(0, 0, this.reportViewer, FormAlignment.BOTH_FILL);
        // The label sits in the viewer's cell; the overlap only works because refresh keeps
        // exactly one of the two visible.
        layout.add(0, 0, this.emptyLabel, FormAlignment.CENTER);

        layout.addColumnToFillIfSpaceAvailable(0);
        layout.addRowToFillIfSpaceAvailable(0);
    }

    // ------------------------------------------------------------------------
    // Private Methods

    private void refresh() {
        SimpleTableReport incidentReport = (SimpleTableReport)this.dpSectionModel.get("IncidentSimpleTableReport");

        // A missing report is treated as no incidents: the label is shown and the title carries no
        // count.
        if (incidentReport == null) {
            this.emptyLabel.setVisible(true);
            this.reportViewer.setVisible(false);
            this.setTitle(UIText.DE("Vorkommnisse"));
        } else {
            this.emptyLabel.setVisible(false);
            this.reportViewer.setVisible(true);

            this.reportViewer.setSimpleTable(incidentReport);
            // For example, a report with 3 rows gives the title "Vorkommnisse (3)".
            this.setTitle(UIText.textDE("Vorkommnisse (%1)").param("%1", Integer.valueOf(incidentReport.getRowCount())).build());
        }
    }
}
