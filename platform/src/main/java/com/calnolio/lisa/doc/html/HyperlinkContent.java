/*
 * Holds a link as inline content: visible text as data, a target URL and a tooltip. The string
 * constructors wrap the text with Text.safeValueOf, and every constructor ends in the first one,
 * which turns a null tooltip into Text.NIL.
 */
package com.calnolio.lisa.doc.html;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A link: visible text, target URL and tooltip.
 */
public class HyperlinkContent extends MediaContent {

	private static final long serialVersionUID = 1L;

	private final Data text;
	private final String url;
	private final Data tooltip;

	public HyperlinkContent(@NotNull Data text, @NotNull String url, @Nullable Data tooltip) {
		this.text = text;
		this.url = url;
		this.tooltip = tooltip == null ? Text.NIL : tooltip;
	}

	public HyperlinkContent(@NotNull Data text, @NotNull String url) {
		this(text, url, null);
	}

	public HyperlinkContent(@Nullable String text, @NotNull String url) {
		this(text, url, null);
	}

	public HyperlinkContent(@Nullable String text, @NotNull String url, @Nullable Data tooltip) {
		this(Text.safeValueOf(text), url, tooltip);
	}

	@NotNull
	public Data getTextData() {
		return text;
	}

	@NotNull
	public String getText() {
		// Formats the text for the current display locale, so the same link may read differently
		// under another locale.
		return DisplayDataFormatContextManager.toDisplayString(text);
	}

	@NotNull
	public String getURL() {
		return url;
	}

	@NotNull
	public Data getTooltip() {
		return tooltip;
	}

	@Override
	public String toString() {
		// MediaContent.getPrintableText returns this, so a link's printable text carries its URL
		// in angle brackets after the text.
		return getText() + " <" + url + ">";
	}
}
