/*
 * Turns a selected node of the partner account consolidation tree into a key that does not hold
 * the node itself, so the matching node can be found again in a tree model that may have been
 * rebuilt. fromPath reads the last node of a path and records three things: the identifiable that
 * tells the node apart (a consolidation unit or an account), its kind and, for nested nodes, a key
 * for its parent. findPath walks the model from the top, resolving the parent key first and then
 * searching that parent's children. equals and hashCode cover all three fields, so keys can be
 * compared across rebuilds.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.partnerAccountConsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDefaultEntryNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDeferredTaxesNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationHeaderDeferredTaxesNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ExtendedConsolidationEntryNode;

import javax.swing.tree.TreePath;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * fromPath gives DEFAULT and TAXES keys a parent key and gives the other kinds none. findPath
 * relies on this, because it follows parentKey for those two kinds.
 */
class PartnerAccountConsolidationEntryKey {
    // Stands in for the deferred taxes header node, which has no identifiable of its own
    private static final IdentifiableView placeholderView;
    /**
     * Holds the unit of a relation node, or the account of a default, difference or taxes node. A
     * taxes header key holds the shared placeholder instead.
     */
    private final IdentifiableView view;
    private final PartnerAccountConsolidationEntryKey parentKey;
    private final EntryKind kind;

    /**
     * Returns null for a null path, for a node type not handled here and for a taxes node without
     * an account, so callers must expect no key. A default entry node is taken to sit directly
     * under a relation node, and its parent is cast without a check.
     */
    static PartnerAccountConsolidationEntryKey fromPath(TreePath path) {
        if (path == null) {
            return null;
        } else {
            Object treeNode = path.getLastPathComponent();
            if (treeNode instanceof PartnerAccountConsolidationRelationNode) {
                return new PartnerAccountConsolidationEntryKey(((PartnerAccountConsolidationRelationNode)treeNode).getContainer().getConsolidationUnit1(), (PartnerAccountConsolidationEntryKey)null, EntryKind.RELATION);
            } else if (treeNode instanceof ExtendedConsolidationEntryNode) {
                return new PartnerAccountConsolidationEntryKey(((ExtendedConsolidationEntryNode)treeNode).getContainer().getAccount(), (PartnerAccountConsolidationEntryKey)null, EntryKind.DIFF);
            } else if (treeNode instanceof ConsolidationDefaultEntryNode) {
                ConsolidationDefaultEntryNode entryNode = (ConsolidationDefaultEntryNode)treeNode;
                // The relation key is rebuilt from the parent node, so two entries with the same
                // account under different relations get different keys.
                PartnerAccountConsolidationEntryKey relationKey = new PartnerAccountConsolidationEntryKey(((PartnerAccountConsolidationRelationNode)entryNode.getParent()).getContainer().getConsolidationUnit1(), (PartnerAccountConsolidationEntryKey)null, EntryKind.RELATION);
                return new PartnerAccountConsolidationEntryKey(entryNode.getContainer().getAccount(), relationKey, EntryKind.DEFAULT);
            } else if (treeNode instanceof ConsolidationDeferredTaxesNode) {
                ConsolidationDeferredTaxesNode taxesNode = (ConsolidationDeferredTaxesNode)treeNode;
                if (taxesNode.getAccount() == null) {
                    return null;
                } else {
                    // Every taxes key gets an equal header parent, because the placeholder is one
                    // shared instance. findPath then finds the header by its kind alone.
                    PartnerAccountConsolidationEntryKey parentKey = new PartnerAccountConsolidationEntryKey(placeholderView, (PartnerAccountConsolidationEntryKey)null, EntryKind.TAXES_HEADER);
                    return new PartnerAccountConsolidationEntryKey(taxesNode.getAccount(), parentKey, EntryKind.TAXES);
                }
            } else {
                return null;
            }
        }
    }

    PartnerAccountConsolidationEntryKey(IdentifiableView view, PartnerAccountConsolidationEntryKey parentKey, EntryKind kind) {
        this.view = view;
        this.parentKey = parentKey;
        this.kind = kind;
    }

