/*
 * Classifies Excel reporting parameters into byte type codes, parses the period expressions and
 * cell references written in report formulas, and recognizes named references. String parameters
 * are matched against token sets, and each result is kept in a map stored on the current
 * transaction so that repeated lookups in one transaction skip the matching chain. Period strings
 * pass from parsePeriod through parseSinglePeriod to parseNumber, and ranges are widened to year
 * or quarter ranges when both ends share that periodicity. Cell references pass from
 * parseCellReference through parseCellCoordinates and splitColumnAndRow into ExcelCellReference
 * objects, and failures surface as ExcelException with German messages.
 */
package com.calnolio.summa.database.model.excel.reporting;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.yeartodate.YearToDateValue;
import com.calnolio.summa.shared.SummaTokens;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;

import java.util.HashMap;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.imdb.string.WrongCharacterException;
import ln.imdb.txn.Transaction;

import calnolio.plaf.jre.service.excel.JREExcelUtil;
import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelCellReference;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;
import calnolio.service.excel.ExcelVersion;

import org.jetbrains.annotations.NotNull;

public class ExcelReportingUtil
{
	/**
	 * Splits a reference into its two range bounds at the first occurrence only, so "A1:B2" yields
	 * "A1" and "B2".
	 */
	private static final String RANGE_SEPARATOR = ":";

	
	/**
	 * Separates a sheet name from the cell part, as in "Data!A1".
	 */
	private static final String SHEET_SEPARATOR = "!";

	
	/**
	 * Regular expression for String.split: a hyphen or the word "bis" separates the two ends of a
	 * period range, so "01.2008-03.2008" and "01.2008 bis 03.2008" both give two parts.
	 */
	private static final String PERIOD_RANGE_SEPARATOR = "[-]|bis";
	
	/**
	 * Regular expression for a literal dot, because an unescaped "." would match every character.
	 */
	private static final String PERIOD_PART_SEPARATOR = "[.]";
	
	/**
	 * Compared after lowercasing, so "Q4.2008" and "q4.2008" are both read as quarters.
	 */
	private static final char QUARTER_MARKER = 'q';
	
	/**
	 * Together with CONTEXT_TOKEN_KEY, names the slot on the current transaction that holds the
	 * parameter type cache.
	 */
	private static final String CONTEXT_NAME = "ExcelReportingContext";
	
	private static final String CONTEXT_TOKEN_KEY = "ExcelReportingContextTokenKey";

	



