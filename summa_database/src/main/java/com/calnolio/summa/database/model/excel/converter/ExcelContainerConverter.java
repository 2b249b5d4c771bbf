package com.calnolio.summa.database.model.excel.converter;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.ExcelBookingHandler;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.DefaultBusinessEventGenerator;

import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Dient zum Konvertieren vom Container auf den BE
 *
 * Dieser Container-Converter konvertiert die Daten aus dem Container-Objekt
 * in das entsprechende Objekt
 *
 */
public class ExcelContainerConverter {

	/**
	 * The class offers only static members. Throwing here also stops creation through reflection.
	 */
	private ExcelContainerConverter() {
		throw new UnsupportedOperationException("Not meant to be called!");
	}

	/**
	 * Konvertiert den ExcelContainer zu einem DefaultBE-Generator.
	 *
	 */
	public static DefaultBusinessEventGenerator convertToDefaultBEGenerator(
			final ExcelContainer container)
			throws ImportParseException {

		// Convert the excel booking definition to the default business
	   // event generator
		return ExcelBookingHandler.convertToDefaultBEGenerator(
				new ExcelContainerDataProvider(container));
	}

	public static String getDescription(
			final ExcelContainer excelContainer) {
		try {
			// Returns null when no description cell was set. A cell that was set but is empty
			// returns its raw text, which may be "".
			return excelContainer.getDescription() != null ? excelContainer.getDescription().getValue() : null;
		} catch (UnsupportedOperationException e) {
			throw passThrough(e);
		}
	}

	private static UnsupportedOperationException passThrough(final UnsupportedOperationException uoe) {
		return uoe;
	}

	/**
	 * Every Column carries one of these values, and it takes part in Column equality and hashing.
	 */
	enum ValueType {
		/**
		 * Auto Valuetyp
		 */
		AUTO,

		/**
		 * Debit
		 */
		DEBIT,

		/**
		 * Credit
		 */
		CREDIT
	}

	public static final class ColumnValue{
		private final MonthRange monthRange;
		private final int originalIndex;
		@NotNull
		private final Date day;

		public ColumnValue(final MonthRange monthRange, final int originalIndex, @NotNull final Date day) {
			this.monthRange = monthRange;
			this.originalIndex = originalIndex;
			this.day = day;
		}

		public MonthRange getMonthRange() {
			return monthRange;
		}

		public int getOriginalIndex() {
			return originalIndex;
		}

		@NotNull
		public Date getDay() {
			return day;
		}
	}
}