    /**
     * Compares the parent key first, which recurses up the chain of keys, then the view, then the
     * kind. A null field matches only null.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && this.getClass() == obj.getClass()) {
            PartnerAccountConsolidationEntryKey that = (PartnerAccountConsolidationEntryKey)obj;
            if (this.parentKey != null) {
                if (!this.parentKey.equals(that.parentKey)) {
                    return false;
                }
            } else if (that.parentKey != null) {
                return false;
            }

            if (this.view != null) {
                if (!this.view.equals(that.view)) {
                    return false;
                }
            } else if (that.view != null) {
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
     * Uses the same fields as equals, combined by the multiply-by-31 scheme, so equal keys give
     * equal hashes. The parent's hash recurses up the chain.
     */
    public int hashCode() {
        int result = this.view != null ? this.view.hashCode() : 0;
        result = 31 * result + (this.parentKey != null ? this.parentKey.hashCode() : 0);
        result = 31 * result + (this.kind != null ? this.kind.hashCode() : 0);
        return result;
    }

    /**
     * Returns the current path of the node this key names, or null when that node is no longer in
     * the model. For DEFAULT and TAXES the parent is located first and only its children are
     * searched. All other kinds are looked for among the root's direct children only. The first
     * match wins.
     */
    TreePath findPath(AbstractLNTreeTableViewModel viewModel) {
        TreePath parentPath;
        if (this.kind == EntryKind.DEFAULT) {
            parentPath = this.parentKey.findPath(viewModel);
            if (parentPath == null) {
                return null;
            }

            Object treeNode = parentPath.getLastPathComponent();
            if (treeNode instanceof PartnerAccountConsolidationRelationNode) {
                for (ConsolidationDefaultEntryNode entryNode : ((PartnerAccountConsolidationRelationNode)treeNode).getChildNodes()) {
                    // A default entry matches when its account equals this key's view.
                    if (entryNode.getContainer().getAccount().equals(this.view)) {
                        return viewModel.getPath(entryNode);
                    }
                }
            }
        } else if (this.kind == EntryKind.TAXES) {
            parentPath = this.parentKey.findPath(viewModel);
            if (parentPath == null) {
                return null;
            }

            Object treeNode = parentPath.getLastPathComponent();
            if (treeNode instanceof ConsolidationHeaderDeferredTaxesNode) {
                for (ConsolidationDeferredTaxesNode taxesNode : ((ConsolidationHeaderDeferredTaxesNode)treeNode).getChildNodes()) {
                    // Taxes nodes without an account are skipped, since fromPath gives them no
                    // key.
                    if (taxesNode.getAccount() != null && taxesNode.getAccount().equals(this.view)) {
                        return viewModel.getPath(taxesNode);
                    }
                }
            }
        } else {
            int count = viewModel.getChildCount(viewModel.getRoot());

            for (int i = 0; i < count; ++i) {
                Object treeNode = viewModel.getChild(viewModel.getRoot(), i);
                IdentifiableView view2 = null;
                // The kind check stops, for example, a relation key from matching a difference
                // entry whose account equals the relation's unit.
                if (treeNode instanceof PartnerAccountConsolidationRelationNode && this.kind == EntryKind.RELATION) {
                    view2 = ((PartnerAccountConsolidationRelationNode)treeNode).getContainer().getConsolidationUnit1();
                } else if (treeNode instanceof ExtendedConsolidationEntryNode && this.kind == EntryKind.DIFF) {
                    view2 = ((ExtendedConsolidationEntryNode)treeNode).getContainer().getAccount();
                } else if (treeNode instanceof ConsolidationHeaderDeferredTaxesNode && this.kind == EntryKind.TAXES_HEADER) {
                    // The header has no identifiable of its own, so a header node at the root
                    // matches a TAXES_HEADER key holding the placeholder.
                    view2 = placeholderView;
                }

                if (view2 != null && view2.equals(this.view)) {
                    return viewModel.getPath(treeNode);
                }
            }
        }

        return null;
    }

    static {
        placeholderView = new IdentifiableView((NameData)Name.valueOf("Dummy"), null);
    }

    static enum EntryKind {
        RELATION,
        DEFAULT,
        DIFF,
        TAXES,
        TAXES_HEADER
    }
}
