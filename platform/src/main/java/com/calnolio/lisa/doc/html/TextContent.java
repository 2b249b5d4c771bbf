package com.calnolio.lisa.doc.html;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.TextBlock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A piece of text, optionally with a style id (e.g. "c_strong").
 */
public class TextContent extends MediaContent {

	private static final long serialVersionUID = 1L;

	private final Data text;
	@Nullable
	private String styleID;

	public TextContent(@Nullable String text) {
		this(text, null);
	}

	public TextContent(@Nullable String text, @Nullable String styleID) {
		this(TextBlock.safeValueOf(text), styleID);
	}

	public TextContent(@NotNull Data text) {
		this(text, null);
	}

	public TextContent(@NotNull Data text, @Nullable String styleID) {
		this.text = text;
		this.styleID = styleID;
	}

	@NotNull
	public Data getTextData() {
		return text;
	}

	/** The text as shown in the current display language. */
	@NotNull
	public String getText() {
		return DisplayDataFormatContextManager.toDisplayString(text);
	}

	@Nullable
	public String getStyleID() {
		return styleID;
	}

	/** Sets the character style of the text (e.g. "c_strong"); null for none. */
	public void setCharacterStyleID(@Nullable String styleID) {
		this.styleID = styleID;
	}

	@Override
	public String toString() {
		return getText();
	}
}
