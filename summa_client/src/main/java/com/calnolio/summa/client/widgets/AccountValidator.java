package com.calnolio.summa.client.widgets;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.combobox.TreeSelectionValidatorResponse;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.ReferencePositionWrapper;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;

/**
 * Base for account selection validators. Subclasses implement the non-throwing check, and the
 * throwing variants wrap it in a SelectionException.
 */
public abstract class AccountValidator
{
	private final boolean allowAccountUnderReference;

	protected AccountValidator(boolean allowAccountUnderReference)
	{
		this.allowAccountUnderReference = allowAccountUnderReference;
	}

	public abstract TreeSelectionValidatorResponse checkSelectionWithoutException(IdentifiableView view);

	/**
	 * Final, so the throwing check always agrees with checkSelectionWithoutException.
	 */
	public final void checkSelection(IdentifiableView view) throws SelectionException
	{
		TreeSelectionValidatorResponse response = checkSelectionWithoutException(view);
		if (!response.isValid())
		{
			throw new SelectionException(response.getMessage());
		}
	}

	/**
	 * Checks whether a node in the multi dimension tree lies below a reference node.
	 * A reference node itself is always valid. Below a reference, a position is never valid,
	 * and an account is only valid if selecting accounts under a reference is allowed and the
	 * account of the view node is the same as the account of the dimension node.
	 */
	public TreeSelectionValidatorResponse checkSelectionForReferenceParentsWithoutException(MultiDimNode multiDimNode)
	{
		// Casts the ValueHolders dimension node to IdentifiableViewDimNode. A node of another type
		// throws ClassCastException.
		IdentifiableViewDimNode node = (IdentifiableViewDimNode) multiDimNode.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders);
		if (node instanceof ReferencePositionWrapper)
		{
			return TreeSelectionValidatorResponse.OK;
		}
		else if (findReferenceWrapper(multiDimNode) != null)
		{
			IdentifiableView identifiableView = node.getIdentifiableView();
			if (identifiableView instanceof AccountTreeDataNode)
			{
				// The view node must also be an AccountTreeDataNode or the cast fails. Its object
				// ID must equal the dimension node's ID.
				if (!allowAccountUnderReference || !Util.equals(Long.valueOf(((AccountTreeDataNode) multiDimNode.getViewNode()).getObjectID()), Long.valueOf(((AccountTreeDataNode) identifiableView).getObjectID())))
				{
					return new TreeSelectionValidatorResponse(UIText.DE("Sie haben ein Konto unterhalb einer Referenz gewählt." +
							      " Konten aus anderen Arbeitsbereichen sind keine gültige Auswahl!"), null);
				}
			}
			else if (identifiableView instanceof PositionTreeDataNode)
			{
				return new TreeSelectionValidatorResponse(UIText.DE("Sie haben eine Position unterhalb einer Referenz gewählt." +
						" Positionen aus anderen Arbeitsbereichen sind keine gültige Auswahl!"), null);
			}
		}
		// Identifiable types other than accounts and positions pass even below a reference.
		return TreeSelectionValidatorResponse.OK;
	}

	public void checkSelectionForReferenceParents(MultiDimNode multiDimNode) throws SelectionException
	{
		TreeSelectionValidatorResponse response = checkSelectionForReferenceParentsWithoutException(multiDimNode);
		if (!response.isValid())
		{
			throw new SelectionException(response.getMessage());
		}
	}

	/**
	 * Retrieves the {@link IdentifiableView} from the given view node. If the view node is a reference node
	 * (a {@link ReferencePositionWrapper}), the wrapped position is returned.
	 */
	public IdentifiableView fromViewNode(MultiDimNode viewNode)
	{
		IdentifiableViewDimNode dimNode = (IdentifiableViewDimNode) viewNode.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders);
		// Reference nodes resolve to their wrapped position, other nodes to their own view.
		return dimNode instanceof ReferencePositionWrapper ? ((ReferencePositionWrapper) dimNode).getWrappedPosition() : dimNode.getIdentifiableView();
	}

	/**
	 * Checks whether the value is equal to the wrapped position of the given dimension node and whether
	 * or not the node does or does not reference a position in another workspace.
	 */
	public boolean isValidViewNode(MultiDimNode viewNode, IdentifiableView value)
	{
		IdentifiableViewDimNode dimNode = (IdentifiableViewDimNode) viewNode.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders);
		IdentifiableView identifiableView = dimNode instanceof ReferencePositionWrapper ? ((ReferencePositionWrapper) dimNode).getWrappedPosition()
				: dimNode.getIdentifiableView();
		// The value must equal the resolved view first. A failed reference check is reported as
		// false, not thrown.
		if (Util.equals(identifiableView, value))
		{
			try
			{
				checkSelectionForReferenceParents(viewNode);
				return true;
			}
			catch (SelectionException e)
			{
				return false;
			}
		}
		return false;
	}

	protected boolean isAccountSelectionUnderReferenceAllowed()
	{
		return allowAccountUnderReference;
	}

	/**
	 * Walks up the parents from the node itself. Returns null when the root is reached without
	 * finding a wrapper. Recursion depth equals the tree depth.
	 */
	private ReferencePositionWrapper findReferenceWrapper(MultiDimNode multiDimNode)
	{
		DimObject node = multiDimNode.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders);
		if (node instanceof ReferencePositionWrapper)
		{
			return (ReferencePositionWrapper) node;
		}
		else if (multiDimNode.getParent() != null)
		{
			return findReferenceWrapper(multiDimNode.getParent());
		}
		return null;
	}
}
