/*
 * A persistent wrapper that presents one journal root folder as a posting-directory REST resource,
 * a child of the posting directories manager. Identity, skin, names and deletion are delegated to
 * the wrapped folder. `read` exposes the journal's time level and financial area together with the
 * folder as the root. Structure access combines a global permission with value access on the
 * journal's financial area and time level. The `_ln_` methods give the persistence layer
 * index-based access to the single persisted field at index 0.
 */
package com.calnolio.summa.database.model.businessevent.rql;

import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.businessevent.rql._message._PostingDirectoryRQLWrapper;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.Data;
import ln.base_data.other.Skin;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_data.uri.URI;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;
import calnolio.api.rest.Skinnable;

import org.jetbrains.annotations.NotNull;

public class PostingDirectoryRQLWrapper extends DefaultPersistentObject implements
        JournalFolderProvider,
        RQLPostingDirectoryNode,
        Resource,
        Skinnable,
        DefaultObjectGraphMember {
    /**
     * This is the only persisted field, index 0 in every `_ln_` accessor. It is not final because
     * `_ln_setFieldValue` can replace it.
     */
    private JournalFolder delegateJournalRootFolder;
    private static int fieldIndexOffset = 0;
    private static int declaredFieldCount = 1;

    /**
     * There is no null check, yet every delegating method below dereferences this folder.
     */
    public PostingDirectoryRQLWrapper(JournalFolder journalFolder) {
        this.delegateJournalRootFolder = journalFolder;
    }


    @Override
    @NotNull
    public JournalFolder getCastedInstance() {
        return delegateJournalRootFolder;
    }

    @Override
    public Resource getParentResource() {
        // The parent is the posting directories manager held by `SummaRoot`, which places these
        // wrappers beneath it in the resource tree.
        return SummaRoot.current().getPostingDirectoriesRestManager();
    }

    @Override
    public URIPathSegment getPathSegment() {
        // The segment is the folder's encoded domain ID. The manager's `getChild` reads segments
        // back with the matching `decode` call.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(delegateJournalRootFolder.getDomainID()));
    }

    @Override
    public boolean hasStructureReadAccess() {
        // The checks short-circuit: without the `SHOW_JOURNAL` permission the journal is never
        // touched, and each later check runs only if the earlier ones passed.
        if (!com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.BookingPermissions.SHOW_JOURNAL)) {
            return false;
        }

        Journal journal = getCastedInstance().getJournal();
        FinancialArea financialArea = journal.getFinancialArea();
        if (!financialArea.hasValueReadAccess()) {
            return false;
        }

        TimeLevel timeLevel = journal.getTimeLevel();
        if (!timeLevel.hasValueReadAccess()) {
            return false;
        }

        return true;
    }

    @Override
    public boolean hasStructureWriteAccess() {
        // Write access needs the create/modify/delete permission plus value write access on both
        // the financial area and the time level. Read access is not checked here.
        if (!com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.BookingPermissions.CREATE_MODIFY_DELETE_B_ES)) {
            return false;
        }

        Journal journal = getCastedInstance().getJournal();
        FinancialArea financialArea = journal.getFinancialArea();
        if (!financialArea.hasValueWriteAccess()) {
            return false;
        }

        TimeLevel timeLevel = journal.getTimeLevel();
        if (!timeLevel.hasValueWriteAccess()) {
            return false;
        }

        return true;
    }

    @calnolio.api.rest.annotations.Read
    public void read(_PostingDirectoryRQLWrapper.Read read) {
        Journal journal = delegateJournalRootFolder.getJournal();
        read.setDataLevel(journal.getTimeLevel());
        read.setAccountingAreaOrConsolidationArea(journal.getFinancialArea());
        read.setRoot(delegateJournalRootFolder);
    }

    @Override
    public URI getIdentifier() {
        return delegateJournalRootFolder.getIdentifier();
    }

    @Override
    public void delete() {
        // The interface's default `delete` runs first, and only then is the wrapped folder itself
        // deleted.
        RQLPostingDirectoryNode.super.delete();

        delegateJournalRootFolder.delete();
    }

    @Override
    public Skin getSkin() {
        return delegateJournalRootFolder.getSkin();
    }

    @Override
    public Name getName_2() {
        return delegateJournalRootFolder.getName_2();
    }

    @Override
    public NameData.NameDataType getNameDataType() {
        return delegateJournalRootFolder.getNameDataType();
    }

    // Index-based field access used by the persistence layer.
    public Object _ln_getFieldValue(int i) {
        // Index 0 is the only valid index, matching `_ln_getFieldName`, `_ln_isSwappedField` and
        // the count of 1. Any other index throws `IllegalStateException`.
        switch (i) {
            case 0:
                return this.delegateJournalRootFolder;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    public void _ln_setFieldValue(int i, Object o) {
        switch (i) {
            case 0:
                // A value that is not a `JournalFolder` fails the cast with `ClassCastException`.
                this.delegateJournalRootFolder = (JournalFolder) o;
                return;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // This count must stay equal to the number of cases handled by the index switches.
        return 1;
    }

    public String _ln_getFieldName(int i) {
        switch (i) {
            case 0:
                return "delegateJournalRootFolder";
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    public boolean _ln_isSwappedField(int i) {
        switch (i) {
            case 0:
                // The folder field is reported as not swapped.
                return false;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    private Object getTransactionalFieldValue(int i, Transaction transaction) {
        // Field access here goes through the change manager of the given transaction, using the
        // index unshifted.
        return _ln_getChangeManager(transaction).getFieldValue(this, i + 0, transaction);
    }

    private void setTransactionalFieldValue(Object o, int i, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, i + 0, o, transaction);
    }

    private Object readSwappedFieldValue(int i, Transaction transaction) {
        // Swap slots are shifted past the superclass's fields. For example, if the superclass
        // reports 3 fields, field 0 here uses swap slot 3.
        return transaction.readSwapData(this, i + super._ln_getFieldCount());
    }

    private void writeSwappedFieldValue(Object o, int i, Transaction transaction) {
        transaction.writeSwapData(this, i + super._ln_getFieldCount(), (Data) o);
    }

    /**
     * Delegates entirely to the superclass; the folder field is not set in this constructor.
     */
    public PostingDirectoryRQLWrapper(LogConstructorElement element) {
        super(element);
    }

    /**
     * Same as the log constructor, but built from an instance constructor element.
     */
    public PostingDirectoryRQLWrapper(InstanceConstructorElement element) {
        super(element);
    }
}
