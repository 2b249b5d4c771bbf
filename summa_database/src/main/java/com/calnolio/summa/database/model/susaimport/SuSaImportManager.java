/*
 * Keeps the root folder of the import tree as one persistent field and reaches every import by
 * walking the folders below that root. The field is read and written through the current
 * transaction's change manager, so each access sees that transaction's view. Imports are attached
 * by setting their parent folder, not by storing them here, so contains and getAllSuSaImports find
 * whatever sits in the tree at the time of the call. exportXML writes the root under the element
 * name "ImportsRoot" and importXML restores it from the same name, but only while the model is not
 * yet initialized.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderElementIteratorTree;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class SuSaImportManager extends DefaultIdentifiable implements DefaultObjectGraphMember {

    static String formatVersion = "1.0";
    /**
     * Returned by getWriteAccessPermissions for every instance; Set.of makes it immutable, so
     * callers cannot change it.
     */
    private static Set<Permission> writePermissions = Set.of(SummaPermissions.ImportPermissions.EDIT_IMPORT);
    /**
     * Local field indices; getField and setField add 3 to skip the superclass fields, so
     * rootFieldIndex 0 is absolute field 3, the existingImportsRoot slot.
     */
    private static int rootFieldIndex = 0, spareFieldIndex = 1;

    public SuSaImportManager(long objectID) {
        super(objectID, Name.valueOf("SuSaImportManager"));
    }

    /**
     * Reads the root folder as the current transaction sees it, through the change manager rather
     * than the plain field.
     */
    public ImportFolder getExistingImportsRoot() {
        Transaction xact = Transaction.current();
        return (ImportFolder) getField(rootFieldIndex, xact);
    }

    /**
     * @param ssi the import to look for
     * @return true if the SuSaImportManager contains the given SuSaImport or false if it doesn't.
     */
    public boolean contains(SuSaImport ssi) {
        Transaction xact = Transaction.current();
        // Visits the whole folder tree below the root, so imports in nested folders are found as
        // well.
        Iterator<FolderElement> iterator = IteratorUtil.getTreeIterator(
                new FolderElementIteratorTree((ImportFolder) getField(rootFieldIndex, xact)));
        while (iterator.hasNext()) {
            // Compares by ssi.equals, so a null ssi throws a NullPointerException instead of
            // returning false.
            if (ssi.equals(iterator.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a SuSaImport under the given import folder.
     */
    public void addSuSaImport(SuSaImport toBeAdded, ImportFolder parent) {
        // The manager keeps no list of its own, so the import becomes visible to contains and
        // getAllSuSaImports only if parent lies in the tree below the root.
        toBeAdded.setParent(parent);
    }

    public void exportXML(XMLFileWriter writer) {
        writer.setVersionID("1.0");
        // The element name "ImportsRoot" must match the name importXML looks up, or a round trip
        // loses the tree.
        writer.getLNRootElement().addChild(getExistingImportsRoot().getLNXMLElement("ImportsRoot"));
    }

    public void importXML(XMLFileReader reader) {
        this.restoreImportsRoot(reader.getRootLNElement().getChild("ImportsRoot"));
    }

    public Iterator<SuSaImport> getAllSuSaImports() {
        Transaction xact = Transaction.current();
        // The cast through Iterator<?> is needed because Java will not cast the tree iterator's
        // generic type to Iterator<FolderElement> in one step.
        return new IteratorUtil.TypeFilterIterator<SuSaImport, FolderElement>((Iterator<FolderElement>) (Iterator<?>) IteratorUtil.getTreeIterator(
                new FolderElementIteratorTree((ImportFolder) getField(rootFieldIndex, xact)))) {
            @Override
            public SuSaImport filter(FolderElement element) {
                // Returns null for anything that is not a SuSaImport, such as an ImportFolder, so
                // folders are not handed out as imports.
                return (element instanceof SuSaImport) ? (SuSaImport) element : null;
            }
        };
    }

    void setExistingImportsRoot(ImportFolder parent) {
        Transaction xact = Transaction.current();
        setField(parent, rootFieldIndex, xact);
    }

    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> blocks) {
    }

    private ImportFolder restoreImportsRoot(LNElement xml) {
        Transaction xact = Transaction.current();
        // Restoring replaces the whole tree root, which this method allows only during database
        // import while the model is not initialized.
        if (ModelRoot.isModelInitialized()) {
            throw new IllegalStateException("snh: only allowed on database-import!");
        }
        setField(new ImportFolder(xml), rootFieldIndex, xact);
        ((ImportFolder) getField(rootFieldIndex, xact))
                .forceName(((ImportFolder) getField(rootFieldIndex, xact)).getNameData());
        return (ImportFolder) getField(rootFieldIndex, xact);
    }

    @NotNull
    @Override
    public Set<Permission> getWriteAccessPermissions() {
        return writePermissions;
    }

    private ImportFolder existingImportsRoot;

    @Override
    public Object _ln_getFieldValue(int fieldIdx) {
        // Indices 0 to 2 go to the superclass; this class adds one field, so fieldIdx 3 gives 3 -
        // 3 = 0, which selects existingImportsRoot, and any higher index throws.
        if (fieldIdx < 3) {
            return super._ln_getFieldValue(fieldIdx);
        }
        switch (fieldIdx - 3) {
            case 0:
                return existingImportsRoot;
        }
        throw new IllegalStateException("wrong index: " + fieldIdx);
    }

    @Override
    public void _ln_setFieldValue(int fieldIdx, Object value) {
        if (fieldIdx < 3) {
            super._ln_setFieldValue(fieldIdx, value);
            return;
        }
        switch (fieldIdx - 3) {
            case 0:
                existingImportsRoot = ((ImportFolder) value);
                return;
        }
        throw new IllegalStateException("wrong index: " + fieldIdx);
    }

    @Override
    public int _ln_getFieldCount() {
        // Three superclass fields plus existingImportsRoot.
        return 4;
    }

    @Override
    public String _ln_getFieldName(int fieldIdx) {
        if (fieldIdx < 3) {
            return super._ln_getFieldName(fieldIdx);
        }
        switch (fieldIdx - 3) {
            case 0:
                return "existingImportsRoot";
        }
        throw new IllegalStateException("wrong index: " + fieldIdx);
    }

    @Override
    public boolean _ln_isSwappedField(int fieldIdx) {
        if (fieldIdx < 3) {
            return super._ln_isSwappedField(fieldIdx);
        }
        switch (fieldIdx - 3) {
            case 0:
                // The single added field is not swapped, so it is held in the object rather than
                // going through the swap helpers below.
                return false;
        }
        throw new IllegalStateException("wrong index: " + fieldIdx);
    }

    private Object getField(int fieldIdx, Transaction xact) {
        // Adds the same offset of 3 that the _ln_ accessors subtract, so local index 0 reaches
        // existingImportsRoot.
        return _ln_getChangeManager(xact).getFieldValue(this, fieldIdx + 3, xact);
    }

    private void setField(Object value, int fieldIdx, Transaction xact) {
        _ln_getChangeManager(xact).setFieldValue(this, fieldIdx + 3, value, xact);
    }

    private Object readSwappedField(int fieldIdx, Transaction xact) {
        // Offsets by the superclass field count when addressing swap data through the transaction.
        return xact.readSwapData(this, fieldIdx + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object value, int fieldIdx, Transaction xact) {
        xact.writeSwapData(this, fieldIdx + super._ln_getFieldCount(), (Data) value);
    }

    /** framework use only */
    public SuSaImportManager(LogConstructorElement constructorElement) {
        // Rebuilds the instance from a log record instead of taking a new object id.
        super(constructorElement);
    }

    /** framework use only */
    public SuSaImportManager(InstanceConstructorElement constructorElement) {
        super(constructorElement);
    }

}
