/*
 * DOM assignment that also carries an optional fixed partner UUID, which the copy constructor and
 * createClone keep.
 */
package com.calnolio.summa.shared.container.assignmentTable;

import ln.base_data.other.UUID;

import org.jetbrains.annotations.Nullable;

public class FieldAssignment extends DOMAssignment {


    @Nullable
    private UUID fixedPartnerAssignment;

    public FieldAssignment(String source, @Nullable String target, @Nullable UUID fixedPartnerAssignment) {
        super(source, target);
        this.fixedPartnerAssignment = fixedPartnerAssignment;
    }

    /**
     * Leaves both the target and the fixed partner assignment null.
     */
    public FieldAssignment(String source) {
        super(source);
    }

    public FieldAssignment(FieldAssignment copy){
        super(copy);
        fixedPartnerAssignment = copy.fixedPartnerAssignment;
    }

    @Nullable
    public UUID getFixedPartnerAssignment() {
        return fixedPartnerAssignment;
    }

    public void setFixedPartnerAssignment(@Nullable UUID fixedPartnerAssignment) {
        this.fixedPartnerAssignment = fixedPartnerAssignment;
    }

    @Override
    public AssignmentEntry createClone() {
        return new FieldAssignment(this);
    }
}
