/*
 * Holds the three inputs an assistant runs for, a group, a data level and a month range, as an
 * immutable Serializable value with final fields and no setters.
 */
package com.calnolio.sarah.shared.container;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.MonthRange;

import org.jetbrains.annotations.NotNull;

/**
 * What an assistant runs for: the group, the data level (time level) and the months.
 */
public class AssistantContextContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private final IdentifiableView group;
	private final IdentifiableView dataLevel;
	private final MonthRange monthRange;

	/**
	 * Each argument goes through requireNonNull, so a null fails here with a NullPointerException.
	 * That keeps the getters' NotNull promise.
	 */
	public AssistantContextContainer(@NotNull IdentifiableView group, @NotNull IdentifiableView dataLevel, @NotNull MonthRange monthRange) {
		this.group = Objects.requireNonNull(group);
		this.dataLevel = Objects.requireNonNull(dataLevel);
		this.monthRange = Objects.requireNonNull(monthRange);
	}

	@NotNull
	public IdentifiableView getGroup() {
		return group;
	}

	@NotNull
	public IdentifiableView getDataLevel() {
		return dataLevel;
	}

	@NotNull
	public MonthRange getMonthRange() {
		return monthRange;
	}
}
