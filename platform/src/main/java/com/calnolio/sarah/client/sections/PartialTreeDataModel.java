package com.calnolio.sarah.client.sections;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A subtree of a tree data model: the tree below one of its nodes. Changes of the complete model
 * reach the listeners of this one.
 */
public class PartialTreeDataModel extends TreeDataModel {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final TreeDataModel completeModel;
	protected final DataModelGeneratorParameter dataModelGeneratorParameter;
	private final transient DataModelListener forwarder = this::fireEvent;

	/** The whole tree of the model. */
	public PartialTreeDataModel(@NotNull TreeDataModel completeModel) {
		super(completeModel.getDataModelGeneratorParameter(), completeModel.getRoot());
		this.completeModel = completeModel;
		this.dataModelGeneratorParameter = completeModel.getDataModelGeneratorParameter();
		completeModel.addDataModelListener(forwarder);
	}

	/** The tree below the first node of the model with the object ID (the whole tree if there is none). */
	public PartialTreeDataModel(@NotNull TreeDataModel completeModel, long rootObjectID) {
		this(completeModel);
		TreeDataNode root = completeModel.getRoot().searchFirstRepresentant(rootObjectID);
		if (root != null) {
			setPartialRoot(root);
		}
	}

	@NotNull
	public TreeDataModel getCompleteModel() {
		return completeModel;
	}

	protected void setPartialRoot(@NotNull TreeDataNode root) {
		setRoot(Objects.requireNonNull(root));
	}

	/**
	 * Makes the first node of the complete model standing for the view the root; a null view
	 * makes the whole tree visible again.
	 */
	public void setFirstRepresentantAsRoot(@Nullable IdentifiableView view) {
		TreeDataNode root = view == null ? completeModel.getRoot() : completeModel.getRoot().searchFirstRepresentant(view.getObjectID());
		if (root != null && root != getRoot()) {
			setPartialRoot(root);
		}
	}

	/** Stops hearing the complete model. */
	public void dispose() {
		completeModel.removeDataModelListener(forwarder);
	}
}
