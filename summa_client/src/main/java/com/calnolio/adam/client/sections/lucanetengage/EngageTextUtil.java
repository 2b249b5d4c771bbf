package com.calnolio.adam.client.sections.lucanetengage;

import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Turns the texts of the engage forms into paragraphs: parts enclosed in &lt;c_strong&gt; tags get the character
 * style "c_strong" (bold).
 */
final class EngageTextUtil {

	static final String STRONG_STYLE = "c_strong";

	private static final Pattern STRONG = Pattern.compile("<" + STRONG_STYLE + ">(.*?)</" + STRONG_STYLE + ">", Pattern.DOTALL);

	private EngageTextUtil() {
	}

	/** Adds the text to the paragraph and returns the paragraph. */
	@NotNull
	static ParagraphBlock fillParagraph(@NotNull ParagraphBlock paragraph, @NotNull Data<?> text) {
		String shown = DisplayDataFormatContextManager.toDisplayString(text);
		Matcher matcher = STRONG.matcher(shown);
		int start = 0;
		while (matcher.find()) {
			if (matcher.start() > start) {
				paragraph.addContent(new TextContent(shown.substring(start, matcher.start())));
			}
			paragraph.addContent(new TextContent(matcher.group(1), STRONG_STYLE));
			start = matcher.end();
		}
		if (start < shown.length()) {
			paragraph.addContent(new TextContent(shown.substring(start)));
		}
		return paragraph;
	}
}
