/*
 * Builds the client data model of every account returned by AccountUtil and keeps it current.
 * generateDataModel produces the full model. modelChanged turns account edit, put and remove
 * events into update operations, whose update objects come from createDataModelUpdate as
 * AccountDataModelUpdate instances. Both paths build account nodes through
 * createAccountTreeDataNode, which attaches the object IDs of the financial areas where the
 * account is visible. During generation, each parent position's account-to-index map is also
 * cached in the current transaction.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.model.workspace.Workspace;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractModelAccessDMG;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.MultipleMapDataModel;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.notification.AccountModelEditEvent;
import com.calnolio.summa.database.notification.AccountModelPutEvent;
import com.calnolio.summa.database.notification.AccountModelRemoveEvent;
import com.calnolio.summa.database.notification.AccountTreeDataNodeModelEvent;
import com.calnolio.summa.shared.communication.datamodel.AccountDataModelGenerator;
import com.calnolio.summa.shared.datamodel.AccountDataModelUpdate;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.imdb.txn.Transaction;

/**
 * The implementation for the {@link AccountDataModelGenerator}.
 */
public class AccountDataModelGeneratorImpl extends AbstractModelAccessDMG<MultipleMapDataModel>
        implements AccountDataModelGenerator {

    /**
     * Registers for account notifications and for changes to any Workspace; a new array is created
     * on every call.
     */
    protected NotificationKey[] getNotificationKeys() {
        return new NotificationKey[]{Account.NOTIFICATION_KEY, new ClassNotificationKey(Workspace.class.getName())};
    }

    @Override
    protected MultipleMapDataModel generateDataModel() {
        MultipleMapDataModel res = new MultipleMapDataModel(dataModelGeneratorParameter);
        Iterator<? extends Account> it = AccountUtil.getAllAccounts();
        while (it.hasNext()) {
            final Account account = it.next();
            // Fills the transaction-scoped index map of the account's parent position before the
            // account's node is built; a position shared by several accounts is indexed only once
            // per transaction.
            storeAccountIndexMap(account.getParentPosition());
            // The node is passed with a two-element key list: the account's object ID first, then
            // its URI path.
            res.putKeyValues(createAccountTreeDataNode(account),
                    Arrays.asList(account.getObjectID(), IdentifiableUtil.getURIPath(account)));
        }
        return res;
    }

    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    public void modelChanged(ModelEvent event) {
        if (event instanceof AccountModelEditEvent) {
            AccountModelEditEvent actualEvent = (AccountModelEditEvent) event;
            // Edit and put reuse a node already attached to the event, so handling the same event
            // object again does not build a second node.
            AccountTreeDataNode treeNode = getOrCreateTreeDataNode(actualEvent);
            AbstractDataModelUpdate.UpdateOperation opUpdate = AccountDataModelUpdate.getEditOperation(treeNode);
            addUpdateOperation(opUpdate, event.getEventCallback());
        } else if (event instanceof AccountModelPutEvent) {
            AccountModelPutEvent actualEvent = (AccountModelPutEvent) event;
            AccountTreeDataNode treeNode = getOrCreateTreeDataNode(actualEvent);
            AbstractDataModelUpdate.UpdateOperation opUpdate = AccountDataModelUpdate.getPutOperation(treeNode);
            addUpdateOperation(opUpdate, event.getEventCallback());
        } else if (event instanceof AccountModelRemoveEvent) {
            AccountModelRemoveEvent actualEvent = (AccountModelRemoveEvent) event;
            // A remove needs only the account's object ID and builds no node; any event type other
            // than these three produces no update.
            AbstractDataModelUpdate.UpdateOperation opUpdate = AccountDataModelUpdate.getRemoveOperation(actualEvent.getAccountOID());
            addUpdateOperation(opUpdate, event.getEventCallback());
        }
    }

    protected AbstractDataModelUpdate createDataModelUpdate(DataModelGeneratorParameter parameter) {
        return new AccountDataModelUpdate(parameter);
    }

    /**
     * Caches a map from each account of the position to its index in getAccounts() in the current
     * transaction's context, under the position and the key "accountIndexMap"; for accounts [A, B,
     * C] it holds A→0, B→1, C→2. The map is built only when the context has none yet, so later
     * accounts of the same position in that transaction reuse it; a null position does nothing.
     */
    private void storeAccountIndexMap(FinancialPosition parentPosition) {
        if (parentPosition == null) {
            return;
        }
        Transaction tx = Transaction.current();
        Map<Account, Integer> accountIndexMap = (Map<Account, Integer>) (tx.getContext(parentPosition, "accountIndexMap", null));
        if (accountIndexMap == null) {
            accountIndexMap = new HashMap<>();
            int i = 0;
            for (Account m_account : parentPosition.getAccounts()) {
                accountIndexMap.put(m_account, i++);
            }
            tx.setContext(parentPosition, "accountIndexMap", accountIndexMap);
        }
    }

    private AccountTreeDataNode getOrCreateTreeDataNode(AccountTreeDataNodeModelEvent event) {
        AccountTreeDataNode treeNode = event.getTreeDataNode();
        if (treeNode == null) {
            treeNode = createAccountTreeDataNode(event.getAccount());
            event.setTreeDataNode(treeNode);
        }
        return treeNode;
    }

    /**
     * Builds the account's own view and attaches the object IDs of its visible financial areas, as
     * resolved by AccountFinancialAreaHelper; with no visible area the array is empty. The array
     * follows the iteration order of the returned set, which the helper builds as a HashSet, so it
     * is not sorted.
     */
    private AccountTreeDataNode createAccountTreeDataNode(Account account) {
        AccountTreeDataNode tdn = account.createIdentifiableView();
        Set<? extends FinancialArea> visibleFinancialAreas = AccountFinancialAreaHelper.getVisibleFinancialAreas(account);
        long[] financialAreaOIDs = new long[visibleFinancialAreas.size()];
        int i = 0;
        for (FinancialArea area : visibleFinancialAreas) {
            financialAreaOIDs[i] = area.getObjectID();
            i++;
        }
        tdn.setFinancialAreaOIDs(financialAreaOIDs);
        return tdn;
    }
}
