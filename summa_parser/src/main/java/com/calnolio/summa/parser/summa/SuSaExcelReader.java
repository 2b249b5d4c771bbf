package com.calnolio.summa.parser.summa;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.DoubleNumber;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.Token;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.parser.util.DefaultImportContext;
import com.calnolio.summa.shared.SummaTokens;
import com.calnolio.summa.shared.container.SuSaDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.time.TimeStampData;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.UTC;
import ln.base_util.MathUtil;
import ln.base_util.StringUtil;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelRow;
import calnolio.service.excel.ExcelSheet;
import calnolio.service.excel.ExcelUtil;
import calnolio.service.excel.ExcelWorkbook;

import org.jetbrains.annotations.NotNull;

/**
 * The reader for an SuSa Excel document.
 */
class SuSaExcelReader {
	private static final Token importToken = SummaTokens.Parsers.SUMMA_IMPORT;
	private static final Token transactionTypeToken = SummaTokens.Dimensions.TRANSACTION_TYPE;
	private static final Token legalEntityPartnerToken = SummaTokens.Dimensions.LEGALENTITYPARTNER;
	private static final Token valuationLevelToken = SummaTokens.Dimensions.VALUATION_LEVEL;
	private static final Token businessUnitToken = SummaTokens.Dimensions.BUSINESS_UNIT;
	private static final Token prefixToken = SummaTokens.Parsers.PREFIX;
	private static final Token postfixToken = SummaTokens.Parsers.POSTFIX;
	private static final Token bookingDayToken = SummaTokens.Parsers.BOOKING_DAY;
	private static final Token factorToken = SummaTokens.Parsers.FACTOR;
	private static final Token accountTypeToken = SummaTokens.Parsers.ACCOUNT_TYPE;
	private static final Token transactionCurrencyToken = SummaTokens.Dimensions.TRANSACTION_CURRENCY;
	private static final Token columnDefinitionToken = SummaTokens.Parsers.COLUMN_DEFINITION;
	private static final Token accountToken = SummaTokens.Dimensions.ACCOUNT;

	/**
	 * One check covers both the value and the debit keyword, and either one marks a debit column
	 * (sign +1).
	 */
	private static final Token valueDebitToken = new Token( new Token[] { SummaTokens.Parsers.VALUE, SummaTokens.Parsers.DEBIT } );
	private static final Token creditToken = SummaTokens.Parsers.CREDIT;
	private static final Token textToken = SummaTokens.Parsers.TEXT;

	/** Undefined import type. */
	private static final byte UNSET_TYPE = -1;

	/** Keyword to identify transaction figures imports. */
	private static final Token verkehrszahlenToken = SummaTokens.ImportTypes.VERKEHRSZAHLEN;

	/** Keyword to identify balance figures imports. */
	private static final Token susaSaldoToken = SummaTokens.ImportTypes.SUSA_SALDO;

	/** Keyword to identify analysis imports. */
	private static final Token analysisToken = SummaTokens.ImportTypes.ANALYSIS;

	/** Keyword to identify auto journal posting imports. */
	private static final Token autoBookingToken = SummaTokens.ImportTypes.AUTO_BOOKING;

	/**
	 * The parser to use.
	 */
	private SummaExcelParser parser;

	/** The current parser context. */
	private SEPContext context;

	/**
	 * The document being built.
	 */
	private SuSaDocument document = new SuSaDocument();

	/** The builder for the business events. */
	private BusinessEventCollector eventBuilder;

	/**
	 * The workbook being read.
	 */
	private ExcelWorkbook workbook;

	/**
	 * The File being read.
	 */
	private File sourceFile;

	/**
	 * The sheet being read.
	 */
	private ExcelSheet sheet;

	/**
	 * The column definition.
	 */
	private ColumnDefinition columnDefinition;

	/** Cached company code found in the sheets. */
	private String companyCode;

	/**
	 * Number of data rows read from the current file.
	 */
	private int fileDataRowCount;

	/**
	 * Number of data rows read from the current sheet.
	 */
	private int sheetDataRowCount;

	/** Type of data to import. */
	private byte importType = UNSET_TYPE;

	/**
	 * Constructs a new reader.
	 *
	 * @param parser The Excel-SuSa parser.
	 */
	SuSaExcelReader( SummaExcelParser parser, SEPContext context ) {
		this.parser = parser;
		this.context = context;
	}

	/**
	 * Executes the SuSa parser to generate the document.
	 *
	 * @return The generated SuSa document.
	 */
	SuSaDocument importDocument( ProcessLogger logger ) throws ImportParseException, UserAbortedException {
		// The cast assumes the import controller supplies a DefaultImportContext. Each listed
		// source file is read in turn into the same document.
		DefaultImportContext importContext = (DefaultImportContext)parser.getImportController().getSuSaParserImportContext();
		for ( File file : importContext.getMultipleSourceFiles() ) {
			fileDataRowCount = 0;

			ProcessLogger fileLogger = logger.logProcess( UIText.textDE( "Excel-Datei '%1' einlesen" )
					.param( "%1", Text.safeValueOf( file.getName() ) ).build() );

			// Initialize the event builder
			eventBuilder = new BusinessEventCollector( parser.getImportTimeLevel() );

			try {
				openWorkbook( file, fileLogger );
				readConfiguration( fileLogger.logProcess( UIText.DE( "Konfiguration einlesen" ) ) );
				readSheets( fileLogger );
			}
			finally {
				if ( workbook != null ) {
					workbook = null;
					sourceFile = null;
				}
			}

			// Write out collected events to the document
			eventBuilder.flushEvents( document );
			eventBuilder = null;
		}

		// Business events are not merged
		document.setMergeBusinessEvents( false );

		// Use default profit center for balance accounts if configured
		document.setUseDefaultProfitCenterForBalanceAccounts( context.isUseDefaultProfitCenter() );

		return document;
	}

	/**
	 * Opens the workbook for the specified file.
	 *
	 * @param file The file to open.
	 * @param logger The process logger to use.
	 */
	private void openWorkbook( File file, ProcessLogger logger ) throws ImportParseException, UserAbortedException {
		sourceFile = file;
		workbook = parser.openWorkbook( file, logger );
	}

