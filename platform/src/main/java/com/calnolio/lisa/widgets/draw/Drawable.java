package com.calnolio.lisa.widgets.draw;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.calnolio.lisa.doc.embedded.MediaDocumentImagePart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A named layer of a drawing: an image file's bytes, drawn over the background. */
public class Drawable {

	private final String name;
	private final byte[] data;
	private BufferedImage image;
	private boolean decoded;

	public Drawable(@NotNull String name, @NotNull byte[] data) {
		this.name = name;
		this.data = data.clone();
	}

	@NotNull
	public String getName() {
		return name;
	}

	/** The layer's image; null where its bytes are no readable image. */
	@Nullable
	public BufferedImage getImage() {
		if (!decoded) {
			decoded = true;
			try {
				image = ImageIO.read(new ByteArrayInputStream(data));
			} catch (IOException e) {
				image = null;
			}
		}
		return image;
	}

	public void paint(@NotNull Graphics2D g) {
		BufferedImage layer = getImage();
		if (layer != null) {
			g.drawImage(layer, 0, 0, null);
		}
	}

	@NotNull
	public MediaDocumentImagePart createDocumentImagePart() {
		return new MediaDocumentImagePart(name, data);
	}
}
