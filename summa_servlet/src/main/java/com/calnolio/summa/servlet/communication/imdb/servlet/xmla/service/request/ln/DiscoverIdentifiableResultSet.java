/*
 * Base result set for Identifiable objects that writes the object ID at column 0 and the name at
 * column 1. Subclasses call super.doFillDataRow and then fill from index 2 onward, and they must
 * still supply isPermitted.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions.RestrictionHandler;

import java.util.Collection;
import java.util.Iterator;

public abstract class DiscoverIdentifiableResultSet<T extends Identifiable> extends DiscoverLNResultSet<T> {
    protected DiscoverIdentifiableResultSet(Iterator<T> oids, DataRowMetaData columnData, Collection<RestrictionHandler<T>> restrictions) {
        super(oids, columnData, restrictions);
    }
    
    @Override
    protected void doFillDataRow(MutableInputDataRow row, T obj) {
        row.set(0, obj.getObjectID());
        row.set(1, obj.getNameAsString());
    }
}
