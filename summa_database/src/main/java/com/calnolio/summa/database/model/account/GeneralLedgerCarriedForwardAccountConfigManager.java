/*
 * Keeps a persistent map from a general-ledger carried-forward account to the list of rest-forward
 * accounts registered for it. Every read and write goes through the transaction's change manager
 * with the current Transaction, never through the Java field directly. The relative field index 0
 * is shifted by three because the superclass owns indexes 0 to 2. Registering appends to an
 * account's list and creates the list on first use. Deregistering removes one entry and drops the
 * key once its list is empty, so a key is present only while at least one rest-forward account is
 * registered. The _ln_ methods expose this single map field to the persistence layer under a
 * stored name.
 */
package com.calnolio.summa.database.model.account;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.lisa.doc.html.MediaBlock;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

public class GeneralLedgerCarriedForwardAccountConfigManager extends DefaultIdentifiable implements DefaultObjectGraphMember {

    /**
     * This field is only filled and read by _ln_setFieldValue and _ln_getFieldValue at absolute
     * index 3. Business methods use getPersistentField with mapIndex instead.
     */
    private PersistentMap<BookableAccount, PersistentList<BookableAccount>> carriedForwardAccountMap;

    public GeneralLedgerCarriedForwardAccountConfigManager(long objectID) {
        super(objectID, Name.valueOf("GeneralLedgerCarriedForwardAccountConfigManager"));

        // The empty map is installed in the current transaction so that later register and lookup
        // calls find a map to work on.
        Transaction tx = Transaction.current();
        // initialize the persistent account map
        setPersistentField(new PersistentHashMap<>(), mapIndex, tx);
    }

    public void registerGeneralLedgerCarriedForwardAccount(BookableAccount carriedForwardAccount, BookableAccount restForwardAccount) {
        Transaction tx = Transaction.current();
        // For a known key the account is appended without checking for duplicates. Registering (A,
        // R1) twice leaves A mapped to [R1, R1].
        if (((PersistentMap<BookableAccount, PersistentList<BookableAccount>>) getPersistentField(mapIndex, tx)).containsKey(carriedForwardAccount)) {
            ((PersistentMap<BookableAccount, PersistentList<BookableAccount>>) getPersistentField(mapIndex, tx))
                    .get(carriedForwardAccount).add(restForwardAccount);
        } else {
            // The first registration for a key creates a one-element list and stores it under that
            // key.
            PersistentList<BookableAccount> list = new PersistentArrayList<>();
            list.add(restForwardAccount);
            ((PersistentMap<BookableAccount, PersistentList<BookableAccount>>) getPersistentField(mapIndex, tx)).put(carriedForwardAccount, list);
        }
    }

    public List<BookableAccount> getSubLedgerAccountsOrNullFor(BookableAccount carriedForwardAccount) {
        Transaction tx = Transaction.current();
        List<BookableAccount> accounts = (List<BookableAccount>) ((PersistentMap<BookableAccount, PersistentList<BookableAccount>>) getPersistentField(
                mapIndex, tx)).get(carriedForwardAccount);
        // Returns null when nothing is registered. Otherwise it returns an unmodifiable view, so
        // later registrations show through it, but callers cannot change the list.
        return accounts == null ? null : Collections.unmodifiableList(accounts);
    }

    public boolean isGeneralLedgerCarriedForwardAccount(BookableAccount bookableAccount) {
        Transaction transaction = Transaction.current();
        // This is true only while at least one rest-forward account is registered, because
        // deregistration removes keys whose lists become empty.
        return ((PersistentMap<BookableAccount, PersistentList<BookableAccount>>) getPersistentField(mapIndex, transaction)).containsKey(bookableAccount);
    }

    public void deregisterGeneralLedgerCarriedForwardAccount(BookableAccount carriedForwardAccount, BookableAccount restForwardAccount) {
        Transaction tx = Transaction.current();
        // Deregistering under a key that was never registered, or whose list was already emptied,
        // fails with IllegalStateException.
        if (!((PersistentMap<BookableAccount, PersistentList<BookableAccount>>) getPersistentField(mapIndex, tx)).containsKey(carriedForwardAccount)) {
            throw new IllegalStateException("snh: generalLedgerAccount unknown!!!!!");
        }
        List<BookableAccount> accounts = (List<BookableAccount>) ((PersistentMap<BookableAccount, PersistentList<BookableAccount>>) getPersistentField(
                mapIndex, tx)).get(carriedForwardAccount);
        // List.remove(Object) drops only the first matching entry and does nothing if the account
        // is absent. For example, A→[R1, R2] minus R1 gives [R2], and then minus R2 removes A
        // entirely.
        accounts.remove(restForwardAccount);
        if (accounts.isEmpty()) {
            ((PersistentMap<BookableAccount, PersistentList<BookableAccount>>) getPersistentField(mapIndex, tx)).remove(carriedForwardAccount);
        }
    }

    @NotNull
    @Override
    public Set<Permission> getWriteAccessPermissions() {
        // No permissions are required to write this object.
        return Collections.emptySet();
    }

    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> list) {

    }

    @Override
    public Object _ln_getFieldValue(int index) {
        // Indexes 0 to 2 belong to the superclass. Index 3 is this class's only field, and any
        // larger index throws.
        if (index < 3) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 3) {
            case 0:
                return this.carriedForwardAccountMap;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Relative index of the map; getPersistentField and setPersistentField add 3 to it.
     */
    private static int mapIndex = 0;

    private static int spareIndex = 1;

    @Override
    public void _ln_setFieldValue(int index, Object obj) {
        if (index < 3) {
            super._ln_setFieldValue(index, obj);
            return;
        }
        switch (index - 3) {
            case 0:
                this.carriedForwardAccountMap = (PersistentMap<BookableAccount, PersistentList<BookableAccount>>) obj;
                break;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // One own field on top of the three counted by the superclass, matching the index 3 used
        // by the accessors.
        return 1 + 3;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 3) {
            return super._ln_getFieldName(index);
        }
        switch (index - 3) {
            case 0:
                // The stored field name differs from the Java field name carriedForwardAccountMap.
                return "generalLedgerCarriedForwardAccountToSubLedgerAccountMap";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 3) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 3) {
            case 0:
                // The map is kept as a normal persistent field, not as swap data.
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object getPersistentField(int index, Transaction tx) {
        // Converts the relative index to the absolute one expected by the change manager; for
        // example, mapIndex 0 reads absolute index 3.
        return _ln_getChangeManager(tx).getFieldValue(this, index + 3, tx);
    }

    private void setPersistentField(Object value, int index, Transaction tx) {
        _ln_getChangeManager(tx).setFieldValue(this, index+ 3 , value, tx);
    }

    private Object getSwapField(int index, Transaction tx) {
        return tx.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void setSwapField(Object v, int index, Transaction tx) {
        tx.writeSwapData(this, index + super._ln_getFieldCount(), (Data<?>) v);
    }

    /**
     * Unlike the objectID constructor, this one and the InstanceConstructorElement one do not
     * install a new map. They only pass the element to the superclass.
     */
    public GeneralLedgerCarriedForwardAccountConfigManager(LogConstructorElement element) {
        super(element);
    }

    public GeneralLedgerCarriedForwardAccountConfigManager(InstanceConstructorElement element) {
        super(element);
    }

}
