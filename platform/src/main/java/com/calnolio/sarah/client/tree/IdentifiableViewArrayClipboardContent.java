package com.calnolio.sarah.client.tree;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringJoiner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Views cut or copied to the clipboard, for pasting them elsewhere in the trees. Other
 * applications see the names of the views as text.
 */
public final class IdentifiableViewArrayClipboardContent implements Transferable, ClipboardOwner {

	public static final DataFlavor FLAVOR = new DataFlavor(IdentifiableViewArrayClipboardContent.class, "Objekte");

	@NotNull
	private final IdentifiableView[] array;
	private final boolean copy;

	public IdentifiableViewArrayClipboardContent(@NotNull IdentifiableView[] array, boolean copy) {
		this.array = array.clone();
		this.copy = copy;
	}

	/** The views on the clipboard, or null if it holds none. */
	@Nullable
	public static IdentifiableViewArrayClipboardContent fromClipboard() {
		Clipboard clipboard = systemClipboard();
		if (clipboard == null) {
			return null;
		}
		try {
			if (clipboard.isDataFlavorAvailable(FLAVOR)) {
				return (IdentifiableViewArrayClipboardContent) clipboard.getData(FLAVOR);
			}
		} catch (UnsupportedFlavorException | IOException | IllegalStateException e) {
			// another application holds the clipboard or changed it meanwhile
		}
		return null;
	}

	/** Puts the views on the clipboard. */
	public void toClipboard() {
		Clipboard clipboard = systemClipboard();
		if (clipboard != null) {
			clipboard.setContents(this, this);
		}
	}

	/**
	 * Replaces the views on the clipboard by their names as text, so that cut views cannot be
	 * pasted a second time.
	 */
	public void stringToClipboard() {
		Clipboard clipboard = systemClipboard();
		if (clipboard != null) {
			clipboard.setContents(new StringSelection(toText()), null);
		}
	}

	@NotNull
	public IdentifiableView[] getArray() {
		return array.clone();
	}

	public boolean isCopy() {
		return copy;
	}

	public boolean isCut() {
		return !copy;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] {FLAVOR, DataFlavor.stringFlavor};
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return FLAVOR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
	}

	@NotNull
	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (FLAVOR.equals(flavor)) {
			return this;
		}
		if (DataFlavor.stringFlavor.equals(flavor)) {
			return toText();
		}
		throw new UnsupportedFlavorException(flavor);
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		// nothing is held besides the views themselves
	}

	private String toText() {
		StringJoiner text = new StringJoiner("\n");
		for (IdentifiableView view : array) {
			text.add(view.getName());
		}
		return text.toString();
	}

	@Nullable
	private static Clipboard systemClipboard() {
		try {
			return Toolkit.getDefaultToolkit().getSystemClipboard();
		} catch (HeadlessException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return (copy ? "copy " : "cut ") + Arrays.toString(array);
	}
}