	/**
	 * Maps a keyword to its type code. Token sets are tested in a fixed order and the first match
	 * wins, so a keyword contained in two sets gets the code of the earlier branch. Several sets
	 * share one code; MONTH, QUARTER, YEAR and PERIOD all yield TYPE_PERIOD. An unknown keyword
	 * throws and is not cached.
	 */
	public static byte getParameterType(String param) throws ExcelException
	{
		// resolved types are cached per transaction
		HashMap<String, Byte> typeMap = (HashMap<String, Byte>)Transaction.current().getContext(CONTEXT_NAME, CONTEXT_TOKEN_KEY, null);
		Byte paramType = null;
		
		// A null map means nothing has been cached in this transaction yet; a cache hit returns
		// before any token set is consulted.
		if (typeMap != null)
		{
			paramType = typeMap.get(param);
			if (paramType != null)
				return paramType;
		}
		
		if ("KEY_UNTYPED_PLACEHOLDER".equals(param))
			paramType = (byte) -1;
		else if (SummaTokens.Dimensions.TIME_LEVEL.contains(param))
			paramType = ExcelReportingPlaceholderKey.TYPE_TIME_LEVEL;
		else if (SummaTokens.Dimensions.VALUATION_LEVEL.contains(param))
			paramType = ExcelReportingPlaceholderKey.TYPE_VALUATION_LEVEL;
		else if (SummaTokens.Dimensions.VALUEHOLDER.contains(param)) 
			paramType = (byte) 10;
		else if (SummaTokens.Dimensions.ORGANISATION_ELEMENT.contains(param))
			paramType = ExcelReportingPlaceholderKey.TYPE_ORGANISATION_ELEMENT;
		else if (SummaTokens.Time.PERIOD_RANGE.contains(param))
			paramType = ExcelReportingPlaceholderKey.TYPE_PERIOD_RANGE;
		else if (SummaTokens.Time.MONTH.contains(param))
			paramType = ExcelReportingPlaceholderKey.TYPE_PERIOD;
		else if (SummaTokens.Time.QUARTER.contains(param))
			paramType = ExcelReportingPlaceholderKey.TYPE_PERIOD;
		else if (SummaTokens.Time.YEAR.contains(param))
			paramType = ExcelReportingPlaceholderKey.TYPE_PERIOD;
		else if (SummaTokens.FunctionParameters.PERIOD.contains(param))
			paramType = ExcelReportingPlaceholderKey.TYPE_PERIOD;
		else if (SummaTokens.FunctionParameters.MNEMONIC.contains(param))
			paramType = (byte) 21;
		else if (SummaTokens.Dimensions.TRANSACTION_TYPE.contains(param))
			paramType = (byte) 11;
		else if (SummaTokens.Dimensions.LEGALENTITYPARTNER.contains(param))
			paramType = ExcelReportingPlaceholderKey.TYPE_LEGAL_ENTITY_PARTNER;
		else if (SummaTokens.Dimensions.TRANSACTION_CURRENCY.contains(param))
			paramType = ExcelReportingPlaceholderKey.TYPE_TRANSACTION_CURRENCY;
		else if (SummaTokens.Dimensions.DISPLAY_CURRENCY.contains(param))
			paramType = ExcelReportingPlaceholderKey.TYPE_DISPLAY_CURRENCY;
		else if (SummaTokens.WorkSpaces.WORKSPACES.contains(param))
			paramType = (byte) 21;
		else if (SummaTokens.FunctionParameters.AVERAGE_EXCHANGE_RATE_EN_DE.contains(param))
			paramType = (byte) 23;
		else if (SummaTokens.FunctionParameters.CLOSING_EXCHANGE_RATE_EN_DE.contains(param))
			paramType = (byte) 23;
		else if (SummaTokens.FunctionParameters.YEAR_TO_DATE_EXCHANGE_RATE_EN_DE.contains(param))
			paramType = (byte) 23;
		else if (SummaTokens.FunctionParameters.LEVEL.contains(param))
			paramType = (byte) 31;
		else if (SummaTokens.FunctionParameters.NO_ZERO_VALUES.contains(param))
			paramType = (byte) 41;
		else if (SummaTokens.FunctionParameters.NAME.contains(param))
			paramType = (byte) 50;
		else if (SummaTokens.FunctionParameters.OID.contains(param))
			paramType = (byte) 51;
		else if (SummaTokens.FunctionParameters.NO_ERROR.contains(param))
			paramType = (byte) 40;
		else if (SummaTokens.FunctionParameters.YEAR_TO_DATE.contains(param))
			paramType = (byte) 15;
		else if (SummaTokens.FunctionParameters.EXCHGANGE_TABLE.contains(param))
			paramType = (byte) 24;
		else
		{
			throw new ExcelException(UIText.textDE("Ung\u00fcltiges Schl\u00fcsselwort: '%1' ist kein g\u00fcltiger Parameter!")
					.param("%1", (Data) Text.safeValueOf(param)).build());
		}
		
		// The map is created and attached to the transaction only on the first successful lookup,
		// so later calls in the same transaction find it through the context lookup.
		if (typeMap == null)
		{
			typeMap = new HashMap<String, Byte>();
			Transaction.current().setContext(CONTEXT_NAME, CONTEXT_TOKEN_KEY, typeMap);
		}
		
		// Only recognized keywords reach this point, because the else branch throws, so the cache
		// never holds entries for invalid input.
		typeMap.put(param, paramType);
		
		return paramType;
	}
	
