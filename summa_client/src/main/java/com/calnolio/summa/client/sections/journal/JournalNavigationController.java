/*
 * Navigates the journal section to a journal navigation point and builds such points from selected
 * objects. navigateTo first moves the app-frame view config to the point's financial area, time
 * level and consolidatable path. It then reloads the section's tree view model, and only after the
 * load succeeds does the base ObjectIDNavigationController navigate to the target object; load
 * failures go straight to the observer. createInternalNavigationPoint works the other way: it
 * finds the financial area of an object and combines it with the view config's current time level
 * and consolidatable path.
 */
package com.calnolio.summa.client.sections.journal;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.NavigationObserver;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.AbstractJournalNavigationPoint;
import com.calnolio.summa.shared.JournalNavigationPoint;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.JournalFolderRootTreeDataNode;

class JournalNavigationController extends ObjectIDNavigationController {

    private JournalSection journalSection;

    JournalNavigationController(JournalSection section) {
        super(section);
        this.journalSection = section;
    }

    @Override
    public void navigateTo(final InternalNavigationPoint internalNavigationPoint, final NavigationObserver observer) {
        // The cast relies on this controller only ever receiving journal points; any other point
        // type fails here with ClassCastException.
        final AbstractJournalNavigationPoint navigationPoint = (AbstractJournalNavigationPoint) internalNavigationPoint;
        // The section's area and time level become the point's, so the toolbar shows them and the
        // section's own reload (e.g. when it is first shown) reads the same journal.
        ConsolidatableElementTreeDataNode area = ConsolidatableElementClientUtil.getConsolidatableElement(navigationPoint.getFinancialAreaOID());
        TimeLevelTreeDataNode timeLevel = DimensionAccess.getInstance().getTimeLevel(navigationPoint.getTimeLevelOID());
        // If either OID does not resolve, the view config keeps its current area and time level
        // and loading still goes ahead.
        if (area != null && timeLevel != null) {
            ClarkAppFrameViewConfig viewConfig = (ClarkAppFrameViewConfig) journalSection.getExplorerContext().getAppFrameViewConfig();
            // A consolidatable path carried by the point takes precedence; without one, the area's
            // path to the root is stored, so the area becomes the selected element.
            viewConfig.setJournalConsolidatablePath(navigationPoint.getJournalConsolidatablePath() != null ? navigationPoint.getJournalConsolidatablePath() : area.getPathToRoot());
            viewConfig.setJournalTimeLevel(timeLevel);
        }
        final JournalTreeViewModel treeViewModel = journalSection.getTreeViewModel();
        // The base navigation runs only inside succeeded, so the target object is searched for in
        // the freshly loaded tree rather than in the old one.
        treeViewModel.load(new JournalTreeViewModel.LoadingObserver(navigationPoint) {
            @Override
            public void succeeded() {
                JournalNavigationController.super.navigateTo(internalNavigationPoint, observer);
            }
            @Override
            public void navigationExceptionOccurred(NavigationException e) {
                observer.navigationExceptionOccurred(e);
            }
        });

    }

    @Override
    protected InternalNavigationPoint createInternalNavigationPoint(IdentifiableView fromObject) {
        final ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) journalSection.getExplorerContext().getAppFrameViewConfig();
        IdentifiableView node = fromObject;
        // Climbs parent links until it reaches a JournalFolderRootTreeDataNode or leaves the
        // TreeDataNode chain, for example at a null parent, because null is never an instance of
        // anything.
        while (node instanceof TreeDataNode && !(node instanceof JournalFolderRootTreeDataNode)) {
            node = ((TreeDataNode) node).getParent();
        }
        // Objects inside a journal folder take their financial area from that folder's root; both
        // branches record the current time level and consolidatable path, so navigating back to
        // the point restores them.
        if (node instanceof JournalFolderRootTreeDataNode) {
            FinancialAreaTreeDataNode we = ((JournalFolderRootTreeDataNode) node).getFinancialArea();
            return new JournalNavigationPoint(we.getObjectID(), appFrameViewConfig.getJournalTimeLevel().getObjectID(), appFrameViewConfig.getJournalConsolidatablePath(), fromObject);
        }
        else {
            // Objects outside any journal folder fall back to the financial area of the currently
            // selected consolidatable element; if there is none, the object cannot be placed and
            // an IllegalStateException is thrown.
            FinancialAreaTreeDataNode we = ConsolidatableElementClientUtil.getFinancialArea(appFrameViewConfig.getJournalConsolidatable().getObjectID());
            if (we == null) {
                throw new IllegalStateException("snh: no financial-area found for node: '" + fromObject.getName() + "' (ancestor of type 'JournalFolderRootTreeDataNode' expected)");
            }
            return new JournalNavigationPoint(we.getObjectID(), appFrameViewConfig.getJournalTimeLevel().getObjectID(), appFrameViewConfig.getJournalConsolidatablePath(), fromObject);
        }
    }
}
