package com.calnolio.lisa.doc.html;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.text.TextBlock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A formatted document: blocks (paragraphs, lists, tables) in order.
 */
public class MediaDocument implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<MediaBlock> blocks = new ArrayList<>();
	@NotNull
	private PDFProperties pdfProperties = new PDFPropertiesBuilder().create();

	/** The page orientation of a printed document. */
	public enum PrintProperties {
		PORTRAIT, LANDSCAPE
	}

	/** How the document is turned into a PDF. Immutable; made by a {@link PDFPropertiesBuilder}. */
	public static final class PDFProperties implements Serializable {
		private static final long serialVersionUID = 1L;

		private final boolean createTOC;
		private final boolean createOutlinesAndTOCAllowed;
		private final boolean createOutlines;
		private final int maximalTOCDepth;
		private final float zoomFactor;
		private final boolean alignedJustified;
		@NotNull
		private final PrintProperties printProperties;

		private PDFProperties(PDFPropertiesBuilder builder) {
			createTOC = builder.createTOC;
			createOutlinesAndTOCAllowed = builder.createOutlinesAndTOCAllowed;
			createOutlines = builder.createOutlines;
			maximalTOCDepth = builder.maximalTOCDepth;
			zoomFactor = builder.zoomFactor;
			alignedJustified = builder.alignedJustified;
			printProperties = builder.printProperties;
		}

		public boolean isCreateTOC() {
			return createTOC;
		}

		public boolean isCreateOutlinesAndTOCAllowed() {
			return createOutlinesAndTOCAllowed;
		}

		public boolean isCreateOutlines() {
			return createOutlines;
		}

		public int getMaximalTOCDepth() {
			return maximalTOCDepth;
		}

		public float getZoomFactor() {
			return zoomFactor;
		}

		public boolean isAlignedJustified() {
			return alignedJustified;
		}

		@NotNull
		public PrintProperties getPrintProperties() {
			return printProperties;
		}
	}

	/** Builds PDF properties, starting from the defaults or from given properties. */
	public static final class PDFPropertiesBuilder {
		private boolean createTOC = true;
		private boolean createOutlinesAndTOCAllowed = true;
		private boolean createOutlines = true;
		private int maximalTOCDepth = 3;
		private float zoomFactor = 1.0f;
		private boolean alignedJustified;
		@NotNull
		private PrintProperties printProperties = PrintProperties.PORTRAIT;

		public PDFPropertiesBuilder() {
		}

		public PDFPropertiesBuilder(@NotNull PDFProperties properties) {
			createTOC = properties.createTOC;
			createOutlinesAndTOCAllowed = properties.createOutlinesAndTOCAllowed;
			createOutlines = properties.createOutlines;
			maximalTOCDepth = properties.maximalTOCDepth;
			zoomFactor = properties.zoomFactor;
			alignedJustified = properties.alignedJustified;
			printProperties = properties.printProperties;
		}

		public PDFPropertiesBuilder setCreateTOC(boolean createTOC) {
			this.createTOC = createTOC;
			return this;
		}

		public PDFPropertiesBuilder setCreateOutlinesAndTOCAllowed(boolean allowed) {
			this.createOutlinesAndTOCAllowed = allowed;
			return this;
		}

		public PDFPropertiesBuilder setCreateOutlines(boolean createOutlines) {
			this.createOutlines = createOutlines;
			return this;
		}

		public PDFPropertiesBuilder setMaximalTOCDepth(int maximalTOCDepth) {
			this.maximalTOCDepth = maximalTOCDepth;
			return this;
		}

		public PDFPropertiesBuilder setZoomFactor(float zoomFactor) {
			this.zoomFactor = zoomFactor;
			return this;
		}

		public PDFPropertiesBuilder setAlignedJustified(boolean alignedJustified) {
			this.alignedJustified = alignedJustified;
			return this;
		}

		/** @param printProperties the name of a {@link PrintProperties} constant */
		public PDFPropertiesBuilder setPrintProperties(@NotNull String printProperties) {
			this.printProperties = PrintProperties.valueOf(printProperties);
			return this;
		}

		@NotNull
		public PDFProperties create() {
			return new PDFProperties(this);
		}
	}

	@NotNull
	public PDFProperties getPDFProperties() {
		return pdfProperties;
	}

	public void setPDFProperties(@NotNull PDFProperties pdfProperties) {
		this.pdfProperties = pdfProperties;
	}

	/** The objects embedded in the document, in document order. */
	/** The embedded objects (files, images ...) of the document, in document order. */
	@NotNull
	public java.util.Iterator<com.calnolio.lisa.doc.embedded.MediaDocumentObject> objectIterator() {
		List<com.calnolio.lisa.doc.embedded.MediaDocumentObject> objects = new ArrayList<>();
		fillWithMediaDocumentObjects(objects);
		return objects.iterator();
	}

	public void fillWithMediaDocumentObjects(@NotNull List<com.calnolio.lisa.doc.embedded.MediaDocumentObject> objects) {
		browse(path -> {
			if (path.getLast() instanceof ObjectContent) {
				objects.add(((ObjectContent) path.getLast()).getMediaDocumentObject());
			}
			return MediaPartBrowser.CONTINUE;
		});
	}

	/** All inline contents of the document (also in lists, tables and boxes), in document order. */
	@NotNull
	public List<MediaContent> getContentChildren() {
		List<MediaContent> contents = new ArrayList<>();
		browse(path -> {
			if (path.getLast() instanceof MediaContent && !(path.getLast() instanceof MediaBlock)) {
				contents.add((MediaContent) path.getLast());
			}
			return MediaPartBrowser.CONTINUE;
		});
		return contents;
	}

	/** The highest object ID of the embedded objects; 0 where there are none. */
	public int getLastUsedObjectID() {
		List<com.calnolio.lisa.doc.embedded.MediaDocumentObject> objects = new ArrayList<>();
		fillWithMediaDocumentObjects(objects);
		int last = 0;
		for (com.calnolio.lisa.doc.embedded.MediaDocumentObject object : objects) {
			last = Math.max(last, object.getObjectID());
		}
		return last;
	}

	public void addBlock(@NotNull MediaBlock block) {
		blocks.add(block);
	}

	/** Adds an empty paragraph of normal style and returns it. */
	@NotNull
	public ParagraphBlock newParagraph() {
		return newParagraph(null);
	}

	/** Adds an empty paragraph of the style and returns it. */
	@NotNull
	public ParagraphBlock newParagraph(@Nullable String paragraphStyleID) {
		ParagraphBlock paragraph = new ParagraphBlock(paragraphStyleID);
		addBlock(paragraph);
		return paragraph;
	}

	/**
	 * A document of plain text: each line a paragraph, or, with keepLineBreaks, one paragraph
	 * holding the text with its line breaks. An empty text gives an empty document.
	 */
	@NotNull
	public static MediaDocument fromString(@Nullable String text, boolean keepLineBreaks) {
		MediaDocument document = new MediaDocument();
		if (text == null || text.isEmpty()) {
			return document;
		}
		if (keepLineBreaks) {
			document.newParagraph().addContent(new TextContent(text));
		} else {
			for (String line : text.split("\\r?\\n", -1)) {
				document.newParagraph().addContent(new TextContent(line));
			}
		}
		return document;
	}

	/**
	 * A document of the parts in order: blocks are added as they are, contents and texts (UI texts translated)
	 * each become a paragraph of their own.
	 *
	 * @throws IllegalArgumentException for a part that is neither block, content nor text
	 */
	@NotNull
	public static MediaDocument createMediaDocument(@NotNull java.util.List<?> parts) {
		MediaDocument document = new MediaDocument();
		for (Object part : parts) {
			if (part instanceof MediaBlock) {
				document.addBlock((MediaBlock) part);
			} else if (part instanceof MediaContent) {
				document.newParagraph().addContent((MediaContent) part);
			} else if (part instanceof ln.base_data.i18n.UIText) {
				document.newParagraph().addContent(new TranslatableTextContent((ln.base_data.i18n.UIText) part));
			} else if (part instanceof ln.base_data.Data) {
				document.newParagraph().addContent(new TextContent((ln.base_data.Data) part));
			} else if (part instanceof String) {
				document.newParagraph().addContent(new TextContent((String) part));
			} else {
				throw new IllegalArgumentException("no part of a media document: " + part);
			}
		}
		return document;
	}

	/** A document of one paragraph holding the text (translated where it is a UI text). */
	@NotNull
	public static MediaDocument fromData(@NotNull ln.base_data.Data<?> text, boolean keepLineBreaks) {
		if (!keepLineBreaks && text instanceof ln.base_data.i18n.UIText) {
			MediaDocument document = new MediaDocument();
			document.newParagraph().addContent(new TranslatableTextContent((ln.base_data.i18n.UIText) text));
			return document;
		}
		return fromString(ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(text), keepLineBreaks);
	}

	/** The text of the paragraphs (also in lists and tables), one line each. */
	@NotNull
	public String getText() {
		StringBuilder sb = new StringBuilder();
		for (MediaBlock block : blocks) {
			appendText(sb, block);
		}
		return sb.toString().trim();
	}

	/** The text of the paragraphs; with line breaks one line each, else joined by spaces. */
	@NotNull
	public String getText(boolean keepLineBreaks) {
		String text = getText();
		return keepLineBreaks ? text : text.replaceAll("\\s*\\n\\s*", " ");
	}

	private static void appendText(StringBuilder sb, MediaBlock block) {
		if (block instanceof ParagraphBlock) {
			for (MediaContent content : ((ParagraphBlock) block).getContentChildren()) {
				if (content instanceof TextContent) {
					sb.append(((TextContent) content).getText());
				} else if (content instanceof HyperlinkContent) {
					sb.append(((HyperlinkContent) content).getText());
				} else if (content instanceof ObjectContent
						&& ((ObjectContent) content).getMediaDocumentObject() instanceof com.calnolio.lisa.doc.embedded.MediaDocumentCrossReference) {
					// a cross reference reads as its text
					sb.append(java.util.Objects.toString(((com.calnolio.lisa.doc.embedded.MediaDocumentCrossReference) ((ObjectContent) content)
							.getMediaDocumentObject()).getReferenceText(), ""));
				}
			}
			sb.append('\n');
		} else if (block instanceof ListBlock) {
			for (ListBulletBlock bullet : ((ListBlock) block).getBullets()) {
				for (MediaBlock child : bullet.getBlockChildren()) {
					appendText(sb, child);
				}
			}
		} else if (block instanceof TableBlock) {
			for (TableRowBlock row : ((TableBlock) block).getRows()) {
				for (TableDataBlock cell : row.getTableDataBlocks()) {
					for (MediaBlock child : cell.getBlockChildren()) {
						appendText(sb, child);
					}
				}
			}
		} else if (block instanceof InfoBlock) {
			for (MediaBlock child : ((InfoBlock) block).getBlockChildren()) {
				appendText(sb, child);
			}
		} else if (block instanceof ChapterBlock) {
			ChapterBlock chapter = (ChapterBlock) block;
			if (!chapter.getHeadline().isEmpty()) {
				sb.append(chapter.getHeadline()).append('\n');
			}
			for (MediaBlock child : chapter.getBlockChildren()) {
				appendText(sb, child);
			}
		}
	}

	/** Visits the parts of the document depth first, as the browser's check says. */
	public void browse(@NotNull MediaPartBrowser browser) {
		if (browser instanceof MediaPartModifierBrowser) {
			((MediaPartModifierBrowser) browser).document = this;
		}
		List<MediaPart> path = new ArrayList<>();
		for (MediaBlock block : new ArrayList<>(blocks)) {
			if (!browse(browser, path, block)) {
				return;
			}
		}
	}

	/** False once the browser said stop. */
	private static boolean browse(MediaPartBrowser browser, List<MediaPart> path, MediaPart part) {
		path.add(part);
		try {
			byte next = browser.check(new MediaPartPath(path));
			if (next == MediaPartBrowser.STOP) {
				return false;
			}
			if (next != MediaPartBrowser.SKIP_CHILDREN) {
				for (MediaPart child : new ArrayList<>(getChildren(part))) {
					if (!browse(browser, path, child)) {
						return false;
					}
				}
			}
			return true;
		} finally {
			path.remove(path.size() - 1);
		}
	}

	private static List<? extends MediaPart> getChildren(MediaPart part) {
		if (part instanceof ParagraphBlock) {
			return ((ParagraphBlock) part).getContentChildren();
		} else if (part instanceof ListBlock) {
			return ((ListBlock) part).getBullets();
		} else if (part instanceof ListBulletBlock) {
			return ((ListBulletBlock) part).getBlockChildren();
		} else if (part instanceof TableBlock) {
			return ((TableBlock) part).getRows();
		} else if (part instanceof TableRowBlock) {
			return ((TableRowBlock) part).getTableDataBlocks();
		} else if (part instanceof TableDataBlock) {
			return ((TableDataBlock) part).getBlockChildren();
		} else if (part instanceof InfoBlock) {
			return ((InfoBlock) part).getBlockChildren();
		} else if (part instanceof ChapterBlock) {
			return ((ChapterBlock) part).getBlockChildren();
		}
		return Collections.emptyList();
	}

	/** The text of the document as one block of text (see {@link #getText()}). */
	@NotNull
	public TextBlock getTextBlock() {
		return TextBlock.safeValueOf(getText());
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	List<MediaPart> modifiableBlocks() {
		return (List) blocks;
	}

	@NotNull
	public List<MediaBlock> getBlockChildren() {
		return Collections.unmodifiableList(blocks);
	}

	public boolean isEmpty() {
		return blocks.isEmpty();
	}
}
