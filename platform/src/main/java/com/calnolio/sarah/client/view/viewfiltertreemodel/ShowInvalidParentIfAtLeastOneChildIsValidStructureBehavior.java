package com.calnolio.sarah.client.view.viewfiltertreemodel;

import java.util.function.BooleanSupplier;

/**
 * Shows a valid node, and an invalid one as long as something below it is shown, so that valid
 * nodes keep their place in the tree.
 */
public enum ShowInvalidParentIfAtLeastOneChildIsValidStructureBehavior implements ParentStructureBehavior {
	LOGIC;

	@Override
	public boolean isShown(boolean nodeValid, BooleanSupplier hasShownChild) {
		return nodeValid || hasShownChild.getAsBoolean();
	}
}
