package com.calnolio.common.ide.nodes.documentation;

import java.util.Objects;

import calnolio.api.dashboard.data.DashboardDataKey;

import com.calnolio.common.ide.IDENode;

import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * A node of a program holding a description (e.g. its help text).
 */
public class IDEDescriptionNode extends IDENode<IDENode<?>> {

	private final Text description;

	public IDEDescriptionNode(@NotNull DashboardDataKey key, @NotNull Text description) {
		super(key);
		this.description = Objects.requireNonNull(description);
	}

	@NotNull
	public Text getDescription() {
		return description;
	}
}
