/*
 * Map-of-trees generator: createMapTreeDataModel builds the model, and changes are queued as
 * operations into the collected update. Whole trees are put or removed by key. insert, remove and
 * edit address a child of one node by the tree's key, the object ID path to the parent and a child
 * index. They are queued as lambdas that look up the tree by key only when the update is applied
 * to a model.
 */
package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.server.modelaccess.EventCallback;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.MapTreeDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Generator of a map of trees; subclasses put or remove whole trees by key, or change the children
 * of a node of one tree.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractMapTreeMADMG extends AbstractModelAccessDMG<MapTreeDataModel> {

	protected abstract MapTreeDataModel createMapTreeDataModel();

	@Override
	protected MapTreeDataModel generateDataModel() {
		return createMapTreeDataModel();
	}

	@Override
	protected AbstractDataModelUpdate createDataModelUpdate(DataModelGeneratorParameter dataModelGeneratorParameter) {
		return new ModelAccessDataModelUpdate(dataModelGeneratorParameter);
	}

	protected Object getObject(long objectID) throws IdentifiableNotFoundException {
		// Delegates to getIdentifiable, which throws IdentifiableNotFoundException when no object
		// has this ID.
		return getIdentifiable(objectID);
	}

	protected void putTreeDataModel(Object key, TreeDataModel tree, @Nullable EventCallback callback) {
		addUpdateOperation(ModelAccessOperations.mapTreePut(key, tree), callback);
	}

	protected void removeTreeDataModel(Object key, @Nullable EventCallback callback) {
		addUpdateOperation(ModelAccessOperations.mapTreeRemove(key), callback);
	}

	protected void insert(Object key, List<Long> pathToParent, int index, TreeDataNode node, @Nullable EventCallback callback) {
		// The lambda captures the result of ModelAccessOperations.copy, not the caller's list, and
		// runs only later, when the update is applied.
		List<Long> path = ModelAccessOperations.copy(pathToParent);
		// treeOf picks the key's tree from the model passed in at apply time, not from a model
		// held here.
		addUpdateOperation(model -> ModelAccessOperations.treeInsert(
				ModelAccessOperations.treeOf((MapTreeDataModel) model, key), path, index, node), callback);
	}

	protected void remove(Object key, List<Long> pathToParent, int index, @Nullable EventCallback callback) {
		List<Long> path = ModelAccessOperations.copy(pathToParent);
		// The index is the child's position under the parent reached by the path; the node is
		// found by position, not by object ID.
		addUpdateOperation(model -> ModelAccessOperations.treeRemove(
				ModelAccessOperations.treeOf((MapTreeDataModel) model, key), path, index), callback);
	}

	protected void edit(Object key, List<Long> pathToParent, int index, TreeDataNode node, @Nullable EventCallback callback) {
		List<Long> path = ModelAccessOperations.copy(pathToParent);
		// Replaces the child at index under the parent found by the path with the given node.
		addUpdateOperation(model -> ModelAccessOperations.treeChange(
				ModelAccessOperations.treeOf((MapTreeDataModel) model, key), path, index, node), callback);
	}
}
