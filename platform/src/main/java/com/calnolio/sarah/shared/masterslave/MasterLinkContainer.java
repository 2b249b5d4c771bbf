package com.calnolio.sarah.shared.masterslave;

import java.io.Serializable;

import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The link from an element to the element that created it (its master), with the label shown
 * before the link.
 */
public class MasterLinkContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private final NavigationPoint masterNavigationPoint;
	private final Data<?> label;

	public MasterLinkContainer(@NotNull NavigationPoint masterNavigationPoint, @Nullable Data<?> label) {
		this.masterNavigationPoint = masterNavigationPoint;
		this.label = label;
	}

	@NotNull
	public NavigationPoint getMasterNavigationPoint() {
		return masterNavigationPoint;
	}

	@Nullable
	public Data<?> getLabel() {
		return label;
	}
}
