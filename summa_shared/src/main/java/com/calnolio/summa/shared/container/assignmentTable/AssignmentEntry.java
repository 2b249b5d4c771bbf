/*
 * Contract for one table row: a source string used as the lookup key, an untyped mutable target,
 * and a clone hook used when categories are copied.
 */
package com.calnolio.summa.shared.container.assignmentTable;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public interface AssignmentEntry extends Serializable {
    String getSource();
    Object getTarget();
    void setTarget(@Nullable Object target);

    AssignmentEntry createClone();
}
