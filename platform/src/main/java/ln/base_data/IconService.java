package ln.base_data;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns symbols into Swing icons. The image files are not part of this build, so each symbol is
 * shown as a blank (transparent) icon of its size.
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
		return icons.computeIfAbsent(symbol, s -> new BlankIcon(s.getWidth(), s.getHeight()));
	}

	/**
	 * Whether the icon is one this service hands out for a symbol without an image: it draws nothing.
	 */
	public static boolean isBlank(@Nullable Icon icon) {
		return icon instanceof BlankIcon;
	}

	private static final class BlankIcon extends ImageIcon {

		private static final long serialVersionUID = 1L;

		BlankIcon(int width, int height) {
			super(new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB));
		}
	}
}
