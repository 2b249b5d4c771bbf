/*
 * Decides whether a copied position tree node may be pasted onto another position node, judged by
 * whether each node's position model is a ledger according to StatisticsUtil. If neither model is
 * a ledger, the paste is allowed at once. If both are ledgers, the configuration of the source's
 * position model must permit the target node's creatable workspace element and that of every node
 * below it. A private unchecked exception ends that tree walk at the first rejected node, and
 * isPermittedPaste turns it into false. When only one of the two models is a ledger, the paste is
 * refused.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.FinancialPositionModelConfigContainer;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;

import java.util.List;

public final class NodeToPasteValidator
{
    private NodeToPasteValidator()
    {
        // All members are static, so construction is refused outright, including through
        // reflection.
        throw new AssertionError("snh: This class is not meant to be instantiated!");
    }

    /**
     * Example: target ledger and source not a ledger gives false from isNotLedgerPair, and false
     * from isPastableTarget because bothLedger is false, so the result is false. The short-circuit
     * or means the costly subtree walk runs only when the first check fails.
     */
    public static boolean isPositionNodePastable(PositionTreeDataNode targetNode, PositionTreeDataNode sourceNode)
    {
        return isNotLedgerPair(targetNode, sourceNode) ||
                isPastableTarget(targetNode, sourceNode);
    }

    private static boolean isNotLedgerPair(final PositionTreeDataNode targetNode, final PositionTreeDataNode sourceNodeCopy)
    {
        // The source copy's OID is held in targetModelOID and the target's in sourceModelOID; both
        // are tested the same way, so the swap does not change the result.
        final long targetModelOID = sourceNodeCopy.getPositionModelOID();
        final long sourceModelOID = targetNode.getPositionModelOID();

        // True only when neither model is a ledger; one ledger side is enough for false.
        if (StatisticsUtil.isLedger(targetModelOID))
        {
            return false;
        }
        else if (StatisticsUtil.isLedger(sourceModelOID))
        {
            return false;
        }
        return true;
    }

    private static boolean isPastableTarget(final PositionTreeDataNode targetNode,
                                            final PositionTreeDataNode sourceNodeCopy)
    {
        final long targetModelOID = sourceNodeCopy.getPositionModelOID();
        final long sourceModelOID = targetNode.getPositionModelOID();

        // The permission walk is only attempted when both sides are ledgers, so no configuration
        // is looked up for mixed pairs.
        final boolean bothLedger = bothLedger(sourceModelOID, targetModelOID);

        final boolean permittedPaste;
        if (bothLedger)
        {
            // The cast compiles because a PositionTreeDataNode is passed where a
            // TypeOwnerTreeDataNode is expected further down.
            permittedPaste = isPermittedPaste(((TypeOwnerTreeDataNode) targetNode), sourceNodeCopy);
        }
        else
        {
            permittedPaste = false;
        }

        return sameLedgerKind(sourceModelOID, targetModelOID) && bothLedger && permittedPaste;
    }

    private static boolean sameLedgerKind(final long sourceModelOID, final long targetModelOID)
    {
        return StatisticsUtil.isLedger(targetModelOID) == StatisticsUtil.isLedger(sourceModelOID);
    }

    private static boolean bothLedger(final long sourceModelOID, final long targetModelOID)
    {
        if (!StatisticsUtil.isLedger(targetModelOID))
        {
            return false;
        }
        else if (!StatisticsUtil.isLedger(sourceModelOID))
        {
            return false;
        }
        return true;
    }

    private static boolean isPermittedPaste(final TypeOwnerTreeDataNode targetNode,
                                            final PositionTreeDataNode sourceNodeClone)
    {
        // The rules come from the source node's model and are applied to the target node and its
        // whole subtree.
        final FinancialPositionModelConfigContainer sourceConfigure =
                StatisticsUtil.getFinancialPositionModelNode(sourceNodeClone.getPositionModelOID()).getConfigContainer();
        // The check methods signal rejection by throwing, so any depth of recursion stops at the
        // first disallowed node and falls straight to the catch.
        try
        {
            checkPermitted(targetNode, sourceConfigure);
            checkChildrenPermitted(targetNode, sourceConfigure);
            return true;
        }
        catch (final PasteRejectedException ignored)
        {
            return false;
        }
    }

    private static void checkPermitted(TypeOwnerTreeDataNode targetNode, FinancialPositionModelConfigContainer sourceConfigure)
    {
        final CreatableWorkspaceElement element = targetNode.getCreatableWorkspaceElement();
        if (!sourceConfigure.isCreatableWorkspaceElementPermitted(element))
        {
            throw new PasteRejectedException();
        }
    }

    private static void checkChildrenPermitted(TypeOwnerTreeDataNode targetNode, FinancialPositionModelConfigContainer sourceConfigure)
    {
        // getChildren is raw here, so the list is cast to iterate it as tree nodes.
        @SuppressWarnings("unchecked") final List children = targetNode.getChildren();
        //noinspection unchecked
        for (final TreeDataNode o : (List<TreeDataNode>) children)
        {
            checkNodePermitted(o, sourceConfigure);
        }
        // Runs after all direct children pass; only PositionTreeDataNode children are descended
        // into, each re-checking its own children, so the walk is depth-first over position nodes.
        children.stream().filter(o -> o instanceof PositionTreeDataNode).forEach(o -> checkChildrenPermitted(((PositionTreeDataNode) o), sourceConfigure));
    }

    private static void checkNodePermitted(TreeDataNode targetNode, FinancialPositionModelConfigContainer sourceConfigure)
    {
        // Children that carry no workspace element type are not checked and never cause a
        // rejection.
        if (targetNode instanceof TypeOwnerTreeDataNode)
        {
            final CreatableWorkspaceElement element = ((TypeOwnerTreeDataNode) targetNode).getCreatableWorkspaceElement();
            if (!sourceConfigure.isCreatableWorkspaceElementPermitted(element, targetNode))
            {
                throw new PasteRejectedException();
            }
        }
    }

    /**
     * No message or stack use; it only carries rejection out of the recursion and never leaves
     * this class.
     */
    private static final class PasteRejectedException extends RuntimeException
    {
        public PasteRejectedException()
        {
        }
    }
}
