/*
 * Chooses the detail-panel sections for the object selected in the journal tree and passes
 * section-model configuration on to the injected tree-view delegate. A report selection gets only
 * the report section, an object with a delegate class gets the delegate's list, and anything else
 * gets no sections.
 */
package com.calnolio.summa.client.sections.journal;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;

import java.util.Collections;
import java.util.List;

public class JournalDPSectionController extends AbstractDetailPanelController
{
    private JournalTreeViewModelDelegate treeViewModelDelegate;

    public JournalDPSectionController(JournalTreeViewModelDelegate treeViewModelDelegate)
    {
        this.treeViewModelDelegate = treeViewModelDelegate;
    }

    public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object object)
    {
        // Any non-null argument that is not an IdentifiableView throws ClassCastException here.
        IdentifiableView selectedView = (IdentifiableView) object;


        if (BookingTreeViewModel.isReport(selectedView))
        {
            return Collections.singletonList(ReportDPSection.class);
        }
        // A null selection, or a view without a delegate class, gets the empty list below.
        if (selectedView != null && selectedView.getDelegateClass() != null)
        {
            return treeViewModelDelegate.getCurrentDPSectionClassList(selectedView);
        }

        return Collections.emptyList();
    }

    @Override
    public void configureDPSectionModel(DPSectionModel dpSectionModel, boolean selectionChanged)
    {
        treeViewModelDelegate.configureDPSectionModel(dpSectionModel, selectionChanged);
    }

}
