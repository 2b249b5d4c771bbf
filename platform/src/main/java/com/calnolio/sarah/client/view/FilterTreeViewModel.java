/*
 * Filters by rebuilding, on every call to getChild, getChildCount or getIndexOfChild, the list of
 * a parent's children that the filter accepts, so the three always agree with each other and with
 * the current tree without any cache. A rejected child never appears in that list, so nothing
 * below it can be reached either.
 */
package com.calnolio.sarah.client.view;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.DataModel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A tree view model that shows only the nodes the filter accepts (with the accepted nodes below
 * them).
 */
public class FilterTreeViewModel extends TreeViewModel {

	/** Decides which nodes are shown. */
	@FunctionalInterface
	public interface NodeFilter {

		boolean isValidNode(Object node);
	}

	@NotNull
	private final NodeFilter filter;

	public FilterTreeViewModel(@NotNull DataModel dataModel, @NotNull NodeFilter filter) {
		super(dataModel);
		this.filter = filter;
	}

	/**
	 * A parent that is no TreeDataNode gets an empty list and shows as a leaf; accepted children
	 * keep the order of the model.
	 */
	@NotNull
	private List<TreeDataNode> visibleChildren(Object parent) {
		List<TreeDataNode> children = new ArrayList<>();
		if (parent instanceof TreeDataNode) {
			for (TreeDataNode child : ((TreeDataNode) parent).getChildren()) {
				if (filter.isValidNode(child)) {
					children.add(child);
				}
			}
		}
		return children;
	}

	@Override
	public Object getChild(Object parent, int index) {
		// The index counts visible children only; an index past them throws from List.get.
		return visibleChildren(parent).get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return visibleChildren(parent).size();
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		// -1 for a child that is hidden or not below this parent.
		return visibleChildren(parent).indexOf(child);
	}
}
