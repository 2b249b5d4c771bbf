package com.calnolio.sarah.database.model.attribute;

import java.util.Map;

import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.database.model.ModelRoot;

import ln.base_data.Data;
import ln.base_data.DataType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for attributables: search matching and turning entered values into attribute data.
 */
public final class AttributableUtil {

	private AttributableUtil() {
	}

	/**
	 * Whether the search finds the attributable: in its name, in one of its attribute values, or,
	 * where the search includes descriptions, in its description.
	 */
	public static boolean contextMatchesAttributable(@NotNull SearchContext context, @NotNull Attributable attributable,
			@Nullable PersistentMediaDocument description) {
		if (context.found(attributable.getNameAsString())) {
			return true;
		}
		for (Map.Entry<String, Data<?>> value : ModelRoot.current().getAttributeValueModel().getAttributeValues(attributable).entrySet()) {
			if (context.found(String.valueOf(value.getValue()))) {
				return true;
			}
		}
		return context.isSearchDescription() && description != null
				&& context.found(toPlainText(PersistentMediaDocument.toMediaDocument(description)));
	}

	/** The text of the document's paragraphs, one line each. */
	@NotNull
	static String toPlainText(@Nullable MediaDocument document) {
		StringBuilder text = new StringBuilder();
		if (document != null) {
			for (MediaBlock block : document.getBlockChildren()) {
				if (block instanceof ParagraphBlock) {
					for (MediaContent content : ((ParagraphBlock) block).getContentChildren()) {
						if (content instanceof TextContent) {
							text.append(((TextContent) content).getText());
						}
					}
					text.append('\n');
				}
			}
		}
		return text.toString();
	}

	/**
	 * The value as data of the attribute's type: data is taken as it is, other values are read
	 * from their text; null stays null.
	 *
	 * @param dataTypeID the ID of the data type (see DataType.forID), null to take data only
	 */
	@Nullable
	public static Data<?> convertToData(@Nullable Object value, @Nullable Byte dataTypeID) {
		if (value == null || value instanceof Data) {
			return (Data<?>) value;
		}
		DataType<?> type = dataTypeID == null ? null : DataType.forID(dataTypeID);
		if (type == null) {
			throw new IllegalArgumentException("no data type for value " + value);
		}
		try {
			return (Data<?>) type.decode(String.valueOf(value));
		} catch (ln.base_encode.DecodingException e) {
			throw new IllegalArgumentException("invalid value " + value, e);
		}
	}
}
