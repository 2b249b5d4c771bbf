package com.calnolio.lisa.doc.editor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import com.calnolio.lisa.doc.html.ChapterBlock;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.HyperlinkTargetContent;
import com.calnolio.lisa.doc.html.InfoBlock;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.MediaPart;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TableBlock;
import com.calnolio.lisa.doc.html.TableDataBlock;
import com.calnolio.lisa.doc.html.TableOfContentBlock;
import com.calnolio.lisa.doc.html.TableOfContentRowBlock;
import com.calnolio.lisa.doc.html.TableRowBlock;
import com.calnolio.lisa.doc.html.TextContent;

import org.jetbrains.annotations.NotNull;

/**
 * Turns media documents into the HTML an editor shows, and the editor's HTML back into a media
 * document (paragraphs, lists, tables, bold and italic text, links); a chapter is shown as its headline and its blocks.
 */
public final class MediaDocumentHTML {

	static final String STYLE_STRONG = "c_strong";
	static final String STYLE_EMPHASIS = "c_emphasis";
	/** The invisible character a hyperlink target stands on in an editor. */
	/** Attribute of the table an info block stands in: the block's type. */
	static final String INFO_TYPE = "infotype";
	/** Attribute of a paragraph: its meta information (e.g. a translation key). */
	static final String META_INFORMATION = "metainformation";
	/**
	 * A named anchor needs at least one character to exist as a run; addContent keeps runs only
	 * when their text is non-empty, so this mark is what lets a target survive the trip back.
	 */
	static final String TARGET_MARK = "\u200B";

	private MediaDocumentHTML() {
	}

	// ---- MediaDocument -> HTML