	/**
	 * Returns a German display label for a type code, covering only the codes named in the cases;
	 * any other code yields "unbekannt" instead of an exception.
	 */
	@NotNull
	public static UIText getType(byte typeID)
	{
		switch (typeID) 
		{
			case ExcelReportingPlaceholderKey.TYPE_TIME_LEVEL : 
				return UIText.DE("Datenebene");
				
			case ExcelReportingPlaceholderKey.TYPE_VALUATION_LEVEL:
				return UIText.DE("Bewertungsebene");
			 
			case ExcelReportingPlaceholderKey.TYPE_ORGANISATION_ELEMENT:
				return UIText.DE("Organisationselement");
				
			case 10:
				return UIText.DE("Konto/Position");
				
			case 11:
				return UIText.DE("Bewegungsart");
				
			case ExcelReportingPlaceholderKey.TYPE_DISPLAY_CURRENCY:
				return UIText.DE("Anzeigew\u00e4hrung");
				
			case ExcelReportingPlaceholderKey.TYPE_TRANSACTION_CURRENCY:
				return UIText.DE("Transaktionsw\u00e4hrung");
				
			case ExcelReportingPlaceholderKey.TYPE_LEGAL_ENTITY_PARTNER:
				return UIText.DE("Partner");
				
			default:
				return UIText.DE("unbekannt");
		}
	}

	

	/**
	 * Derives the type code from the runtime class of an entity rather than from a keyword. The
	 * instanceof tests run top to bottom, so an object matching more than one class gets the first
	 * matching branch's code, and both valuation level classes share code 2. An unmatched object
	 * raises an ExcelException naming it.
	 */
	public static byte getParameterType(Identifiable param) throws ExcelException
	{
		
		byte eType = 0;

		if (param instanceof ValueHolder)
		{
			eType = 10;
		} 
		else if (param instanceof TimeLevel)
		{
			eType = 1;
		} 
		else if (param instanceof ValuationLevelDelta)
		{
			eType = 2;
		} 
		else if (param instanceof ValuationLevelGroup)
		{
			eType = 2;
		}
		else if (param instanceof OrganisationElementReference)
		{
			eType = 4;
		}
		else if (param instanceof TransactionType)
		{
			eType = 11;
		}
		else if (param instanceof LegalEntityPartner)
		{
			eType = 16;
		}
		else if (param instanceof DisplayCurrency)
		{
			eType = 12;
		}
		else if (param instanceof TransactionCurrency)
		{
			eType = 17;
		}
		else if (param instanceof CurrencyConversion)
		{
			eType = 24;
		}
		else if (param instanceof YearToDateValue)
		{
			eType = 15;
		}
		else
		{
			throw new ExcelException(UIText.textDE("Der Typ des Objektes '%1' konnte nicht erkannt werden")
					.param("%1", (Data) Text.safeValueOf(param.toString())).build());
		}

		return eType;
	}

	
	/**
	 * Parses either a single period or a two-ended range: "2008" gives a calendar year, "12.2008"
	 * a month, "Q4.2008" a quarter, and "Q1.2008-Q3.2008" a quarter range. Any other number of
	 * parts after splitting throws.
	 */
	public static Period parsePeriod(String periodString)
			throws ExcelException
	{
		String[] periodParts = periodString
				.split(PERIOD_RANGE_SEPARATOR);


		if (periodParts.length == 1)
		{
			return parseSinglePeriod(periodParts[0]);
		}
		
		if (periodParts.length == 2)
		{
			// Each end is parsed on its own, so a bad end fails with a message quoting only that
			// end.
			Period firstPeriod = parseSinglePeriod(periodParts[0]);
			Period lastPeriod = parseSinglePeriod(periodParts[1]);

			byte firstPeriodicity = firstPeriod.getPeriodicity().getType();
			byte lastPeriodicity = lastPeriod.getPeriodicity().getType();

			// Mixing a month with a year, such as "01.2008-2009", is rejected here because the two
			// ends differ in periodicity.
			if (firstPeriodicity != lastPeriodicity)
			{
				throw new ExcelException(
						UIText.textDE("Die Perioden '%1' und '%2' haben nicht die gleiche Periodizit\u00e4t")
								.param("%1", (Data) Text.safeValueOf(firstPeriod.toString()))
								.param("%2", (Data) Text.safeValueOf(lastPeriod.toString())).build());
			}
			
			// The range runs from the first month of the first period to the last month of the
			// last; for "Q1.2008-Q3.2008" that is the first month of Q1 through the last month of
			// Q3. Any periodicity other than 6 and 3 returns this month range unchanged.
			MonthRange range = PeriodFactory.createMonthRange(firstPeriod.getFirstMonth(), lastPeriod.getLastMonth());
			// periodicity type 6: year
			if (firstPeriodicity == 6)
			{
				return range.toYearRange(firstPeriod.getPeriodicity().getDeviantYear());
			}
			// periodicity type 3: quarter
			if (firstPeriodicity == 3)
			{
				return range.toQuarterRange(firstPeriod.getPeriodicity().getDeviantYear());
			}
			
			return range;
		}

		throw new ExcelException(UIText.textDE("Die Periode '%1' entspricht keinem g\u00fcltigen Format (Beispiele: '2008', '12.2008', 'Q4.2008')!")
				.param("%1", (Data) Text.safeValueOf(periodString)).build());
	}

