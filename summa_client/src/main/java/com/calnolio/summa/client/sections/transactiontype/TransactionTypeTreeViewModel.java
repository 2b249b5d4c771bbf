/*
 * Reshapes a TreeDataModel into the tree of transaction types shown to the user. For transaction
 * groups, transaction categories and nodes matched by isNoRestrictionNode, getChild, getChildCount
 * and getIndexOfChild use computed child lists. For all other nodes they ask the node itself. The
 * computed lists are filtered by ShowLevel and the currency-difference flag, can gain a
 * start-value node or the no-restriction entry, and are stored per node in childrenCache. That
 * cache is cleared on activate and on every data model change. A category with exactly one group
 * child has that group flattened away, and getParent mirrors this so that paths built upward agree
 * with the children built downward.
 */
package com.calnolio.summa.client.sections.transactiontype;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.explorer.ExplorerViewModel;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

/**
 * Tree view model for showing transaction types
 */
public class TransactionTypeTreeViewModel extends TreeViewModel implements ExplorerViewModel {

    private final boolean showCurrencyDifference;
    private final boolean includeStartValues;
    private final boolean includeNoRestriction;
    private final ShowLevel showLevel;

    // cache of the computed child lists per node
    private final HashMap<TreeDataNode, List<TreeDataNode>> childrenCache = new HashMap<>();

    /**
     * Instances come only from the two factories.
     */
    private TransactionTypeTreeViewModel(TreeDataModel model, boolean showCurrencyDifference, boolean includeStartValues, ShowLevel showLevel, boolean noRestrictionOption) {
        super(model);
        this.showCurrencyDifference = showCurrencyDifference;
        this.includeStartValues = includeStartValues;
        this.showLevel = showLevel;
        this.includeNoRestriction = noRestrictionOption;
    }

    /**
     * Start-value nodes are never added through this factory.
     */
    public static TransactionTypeTreeViewModel create(TreeDataModel m, ShowLevel showLevel, boolean showCurrDiff, boolean noRestrictionOption) {
        return new TransactionTypeTreeViewModel(m, showCurrDiff, false, showLevel, noRestrictionOption);
    }

    /**
     * Currency-difference types are always shown and the level is fixed to bookable types.
     */
    public static TransactionTypeTreeViewModel createShowTransactionTypes(TreeDataModel m, boolean includeStartValues, boolean noRestrictionOption) {
        return new TransactionTypeTreeViewModel(m, true, includeStartValues, ShowLevel.ONLY_BOOKABLE_TRANSACTION_TYPES, noRestrictionOption);
    }

    @Override
    public void activate() {
        // Cleared before super.activate, so lists computed afterwards come from the current model.
        childrenCache.clear();
        super.activate();
    }

    @Override
    public void dataModelChanged(DataModelEvent e) {
        childrenCache.clear();
        super.dataModelChanged(e);
    }

    @Override
    public void sectionSelected() {
        activate();
    }

    @Override
    public void sectionDeselected() {
        deactivate();
    }

    /**
     * No view state is refreshed, stored or restored; these three methods do nothing.
     */
    public void refresh() {
    }

    public void storeViewConfigurationProperties(Map properties) {
    }

    public void loadViewConfigurationProperties(Map properties) {
    }

    /**
     * Get the child of a tree node at a specified index
     *
     * @param parent the parent node
     * @param index index of the child
     * @return the child at the given index
     */
    @Override
    public Object getChild(Object parent, int index) {
        // The branch order must match getChildCount and getIndexOfChild, so that an index refers
        // to the same list in all three methods.
        TreeDataNode node = (TreeDataNode) parent;
        if (isTransactionGroup(node)) {
            return getChildrenForGroup(node, node).get(index);
        }
        if (isTransactionCategory(node)) {
            return getCategoryChildren(node).get(index);
        }
        if (isNoRestrictionNode(node)) {
            return getTransactionTypeChildren(node).get(index);
        }
        return node.getChild(index);
    }

    /**
     * Get the children count of a tree node
     *
     * @param parent the parent node
     * @return number of children, 0 if no children
     */
    @Override
    public int getChildCount(Object parent) {
        TreeDataNode node = (TreeDataNode) parent;
        if (isTransactionGroup(node)) {
            // Hidden levels report 0 so the node shows as a leaf. For example,
            // TRANSACTION_CATEGORIES (0) does not contain TRANSACTION_GROUPS (1), because 0 - 1 <
            // 0.
            if (showLevel.containsLevel(ShowLevel.TRANSACTION_GROUPS)) {
                return getChildrenForGroup(node, node).size();
            } else {
                return 0;
            }
        }
        if (isTransactionCategory(node)) {
            if (showLevel.containsLevel(ShowLevel.TRANSACTION_CATEGORIES)) {
                // Categories at level TRANSACTION_CATEGORIES pass this test, but
                // getCategoryChildren returns an empty list for that level, so they still count 0
                // children.
                return getCategoryChildren(node).size();
            } else {
                return 0;
            }
        }
        if (isNoRestrictionNode(node)) {
            return getTransactionTypeChildren(node).size();
        }
        return node.getChildCount();
    }

