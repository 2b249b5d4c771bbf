/*
 * Caches the superclass's node lookups per project and key. The WeakHashMap drops a project's
 * cache once nothing else holds that project node strongly. synchronized guards these maps, which
 * are not thread-safe.
 */
package com.calnolio.common.ide.execution;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import calnolio.api.dashboard.data.DashboardDataKey;

import com.calnolio.common.ide.IDENode;
import com.calnolio.common.ide.nodes.NodeResolver;
import com.calnolio.common.ide.nodes.structure.ProjectNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The node resolver of the client that keeps the nodes it found.
 */
public class DefaultCachedNodeResolver extends NodeResolver {

	private final Map<ProjectNode, Map<DashboardDataKey, IDENode<?>>> found = new WeakHashMap<>();

	@Nullable
	@Override
	public synchronized IDENode<?> findNode(@NotNull ProjectNode project, @NotNull DashboardDataKey key) {
		Map<DashboardDataKey, IDENode<?>> nodes = found.computeIfAbsent(project, p -> new HashMap<>());
		IDENode<?> node = nodes.get(key);
		if (node == null) {
			node = super.findNode(project, key);
			// Misses are not cached, so a key that isn't found is looked up again on every call.
			if (node != null) {
				nodes.put(key, node);
			}
		}
		return node;
	}
}