	/**
	 * Reads the configuration from the workbook. Reads the booking company and
	 * booking period if they are located on the main worksheet.
	 *
	 * @param logger The process logger to use.
	 */
	private void readConfiguration( ProcessLogger logger ) throws ImportParseException, UserAbortedException {
		// Get the configuration worksheet
		String sheetName = context.getSheetName();
		logger.logInfo( UIText.textDE( "%1: '%2'" )
				.param( "%1", UIText.DE( "Arbeitsblatt" ) ).param( "%2", Text.safeValueOf( sheetName ) ).build() );
		ExcelSheet sheet;
		try {
			sheet = workbook.getSheet( sheetName );
		}
		catch ( ExcelException ex ) {
			throw new ImportParseException( UITextBlock.textDE( "Die Arbeitsmappe '%1' enthält kein Arbeitsblatt namens '%2',\n"
					+ "welches gemäß Konfiguration den Buchungskreis und die Buchungsperiode enthalten sollte!" )
					.param( "%1", Text.valueOf( sourceFile.getName() ) ).param( "%2", Text.valueOf( sheetName ) ).build(), ex );
		}

		// Read booking company and import type
		companyCode = SummaExcelParser.readBookingCompany( sheet, context.getCompanyCellAddress() );
		logger.logInfo( UIText.textDE( "%1: '%2'" )
				.param( "%1", UIText.DE( "Buchungskreis" ) ).param( "%2", Text.safeValueOf( companyCode ) ).build() );
		// The first file fixes the import type for the whole document. Every later file must name
		// the same type, because the field is kept across files.
		if ( importType == UNSET_TYPE ) {
			importType = readImportType( sheet, context.getImportTypeCellAddress() );
			document.setImportType( importType );
			logger.logInfo( UIText.textDE( "%1: '%2'" )
					.param( "%1", UIText.DE( "Importtyp" ) )
					.param( "%2", SuSaDocument.getImportTypeName( importType ) )
					.build() );
		}
		else {
			// Ensure that the import type is the same found in the configuration:
			byte cfgType = readImportType( sheet, context.getImportTypeCellAddress() );
			if ( importType != cfgType ) {
				throw new ImportParseException( UIText.DE( "Die eingelesenen Datenquellen müssen alle denselben Importtyp haben!" ) );
			}
		}

		// Read booking day (1: from a cell, 2: from the parser)
		if ( context.getBookingPeriodSource() == 1 ) {
			Date date = SummaExcelParser.readBookingPeriod( sheet, context.getBookingPeriodCellAddress() );
			logger.logInfo( UIText.textDE( "%1: %2" ).param( "%1", UIText.DE( "Buchungsperiode" ) ).param( "%2", date ).build() );
			eventBuilder.setBookingDay( date );
		}
		else {
			if ( context.getBookingPeriodSource() == 2 ) {
				eventBuilder.setBookingDay( parser.getImportBookingDay() );
			}
		}

		if ( context.getTransactionCurrencySource() == SEPContext.TransactionCurrencySource.CELL ) {
			String currencyCode = SummaExcelParser.readTransactionCurrency( sheet, context.getTransactionCurrencyCellAddress() );
			logger.logInfo( UIText.textDE( "%1: %2" )
					.param( "%1", UIText.DE( "Transaktionswährung" ) ).param( "%2", Text.safeValueOf( currencyCode ) ).build() );
			eventBuilder.setTransactionCurrency( currencyCode );
		}

		// Read valuation level (2: from a cell, 1: from the parser)
		if ( context.getValuationLevelSource() == 2 ) {
			String name = SummaExcelParser.readValuationLevel( sheet, context.getValuationLevelCellAddress() );
			logger.logInfo( UIText.textDE( "%1: '%2'" ).param( "%1", UIText.DE( "Bewertungsebene" ) ).param( "%2", Text.safeValueOf( name ) ).build() );
			eventBuilder.setValuationLevelName( name );
		}
		else {
			if ( context.getValuationLevelSource() == 1 ) {
				eventBuilder.setValuationLevel( parser.getImportValuationLevel() );
			}
		}
	}

	/**
	 * Reads the accounting data from the workbook.
	 *
	 * @param logger The process logger to use.
	 */
	private void readSheets( ProcessLogger logger ) throws ImportParseException, UserAbortedException {
		// Process all sheets
		for ( int ii = 0, count = workbook.getSheetCount(); ii < count; ++ii ) {
			sheet = workbook.getSheet( ii );
			// A sheet is read only if it has rows, row 0 has at least one cell, and cell A1
			// matches the import keyword. All other sheets are skipped with a debug message.
			if ( sheet.getRowCount() <= 0 || !sheet.getOrCreateRow( 0 ).iterator().hasNext() || !importToken.contains( sheet.getOrCreateRow( 0 )
					.getOrCreateCell( 0 ).getStringValue() ) ) {
				logger.logDebug( UIText.textDE( "Arbeitsblatt '%1' wird überlesen" ).param( "%1", Text.safeValueOf( sheet.getName() ) ).build() );
				continue;
			}

			ProcessLogger sheetLogger = logger.logProcess( UIText.textDE( "Arbeitsblatt '%1' einlesen" )
					.param( "%1", Text.safeValueOf( sheet.getName() ) ).build() );

			readSheet( logger, sheetLogger );
		}
	}

	/**
	 * Reads in the accounting data from a worksheet.
	 *
	 * @param logger The process logger to use.
	 * @param sheetLogger The process logger to use for the current sheet.
	 */
	private void readSheet( ProcessLogger logger, ProcessLogger sheetLogger ) throws ImportParseException, UserAbortedException {
		sheetDataRowCount = 0;
		// Process all the lines of the current sheet
		for ( int ii = 1, ll = sheet.getRowCount(); ii < ll; ++ii ) {
			// Both the sheet process and the file process are checked, so an abort requested at
			// either level stops reading.
			sheetLogger.checkUserAborted();
			logger.checkUserAborted();
			ExcelRow row = sheet.getOrCreateRow( ii );
			String idString = Token.enhance( row.getOrCreateCell( 0 ).getStringValue() );
			// An empty column A marks a data row. Data rows before the first column definition are
			// ignored without an error.
			if ( idString.length() == 0 ) {
				if ( columnDefinition != null ) {
					columnDefinition.processDataRow( row, logger, sheetLogger );
				}
			}
			else {
				if ( columnDefinitionToken.contains( idString ) ) {
					// A new column definition replaces the previous one, including all its keyword
					// flags and values. Keyword rows from before it no longer apply.
					columnDefinition = new ColumnDefinition( row );
				}
				else if ( transactionCurrencyToken.contains( idString ) ) {
					requireColumnDefinition( ii, idString );
					requireSingleOccurrence( ii, idString, columnDefinition.isFoundTransactionCurrencyInRow() );
					if ( context.getTransactionCurrencySource() != SEPContext.TransactionCurrencySource.KEYWORD ) {
						throwDataError( UIText.textDE( "Zeile %1: Die Verwendung des Schlüsselworts '%2' ist nicht aktiviert!" )
								.param( "%1", ii + 1 ).param( "%2", Text.safeValueOf( idString ) ).build() );
					}
					// The currency may come either from a column A keyword row or from a header
					// column, never from both.
					if ( columnDefinition.transactionCurrencyKeywordUsed ) {
						throwDataError( UIText.textDE( "Zeile %1: Das Schlüsselwort '%2' wird bereits verwendet!" )
								.param( "%1", ii + 1 ).param( "%2", Text.safeValueOf( idString ) ).build() );
					}
					columnDefinition.readTransactionCurrency( row );
				}
				else if ( factorToken.contains( idString ) ) {
					requireColumnDefinition( ii, idString );
					columnDefinition.applyFactor( row );
				}
				else if ( prefixToken.contains( idString ) ) {
					requireColumnDefinition( ii, idString );
					requireSingleOccurrence( ii, idString, columnDefinition.hasPrefixColumn() );
					// Prefix, postfix, transaction type, partner, account type, valuation level,
					// booking day and business unit must precede the first data row of the current
					// definition. Factor, account and currency rows may follow it.
					requireBeforeFirstAccountRow( ii, idString );
					columnDefinition.applyText( true, row );
				}
				else if ( postfixToken.contains( idString ) ) {
					requireColumnDefinition( ii, idString );
					requireSingleOccurrence( ii, idString, columnDefinition.hasPostfixColumn() );
					requireBeforeFirstAccountRow( ii, idString );
					columnDefinition.applyText( false, row );
				}
				else if ( transactionTypeToken.contains( idString ) ) {
					requireColumnDefinition( ii, idString );
					requireSingleOccurrence( ii, idString, columnDefinition.hasTransactionTypeColumn() );
					requireBeforeFirstAccountRow( ii, idString );
					columnDefinition.applyTransactionType( row );
				}
				else if ( legalEntityPartnerToken.contains( idString ) ) {
					requireColumnDefinition( ii, idString );
					requireSingleOccurrence( ii, idString, columnDefinition.hasLegalEntityPartnerColumn() );
					requireBeforeFirstAccountRow( ii, idString );
					columnDefinition.readLegalEntityPartner( row );
				}
				else if ( accountToken.contains( idString ) ) {
					requireColumnDefinition( ii, idString );
					requireSingleOccurrence( ii, idString, columnDefinition.isAccountDefinitionRead() );
					columnDefinition.readAccount( row );
				}
				else if ( accountTypeToken.contains( idString ) ) {
					requireColumnDefinition( ii, idString );
					requireSingleOccurrence( ii, idString, columnDefinition.hasAccountTypeColumn() );
					requireBeforeFirstAccountRow( ii, idString );
					columnDefinition.readAccountType( row );
				}
				else if ( valuationLevelToken.contains( idString ) ) {
					// 3: valuation level given by keyword in the data
					if ( context.getValuationLevelSource() != 3 ) {
						throwDataError( UIText.textDE( "Zeile %1: Das Schlüsselwort '%2' darf nur vorkommen, "
								+ "wenn der Konverter für die Verwendung dieses Schlüsselworts konfiguriert wurde!" )
								.param( "%1", ii + 1 ).param( "%2", Text.safeValueOf( idString ) ).build() );
					}
					requireColumnDefinition( ii, idString );
					requireSingleOccurrence( ii, idString, columnDefinition.hasValuationLevelColumn() );
					requireBeforeFirstAccountRow( ii, idString );
					columnDefinition.readValuationLevel( row );
				}
				else if ( bookingDayToken.contains( idString ) ) {
					// 3: booking day given by keyword in the data
					if ( context.getBookingPeriodSource() != 3 ) {
						throwDataError( UIText.textDE( "Zeile %1: Das Schlüsselwort '%2' darf nur vorkommen, "
								+ "wenn der Konverter für die Verwendung dieses Schlüsselworts konfiguriert wurde!" )
								.param( "%1", ii + 1 ).param( "%2", Text.safeValueOf( idString ) ).build() );
					}
					requireColumnDefinition( ii, idString );
					requireSingleOccurrence( ii, idString, columnDefinition.hasBookingDayColumn() );
					requireBeforeFirstAccountRow( ii, idString );
					columnDefinition.readBookingDay( row );
				}
				else if ( businessUnitToken.contains( idString ) ) {
					requireColumnDefinition( ii, idString );
					requireSingleOccurrence( ii, idString, columnDefinition.hasBusinessUnitColumn() );
					requireBeforeFirstAccountRow( ii, idString );
					columnDefinition.readBusinessUnit( row );
				}
				else {
					throwDataError( UIText.textDE( "Zeile %1: Unbekanntes Schlüsselwort '%2'!" )
							.param( "%1", ii + 1 ).param( "%2", Text.safeValueOf( idString ) ).build() );
				}
			}
		}

		// With the KEYWORD source, each sheet must supply the currency through a keyword row or a
		// header column.
		if (   context.getTransactionCurrencySource() == SEPContext.TransactionCurrencySource.KEYWORD
			&& ( columnDefinition == null || !columnDefinition.transactionCurrencyFound && !columnDefinition.transactionCurrencyKeywordUsed ) ) {
			throwDataError( UIText.DE( "Die Angabe des Schlüsselworts 'Transaktionswährung' fehlt." ) );
		}

		// Reset the column definition for the next sheet.
		columnDefinition = null;
	}

