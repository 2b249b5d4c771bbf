/*
 * Static factories for the changes queued by the list, map and tree generators. Each list, map,
 * map-of-maps, map-of-lists and map-of-trees factory returns an UpdateOperation lambda that
 * captures its arguments. Given the model, the lambda casts it, changes it and returns the event
 * describing the change. The tree methods make the change directly and are wrapped in a lambda by
 * the tree generator. The byte constants serve as event types for the sort, map-of-maps,
 * map-of-lists and map-of-trees events.
 */
package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate.UpdateOperation;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.ListDataModel;
import com.calnolio.sarah.shared.datamodel.ListDataModelEvent;
import com.calnolio.sarah.shared.datamodel.ListMapDataModel;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.sarah.shared.datamodel.MapMapDataModel;
import com.calnolio.sarah.shared.datamodel.MapTreeDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModelEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The update operations of the list, map and tree generators.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
final class ModelAccessOperations {

	// SORT, PUT and REMOVE are passed below as the type of the events built.
	static final byte INSERT = 1;
	static final byte REMOVE = 2;
	static final byte CHANGE = 3;
	static final byte SORT = 4;
	static final byte PUT = 5;

	private ModelAccessOperations() {
	}

	// --- list

	static UpdateOperation listInsert(int index, Object item) {
		return model -> {
			ListDataModel list = (ListDataModel) model;
			list.add(index, item);
			return new ListDataModelEvent(list.getDataModelGeneratorParameter(), ListDataModel.ITEM_ADDED, index, item);
		};
	}

	static UpdateOperation listRemove(int index) {
		return model -> {
			ListDataModel list = (ListDataModel) model;
			// The removed item is kept for the event, since the list no longer holds it.
			Object removed = list.remove(index);
			return new ListDataModelEvent(list.getDataModelGeneratorParameter(), ListDataModel.ITEM_REMOVED, index, removed);
		};
	}

	static UpdateOperation listChange(int index, Object item) {
		return model -> {
			ListDataModel list = (ListDataModel) model;
			list.set(index, item);
			return new ListDataModelEvent(list.getDataModelGeneratorParameter(), ListDataModel.ITEM_CHANGED, index, item);
		};
	}

	// --- map

	static UpdateOperation mapPut(Object key, Object value) {
		// The map model builds the event for the put itself.
		return model -> ((MapDataModel) model).putValue(key, value);
	}

	static UpdateOperation mapRemove(Object key) {
		return model -> ((MapDataModel) model).removeValue(key);
	}

	// --- tree

	static TreeDataNode requireNode(TreeDataModel model, List<Long> path) {
		TreeDataNode node = model.getTreeDataNode(path);
		if (node == null) {
			// A missing node fails here with the path in the message.
			throw new IllegalArgumentException("no node at " + path);
		}
		return node;
	}

	static DataModelEvent treeInsert(TreeDataModel model, List<Long> pathToParent, int index, TreeDataNode node) {
		TreeDataNode parent = requireNode(model, pathToParent);
		// An index below zero or past the end appends. With 3 children, -1 or 5 gives 3, while 2
		// inserts before the third child; the event reports the position used.
		int position = index < 0 || index > parent.getChildCount() ? parent.getChildCount() : index;
		parent.addChild(position, node);
		return new TreeDataModelEvent(model.getDataModelGeneratorParameter(), TreeDataModel.NODE_ADDED, pathToParent, position, node);
	}

	static DataModelEvent treeRemove(TreeDataModel model, List<Long> pathToParent, int index) {
		TreeDataNode parent = requireNode(model, pathToParent);
		// The child is read before removal so the event can carry it.
		TreeDataNode child = parent.getChild(index);
		parent.removeChild(child);
		return new TreeDataModelEvent(model.getDataModelGeneratorParameter(), TreeDataModel.NODE_REMOVED, pathToParent, index, child);
	}

	/** Changes the child at the index of the addressed node; the root where the path is empty (it has no parent). */
	static DataModelEvent treeChange(TreeDataModel model, List<Long> pathToParent, int index, TreeDataNode node) {
		// An empty path picks the root and ignores the index, as in a change sent with an empty
		// path and index -1.
		TreeDataNode child = pathToParent.isEmpty() ? model.getRoot() : requireNode(model, pathToParent).getChild(index);
		// The existing node is updated in place, so the event carries that node, not the one
		// passed in.
		child.updateBy(node);
		return new TreeDataModelEvent(model.getDataModelGeneratorParameter(), TreeDataModel.NODE_CHANGED, pathToParent, index, child);
	}

	/**
	 * Orders the children of the addressed node like the given nodes (matched by object ID);
	 * children not among them keep their relative order at the end.
	 */
	static DataModelEvent treeSort(TreeDataModel model, List<Long> path, List<? extends TreeDataNode> newOrder) {
		TreeDataNode node = requireNode(model, path);
		Map<Long, Integer> rank = new HashMap<>();
		for (int i = 0; i < newOrder.size(); i++) {
			rank.put(newOrder.get(i).getObjectID(), i);
		}
		List<TreeDataNode> children = new ArrayList<>(node.getChildren());
		// Unlisted children get rank Integer.MAX_VALUE, and List.sort is stable, so they keep
		// their order after the listed ones. Children A, B, C, D with order [C, A] become C, A, B,
		// D.
		children.sort((a, b) -> Integer.compare(rank.getOrDefault(a.getObjectID(), Integer.MAX_VALUE),
				rank.getOrDefault(b.getObjectID(), Integer.MAX_VALUE)));
		node.setChildren(children);
		// The event has index -1 and carries the whole reordered node.
		return new TreeDataModelEvent(model.getDataModelGeneratorParameter(), SORT, path, -1, node);
	}