    /**
     * Get the index of a child node in a parent node
     *
     * @param parent the parent node
     * @param child the child node
     * @return index the index of the child in the children of parent
     */
    @Override
    public int getIndexOfChild(Object parent, Object child) {
        TreeDataNode node = (TreeDataNode) parent;
        TreeDataNode childNode = (TreeDataNode) child;
        if (isTransactionGroup(node)) {
            if (showLevel.containsLevel(ShowLevel.TRANSACTION_GROUPS)) {
                return getChildrenForGroup(node, node).indexOf(childNode);
            } else {
                // -1 matches the count of 0 reported for a hidden level.
                return -1;
            }
        }
        if (isTransactionCategory(node)) {
            if (showLevel.containsLevel(ShowLevel.TRANSACTION_CATEGORIES)) {
                return getCategoryChildren(node).indexOf(childNode);
            } else {
                return -1;
            }
        }
        if (isNoRestrictionNode(node)) {
            return getTransactionTypeChildren(node).indexOf(childNode);
        }
        return node.getIndexOfChild((TreeDataNode) child);
    }

    /**
     * Get the parent node of another node
     *
     * @param o the child node
     * @return the parent node of o
     */
    @Override
    public Object getParent(Object o) {
        TreeDataNode node = (TreeDataNode) o;

        // The node with object ID -20918 is placed directly under the model root.
        if (node.getObjectID() == -20918) {
            return modelRoot;
        } else if ((node instanceof TransactionTypeTreeDataNode) || (node instanceof StartValueNode)) {
            // For a category C with one group G holding type T, getCategoryChildren(C) lists T
            // directly, so T's parent must be reported as C and not G.
            if (hasSingleGroupChild(node.getParent().getParent())) {
                return node.getParent().getParent();
            } else {
                return super.getParent(o);
            }
        } else {
            return super.getParent(o);
        }
    }

    /**
     * Get the i-th data item of node.
     *
     * @param o the node
     * @param i index
     * @return the node itself
     */
    @Override
    public Object getDataItem(Object o, int i) {
        return o;
    }

