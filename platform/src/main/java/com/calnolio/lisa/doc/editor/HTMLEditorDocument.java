package com.calnolio.lisa.doc.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.HyperlinkTargetContent;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.MediaPart;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.doc.html.TextContent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Swing document of an {@link HTMLEditor}. Embedded objects stand in it as IMG elements whose
 * {@link #OBJECT_ID} attribute names the object; the document keeps the objects by their ID.
 */
public class HTMLEditorDocument extends HTMLDocument {

	private static final long serialVersionUID = 1L;

	/** Attribute of an IMG element: the ID of the embedded object it shows. */
	public static final String OBJECT_ID = "objectid";
	/** Attribute of a text run: the ID of its character style. */
	public static final String CHARACTER_STYLE = "characterstyle";

	/** Attribute of a paragraph: its meta information (the HTML attribute, renamed while reading). */
	public static final String META_INFORMATION = "metaInformation";

	private final Map<Integer, MediaDocumentObject> objects = new HashMap<>();
	private int lastObjectID;

	public HTMLEditorDocument(StyleSheet styles) {
		super(styles);
	}

	@Override
	public HTMLEditorKit.ParserCallback getReader(int pos) {
		return new Reader(pos);
	}

	@Override
	public HTMLEditorKit.ParserCallback getReader(int pos, int popDepth, int pushDepth, HTML.Tag insertTag) {
		return new Reader(pos, popDepth, pushDepth, insertTag);
	}

	/** Reads HTML, giving the meta information attribute the name the document uses. */
	private final class Reader extends HTMLReader {

		Reader(int offset) {
			super(offset);
		}

		Reader(int offset, int popDepth, int pushDepth, HTML.Tag insertTag) {
			super(offset, popDepth, pushDepth, insertTag);
		}

		@Override
		public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
			Object meta = a.getAttribute(MediaDocumentHTML.META_INFORMATION);
			if (meta != null) {
				a.removeAttribute(MediaDocumentHTML.META_INFORMATION);
				a.addAttribute(META_INFORMATION, meta);
			}
			super.handleStartTag(t, a, pos);
		}
	}

	/** Takes the objects of the document about to be shown. */
	void setObjects(@NotNull MediaDocument document) {
		objects.clear();
		lastObjectID = 0;
		for (java.util.Iterator<MediaDocumentObject> it = document.objectIterator(); it.hasNext();) {
			register(it.next());
		}
	}

	void register(@NotNull MediaDocumentObject object) {
		objects.put(object.getObjectID(), object);
		lastObjectID = Math.max(lastObjectID, object.getObjectID());
	}

	/** A new object ID, unused in this document. */
	public int nextObjectID() {
		return ++lastObjectID;
	}

	@Nullable
	public MediaDocumentObject getObject(int objectID) {
		return objects.get(objectID);
	}

	/** The object an IMG element shows; null for other elements. */
	@Nullable
	public MediaDocumentObject getObject(@NotNull Element element) {
		Object id = element.getAttributes().getAttribute(OBJECT_ID);
		return id == null ? null : objects.get(Integer.valueOf(id.toString()));
	}

	/** The content as a media document; withFatObjects keeps the data of embedded files in it. */
	@NotNull
	public MediaDocument createMediaDocument(boolean withFatObjects) {
		return MediaDocumentHTML.fromHTML(this);
	}

	/** The character runs overlapping start..end (the run at start where the range is empty). */
	@NotNull
	public HTMLCharacterElement[] getHTMLCharacterElements(int start, int end) {
		List<HTMLCharacterElement> result = new ArrayList<>();
		int offset = start;
		do {
			Element run = getCharacterElement(offset);
			result.add(new HTMLCharacterElement(run));
			offset = run.getEndOffset();
		} while (offset < end && offset < getLength());
		return result.toArray(new HTMLCharacterElement[0]);
	}

	@NotNull
	public HTMLBlockElement getHTMLParagraphElement(int offset) {
		return new HTMLBlockElement(getParagraphElement(offset));
	}

	/** The paragraphs overlapping start..end, in order. */
	@NotNull
	public HTMLBlockElement[] getHTMLParagraphElements(int start, int end) {
		List<HTMLBlockElement> result = new ArrayList<>();
		int offset = start;
		do {
			Element paragraph = getParagraphElement(offset);
			result.add(new HTMLBlockElement(paragraph));
			offset = paragraph.getEndOffset();
		} while (offset < end && offset < getLength());
		return result.toArray(new HTMLBlockElement[0]);
	}

	/** Tells views and listeners that the whole document changed (e.g. objects changed in place). */
	public void fireDocumentChanged() {
		DefaultDocumentEvent event = new DefaultDocumentEvent(0, getLength(), DocumentEvent.EventType.CHANGE);
		event.end();
		fireChangedUpdate(event);
	}

	/** Inserts the blocks of the buffer after the element and empties the buffer. */
	public void flushBufferAfter(@NotNull HTMLBlockElement element, @NotNull List<MediaPart> buffer) {
		try {
			insertAfterEnd(element.getElement(), toHTML(buffer));
		} catch (BadLocationException | java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		buffer.clear();
	}

	/** Puts the blocks of the buffer in the place of the elements and empties the buffer. */
	public void replaceBlocks(@NotNull HTMLBlockElement[] elements, @NotNull List<MediaPart> buffer) {
		try {
			for (int i = 1; i < elements.length; i++) {
				removeElement(elements[i].getElement());
			}
			setOuterHTML(elements[0].getElement(), toHTML(buffer));
		} catch (BadLocationException | java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		buffer.clear();
	}

	/** Inserts the contents of the buffer at the offset and empties the buffer; returns the end. */
	public int insertContent(int offset, @NotNull List<MediaPart> buffer) {
		try {
			for (MediaPart part : buffer) {
				if (part instanceof ObjectContent) {
					MediaDocumentObject object = ((ObjectContent) part).getMediaDocumentObject();
					register(object);
					insertString(offset, " ", objectAttributes(object));
					offset++;
				} else if (part instanceof HyperlinkContent || part instanceof HyperlinkTargetContent) {
					SimpleAttributeSet anchor = new SimpleAttributeSet();
					String text;
					if (part instanceof HyperlinkContent) {
						anchor.addAttribute(HTML.Attribute.HREF, ((HyperlinkContent) part).getURL());
						text = ((HyperlinkContent) part).getText();
					} else {
						anchor.addAttribute(HTML.Attribute.NAME, ((HyperlinkTargetContent) part).getTargetID());
						text = MediaDocumentHTML.TARGET_MARK;
					}
					SimpleAttributeSet attributes = new SimpleAttributeSet();
					attributes.addAttribute(StyleConstants.NameAttribute, HTML.Tag.CONTENT);
					attributes.addAttribute(HTML.Tag.A, anchor);
					insertString(offset, text, attributes);
					offset += text.length();
				} else if (part instanceof TextContent) {
					TextContent text = (TextContent) part;
					SimpleAttributeSet attributes = new SimpleAttributeSet();
					attributes.addAttribute(StyleConstants.NameAttribute, HTML.Tag.CONTENT);
					if (text.getStyleID() != null) {
						attributes.addAttribute(CHARACTER_STYLE, text.getStyleID());
						StyleConstants.setBold(attributes, MediaDocumentHTML.STYLE_STRONG.equals(text.getStyleID()));
						StyleConstants.setItalic(attributes, MediaDocumentHTML.STYLE_EMPHASIS.equals(text.getStyleID()));
					}
					insertString(offset, text.getText(), attributes);
					offset += text.getText().length();
				} else if (part instanceof MediaBlock) {
					for (MediaDocumentObject object : MediaDocumentHTML.objectsOf(part)) {
						register(object);
					}
					Element paragraph = getParagraphElement(offset);
					int end = paragraph.getEndOffset();
					int length = getLength();
					insertAfterEnd(paragraph, MediaDocumentHTML.blockToHTML((MediaBlock) part));
					offset = Math.min(end + getLength() - length, getLength());
				}
			}
		} catch (BadLocationException | java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		buffer.clear();
		return offset;
	}

	/** Puts the contents of the buffer in the place of the character run and empties the buffer. */
	public void replaceContent(@NotNull HTMLCharacterElement element, @NotNull List<MediaPart> buffer) {
		int start = element.getStartOffset();
		try {
			remove(start, element.getEndOffset() - start);
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
		insertContent(start, buffer);
	}

	@NotNull
	static SimpleAttributeSet objectAttributes(@NotNull MediaDocumentObject object) {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		attributes.addAttribute(StyleConstants.NameAttribute, HTML.Tag.IMG);
		attributes.addAttribute(OBJECT_ID, Integer.toString(object.getObjectID()));
		attributes.addAttribute(HTML.Attribute.ALT, String.valueOf(object));
		return attributes;
	}

	private String toHTML(List<MediaPart> buffer) {
		StringBuilder sb = new StringBuilder();
		for (MediaPart part : buffer) {
			for (MediaDocumentObject object : MediaDocumentHTML.objectsOf(part)) {
				register(object);
			}
			sb.append(part instanceof MediaBlock ? MediaDocumentHTML.blockToHTML((MediaBlock) part)
					: MediaDocumentHTML.blockToHTML(new com.calnolio.lisa.doc.html.ParagraphBlock(
							(com.calnolio.lisa.doc.html.MediaContent) part)));
		}
		return sb.toString();
	}

	private static HTML.Tag tagOf(Element element) {
		Object name = element.getAttributes().getAttribute(StyleConstants.NameAttribute);
		return name instanceof HTML.Tag ? (HTML.Tag) name : null;
	}

	/** A run of characters of one kind: text, a link or an embedded object (IMG). */
	public static final class HTMLCharacterElement {

		private final Element element;

		HTMLCharacterElement(@NotNull Element element) {
			this.element = element;
		}

		@NotNull
		public Element getElement() {
			return element;
		}

		@NotNull
		public AttributeSet getAttributes() {
			return element.getAttributes();
		}

		@Nullable
		public HTML.Tag getTag() {
			if (element.getAttributes().getAttribute(HTML.Tag.A) != null) {
				return HTML.Tag.A;
			}
			return tagOf(element);
		}

		/** Plain text, no link and no object. */
		public boolean isText() {
			return getTag() == HTML.Tag.CONTENT;
		}

		public int getStartOffset() {
			return element.getStartOffset();
		}

		public int getEndOffset() {
			return element.getEndOffset();
		}

		@NotNull
		public HTMLEditorDocument getDocument() {
			return (HTMLEditorDocument) element.getDocument();
		}
	}

	/** A block element (paragraph, heading, ...) of the document. */
	public static final class HTMLBlockElement {

		private final Element element;

		HTMLBlockElement(@NotNull Element element) {
			this.element = element;
		}

		@NotNull
		public Element getElement() {
			return element;
		}

		@Nullable
		public HTML.Tag getTag() {
			return tagOf(element);
		}

		public int getStartOffset() {
			return element.getStartOffset();
		}

		public int getEndOffset() {
			return element.getEndOffset();
		}

		/** The paragraph style: the CLASS attribute, else the heading tag, else the normal style. */
		@NotNull
		public com.calnolio.lisa.doc.CharacterStyle getParagraphStyle() {
			String id = MediaDocumentHTML.paragraphStyleID(element);
			return new com.calnolio.lisa.doc.CharacterStyle(id, ln.base_data.text.Text.valueOf(id));
		}

		/** The block this element stands for; withFatObjects keeps the data of embedded files. */
		@Nullable
		public MediaBlock createHTMLBlock(boolean withFatObjects) {
			return MediaDocumentHTML.blockOf((HTMLDocument) element.getDocument(), element);
		}

		/** Whether this block has the tag and its parent one of the parent tags. */
		public boolean check(@NotNull HTML.Tag[] parentTags, @NotNull HTML.Tag tag) {
			if (getTag() != tag || element.getParentElement() == null) {
				return false;
			}
			HTML.Tag parentTag = tagOf(element.getParentElement());
			for (HTML.Tag parent : parentTags) {
				if (parent == parentTag) {
					return true;
				}
			}
			return false;
		}

		/** Whether the next block beside this one has the tag. */
		public boolean checkNextBlock(@NotNull HTML.Tag tag) {
			Element parent = element.getParentElement();
			if (parent == null) {
				return false;
			}
			int index = parent.getElementIndex(element.getStartOffset());
			return index + 1 < parent.getElementCount() && tagOf(parent.getElement(index + 1)) == tag;
		}
	}
}
