package com.calnolio.summa.database.model.fi;

import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.model.smartaccounting.SmartAccountingTreeConfiguration;

import java.util.Iterator;
import java.util.function.Consumer;

import ln.base_util.IteratorUtil;
import ln.base_util.Tree;

import calnolio.api.rest.Resource;

public class FIUtil
{
	/**
	 * method walks through the time level and the given financial dimension tree and passes each HierarchyElement of
	 * the combinations where read access is granted on both dimension elements to the callback
	 *
	 * @param tree
	 *            the multidimensional tree to walk through
	 * @param dimension
	 *            the financial dimension
	 * @param callback
	 *            receives each HierarchyElement
	 */
	public static void walkThroughTimelevelAndFinancialDimTree(MultidimensionalTree tree, final TreeDimension dimension,
			Consumer<HierarchyElement> callback)
	{
		Iterator<InnerMultidimensionalTree> treeIterator = tree.getTreeIterator();
		while (treeIterator.hasNext())
		{
			InnerMultidimensionalTree directory = treeIterator.next();
			// A directory is skipped unless both its time level element and its element of the
			// given dimension grant value read access. Both elements must be Resources, or the
			// cast fails.
			if (((Resource) directory.getDimensionElement(TreeDimension.TIME_LEVEL)).hasValueReadAccess()
					&& ((Resource) directory.getDimensionElement(dimension)).hasValueReadAccess())
			{
				// The Tree adapter walks the element hierarchy below the directory root through
				// getChildren, and every element the iterator yields is passed to the callback.
				Iterator<HierarchyElement> itr = IteratorUtil
						.getTreeIterator(new Tree<HierarchyElement>()
						{

							@Override
							public HierarchyElement getRoot()
							{
								return directory.getRoot();
							}

							@Override
							public Iterator<? extends HierarchyElement> getChildren(HierarchyElement te)
							{
								return te.getChildren().iterator();
							}
						});
				while (itr.hasNext())
				{
					callback.accept(itr.next());
				}
			}
		}
	}

	/**
	 * Calculates the level or depth of a search element.
	 *
	 * @param element
	 *            the search element
	 * @return the level (start with 0 for root)
	 */
	public static int calculateLevel(SearchElement element)
	{
		// The count starts at -1 because the loop also counts the element itself. A root with a
		// null parent gives 0, and its child gives 1. A null element throws NullPointerException.
		int level = -1;
		SearchElement current = element;
		do
		{
			current = current.getParent();
			++level;
		} while (current != null);

		return level;
	}

	/**
	 * Checks whether the node belongs to a smart accounting multidimensional tree.
	 *
	 * @param accountNode
	 *            the node to check, may be null
	 * @return true if the node's tree is part of a smart accounting workspace
	 */
	public static boolean isSmartAccountingWorkspace(Node accountNode)
	{
		// A null node, or a node whose tree is not an InnerMultidimensionalTree, yields false.
		if (accountNode != null)
		{
			com.calnolio.sarah.database.model.tree.Tree accountTree = accountNode.getTree();
			if (accountTree instanceof InnerMultidimensionalTree)
			{
				InnerMultidimensionalTree imt = (InnerMultidimensionalTree) accountTree;
				// The check is made on the parent multidimensional tree, not on the inner tree
				// that holds the node.
				return SmartAccountingTreeConfiguration.isSmartAccountingMultidimensionalTree(imt
						.getParentMultiDimensionalTree());
			}
		}
		return false;
	}
}
