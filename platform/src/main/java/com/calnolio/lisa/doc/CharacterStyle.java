package com.calnolio.lisa.doc;

import java.io.Serializable;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * A style of characters in a media document (e.g. "c_strong"), shown to the user by its name.
 */
@SuppressWarnings("rawtypes")
public final class CharacterStyle implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final Data name;

	public CharacterStyle(@NotNull String id, @NotNull Data name) {
		this.id = id;
		this.name = name;
	}

	@NotNull
	public String getId() {
		return id;
	}

	@NotNull
	public Data getName() {
		return name;
	}

	/** The character style ID of a run in an editor; null for a run without a style. */
	@org.jetbrains.annotations.Nullable
	public static String getStyleID(@NotNull com.calnolio.lisa.doc.editor.HTMLEditorDocument.HTMLCharacterElement element) {
		String id = com.calnolio.lisa.doc.editor.MediaDocumentHTML.characterStyleOf(element.getAttributes());
		if (id != null) {
			return id;
		}
		if (javax.swing.text.StyleConstants.isBold(element.getAttributes())) {
			return "c_strong";
		}
		return javax.swing.text.StyleConstants.isItalic(element.getAttributes()) ? "c_emphasis" : null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CharacterStyle && ((CharacterStyle) o).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return DisplayDataFormatContextManager.toDisplayString(name);
	}
}
