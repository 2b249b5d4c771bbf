/*
 * Gives each node of the combination, relation and account tree a key made of identifiables
 * instead of the node itself, so a selection can be found again after the tree model is rebuilt.
 * fromPath builds a chain of keys from the last node upward: an account key points to a relation
 * key, which points to a combination key named by its two consolidation units. findPath resolves
 * that chain from the top. It locates the combination among the root's children, then the relation
 * among the combination's children, then the account among the relation's children. equals and
 * hashCode cover all four fields.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.partnerAccountConsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDefaultEntryNode;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.ConsolidationBECombinationContainer;

import javax.swing.tree.TreePath;

import ln.base_util.Util;

/**
 * What firstUnit holds depends on kind: the first consolidation unit for COMBINATION and RELATION,
 * the account for ACCOUNT. secondUnit is set only for COMBINATION.
 */
final class PartnerAccountConsolidationNodeKey {
    private final IdentifiableView firstUnit;
    private final IdentifiableView secondUnit;
    private final PartnerAccountConsolidationNodeKey parentKey;
    private final NodeKind kind;

    private static enum NodeKind {
        COMBINATION,
        RELATION,
        ACCOUNT
    }

    /**
     * Returns null for a null path or any other node type. For a relation node the parent is taken
     * as a combination node. For an entry node the parent is cast to a relation node, whose own
     * parent is the combination. Keys for these ancestors are rebuilt from the nodes' containers.
     */
    static PartnerAccountConsolidationNodeKey fromPath(TreePath path) {
        if (path == null) {
            return null;
        } else {
            Object treeNode = path.getLastPathComponent();
            ConsolidationBECombinationContainer container;
            if (treeNode instanceof PartnerAccountConsolidationCombinationNode) {
                container = ((PartnerAccountConsolidationCombinationNode)treeNode).getContainer();
                return new PartnerAccountConsolidationNodeKey(container.getConsolidationUnit1(), container.getConsolidationUnit2(), (PartnerAccountConsolidationNodeKey)null, NodeKind.COMBINATION);
            } else if (treeNode instanceof PartnerAccountConsolidationRelationNode) {
                PartnerAccountConsolidationRelationNode relationNode = (PartnerAccountConsolidationRelationNode)treeNode;
                container = relationNode.getParent().getContainer();
                PartnerAccountConsolidationNodeKey parentKey = new PartnerAccountConsolidationNodeKey(container.getConsolidationUnit1(), container.getConsolidationUnit2(), (PartnerAccountConsolidationNodeKey)null, NodeKind.COMBINATION);
                // Within its combination, a relation is told apart by its first consolidation unit
                // only.
                return new PartnerAccountConsolidationNodeKey(relationNode.getContainer().getConsolidationUnit1(), (IdentifiableView)null, parentKey, NodeKind.RELATION);
            } else if (treeNode instanceof ConsolidationDefaultEntryNode) {
                ConsolidationDefaultEntryNode entryNode = (ConsolidationDefaultEntryNode)treeNode;
                container = ((PartnerAccountConsolidationRelationNode)entryNode.getParent()).getParent().getContainer();
                PartnerAccountConsolidationNodeKey partnerKey = new PartnerAccountConsolidationNodeKey(container.getConsolidationUnit1(), container.getConsolidationUnit2(), (PartnerAccountConsolidationNodeKey)null, NodeKind.COMBINATION);
                PartnerAccountConsolidationNodeKey relationKey = new PartnerAccountConsolidationNodeKey(((PartnerAccountConsolidationRelationNode)entryNode.getParent()).getContainer().getConsolidationUnit1(), (IdentifiableView)null, partnerKey, NodeKind.RELATION);
                // The account goes into firstUnit, which gives a chain three levels deep: account,
                // relation, combination.
                return new PartnerAccountConsolidationNodeKey(entryNode.getContainer().getAccount(), (IdentifiableView)null, relationKey, NodeKind.ACCOUNT);
            } else {
                return null;
            }
        }
    }

    PartnerAccountConsolidationNodeKey(IdentifiableView firstUnit, IdentifiableView secondUnit, PartnerAccountConsolidationNodeKey parentKey, NodeKind kind) {
        this.firstUnit = firstUnit;
        this.secondUnit = secondUnit;
        this.parentKey = parentKey;
        this.kind = kind;
    }

