/*
 * Keeps a persistent map from each financial position to the financial position model that applies
 * to it, so a lookup is a single map get. The package-private putPositionModel fills a position
 * and, recursively, its financial-position descendants, while removePositionModel drops a single
 * entry. The object is an identifiable with a fixed ID and name, returns no write permissions and
 * adds no kill-rejecting reasons. The _ln_ methods place its one field after the superclass's
 * three.
 */
package com.calnolio.summa.database.model.financial;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.summa.database.model.position.Position;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

public class FinancialPositionsPositionModelCache extends DefaultIdentifiable implements DefaultObjectGraphMember {

    private PersistentMap<FinancialPosition, FinancialPositionModel> positionModelMap;

    /**
     * Creates an instance of this class.
     */
    public FinancialPositionsPositionModelCache() {
        // Passes a fixed ID and name to the identifiable superclass.
        super(-5233, Name.valueOf("FinancialPositionsPositionModelCache"));
        this.positionModelMap = new PersistentHashMap<FinancialPosition, FinancialPositionModel>();
    }

    /**
     * Returns null for a position that was never put or that has been removed.
     */
    public FinancialPositionModel getFinancialPositionModel(FinancialPosition position) {
        return this.positionModelMap.get(position);
    }

    /**
     * Removes only this position's entry, not its children's; with assertions enabled, an entry
     * must have existed.
     */
    void removePositionModel(FinancialPosition position) {
        FinancialPositionModel resultModel = this.positionModelMap.remove(position);
        assert resultModel != null : "Position model must not be null";
    }

    @Override
    @NotNull
    public Set<Permission> getWriteAccessPermissions() {
        return Collections.emptySet();
    }

    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> list) {
    }

    /**
     * A null model makes each position take the entry its parent has at that moment. For example,
     * if parent P maps to M, putPositionModel(C, null) maps C to M and then grandchild G to C's
     * new entry M. If the parent has no entry, null is stored. A non-null model N goes to C and to
     * every FinancialPosition below it. Children of other types are skipped, together with their
     * subtrees.
     */
    void putPositionModel(FinancialPosition position, FinancialPositionModel model) {
        this.positionModelMap.put(position, model != null ? model : this.positionModelMap.get(position.getParentPosition()));
        for (Position child : position.getChildren()) {
            if (child instanceof FinancialPosition) {
                putPositionModel((FinancialPosition) child, model);
            }
        }
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        // Indexes 0 to 2 belong to the superclass, and index 3 is positionModelMap, matching the
        // count of 4 below.
        if (index < 3) { return super._ln_getFieldValue(index); }
        switch(index - 3) {
            case 0: return positionModelMap;
            default: throw new IllegalStateException("wrong index: "+index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 3) { super._ln_setFieldValue(index, value); return; }
        switch(index - 3) {
            case 0: this.positionModelMap = (PersistentMap<FinancialPosition, FinancialPositionModel>) value; break;
            default: throw new IllegalStateException("wrong index: "+index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 4;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 3) { return super._ln_getFieldName(index); }
        switch(index - 3) {
            case 0: return "positionFinancialPositionModelMap";
            default: throw new IllegalStateException("wrong index: "+index);
        }
    }
    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 3) { return super._ln_isSwappedField(index); }
        switch(index - 3) {
            case 0: return false;              default: throw new IllegalStateException("wrong index: "+index);
        }
    }
    /**
     * Change-manager indexes are offset by 3 here, while swap slots use the count the superclass
     * reports.
     */
    private Object getFieldValueInTransaction(int index, final Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, index + 3, txn);
    }
    private void setFieldValueInTransaction(Object value, int index, final Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 3, value, txn);
    }
    private Object readSwapField(int index, final Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }
    private void writeSwapField(Object value, int index, final Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }
    /**
     * <b>Please note that this is a constructor only to be used by the imdb log facility.</b><br/>
     * Do not call normally!
     */
    public FinancialPositionsPositionModelCache (final LogConstructorElement logElement) {
        super(logElement);
    }

    /**
     * <b>Please note that this is a constructor for persisting an object snapshot version.</b><br/>
     * Do not call normally!
     */
    public FinancialPositionsPositionModelCache (final InstanceConstructorElement element) {
        super(element);
    }
}
