/*
 * Turns database model objects into NamedRef values for the category API and builds NamedRef trees
 * from position hierarchies. convert chooses the kind of ref from the object's class, testing the
 * classes in a fixed order. It takes the name from the object and the icon and row format from its
 * skin, unless the matched type supplies its own. appendChildBranches walks a position's children
 * recursively and uses convert for every node.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.categoryapi;

import com.calnolio.base.collection.tree.WBranch;
import com.calnolio.document.attribute.Image;
import com.calnolio.fi_api.category.AccountRef;
import com.calnolio.fi_api.category.CalculatedCategoryRef;
import com.calnolio.fi_api.category.ItemRef;
import com.calnolio.fi_api.category.ReferencedCategoryRef;
import com.calnolio.fi_api.common.FolderRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.ledger.LedgerRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.database.model.workspace.WorkspaceElement;
import com.calnolio.summa.database.model.account.AbstractAccount;
import com.calnolio.summa.database.model.account.ValueHolderSymbolFactory;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.statistic.EmptyPosition;
import com.calnolio.summa.shared._internal.DocumentSugar;

import java.util.List;

import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

public final class CategoryElementConverter {
    private CategoryElementConverter() {}

    /**
     * Name, skin symbol and skin row format are computed for every input before any type check,
     * even when the matching branch uses its own values. The checks run in order and the first
     * matching class wins.
     */
    public static NamedRef convert(final Identifiable identifiable){
        final long elementId = identifiable.getObjectID();
        final String name = DisplayDataFormatContextManager.toDisplayString(identifiable.getNameData());
        final Image symbol = DocumentSugar.createIconSource(identifiable.getSkin().getSymbol());
        final int rowFormatID = identifiable.getSkin().getRowFormat().getRowFormatID();

        if (identifiable instanceof AbstractAccount) {
            // Accounts get their icon from ValueHolderSymbolFactory instead of the skin symbol but
            // keep the skin row format.
            Image accountIcon = DocumentSugar.createIconSource(ValueHolderSymbolFactory.createSymbol((AbstractAccount) identifiable));
            return NamedRef.of(AccountRef.of(elementId), name, accountIcon, rowFormatID);
        }

        if (identifiable instanceof EmptyPosition) {
            // An empty position yields a bare ItemRef with no name, icon or row format.
            return NamedRef.of(ItemRef.of(elementId));
        }

        if (identifiable instanceof FinancialPosition) {
            Image symbol2 = DocumentSugar.createIconSource(((Position)identifiable).getSymbol());
            // The folder flag decides between FolderRef and ItemRef; both use the position's own
            // symbol and row format ID instead of the skin's.
            if (((FinancialPosition)identifiable).isFolder()) {
                return NamedRef.of(FolderRef.of(elementId), name, symbol2, ((Position) identifiable).getRowFormatID());
            }
            return NamedRef.of(ItemRef.of(elementId), name, symbol2, ((Position) identifiable).getRowFormatID());
        }

        if (identifiable instanceof CalculatedPosition) {
            Image symbol3 = DocumentSugar.createIconSource(((Position)identifiable).getSymbol());
            return NamedRef.of(CalculatedCategoryRef.of(elementId), name, symbol3, ((Position) identifiable).getRowFormatID());
        }

        if (identifiable instanceof WorkspaceElement) {
            // Workspace elements become LedgerRefs with their own symbol and the skin row format.
            Image symbol4 = DocumentSugar.createIconSource(((WorkspaceElement)identifiable).getSymbol());
            return NamedRef.of(LedgerRef.of(elementId), name, symbol4, rowFormatID);
        }

        if (identifiable instanceof ReferencePosition) {
            // Reference positions get their icon from ValueHolderSymbolFactory, like accounts, and
            // become ReferencedCategoryRefs.
            Image referenceAccountIcon = DocumentSugar.createIconSource(ValueHolderSymbolFactory.createSymbol( (ReferencePosition)identifiable));
            return NamedRef.of(ReferencedCategoryRef.of(elementId), name, referenceAccountIcon, rowFormatID);
        }

        // Anything not matched above is treated as a folder with the skin's symbol and row format.
        return NamedRef.of(FolderRef.of(elementId), name, symbol, rowFormatID);
    }

    /**
     * Depth-first: each child becomes a branch under categoryBranch, and if that child is itself a
     * Position its own children go under the new branch. Non-position children such as accounts
     * stay leaves. For example, folder F holding position P with account A yields F → P → A.
     */
    static void appendChildBranches(@NotNull final WBranch<NamedRef> categoryBranch, final Position position) {
        for (final Identifiable childPosition : childrenOf(position)) {
            WBranch<NamedRef> childBranch = WBranch.of(convert(childPosition));
            categoryBranch.children().inject(childBranch);

            if (childPosition instanceof Position) {
                appendChildBranches(childBranch, (Position) childPosition);
            }
        }
    }

    /**
     * Returns the children of the given position; for a FinancialPosition these include its accounts.
     */
    private static List<? extends Identifiable> childrenOf(final Position position) {
        if (position instanceof FinancialPosition) {
            return ((FinancialPosition) position).getPositionAndAccountChildren();
        } else {
            return position.getChildren();
        }
    }
}
