/*
 * Remembers a tree row by its identifying values (an account or consolidation unit plus a row
 * type) instead of by its node object, so the row can be found again in a model passed in later.
 * fromTreePath maps the last node of a path to an account key and row type. For a unit row, it
 * maps to the unit key with a parent cache for the holder account. findPath returns a fresh path
 * by scanning the given model's root children, or, for units, the parent row's children. equals
 * and hashCode cover key, parent and type, so two caches built for the same row compare equal.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.intercompanyconsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationBookingProfitCenterHolderEntryNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.QuoteConsolidationEntryNode;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ConsolidationBaseProfitCenterHolderEntryNode;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ConsolidationProfitCenterEntryNode;

import java.util.List;

import javax.swing.tree.TreePath;

class TreePathCache {

    /**
     * Returns null for a null path or an unrecognized node class. A unit row always gets an
     * ACCOUNT_BASE parent built from node.getParent(), so findPath searches for it only under base
     * holder rows.
     */
    static TreePathCache fromTreePath(TreePath selectedNode) {
        if (selectedNode == null) {
            return null;
        }

        Object lastPathComponent = selectedNode.getLastPathComponent();
        if (lastPathComponent instanceof ConsolidationBaseProfitCenterHolderEntryNode) {
            return new TreePathCache(((ConsolidationBaseProfitCenterHolderEntryNode) lastPathComponent).getContainer().getAccount(), null, TreePathCache.Type.ACCOUNT_BASE);
        } else if (lastPathComponent instanceof ConsolidationBookingProfitCenterHolderEntryNode) {
            return new TreePathCache(((ConsolidationBookingProfitCenterHolderEntryNode) lastPathComponent).getContainer().getAccount(), null, TreePathCache.Type.ACCOUNT_BOOKING);
        } else if (lastPathComponent instanceof QuoteConsolidationEntryNode) {
            return new TreePathCache(((QuoteConsolidationEntryNode) lastPathComponent).getContainer().getAccount(), null, TreePathCache.Type.ACCOUNT_TARGET);
        } else if (lastPathComponent instanceof ConsolidationProfitCenterEntryNode) {
            ConsolidationProfitCenterEntryNode node = (ConsolidationProfitCenterEntryNode) lastPathComponent;
            TreePathCache parentCache = new TreePathCache(node.getParent().getContainer().getAccount(), null, TreePathCache.Type.ACCOUNT_BASE);
            return new TreePathCache(node.getContainer().getConsolidationUnit(), parentCache, TreePathCache.Type.UNIT);
        } else {
            return null;
        }
    }

    /**
     * The account view for the three account types and the consolidation unit for UNIT;
     * fromTreePath sets parent only for UNIT.
     */
    private final Object key;
    private final TreePathCache parent;
    private final Type type;

    TreePathCache(Object key, TreePathCache parent, Type type) {
        this.key = key;
        this.parent = parent;
        this.type = type;
    }

    /**
     * The three account types name which root-level node class the key came from; UNIT marks a
     * child of a base holder row.
     */
    public enum Type {
        ACCOUNT_BASE, ACCOUNT_BOOKING, ACCOUNT_TARGET, UNIT
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TreePathCache that = (TreePathCache) o;

        // Compares parents recursively, so for UNIT both the unit and its holder account must
        // match.
        if (parent != null ? !parent.equals(that.parent) : that.parent != null) return false;
        if (key != null ? !key.equals(that.key) : that.key != null) return false;
        if (type != that.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual multiplier 31, counting null fields as 0, consistent
        // with equals.
        int result = (key != null ? key.hashCode() : 0);
        result = 31 * result + (parent != null ? parent.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    TreePath findPath(AbstractLNTreeTableViewModel model) {
        if (type == Type.UNIT) {
            // A UNIT cache needs a non-null parent; fromTreePath always supplies one.
            TreePath parentPath = parent.findPath(model);
            if (parentPath == null) {
                return null;
            }
            Object lastPathComponent = parentPath.getLastPathComponent();
            // If the parent path does not end at a base holder row, nothing is searched and the
            // method returns null.
            if (lastPathComponent instanceof ConsolidationBaseProfitCenterHolderEntryNode) {
                for (ConsolidationProfitCenterEntryNode child : (List<ConsolidationProfitCenterEntryNode>) (List) ((ConsolidationBaseProfitCenterHolderEntryNode) lastPathComponent).getChildNodes()) {
                    if (child.getContainer().getConsolidationUnit().equals(key)) {
                        return model.getPath(child);
                    }
                }
            }
        } else {
            // Only the root's direct children are scanned, and the first one whose node class fits
            // this type and whose account equals key wins. For example, an ACCOUNT_BOOKING key
            // skips base holder and quote nodes even when they carry the same account.
            int childCount = model.getChildCount(model.getRoot());
            for (int i = 0; i < childCount; i++) {
                Object child = model.getChild(model.getRoot(), i);
                IdentifiableView accountView = null;
                if (child instanceof ConsolidationBaseProfitCenterHolderEntryNode && type == Type.ACCOUNT_BASE) {
                    accountView = ((ConsolidationBaseProfitCenterHolderEntryNode) child).getContainer().getAccount();
                } else if (child instanceof ConsolidationBookingProfitCenterHolderEntryNode && type == Type.ACCOUNT_BOOKING) {
                    accountView = ((ConsolidationBookingProfitCenterHolderEntryNode) child).getContainer().getAccount();
                } else if (child instanceof QuoteConsolidationEntryNode && type == Type.ACCOUNT_TARGET) {
                    accountView = ((QuoteConsolidationEntryNode) child).getContainer().getAccount();
                }
                if (accountView != null && accountView.equals(key)) {
                    return model.getPath(child);
                }
            }
        }
        return null;
    }

}
