/*
 * Works out which value-dependent business events must be recomputed, and in what order, before a
 * revalidation. computeIterations starts from the changed events, each at its stored dependency
 * level. It then follows journals outward: for each journal it gathers Valid events fed by that
 * journal whose level is above the journal's lowest recorded level, and queues their journals in
 * turn. The caller then feeds levels to addLevel in order. addLevel keeps the levels strictly
 * rising and throws a CircleReferenceException when a level repeats. applyDependencyLevels finally
 * writes the levels back to the extent handler.
 */
package com.calnolio.summa.database.model.businessevent.listener;

import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.shared.container.businessevent.BusinessEventState;
import com.calnolio.summa.shared.container.businessevent.BusinessEventTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_util.IteratorUtil;

/**
 * Helper class for value dependent business event recalculation
 */
class ValueDependentBERevalidationHelper {
    /**
     * Supplies dependency levels, dependent events per source journal and event states, and
     * receives the final levels.
     */
    private final ValueDependentBEExtentHandler extentHandler;
    /**
     * Levels in the order addLevel accepted them; each level is greater than the one before.
     */
    private final List<IterationLevel> levels = new ArrayList<>();

    ValueDependentBERevalidationHelper(ValueDependentBEExtentHandler extentHandler) {
        this.extentHandler = extentHandler;
    }

    /**
     * Consumes the iterator. Events that depend on one another through their journals are added
     * even if they did not change.
     */
    Iteration computeIterations(Iterator<ValueDependentBE> changed) {
        Iteration iteration = new Iteration();
        while (changed.hasNext()) {
            ValueDependentBE beToCompute = changed.next();
            iteration.record(beToCompute, this.extentHandler.getDependencyLevel(beToCompute));
        }
        Set<Journal> computedJournals = new HashSet<>();
        // A copy is needed because getJournals returns an unmodifiable view and this set is
        // drained below.
        Set<Journal> nextToCompute = new HashSet(iteration.getJournals());
        while (!nextToCompute.isEmpty()) {
            Journal journalToCompute = nextToCompute.iterator().next();
            nextToCompute.remove(journalToCompute);
            // The journal is marked done before its dependents are read, so a dependent event in
            // the same journal does not queue it again.
            computedJournals.add(journalToCompute);
            // The lowest level recorded for any event of this journal. Only events above it are
            // followed.
            int computedIterationLevel = iteration.getLevelOf(journalToCompute);
            Iterator<ValueDependentBE> dependentBE = dependentEventsAbove(journalToCompute, computedIterationLevel);
            while (dependentBE.hasNext()) {
                ValueDependentBE businessEvent = dependentBE.next();
                iteration.record(businessEvent, this.extentHandler.getDependencyLevel(businessEvent));
                // A journal already computed is not expanded again, even if a later record lowered
                // its level.
                if (!computedJournals.contains(businessEvent.getJournal())) {
                    nextToCompute.add(businessEvent.getJournal());
                }
            }
        }
        return iteration;
    }

    /**
     * Lifts depLevel to one above the last accepted level. With a last level of 3, a depLevel of 2
     * becomes 4, while a depLevel of 5 stays 5.
     */
    void addLevel(int depLevel, Set<ValueDependentBE> currentIteration, int nextDepLevel) throws CircleReferenceException {
        if (!this.levels.isEmpty()) {
            depLevel = Math.max(depLevel, this.levels.get(this.levels.size() - 1).getLevel() + 1);
        }
        IterationLevel level = new IterationLevel(depLevel, currentIteration, nextDepLevel);
        // Equality ignores the lifted level and compares only nextDepLevel and the member set, so
        // the same events arriving again with the same next level count as a cycle.
        int existingIndex = this.levels.indexOf(level);
        if (existingIndex != -1) {
            // throwCircleReference always throws, so a repeated level is never added.
            throwCircleReference(existingIndex);
        }
        this.levels.add(level);
    }

    /**
     * An event present in several levels ends up with the level of the last one in the list.
     */
    void applyDependencyLevels() {
        for (IterationLevel lvl : this.levels) {
            for (ValueDependentBE entry : lvl) {
                this.extentHandler.setDependencyLevel(entry, lvl.getLevel());
            }
        }
    }

