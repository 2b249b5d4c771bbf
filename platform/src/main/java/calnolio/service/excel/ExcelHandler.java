package calnolio.service.excel;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import com.calnolio.base.io.bytes.RByteTunnel;

import ln.base_data.uri.FileURI;

import org.jetbrains.annotations.NotNull;

/**
 * Reads and writes Excel files. The implementation is found as a service.
 */
public abstract class ExcelHandler {

	private static volatile ExcelHandler instance;

	/**
	 * The handler of this process.
	 *
	 * @throws IllegalStateException if no implementation is installed
	 */
	@NotNull
	public static ExcelHandler get() {
		ExcelHandler handler = instance;
		if (handler == null) {
			synchronized (ExcelHandler.class) {
				if (instance == null) {
					Iterator<ExcelHandler> found = ServiceLoader.load(ExcelHandler.class, ExcelHandler.class.getClassLoader())
						.iterator();
					if (!found.hasNext()) {
						throw new IllegalStateException("no Excel handler installed");
					}
					instance = found.next();
				}
				handler = instance;
			}
		}
		return handler;
	}

	/** Reads the workbook of the file. */
	@NotNull
	public abstract ExcelWorkbook createWorkbook(@NotNull FileURI file) throws ExcelException;

	/** Reads the workbook of the file; the name is the one shown in messages. */
	@NotNull
	public abstract ExcelWorkbook createWorkbook(@NotNull FileURI file, @NotNull String name) throws ExcelException;

	/** Reads the workbook of the bytes (the caller closes them); the name is the one shown in messages. */
	@NotNull
	public abstract ExcelWorkbook createWorkbook(@NotNull RByteTunnel content, @NotNull String name) throws ExcelException;

	/** A new empty workbook of the version. */
	@NotNull
	public abstract ExcelWorkbook createWorkbook(@NotNull ExcelVersion version) throws ExcelException;

	/** Writes the workbook to the file. */
	public abstract void writeTo(@NotNull ExcelWorkbook workbook, @NotNull FileURI file) throws ExcelException;

	/**
	 * Writes a report workbook to the file; the map gives by sheet name the cells whose formulas
	 * were kept in the save-space sheet, where they are kept again.
	 */
	public abstract void writeExcelReport(@NotNull ExcelWorkbook workbook, @NotNull FileURI file,
			@NotNull Map<String, Set<ExcelCellCoordinate>> reportingCells) throws ExcelException;
}
