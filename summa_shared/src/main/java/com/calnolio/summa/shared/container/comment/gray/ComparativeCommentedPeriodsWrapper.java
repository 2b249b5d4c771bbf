/*
 * Collects two independent sets of Period values, one for the master side and one for the
 * comparative side. Each set keeps one entry per distinct Period, judged by Period's equals and
 * hashCode.
 */
package com.calnolio.summa.shared.container.comment.gray;

import com.calnolio.lisa.time.Period;

import java.util.HashSet;
import java.util.Set;

public final class ComparativeCommentedPeriodsWrapper {

    private final Set<Period> masterCommentedPeriods = new HashSet<Period>();

    private final Set<Period> comparativeCommentedPeriods = new HashSet<Period>();

    public void addMasterCommentedPeriod(Period masterCommentedPeriod) {
        masterCommentedPeriods.add(masterCommentedPeriod);
    }

    public void addComparativeCommentedPeriod(Period comparativeCommentedPeriod) {
        comparativeCommentedPeriods.add(comparativeCommentedPeriod);
    }

    /**
     * Both getters return the live sets, so changes made by callers show up in the wrapper.
     */
    public Set<Period> getMasterCommentedPeriods() {
        return masterCommentedPeriods;
    }

    public Set<Period> getComparativeCommentedPeriods() {
        return comparativeCommentedPeriods;
    }
}
