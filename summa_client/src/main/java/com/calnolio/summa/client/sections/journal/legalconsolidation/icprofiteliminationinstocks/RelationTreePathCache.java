/*
 * Stores a tree position as a value key so that it can be found again after the tree model is
 * rebuilt. A relation is keyed by its two consolidation units; an entry is keyed by its account
 * plus a parent key for its relation. fromTreePath builds a key from a selected path, and
 * findTreePath resolves it against a model, first the relation and then the entry beneath it.
 * equals and hashCode compare all four fields, so keys work in sets and maps.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDefaultEntryNode;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ConsolidationBERelationContainer;

import javax.swing.tree.TreePath;

import ln.base_util.Util;

/**
 * Remembers a tree path by the consolidation units of its relation and, for entries, by the account,
 * so that the path can be found again in a rebuilt tree model.
 */
final class RelationTreePathCache {

    /**
     * For DEFAULT keys this slot holds the entry's account, and consolidationUnit2 is null.
     */
    private final IdentifiableView consolidationUnit1;
    private final IdentifiableView consolidationUnit2;
    /**
     * Set only for DEFAULT keys, where it is the RELATION key of the entry's relation.
     */
    private final RelationTreePathCache parent;
    private final Type type;

    static RelationTreePathCache fromTreePath(TreePath treePath) {
        // Returns null for a null path and for any last component that is neither a relation nor a
        // default entry node.
        if (treePath == null) {
            return null;
        }

        final Object component = treePath.getLastPathComponent();
        if (component instanceof ICProfitEliminationInStocksRelationNode) {
            final ConsolidationBERelationContainer relation =
                    ((ICProfitEliminationInStocksRelationNode) component).getContainer();
            return new RelationTreePathCache(relation.getConsolidationUnit1(),
                    relation.getConsolidationUnit2(),
                    null, Type.RELATION);
        }

        if (component instanceof ConsolidationDefaultEntryNode<?>) {
            final ConsolidationDefaultEntryNode<?> node =
                    (ConsolidationDefaultEntryNode<?>) component;
            final ConsolidationBERelationContainer relation =
                    ((ICProfitEliminationInStocksRelationNode) node.getParent()).getContainer();
            // The parent key is built the same way as in the RELATION branch, so it equals the key
            // of the selected relation itself.
            final RelationTreePathCache parentCache =

                    new RelationTreePathCache(relation.getConsolidationUnit1(),
                            relation.getConsolidationUnit2(), null, Type.RELATION);
            return new RelationTreePathCache(node.getContainer().getAccount(), null, parentCache, Type.DEFAULT);
        }

        return null;
    }

    RelationTreePathCache(IdentifiableView consolidationUnit1, IdentifiableView consolidationUnit2,
                          RelationTreePathCache parent, Type type) {
        this.consolidationUnit1 = consolidationUnit1;
        this.consolidationUnit2 = consolidationUnit2;
        this.parent = parent;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RelationTreePathCache that = (RelationTreePathCache) o;

        // Parent keys are compared recursively, so two entry keys are equal only when both their
        // accounts and their relations match.
        if (parent != null ? !parent.equals(that.parent) : that.parent != null) return false;
        if (consolidationUnit1 != null
                ? !consolidationUnit1.equals(that.consolidationUnit1) : that.consolidationUnit1 != null) return false;
        if (consolidationUnit2 != null
                ? !consolidationUnit2.equals(that.consolidationUnit2) : that.consolidationUnit2 != null) return false;
        return type == that.type;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, combined with the usual factor of 31, so equal keys
        // hash alike.
        int result = consolidationUnit1 != null ? consolidationUnit1.hashCode() : 0;
        result = 31 * result + (consolidationUnit2 != null ? consolidationUnit2.hashCode() : 0);
        result = 31 * result + (parent != null ? parent.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    TreePath findTreePath(AbstractLNTreeTableViewModel model) {
        if (type == Type.DEFAULT) {
            // The relation is resolved first. If it no longer exists in the model, the entry
            // cannot be found and null is returned.
            final TreePath parentPath = parent.findTreePath(model);
            if (parentPath == null) {
                return null;
            }

            final Object parentNode = parentPath.getLastPathComponent();
            if (parentNode instanceof ICProfitEliminationInStocksRelationNode) {
                for (ConsolidationDefaultEntryNode<ICProfitEliminationInStocksRelationNode> node :
                        ((ICProfitEliminationInStocksRelationNode) parentNode).getChildNodes()) {
                    // The first child whose account equals the stored one wins, so with duplicate
                    // accounts the first match is returned.
                    if (Util.equals(node.getContainer().getAccount(), consolidationUnit1)) {
                        return model.getPath(node);
                    }
                }
            }
        } else {
            // Only the root's direct children are searched, so relations must sit directly under
            // the root.
            int size = model.getChildCount(model.getRoot());
            for (int i = 0; i < size; i++) {
                Object root = model.getChild(model.getRoot(), i);
                // A child that is not a relation leaves both units null. That child matches only a
                // key whose two units are both null.
                IdentifiableView unit1 = null, unit2 = null;
                if (root instanceof ICProfitEliminationInStocksRelationNode) {
                    if (type == Type.RELATION) {
                        unit1 = ((ICProfitEliminationInStocksRelationNode) root).getContainer().getConsolidationUnit1();
                        unit2 = ((ICProfitEliminationInStocksRelationNode) root).getContainer().getConsolidationUnit2();
                    }
                }
                // For key (A, B), this returns the first root child whose relation has first unit
                // A and second unit B.
                if (Util.equals(consolidationUnit1, unit1) && Util.equals(consolidationUnit2, unit2)) {
                    return model.getPath(root);
                }
            }
        }

        // null when no node in the model matches the key.
        return null;
    }

    public enum Type {
        RELATION, DEFAULT
    }
}
