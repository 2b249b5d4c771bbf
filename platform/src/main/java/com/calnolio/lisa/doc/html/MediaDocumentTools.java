package com.calnolio.lisa.doc.html;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds frequently used parts of media documents.
 */
public final class MediaDocumentTools {

	/** The text style of emphasized (bold) text. */
	public static final String BOLD_STYLE_ID = "bold";

	private MediaDocumentTools() {
	}

	/**
	 * A table cell with one paragraph holding the text.
	 *
	 * @param bold whether the text is emphasized
	 * @param paragraphStyleID the style of the paragraph; null for the default one
	 */
	@NotNull
	public static TableDataBlock createTextTableDataBlock(@NotNull Data text, byte horizontalAlignment, byte verticalAlignment,
			boolean bold, @Nullable String paragraphStyleID) {
		return createParagraphTableDataBlock(new ParagraphBlock(paragraphStyleID, new TextContent(text, bold ? BOLD_STYLE_ID : null)),
				horizontalAlignment, verticalAlignment);
	}

	/** Like the Data variant, for plain text. */
	@NotNull
	public static TableDataBlock createTextTableDataBlock(@Nullable String text, byte horizontalAlignment, byte verticalAlignment,
			boolean bold, @Nullable String paragraphStyleID) {
		return createParagraphTableDataBlock(new ParagraphBlock(paragraphStyleID, new TextContent(text, bold ? BOLD_STYLE_ID : null)),
				horizontalAlignment, verticalAlignment);
	}

	/** A table cell holding the paragraph, aligned as given. */
	@NotNull
	public static TableDataBlock createParagraphTableDataBlock(@NotNull ParagraphBlock paragraph, byte horizontalAlignment,
			byte verticalAlignment) {
		TableDataBlock cell = new TableDataBlock(paragraph);
		cell.setHorizontalAlignment(horizontalAlignment);
		cell.setVerticalAlignment(verticalAlignment);
		return cell;
	}
}