    /**
     * Parent keys are compared recursively first, so two account keys are equal only when their
     * whole chains up to the combination match.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && this.getClass() == obj.getClass()) {
            PartnerAccountConsolidationNodeKey that = (PartnerAccountConsolidationNodeKey)obj;
            if (this.parentKey != null) {
                if (!this.parentKey.equals(that.parentKey)) {
                    return false;
                }
            } else if (that.parentKey != null) {
                return false;
            }

            if (this.firstUnit != null) {
                if (!this.firstUnit.equals(that.firstUnit)) {
                    return false;
                }
            } else if (that.firstUnit != null) {
                return false;
            }

            if (this.secondUnit != null) {
                if (!this.secondUnit.equals(that.secondUnit)) {
                    return false;
                }
            } else if (that.secondUnit != null) {
                return false;
            }

            if (this.kind != that.kind) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Follows equals field by field with the 31 multiplier, so equal keys give equal hash codes.
     */
    public int hashCode() {
        int result = this.firstUnit != null ? this.firstUnit.hashCode() : 0;
        result = 31 * result + (this.secondUnit != null ? this.secondUnit.hashCode() : 0);
        result = 31 * result + (this.parentKey != null ? this.parentKey.hashCode() : 0);
        result = 31 * result + (this.kind != null ? this.kind.hashCode() : 0);
        return result;
    }

    /**
     * Returns the node's current path, or null. ACCOUNT and RELATION keys resolve their parent key
     * first, so a missing combination or relation makes the whole lookup null. A parent path that
     * ends in an unexpected node type also gives null.
     */
    TreePath findPath(AbstractLNTreeTableViewModel viewModel) {
        if (this.kind == NodeKind.ACCOUNT) {
            TreePath relationPath = this.parentKey.findPath(viewModel);
            if (relationPath == null) {
                return null;
            }

            Object treeNode = relationPath.getLastPathComponent();
            if (treeNode instanceof PartnerAccountConsolidationRelationNode) {
                for (ConsolidationDefaultEntryNode entryNode : ((PartnerAccountConsolidationRelationNode)treeNode).getChildNodes()) {
                    // An entry matches when its account equals firstUnit under Util.equals; the
                    // first such child is taken.
                    if (Util.equals(entryNode.getContainer().getAccount(), this.firstUnit)) {
                        return viewModel.getPath(entryNode);
                    }
                }
            }
        } else if (this.kind == NodeKind.RELATION) {
            TreePath parentPath = this.parentKey.findPath(viewModel);
            if (parentPath == null) {
                return null;
            }

            Object treeNode = parentPath.getLastPathComponent();
            if (treeNode instanceof PartnerAccountConsolidationCombinationNode) {
                for (PartnerAccountConsolidationRelationNode node : ((PartnerAccountConsolidationCombinationNode)treeNode).getChildNodes()) {
                    if (Util.equals(node.getContainer().getConsolidationUnit1(), this.firstUnit)) {
                        return viewModel.getPath(node);
                    }
                }
            }
        } else {
            // COMBINATION keys are looked up among the root's direct children only.
            int count = viewModel.getChildCount(viewModel.getRoot());

            for (int i = 0; i < count; ++i) {
                Object treeNode = viewModel.getChild(viewModel.getRoot(), i);
                IdentifiableView firstUnit2 = null;
                IdentifiableView secondUnit2 = null;
                if (treeNode instanceof PartnerAccountConsolidationCombinationNode && this.kind == NodeKind.COMBINATION) {
                    firstUnit2 = ((PartnerAccountConsolidationCombinationNode)treeNode).getContainer().getConsolidationUnit1();
                    secondUnit2 = ((PartnerAccountConsolidationCombinationNode)treeNode).getContainer().getConsolidationUnit2();
                }

                // Both units must match, so the combination of A with B is told apart from the
                // combination of A with C.
                if (Util.equals(this.firstUnit, firstUnit2) && Util.equals(this.secondUnit, secondUnit2)) {
                    return viewModel.getPath(treeNode);
                }
            }
        }

        return null;
    }
}
