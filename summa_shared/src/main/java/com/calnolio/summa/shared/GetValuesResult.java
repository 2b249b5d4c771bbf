/*
 * Carries a list of value arrays together with a revision ID, both set through setters after
 * construction; setValues must be called before getValue or toString, which use the list directly.
 */
package com.calnolio.summa.shared;

import java.io.Serializable;
import java.util.List;

public class GetValuesResult implements Serializable {

    private long revisionID;
    private List<ValueArray> values;

    public void setRevisionID(long revisionID) {
        this.revisionID = revisionID;
    }

    public void setValues(List<ValueArray> values) {
        this.values = values;
    }

    public long getRevisionID() {
        return revisionID;
    }

    public List<ValueArray> getValues() {
        return values;
    }

    public ValueArray getValue(int index) {
        return values.get(index);
    }

    @Override
    public String toString() {
        return "ResultSet with " + values.size() + " values";
    }
}
