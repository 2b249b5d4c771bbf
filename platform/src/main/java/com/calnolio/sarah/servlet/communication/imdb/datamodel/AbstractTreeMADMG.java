/*
 * Base for generators whose data model is a tree. The subclass builds the full tree once through
 * createTreeDataModel. Each later change is queued as an update operation that finds the parent
 * node by its path of object IDs and edits that node's children. The operations come from
 * ModelAccessOperations, and updates are made as ModelAccessDataModelUpdate.
 */
package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.server.modelaccess.EventCallback;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Generator of a tree data model; subclasses send changes of the children of a node addressed by
 * its object ID path.
 */
public abstract class AbstractTreeMADMG<T extends TreeDataModel> extends AbstractModelAccessDMG<T> {

	protected abstract T createTreeDataModel();

	@Override
	protected T generateDataModel() {
		return createTreeDataModel();
	}

	@Override
	protected AbstractDataModelUpdate createDataModelUpdate(DataModelGeneratorParameter dataModelGeneratorParameter) {
		return new ModelAccessDataModelUpdate(dataModelGeneratorParameter);
	}

	protected void insertChild(List<Long> pathToParent, int index, TreeDataNode node, @Nullable EventCallback callback) {
		// The path is copied before the operation captures it, so a caller that changes its own
		// list after this call does not change the node the operation addresses. A walker that
		// grows and trims one path list is such a caller.
		List<Long> path = ModelAccessOperations.copy(pathToParent);
		addUpdateOperation(model -> ModelAccessOperations.treeInsert((TreeDataModel) model, path, index, node), callback);
	}

	protected void removeChild(List<Long> pathToParent, int index, @Nullable EventCallback callback) {
		List<Long> path = ModelAccessOperations.copy(pathToParent);
		addUpdateOperation(model -> ModelAccessOperations.treeRemove((TreeDataModel) model, path, index), callback);
	}

	protected void changeChild(List<Long> pathToParent, int index, TreeDataNode node, @Nullable EventCallback callback) {
		List<Long> path = ModelAccessOperations.copy(pathToParent);
		addUpdateOperation(model -> ModelAccessOperations.treeChange((TreeDataModel) model, path, index, node), callback);
	}

	protected void sortChildren(List<Long> pathToNode, List<? extends TreeDataNode> newChildren, @Nullable EventCallback callback) {
		List<Long> path = ModelAccessOperations.copy(pathToNode);
		// Copied for the same reason as the path; only the object IDs of these nodes matter to the
		// sort.
		List<TreeDataNode> order = new java.util.ArrayList<>(newChildren);
		addUpdateOperation(model -> ModelAccessOperations.treeSort((TreeDataModel) model, path, order), callback);
	}
}
