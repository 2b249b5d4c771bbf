package com.calnolio.lisa.applicationframe.context;

import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.ui.UIContext;

/**
 * What the explorer of a section and its models can reach: the UI context and the node chosen in
 * the explorer.
 */
public interface ExplorerContext extends UIContext {

	/** The node chosen in the explorer; null when nothing is chosen. */
	Object getCurrentExplorerNode();

	void navigateTo(NavigationPoint navigationPoint);
}
