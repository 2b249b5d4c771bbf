/*
 * Describes a symbol backed by one image file name, with an icon id and a size that the caller
 * supplies.
 */
package ln.base_data.other.symbol;

import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * A symbol drawn from one image file (the name without its suffix).
 */
public final class SimpleSymbolInformation implements Symbol.SymbolInformation {

	private static final long serialVersionUID = 1L;

	private final int iconID;
	private final Name fileName;
	private final int width;
	private final int height;

	/**
	 * Width and height are stored as passed, with no range check, and the getters return them
	 * unchanged.
	 */
	public SimpleSymbolInformation(int iconID, @NotNull Name fileName, int width, int height) {
		this.iconID = iconID;
		this.fileName = fileName;
		this.width = width;
		this.height = height;
	}

	@Override
	public int getIconID() {
		return iconID;
	}

	@NotNull
	public Name getFileName() {
		return fileName;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}
}
