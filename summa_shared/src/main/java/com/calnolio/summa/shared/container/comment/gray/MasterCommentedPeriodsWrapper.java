package com.calnolio.summa.shared.container.comment.gray;

import com.calnolio.lisa.time.Period;

import java.util.HashSet;
import java.util.Set;

/**
 * Set of commented periods. A period already present is not added twice, and the getter returns
 * the live set, so callers' changes affect this wrapper.
 */
public final class MasterCommentedPeriodsWrapper {

    private final Set<Period> commentedPeriods = new HashSet<Period>();

    public void addCommentedPeriod(Period commentedPeriod) {
        commentedPeriods.add(commentedPeriod);
    }

    public Set<Period> getCommentedPeriods() {
        return commentedPeriods;
    }
}
