/*
 * Keeps one TreeDataModel per key in insertion order, storing each tree as given. putTreeDataModel
 * returns the replaced tree, or null, and removeTreeDataModel returns the removed tree, or null.
 */
package com.calnolio.sarah.shared.datamodel;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A data model holding a tree data model per key.
 */
public class MapTreeDataModel<K> extends AbstractDataModel {

	private static final long serialVersionUID = 1L;

	private final Map<K, TreeDataModel> trees = new LinkedHashMap<>();

	public MapTreeDataModel(DataModelGeneratorParameter dataModelGeneratorParameter) {
		super(dataModelGeneratorParameter);
	}

	@Nullable
	public TreeDataModel getTreeDataModel(K key) {
		return trees.get(key);
	}

	public TreeDataModel putTreeDataModel(K key, TreeDataModel treeDataModel) {
		return trees.put(key, treeDataModel);
	}

	public TreeDataModel removeTreeDataModel(K key) {
		return trees.remove(key);
	}

	public Set<K> keySet() {
		return trees.keySet();
	}
}
