package com.calnolio.lisa.doc.editor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.InfoBlock;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TableBlock;
import com.calnolio.lisa.doc.html.TableDataBlock;
import com.calnolio.lisa.doc.html.TableRowBlock;
import com.calnolio.lisa.doc.html.TextContent;

import org.jetbrains.annotations.NotNull;

/**
 * Turns media documents into the HTML an editor shows, and the editor's HTML back into a media
 * document (paragraphs, lists, tables, bold and italic text, links).
 */
public final class MediaDocumentHTML {

	static final String STYLE_STRONG = "c_strong";
	static final String STYLE_EMPHASIS = "c_emphasis";

	private MediaDocumentHTML() {
	}

	// ---- MediaDocument -> HTML

	@NotNull
	public static String toHTML(@NotNull MediaDocument document) {
		StringBuilder sb = new StringBuilder(
				"<html><head><style>p { margin-top: 2px; margin-bottom: 2px }</style></head><body>");
		for (MediaBlock block : document.getBlockChildren()) {
			appendBlock(sb, block);
		}
		return sb.append("</body></html>").toString();
	}

	/** One block as HTML (without the document around it). */
	@NotNull
	public static String blockToHTML(@NotNull MediaBlock block) {
		StringBuilder sb = new StringBuilder();
		appendBlock(sb, block);
		return sb.toString();
	}

