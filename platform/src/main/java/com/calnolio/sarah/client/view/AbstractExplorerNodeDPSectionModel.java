package com.calnolio.sarah.client.view;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDPSectionModel;
import com.calnolio.sarah.shared.misc.LinkTreeDataNode;

import org.jetbrains.annotations.Nullable;

/**
 * The model of a detail panel that shows the node selected in an explorer.
 */
public abstract class AbstractExplorerNodeDPSectionModel extends AbstractDPSectionModel {

	/** The explorer node shown, as of the last load. */
	@Nullable
	protected IdentifiableView node;

	/** The node a view stands for: a link stands for the node it points to. */
	@Nullable
	public static IdentifiableView getCurrentExplorerNode(@Nullable IdentifiableView view) {
		IdentifiableView node = view;
		while (node instanceof LinkTreeDataNode) {
			node = ((LinkTreeDataNode) node).getOwner();
		}
		return node;
	}

	/** The node an explorer node stands for (see above); null for anything that is no view. */
	@Nullable
	public static IdentifiableView getCurrentExplorerNode(@Nullable Object explorerNode) {
		return explorerNode instanceof IdentifiableView ? getCurrentExplorerNode((IdentifiableView) explorerNode) : null;
	}

	/** The explorer node this panel shows. */
	@Nullable
	public IdentifiableView getCurrentExplorerNode() {
		Object node = context == null ? null : context.getCurrentExplorerNode();
		return node instanceof IdentifiableView ? getCurrentExplorerNode((IdentifiableView) node) : null;
	}
}