	/**
	 * Throws {@link ImportParseException} if the data row in error contains
	 * invalid data.
	 */
	private void throwDataError( @NotNull Data data ) throws ImportParseException {
		// Every data error message is prefixed with the file name in brackets and the sheet name.
		throw new ImportParseException( UIText.textGlobal( "%1%2" )
				.param( "%1", Text.safeValueOf( sheetLocation() ) ).param( "%2", data )
				.build() );
	}

	/**
	 * Throws if the given keyword occurs before the column definition has been read from Excel.
	 *
	 * @param rowIndex Parser-index of data row in error.
	 * @param keyword Keyword occurring in rowIndexed column.
	 */
	private void requireColumnDefinition( int rowIndex, String keyword ) throws ImportParseException {
		if ( columnDefinition == null ) {
			throwDataError( UIText.textDE( "Zeile %1: Das Schlüsselwort '%2' darf nicht vor der Spaltendefinition angegeben werden!" )
					.param( "%1", rowIndex + 1 ).param( "%2", Text.safeValueOf( keyword ) ).build() );
		}
	}

	/**
	 * Throws if the given {@code keyword} is used repeatedly.
	 *
	 * @param rowIndex Keyword position as parser-index.
	 * @param keyword A keyword token.
	 * @param isUsed Whether the {@code keyword} is already specified in the current column definition.
	 */
	private void requireSingleOccurrence( int rowIndex, String keyword, boolean isUsed ) throws ImportParseException {
		if ( isUsed ) {
			throwDataError( UIText.textDE( "Zeile %1: Das Schlüsselwort '%2' darf pro Spaltendefinition nur einmal vorkommen!" )
					.param( "%1", rowIndex + 1 ).param( "%2", Text.safeValueOf( keyword ) ).build() );
		}
	}

	/**
	 * Throws if {@code keyword} is located after the first account row of the current sheet.
	 *
	 * @param rowIndex The current data row as parser-index.
	 * @param keyword The token to prohibit.
	 */
	private void requireBeforeFirstAccountRow( int rowIndex, String keyword ) throws ImportParseException {
		if ( columnDefinition.hasAmounts() ) {
			throwDataError( UIText.textDE( "Zeile %1: Das Schlüsselwort '%2' muss vor der ersten Kontozeile stehen!" )
					.param( "%1", rowIndex + 1 ).param( "%2", Text.safeValueOf( keyword ) ).build() );
		}
	}

	/**
	 * Returns a String for Excel sheet location in case of a data error regarding
	 * a dedicated cell.
	 *
	 * @param row Parser-index of the data row in error.
	 * @param column Column index of the cell in error.
	 */
	private String cellLocation( int row, int column ) {
		// Produces "[file]" followed by the cell name, with a ": " separator before the message.
		return "[" + sourceFile.getName() + "]" + ExcelUtil.getCellName( sheet.getName(), row, column ) +  ": ";
	}

	/**
	 * Returns a String with the current Excel sheet location in case of a data error.
	 */
	private String sheetLocation() {
		return "[" + sourceFile.getName() + "]" + sheet.getName() +  " - ";
	}

	/**
	 * Read the import type from the {@code cellAddress}. Returns the balance figures
	 * type if no cell address has been given.
	 *
	 * @param sheet The current sheet.
	 * @param cellAddress The cell address to read from.
	 */
	private byte readImportType( ExcelSheet sheet, SEPContext.CellAddress cellAddress ) throws ImportParseException {
		String typeName;

		// Without a configured cell the import type defaults to balance figures (3), and so does
		// an empty cell. Codes: 1 auto journal postings, 2 transaction figures, 3 balance figures,
		// 4 analysis.
		if ( cellAddress == null ) {
			return 3; // balance figures
		}
		else if ( !sheet.containsCell( cellAddress.getRow(), cellAddress.getColumn() ) ) {
			// Throw, if no cell was found at the configured address:
			UIText text = UIText.textDE( "Die Zelle %1 im Arbeitsblatt '%2' enthält nicht den Importtyp." ).param( "%1", Text.safeValueOf( cellAddress.getName() ) )
					.param( "%2", Text.safeValueOf( sheet.getName() ) ).build();
			throw new ImportParseException( text );
		}
		else {
			typeName = sheet.getOrCreateRow( cellAddress.getRow() ).getOrCreateCell( cellAddress.getColumn() ).getStringValue();
		}

		typeName = Token.enhance( typeName );
		if ( typeName.length() == 0 || susaSaldoToken.contains( typeName ) ) {
			return 3; // balance figures
		}
		else if ( verkehrszahlenToken.contains( typeName ) ) {
			return 2; // transaction figures
		}
		else if ( analysisToken.contains( typeName ) ) {
			return 4; // analysis
		}
		else if ( autoBookingToken.contains( typeName ) ) {
			return 1; // auto journal postings
		}
		else {
			UIText text = UIText.textDE( "Die Zelle %1 im Arbeitsblatt '%2' enthält einen unbekannten Import-Typ ('%3')."
					+ " Zulässige Import-Typen sind 'Saldo' und 'Spiegel'!" )
					.param( "%1", Text.safeValueOf( cellAddress.getName() ) )
					.param( "%2", Text.safeValueOf( sheet.getName() ) )
					.param( "%3", Text.safeValueOf( typeName ) ).build();
			throw new ImportParseException( text );
		}
	}

