/*
 * Finds the first panel of a dashboard by walking the root's tree iterator and returning the first
 * LNPanelElement it meets.
 */
package com.calnolio.common.dom.dashboard.widgets;

import com.calnolio.common.dom.base.node.AbstractDOMNode;
import com.calnolio.common.dom.dashboard.elements.AbstractUIRootNode;
import com.calnolio.common.dom.dashboard.elements.ui.LNPanelElement;

import java.util.Iterator;

import org.jetbrains.annotations.Nullable;

public final class DashboardUtil {

	private DashboardUtil() {
	}

	/** The first panel of the dashboard in document order; null if it has none. */
	@Nullable
	public static LNPanelElement getFirstDashboardPanel(@Nullable AbstractUIRootNode root) {
		// A null root gives null, as does a tree with no panel in it.
		if (root == null) {
			return null;
		}
		Iterator<AbstractDOMNode> iterator = root.getTreeIterator();
		while (iterator.hasNext()) {
			AbstractDOMNode node = iterator.next();
			if (node instanceof LNPanelElement) {
				return (LNPanelElement) node;
			}
		}
		return null;
	}
}
