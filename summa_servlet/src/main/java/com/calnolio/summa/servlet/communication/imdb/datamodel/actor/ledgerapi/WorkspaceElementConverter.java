/*
 * Turns a model object into a NamedRef carrying its oid, display name, icon and row format ID, and
 * builds oid-matching predicates used to drop refs from caches.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.ledgerapi;

import com.calnolio.document.attribute.Image;
import com.calnolio.fi_api.common.FolderRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.ledger.LedgerRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.database.model.workspace.WorkspaceElement;
import com.calnolio.summa.shared._internal.DocumentSugar;

import java.util.function.Predicate;

import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

public final class WorkspaceElementConverter {

    /**
     * Throws so this static holder cannot be instantiated, even reflectively.
     */
    private WorkspaceElementConverter() {
        throw new UnsupportedOperationException();
    }


    public static NamedRef convert(Identifiable idb) {
        long oid = idb.getObjectID();
        String displayString = DisplayDataFormatContextManager.toDisplayString(idb.getNameData());
        int styleRes = idb.getSkin().getRowFormat().getRowFormatID();

        // Workspace elements become LedgerRefs with their own symbol as icon; anything else
        // becomes a FolderRef using the skin's symbol.
        if (idb instanceof WorkspaceElement) {
            var wse = (WorkspaceElement) idb;
            Image imageRes = DocumentSugar.createIconSource(wse.getSymbol());
            return NamedRef.of(LedgerRef.of(oid), displayString, imageRes, styleRes);
        } else {
            Image imageRes = DocumentSugar.createIconSource(idb.getSkin().getSymbol());
            return NamedRef.of(FolderRef.of(oid), displayString, imageRes, styleRes);
        }
    }

    @NotNull
    static Predicate<NamedRef> oidPredicate(long searchedOid) {
        // Compares oids only, so refs differing in name or icon still match.
        return ref -> ref.oid() == searchedOid;
    }
}
