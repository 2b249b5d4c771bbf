/*
 * Renders a media document as one HTML page. convert walks the top-level blocks through
 * appendBlock, which recurses into chapters, lists, tables and info boxes, passes inline contents
 * to appendContents and passes embedded objects to appendObject, all writing into one
 * StringBuilder. The markup and the escaped page data then fill the template's ${...} places.
 * appendObject reads the object ID, image mode and file reader that convert stores in fields, so
 * the append methods work only inside a convert call.
 */
package com.calnolio.lisa.doc.html.converter.html;

import com.calnolio.base.io.JdkIoBridge;
import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.lisa.doc.embedded.MediaDocumentFile;
import com.calnolio.lisa.doc.embedded.MediaDocumentImage;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.embedded.MediaDocumentSymbol;
import com.calnolio.lisa.doc.html.ChapterBlock;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.HyperlinkTargetContent;
import com.calnolio.lisa.doc.html.InfoBlock;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TableBlock;
import com.calnolio.lisa.doc.html.TableDataBlock;
import com.calnolio.lisa.doc.html.TableRowBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.io.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

import org.apache.commons.lang.text.StrSubstitutor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes a media document as the HTML page of an exported help topic. The page template names its
 * places as ${title}, ${csslinks}, ${path}, ${previous}, ${next} and ${content}; unknown places
 * stay as they are. The page lies in "&lt;lang&gt;/html/", its symbols, images and files in the
 * folders beside (symbols/, images/, files/ below "&lt;lang&gt;/") and the style sheets in the
 * root folder css/.
 */
public class MediaDocumentToHTMLConverter {

	private final MediaDocument document;
	private final String title;
	private final List<String> topicPath;
	private final String locale;
	@Nullable
	private final String previousFileName;
	@Nullable
	private final String nextFileName;
	private final Map<String, Name> cssFiles;
	private final InputStream template;

	/**
	 * Set by each convert call: objectID prefixes embedded file names, inlineImages chooses data
	 * URLs, and fileReader loads their bytes.
	 */
	private long objectID;
	private boolean inlineImages;
	private Function<String, RByteTunnel> fileReader;

	/**
	 * @param cssFiles the style sheet file names with their media query (NIL for all media)
	 * @param template the page template; it is read by {@link #convert}
	 */
	public MediaDocumentToHTMLConverter(@NotNull MediaDocument document, @NotNull String title, @NotNull List<String> topicPath,
			@NotNull String locale, @Nullable String previousFileName, @Nullable String nextFileName,
			@NotNull Map<String, Name> cssFiles, @NotNull InputStream template) {
		this.document = document;
		this.title = title;
		this.topicPath = topicPath;
		this.locale = locale;
		this.previousFileName = previousFileName;
		this.nextFileName = nextFileName;
		this.cssFiles = cssFiles;
		this.template = template;
	}

	/**
	 * Builds the page. The object ID names the files of the embedded images and files
	 * ("&lt;objectID&gt;.&lt;contentID&gt;..."). Where only the style files are exported, no image
	 * files exist, so images are read with the file reader and put into the page as data URLs.
	 */
	@NotNull
	public String convert(long objectID, boolean onlyStyleFiles, @NotNull Function<String, RByteTunnel> fileReader) throws IOException {
		this.objectID = objectID;
		this.inlineImages = onlyStyleFiles;
		this.fileReader = fileReader;
		StringBuilder content = new StringBuilder();
		for (MediaBlock block : document.getBlockChildren()) {
			appendBlock(content, block);
		}
		// Plain texts are escaped here because the substitutor inserts values as they are;
		// csslinks, path and content are markup that was escaped while it was built. A null
		// previous or next name becomes empty, which clears its place instead of leaving
		// ${previous} or ${next} in the page.
		Map<String, String> values = new HashMap<>();
		values.put("title", escape(title));
		values.put("lang", escape(locale));
		values.put("csslinks", buildCssLinks());
		values.put("path", buildPath());
		values.put("previous", previousFileName == null ? "" : escape(previousFileName));
		values.put("next", nextFileName == null ? "" : escape(nextFileName));
		values.put("content", content.toString());
		// Places whose name is not in the map stay unchanged in the output.
		return new StrSubstitutor(values).replace(IOUtil.inputStreamToString(template));
	}