	/**
	 * Splits at the dot: one part is a year, two parts are either quarter and year or month and
	 * year, and three or more parts throw.
	 */
	private static Period parseSinglePeriod(String peiodString)
			throws ExcelException
	{
		String[] dateParts = peiodString.split(PERIOD_PART_SEPARATOR);
		
		
		if( dateParts.length == 1)
		{
			return PeriodFactory.createYear(parseNumber(dateParts[0]), DeviantYear.calendarYear);
		}
		else if( dateParts.length == 2)
		{
			dateParts[0] = dateParts[0].toLowerCase();
			if( dateParts[0].indexOf(QUARTER_MARKER) >= 0)
			{
				// Replacing the marker with a space leaves " 4" for "q4", which parseNumber trims
				// to 4; the year is passed first, so "Q4.2008" calls createQuarter(2008, 4,
				// calendarYear).
				dateParts[0] = dateParts[0].replace(QUARTER_MARKER, ' ');
				return PeriodFactory.createQuarter(parseNumber(dateParts[1]), parseNumber(dateParts[0]), DeviantYear.calendarYear);
			}
			else
			{
				// "12.2008" becomes Month.create(2008, 12), again with the year part passed first.
				return Month.create(parseNumber(dateParts[1]), parseNumber(dateParts[0]));
			}
		}
		else
		{
			throw new ExcelException(UIText.textDE("Die Periode '%1' entspricht keinem g\u00fcltigen Format (Beispiele: '2008', '12.2008', 'Q4.2008')!")
					.param("%1", (Data) Text.safeValueOf(peiodString)).build());
		}
	}

	/**
	 * Trims surrounding whitespace before parsing, so " 4" and "2008 " are accepted; non-numeric
	 * text becomes the same format error as elsewhere, quoting only the failing fragment.
	 */
	private static int parseNumber(String number) throws ExcelException
	{
		try
		{
			return Integer.parseInt(number.trim());
		} 
		catch (NumberFormatException e)
		{
			throw new ExcelException(UIText.textDE("Die Periode '%1' entspricht keinem g\u00fcltigen Format (Beispiele: '2008', '12.2008', 'Q4.2008')!")
					.param("%1", (Data) Text.safeValueOf(number)).build());
		}
	}

	/**
	 * Equal codes always match, and the period and period range codes match each other in either
	 * order; every other pair of distinct codes is incompatible.
	 */
	public static boolean equalsType(byte first, byte other) {
		if (first == other) {
			return true;
		}
		
		// period (8) and period range (5) are compatible
		if (first == ExcelReportingPlaceholderKey.TYPE_PERIOD && other == ExcelReportingPlaceholderKey.TYPE_PERIOD_RANGE) {
			return true;
		}
		
		if (first == ExcelReportingPlaceholderKey.TYPE_PERIOD_RANGE && other == ExcelReportingPlaceholderKey.TYPE_PERIOD) {
			return true;
		}
		
		return false;
	}

	
	
