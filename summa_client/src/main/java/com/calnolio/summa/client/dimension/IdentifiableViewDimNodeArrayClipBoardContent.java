package com.calnolio.summa.client.dimension;

import com.calnolio.lisa.util.clipboard.ClipboardContent;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;

import java.awt.datatransfer.DataFlavor;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Copied or cut dimension nodes (e.g. positions and accounts) on the clipboard; as text they paste
 * as their names.
 */
public class IdentifiableViewDimNodeArrayClipBoardContent extends ClipboardContent {

	/** The same flavor stores and reads back the content. */
	public static final DataFlavor DATA_FLAVOR = new DataFlavor(IdentifiableViewDimNodeArrayClipBoardContent.class,
			"IdentifiableViewDimNode-Array");

	private final IdentifiableViewDimNode[] array;

	public IdentifiableViewDimNodeArrayClipBoardContent(byte type, @NotNull IdentifiableViewDimNode[] array) {
		super(type, DATA_FLAVOR, toString(Arrays.asList(array)));
		this.array = array.clone();
	}

	/** The content on the clipboard, or null if it holds no dimension nodes. */
	@Nullable
	public static IdentifiableViewDimNodeArrayClipBoardContent fromClipboard() {
		return (IdentifiableViewDimNodeArrayClipBoardContent) objectFromClipboard(DATA_FLAVOR);
	}

	@NotNull
	public IdentifiableViewDimNode[] getArray() {
		return array.clone();
	}
}
