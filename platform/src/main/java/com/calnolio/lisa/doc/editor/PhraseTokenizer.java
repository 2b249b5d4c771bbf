package com.calnolio.lisa.doc.editor;

import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Splits a marked-up text into paragraph contents. Text inside a tag such as
 * {@code <c_strong>...</c_strong>} gets the tag name as style id (the innermost tag wins).
 * Each {@code <hyperlink>...</hyperlink>} span is replaced by the next of the given links,
 * in order.
 */
public class PhraseTokenizer {

	private static final String HYPERLINK = "hyperlink";
	private static final Pattern TAG = Pattern.compile("<(/?)([A-Za-z_][A-Za-z0-9_]*)>");

	private final List<MediaContent> contents = new ArrayList<>();

	public PhraseTokenizer(@NotNull Data text) {
		this(text, new HyperlinkContent[0]);
	}

	/** Splits a text already formatted for display. */
	public PhraseTokenizer(@NotNull String text) {
		this(ln.base_data.text.Text.valueOf(text));
	}

	/** Splits a text already formatted for display; null links means none. */
	public PhraseTokenizer(@NotNull String text, @org.jetbrains.annotations.Nullable HyperlinkContent[] links) {
		this(ln.base_data.text.Text.valueOf(text), links == null ? new HyperlinkContent[0] : links);
	}

	/**
	 * @throws IllegalArgumentException if there are more hyperlink spans than links
	 */
	public PhraseTokenizer(@NotNull Data text, @org.jetbrains.annotations.Nullable HyperlinkContent... links) {
		if (links == null) {
			links = new HyperlinkContent[0];
		}
		String s = DisplayDataFormatContextManager.toDisplayString(text);
		Deque<String> styles = new ArrayDeque<>();
		int linkIndex = 0;
		boolean inLink = false;
		int pos = 0;
		Matcher m = TAG.matcher(s);
		while (m.find()) {
			if (!inLink) {
				addText(s.substring(pos, m.start()), styles.peek());
			}
			pos = m.end();
			boolean closing = !m.group(1).isEmpty();
			String name = m.group(2);
			if (HYPERLINK.equals(name)) {
				if (!closing) {
					if (linkIndex >= links.length) {
						throw new IllegalArgumentException("more hyperlink spans than links in: " + s);
					}
					contents.add(links[linkIndex++]);
				}
				inLink = !closing;
			} else if (closing) {
				styles.remove(name);
			} else {
				styles.push(name);
			}
		}
		if (!inLink) {
			addText(s.substring(pos), styles.peek());
		}
	}

	private void addText(@NotNull String text, String styleID) {
		if (!text.isEmpty()) {
			contents.add(new TextContent(text, styleID));
		}
	}

	@NotNull
	public List<MediaContent> getContents() {
		return Collections.unmodifiableList(contents);
	}

	@NotNull
	public ParagraphBlock createParagraphBlock() {
		return new ParagraphBlock().fill(this);
	}

	/** A paragraph of the paragraph style holding the phrases. */
	@NotNull
	public ParagraphBlock createParagraphBlock(@org.jetbrains.annotations.Nullable String paragraphStyleID) {
		ParagraphBlock block = createParagraphBlock();
		block.setParagraphStyleID(paragraphStyleID);
		return block;
	}
}
