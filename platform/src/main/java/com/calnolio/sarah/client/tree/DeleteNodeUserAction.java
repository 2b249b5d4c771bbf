/*
 * Deletes the given tree nodes after asking the user, by handing the context and nodes unchanged
 * to the delete-all action it extends.
 */
package com.calnolio.sarah.client.tree;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.misc.SarahUserActions;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Deletes tree nodes after asking the user.
 */
public class DeleteNodeUserAction extends SarahUserActions.DeleteAllUserAction {

	/**
	 * The UI context may be null; the nodes go to the superclass as given.
	 */
	public DeleteNodeUserAction(@Nullable UIContext uiContext, @NotNull List<? extends TreeDataNode> nodes) {
		super(uiContext, nodes);
	}
}
