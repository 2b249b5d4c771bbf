package com.calnolio.lisa.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import jvm.ui_svg.resources.ResourceSwingIcon;
import jvm.ui_svg.resources.ResourceSwingIcon16;
import jvm.ui_svg.resources.ResourceSwingIcon24;
import jvm.ui_svg.resources.SwingIcon;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SymbolUtil {

	/** The 16 pixel icon of the symbol; the default symbol's icon where there is no symbol. */
	@NotNull
	public static ResourceSwingIcon16 toResourceIcon16OrDefault(@Nullable Symbol symbol) {
		return new ResourceSwingIcon16(symbol == null || symbol.isNIL() ? Symbol.DEFAULT_16 : symbol);
	}

	/** The icon of the symbol in its own size (24 or 16 pixels); null where there is no symbol. */
	@Nullable
	public static SwingIcon toSwingIcon(@Nullable Symbol symbol) {
		if (symbol == null || symbol.isNIL()) {
			return null;
		}
		return symbol.getWidth() >= 24 ? new ResourceSwingIcon24(symbol) : new ResourceSwingIcon16(symbol);
	}

	/** Writes the symbol, drawn at the given size, as a PNG image to the stream (which stays open). */
	public static void writeSymbolBytes(@NotNull OutputStream out, @NotNull Symbol symbol, int width, int height) throws IOException {
		ResourceSwingIcon icon = width >= 24 || height >= 24 ? new ResourceSwingIcon24(symbol) : new ResourceSwingIcon16(symbol);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			icon.paintIcon(null, g, (width - icon.getIconWidth()) / 2, (height - icon.getIconHeight()) / 2);
		} finally {
			g.dispose();
		}
		ImageIO.write(image, "png", out);
	}
}
