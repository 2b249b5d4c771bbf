package com.calnolio.lisa.doc.embedded;

import java.io.Serializable;
import java.util.Base64;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * One version of an image of a media document: a name and the image file's bytes.
 */
public final class MediaDocumentImagePart implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final byte[] data;

	public MediaDocumentImagePart(@NotNull String name, @NotNull byte[] data) {
		this.name = name;
		this.data = data.clone();
	}

	@NotNull
	public String getName() {
		return name;
	}

	@NotNull
	public byte[] getData() {
		return data.clone();
	}

	/** The part as a layer of a drawing. */
	@NotNull
	public com.calnolio.lisa.widgets.draw.Drawable createDrawable() {
		return new com.calnolio.lisa.widgets.draw.Drawable(name, data);
	}

	/** The part as XML: its name as attribute, its bytes Base64 encoded as text. */
	@NotNull
	public LNElement getXMLElement() {
		LNElement element = new LNElement("ImagePart");
		element.setAttribute("name", name);
		element.setText(Base64.getEncoder().encodeToString(data));
		return element;
	}

	/** Reads a part written by {@link #getXMLElement()}. */
	@NotNull
	public static MediaDocumentImagePart fromPersistent(@NotNull LNElement element) {
		String text = element.getText();
		return new MediaDocumentImagePart(element.getAttribute("name"),
				Base64.getDecoder().decode(text == null ? "" : text.trim()));
	}
}
