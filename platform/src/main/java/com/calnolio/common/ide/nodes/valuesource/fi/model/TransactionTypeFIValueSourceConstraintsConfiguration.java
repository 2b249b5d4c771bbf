package com.calnolio.common.ide.nodes.valuesource.fi.model;

import java.util.Objects;

import calnolio.api.dashboard.data.DashboardDataKey;

import com.calnolio.common.ide.IDENode;
import com.calnolio.common.ide.nodes.NodeResolver;
import com.calnolio.common.ide.nodes.structure.ProjectNode;
import com.calnolio.common.ide.nodes.variables.IDEFieldNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Limits a transaction type field to the category given by another field of the program (the reference node); without
 * a reference node the field is not limited.
 */
public class TransactionTypeFIValueSourceConstraintsConfiguration extends FIValueSourceConstraintsConfiguration {

	private final ProjectNode project;
	@Nullable
	private final DashboardDataKey refNodeKey;

	public TransactionTypeFIValueSourceConstraintsConfiguration(@NotNull ProjectNode project, @Nullable DashboardDataKey refNodeKey) {
		this.project = Objects.requireNonNull(project);
		this.refNodeKey = refNodeKey;
	}

	@Nullable
	public DashboardDataKey getRefNodeKey() {
		return refNodeKey;
	}

	/** The field the category comes from; null where none is set or the program has no such field. */
	@Nullable
	public IDEFieldNode getRefNode(@NotNull NodeResolver nodeResolver) {
		if (refNodeKey == null) {
			return null;
		}
		IDENode<?> node = nodeResolver.findNode(project, refNodeKey);
		return node instanceof IDEFieldNode ? (IDEFieldNode) node : null;
	}
}
