package com.calnolio.lisa.util.clipboard;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Content put on the system clipboard: an object under its own flavor, together with a text
 * form for other programs. The type tells whether it was copied or cut.
 */
public class ClipboardContent implements Transferable, ClipboardOwner {

	public static final byte TYPE_COPY = 1;
	public static final byte TYPE_CUT = 2;

	private final byte type;
	private final DataFlavor flavor;
	private final String text;
	private final List<DataFlavor> flavors = new ArrayList<>();

	/**
	 * @param type TYPE_COPY, TYPE_CUT or another kind the caller defines
	 * @param flavor the flavor this content is found under
	 * @param text the text form
	 */
	public ClipboardContent(byte type, @NotNull DataFlavor flavor, @NotNull String text) {
		this(type, flavor, text, new DataFlavor[0]);
	}

	/** @param additionalFlavors further flavors under which this content is found */
	public ClipboardContent(byte type, @NotNull DataFlavor flavor, @NotNull String text,
			@NotNull DataFlavor[] additionalFlavors) {
		this.type = type;
		this.flavor = flavor;
		this.text = text;
		flavors.add(flavor);
		flavors.addAll(Arrays.asList(additionalFlavors));
		if (!flavors.contains(DataFlavor.stringFlavor)) {
			flavors.add(DataFlavor.stringFlavor);
		}
	}

	public byte getType() {
		return type;
	}

	public boolean isCut() {
		return type == TYPE_CUT;
	}

	@NotNull
	public String getText() {
		return text;
	}

	/** Puts this content on the system clipboard. */
	public void toClipboard() {
		getClipboard().setContents(this, this);
	}

	/** Replaces the clipboard by the text form alone, e.g. once cut content has been pasted. */
	public void stringToClipboard() {
		stringToClipboard(text);
	}

	public static void stringToClipboard(@NotNull String text) {
		StringSelection selection = new StringSelection(text);
		getClipboard().setContents(selection, selection);
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return flavors.toArray(new DataFlavor[0]);
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
		return flavors.contains(dataFlavor);
	}

	@Override
	public Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException {
		if (DataFlavor.stringFlavor.equals(dataFlavor)) {
			return text;
		}
		if (!flavors.contains(dataFlavor)) {
			throw new UnsupportedFlavorException(dataFlavor);
		}
		return this;
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		// nothing to release
	}

	/** Whether the clipboard holds something of the flavor. */
	public static boolean contains(@NotNull DataFlavor dataFlavor) {
		try {
			return getClipboard().isDataFlavorAvailable(dataFlavor);
		} catch (IllegalStateException e) {
			return false; // clipboard busy
		}
	}

	public static boolean containsString() {
		return contains(DataFlavor.stringFlavor);
	}

	/** What the clipboard holds under the flavor, or null. */
	@Nullable
	public static Object objectFromClipboard(@NotNull DataFlavor dataFlavor) {
		try {
			Clipboard clipboard = getClipboard();
			return clipboard.isDataFlavorAvailable(dataFlavor) ? clipboard.getData(dataFlavor) : null;
		} catch (UnsupportedFlavorException | IOException | IllegalStateException e) {
			return null;
		}
	}

	/** The text on the clipboard, or null if it holds none. */
	@Nullable
	public static String stringFromClipboard() {
		return (String) objectFromClipboard(DataFlavor.stringFlavor);
	}

	/** The text form of several objects: one line each, as shown to the user. */
	@NotNull
	protected static String toString(@NotNull java.util.Collection<?> objects) {
		StringBuilder sb = new StringBuilder();
		for (Object object : objects) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(object instanceof ln.base_data.Data
					? ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString((ln.base_data.Data<?>) object)
					: String.valueOf(object));
		}
		return sb.toString();
	}

	/** The system clipboard, or where there is none (headless) one kept in this program. */
	protected static Clipboard getClipboard() {
		return java.awt.GraphicsEnvironment.isHeadless() ? LOCAL_CLIPBOARD : Toolkit.getDefaultToolkit().getSystemClipboard();
	}

	private static final Clipboard LOCAL_CLIPBOARD = new Clipboard("local");

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + flavor.getHumanPresentableName() + ", type " + type + "]";
	}
}
