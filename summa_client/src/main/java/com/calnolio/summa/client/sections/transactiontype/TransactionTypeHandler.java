/*
 * Application component that answers lookups on the transaction type tree, whose data model is
 * fetched once when the component is built. The methods walk the tree as three levels: root
 * children are categories, their children are groups, and the groups' children are cast to
 * TransactionTypeTreeDataNode as transaction types. Several lookups can leave out types flagged as
 * currency difference. Callers reach the single registered instance through getInstance; the
 * builder from createApplicationComponentBuilder is what creates it.
 */
package com.calnolio.summa.client.sections.transactiontype;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.session.SessionComponent;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.communication.datamodel.TransactionTypeDataModelGenerator;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.application.AbstractApplicationComponent;
import ln.application.Application;
import ln.application.ApplicationComponentID;
import ln.application.spi.ApplicationComponentBuilder;
import ln.application.spi.DefaultApplicationComponentBuilder;

public class TransactionTypeHandler extends AbstractApplicationComponent implements SessionComponent {

    /**
     * The same id registers the component in the builder and looks it up in getInstance.
     */
    private static final ApplicationComponentID componentId = ApplicationComponentID
            .createWithApplicationComponentClass(TransactionTypeHandler.class);

    private TransactionTypeTreeDataNode defaultTransactionType;
    private TreeDataModel transactionTypeModel;


    /**
     * Only the builder's constructor reference calls this, and the model reference it fetches is
     * kept for the component's lifetime.
     */
    private TransactionTypeHandler() {
        transactionTypeModel = DataModelAccess.get(TransactionTypeDataModelGenerator.class);
    }


    public static TransactionTypeHandler getInstance() {
        // Returns the component registered under componentId, cast to this class.
        return (TransactionTypeHandler) Application.getApplicationComponent(componentId);
    }


    @Override
    protected void executeStart() {
        // nothing implemented here
    }


    @Override
    protected void executePrepareStop() {
        // nothing implemented here
    }


    @Override
    protected void executeStop() {
        // nothing implemented here
    }


    /**
     * create instance of {@link ApplicationComponentBuilder}.
     */
    public static ApplicationComponentBuilder createApplicationComponentBuilder() {
        // The builder pairs componentId with the private constructor, so the application creates
        // the instance and this class never does.
        return new DefaultApplicationComponentBuilder(componentId, false,
                TransactionTypeHandler::new);
    }


    public TreeDataModel getTransactionTypeModel() {
        return transactionTypeModel;
    }


    public boolean isEndValuesPossible(long[] selectedOIDs) {
        // True only for exactly one selected oid equal to -9999: {-9999} gives true, while {-9999,
        // 5} and an empty array give false.
        return selectedOIDs.length == 1 && selectedOIDs[0] == -9999;
    }


    /**
     * Get all transaction categories (first level of transaction type tree)
     */
    public List<TreeDataNode> getTransactionCategories() {
        List<TreeDataNode> result = new ArrayList<TreeDataNode>();
        // The children are copied into a new list, so callers can add or remove entries without
        // changing the tree's own child list.
        result.addAll(transactionTypeModel.getRoot().getChildren());
        return result;
    }


