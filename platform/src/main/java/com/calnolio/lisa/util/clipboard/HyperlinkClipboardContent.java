/*
 * Puts a list of links on the clipboard as one content. The constructor builds the plain text
 * form, and getTransferData builds an HTML fragment of escaped anchors for the HTML flavor. Every
 * other flavor is left to ClipboardContent.
 */
package com.calnolio.lisa.util.clipboard;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Links on the clipboard: as HTML anchors for programs that paste rich text, and as
 * "text: url" lines for plain text.
 */
public class HyperlinkClipboardContent extends ClipboardContent {

	private static final DataFlavor HTML_FLAVOR = createHtmlFlavor();

	/** A link: its text and its URL. */
	public static final class Hyperlink {

		private final String text;
		private final String url;

		public Hyperlink(@NotNull String text, @NotNull String url) {
			this.text = text;
			this.url = url;
		}

		@NotNull
		public String getText() {
			return text;
		}

		@NotNull
		public String getUrl() {
			return url;
		}
	}

	private final List<Hyperlink> hyperlinks;

	public HyperlinkClipboardContent(@NotNull List<Hyperlink> hyperlinks, byte type) {
		// The text form has one "text: url" line per link, joined by line breaks; string-flavor
		// pastes receive it through the superclass.
		super(type, HTML_FLAVOR, hyperlinks.stream().map(l -> l.getText() + ": " + l.getUrl())
				.collect(Collectors.joining("\n")));
		// An unmodifiable copy, so later changes to the caller's list do not alter this content
		// and getHyperlinks can hand it out directly.
		this.hyperlinks = List.copyOf(hyperlinks);
	}

	@NotNull
	public List<Hyperlink> getHyperlinks() {
		return hyperlinks;
	}

	@Override
	public Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException {
		if (HTML_FLAVOR.equals(dataFlavor)) {
			return hyperlinks.stream()
					.map(l -> "<a href=\"" + escape(l.getUrl()) + "\">" + escape(l.getText()) + "</a>")
					.collect(Collectors.joining("<br>", "<html><body>", "</body></html>"));
		}
		return super.getTransferData(dataFlavor);
	}

	private static String escape(String s) {
		// The ampersand is replaced first; done later, it would turn the &lt; and &gt; entities
		// just written into &amp;lt; and &amp;gt;.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static DataFlavor createHtmlFlavor() {
		try {
			return new DataFlavor("text/html;class=java.lang.String");
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