	/**
	 * Defines the columns for parsing a spreadsheet's data rows.
	 */
	private class ColumnDefinition {
		private List<KeywordColumn> keywordColumns = new ArrayList<KeywordColumn>();

		private boolean hasPrefix = false;
		private boolean hasPostfix = false;
		private boolean hasTransactionType = false;
		private boolean hasLegalEntityPartner = false;
		private boolean hasAccountType = false;
		private boolean hasValuationLevel = false;
		private boolean hasBookingDay = false;
		private boolean hasBusinessUnit = false;
		private boolean hasAmounts = false;

		private boolean accountDefinitionRead = false;
		private boolean transactionCurrencyFound = false;
		private boolean transactionCurrencyKeywordUsed = false;
		/**
		 * Reads the column definition from the given row.
		 */
		private ColumnDefinition( ExcelRow row ) throws ImportParseException {
			KeywordColumn lastKeywordColumn = null;
			int rowIndex = row.getRowIndex();
			int lastFactorColumn = -1;
			int lastPartnerColumn = -1;
			int lastAccountTypeColumn = -1;
			int lastAccountColumn = -1;
			int lastCurrencyColumn = -1;

			for ( ExcelCell cell : row ) {
				int column = cell.getColumnIndex();
				// Column A holds the row keyword (the column definition keyword itself), so only
				// columns from B onward are header cells.
				if ( column < 1 ) {
					continue;
				}
				String keyword = Token.enhance( row.getOrCreateCell( column ).getStringValue() );

				// Ignore: empty headline cell!
				if ( keyword.length() == 0 ) {
					continue;
				}

				// Each Account or Partner keyword in the header opens a new group. Factor,
				// partner, account and currency column positions are reset per group, but the
				// account type column is not and carries over into later groups.
				if ( accountToken.contains( keyword ) ) {
					// The previous group is validated only when the next one starts, and the final
					// group after the loop, so each group must end up with at least one value
					// column.
					if ( lastKeywordColumn != null ) {
						lastKeywordColumn.validate( rowIndex );
					}
					lastKeywordColumn = new AccountColumn( keyword, column );
					lastAccountColumn = column;
					lastFactorColumn = -1;
					lastPartnerColumn = -1;
					lastCurrencyColumn = -1;
					keywordColumns.add( lastKeywordColumn );
				}
				else if ( factorToken.contains( keyword ) ) {
					requireColumnKeyword( keyword, rowIndex, column, lastKeywordColumn );
					lastFactorColumn = column;
				}
				else if ( transactionCurrencyToken.contains( keyword ) ) {
					if ( context.getTransactionCurrencySource() != SEPContext.TransactionCurrencySource.KEYWORD ) {
						throw new ImportParseException( UIText.textGlobal( "%1%2" ).param( "%1", Text.safeValueOf( cellLocation( rowIndex, column ) ) )
								.param( "%2", UIText.textDE( "Die Verwendung des Schlüsselworts '%1' ist nicht aktiviert!" )
										.param( "%1", Text.safeValueOf( keyword ) ).build() ).build() );
					}
					lastCurrencyColumn = column;
					this.transactionCurrencyKeywordUsed = true;
				}
				else if ( legalEntityPartnerToken.contains( keyword ) ) {
					if ( lastKeywordColumn instanceof PartnerColumn ) {
						lastKeywordColumn.validate( rowIndex );
					}
					// A partner keyword directly inside an account group becomes that group's
					// partner column, at most once per group. In every other case it opens a new
					// PartnerColumn group.
					if ( lastKeywordColumn instanceof AccountColumn ) {
						// Partner column belonging to the current account column
						if ( lastPartnerColumn == -1 ) {
							lastPartnerColumn = column;
						}
						else {
							throw new ImportParseException( UIText.textGlobal( "%1%2" ).param( "%1", Text.safeValueOf( cellLocation( row.getRowIndex(), column ) ) )
									.param( "%2", UIText.textDE( "Das Schlüsselwort '%1' darf pro Spaltendefinition nur einmal vorkommen!" )
											.param( "%1", Text.safeValueOf( keyword ) ).build() )
									.build() );
						}
					}
					else {
						lastKeywordColumn = new PartnerColumn( keyword, column );
						lastPartnerColumn = column;
						// Partner groups have no account column, so their value columns take the
						// account from a column A account keyword row. emitEntry throws if none
						// was read.
						lastAccountColumn = -1;
						lastFactorColumn = -1;
						lastCurrencyColumn = -1;
						keywordColumns.add( lastKeywordColumn );
					}
				}
				else if ( accountTypeToken.contains( keyword ) ) {
					lastAccountTypeColumn = column;
				}
				else if ( valueDebitToken.contains( keyword ) ) {
					requireColumnKeyword( keyword, rowIndex, column, lastKeywordColumn );
					assert lastKeywordColumn != null;
					// The value column captures the positions of the factor, account type,
					// partner, account and currency columns seen so far, so these must stand to
					// its left in the header row.
					lastKeywordColumn.addValueColumn( new ValueColumn( column, 1, lastFactorColumn, lastAccountTypeColumn, lastPartnerColumn, lastAccountColumn, lastCurrencyColumn ) );
				}
				else if ( creditToken.contains( keyword ) ) {
					requireColumnKeyword( keyword, rowIndex, column, lastKeywordColumn );
					assert lastKeywordColumn != null;
					lastKeywordColumn.addValueColumn( new ValueColumn( column, -1, lastFactorColumn, lastAccountTypeColumn, lastPartnerColumn, lastAccountColumn, lastCurrencyColumn ) );
				}
				else if ( textToken.contains( keyword ) ) {
					requireColumnKeyword( keyword, rowIndex, column, lastKeywordColumn );
					// The text keyword sets the booking text column of the most recently added
					// value column in the current group. It is an error if that group has no value
					// column yet.
					ValueColumn lastValueColumn = lastValueColumn( keyword, rowIndex, column, lastKeywordColumn );
					lastValueColumn.setRowNumber( column );
				}
				else {
					throw new ImportParseException( UIText.textGlobal( "%1%2" ).param( "%1", Text.safeValueOf( cellLocation( rowIndex, column ) ) )
							.param( "%2", UIText.textDE( "Unbekanntes Schlüsselwort '%1'!" ).param( "%1", Text.safeValueOf( keyword ) ).build() ).build() );
				}
			}

			if ( lastKeywordColumn == null ) {
				throw new ImportParseException( UIText.textGlobal( "%1%2" ).param( "%1", Text.safeValueOf( sheetLocation() ) )
						.param( "%2", UIText.textDE( "Zeile %1: Keine Schlüsselwörter definiert!" )
								.param( "%1", row.getRowIndex() + 1 ).build() ).build() );
			}
			lastKeywordColumn.validate( rowIndex );
		}

		/**
		 * Throws if {@code keyword} cannot be applied to the {@code currentColumn}
		 * for the current data row {@code rowIndex} and {@code column}.
		 */
		private void requireColumnKeyword( String keyword, int rowIndex, int column, KeywordColumn currentColumn ) throws ImportParseException {
			if ( currentColumn == null ) {
				throw new ImportParseException( UIText.textGlobal( "%1%2" ).param( "%1", Text.safeValueOf( cellLocation( rowIndex, column ) ) )
						.param( "%2", UIText.textDE( "Keine Angabe der Konto-Spalte oder Partner-Spalte vor dem Schlüsselwort '%1'!" )
								.param( "%1", Text.safeValueOf( keyword ) ).build() ).build() );
			}
		}

