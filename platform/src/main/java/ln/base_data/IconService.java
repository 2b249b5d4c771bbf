package ln.base_data;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import ln.base_data.other.Symbol;
import ln.base_data.other.symbol.MultiSymbolInformation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns symbols into Swing icons. The image files are not part of this build, so each symbol is
 * shown as a blank (transparent) icon of its size, with two stand-ins: the status marks OK_16,
 * DELETE_16 and FLAG_RED_16 (e.g. a report's import status and its legend) are drawn as a plain
 * green tick, red cross and red flag, and a multi-symbol shows its parts side by side (e.g. an
 * import count as that many ticks). Places that name a thing by its icon show their text instead
 * of any of these icons ({@link #isBlank}).
 */
public final class IconService {

	private static final IconService INSTANCE = new IconService();

	private final Map<Symbol, Icon> icons = new ConcurrentHashMap<>();

	private IconService() {
	}

	@NotNull
	public static IconService get() {
		return INSTANCE;
	}

	/**
	 * The icon of the symbol; null for NIL (or null).
	 */
	@Nullable
	public Icon createIcon(@Nullable Symbol symbol) {
		if (symbol == null || symbol.isNIL()) {
			return null;
		}
		Icon icon = icons.get(symbol);
		if (icon == null) {
			// drawn outside the map: a multi-symbol's icon asks for its parts' icons
			icons.putIfAbsent(symbol, new BlankIcon(draw(symbol)));
			icon = icons.get(symbol);
		}
		return icon;
	}

	private BufferedImage draw(Symbol symbol) {
		BufferedImage image = new BufferedImage(Math.max(1, symbol.getWidth()), Math.max(1, symbol.getHeight()), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		if (symbol.getSymbolInformation() instanceof MultiSymbolInformation) {
			int x = 0;
			for (Symbol part : ((MultiSymbolInformation) symbol.getSymbolInformation()).getSymbolList()) {
				Icon icon = createIcon(part);
				if (icon != null) {
					icon.paintIcon(null, g, x, (image.getHeight() - icon.getIconHeight()) / 2);
				}
				x += part.getWidth();
			}
		} else if (symbol.equals(Symbol.OK_16)) {
			g.setColor(new Color(0, 150, 0));
			g.drawPolyline(new int[] { 3, 6, 13 }, new int[] { 8, 12, 4 }, 3);
		} else if (symbol.equals(Symbol.DELETE_16)) {
			g.setColor(new Color(200, 0, 0));
			g.drawLine(4, 4, 12, 12);
			g.drawLine(12, 4, 4, 12);
		} else if (symbol.equals(Symbol.FLAG_RED_16)) {
			g.setColor(Color.DARK_GRAY);
			g.drawLine(4, 2, 4, 14);
			g.setColor(Color.RED);
			g.fillPolygon(new int[] { 5, 14, 5 }, new int[] { 2, 5, 9 }, 3);
		}
		g.dispose();
		return image;
	}

	/**
	 * Whether the icon is one this service hands out for a symbol without an image: blank, or a
	 * stand-in mark.
	 */
	public static boolean isBlank(@Nullable Icon icon) {
		return icon instanceof BlankIcon;
	}

	private static final class BlankIcon extends ImageIcon {

		private static final long serialVersionUID = 1L;

		BlankIcon(BufferedImage image) {
			super(image);
		}
	}
}
