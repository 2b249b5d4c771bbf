/*
 * A ResourceSwingIcon fixed at 16 pixels that overrides SwingIcon's null default, so it returns
 * itself as its own 16-pixel variant.
 */
package jvm.ui_svg.resources;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * The 16 pixel icon of a symbol.
 */
public class ResourceSwingIcon16 extends ResourceSwingIcon {

	public ResourceSwingIcon16(@NotNull Symbol symbol) {
		super(symbol, 16);
	}

	@Override
	public ResourceSwingIcon16 getResourceSwingIcon16() {
		return this;
	}
}
