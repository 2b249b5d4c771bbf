package com.calnolio.summa.client.sections.viewconfig.widgets;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.DataModelListener;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

/**
 * Dimension hierarchy for a {@link DimensionConfigSelectionField} in the value financial view
 * configuration section. For period dimensions, a fixed list is used.
 *
 */
public class PeriodDimensionConfigSelectionFieldDataModelSupport implements TreeAdapter {

	/**
	 * Constant fixed date period range item at the top level of this hierarchy.
	 */
	public static final TreeDataNode FIXED_PERIOD_TREE_DATA_NODE = new TreeDataNode(
		(NameData) UIName.DE("Fester Zeitraum"), null);

	static {
		// Runs once at class load. The node is a single shared instance used by every support
		// object.
		FIXED_PERIOD_TREE_DATA_NODE.setSymbol(Symbol.PERIOD_RANGE);
	}

	PeriodDimensionConfigSelectionFieldDataModelSupport() {
	}

	/**
	 * The period list is fixed and never changes, so there are no listeners to register.
	 */
	@Override
	public void addDataModelListener(DataModelListener dataModelListener) {
		// nothing
	}

	@Override
	public void removeDataModelListener(DataModelListener dataModelListener) {
		// nothing
	}

	@Override
	public Object getChild(Object parent, int index) {
		if (parent instanceof TreeDataNode) {
			return ((TreeDataNode) parent).getChild(index);
		} else {
			// Any parent that is not a TreeDataNode is the top level, whose only child is the
			// fixed period node whatever the index.
			return FIXED_PERIOD_TREE_DATA_NODE;
		}
	}

	@Override
	public int getChildCount(Object parent) {
		if (parent instanceof TreeDataNode) {
			return ((TreeDataNode) parent).getChildCount();
		} else {
			// Must match getChild: the top level has exactly one child.
			return 1;
		}
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent instanceof TreeDataNode) {
			return ((TreeDataNode) parent).getIndexOfChild((TreeDataNode) child);
		} else {
			// The only top-level child sits at index 0.
			return 0;
		}
	}

	@Override
	public Object getParent(TreeDataNode node) {
		return node.getParent();
	}
}
