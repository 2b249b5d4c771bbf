package ln.base_data.other.symbol;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Facts derived from the symbol of an object, e.g. the kind of file a file node holds.
 */
public final class SymbolInformationUtil {

	/** The extension used for files whose kind the symbol doesn't tell. */
	public static final String DEFAULT_FILE_EXTENSION = "bin";

	private SymbolInformationUtil() {
	}

	/**
	 * The file name extension (without dot) of the kind of file the symbol stands for, e.g. "xlsx"
	 * for the Excel symbol; {@link #DEFAULT_FILE_EXTENSION} for symbols of no known file kind.
	 */
	@NotNull
	public static String getFileExtension(@Nullable Symbol symbol) {
		if (symbol == null) {
			return DEFAULT_FILE_EXTENSION;
		}
		if (symbol.equals(Symbol.EXCEL_16) || symbol.equals(Symbol.BUSINESSEVENT_EXCEL)) {
			return "xlsx";
		}
		if (symbol.equals(Symbol.IMAGE_16) || symbol.equals(Symbol.IMAGE_TIP_16)) {
			return "png";
		}
		if (symbol.equals(Symbol.MAIL_16) || symbol.equals(Symbol.MAIL_OK_16)) {
			return "eml";
		}
		return DEFAULT_FILE_EXTENSION;
	}
}
