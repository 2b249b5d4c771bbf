/*
 * Groups values into one list per key, with keys kept in first-added order by a LinkedHashMap. add
 * and addAll create a key's ArrayList on first use, and only removeList takes a key away again.
 */
package com.calnolio.sarah.shared.datamodel;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A data model holding a list of values per key.
 */
public class ListMapDataModel<K, V> extends AbstractDataModel {

	private static final long serialVersionUID = 1L;

	private final Map<K, List<V>> lists = new LinkedHashMap<>();

	public ListMapDataModel(DataModelGeneratorParameter dataModelGeneratorParameter) {
		super(dataModelGeneratorParameter);
	}

	/**
	 * The live list for the key, or null when the key has none.
	 */
	@Nullable
	public List<V> getList(K key) {
		// Returns null for a key that has never been added to or has been removed; the result is
		// the stored list itself.
		return lists.get(key);
	}

	public void add(K key, V value) {
		lists.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	public void addAll(K key, @NotNull Collection<? extends V> values) {
		// An empty collection still creates the key with an empty list, so containsKey then
		// returns true.
		lists.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values);
	}

	public List<V> removeList(K key) {
		return lists.remove(key);
	}

	public boolean containsKey(K key) {
		return lists.containsKey(key);
	}

	public Set<K> keySet() {
		return lists.keySet();
	}
}