		private ValueColumn lastValueColumn( String keyword, int row, int column, KeywordColumn currentColumn ) throws ImportParseException {
			if ( currentColumn.getValueColumns().size() == 0 ) {
				throw new ImportParseException( UIText.textGlobal( "%1%2" ).param( "%1", Text.safeValueOf( cellLocation( row, column ) ) )
						.param( "%2", UIText.textDE( "Keine Angabe der Werte-Spalte vor dem Schlüsselwort '%1'!" )
								.param( "%1", Text.safeValueOf( keyword ) ).build() ).build() );
			}
			return currentColumn.getValueColumns().get( currentColumn.getValueColumns().size() - 1 );
		}

		/**
		 * Apply the factor value with which the values in the same data row will be scaled.
		 *
		 * @param row The row to read factors from.
		 */
		private void applyFactor( ExcelRow row ) throws ImportParseException {
			for ( KeywordColumn keywordColumn : keywordColumns ) {
				keywordColumn.applyFactor( row );
			}
		}

		/**
		 * Reads either prefix or postfix text into the {@link ValueColumn}s in {@link #keywordColumns}.
		 *
		 * @param isPrefix If {@code true} prefix-text is processed. Postfix text otherwise.
		 * @param row The current data row which holds the text in the same data row
		 */
		private void applyText( boolean isPrefix, ExcelRow row ) {
			for ( KeywordColumn keywordColumn : keywordColumns ) {
				keywordColumn.applyText( isPrefix, row );
			}
			if ( isPrefix ) {
				hasPrefix = true;
			}
			else {
				hasPostfix = true;
			}
		}

		/**
		 * Reads the transaction type from {@code row} into the value columns and
		 * sets {@code hasTransactionType} to {@code TRUE}.
		 */
		private void applyTransactionType( ExcelRow row ) {
			for ( KeywordColumn keywordColumn : keywordColumns ) {
				keywordColumn.applyTransactionType( row );
			}
			hasTransactionType = true;
		}

		public void readTransactionCurrency( ExcelRow row ) {
			for ( KeywordColumn keywordColumn : keywordColumns ) {
				keywordColumn.readTransactionCurrency( row );
			}
			this.transactionCurrencyFound = true;
		}

		private void readLegalEntityPartner( ExcelRow row ) throws ImportParseException {
			for ( KeywordColumn keywordColumn : keywordColumns ) {
				keywordColumn.readLegalEntityPartner( row );
			}
			hasLegalEntityPartner = true;
		}

		private void readAccount( ExcelRow row ) throws ImportParseException {
			for ( KeywordColumn keywordColumn : keywordColumns ) {
				keywordColumn.readAccount( row );
			}
			this.accountDefinitionRead = true;
		}

		private void readAccountType( ExcelRow row ) {
			for ( KeywordColumn keywordColumn : keywordColumns ) {
				keywordColumn.readAccountType( row );
			}
			hasAccountType = true;
		}

		private void readValuationLevel( ExcelRow row ) throws ImportParseException {
			for ( KeywordColumn keywordColumn : keywordColumns ) {
				keywordColumn.readValuationLevel( row );
			}
			hasValuationLevel = true;
		}

		/**
		 * Reads the booking date from {@code row} and stores it for export.
		 *
		 * @param row A data row which contains booking date.
		 */
		private void readBookingDay( ExcelRow row ) throws ImportParseException {
			for ( KeywordColumn keywordColumn : keywordColumns ) {
				keywordColumn.readBookingDay( row );
			}
			hasBookingDay = true;
		}

		private void readBusinessUnit( ExcelRow row ) {
			for ( KeywordColumn keywordColumn : keywordColumns ) {
				keywordColumn.readBusinessUnit( row );
			}
			hasBusinessUnit = true;
		}

		private void processDataRow( ExcelRow row, ProcessLogger logger, ProcessLogger sheetLogger ) throws ImportParseException, UserAbortedException {
			boolean rowContainedData = false;
			for ( KeywordColumn keywordColumn : keywordColumns ) {
				// processRow is evaluated before the || so that every group processes the row;
				// with the operands swapped, short-circuiting would skip the remaining groups once
				// one of them had reported data.
				rowContainedData = keywordColumn.processRow( row, logger, sheetLogger ) || rowContainedData;
			}
			// Once any group has emitted data, keyword rows guarded by
			// requireBeforeFirstAccountRow are rejected for the rest of this column definition.
			hasAmounts = hasAmounts || rowContainedData;
		}

		private boolean hasPrefixColumn() {
			return hasPrefix;
		}

		private boolean hasPostfixColumn() {
			return hasPostfix;
		}

		private boolean hasTransactionTypeColumn() {
			return hasTransactionType;
		}

		private boolean hasLegalEntityPartnerColumn() {
			return hasLegalEntityPartner;
		}

		private boolean hasAccountTypeColumn() {
			return hasAccountType;
		}

		private boolean hasValuationLevelColumn() {
			return hasValuationLevel;
		}

		private boolean hasBookingDayColumn() {
			return hasBookingDay;
		}

		private boolean hasBusinessUnitColumn() {
			return hasBusinessUnit;
		}

		private boolean hasAmounts() {
			return hasAmounts;
		}

		public boolean isAccountDefinitionRead() {
			return accountDefinitionRead;
		}

		public boolean isFoundTransactionCurrencyInRow() {
			return transactionCurrencyFound;
		}

	} // class ColumnDefinition

	/**
	 * A header group keyed by an account or partner column, holding the value columns that follow
	 * it. Keyword rows are passed on to all of its value columns.
	 */
	private abstract class KeywordColumn {
		private final String key;

		private final int column;
		private final List<ValueColumn> valueColumns = new ArrayList<>();

		public KeywordColumn( String key, int column ) {
			this.key = key;
			this.column = column;
		}

		abstract void validate( int rowIndex ) throws ImportParseException;

		public List<ValueColumn> getValueColumns() {
			return Collections.unmodifiableList( valueColumns );
		}

		void addValueColumn( ValueColumn valueColumn ) {
			valueColumns.add( valueColumn );
		}

		void applyFactor( ExcelRow row ) throws ImportParseException {
			for ( ValueColumn valueColumn : valueColumns ) {
				valueColumn.readFactor( row );
			}
		}

		public void readTransactionCurrency( ExcelRow row ) {
			for ( ValueColumn valueColumn : valueColumns ) {
				valueColumn.readTransactionCurrency( row );
			}
		}

		void applyText( boolean prefix, ExcelRow row ) {
			for ( ValueColumn valueColumn : valueColumns ) {
				valueColumn.readText( prefix, row );
			}
		}

		void applyTransactionType( ExcelRow row ) {
			for ( ValueColumn valueColumn : valueColumns ) {
				valueColumn.readTransactionType( row );
			}
		}

		void readValuationLevel( ExcelRow row ) throws ImportParseException {
			for ( ValueColumn valueColumn : valueColumns ) {
				valueColumn.readValuationLevel( row );
			}
		}

		void readBookingDay( ExcelRow row ) throws ImportParseException {
			for ( ValueColumn valueColumn : valueColumns ) {
				valueColumn.readBookingDate( row );
			}
		}

		void readBusinessUnit( ExcelRow row ) {
			for ( ValueColumn valueColumn : valueColumns ) {
				valueColumn.readBusinessUnit( row );
			}
		}

		/**
		 * Stores the SuSa data of the row and returns {@code TRUE} if the row's
		 * keyword cell is not empty.
		 */
		boolean processRow( ExcelRow row, ProcessLogger logger, ProcessLogger sheetLogger ) throws ImportParseException, UserAbortedException {
			// Ignore rows with an empty keyword column
			String text = row.getOrCreateCell( column ).getStringValue();
			if ( text == null || text.length() == 0 ) {
				return false;
			}
			// These checks run for every data row with content in the group, so a missing keyword
			// row fails at the first such row.
			requireValuationLevel( row.getRowIndex() );
			requireBookingDay( row.getRowIndex() );

			// Emit an entry for each value column
			for ( ValueColumn valueColumn : valueColumns ) {
				valueColumn.emitEntry( row, logger, sheetLogger );
			}
			return true;
		}

