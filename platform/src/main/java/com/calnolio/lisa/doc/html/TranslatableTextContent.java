package com.calnolio.lisa.doc.html;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Text kept as a translatable UI text, shown in the reader's language.
 */
public class TranslatableTextContent extends TextContent {

	private static final long serialVersionUID = 1L;

	public TranslatableTextContent(@NotNull UIText text) {
		super(text);
	}

	@NotNull
	public UIText getUIText() {
		return (UIText) getTextData();
	}
}
