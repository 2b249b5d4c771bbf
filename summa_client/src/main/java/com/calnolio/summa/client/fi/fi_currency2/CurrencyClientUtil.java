/*
 * Static helpers that look up currency nodes in the client's currency tree model, fetched from
 * DimensionAccess on every call. Lookups by OID come in a throwing and a null-returning form, and
 * the typed finders cast the found node, so an OID of the wrong currency kind fails with a
 * ClassCastException. The iterators walk the whole currency tree and keep only transaction or
 * display currency nodes, optionally dropping the fixed OIDs that the default finders use. Other
 * helpers resolve a profit center's default transaction currency, ask the server for a business
 * event's transaction currency, and locate the currency conversion workspace.
 */
package com.calnolio.summa.client.fi.fi_currency2;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceAccessFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.communication.servlet.imdb.CurrencyModelServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.datamodel.CurrencyTreeDataModel;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.util.Iterator;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CurrencyClientUtil {
    /**
     * Never instantiated; even a reflective constructor call throws.
     */
    private CurrencyClientUtil() {
        throw new UnsupportedOperationException("snh");
    }

    @NotNull
    public static DisplayCurrencyTreeDataNode findCorrespondingDisplayCurrency(TransactionCurrencyTreeDataNode transactionCurrency) {
        return findDisplayCurrency(transactionCurrency.getDisplayCurrencyOID());
    }

    @Nullable
    public static TransactionCurrencyTreeDataNode getDefaultTransactionCurrencyOfProfitCenter(long dimensionElementOID) {
        OrganisationElementTreeDataNode profitCenter = DimensionAccess.getInstance().getFilteredOrganisationElementDataModel().getTreeDataNodeForOID(dimensionElementOID);
        ConsolidatableElementTreeDataNode consolidatableElement = ConsolidatableElementClientUtil.getConsolidatableElement(dimensionElementOID);
        long transactionCurrencyOID;
        // A consolidatable element for the OID takes precedence, and the organisation element is
        // only the fallback; null is returned only when neither exists. The resulting OID goes to
        // findTransactionCurrency, not the OrNull variant, so a default OID missing from the
        // currency model does not give null.
        if (consolidatableElement != null) {
            transactionCurrencyOID = consolidatableElement.getDefaultTransactionCurrencyOID();
        } else {
            if (profitCenter == null) {
                return null;
            }

            transactionCurrencyOID = profitCenter.getDefaultTransactionCurrencyOID();
        }

        return findTransactionCurrency(transactionCurrencyOID);
    }

    @NotNull
    public static DisplayCurrencyTreeDataNode findDisplayCurrency(long currencyOID) {
        return (DisplayCurrencyTreeDataNode)getCurrencyElementOrThrow(currencyOID);
    }

    @NotNull
    public static TransactionCurrencyTreeDataNode findTransactionCurrency(long currencyOID) {
        return (TransactionCurrencyTreeDataNode)getCurrencyElementOrThrow(currencyOID);
    }

    @Nullable
    public static TransactionCurrencyTreeDataNode findTransactionCurrencyOrNull(long currencyOID) {
        return (TransactionCurrencyTreeDataNode)getCurrencyElementOrNull(currencyOID);
    }

    @NotNull
    public static DisplayCurrencyTreeDataNode findDefaultDisplayCurrency() {
        // Same fixed OID that getDisplayCurrencyIterator leaves out unless
        // includeDefaultDisplayCurrency is true.
        return findDisplayCurrency(1320L);
    }

    @NotNull
    public static TransactionCurrencyTreeDataNode findAllTransactionCurrenciesPlaceholder() {
        // Same OID that getTransactionCurrencyIterator drops unless
        // includeAllTransactionCurrencies is true.
        return findTransactionCurrency(1355L);
    }

    @NotNull
    public static TransactionCurrencyTreeDataNode findDefaultTransactionCurrency() {
        // Same OID that getTransactionCurrencyIterator drops unless
        // includeDefaultTransactionCurrencyPlaceHolder is true.
        return findTransactionCurrency(1356L);
    }

    @NotNull
    public static Iterator<TransactionCurrencyTreeDataNode> getTransactionCurrencyIterator(final boolean includeDefaultTransactionCurrencyPlaceHolder, final boolean includeAllTransactionCurrencies) {
        return new IteratorUtil.TypeFilterIterator<TransactionCurrencyTreeDataNode, TreeDataNode>(allCurrencyNodeIterator()) {
            public TransactionCurrencyTreeDataNode filter(TreeDataNode thunk) {
                // Answers null to leave a node out: the two fixed-OID checks run first, then any
                // node that is not a transaction currency is dropped. Example: with both flags
                // false, nodes 1356 and 1355 are dropped, and a display currency node is dropped
                // by the type check.
                if (!includeDefaultTransactionCurrencyPlaceHolder && thunk.getObjectID() == 1356L) {
                    return null;
                } else if (!includeAllTransactionCurrencies && thunk.getObjectID() == 1355L) {
                    return null;
                } else {
                    return thunk instanceof TransactionCurrencyTreeDataNode ? (TransactionCurrencyTreeDataNode)thunk : null;
                }
            }
        };
    }

    @NotNull
    public static Iterator<DisplayCurrencyTreeDataNode> getDisplayCurrencyIterator(final boolean includeDefaultDisplayCurrency) {
        return new IteratorUtil.TypeFilterIterator<DisplayCurrencyTreeDataNode, TreeDataNode>(allCurrencyNodeIterator()) {
            public DisplayCurrencyTreeDataNode filter(TreeDataNode thunk) {
                // The fixed-OID check comes before the type check; every node that is not a
                // display currency answers null.
                if (!includeDefaultDisplayCurrency && thunk.getObjectID() == 1320L) {
                    return null;
                } else {
                    return thunk instanceof DisplayCurrencyTreeDataNode ? (DisplayCurrencyTreeDataNode)thunk : null;
                }
            }
        };
    }

    @Nullable
    public static TransactionCurrencyTreeDataNode readTransactionCurrencyForBusinessEventFromServer(IdentifiableView businessEventView) {
        TransactionCurrencyTreeDataNode transactionCurrency = null;

        // On a server error the user sees an error dialog titled "Fehler" and null is returned,
        // the same result as a server answer of null.
        try {
            transactionCurrency = ((CurrencyModelServlet)ServletAccess.get(CurrencyModelServlet.class)).readTransactionCurrency(businessEventView.getObjectID());
        } catch (ServerAccessException e) {
            LNOptionPane.showErrorMessage(UIController.getInstance().getCurrentUIContainer(), (Data)UIText.DE("Fehler"), LNException.getMessageDataFrom(e));
        }

        return transactionCurrency;
    }

    public static long getCurrencyWorkspaceOID() {
        TreeDataModel workspaceModel = (TreeDataModel)DataModelAccess.get(WorkspaceAccessFilteredDataModelGenerator.class);
        // Walks the whole workspace tree and takes the first node, in the iterator's order, whose
        // delegate class is the currency conversion workspace element class; -1 means no such node
        // was found.
        Iterator<TreeDataNode> it = new IteratorUtil.FilterIterator<TreeDataNode>(IteratorUtil.getTreeIterator((Tree)workspaceModel)) {
            public boolean accept(TreeDataNode node) {
                return Util.equals(node.getDelegateClass(), "com.calnolio.summa.database.model.workspace.CurrencyConversion2_0_WorkspaceElement");
            }
        };
        return it.hasNext() ? it.next().getObjectID() : -1L;
    }

    @NotNull
    private static Iterator<TreeDataNode> allCurrencyNodeIterator() {
        // A new tree iterator over the model as fetched at call time, so each call sees the
        // current model.
        return IteratorUtil.getTreeIterator((Tree)getCurrencyModel());
    }

    @NotNull
    private static TreeDataNode getCurrencyElementOrThrow(long oid) {
        return getCurrencyModel().getCurrencyElementThrowException(oid);
    }

    @Nullable
    private static TreeDataNode getCurrencyElementOrNull(long oid) {
        // Unlike getCurrencyElementOrThrow, an unknown OID gives null here;
        // findTransactionCurrencyOrNull still casts, so a known OID of another node type throws
        // ClassCastException.
        return getCurrencyModel().getCurrencyElement(oid);
    }

    @NotNull
    private static CurrencyTreeDataModel getCurrencyModel() {
        return DimensionAccess.getInstance().getCurrency2TreeDataModel();
    }
}