    /**
     * Get a transaction category with a specific oid
     * 
     * @param oid
     */
    public TreeDataNode getTransactionCategory(long oid) {
        // Only the category level is searched: a group or type with the same oid is not found, and
        // null is returned.
        TreeDataNode root = transactionTypeModel.getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            TreeDataNode node = root.getChild(i);
            if (node.getObjectID() == oid) return node;
        }
        return null;
    }


    /**
     * Get the transaction type node with specified oid
     * 
     * @param oid
     *            oid of the transaction type
     */
    public TransactionTypeTreeDataNode getTransactionType(long oid) {
        TreeDataNode root = transactionTypeModel.getRoot();
        // The search covers the whole tree, and the first match is cast to a transaction type
        // node, so a match that is a category or group node fails with a ClassCastException.
        TreeDataNode result = root.searchFirstRepresentant(oid);
        return (TransactionTypeTreeDataNode)result;
    }


    /**
     * Get the node for default transaction type (1511).
     */
    public TransactionTypeTreeDataNode getDefaultTransactionType() {
        // The lookup for oid 1511 is cached lazily; a null result is not cached, so it is tried
        // again on the next call.
        if (defaultTransactionType == null) {
            defaultTransactionType = getTransactionType(1511);
        }
        return defaultTransactionType;
    }


    /**
     * Test if a transaction category contains a transaction type with a
     * specific oid
     * 
     * @param parent
     *            the transaction category to search in
     * @param group
     *            view whose oid is searched among the transaction types of
     *            the category
     */
    public boolean containsTransactionType(IdentifiableView parent, IdentifiableView group) {
        TreeDataNode root = transactionTypeModel.getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            TreeDataNode node = root.getChild(i);
            // Categories are matched by equals against parent. The group's oid is then compared
            // with the nodes two levels below that category; a parent that is not a category gives
            // false.
            if (node.equals(parent)) return hasTransactionTypeId(node, group.getObjectID());
        }
        return false;
    }


    /**
     * Get the children of a specific category or group
     * 
     * @param oid
     */
    public List<TreeDataNode> getTransactionTypeGroups(long oid) {
        TreeDataNode root = transactionTypeModel.getRoot();
        // The search covers the whole tree, so the oid may belong to a category or a group, and
        // that node's children are returned.
        TreeDataNode node = root.searchFirstRepresentantThrowIllegalStateException(oid);
        return node.getChildren();
    }


    /**
     * Get all transaction types for a given transaction category
     * 
     * @param categoryOid
     * @param includeCurrencyDifference
     *            determines if CurrencyDifference-Child-Nodes should also be
     *            returned
     */
    public List<TransactionTypeTreeDataNode> getTransactionTypes(long categoryOid,
            boolean includeCurrencyDifference) {
        TreeDataNode root = transactionTypeModel.getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            TreeDataNode node = root.getChild(i);
            // The first category with this oid decides the result; if none matches, an immutable
            // empty list is returned.
            if (node.getObjectID() == categoryOid)
                return collectTransactionTypes(node, includeCurrencyDifference);
        }
        return Collections.emptyList();
    }


    /**
     * Get all transaction types for a given transaction group. The group is
     * searched among the children of every category; if it is found, its
     * children (transactionTypes) are returned.
     * 
     * @param group
     * @param includeCurrencyDifference
     */
    public List<TransactionTypeTreeDataNode> getTransactionTypesByGroup(IdentifiableView group,
            boolean includeCurrencyDifference) {
        TreeDataNode root = transactionTypeModel.getRoot();
        // Every category's groups are compared by equals with group. The first match returns its
        // filtered transaction types, and no match returns an immutable empty list.
        for (TreeDataNode categoryNode : root.getChildren()) {
            List<TreeDataNode> fatherNodesInCategoryNodes = categoryNode.getChildren();
            for (TreeDataNode node1 : fatherNodesInCategoryNodes) {
                if (node1.equals(group)) {
                    List<TransactionTypeTreeDataNode> result = new ArrayList<TransactionTypeTreeDataNode>();
                    for (int i = 0; i < node1.getChildCount(); i++) {
                        TransactionTypeTreeDataNode node2 = (TransactionTypeTreeDataNode)node1.getChild(i);
                        if (includeCurrencyDifference || !node2.isCurrencyDifference()) {
                            result.add(node2);
                        }
                    }

                    return result;
                }
            }
        }
        return Collections.emptyList();

    }


    /**
     * Get all transaction types
     * 
     * @param includeCurrencyDifference
     */
    public List<TransactionTypeTreeDataNode> getAllTransactionTypes(boolean includeCurrencyDifference) {
        TreeDataNode root = transactionTypeModel.getRoot();
        List<TransactionTypeTreeDataNode> result = new ArrayList<TransactionTypeTreeDataNode>();

        // Walks categories, then groups, then types. With includeCurrencyDifference false, a group
        // with types A and a currency difference type B yields only A.
        for (TreeDataNode node : root.getChildren()) {
            for (TreeDataNode child : node.getChildren()) {
                for (int i = 0; i < child.getChildCount(); i++) {
                    TransactionTypeTreeDataNode c = (TransactionTypeTreeDataNode)child.getChild(i);
                    if (includeCurrencyDifference || !c.isCurrencyDifference()) result
                            .add(c);
                }
            }
        }
        return result;
    }


    private List<TransactionTypeTreeDataNode> collectTransactionTypes(TreeDataNode node,
            boolean includeCurrencyDifference) {
        // The capacity is the number of groups and is only an initial size hint; the list grows to
        // the number of types found.
        List<TransactionTypeTreeDataNode> result = new ArrayList<TransactionTypeTreeDataNode>(
                node.getChildCount());
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeDataNode child = node.getChild(i);
            for (int j = 0; j < child.getChildCount(); j++) {
                TransactionTypeTreeDataNode c = (TransactionTypeTreeDataNode)child.getChild(j);
                if (includeCurrencyDifference || !c.isCurrencyDifference()) {
                    result.add(c);
                }
            }
        }
        return result;
    }


    /**
     * Looks two levels below node, which are the types when node is a category, and stops at the
     * first matching oid.
     */
    private boolean hasTransactionTypeId(TreeDataNode node, long typeOID) {
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeDataNode child = node.getChild(i);
            for (int j = 0; j < child.getChildCount(); j++) {
                TreeDataNode c = child.getChild(j);
                if (c.getObjectID() == typeOID) return true;
            }
        }
        return false;
    }

}
