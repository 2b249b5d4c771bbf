/*
 * Lists the elements of a folder in a table report bound to the section model's "elementTable"
 * value. It shows either a caption saying the folder is empty or a headline above the table. The
 * tab follows changes to that value only while active, through a listener added in activate and
 * removed in deactivate. initDPSection must run before activate, because it sets the model those
 * methods use.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;

import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;

/**
 * A tab which shows the subordinate elements of a folder.
 */
public final class SubordinateElementsDPSectionTab
        extends DPSectionTab
{
    private final SimpleTableReportViewer elementTableViewer = new SimpleTableReportViewer();
    private final LNLabel emptyLabel = LNLabel.createCaption(UIText.DE("Der Ordner enthält keine Elemente."));
    private final LNLabel headlineLabel = LNLabel.createOuterHeadline(UIText.DE("Der Ordner enthält folgende Elemente:"));
    /**
     * A single listener instance is kept so the same object that activate registers can later be
     * removed by deactivate.
     */
    private final PropertyChangeListener elementTableListener = event -> updateVisibility();

    /**
     * Null until initDPSection runs; activate, deactivate and updateVisibility would fail with a
     * NullPointerException before that.
     */
    private DPSectionModel sectionModel;

    public SubordinateElementsDPSectionTab()
    {
        super(UIText.DE("Untergeordnete Elemente"));
    }

    @Override
    protected void activate()
    {
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("elementTable", elementTableListener);
    }

    @Override
    protected void deactivate()
    {
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("elementTable", elementTableListener);
    }

    @Override
    protected void initDPSection(DPSection dpSection)
    {
        this.sectionModel = dpSection.getDPSectionModel();

        // The viewer reads its rows from the same model key that updateVisibility inspects and the
        // listener watches.
        elementTableViewer.setModelAndKey(sectionModel, "elementTable");
        elementTableViewer.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(dpSection.getDetailPanelContext()));

        // Sets the initial label state, because the listener only reacts to later changes.
        updateVisibility();
    }

    @Override
    protected void initUI()
    {
        FormLayout layout = getContentPanelLayout();
        // Both labels share the cell at column 0, row 0. updateVisibility keeps exactly one of
        // them visible, so they never overlap.
        layout.add(0, 0, emptyLabel);
        layout.add(0, 0, headlineLabel);
        layout.add(0, 1, elementTableViewer, FormPanel.BOTH_FILL);
        layout.addColumnToFillIfSpaceAvailable(0);
        layout.setRowToCrunchIfNecessary(0, 30);
    }

    private void updateVisibility()
    {
        // An element table with zero rows counts as empty; any other row count shows the headline
        // instead.
        boolean emptyTab = ((SimpleTableReport)sectionModel.get("elementTable")).getRowCount() == 0;
        emptyLabel.setVisible(emptyTab);
        headlineLabel.setVisible(!emptyTab);
    }

}
