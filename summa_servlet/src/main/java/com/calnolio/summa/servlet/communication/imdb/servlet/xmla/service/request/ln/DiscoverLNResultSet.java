/*
 * Adapts an iterator to the JDBCResultSet interface for discover requests. next() walks the
 * iterator until an entry passes every restriction handler and then isPermitted, and keeps that
 * entry as the current row. fillDataRow hands the current row to the subclass's doFillDataRow.
 * Rejected entries are skipped without any trace. The column metadata is taken as given and is not
 * checked against what doFillDataRow writes. EmptyResultSet is a variant that never yields a row.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln;

import com.calnolio.lisa.connections.jdbc.JDBCResultSet;
import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions.RestrictionHandler;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import ln.base_util.IteratorUtil;

public abstract class DiscoverLNResultSet<T> implements JDBCResultSet {
    private final Iterator<? extends T> rows;

    private final DataRowMetaData metaData;

    /**
     * Null until next() first returns true; fillDataRow depends on this.
     */
    private T current;

    private Collection<RestrictionHandler<T>> restrictions;

    /**
     * Creates a result set over the entries of the given iterator that pass the given restrictions.
     */
    protected DiscoverLNResultSet(Iterator<? extends T> it, DataRowMetaData columnData, Collection<RestrictionHandler<T>> restrictions) {
        this.rows = it;
        this.restrictions = restrictions;
        this.metaData = columnData;
    }

    @Override
    public final boolean next() throws SQLException, UserAbortedException {
        boolean isAllowed;
        // Rejected entries are consumed in the same call, so with entries A, B, C where B is
        // rejected, next() returns A, then C, then false.
        while (this.rows.hasNext()) {
            T oid = this.rows.next();
            isAllowed = passesRestrictions(oid);
            if (isAllowed) {
                current = oid;
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing; the iterator is neither closed nor released.
     */
    public void close() throws SQLException {
    }

    @Override
    public final DataRowMetaData getDataRowMetaData() {
        return metaData;
    }

    @Override
    public final void fillDataRow(MutableInputDataRow row) throws SQLException {
        // Guards calls made before any successful next(), when no row has been selected.
        if (current == null) { throw new SQLException("empty resultSet row, call next() first!"); }
        doFillDataRow(row, current);
    }

    protected abstract void doFillDataRow(MutableInputDataRow row, T obj);


    private boolean passesRestrictions(T entitiy) {
        // Handlers run in collection order, and the first rejection returns at once, so
        // isPermitted is reached only when all handlers accept the entry.
        for (RestrictionHandler<T> restriction : this.restrictions) {
            if (!restriction.isAllowed(entitiy)) { return false; }
        }
        return isPermitted(entitiy);
    }

    protected abstract boolean isPermitted(T obj);

    /**
     * The empty iterator makes next() always return false, so current stays null and fillDataRow
     * throws SQLException before doFillDataRow could run.
     */
    static final class EmptyResultSet<T> extends DiscoverLNResultSet<T> {
        EmptyResultSet(DataRowMetaData columnData) {
            super(IteratorUtil.<T> getEmptyIterator(), columnData, Collections.<RestrictionHandler<T>> emptyList());
        }
        
        @Override
        protected void doFillDataRow(MutableInputDataRow row, T obj) {
            throw new IllegalStateException("snh: doFillData called for empty iterator!");
        }

        @Override
        protected boolean isPermitted(T obj) {
            return false;
        }
    }
}