	@NotNull
	public static String toHTML(@NotNull MediaDocument document) {
		// The style rule keeps paragraph margins small; blocks are appended straight into the
		// body.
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
			// Style IDs h1 to h6 become the element's tag, and any other ID gives "p".
			String tag = headingTag(p.getParagraphStyleID());
			sb.append('<').append(tag);
			// A class is written only on a "p", because a heading style is carried by the tag
			// itself: "h3" gives <h3>, "quote" gives <p class="quote">, and null gives a bare <p>.
			if (p.getParagraphStyleID() != null && "p".equals(tag)) {
				sb.append(" class=\"").append(escape(p.getParagraphStyleID())).append('"');
			}
			// The attribute is written under this class's name; HTMLEditorDocument's reader moves
			// it to its own key while parsing, and readParagraph reads it from that key.
			if (p.getMetaInformation() != null) {
				sb.append(' ').append(META_INFORMATION).append("=\"").append(escape(p.getMetaInformation())).append('"');
			}
			sb.append('>');
			for (MediaContent content : p.getContentChildren()) {
				appendContent(sb, content);
			}
			sb.append("</").append(tag).append('>');
		} else if (block instanceof ListBlock) {
			ListBlock list = (ListBlock) block;
			// Each bullet becomes one LI, and its child blocks are written inside it recursively.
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
					// A colspan attribute is written only for spans above one.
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
			// Type 3 and type 2 each get their own background; every other type shares the third
			// color.
			String color = info.getType() == 3 ? "#fde8e8" : info.getType() == 2 ? "#fff6d5" : "#e8f0fb";
			// The INFO_TYPE attribute marks this table as an info block, and readBlock tests for
			// it before it tests for a plain table; the children go in the single row and cell
			// written here.
			sb.append("<table ").append(INFO_TYPE).append("=\"").append(info.getType())
					.append("\" width=\"100%\" cellpadding=\"6\" bgcolor=\"").append(color).append("\"><tr><td>");
			for (MediaBlock child : info.getBlockChildren()) {
				appendBlock(sb, child);
			}
			sb.append("</td></tr></table>");
		} else if (block instanceof ChapterBlock) {
			ChapterBlock chapter = (ChapterBlock) block;
			// A main chapter gets h2, and any other chapter gets h3.
			String tag = chapter.isMainChapter() ? "h2" : "h3";
			sb.append('<').append(tag).append('>');
			// The plain headline string is used only when there are no headline contents.
			if (chapter.getHeadlineContents().isEmpty()) {
				sb.append(escape(chapter.getHeadline()));
			}
			for (MediaContent content : chapter.getHeadlineContents()) {
				appendContent(sb, content);
			}
			sb.append("</").append(tag).append('>');
			// The child blocks follow the heading as siblings. readBlock has no chapter case, so
			// reading this back yields a paragraph styled h2 or h3 followed by those blocks.
			for (MediaBlock child : chapter.getBlockChildren()) {
				appendBlock(sb, child);
			}
		} else if (block instanceof TableOfContentBlock) {
			// a table of contents: its headline, then a row of number and title (linked to its chapter) for each entry
			TableOfContentBlock toc = (TableOfContentBlock) block;
			sb.append("<p><b>").append(escape(toc.getHeadline())).append("</b></p><table>");
			for (TableOfContentRowBlock row : toc.getRows()) {
				// A null number gives an empty cell. Each title links to "#" plus the target ID,
				// which matches the named anchor that appendContent writes for a
				// HyperlinkTargetContent.
				sb.append("<tr><td>").append(escape(row.getNumber() == null ? "" : row.getNumber())).append("</td><td><a href=\"#")
						.append(escape(row.getTargetID())).append("\">").append(escape(row.getTitle())).append("</a></td></tr>");
			}
			sb.append("</table>");
		} else {
			// Any other block is written as a paragraph holding its string form.
			sb.append("<p>").append(escape(String.valueOf(block))).append("</p>");
		}
	}

	private static void appendContent(StringBuilder sb, MediaContent content) {
		if (content instanceof HyperlinkContent) {
			HyperlinkContent link = (HyperlinkContent) content;
			// Only the link text and URL are written; the link's other data is not.
			sb.append("<a href=\"").append(escape(link.getURL())).append("\">").append(escape(link.getText()))
					.append("</a>");
		} else if (content instanceof TextContent) {
			TextContent text = (TextContent) content;
			// spaces as character references, so the HTML reader keeps them all
			String escaped = escape(text.getText()).replace(" ", "&#32;").replace("\n", "<br>");
			// The two built-in styles become B and I. Any other style becomes a SPAN with the
			// CHARACTER_STYLE attribute, which characterStyleOf reads back. A "\n" becomes a BR,
			// and addContent turns a BR run back into "\n".
			if (STYLE_STRONG.equals(text.getStyleID())) {
				sb.append("<b>").append(escaped).append("</b>");
			} else if (STYLE_EMPHASIS.equals(text.getStyleID())) {
				sb.append("<i>").append(escaped).append("</i>");
			} else if (text.getStyleID() != null) {
				sb.append("<span ").append(HTMLEditorDocument.CHARACTER_STYLE).append("=\"").append(escape(text.getStyleID()))
						.append("\">").append(escaped).append("</span>");
			} else {
				sb.append(escaped);
			}
		} else if (content instanceof HyperlinkTargetContent) {
			sb.append("<a name=\"").append(escape(((HyperlinkTargetContent) content).getTargetID())).append("\">")
					.append(TARGET_MARK).append("</a>");
		} else if (content instanceof ObjectContent) {
			MediaDocumentObject object = ((ObjectContent) content).getMediaDocumentObject();
			// The OBJECT_ID attribute is what HTMLEditorDocument.getObject(Element) uses to look
			// the object up; the alt text is the object's string form.
			sb.append("<img ").append(HTMLEditorDocument.OBJECT_ID).append("=\"").append(object.getObjectID())
					.append("\" alt=\"").append(escape(String.valueOf(object))).append("\">");
		} else {
			// Any other content is written as its escaped string form.
			sb.append(escape(String.valueOf(content)));
		}
	}

	/** The embedded objects in a part. */
	@NotNull
	static List<MediaDocumentObject> objectsOf(@NotNull MediaPart part) {
		// A throwaway document lets fillWithMediaDocumentObjects collect the objects. A content
		// part is first wrapped in a paragraph, and a part that is neither a block nor a content
		// fails the cast with ClassCastException.
		MediaDocument document = new MediaDocument();
		document.addBlock(part instanceof MediaBlock ? (MediaBlock) part : new ParagraphBlock((MediaContent) part));
		List<MediaDocumentObject> objects = new ArrayList<>();
		document.fillWithMediaDocumentObjects(objects);
		return objects;
	}

	/** The paragraph style of a paragraph element: its CLASS, else its heading tag, else the normal style. */
	@NotNull
	static String paragraphStyleID(@NotNull Element e) {
		// The fallback is ID_P_NORMAL, where readParagraph gives null: <h2> gives "h2", <p
		// class="x"> gives "x", and a bare <p> gives ID_P_NORMAL.
		Object styleClass = e.getAttributes().getAttribute(HTML.Attribute.CLASS);
		if (styleClass != null) {
			return styleClass.toString();
		}
		HTML.Tag tag = tagOf(e);
		// The pattern matches only h1 to h6, so an "h7" tag falls back to the normal style.
		return tag != null && tag.toString().matches("h[1-6]") ? tag.toString()
				: com.calnolio.lisa.doc.MediaDocumentSource.ID_P_NORMAL;
	}

	private static String headingTag(String styleID) {
		if (styleID != null && styleID.matches("h[1-6]")) {
			return styleID;
		}
		return "p";
	}

	static String escape(String s) {
		// The ampersand must be replaced first. Otherwise the entities made by the later
		// replacements would be escaped again, and "<" would end up as "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- HTML -> MediaDocument

	@NotNull
	public static MediaDocument fromHTML(@NotNull HTMLDocument html) {
		MediaDocument document = new MediaDocument();
		// The body is searched only among the root's direct children; without one, the root itself
		// is read.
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
			readBlock(html, parent.getElement(i), blocks);
		}
		return blocks;
	}

	/** The block an element of an editor's document stands for; null where it stands for none. */
	@org.jetbrains.annotations.Nullable
	public static MediaBlock blockOf(@NotNull HTMLDocument html, @NotNull Element e) {
		List<MediaBlock> blocks = new ArrayList<>();
		readBlock(html, e, blocks);
		// An element can yield several blocks, as a DIV around paragraphs does, but only the first
		// is returned.
		return blocks.isEmpty() ? null : blocks.get(0);
	}

	/** The content a run of an editor's document stands for; null for an empty run. */
	@org.jetbrains.annotations.Nullable
	public static MediaContent contentOf(@NotNull HTMLDocument html, @NotNull Element run) {
		ParagraphBlock p = new ParagraphBlock();
		addContent(html, run, p);
		// Null when addContent added nothing, as for a run whose text was only the line-end
		// newline or an IMG with no registered object.
		return p.isEmpty() ? null : p.getContentChildren().get(0);
	}

	private static void readBlock(HTMLDocument html, Element e, List<MediaBlock> blocks) {
		HTML.Tag tag = tagOf(e);
		// isDefined: getAttribute would also find the attribute of an enclosing element
		Object infoType = e.getAttributes().isDefined(INFO_TYPE) ? e.getAttributes().getAttribute(INFO_TYPE) : null;
		if (tag == HTML.Tag.TABLE && infoType != null) {
			InfoBlock info = new InfoBlock(Byte.parseByte(infoType.toString()));
			// This reads the first cell of the first row, which is the single cell appendBlock
			// writes for an info block.
			Element cell = e.getElement(0).getElement(0);
			for (MediaBlock child : readBlocks(html, cell)) {
				info.addBlock(child);
			}
			blocks.add(info);
		} else if (tag == HTML.Tag.UL || tag == HTML.Tag.OL) {
			ListBlock list = new ListBlock(tag == HTML.Tag.OL);
			for (int j = 0; j < e.getElementCount(); j++) {
				// Each child of the list element, normally an LI, becomes one bullet whose blocks
				// are read recursively.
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
					// A TH cell becomes a header cell, and the cell's elements are read as blocks.
					row.addTableDataBlock(new TableDataBlock(tagOf(cell) == HTML.Tag.TH,
							readBlocks(html, cell).toArray(new MediaBlock[0])));
				}
				table.addTableRow(row);
			}
			blocks.add(table);
		} else if (e.isLeaf() || isParagraph(tag)) {
			ParagraphBlock p = readParagraph(html, e, tag);
			// A real paragraph is kept even when empty, so blank lines survive. A stray leaf
			// outside any paragraph is kept only when it has content.
			if (!p.isEmpty() || isParagraph(tag)) {
				blocks.add(p);
			}
		} else {
			// Other containers such as BODY, LI, TD or DIV add no block of their own; their
			// children's blocks join the list in order.
			blocks.addAll(readBlocks(html, e));
		}
	}

	private static boolean isParagraph(HTML.Tag tag) {
		return tag == HTML.Tag.P || tag == HTML.Tag.IMPLIED || tag == HTML.Tag.H1 || tag == HTML.Tag.H2
				|| tag == HTML.Tag.H3 || tag == HTML.Tag.H4 || tag == HTML.Tag.H5 || tag == HTML.Tag.H6;
	}

	private static void addContent(HTMLDocument html, Element run, ParagraphBlock paragraph) {
		String text;
		try {
			text = html.getText(run.getStartOffset(), run.getEndOffset() - run.getStartOffset());
		} catch (BadLocationException ex) {
			return;
		}
		// Swing keeps a newline at the end of each paragraph's last run, and it is dropped here; a
		// BR run stands for exactly one "\n".
		text = tagOf(run) == HTML.Tag.BR ? "\n" : text.replace("\n", "");
		if (text.isEmpty()) {
			return;
		}
		AttributeSet attributes = run.getAttributes();
		// Only an HTMLEditorDocument can resolve the object ID. There, an IMG without a registered
		// object adds nothing; in any other document the IMG run falls through to the text cases
		// below.
		if (tagOf(run) == HTML.Tag.IMG && html instanceof HTMLEditorDocument) {
			MediaDocumentObject object = ((HTMLEditorDocument) html).getObject(run);
			if (object != null) {
				paragraph.addContent(new ObjectContent(object));
			}
			return;
		}
		Object anchor = attributes.getAttribute(HTML.Tag.A);
		// The order sets priority: link, then target, then bold, then italic, then the stored
		// style. A bold and italic run therefore becomes STYLE_STRONG only.
		if (anchor instanceof AttributeSet && ((AttributeSet) anchor).getAttribute(HTML.Attribute.HREF) != null) {
			String href = String.valueOf(((AttributeSet) anchor).getAttribute(HTML.Attribute.HREF));
			paragraph.addContent(new HyperlinkContent(text, href, null));
		} else if (anchor instanceof AttributeSet && ((AttributeSet) anchor).getAttribute(HTML.Attribute.NAME) != null) {
			paragraph.addContent(new HyperlinkTargetContent(String.valueOf(((AttributeSet) anchor).getAttribute(HTML.Attribute.NAME))));
		} else if (StyleConstants.isBold(attributes) || attributes.getAttribute(HTML.Tag.B) != null) {
			paragraph.addContent(new TextContent(text, STYLE_STRONG));
		} else if (StyleConstants.isItalic(attributes) || attributes.getAttribute(HTML.Tag.I) != null) {
			paragraph.addContent(new TextContent(text, STYLE_EMPHASIS));
		} else {
			paragraph.addContent(new TextContent(text, characterStyleOf(attributes)));
		}
	}

	/** The character style a run was given (directly or by a SPAN around it); null for none. */
	@org.jetbrains.annotations.Nullable
	public static String characterStyleOf(@NotNull AttributeSet attributes) {
		Object style = attributes.getAttribute(HTMLEditorDocument.CHARACTER_STYLE);
		Object span = attributes.getAttribute(HTML.Tag.SPAN);
		// Parsed HTML keeps a SPAN's attributes as a nested set under the SPAN key, while
		// insertContent puts CHARACTER_STYLE directly on the run. The direct value wins.
		if (style == null && span instanceof AttributeSet) {
			style = ((AttributeSet) span).getAttribute(HTMLEditorDocument.CHARACTER_STYLE);
		}
		return style == null ? null : style.toString();
	}

	private static ParagraphBlock readParagraph(HTMLDocument html, Element e, HTML.Tag tag) {
		Object styleClass = e.getAttributes().getAttribute(HTML.Attribute.CLASS);
		// This is the same order as paragraphStyleID, with null instead of the normal style, so a
		// bare <p> gets no style ID and appendBlock writes it back as a bare <p>.
		String style = styleClass != null ? styleClass.toString()
				: tag != null && tag.toString().matches("h[1-6]") ? tag.toString() : null;
		ParagraphBlock paragraph = new ParagraphBlock(style);
		// The key read here is the one HTMLEditorDocument's reader renames the attribute to; in a
		// document parsed without that reader, the meta information reads as null.
		Object meta = e.getAttributes().getAttribute(HTMLEditorDocument.META_INFORMATION);
		paragraph.setMetaInformation(meta == null ? null : meta.toString());
		List<Element> runs = new ArrayList<>();
		// Nested character elements are flattened to their leaves in document order, so every text
		// run, BR and IMG becomes one content.
		collectLeaves(e, runs);
		for (Element run : runs) {
			addContent(html, run, paragraph);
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
		// Null where the element's name attribute is not an HTML.Tag; callers then treat the
		// element as having no known tag.
		Object name = e.getAttributes().getAttribute(StyleConstants.NameAttribute);
		return name instanceof HTML.Tag ? (HTML.Tag) name : null;
	}
}
