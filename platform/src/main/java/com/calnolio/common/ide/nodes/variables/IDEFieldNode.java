package com.calnolio.common.ide.nodes.variables;

import calnolio.api.dashboard.data.DashboardDataKey;

import com.calnolio.common.ide.IDENode;
import com.calnolio.common.ide.nodes.valuesource.ValueSourceConfiguration;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A field of a program: its key, where its value comes from, and its current value. */
public class IDEFieldNode extends IDENode<IDENode<?>> {

	@Nullable
	private final ValueSourceConfiguration valueSourceConfiguration;
	@Nullable
	private Data<?> value;

	public IDEFieldNode(@NotNull DashboardDataKey key, @Nullable ValueSourceConfiguration valueSourceConfiguration) {
		super(key);
		this.valueSourceConfiguration = valueSourceConfiguration;
	}

	/** The key under which the value is kept in a data provider. */
	@NotNull
	public DashboardDataKey createDashboardDataKey() {
		return getKey();
	}

	@Nullable
	public ValueSourceConfiguration getValueSourceConfiguration() {
		return valueSourceConfiguration;
	}

	@Nullable
	public Data<?> getValue() {
		return value;
	}

	public void setValue(@Nullable Data<?> value) {
		this.value = value;
	}
}
