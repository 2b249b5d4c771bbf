package jvm.ui_svg.resources;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * The 24 pixel icon of a symbol.
 */
public class ResourceSwingIcon24 extends ResourceSwingIcon {

	public ResourceSwingIcon24(@NotNull Symbol symbol) {
		super(symbol, 24);
	}
}
