/*
 * Wraps a debit/credit filtered position model as a tree model in which each position node lists
 * its accounts after its child positions, and in which lookups by object ID or URI path find
 * accounts before falling back to the position tree. Accounts come from the shared AccountManager.
 * A found account is accepted only when its position model ID equals that of the filtered model's
 * root. The wrapped model is returned by getDelegate, and change events received through
 * dataModelChanged are passed on to every listener registered through the add/remove handlers.
 */
package com.calnolio.summa.client.widgets.uinode;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.ListenerDelegatingModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.widgets.DebitCreditDisplayScope;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelElement;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ln.base_data.uri.URIPath;
import ln.base_util.IteratorUtil;

/**
 * A {@link TreeDataModel} which extends a given {@link TreeDataModel} such that Accounts belonging to
 * the same position as the root of said {@link TreeDataModel} will be returned for calls to
 * {@link TreeDataModel#getChildren(TreeDataNode)}
 */
public class AccountTreeDataModel extends TreeDataModel implements DataModelListener, ListenerDelegatingModel {
    // The delegate
    private final DebitCreditDisplayScope.DebitCreditFilteredPositionModel filteredModel;
    /**
     * Taken once per instance from AccountManager.getInstance(); all account lookups and child
     * listings below go through it.
     */
    private final AccountManager accountManager = AccountManager.getInstance();
    // Listeners
    private final Set<DataModelListener> listeners = new HashSet<>();

    /**
     * Creates a new AccountTreeDataModel...
     * @param filteredModel...the delegate
     */
    public AccountTreeDataModel(DebitCreditDisplayScope.DebitCreditFilteredPositionModel filteredModel) {
        // The superclass gets the filtered model's generator parameter and root; that root is read
        // again in the lookups to compare position model IDs.
        super(filteredModel.getDataModelGeneratorParameter(), filteredModel.getRoot());
        this.filteredModel = filteredModel;
    }

    @Override
    public Iterator<TreeDataNode> getChildren(TreeDataNode node) {
        // Only position nodes get children; accounts and any other node type return an empty
        // iterator, so accounts are always leaves. For a position, the superclass's child iterator
        // is passed first and the position's accounts second.
        if (node instanceof PositionTreeDataNode) {
            // Adds accounts in addition to child positions to position nodes
            return new IteratorUtil.MultipleIterator<>(super.getChildren(node),
                    accountManager.getAccounts((PositionTreeDataNode) node).iterator());
        } else {
            return Collections.emptyIterator();
        }
    }

    @Override
    public TreeDataNode getTreeDataNodeForOID(long oid) {
        // An OID that resolves to an account is answered here and never reaches the superclass
        // lookup. Example: an account whose position model ID is 7, under a root whose ID is 5,
        // gives null rather than falling through to the position tree.
        AccountTreeDataNode account = accountManager.getAccount(oid);
        if (account != null) {
            // The root must be a PositionModelElement, otherwise this cast throws
            // ClassCastException.
            if (account.getPositionModelOID() == ((PositionModelElement) filteredModel.getRoot()).getPositionModelOID()) {
                return account;
            } else {
                return null;
            }
        } else {
            return super.getTreeDataNodeForOID(oid);
        }
    }

    @Override
    public TreeDataNode getTreeDataNodeForURIPath(URIPath path) {
        // Same rule as the OID lookup: a path naming an account of another position model yields
        // null, and only paths that are not accounts reach the superclass.
        AccountTreeDataNode account = accountManager.getAccount(path);
        if (account != null) {
            if (account.getPositionModelOID() == ((PositionModelElement) filteredModel.getRoot()).getPositionModelOID()) {
                return account;
            } else {
                return null;
            }
        } else {
            return super.getTreeDataNodeForURIPath(path);
        }
    }

    // Listener functionality

    @Override
    public void dataModelChanged(DataModelEvent event) {
        // Events are forwarded unchanged; because listeners sit in a HashSet, a listener added
        // twice is called once per event and the call order is unspecified.
        for (DataModelListener listener : listeners) {
            listener.dataModelChanged(event);
        }
    }

    @Override
    public TreeDataModel getDelegate() {
        return filteredModel;
    }

    @Override
    public void handleAddDataModelListener(DataModelListener listener) {
        listeners.add(listener);
    }

    @Override
    public void handleRemoveDataModelListener(DataModelListener listener) {
        listeners.remove(listener);
    }
}