		private void requireValuationLevel( int rowIndex ) throws ImportParseException {
			// 3: valuation level given by keyword in the data
			boolean missingData =   !columnDefinition.hasValuationLevelColumn()
					&& context.getValuationLevelSource() == 3;
			if ( missingData ) {
				throw new ImportParseException( UIText.textGlobal( "%1%2" ).param( "%1", Text.safeValueOf( sheetLocation() ) )
						.param( "%2", UIText.textDE( "Zeile %1: Keine Angabe der Bewertungsebene vor der ersten Kontenzeile!" )
								.param( "%1", rowIndex + 1 ).build() ).build() );
			}
		}

		private void requireBookingDay( int rowIndex ) throws ImportParseException {
			// 3: booking day given by keyword in the data
			boolean missingData =   !columnDefinition.hasBookingDayColumn()
					&& context.getBookingPeriodSource() == 3;
			if ( missingData ) {
				throw new ImportParseException( UIText.textGlobal( "%1%2" ).param( "%1", Text.safeValueOf( sheetLocation() ) )
						.param( "%2", UIText.textDE( "Zeile %1: Keine Angabe des Buchungsdatums vor der ersten Kontenzeile!" )
								.param( "%1", rowIndex + 1 ).build() ).build() );
			}
		}

		public void readLegalEntityPartner( ExcelRow row ) throws ImportParseException {
			for ( ValueColumn valueColumn : valueColumns ) {
				valueColumn.readLegalEntityPartner3( row );
			}
			return;
		}

		public void readAccountType( ExcelRow row ) {
			for ( ValueColumn valueColumn : valueColumns ) {
				valueColumn.readAccountType3( row );
			}
			return;
		}

		public int getColumn() {
			return column;
		}

		public String getKey() {
			return key;
		}

		public void readAccount( ExcelRow row ) throws ImportParseException {
			for ( ValueColumn valueColumn : valueColumns ) {
				valueColumn.readAccount( row );
			}
		}
	}

	private class AccountColumn extends KeywordColumn {
		private AccountColumn( String key, int column ) {
			super( key, column );
		}

		@Override
		void validate( int rowIndex ) throws ImportParseException {
			if ( getValueColumns().isEmpty() ) {
				throw new ImportParseException( UIText.textGlobal( "%1%2" ).param( "%1", Text.safeValueOf( cellLocation( rowIndex, getColumn() ) ) )
						.param( "%2", UIText.textDE( "Nach dem Schlüsselwort '%1' muss wenigstens eine Wertespalte folgen!" )
								.param( "%1", Text.safeValueOf( getKey() ) ).build() ).build() );
			}
		}

		@Override
		public void readAccount( ExcelRow row ) throws ImportParseException {
			// An account keyword row in column A conflicts with an account column in the header.
			// Because ColumnDefinition.readAccount visits every group, one account group is enough
			// to reject the row.
			throw new ImportParseException( UIText.textGlobal( "%1%2" ).param( "%1", Text.safeValueOf( cellLocation( row.getRowIndex(), 0 ) ) )
					.param( "%2", UIText.textDE(
							"Das Schlüsselwort '%1' ist in Spalte A nicht erlaubt, da es bereits in der Spaltendefinition benutzt wurde!" )
							.param( "%1", Text.safeValueOf( getKey() ) ).build() ).build() );
		}
	}

	private class PartnerColumn extends KeywordColumn {
		private PartnerColumn( String key, int column ) {
			super( key, column );
		}

		@Override
		void validate( int rowIndex ) throws ImportParseException {
			if ( getValueColumns().isEmpty() ) {
				throw new ImportParseException( UIText.textGlobal( "%1%2" ).param( "%1", Text.safeValueOf( cellLocation( rowIndex, getColumn() ) ) )
						.param( "%2", UIText.textDE( "Nach dem Schlüsselwort '%1' muss wenigstens eine Wertespalte folgen!" )
								.param( "%1", Text.safeValueOf( getKey() ) ).build() ).build() );
			}
		}

		@Override
		public void readLegalEntityPartner( ExcelRow row ) throws ImportParseException {
			// Same conflict rule for partners: a partner keyword row is rejected if the header
			// contains any partner group.
			throw new ImportParseException( UIText.textGlobal( "%1%2" ).param( "%1", Text.safeValueOf( cellLocation( row.getRowIndex(), 0 ) ) )
					.param( "%2", UIText.textDE(
							"Das Schlüsselwort '%1' ist in Spalte A nicht erlaubt, da es bereits in der Spaltendefinition benutzt wurde!" )
							.param( "%1", Text.safeValueOf( getKey() ) ).build() ).build() );
		}
	}

	/**
	 * One debit or credit column of a group. It holds column positions from the header and values
	 * from column A keyword rows, and turns each data row into an entry.
	 */
	private class ValueColumn {
		private final int column;
		private final int sign;
		private final int factorColumn;
		private final int accountColumn;
		private final int accountTypeColumn;
		private final int partnerColumn;
		private final int currencyColumn;

		/** Column of the booking text, -1 if none. */
		private int rowNumber = -1;
		private double factor = 1.0;
		private String prefixText = "";
		private String postfixText = "";
		private String transactionType = "";
		private String businessUnit = "";
		private String legalEntityPartner = "";
		private String account = "";
		private String accountType = null;
		private String valuationLevel = null;
		private String transactionCurrency = null;
		private Date bookingDate = Date.NIL;

		/**
		 * @param column The column in which the ValueColumn's data reside.
		 * @param sign Indicates whether this ValueColumn is a 'Debit' (+1)
		 *            or a 'Credit' (-1) value.
		 * @param factorColumn The column containing the factor with which values in the same data row will be scaled.
		 * @param accountTypeColumn The column containing the account type, which is used if this ValueColumn's account type is not defined.
		 * @param partnerColumn The column containing the corresponding partner used if corresponding partner from amount column is not set.
		 * @param accountColumn Column for an account number that does not belong to a data column
		 * @param currencyColumn The column containing the transaction currency.
		 */
		private ValueColumn( int column, int sign, int factorColumn, int accountTypeColumn, int partnerColumn, int accountColumn, int currencyColumn ) {
			super();
			this.column = column;
			this.sign = sign;
			this.factorColumn = factorColumn;
			this.accountTypeColumn = accountTypeColumn;
			this.partnerColumn = partnerColumn;
			this.accountColumn = accountColumn;
			this.currencyColumn = currencyColumn;
		}

		private void setRowNumber( int rowNumber ) {
			this.rowNumber = rowNumber;
		}

		/**
		 * Reads a numeric factor from the specified row and stores it if it is not zero.
		 * @param row The current data row.
		 */
		private void readFactor( ExcelRow row ) throws ImportParseException {
			// The factor is read from this value column's own cell in the factor row. A zero or
			// empty cell keeps the previous factor, initially 1.0.
			double factor = SummaExcelParser.readNumber( row.getOrCreateCell( column ) );
			if ( !MathUtil.isZero( factor ) ) {
				this.factor = factor;
			}
		}

		/**
		 * Reads the prefix or postfix text from {@code row}.
		 * Never overwrites non-empty Strings with empty Strings.
		 *
		 * @param prefix Whether it is a prefix-row or postfix-row.
		 * @param row The row all the text resides in.
		 */
		private void readText( boolean prefix, ExcelRow row ) {
			// Empty cells keep the earlier text, so a keyword row can leave individual value
			// columns unchanged.
			String text = row.getOrCreateCell( column ).getStringValue();
			if ( text == null || text.length() == 0 ) {
				return;
			}
			if ( prefix ) {
				prefixText = text;
			}
			else {
				postfixText = text;
			}
		}