	/**
	 * With a colon, both sides must be names for the whole reference to count, so "Start:End" is
	 * named but "Start:B2" is not.
	 */
	public static boolean isNamedCellReference(String cellReference, ExcelVersion version)
	{
		int separatorIndex = cellReference.indexOf(RANGE_SEPARATOR);
		if (separatorIndex >= 0)
		{
			String ref1 = cellReference.substring(0, separatorIndex);
			String ref2 = cellReference.substring(separatorIndex + 1);

			return isRangeBoundReference(ref1, version) && isRangeBoundReference(ref2, version);
		}
		else
		{
			return isRangeBoundReference(cellReference, version);
		}
	}

	/**
	 * Returns true only when the text is not sheet-qualified, is not a relative row or column
	 * reference, and cannot be parsed as a cell address; "B2" parses and therefore is not a name.
	 */
	private static boolean isRangeBoundReference(String boundReference, ExcelVersion version)
	{
		// A sheet-qualified bound such as "Data!Total" is never treated as a name.
		if (boundReference.indexOf(SHEET_SEPARATOR) > 0)
			return false;
		
		if (JREExcelUtil.isRelativeRowReference(boundReference, version) || JREExcelUtil.isRelativeColumnReference(boundReference, version))
			return false;
		
		// a name is anything that cannot be parsed as a cell address
		try 
		{
			JREExcelUtil.parseCellName(boundReference, version);
			return false;
		}
		catch (WrongCharacterException pe)
		{
		}
		
		return true;
	}

	/**
	 * Returns a two-element array holding the parts before and after the first colon, or the whole
	 * string and null when there is no colon; "Start:End" gives {"Start", "End"} and "Start" gives
	 * {"Start", null}.
	 */
	public static String[] parseNamedCellReference(String cellReference)
	{
		String[] refStrings = new String[2];

		int separatorIndex = cellReference.indexOf(RANGE_SEPARATOR);
		if (separatorIndex >= 0)
		{
			refStrings[0] = cellReference.substring(0, separatorIndex);
			refStrings[1] = cellReference.substring(separatorIndex + 1);
		}
		else
		{
			refStrings[0] = cellReference;
		}

		return refStrings;
	}

	/**
	 * Parses "[Sheet!]Ref[:Ref]" into a single reference or a two-bound range, with the sheet name
	 * applied to both bounds. Coordinates are resolved with the Excel version of the context
	 * cell's workbook, and errors are reported against that cell while quoting the full input
	 * string.
	 */
	public static ExcelCellReference parseCellReference(ExcelCell contextCell, String cellReference) throws ExcelException
	{
		String cellReferenceString = cellReference;
		String sheetName = null;
		int sheetSep = cellReferenceString.indexOf(SHEET_SEPARATOR);
		
		if (sheetSep < 0)
		{
			sheetName = null;
		}
		else 
		{
			sheetName = cellReferenceString.substring(0, sheetSep);
			
			try 
			{
				// Looks up the sheet so that an unknown sheet fails here, reported against the
				// context cell, before any coordinates are parsed.
				contextCell.getSheet().getWorkbook().getSheet(sheetName);
			}
			catch (ExcelException e) 
			{
				throw ExcelUtil.buildException(contextCell, e);				
			}
		}
		
		// Without a sheet separator sheetSep is -1 and substring(0) keeps the whole string; for
		// "Data!A1:B2" sheetSep is 4 and "A1:B2" remains.
		cellReferenceString = cellReferenceString.substring(sheetSep+1);
		
		int separatorIndex = cellReferenceString.indexOf(RANGE_SEPARATOR);
		if (separatorIndex >= 0)
		{
			String ref1 = cellReferenceString.substring(0, separatorIndex);
			String ref2 = cellReferenceString.substring(separatorIndex + 1);

			// Each bound is parsed separately, but both error messages quote the original full
			// reference.
			Integer[] row1Col1 = parseCellCoordinates(ref1, contextCell, cellReference);
			Integer[] row2col2 = parseCellCoordinates(ref2, contextCell, cellReference);

			ExcelCellReference ref1Obj = buildCellReference(sheetName, row1Col1);
			ExcelCellReference ref2Obj = buildCellReference(sheetName, row2col2);

			return new ExcelCellReference(ref1Obj, ref2Obj);
		}
		else
		{
			return buildCellReference(sheetName, parseCellCoordinates(cellReferenceString, contextCell, cellReference));
		}
	}

