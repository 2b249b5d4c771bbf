package com.calnolio.summa.client.viewconfig;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

/**
 * {@link ClarkAppFrameViewConfig} that delegates to another view config, but keeps the journal
 * consolidatable path and journal time level that the delegate had at construction time.
 *
 * {@link #getJournalConsolidatablePath()}, {@link #getJournalConsolidatable()} and
 * {@link #getJournalTimeLevel()} return these kept values; setting or forcing them throws
 * {@link UnsupportedOperationException}.
 */
public class BusinessEventCopyClarkAppFrameViewConfigImpl extends ClarkAppFrameViewConfigDelegator {
    /**
     * These are read once from the delegate in the constructor. Later changes to the delegate's
     * journal path or time level do not show here.
     */
    private TreeDataNode[] consolidatablePath;
    private IdentifiableView timeLevel;

    public BusinessEventCopyClarkAppFrameViewConfigImpl(ClarkAppFrameViewConfig viewConfig) {
        super(viewConfig, new String[]{"journalTimeLevel", "journalConsolidatable"});
        // The array reference returned by the delegate is stored as is.
        consolidatablePath = viewConfig.getJournalConsolidatablePath();
        timeLevel = viewConfig.getJournalTimeLevel();
    }

    @Override
    public TreeDataNode[] getJournalConsolidatablePath() {
        return consolidatablePath;
    }

    @Override
    public TreeDataNode getJournalConsolidatable() {
        // The last element of the path is the consolidatable. A null or empty path gives null.
        TreeDataNode[] path = getJournalConsolidatablePath();
        if (path == null || path.length == 0) {
            return null;
        } else {
            return path[path.length - 1];
        }
    }

    @Override
    public IdentifiableView getJournalTimeLevel() {
        return timeLevel;
    }

    /**
     * All four setters throw, so the values kept at construction can never be replaced.
     */
    @Override
    public void setJournalConsolidatablePath(TreeDataNode[] journalConsolidatablePath) {
        // leave unsupported:
        throw new UnsupportedOperationException();
    }

    @Override
    public void forceJournalConsolidatablePath(TreeDataNode[] journalConsolidatablePath) {
        // leave unsupported:
        throw new UnsupportedOperationException();
    }

    @Override
    public void setJournalTimeLevel(IdentifiableView view) {
        // leave unsupported:
        throw new UnsupportedOperationException();
    }

    @Override
    public void forceJournalTimeLevel(IdentifiableView view) {
        // leave unsupported:
        throw new UnsupportedOperationException();
    }

}