    /**
     * @return returns a list of all transaction types in the source tree model
     */
    public List<TreeDataNode> getTransactionTypes() {
        // Walks only two levels below a FolderTreeDataNode root and collects the filtered children
        // of groups found at the second level. Type nodes sitting directly under a category are
        // not collected, and start-value nodes are included when includeStartValues is set. Any
        // other kind of root yields an empty list.
        List<TreeDataNode> result = new ArrayList<>();
        if (modelRoot instanceof FolderTreeDataNode) {
            for (TreeDataNode node : ((FolderTreeDataNode) modelRoot).getChildren()) {

                for (TreeDataNode group : (List<TreeDataNode>) (List) node.getChildren()) {
                    if (isTransactionGroup(group)) {
                        for (TreeDataNode child : getChildrenForGroup(group, group)) {
                            result.add(child);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * parentNode serves only as the parent of the start-value node. On a cache hit the stored list
     * instance is returned unchanged, whatever parentNode is passed.
     */
    public List<TreeDataNode> getChildrenForGroup(TreeDataNode transactionGroup, TreeDataNode parentNode) {
        if (isCached(transactionGroup)) {
            return getCached(transactionGroup);
        }

        List<TreeDataNode> children = createCache(transactionGroup);
        if (includeStartValues) {
            // Added first, so the start value is always at index 0.
            children.add(new StartValueNode(parentNode, transactionGroup));
        }

        for (int j = 0; j < transactionGroup.getChildCount(); j++) {
            // Every child of a group must be a TransactionTypeTreeDataNode; any other type causes
            // a ClassCastException.
            TransactionTypeTreeDataNode child = (TransactionTypeTreeDataNode) transactionGroup.getChild(j);
            ShowLevel level = levelOf(child);

            // Currency-difference types depend only on the flag. Other types must fit the level:
            // under ONLY_BOOKABLE_TRANSACTION_TYPES (2), a bookable type (2) is kept, while a
            // non-bookable type gets EVERYTHING (3) and is dropped.
            if (child.isCurrencyDifference() && showCurrencyDifference) {
                children.add(child);
            } else if (!child.isCurrencyDifference() && showLevel.containsLevel(level)) {
                children.add(child);
            }
        }
        return children;
    }

    private boolean isTransactionGroup(TreeDataNode node) {
        return node != null
                && node.getDelegateClass() != null
                && node.getDelegateClass().equals("com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup");
    }

    private boolean isNoRestrictionNode(TreeDataNode node) {
        return node != null && node.getObjectID() == 1500;
    }

    private boolean isTransactionCategory(TreeDataNode node) {
        return node != null
                && node.getDelegateClass() != null
                && node.getDelegateClass().equals("com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory");
    }

    /**
     * Puts the NO_TRANSACTION_TYPE_RESTRICTION entry first when that option is on, then every
     * child unfiltered.
     */
    private List getTransactionTypeChildren(TreeDataNode node) {
        if (isCached(node)) {
            return getCached(node);
        }

        List children = createCache(node);
        if (includeNoRestriction) {
            children.add(TransactionTypeTreeDataNode.NO_TRANSACTION_TYPE_RESTRICTION);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            children.add(node.getChild(i));
        }
        return children;
    }

    /**
     * @param node for which the children should be requested
     * @return the children of the node or an empty list if the transaction types are not to be shown
     */
    private List getCategoryChildren(TreeDataNode node) {
        // Returned without caching, so categories stay leaves at this level.
        if (showLevel == ShowLevel.TRANSACTION_CATEGORIES) {
            return Collections.emptyList();
        }

        // There is no cache lookup here: each call rebuilds the list and replaces the cache entry.
        List children = createCache(node);
        boolean singleGroupChild = hasSingleGroupChild(node);
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeDataNode child = (TreeDataNode) node.getChild(i);
            // With a single group, that group's filtered children are placed directly under the
            // category. Several groups are listed as nodes, and children of any other node type
            // are dropped.
            if (isTransactionGroup(child) && singleGroupChild) {
                List<TreeDataNode> groupChildren = getChildrenForGroup(child, child);
                children.addAll(groupChildren);
            } else if (isTransactionGroup(child)) {
                children.add(child);
            } else if (child instanceof TransactionTypeTreeDataNode) {
                TransactionTypeTreeDataNode trTypeChild = (TransactionTypeTreeDataNode) child;
                ShowLevel level = levelOf(trTypeChild);
                if (trTypeChild.isCurrencyDifference() && showCurrencyDifference) {
                    children.add(child);
                } else if (!trTypeChild.isCurrencyDifference() && showLevel.containsLevel(level)) {
                    children.add(child);
                }
            }
        }
        return children;
    }

    /**
     * True only for exactly one group child; zero groups or two or more groups give false.
     */
    private boolean hasSingleGroupChild(TreeDataNode parent) {
        int count = 0;
        for (int index = 0; index < parent.getChildCount(); index++) {
            if (isTransactionGroup((TreeDataNode) parent.getChild(index))) {
                count++;
            }
        }

        return count == 1;
    }

    private boolean isCached(TreeDataNode node) {
        return childrenCache.containsKey(node);
    }

    private List<TreeDataNode> getCached(TreeDataNode node) {
        return childrenCache.get(node);
    }

    private List<TreeDataNode> createCache(TreeDataNode node) {
        List<TreeDataNode> children = new ArrayList<>(node.getChildCount());
        childrenCache.put(node, children);
        return children;
    }

    private ShowLevel levelOf(TransactionTypeTreeDataNode node) {
        return node.isBookableTransactionType() ? ShowLevel.ONLY_BOOKABLE_TRANSACTION_TYPES : ShowLevel.EVERYTHING;
    }

    /**
     * A level contains every level with an equal or lower number. EVERYTHING (3) contains all four
     * levels, while TRANSACTION_CATEGORIES (0) contains only itself.
     */
    public enum ShowLevel {
        EVERYTHING(3),
        ONLY_BOOKABLE_TRANSACTION_TYPES(2),
        TRANSACTION_GROUPS(1),
        TRANSACTION_CATEGORIES(0);

        private int level;

        ShowLevel(int level) {
            this.level = level;
        }

        public boolean containsLevel(ShowLevel childLevel) {
            return this.level - childLevel.level >= 0;
        }
    }

    /**
     * This class represents a start value for a transaction group
     */
    public static class StartValueNode extends TreeDataNode {

        private IdentifiableView transactionGroup;
        private TreeDataNode parentNode;

        private StartValueNode(TreeDataNode parentNode, IdentifiableView transactionGroup) {
            super(transactionGroup.getObjectID(),
                    (NameData) UIName.nameDE("Startwert von '%1'")
                            .param("%1", transactionGroup.getNameData())
                            .build(),
                    null,
                    transactionGroup.getUriPath());
            this.parentNode = parentNode;

            this.transactionGroup = transactionGroup;
        }

        public IdentifiableView getTransactionGroup() {
            return transactionGroup;
        }

        /**
         * Returns the node given at construction, which is the group passed by
         * getChildrenForGroup.
         */
        @Override
        public TreeDataNode getParent() {
            return parentNode;
        }

        @Override
        public int getRowFormatID() {
            return Resources.FORMAT_CONTENT_BLUE;
        }

        protected Symbol doGetSymbol() {
            return Symbol.TRANSACTIONTYPE_16;
        }
    }
}
