/*
 * Adds a section search to the time level explorer's toolbar. When the license enables planning
 * time levels and the user may configure them, it also adds a hyperlink that synchronizes all
 * planning time levels. The link is usable only while some time level in the dimension data model
 * is activated but not synchronized. activate and deactivate add and remove a listener on the
 * state data model that re-evaluates this on each change; without the license or permission
 * neither link nor listener exists and both calls do nothing.
 */
package com.calnolio.summa.client.sections.timelevel;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.misc.SectionSearchProvider;
import com.calnolio.sarah.shared.communication.datamodel.StateDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Toolbar for sections showing time levels.
 */
public class TimeLevelToolbar extends ExplorerDetailSectionToolBar {

    private static final String TOOLBAR_GROUP_NAME = "mainTimeLevel";
    private LNHyperlink syncLink;
    /**
     * Stays null unless addSyncLink created the link; activate and deactivate test it to decide
     * whether there is anything to register.
     */
    private DataModelRefreshListener refreshListener = null;

    public TimeLevelToolbar(DefaultExplorerDetailSection section) {
        super(section, new SectionSearchProvider(section, new SectionSearchProvider.OIDSearchParameterProvider(1200L)));
        addSyncLink(section);
    }

    private void addSyncLink(DefaultExplorerDetailSection section) {
        if (getAccessBridge().getLicense().isPlanningTimeLevelsEnabled() &&
                com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS)) {
            ToolBarGroup group = newGroup(TOOLBAR_GROUP_NAME);
            syncLink = new TimeLevelActions.SynchronizeAllPlanningTLUserAction(section.getUIContext(),
                    TimeLevelActions.SynchronizeAllPlanningTLUserAction.Source.TIME_LEVEL_TOOLBAR).createHyperLink();
            // The initial state is computed at construction; later updates come from
            // refreshListener once activate has run.
            syncLink.setUsable(hasUnsyncedTimeLevels());
            group.add(syncLink);
            refreshListener = new DataModelRefreshListener();
        }
    }

    /**
     * Checks if there are any unsynced Planning Time Levels.
     * @return <code>true</code> if there is at least one unsynced Planning time Level, else <code>false</code>
     */
    private boolean hasUnsyncedTimeLevels() {
        // Returns at the first unsynced level; an empty model yields false and leaves the link
        // unusable.
        for (TimeLevelTreeDataNode tl : collectTimeLevels()) {
            if (isUnsynced(tl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the given Time Level is activated but not synchronized.
     * @param tl the Time Level to check
     * @return <code>true</code> if the Time Level is activated and unsynced, else <code>false</code>
     */
    private boolean isUnsynced(TimeLevelTreeDataNode tl) {
        return tl.isActivated() && !tl.isSynchronized();
    }

    /**
     * collects all time levels from the data model.
     */
    private Set<TimeLevelTreeDataNode> collectTimeLevels() {
        Iterator<?> it = DimensionAccess.getInstance().getTimeLevelDataModel().getTimeLevelIterator();
        // Each element is cast, so the iterator must yield only TimeLevelTreeDataNode objects; the
        // HashSet drops duplicates by equals.
        Set<TimeLevelTreeDataNode> result = new HashSet<>();
        while (it.hasNext()) {
            result.add((TimeLevelTreeDataNode) it.next());
        }
        return result;
    }

    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    @Override
    public void activate() {
        // Calls should be paired with deactivate, otherwise the listener stays registered on the
        // data model.
        if (refreshListener != null) {
            DataModelAccess.addDataModelListener(DataModelAccess.get(StateDataModelGenerator.class), refreshListener);
        }
    }

    @Override
    public void deactivate() {
        if (refreshListener != null) {
            DataModelAccess.removeDataModelListener(DataModelAccess.get(StateDataModelGenerator.class), refreshListener);
        }
    }

    private class DataModelRefreshListener implements DataModelListener {

        @Override
        public void dataModelChanged(DataModelEvent e) {
            // Whatever thread delivers the event, the update is queued onto the Swing event
            // dispatch thread, where the link's state is changed.
            SwingUtilities.invokeLater(() -> syncLink.setUsable(hasUnsyncedTimeLevels()));
        }
    }

}
