/*
 * Provides a persistent state whose tree node lists planning time levels that are neither archived
 * nor synchronized, filtered by the viewer's access permission. No level list is stored. Each call
 * to createStateTreeDataNode walks the current model's time levels afresh, so the result reflects
 * the model at the time of the call. XML export writes only an empty element of the requested tag,
 * and XML import ignores its input.
 */
package com.calnolio.summa.database.model.datalevel;

import com.calnolio.sarah.database.model.state.State;
import com.calnolio.sarah.database.model.state.StateModel;
import com.calnolio.sarah.shared.state.StateFolderTreeDataNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.StateType;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.state.SummaStateFolderTreeDataNode;
import com.calnolio.summa.shared.container.state.TimeLevelStateTreeDataNode;

import java.util.Iterator;

import ln.base_data.text.NameData;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

/**
 * Implementation of a {@link State} that holds a list of unsynchronized distributed {@link TimeLevel}s elements that will be displayed by
 * a  {@link TimeLevelStateTreeDataNode}.
 */
public class TimeLevelStateUnsynchronized extends DefaultPersistentObject implements State, DefaultObjectGraphMember {

    /**
     * Creates an empty {@link TimeLevelStateUnsynchronized}.
     */
    public TimeLevelStateUnsynchronized() {
    }

    /**
     * Builds a folder node for the TimeLevelUnsynchronized state type, taking its index and name
     * from the state model, with one child per qualifying time level.
     */
    @Override
    public StateFolderTreeDataNode createStateTreeDataNode(final com.calnolio.permission.SecurityManager mgr) {
        final StateModel stateModel = SummaRoot.current().getStateModel();
        final StateType stateType = StateType.TimeLevelUnsynchronized;
        final StateFolderTreeDataNode root = new SummaStateFolderTreeDataNode(stateModel.getIndexOf(stateType),
                (NameData) stateModel.getFolderName(stateType), stateType);

        // Passes false to getTimeLevelIterator, whereas TimeLevelStateOpenMonths passes true; the
        // model decides which levels the flag includes.
        for (final Iterator<TimeLevel> it = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false); //
             it.hasNext(); ) {
            final TimeLevel timeLevel = it.next();
            // All four conditions must hold. Archived levels are skipped even when unsynchronized,
            // and the permission is only checked for otherwise qualifying levels.
            if (timeLevel instanceof PlanningTimeLevel && !timeLevel.isArchived() && !timeLevel.getSyncState().isSynchronized()
                    && mgr.hasPermission(SummaPermissions.createTimeLevelAccessPermission(timeLevel.getObjectID(), false))) {
                // Each child wraps an identifiable view of the level and carries the same state
                // type as the folder.
                root.addChild(new TimeLevelStateTreeDataNode(timeLevel.createIdentifiableView(), stateType));
            }
        }

        // An empty folder is returned when no level qualifies.
        return root;
    }

    /**
     * No XML persistence
     */
    @Override
    public LNElement getLNXMLElement(final String tagName) {
        // Returns an element with just the requested tag, so this state adds no content to XML.
        return new LNElement(tagName);
    }

    /**
     * No XML persistence
     */
    @Override
    public void initByXMLElement(final LNElement xml) {
    }

    /**
     * Used when the object is restored from the persistence log; all work is left to the base
     * class.
     */
    public TimeLevelStateUnsynchronized(final LogConstructorElement lce) {
        super(lce);
    }

    /**
     * Used when the object is restored from an instance snapshot, also handled entirely by the
     * base class.
     */
    public TimeLevelStateUnsynchronized(final InstanceConstructorElement ice) {
        super(ice);
    }

    // field indices
    private static int fieldIndex = 0;
}
