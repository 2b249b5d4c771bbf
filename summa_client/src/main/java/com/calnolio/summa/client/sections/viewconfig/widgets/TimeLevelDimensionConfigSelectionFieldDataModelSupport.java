package com.calnolio.summa.client.sections.viewconfig.widgets;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.datamodel.TimeLevelDataModel;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_util.Util;

/**
 * Dimension hierarchy for a {@link DimensionConfigSelectionField} in the value financial view
 * configuration section. For time level dimensions, the {@link TimeLevelDataModel} provides the
 * hierarchy.
 *
 */
public class TimeLevelDimensionConfigSelectionFieldDataModelSupport implements TreeAdapter {

	/**
	 * Fetched once per instance, so adding and removing listeners always act on the same model.
	 */
	private final TimeLevelDataModel timeLevelDataModel =
		DimensionAccess.getInstance().getTimeLevelDataModel();

	@Override
	public void addDataModelListener(DataModelListener dataModelListener) {
		DataModelAccess.addDataModelListener(timeLevelDataModel, dataModelListener);
	}

	@Override
	public void removeDataModelListener(DataModelListener dataModelListener) {
		DataModelAccess.removeDataModelListener(timeLevelDataModel, dataModelListener);
	}

	@Override
	public TreeDataNode getChild(Object parent, int index) {
		if (!(parent instanceof TreeDataNode)) {
			// A parent that is not a TreeDataNode is the outer top level. Its single child is the
			// model root, whatever the index.
			return timeLevelDataModel.getRoot();
		}
		TreeDataNode parentNode = (TreeDataNode) parent;

		// get child node skipping the children that are not activated (Objects that are not
		// TimeLevelTreeDataNodes are always activated)
		int result = 0;
		// The index counts active children only. For example, with children [A active, B inactive,
		// C active], index 1 returns C.
		for (int i = 0; i < parentNode.getChildCount(); i++) {
			TreeDataNode child = parentNode.getChild(i);
			if (isNodeActive(child)) {
				if (result == index) {
					return child;
				}
				result++;
			}
		}

		// Reached when index is at least the number of active children.
		int parentChildCount = getChildCount(parent);
		throw new IllegalStateException(
			"should not happen: A child cannot be found for the index '" + index
				+ "' on the parent '" + parentNode.getName() + "'. The parent has '"
				+ parentChildCount
				+ (parentChildCount == 0 ? "' child" : "' children"));
	}

	@Override
	public int getChildCount(Object parent) {
		if (!(parent instanceof TreeDataNode)) {
			// Must match getChild: the top level has exactly one child.
			return 1;
		}

		// count the child nodes without the children that are not activated (Objects that are not
		// TimeLevelTreeDataNodes are always activated)
		int result = 0;
		for (int i = 0; i < ((TreeDataNode) parent).getChildCount(); i++) {
			TreeDataNode child = ((TreeDataNode) parent).getChild(i);
			if (isNodeActive(child)) {
				result++;
			}
		}
		return result;
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (!(parent instanceof TreeDataNode)) {
			return 0;
		}
		TreeDataNode parentNode = (TreeDataNode) parent;
		// get index of the child node skipping the children that are not activated (Objects that
		// are not TimeLevelTreeDataNodes are always activated)
		int result = 0;
		for (int i = 0; i < parentNode.getChildCount(); i++) {
			TreeDataNode c = parentNode.getChild(i);
			if (isNodeActive(c)) {
				// An inactive child or a child not under this parent is never found and leads to
				// the exception below.
				if (c.equals(child)) {
					return result;
				}
				result++;
			}
		}
		throw new IllegalStateException(
			"should not happen: an index cannot be found for the child '"
				+ ((TreeDataNode) child).getName() + "' and the parent '" + parentNode.getName()
				+ "'");
	}

	@Override
	public Object getParent(TreeDataNode node) {
		// The model root reports no parent, so the tree table model places it directly under its
		// own root.
		if (Util.equals(node, timeLevelDataModel.getRoot())) {
			return null;
		}
		return node.getParent();
	}

	/**
	 * Returns whether a Object is a {@link TimeLevelTreeDataNode} and activated or not a
	 * {@link TimeLevelTreeDataNode}.
	 *
	 * @param node Object to check
	 * @return whether the Object is activated
	 */
	private boolean isNodeActive(Object node) {
		// Nodes that are not TimeLevelTreeDataNodes count as always active.
		return !(node instanceof TimeLevelTreeDataNode) || ((TimeLevelTreeDataNode) node).isActivated();
	}
}
