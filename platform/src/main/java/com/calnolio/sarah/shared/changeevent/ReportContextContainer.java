package com.calnolio.sarah.shared.changeevent;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The context a change event report is restricted to: its type and one or two lists of the
 * objects chosen for it (e.g. workspaces, or valuation levels and business units).
 */
public class ReportContextContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte type;
	private final List<IdentifiableView> firstList;
	private final List<IdentifiableView> secondList;

	public ReportContextContainer(byte type, @NotNull List<? extends IdentifiableView> firstList) {
		this(type, firstList, null);
	}

	public ReportContextContainer(byte type, @NotNull List<? extends IdentifiableView> firstList,
			@Nullable List<? extends IdentifiableView> secondList) {
		this.type = type;
		this.firstList = new ArrayList<>(firstList);
		this.secondList = secondList == null ? null : new ArrayList<>(secondList);
	}

	public byte getType() {
		return type;
	}

	/** The list itself, not a copy. */
	@NotNull
	public List<IdentifiableView> getFirstList() {
		return firstList;
	}

	/** The list itself, not a copy; null for a context with one list. */
	@Nullable
	public List<IdentifiableView> getSecondList() {
		return secondList;
	}
}
