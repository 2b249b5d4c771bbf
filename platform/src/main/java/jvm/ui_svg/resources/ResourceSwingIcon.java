/*
 * Draws a symbol's icon, created lazily through the IconService, centred in a square of fixed
 * size; that size is also the reported width and height. Subclasses fix the size.
 */
package jvm.ui_svg.resources;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import ln.base_data.IconService;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * The icon of a symbol at a fixed size.
 */
public abstract class ResourceSwingIcon extends SwingIcon {

	private final Symbol symbol;
	private final int size;
	/**
	 * Null until the first paint, then reused; if createIcon returns null, creation is tried again
	 * on every paint.
	 */
	private Icon icon;

	protected ResourceSwingIcon(@NotNull Symbol symbol, int size) {
		this.symbol = symbol;
		this.size = size;
	}

	@NotNull
	public Symbol getSymbol() {
		return symbol;
	}

	private Icon icon() {
		if (icon == null) {
			icon = IconService.get().createIcon(symbol);
		}
		return icon;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Icon drawn = icon();
		if (drawn != null) {
			// Example of the centring: with size 24 and a 16-pixel icon, the offset is (24 - 16) /
			// 2 = 4 on each axis. A larger icon gets a negative offset and overhangs, and integer
			// division drops an odd pixel.
			drawn.paintIcon(c, g, x + (size - drawn.getIconWidth()) / 2, y + (size - drawn.getIconHeight()) / 2);
		}
	}

	@Override
	public int getIconWidth() {
		return size;
	}

	@Override
	public int getIconHeight() {
		return size;
	}

	@Override
	public String toString() {
		return symbol + " (" + size + "px)";
	}
}
