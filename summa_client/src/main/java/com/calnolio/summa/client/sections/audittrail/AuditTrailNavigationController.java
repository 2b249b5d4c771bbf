/*
 * Navigation controller for the audit trail explorer, whose navigation points also carry a journal
 * time level. Points it creates store the node's name and object ID with the view configuration's
 * current journal time level. navigateTo reads that time level back, puts it into the view
 * configuration and then lets the superclass navigate by object ID.
 */
package com.calnolio.summa.client.sections.audittrail;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationObserver;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.AuditTrailNavigationPoint;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

public class AuditTrailNavigationController extends ObjectIDNavigationController {

    private final ClarkAppFrameViewConfig viewConfig;

    public AuditTrailNavigationController(DefaultExplorerDetailSection context, ClarkAppFrameViewConfig viewConfig) {
        super(context);
        this.viewConfig = viewConfig;
    }

    @Override
    public void navigateTo(InternalNavigationPoint epoint, NavigationObserver observer) {

        // Only AuditTrailNavigationPoint is accepted; any other point type throws
        // ClassCastException here.
        AuditTrailNavigationPoint navigationPoint = (AuditTrailNavigationPoint) epoint;
        TimeLevelTreeDataNode timeLevelTreeDataNode = 
                DimensionAccess.getInstance().getTimeLevel(navigationPoint.getTimeLevelOID());
        // Set before super.navigateTo, so the view configuration already holds the point's time
        // level when navigation by object ID runs.
        viewConfig.setJournalTimeLevel(timeLevelTreeDataNode);
        super.navigateTo(epoint, observer);
    }

    @Override
    protected InternalNavigationPoint createInternalNavigationPoint(IdentifiableView node) {
        // Records the current time level, which navigateTo restores when this point is navigated
        // to later.
        return new AuditTrailNavigationPoint(node.getNameData(), node.getObjectID(), viewConfig.getJournalTimeLevel());
    }
}
