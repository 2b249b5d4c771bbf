/*
 * Assignment entry whose target is an optional UUID parsed from a string; the copy constructor
 * backs createClone.
 */
package com.calnolio.summa.shared.container.assignmentTable;

import ln.base_data.other.UUID;
import ln.base_util.StringUtil;

public class DOMAssignment implements AssignmentEntry {

    private String source;
    private UUID target;

    protected DOMAssignment(DOMAssignment copy){
        this.source = copy.source;
        this.target = copy.target;
    }

    public DOMAssignment(String source, String target) {
        this.source = source;
        // An empty target string leaves the target null, so the entry counts as unassigned.
        if (!StringUtil.isEmpty(target)) {
            this.target = UUID.fromString(target);
        }
    }

    public DOMAssignment(String source) {
        this.source = source;
    }

    public UUID getTarget(){
        return target;
    }

    @Override
    public void setTarget(Object target) {
        // Accepts null; any non-null value that is not a UUID throws ClassCastException.
        this.target = (UUID)target;
    }

    public String getSource(){
        return source;
    }

    @Override
    public AssignmentEntry createClone() {
        return new DOMAssignment(this);
    }
}
