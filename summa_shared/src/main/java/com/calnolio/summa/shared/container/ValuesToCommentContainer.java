/*
 * Immutable pair of a master value and an optional comparative value, where null means no
 * comparative value.
 */
package com.calnolio.summa.shared.container;

import java.io.Serializable;

/**
 *
 * The ValuesToCommentContainer container is immutable
 *
 */
public final class ValuesToCommentContainer implements Serializable {

    private final long masterValue;
    private final Long comparativeValue;

    public ValuesToCommentContainer(long valueAsIsToComment, Long comparativeValue) {
        this.masterValue = valueAsIsToComment;
        this.comparativeValue = comparativeValue;
    }

    public Long getComparativeValue() {
        return comparativeValue;
    }

    /**
     * The primitive field is boxed on return, so this getter never returns null.
     */
    public Long getMasterValue() {
        return masterValue;
    }

}
