/*
 * Persistent store of per-owner statistic model check results, keyed by model id, which the
 * checker writes into. getStatisticModelState creates an empty entry on first access and
 * removeStatisticModelState drops it. createStateTreeDataNode builds the state folder node and
 * adds a child only for models whose state is not OK, ordered as in the workspace list. The _ln_
 * methods expose the single map field, at index 0, to the persistence layer.
 */
package com.calnolio.summa.database.model.statistic;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.database.model.state.State;
import com.calnolio.sarah.database.model.state.StateModel;
import com.calnolio.sarah.shared.state.StateFolderTreeDataNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.StateType;
import com.calnolio.summa.shared.container.state.SummaStateFolderTreeDataNode;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

public class StatisticModelsState extends DefaultPersistentObject
        implements State, DefaultObjectGraphMember {

    private PersistentMap<Long /*model id*/, StatisticModelState> statisticModelStates;

    /**
     * constructor for instantiation
     */
    public StatisticModelsState() {
        this.statisticModelStates = new PersistentHashMap();
    }

    void removeStatisticModelState(long modelId) {
        statisticModelStates.remove(modelId);
    }

    /**
     * On a miss, an empty state is created and stored, so this never returns null and even a read
     * leaves an entry behind.
     */
    public StatisticModelState getStatisticModelState(long modelId) {
        StatisticModelState result = statisticModelStates.get(modelId);
        if (result == null) {
            result = new StatisticModelState();
            statisticModelStates.put(modelId, result);
        }
        return result;
    }

    @Override
    public StateFolderTreeDataNode createStateTreeDataNode(com.calnolio.permission.SecurityManager securityManager) {

        StateFolderTreeDataNode node = null;
        StateModel stateModel = SummaRoot.current().getStateModel();

        StateType nodeStateType = StateType.StatisticModelAssignments;
        node = new SummaStateFolderTreeDataNode(stateModel.getIndexOf(nodeStateType),
                (NameData) stateModel.getFolderName(nodeStateType), nodeStateType);

        // Only models whose state is not OK become children; if every state is OK, the folder node
        // has no children.
        for (long modelId : getSortedModelIds()) {

            StatisticModelState modelState = statisticModelStates.get(modelId);
            if (!modelState.isOK()) {
                node.addChild(modelState.fillContainer(
                        IdentifiableManager.current().getIdentifiableThrowRuntimeException(modelId), true));
            }
        }

        return node;
    }

    /**
     * Only an empty element with the caller's name is written, and initByXMLElement reads nothing,
     * so the map is not carried through XML.
     */
    public LNElement getLNXMLElement(String name) {
        return new LNElement(name);
    }

    public void initByXMLElement(LNElement le) {
    }

    private List<Long> getSortedModelIds() {
        List<?> models = SummaRoot.current().getWorkspaceManager()
                .getAllWorkspaces(PersistentAssignmentStateConfigOwner.class);
        List<Long> modelIds = new ArrayList<Long>(statisticModelStates.keySet());

        // Sorts ids by the position of their object in the workspace list. An object missing from
        // the list gets index -1 and sorts first. Example: indexes 3 and 1 give 2, so the second
        // id comes first. The difference of two such indexes cannot overflow.
        modelIds.sort((Long id1, Long id2) -> {
            if (Util.equals(id1, id2)) return 0;
            Identifiable identifiable1 = IdentifiableManager.current().getIdentifiableThrowRuntimeException(id1);
            Identifiable identifiable2 = IdentifiableManager.current().getIdentifiableThrowRuntimeException(id2);

            return models.indexOf(identifiable1) - models.indexOf(identifiable2);
        });

        return modelIds;
    }

    /**
     * Index 0 is the only field, matching the count of 1 below; any other index throws
     * IllegalStateException.
     */
    public Object _ln_getFieldValue(int i) {
        switch (i) {
            case 0:
                return this.statisticModelStates;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    public void _ln_setFieldValue(int i, Object o) {
        switch (i) {
            case 0:
                this.statisticModelStates = (PersistentMap<Long, StatisticModelState>)o;
                return;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public int _ln_getFieldCount() {
        return 1;
    }

    public String _ln_getFieldName(int i) {
        switch (i) {
            case 0:
                return "statisticModelStates";
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    /**
     * The map field is not swapped, so it is read and written through the change manager, not
     * through swap data.
     */
    public boolean _ln_isSwappedField(int i) {
        switch (i) {
            case 0:
                return false;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    /**
     * Field indexes start at 0 in this class, so the index is passed on unshifted, while swap data
     * is offset by the superclass field count.
     */
    private Object readFieldValue(int i, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, 0 + i, txn);
    }

    private void writeFieldValue(Object v, int i, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, 0 + i, v, txn);
    }

    private Object readSwapValue(int i, Transaction txn) {
        return txn.readSwapData(this, i + super._ln_getFieldCount());
    }

    private void writeSwapValue(Object d, int i, Transaction txn) {
        txn.writeSwapData(this, i + super._ln_getFieldCount(), (Data)d);
    }

    public StatisticModelsState(LogConstructorElement le) {
        super(le);
    }

    public StatisticModelsState(InstanceConstructorElement le) {
        super(le);
    }
}