	/**
	 * Turns a {row, column} pair into a reference; a missing coordinate becomes 0 with its
	 * explicit flag false, so a column-only bound like "C" gives row 0 with explicitRow false.
	 */
	private static ExcelCellReference buildCellReference(String sheetName, Integer[] cellCoords)
	{
		final int row = cellCoords[0] == null ? 0 : cellCoords[0];
		final int column = cellCoords[1] == null ? 0 : cellCoords[1];

		final boolean explicitRow = cellCoords[0] != null;
		final boolean explicitCol = cellCoords[1] != null;

		return new ExcelCellReference(sheetName, row, column, explicitRow, explicitCol);
	}

	/**
	 * Splits the bound into its letter and digit runs and converts each with the workbook's Excel
	 * version; an empty run leaves that coordinate null, so "B12" sets both, "B" only the column
	 * and "12" only the row.
	 */
	private static Integer[] parseCellCoordinates(String refString, ExcelCell contextCell, String original) throws ExcelException
	{
		Integer column = null, row = null;

		
		final StringBuffer letters = new StringBuffer();
		final StringBuffer numbers = new StringBuffer();
		
		try 
		{
			splitColumnAndRow(refString, letters, numbers);
		}
		catch (WrongCharacterException e) 
		{
			throw ExcelUtil.buildException(contextCell, UIText.textDE("Ung\u00fcltige Zellreferenz '%1'!")
					.param("%1", (Data) Text.safeValueOf(original)).build());
		}

		if (letters.length() > 0)
		{
			try
			{
				column = JREExcelUtil.parseColumn(letters.toString(), 
						contextCell.getSheet().getWorkbook().getWorkbookExcelVersion() );
			}
			catch (WrongCharacterException pe)
			{
				throw ExcelUtil.buildException(contextCell, UIText.textDE("Ung\u00fcltige Zellreferenz '%1'!")
						.param("%1", (Data) Text.safeValueOf(original)).build());
			}
		}

		if (numbers.length() > 0)
		{
			try 
			{
				row = JREExcelUtil.parseRow(numbers.toString(), 
						contextCell.getSheet().getWorkbook().getWorkbookExcelVersion() );
			}
			catch (WrongCharacterException pe)
			{
				throw ExcelUtil.buildException(contextCell, UIText.textDE("Ung\u00fcltige Zellreferenz '%1'!")
						.param("%1", (Data) Text.safeValueOf(original)).build());
			}
		}

		// Row comes first and column second, the order buildCellReference reads.
		return new Integer[]{row, column};
	}

	
	
	/**
	 * Appends each digit to numbers and every other character to letters, so "$B$12" gives "$B$"
	 * and "12", leaving it to parseColumn to judge whether the letter run is a valid column; "12B"
	 * throws.
	 */
	private static void splitColumnAndRow(String cellReference, StringBuffer letters, StringBuffer numbers) throws WrongCharacterException 
	{
		char temp;
		boolean foundNumber=false;
		
		for (int i=0; i<cellReference.length(); i++) 
		{
			temp = cellReference.charAt(i);

			if (Character.isDigit(temp)) 
			{
				foundNumber=true;
				numbers.append(temp);
			}
			else 
			{
				// letters must not follow digits
				if (foundNumber)
				{
					throw new WrongCharacterException((Data) Text.safeValueOf("wrong character"));					
				}					
				letters.append(temp);
			}
		}
			
		return;
	}	
}
