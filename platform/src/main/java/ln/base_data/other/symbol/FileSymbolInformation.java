/*
 * Describes a file-type symbol by its icon id, file extension and lock flag. Its size is fixed and
 * doesn't depend on these.
 */
package ln.base_data.other.symbol;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * The symbol of a file type, known by its extension (without the dot), optionally marked locked.
 */
public final class FileSymbolInformation implements Symbol.SymbolInformation {

	private static final long serialVersionUID = 1L;

	private final int iconID;
	private final String fileExtension;
	private final boolean fileLock;

	/**
	 * The extension is stored exactly as passed; nothing removes a leading dot or checks its form.
	 */
	public FileSymbolInformation(int iconID, @NotNull String fileExtension, boolean fileLock) {
		this.iconID = iconID;
		this.fileExtension = fileExtension;
		this.fileLock = fileLock;
	}

	@Override
	public int getIconID() {
		return iconID;
	}

	@NotNull
	public String getFileExtension() {
		return fileExtension;
	}

	public boolean isFileLock() {
		return fileLock;
	}

	@Override
	public int getWidth() {
		// Always 16 by 16, whatever the extension or lock flag.
		return 16;
	}

	@Override
	public int getHeight() {
		return 16;
	}
}
