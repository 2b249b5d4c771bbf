package ln.base_data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.Icon;

import ln.base_data.other.Symbol;
import ln.base_data.other.symbol.MultiSymbolInformation;

import org.junit.jupiter.api.Test;

/**
 * The status marks of the Import-Statusbericht and an import count's ticks are readable without
 * image files, where another symbol stays blank and a button names it by its text.
 */
class IconServiceTest {

	@Test
	void statusMarksAndTheirMultiSymbolsDrawWhereOtherSymbolsStayBlank() {
		assertEquals(0, pixels(Symbol.EMPTY_16, 0, 16));
		int ok = pixels(Symbol.OK_16, 0, 16);
		assertTrue(ok > 0);
		assertNotEquals(rgb(Symbol.OK_16), rgb(Symbol.DELETE_16));
		assertNotEquals(rgb(Symbol.DELETE_16), rgb(Symbol.FLAG_RED_16));
		// two imports: two ticks side by side
		Symbol two = Symbol.createMultiSymbol(Symbol.OK_16, Symbol.OK_16);
		assertEquals(ok, pixels(two, 0, 16));
		assertEquals(ok, pixels(two, 16, 32));
		assertTrue(IconService.isBlank(IconService.get().createIcon(two)));
	}

	@Test
	void multiSymbolsWhoseListsHashAlikeShowTheirOwnSymbols() {
		// the lists [126, 75] and [127, 44] have the same hash
		Symbol first = Symbol.createMultiSymbol(Symbol.OK_16, Symbol.DELETE_16);
		Symbol second = Symbol.createMultiSymbol(Symbol.OPEN_16, Symbol.BUSINESSEVENT_MANUAL);
		assertEquals(List.of(Symbol.OPEN_16, Symbol.BUSINESSEVENT_MANUAL), ((MultiSymbolInformation) second.getSymbolInformation()).getSymbolList());
		assertEquals(first, Symbol.createMultiSymbol(Symbol.OK_16, Symbol.DELETE_16));
	}

	/** The icon's drawn pixels between the columns from and to. */
	private static int pixels(Symbol symbol, int from, int to) {
		BufferedImage image = paint(symbol);
		int count = 0;
		for (int x = from; x < to; x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				count += (image.getRGB(x, y) >>> 24) > 0 ? 1 : 0;
			}
		}
		return count;
	}

	/** The colours the icon draws, summed. */
	private static long rgb(Symbol symbol) {
		BufferedImage image = paint(symbol);
		long sum = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				sum += (image.getRGB(x, y) >>> 24) > 0 ? image.getRGB(x, y) & 0xffffff : 0;
			}
		}
		return sum;
	}

	private static BufferedImage paint(Symbol symbol) {
		Icon icon = IconService.get().createIcon(symbol);
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		icon.paintIcon(null, image.createGraphics(), 0, 0);
		return image;
	}
}
