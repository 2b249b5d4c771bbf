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
		return icons.computeIfAbsent(symbol, s -> new ImageIcon(new BufferedImage(Math.max(1, s.getWidth()),
				Math.max(1, s.getHeight()), BufferedImage.TYPE_INT_ARGB)));
	}
}
