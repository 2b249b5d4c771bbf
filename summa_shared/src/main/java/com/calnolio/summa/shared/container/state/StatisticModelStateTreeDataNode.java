/*
 * State tree node for a monitored work area. It collects statistic value holder IDs in nested maps
 * keyed by assignment model ID, assignment type and view, and records has-more flags per statistic
 * and assignment type, and per value holder.
 */
package com.calnolio.summa.shared.container.state;

import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.shared.StateType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class StatisticModelStateTreeDataNode extends AbstractIdentifiableStateTreeDataNode {

    /**
     * Three map levels, assignment model ID, then assignment type, then view, each ending in a
     * list of value holder IDs in the order they were added.
     */
    private final WMap<Long, WMap<AssignmentType, WMap<IdentifiableView, WList<Long>>>> writableAssignments;
    private final WMap<Long, WMap<AssignmentType, Boolean>> valueHolderHasMore;
    private final WMap<Long, WMap<AssignmentType, WMap<Long, Boolean>>> transactionsHasMore;
    /**
     * Starts true and turns false once either has-more flag is set; nothing in this class sets it
     * back.
     */
    private boolean mapComplete;

    public StatisticModelStateTreeDataNode(IdentifiableView identifiableView, StateType stateType) {
        super(identifiableView, stateType);
        writableAssignments = WMap.of();
        valueHolderHasMore = WMap.of();
        transactionsHasMore = WMap.of();
        mapComplete = true;
    }

    @SuppressWarnings("unchecked")
    public RMap<Long, RMap<AssignmentType, RMap<IdentifiableView, RList<Long>>>> getReadableMap() {
        // The writable map is returned through a raw cast rather than copied, so callers see later
        // additions; the cast relies on the writable types being usable as the readable ones.
        return (RMap) writableAssignments;
    }

    @NotNull
    @Override
    public Data getTypeName() {
        return UIText.DE("Überwachter Arbeitsbereich:");
    }

    /**
     * Missing levels are created on demand. On an empty node, model 7, Missing, view A and holder
     * 42 give 7 to Missing to A to [42], and a second call with holder 43 appends to that same
     * list.
     */
    public void addAssignmentToWritable(final long assignmentmodelId, final AssignmentType key, final IdentifiableView view, final long statisticValueHolderId) {
        WMap<AssignmentType, WMap<IdentifiableView, WList<Long>>> wMap;
        if (writableAssignments.containsKey(assignmentmodelId)) {
            wMap = writableAssignments.get(assignmentmodelId);
        } else {
            wMap = WMap.of();
            writableAssignments.inject(assignmentmodelId, wMap);
        }


        WMap<IdentifiableView, WList<Long>> wMap1;
        if (wMap.containsKey(key)) {
            wMap1 = wMap.get(key);
        } else {
            wMap1 = WMap.of();
            wMap.inject(key, wMap1);
        }


        WList<Long> wList;
        if (wMap1.containsKey(view)) {
            wList = wMap1.get(view);
        } else {
            wList = WList.of();
            wMap1.inject(view, wList);
        }

        wList.inject(statisticValueHolderId);
    }

    /**
     * Returns false when either key is absent, so an unset flag and an unknown statistic look the
     * same.
     */
    public boolean getValueHolderHasMoreFlag(final Long statisticId, final AssignmentType key) {
        if (valueHolderHasMore.containsKey(statisticId)) {
            final WMap<AssignmentType, Boolean> hasMore = valueHolderHasMore.get(statisticId);
            if (hasMore.containsKey(key)) {
                return hasMore.get(key);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same lookup one level deeper, keyed also by value holder ID; any missing level yields false.
     */
    public boolean getTransactionsHasMoreFlag(final Long statisticId, final AssignmentType key, final Long vhId) {
        if (transactionsHasMore.containsKey(statisticId)) {
            final WMap<AssignmentType, WMap<Long, Boolean>> hasMore = transactionsHasMore.get(statisticId);
            if (hasMore.containsKey(key)) {
                final WMap<Long, Boolean> vhHasMore = hasMore.get(key);
                if (vhHasMore.containsKey(vhId)) {
                    return vhHasMore.get(vhId);
                }
            }
        }
        return false;
    }

    public void setValueHolderHasMore(final Long statisticId, final AssignmentType key) {
        WMap<AssignmentType, Boolean> wMap;
        if (valueHolderHasMore.containsKey(statisticId)) {
            wMap = valueHolderHasMore.get(statisticId);
        } else {
            wMap = WMap.of();
            valueHolderHasMore.inject(statisticId, wMap);
        }

        wMap.force(key, true);
        mapComplete = false;
    }

    /**
     * Builds the statistic and assignment type levels on demand, as the value holder variant does,
     * then marks one value holder ID.
     */
    public void setTransactionsHasMore(final Long statisticId, final AssignmentType key, final Long vhId) {
        WMap<AssignmentType, WMap<Long, Boolean>> wMap;
        if (transactionsHasMore.containsKey(statisticId)) {
            wMap = transactionsHasMore.get(statisticId);
        } else {
            wMap = WMap.of();
            transactionsHasMore.inject(statisticId, wMap);
        }

        WMap<Long, Boolean> wMap2;
        if (wMap.containsKey(key)) {
            wMap2 = wMap.get(key);
        } else {
            wMap2 = WMap.of();
            wMap.inject(key, wMap2);
        }

        wMap2.force(vhId, true);
        mapComplete = false;
    }

    public boolean isMapComplete() {
        return mapComplete;
    }

    public enum AssignmentType {
        Redundant,
        RedundantNegative,
        Missing,
        MissingNegative,
        Unnecessary,
        UnnecessaryNegative,
        InvertSign
    }

}