		private void readTransactionType( ExcelRow row ) {
			String text = row.getOrCreateCell( column ).getStringValue();
			if ( text == null || text.length() == 0 ) {
				return;
			}
			transactionType = text;
		}

		private void readValuationLevel( ExcelRow row ) throws ImportParseException {
			String text = row.getOrCreateCell( column ).getStringValue();
			// Valuation level and booking day are mandatory for every value column once their
			// keyword row appears. A blank cell is an error, not a skip.
			if ( text == null || text.trim().length() == 0 ) {
				throw new ImportParseException( UIText.textGlobal( "%1%2" ).param( "%1", Text.safeValueOf( sheetLocation() ) )
						.param( "%2", UIText.textDE( "Keine Angabe der Bewertungsebene in Zelle '%1'!" )
								.param( "%1", Text.safeValueOf( ExcelUtil.getCellName( row.getRowIndex(), column ) ) ).build() ).build() );
			}
			this.valuationLevel = text.trim();
		}

		private void readBookingDate( ExcelRow row ) throws ImportParseException {
			TimeStampData timeStampData = row.getOrCreateCell( column ).getTimeStampData();
			UTC utc = (UTC)UTC.TYPE.convert( timeStampData );
			if ( utc.isNIL() ) {
				throw new ImportParseException( UIText.textGlobal( "%1%2" ).param( "%1", Text.safeValueOf( sheetLocation() ) )
						.param( "%2", UIText.textDE( "Keine Angabe des Buchungsdatums in Zelle '%1'!" )
								.param( "%1", Text.safeValueOf( ExcelUtil.getCellName( row.getRowIndex(), column ) ) ).build() ).build() );
			}
			bookingDate = utc.getDate();
		}

		private void readBusinessUnit( ExcelRow row ) {
			String text = row.getOrCreateCell( column ).getStringValue();
			if ( text == null || text.trim().length() == 0 ) {
				return;
			}
			businessUnit = text.trim();
		}

		/**
		 * Reads the legal entity partner from {@code row}.
		 * Never overwrites non-empty Strings with empty Strings.
		 *
		 * @param row The row the partner resides in.
		 */
		private void readLegalEntityPartner3( ExcelRow row ) {
			String text = row.getOrCreateCell( column ).getStringValue();
			if ( text == null || text.length() == 0 ) {
				return;
			}
			legalEntityPartner = text;
		}

		private void readAccountType3( ExcelRow row ) {
			String keyword = row.getOrCreateCell( column ).getStringValue();
			if ( keyword == null || keyword.length() == 0 ) {
				return;
			}
			accountType = keyword;
		}

		/**
		 * Extracts a single data entry and emit it to the current SuSa document.
		 */
		private void emitEntry( ExcelRow row, ProcessLogger logger, ProcessLogger sheetLogger ) throws UserAbortedException, ImportParseException {
			// An entry needs an account from either a header column or a column A account keyword
			// row.
			if ( accountColumn == -1 && this.account.isEmpty() ) {
				throw new ImportParseException( UIText.textGlobal( "%1%2" ).param( "%1", Text.safeValueOf( sheetLocation() ) )
						.param( "%2", UIText.textDE( "Keine Angabe des Kontos in Zelle '%1'!" )
								.param( "%1", Text.safeValueOf( ExcelUtil.getCellName( row.getRowIndex(), column ) ) ).build() ).build() );
			}
			String text = null;
			double factor = this.factor;
			String account = null;
			String anrechnungType = null;
			// The effective factor is the column A factor keyword row's value times this row's
			// factor cell. A zero or empty factor cell leaves it unchanged. Example: factor row
			// 1000, factor cell 0.5, credit cell 3 gives 1000 * 0.5 * -1 * 3 = -1500.
			if ( factorColumn != -1 ) {
				double columnFactor = SummaExcelParser.readNumber( row.getOrCreateCell( factorColumn ) );
				if ( !MathUtil.isZero( columnFactor ) ) {
					factor *= columnFactor;
				}
			}
			if ( currencyColumn != -1 ) {
				// This overwrites the field on every data row and is not reset. The value then
				// goes into the event key, and for the KEYWORD source an empty string resolves to
				// no currency.
				this.transactionCurrency = row.getOrCreateCell( currencyColumn ).getStringValue();
			}

			if ( accountTypeColumn != -1 ) {
				anrechnungType = row.getOrCreateCell( accountTypeColumn ).getStringValue();
			}

			// rowNumber holds a column index. An empty booking text cell is stored as null.
			if ( rowNumber != -1 ) {
				text = row.getOrCreateCell( rowNumber ).getStringValue();
				if ( text != null && text.length() == 0 ) {
					text = null;
				}
			}

			if ( accountColumn != -1 ) {
				account = row.getOrCreateCell( accountColumn ).getStringValue();
			}
			else {
				account = this.account;
			}

			String partner = null;
			// A non-null value from the partner column takes precedence over a partner from a
			// column A keyword row. For the account type it is the other way round: the keyword
			// row value wins over the column.
			if ( partnerColumn != -1 ) {
				partner = row.getOrCreateCell( partnerColumn ).getStringValue();
			}

			// Read the data cell; zero values are skipped if configured
			double value = factor * sign * SummaExcelParser.readNumber( row.getOrCreateCell( column ) );

			// Skipping happens before the counters are updated, so skipped zero values are not
			// counted as data rows.
			if ( context.isSkipZeroValues() && MathUtil.isZero( value ) ) {
				return;
			}

			// Store the data in the document
			String name = ( prefixText + " " + account + " " + postfixText ).trim();
			// A business unit read from a keyword row replaces the company code from the
			// configuration sheet as the profit center.
			String cc = businessUnit.length() > 0 ? businessUnit : companyCode;
			SuSaDocument.BusinessEvent.Entry entry = new SuSaDocument.BusinessEvent.Entry();
			entry.setAccountName( name );
			entry.setProfitCenterName( cc );
			entry.setBookingText( text );
			if ( !transactionType.isEmpty() ) {
				entry.setTransactionType( transactionType );
			}
			if ( partner != null ) {
				entry.setLegalEntityPartner( partner );
			}
			else if ( !legalEntityPartner.isEmpty() ) {
				entry.setLegalEntityPartner( legalEntityPartner );
			}
			if ( accountType != null ) {
				entry.setAccountType( accountType );
			}
			else if ( anrechnungType != null ) {
				entry.setAccountType( anrechnungType );
			}
			entry.setDoubleValue( value );
			// Entries that share valuation level, booking day and currency go into the same
			// business event.
			eventBuilder.getOrCreateEvent( context, parser, valuationLevel, bookingDate, this.transactionCurrency ).addEntry( entry );

			// Update the row count
			sheetLogger.updateDataRowCount( ++sheetDataRowCount );
			logger.updateDataRowCount( ++fileDataRowCount );

			// Log the entry
			value = Math.round( value * 1e7 ) / 1e7;	// round to 7 decimals
			sheetLogger.logDebug( TextBlock.safeValueOf(
					( row.getRowIndex() + 1 ) + ", Account: " + this.account + ", Value: " + new DoubleNumber( value, 2, true ) + ", BookingDay: "
						+ this.bookingDate + ", TT: " + this.transactionType + ", CC: " + this.businessUnit + ", VL: " + this.valuationLevel + ", Text: "
						+ ( text == null ? "" : text ) ) );
		}

		public void readAccount( ExcelRow row ) {
			String account = row.getOrCreateCell( column ).getStringValue();
			if ( account == null || account.length() == 0 ) {
				return;
			}
			this.account = account;
		}

		public void readTransactionCurrency( ExcelRow row ) {
			String currency = row.getOrCreateCell( column ).getStringValue();
			if ( !StringUtil.isEmpty( currency ) ) {
				transactionCurrency = currency;
			}
		}

	}