	private static void appendBlock(StringBuilder sb, MediaBlock block) {
		if (block instanceof ParagraphBlock) {
			ParagraphBlock p = (ParagraphBlock) block;
			String tag = headingTag(p.getParagraphStyleID());
			sb.append('<').append(tag).append('>');
			for (MediaContent content : p.getContentChildren()) {
				appendContent(sb, content);
			}
			sb.append("</").append(tag).append('>');
		} else if (block instanceof ListBlock) {
			ListBlock list = (ListBlock) block;
			String tag = list.isOrdered() ? "ol" : "ul";
			sb.append('<').append(tag).append('>');
			for (ListBulletBlock bullet : list.getBullets()) {
				sb.append("<li>");
				for (MediaBlock child : bullet.getBlockChildren()) {
					appendBlock(sb, child);
				}
				sb.append("</li>");
			}
			sb.append("</").append(tag).append('>');
		} else if (block instanceof TableBlock) {
			TableBlock table = (TableBlock) block;
			sb.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"3\"")
					.append(table.isHorizontalFill() ? " width=\"100%\">" : ">");
			for (TableRowBlock row : table.getRows()) {
				sb.append("<tr>");
				for (TableDataBlock cell : row.getTableDataBlocks()) {
					String tag = cell.isHeader() ? "th" : "td";
					sb.append('<').append(tag);
					if (cell.getHorizontalSpan() > 1) {
						sb.append(" colspan=\"").append(cell.getHorizontalSpan()).append('"');
					}
					sb.append('>');
					for (MediaBlock child : cell.getBlockChildren()) {
						appendBlock(sb, child);
					}
					sb.append("</").append(tag).append('>');
				}
				sb.append("</tr>");
			}
			sb.append("</table>");
		} else if (block instanceof InfoBlock) {
			InfoBlock info = (InfoBlock) block;
			String color = info.getType() == 3 ? "#fde8e8" : info.getType() == 2 ? "#fff6d5" : "#e8f0fb";
			sb.append("<table width=\"100%\" cellpadding=\"6\" bgcolor=\"").append(color).append("\"><tr><td>");
			for (MediaBlock child : info.getBlockChildren()) {
				appendBlock(sb, child);
			}
			sb.append("</td></tr></table>");
		} else {
			sb.append("<p>").append(escape(String.valueOf(block))).append("</p>");
		}
	}

	private static void appendContent(StringBuilder sb, MediaContent content) {
		if (content instanceof HyperlinkContent) {
			HyperlinkContent link = (HyperlinkContent) content;
			sb.append("<a href=\"").append(escape(link.getURL())).append("\">").append(escape(link.getText()))
					.append("</a>");
		} else if (content instanceof TextContent) {
			TextContent text = (TextContent) content;
			String escaped = escape(text.getText()).replace("\n", "<br>");
			if (STYLE_STRONG.equals(text.getStyleID())) {
				sb.append("<b>").append(escaped).append("</b>");
			} else if (STYLE_EMPHASIS.equals(text.getStyleID())) {
				sb.append("<i>").append(escaped).append("</i>");
			} else {
				sb.append(escaped);
			}
		} else {
			sb.append(escape(String.valueOf(content)));
		}
	}

	private static String headingTag(String styleID) {
		if (styleID != null && styleID.matches("h[1-6]")) {
			return styleID;
		}
		return "p";
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- HTML -> MediaDocument

	@NotNull
	public static MediaDocument fromHTML(@NotNull HTMLDocument html) {
		MediaDocument document = new MediaDocument();
		Element body = findBody(html.getDefaultRootElement());
		for (MediaBlock block : readBlocks(html, body)) {
			document.addBlock(block);
		}
		return document;
	}

	private static Element findBody(Element root) {
		for (int i = 0; i < root.getElementCount(); i++) {
			if (tagOf(root.getElement(i)) == HTML.Tag.BODY) {
				return root.getElement(i);
			}
		}
		return root;
	}

	private static List<MediaBlock> readBlocks(HTMLDocument html, Element parent) {
		List<MediaBlock> blocks = new ArrayList<>();
		for (int i = 0; i < parent.getElementCount(); i++) {
			Element e = parent.getElement(i);
			HTML.Tag tag = tagOf(e);
			if (tag == HTML.Tag.UL || tag == HTML.Tag.OL) {
				ListBlock list = new ListBlock(tag == HTML.Tag.OL);
				for (int j = 0; j < e.getElementCount(); j++) {
					List<MediaBlock> children = readBlocks(html, e.getElement(j));
					list.addBullet(new ListBulletBlock(children.toArray(new MediaBlock[0])));
				}
				blocks.add(list);
			} else if (tag == HTML.Tag.TABLE) {
				TableBlock table = new TableBlock((byte) 0);
				for (int r = 0; r < e.getElementCount(); r++) {
					Element rowElement = e.getElement(r);
					TableRowBlock row = new TableRowBlock();
					for (int c = 0; c < rowElement.getElementCount(); c++) {
						Element cell = rowElement.getElement(c);
						row.addTableDataBlock(new TableDataBlock(tagOf(cell) == HTML.Tag.TH,
								readBlocks(html, cell).toArray(new MediaBlock[0])));
					}
					table.addTableRow(row);
				}
				blocks.add(table);
			} else if (e.isLeaf() || isParagraph(tag)) {
				ParagraphBlock p = readParagraph(html, e, tag);
				if (!p.isEmpty() || isParagraph(tag)) {
					blocks.add(p);
				}
			} else {
				blocks.addAll(readBlocks(html, e));
			}
		}
		return blocks;
	}

	private static boolean isParagraph(HTML.Tag tag) {
		return tag == HTML.Tag.P || tag == HTML.Tag.IMPLIED || tag == HTML.Tag.H1 || tag == HTML.Tag.H2
				|| tag == HTML.Tag.H3 || tag == HTML.Tag.H4 || tag == HTML.Tag.H5 || tag == HTML.Tag.H6;
	}

	private static ParagraphBlock readParagraph(HTMLDocument html, Element e, HTML.Tag tag) {
		String style = tag != null && tag.toString().matches("h[1-6]") ? tag.toString() : null;
		ParagraphBlock paragraph = new ParagraphBlock(style);
		List<Element> runs = new ArrayList<>();
		collectLeaves(e, runs);
		for (Element run : runs) {
			String text;
			try {
				text = html.getText(run.getStartOffset(), run.getEndOffset() - run.getStartOffset());
			} catch (BadLocationException ex) {
				continue;
			}
			text = text.replace("\n", "");
			if (text.isEmpty()) {
				continue;
			}
			AttributeSet attributes = run.getAttributes();
			Object anchor = attributes.getAttribute(HTML.Tag.A);
			if (anchor instanceof AttributeSet && ((AttributeSet) anchor).getAttribute(HTML.Attribute.HREF) != null) {
				String href = String.valueOf(((AttributeSet) anchor).getAttribute(HTML.Attribute.HREF));
				paragraph.addContent(new HyperlinkContent(text, href, null));
			} else if (StyleConstants.isBold(attributes) || attributes.getAttribute(HTML.Tag.B) != null) {
				paragraph.addContent(new TextContent(text, STYLE_STRONG));
			} else if (StyleConstants.isItalic(attributes) || attributes.getAttribute(HTML.Tag.I) != null) {
				paragraph.addContent(new TextContent(text, STYLE_EMPHASIS));
			} else {
				paragraph.addContent(new TextContent(text));
			}
		}
		return paragraph;
	}

	private static void collectLeaves(Element e, List<Element> leaves) {
		if (e.isLeaf()) {
			leaves.add(e);
			return;
		}
		for (int i = 0; i < e.getElementCount(); i++) {
			collectLeaves(e.getElement(i), leaves);
		}
	}

	private static HTML.Tag tagOf(Element e) {
		Object name = e.getAttributes().getAttribute(StyleConstants.NameAttribute);
		return name instanceof HTML.Tag ? (HTML.Tag) name : null;
	}
}