	static List<Long> copy(List<Long> path) {
		// A null path becomes the empty path, which treeChange reads as the root; any other path
		// is copied.
		return path == null ? Collections.emptyList() : new ArrayList<>(path);
	}

	// --- map of maps

	static UpdateOperation mapMapPut(Object key, Map map) {
		return model -> {
			MapMapDataModel m = (MapMapDataModel) model;
			// A null map removes the key; either way the event type is PUT.
			if (map == null) {
				m.removeMap(key);
			} else {
				m.putMap(key, map);
			}
			return new DataModelEvent(m.getDataModelGeneratorParameter(), PUT, key);
		};
	}

	static UpdateOperation mapMapPutElement(Object key, Object innerKey, Object value) {
		return model -> {
			MapMapDataModel m = (MapMapDataModel) model;
			Map inner = m.getMap(key);
			// The inner map is created on first use, so a put under a new key works.
			if (inner == null) {
				inner = new HashMap();
				m.putMap(key, inner);
			}
			inner.put(innerKey, value);
			return new DataModelEvent(m.getDataModelGeneratorParameter(), PUT, key);
		};
	}

	static UpdateOperation mapMapRemoveElement(Object key, Object innerKey) {
		return model -> {
			MapMapDataModel m = (MapMapDataModel) model;
			Map inner = m.getMap(key);
			// A key with no inner map is left as it is, yet the REMOVE event is still returned.
			if (inner != null) {
				inner.remove(innerKey);
			}
			return new DataModelEvent(m.getDataModelGeneratorParameter(), REMOVE, key);
		};
	}

	// --- map of lists

	private static List listOf(ListMapDataModel model, Object key) {
		// A missing key gets an empty list first, so the operations below find a list for a new
		// key.
		if (!model.containsKey(key)) {
			model.addAll(key, Collections.emptyList());
		}
		return model.getList(key);
	}

	static UpdateOperation listMapInsert(Object key, int index, Object item) {
		return model -> {
			ListMapDataModel m = (ListMapDataModel) model;
			listOf(m, key).add(index, item);
			// The map-of-lists events carry the key instead of the item, with the index where one
			// applies.
			return new ListDataModelEvent(m.getDataModelGeneratorParameter(), ListDataModel.ITEM_ADDED, index, key);
		};
	}

	static UpdateOperation listMapRemove(Object key, int index) {
		return model -> {
			ListMapDataModel m = (ListMapDataModel) model;
			listOf(m, key).remove(index);
			return new ListDataModelEvent(m.getDataModelGeneratorParameter(), ListDataModel.ITEM_REMOVED, index, key);
		};
	}

	static UpdateOperation listMapChange(Object key, int index, Object item) {
		return model -> {
			ListMapDataModel m = (ListMapDataModel) model;
			listOf(m, key).set(index, item);
			return new ListDataModelEvent(m.getDataModelGeneratorParameter(), ListDataModel.ITEM_CHANGED, index, key);
		};
	}

	static UpdateOperation listMapPut(Object key, List items) {
		return model -> {
			ListMapDataModel m = (ListMapDataModel) model;
			// The old list is dropped and the items are added as the new list under the key; the
			// event index is -1.
			m.removeList(key);
			m.addAll(key, items);
			return new ListDataModelEvent(m.getDataModelGeneratorParameter(), PUT, -1, key);
		};
	}

	static UpdateOperation listMapRemoveList(Object key) {
		return model -> {
			ListMapDataModel m = (ListMapDataModel) model;
			m.removeList(key);
			return new ListDataModelEvent(m.getDataModelGeneratorParameter(), REMOVE, -1, key);
		};
	}

	static UpdateOperation listMapSort(Object key, List items) {
		return model -> {
			ListMapDataModel m = (ListMapDataModel) model;
			List list = listOf(m, key);
			// The list is refilled in place with the given items in their order.
			list.clear();
			list.addAll(items);
			return new ListDataModelEvent(m.getDataModelGeneratorParameter(), SORT, -1, key);
		};
	}

	// --- map of trees

	static UpdateOperation mapTreePut(Object key, TreeDataModel tree) {
		return model -> {
			MapTreeDataModel m = (MapTreeDataModel) model;
			m.putTreeDataModel(key, tree);
			return new DataModelEvent(m.getDataModelGeneratorParameter(), PUT, key);
		};
	}

	static UpdateOperation mapTreeRemove(Object key) {
		return model -> {
			MapTreeDataModel m = (MapTreeDataModel) model;
			m.removeTreeDataModel(key);
			return new DataModelEvent(m.getDataModelGeneratorParameter(), REMOVE, key);
		};
	}

	static TreeDataModel treeOf(MapTreeDataModel model, Object key) {
		TreeDataModel tree = model.getTreeDataModel(key);
		if (tree == null) {
			// A missing tree fails here, naming the key.
			throw new IllegalArgumentException("no tree for " + key);
		}
		return tree;
	}
}