	/**
	 * A helper for building uploadable business events.
	 */
	private static class BusinessEventCollector {
		/** The view passed to the built business events. */
		private IdentifiableView objectView;

		/** The booking day to assign to imported data. */
		private Date bookingDay = Date.NIL;

		/** The valuation level to assign to imported data. */
		private SuSaDocument.Parameter valuationLevel;

		/** The transaction currency to assign to imported data. */
		private String transactionCurrency;

		/** A map of built business events. */
		private Map<BusinessEventKey, SuSaDocument.BusinessEvent> events;

		/**
		 * Constructs a new instance.
		 *
		 * @param objectView View of the time level passed to the built business events.
		 */
		public BusinessEventCollector( IdentifiableView objectView ) {
			this.objectView = objectView;
		}

		/**
		 * Sets the booking day for the built business events.
		 *
		 * @param day The booking Day to assign.
		 */
		private void setBookingDay( @NotNull Date day ) {
			this.bookingDay = day;
		}

		/**
		 * Sets the Valuation level for the built business events.
		 *
		 * @param name The valuation level name to assign.
		 */
		public void setValuationLevelName( String name ) {
			this.valuationLevel = new SuSaDocument.NameParameter( name );
		}

		public void setTransactionCurrency( String transactionCurrency ) {
			this.transactionCurrency = transactionCurrency;
		}

		/**
		 * Sets the Valuation level for the built business events.
		 *
		 * @param view The valuation level to assign.
		 */
		public void setValuationLevel( IdentifiableView view ) {
			this.valuationLevel = new SuSaDocument.ObjectIDParameter( view.getObjectID() );
		}

		/**
		 * Checks if a suitable business event for the given arguments does already exist.
		 * If not, a new business event is created. The newly created business event will
		 * have its booking day and valuation level set. The method returns the newly
		 * created or existing business event.
		 *
		 *
		 * @param context The current converter context.
		 * @param parser The converting parser.
		 * @param valuationLevelName The valuation level name to identify an existing or to
		 * 		be created business event. If {@code null} the configured valuation level
		 * 		will be used.
		 *
		 * @param date The booking day to identify an existing or to be created business event.
		 * @param transactionCurrencyCode The transaction currency code used if the transaction
		 * 		currency is given by keyword.
		 *
		 * @return The created or existing business event for the given arguments.
		 */
		private SuSaDocument.BusinessEvent getOrCreateEvent( SEPContext context,
												SummaExcelParser parser,
												String valuationLevelName,
												@NotNull Date date,
												String transactionCurrencyCode ) {
			SuSaDocument.Parameter valuationLevel;
			// A NIL date from the row falls back to the collector's booking day. A blank valuation
			// level name falls back to the configured level.
			if ( date.isNIL() ) {
				date = this.bookingDay;
			}
			if ( valuationLevelName != null && valuationLevelName.length() != 0 ) {
				valuationLevel = new SuSaDocument.NameParameter( valuationLevelName );
			}
			else {
				valuationLevel = this.valuationLevel;
			}

			SuSaDocument.Parameter transactionCurrency = resolveTransactionCurrency( context, parser, transactionCurrencyCode );

			// Reaching this means neither the data nor the configuration supplied a booking day or
			// valuation level.
			if ( valuationLevel == null || date.isNIL() ) {
				throw new NullPointerException();
			}
			BusinessEventKey key = new BusinessEventKey( valuationLevel, date, transactionCurrency );
			// The map is created on first use, so a file without entries leaves it null and
			// flushEvents does nothing.
			if ( events == null ) {
				events = new HashMap<>();
			}
			SuSaDocument.BusinessEvent event = events.get( key );
			if ( event == null ) {
				event = new SuSaDocument.BusinessEvent( objectView );
				event.setValuationLevel( key.valuationLevel );
				event.setBookingDay( key.bookingDay );
				event.setTransactionCurrency( transactionCurrency );
				events.put( key, event );
			}
			return event;
		}


		private SuSaDocument.Parameter resolveTransactionCurrency( SEPContext context, SummaExcelParser parser, String transactionCurrencyCode ) {
			SuSaDocument.Parameter parameter;
			switch ( context.getTransactionCurrencySource() ) {
				// The label order does not matter in a switch. Any source other than the four
				// listed throws.
				default:
					throw new IllegalStateException( "snh: unknown transaction currency source!" );
				case CELL:
					// For the CELL source, readConfiguration has already stored the currency read
					// from the configuration sheet.
					assert !StringUtil.isEmpty( this.transactionCurrency );
					parameter = new SuSaDocument.NameParameter( this.transactionCurrency );
					break;
				case KEYWORD:
					// An empty code yields a null parameter, which the key treats as a valid "no
					// currency" value.
					parameter = StringUtil.isEmpty( transactionCurrencyCode ) ? null : new SuSaDocument.NameParameter( transactionCurrencyCode );
					break;
				case IMPORT:
					DefaultImportContext importContext = (DefaultImportContext)parser.getImportController().getSuSaParserImportContext();
					parameter = new SuSaDocument.ObjectIDParameter( importContext.getTransactionCurrency().getObjectID() );
					break;
				case ACCOUNTING_AREA:
					// For ACCOUNTING_AREA the event carries no currency parameter.
					parameter = null;
					break;
			}
			return parameter;
		}

		/**
		 * Flushes the collected business events to the given document.
		 *
		 * @param document The document to write to.
		 */
		private void flushEvents( SuSaDocument document ) {
			if ( events == null ) {
				return;
			}
			// Events come from a HashMap, so the order in which they are added to the document is
			// unspecified. Empty events are dropped.
			for ( SuSaDocument.BusinessEvent event : events.values() ) {
				if ( !event.isEmpty() ) {
					document.addBusinessEvent( event );
				}
			}
		}

		/**
		 * A class representing a key identifying building relevant business events.
		 */
		private static final class BusinessEventKey {
			/** @see SuSaDocument.BusinessEvent#setValuationLevel */
			private final SuSaDocument.Parameter valuationLevel;

			/** @see SuSaDocument.BusinessEvent#setBookingDay */
			@NotNull
			private final Date bookingDay;


			/** @see SuSaDocument.BusinessEvent#setTransactionCurrency */
			private final SuSaDocument.Parameter transactionCurrency;

			/**
			 * Constructs a new BusinessEventKey for the given default values.
			 */
			public BusinessEventKey( SuSaDocument.Parameter valuationLevel, @NotNull Date bookingDay, SuSaDocument.Parameter transactionCurrency ) {
				this.valuationLevel = valuationLevel;
				this.bookingDay = bookingDay;
				this.transactionCurrency = transactionCurrency;
			}

			/**
			 * Currency and valuation level may be null and compare equal to null. Grouping relies
			 * on the equals and hashCode of SuSaDocument.Parameter.
			 */
			@Override
			public boolean equals( Object obj ) {
				if ( this == obj ) {
					return true;
				}
				else if ( obj == null || getClass() != obj.getClass() ) {
					return false;
				}
				else {
					BusinessEventKey that = (BusinessEventKey)obj;
					return
						bookingDay.equals( that.bookingDay )
							&& ( transactionCurrency != null ? transactionCurrency.equals( that.transactionCurrency ) : that.transactionCurrency == null )
							&& ( valuationLevel != null ? valuationLevel.equals( that.valuationLevel ) : that.valuationLevel == null );
				}
			}

			@Override
			public int hashCode() {
				// hashCode combines the same three fields as equals, so equal keys hash alike.
				int result = transactionCurrency != null ? transactionCurrency.hashCode() : 0;
				result = 31 * result + ( valuationLevel != null ? valuationLevel.hashCode() : 0 );
				return 31 * result + bookingDay.hashCode();
			}

		}

	}

}