    /**
     * Gathers every event from the first repeated level to the newest one, keeping their order and
     * dropping duplicates, as tree nodes for the exception.
     */
    private void throwCircleReference(int startOfCycleIndex) throws CircleReferenceException {
        LinkedHashSet<BusinessEventTreeDataNode> cycleDueTo = new LinkedHashSet();
        for (int i = startOfCycleIndex; i < this.levels.size(); i++) {
            CollectionUtil.addAllToCollection(cycleDueTo, new IteratorUtil.UnwrapIterator<BusinessEventTreeDataNode, ValueDependentBE>(this.levels.get(i).iterator()) {
                @Override
                public BusinessEventTreeDataNode unwrap(ValueDependentBE valueDependentBE) {
                    return (BusinessEventTreeDataNode) valueDependentBE.createIdentifiableView();
                }
            });
        }
        throw asCircleReference(new CircleReferenceException(cycleDueTo));
    }

    /**
     * The filter is lazy, so levels and states are read from the extent handler only as the caller
     * iterates.
     */
    private Iterator<ValueDependentBE> dependentEventsAbove(Journal sourceJournal, final int currentLevel) {
        Iterator<ValueDependentBE> allDependent = this.extentHandler.getValueDependentBEsForSourceJournal(sourceJournal);
        Iterator<ValueDependentBE> filter = new IteratorUtil.FilterIterator<ValueDependentBE>(allDependent) {
            @Override
            public boolean accept(ValueDependentBE element) {
                return ValueDependentBERevalidationHelper.this.extentHandler.getDependencyLevel(element) > currentLevel && ValueDependentBERevalidationHelper.this.extentHandler.getState(element).getType() == BusinessEventState.Type.Valid;
            }
        };
        return filter;
    }

    private static CircleReferenceException asCircleReference(CircleReferenceException e) {
        return e;
    }

    /**
     * Changed and affected events grouped by dependency level, plus the lowest level seen for each
     * journal.
     */
    static class Iteration {
        private final Map<Integer, Set<ValueDependentBE>> entriesByLevel = new HashMap<>();
        private final Map<Journal, Integer> levelByJournal = new HashMap<>();

        Set<Journal> getJournals() {
            return Collections.unmodifiableSet(this.levelByJournal.keySet());
        }

        /**
         * Returns a sorted copy, lowest level first.
         */
        List<Integer> getLevels() {
            ArrayList<Integer> result = new ArrayList<>(this.entriesByLevel.keySet());
            Collections.sort(result);
            return result;
        }

        /**
         * Returns null for a level with no events; otherwise returns the live set.
         */
        Set<ValueDependentBE> getEventsAt(int level) {
            return this.entriesByLevel.get(level);
        }

        /**
         * Unboxing fails with a NullPointerException for a journal that was never recorded.
         */
        private int getLevelOf(Journal journal) {
            return this.levelByJournal.get(journal);
        }

        private void record(ValueDependentBE businessEvent, int level) {
            Set<ValueDependentBE> currentLevel = this.entriesByLevel.computeIfAbsent(level, integer -> new HashSet());
            // A repeat at the same level changes nothing. The same event at another level is kept
            // in both sets. For example, events of journal J recorded at 4 and then 2 leave J at
            // level 2.
            if (!currentLevel.add(businessEvent)) {
                return;
            }
            int currenControlLevel = this.levelByJournal.getOrDefault(businessEvent.getJournal(), Integer.MAX_VALUE);
            currenControlLevel = Math.min(currenControlLevel, level);
            this.levelByJournal.put(businessEvent.getJournal(), currenControlLevel);
        }
    }

    /**
     * One accepted level; position holds the caller's next level and, together with the members,
     * decides equality and hash.
     */
    private static final class IterationLevel implements Iterable<ValueDependentBE> {
        private final int position;
        private final int level;
        private final Set<ValueDependentBE> members;

        private IterationLevel(int level, Set<ValueDependentBE> members, int nextLevel) {
            this.level = level;
            this.members = members;
            this.position = nextLevel;
        }

        private int getLevel() {
            return this.level;
        }

        @Override
        public Iterator<ValueDependentBE> iterator() {
            return this.members.iterator();
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof IterationLevel)) {
                return false;
            }
            IterationLevel other2 = (IterationLevel) other;
            if (this.position != other2.position) {
                return false;
            }
            return this.members != null ? this.members.equals(other2.members) : other2.members == null;
        }

        public int hashCode() {
            int result = this.position;
            result = 31 * result + (this.members != null ? this.members.hashCode() : 0);
            return result;
        }
    }
}