	/** The file name (without suffix) a symbol is stored under, the same for equal symbols. */
	@NotNull
	public static String getSymbolFileName(@NotNull Symbol symbol) {
		// For example, icon ID 42 gives symbol_42; the callers add .png.
		return "symbol_" + symbol.getIconID();
	}

	/** The name with every character that is not safe in a file name or URL replaced by '_'. */
	@NotNull
	public static String validateFileName(@NotNull String fileName) {
		// Each character other than A-Z, a-z, digits, dot, underscore and hyphen becomes '_', one
		// per char value, e.g. "a b/ü.txt" becomes "a_b__.txt".
		String valid = fileName.replaceAll("[^A-Za-z0-9._-]", "_");
		// An empty or all-dot result gets a leading '_', e.g. "" gives "_" and ".." gives "_..",
		// so the name never denotes the current or parent folder.
		return valid.isEmpty() || valid.matches("\\.+") ? "_" + valid : valid;
	}

	private String buildCssLinks() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Name> entry : cssFiles.entrySet()) {
			// From <lang>/html/ the path ../../css/ reaches the root style folder; the links
			// follow the map's iteration order.
			sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"../../css/").append(escape(entry.getKey())).append('"');
			// A NIL media query writes no media attribute, so the sheet applies to all media.
			if (!entry.getValue().isNIL()) {
				sb.append(" media=\"").append(escape(entry.getValue().toString())).append('"');
			}
			sb.append(" />");
		}
		return sb.toString();
	}

	private String buildPath() {
		StringBuilder sb = new StringBuilder();
		for (String name : topicPath) {
			// For example, ["Help", "Tables"] gives "Help &gt; Tables"; an empty path gives "".
			if (sb.length() > 0) {
				sb.append(" &gt; ");
			}
			sb.append(escape(name));
		}
		return sb.toString();
	}

	private void appendBlock(StringBuilder sb, MediaBlock block) throws IOException {
		// Blocks of any other type add nothing to the page.
		if (block instanceof ParagraphBlock) {
			ParagraphBlock paragraph = (ParagraphBlock) block;
			sb.append("<p").append(classAttribute(paragraph.getParagraphStyleID())).append('>');
			appendContents(sb, paragraph.getContentChildren());
			sb.append("</p>\n");
		} else if (block instanceof ChapterBlock) {
			ChapterBlock chapter = (ChapterBlock) block;
			// The tag depends only on the main-chapter flag, not on how deeply the chapter is
			// nested.
			String tag = chapter.isMainChapter() ? "h1" : "h2";
			sb.append('<').append(tag).append('>');
			// Rich headline contents win; the plain headline is used, escaped, only when there are
			// none.
			if (chapter.getHeadlineContents().isEmpty()) {
				sb.append(escape(chapter.getHeadline()));
			} else {
				appendContents(sb, chapter.getHeadlineContents());
			}
			sb.append("</").append(tag).append(">\n");
			appendBlocks(sb, chapter.getBlockChildren());
		} else if (block instanceof ListBlock) {
			ListBlock list = (ListBlock) block;
			String tag = list.isOrdered() ? "ol" : "ul";
			sb.append('<').append(tag).append(">\n");
			for (ListBulletBlock bullet : list.getBullets()) {
				sb.append("<li>");
				appendBlocks(sb, bullet.getBlockChildren());
				sb.append("</li>\n");
			}
			sb.append("</").append(tag).append(">\n");
		} else if (block instanceof TableBlock) {
			sb.append("<table>\n");
			for (TableRowBlock row : ((TableBlock) block).getRows()) {
				sb.append("<tr>");
				for (TableDataBlock cell : row.getTableDataBlocks()) {
					String tag = cell.isHeader() ? "th" : "td";
					sb.append('<').append(tag);
					// A span of 1 or less writes no colspan.
					if (cell.getHorizontalSpan() > 1) {
						sb.append(" colspan=\"").append(cell.getHorizontalSpan()).append('"');
					}
					sb.append('>');
					appendBlocks(sb, cell.getBlockChildren());
					sb.append("</").append(tag).append('>');
				}
				sb.append("</tr>\n");
			}
			sb.append("</table>\n");
		} else if (block instanceof InfoBlock) {
			InfoBlock info = (InfoBlock) block;
			// The info type picks the icon and also becomes a second class, info followed by the
			// type, which allows styling per type.
			Symbol symbol = InfoBlock.getIcon24(info.getType()).getSymbol();
			sb.append("<div class=\"info info").append(info.getType()).append("\"><img class=\"infoicon\" src=\"../symbols/")
					.append(getSymbolFileName(symbol)).append(".png\" alt=\"\" />");
			appendBlocks(sb, info.getBlockChildren());
			sb.append("</div>\n");
		}
	}

	private void appendBlocks(StringBuilder sb, List<MediaBlock> blocks) throws IOException {
		for (MediaBlock block : blocks) {
			appendBlock(sb, block);
		}
	}

	private void appendContents(StringBuilder sb, List<MediaContent> contents) throws IOException {
		for (MediaContent content : contents) {
			if (content instanceof TextContent) {
				TextContent text = (TextContent) content;
				// Escaping comes before newlines turn into <br />, so the inserted tags stay
				// markup.
				String escaped = escape(text.getText()).replace("\n", "<br />");
				// Without a style ID the text goes in bare; an empty style ID still gets a span,
				// but one without a class attribute.
				if (text.getStyleID() == null) {
					sb.append(escaped);
				} else {
					sb.append("<span").append(classAttribute(text.getStyleID())).append('>').append(escaped).append("</span>");
				}
			} else if (content instanceof HyperlinkContent) {
				HyperlinkContent link = (HyperlinkContent) content;
				sb.append("<a href=\"").append(escape(link.getURL())).append("\">").append(escape(link.getText())).append("</a>");
			} else if (content instanceof HyperlinkTargetContent) {
				sb.append("<a id=\"").append(escape(((HyperlinkTargetContent) content).getTargetID())).append("\"></a>");
			} else if (content instanceof ObjectContent) {
				appendObject(sb, ((ObjectContent) content).getMediaDocumentObject());
			}
		}
	}

	private void appendObject(StringBuilder sb, MediaDocumentObject object) throws IOException {
		// Prefix of the exported image and file names, e.g. object ID 17 and content ID 3 give
		// "17.3."; images append png and files append their cleaned name.
		String base = objectID + "." + object.getObjectID() + ".";
		if (object instanceof MediaDocumentSymbol) {
			sb.append("<img src=\"../symbols/").append(getSymbolFileName(((MediaDocumentSymbol) object).getSymbol())).append(".png\" alt=\"\" />");
		} else if (object instanceof MediaDocumentImage) {
			MediaDocumentImage image = (MediaDocumentImage) object;
			sb.append("<img src=\"");
			// In inline mode the bytes of the model file are read through fileReader and embedded
			// as a base64 PNG data URL, so no image file is needed beside the page.
			if (inlineImages) {
				// Try-with-resources closes the stream and then the tunnel, also when reading
				// fails; the IOException reaches the caller of convert.
				try (RByteTunnel tunnel = fileReader.apply(image.getModelFileName());
						InputStream in = JdkIoBridge.asJdkInputStream(tunnel)) {
					sb.append("data:image/png;base64,").append(Base64.getEncoder().encodeToString(in.readAllBytes()));
				}
			} else {
				sb.append("../images/").append(base).append("png");
			}
			sb.append('"');
			// Width and height are written only when both are positive; otherwise the browser uses
			// the image's own size.
			if (image.getWidth() > 0 && image.getHeight() > 0) {
				sb.append(" width=\"").append(image.getWidth()).append("\" height=\"").append(image.getHeight()).append('"');
			}
			sb.append(" alt=\"\" />");
		} else if (object instanceof MediaDocumentFile) {
			String name = ((MediaDocumentFile) object).getOriginalFileName();
			// The href uses the cleaned file name, while the link text shows the original name,
			// escaped.
			sb.append("<a class=\"file\" href=\"../files/").append(base).append(validateFileName(name)).append("\">")
					.append(escape(name)).append("</a>");
		}
	}

	private static String classAttribute(@Nullable String styleID) {
		return styleID == null || styleID.isEmpty() ? "" : " class=\"" + escape(styleID) + "\"";
	}

	/**
	 * Replaces the four characters that matter in text and in double-quoted attributes; each input
	 * character is looked at once, so the entities it adds are not escaped again. Null gives "".
	 */
	private static String escape(@Nullable String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
