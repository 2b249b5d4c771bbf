package com.calnolio.sarah.client.view.viewfiltertreemodel;

import java.util.function.BooleanSupplier;

/**
 * Shows only valid nodes: an invalid node is hidden with everything below it.
 */
public enum DoNotShowAnyChildIfParentIsInvalidStructureBehavior implements ParentStructureBehavior {
	LOGIC;

	@Override
	public boolean isShown(boolean nodeValid, BooleanSupplier hasShownChild) {
		return nodeValid;
	}
}
