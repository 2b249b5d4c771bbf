package com.calnolio.sarah.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * A tree node that stands for another node (its object, class and look) but is shown with the name of
 * a delegate object, e.g. a root folder shown with the name of the model.
 */
public class NameDelegateTreeDataNode extends TreeDataNode {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final IdentifiableView nameDelegate;

	/**
	 * @param node the node this one stands for (its children are not taken over)
	 * @param nameDelegate the object whose name is shown
	 */
	public NameDelegateTreeDataNode(@NotNull TreeDataNode node, @NotNull IdentifiableView nameDelegate, @NotNull URIPath uriPath) {
		super(node);
		this.nameDelegate = nameDelegate;
		setNameData(nameDelegate.getNameData());
		setUriPath(uriPath);
	}

	@NotNull
	public IdentifiableView getNameDelegate() {
		return nameDelegate;
	}
}
