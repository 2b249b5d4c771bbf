/*
 * Defines keyword tokens, each built from alternative spellings (mostly German, English and French
 * words plus short abbreviations) and grouped into nested holder classes by topic. Some tokens are
 * built from other tokens instead of strings. For example, VALUEHOLDER is built from ACCOUNT and
 * POSITION, and ExcelReporting builds its sets entirely from tokens declared in the other holders.
 * Several fields are references to existing instances in ValueGetTypes or SarahTokens rather than
 * new objects, so an identity comparison treats them as the same token.
 */
package com.calnolio.summa.shared;

import com.calnolio.lisa.util.Token;
import com.calnolio.sarah.shared.SarahTokens;

public class SummaTokens {

	/**
	 * Composite tokens must stay below their parts. Static fields are initialised in source order,
	 * so moving VALUEHOLDER, FINANCIAL_AREA or PROFIT_CENTER above the tokens they are built from
	 * would pass null to the Token constructor.
	 */
	public static class Dimensions {

		public static final Token ACCOUNT = new Token("Konto", "Kon", "account", "acc", "Compte", "Com");
		public static final Token POSITION = new Token("Position", "Pos", "item");
		public static final Token VALUEHOLDER = new Token(ACCOUNT, POSITION);
		public static final Token TIME_LEVEL = new Token("Datenebene", "DE", "data level", "DL", "Niveau de données", "ND");
		public static final Token VALUATION_LEVEL = new Token("Bewertungsebene", "BE", "ledger", "adjustment level", "Niveau de valorisation", "NV");
		/**
		 * "TC" is also a spelling of Time.FINANCIAL_QUARTER.
		 */
		public static final Token TRANSACTION_CURRENCY = new Token("Transaktionswährung", "transaction currency", "TW", "TC", "Devise de transaction", "DT");
		/**
		 * The plain words "Währung" and "Currency" overlap with Functions.CURRENCY, which also
		 * carries "Währung" and "currency".
		 */
		public static final Token DISPLAY_CURRENCY = new Token("Anzeigewährung", "display currency", "AW", "DC", "Devise d’affichage", "DA", "Währung", "Currency");
		public static final Token ORGANISATION_ELEMENT = new Token("Organisationselement", "OE", "organisation element", "organization element", "Élément d'organisation", "EO");
		/**
		 * "EC" is also a spelling of Time.FINANCIAL_YEAR.
		 */
		public static final Token ACCOUNTING_AREA = new Token("Buchungskreis", "BK", "reporting entity", "RE", "Entité comptable", "EC", "accounting area", "AA");
		public static final Token CONSOLIDATION_AREA = new Token("Konsolidierungskreis", "KK", "consolidation area", "CA", "Périmètre de consolidation", "PDC");
		public static final Token FINANCIAL_AREA = new Token(ACCOUNTING_AREA, CONSOLIDATION_AREA);
		public static final Token BUSINESS_UNIT = new Token("Kostenstelle", "KSt", "cost centre", "cost center", "CC", "Centre de coûts");
		public static final Token CONSOLIDATION_UNIT = new Token("Konsolidierungseinheit", "KE", "consolidation unit", "CU", "Unité de consolidation", "UC");
		public static final Token PROFIT_CENTER = new Token(BUSINESS_UNIT, CONSOLIDATION_UNIT);
		public static final Token TRANSACTION_TYPE = new Token("Bewegungsart", "BA", "transaction type", "TT", "Type de mouvement", "TM");
		public static final Token LEGALENTITYPARTNER = new Token("Partner", "P", "Partenaire");
	}

	/**
	 * WORKSPACES is built from both workspaces. ExcelReporting puts STATISTIC alone into its
	 * variables and the combined token into its constants.
	 */
	public static class WorkSpaces {

		public static final Token FINANCIAL = new Token("fin");
		public static final Token STATISTIC = new Token("stat");
		public static final Token WORKSPACES = new Token(FINANCIAL, STATISTIC);
	}

	/**
	 * ImportTypes reuses DIFF and END as the very same instances rather than copies.
	 */
	public static class ValueGetTypes {

		public static final Token START = new Token("Start", "start", "Début");
		public static final Token DIFF = new Token("Verkehrszahlen", "VZ", "transaction figures", "TF", "Soldes mensuels", "SM");
		public static final Token END = new Token("Saldo", "balance", "Solde");
	}

	public static class Time {

		public static final Token PERIOD_RANGE = new Token("Zeitraum", "period", "Période");
		public static final Token PERIODICITY = new Token("Periodizität", "periodicity", "Périodicité");
		/**
		 * The periodicity tokens lead with one-letter abbreviations: M, Q, T and S, with J, Y and
		 * A for the year.
		 */
		public static final Token MONTH = new Token("M", "Monat", "month", "Mois");
		public static final Token QUARTER = new Token("Q", "Quartal", "quarter", "Trimestre", "TR");
		public static final Token TRIMESTER = new Token("T", "Trimester", "Quadrimestre", "QM");
		/**
		 * "S" is also a spelling of Parsers.DEBIT.
		 */
		public static final Token SEMESTER = new Token("S", "Semester", "Semestre");
		public static final Token YEAR = new Token("J", "Jahr", "Y", "year", "Ans", "A");
		public static final Token FINANCIAL_QUARTER = new Token("Wirtschaftsquartal", "WQ", "fiscal quarter", "fq", "Trimestre comptable", "TC", "financial quarter");
		public static final Token FINANCIAL_TRIMESTER = new Token("Wirtschaftstrimester", "WT", "fiscal trimester", "ft", "Quadrimestre comptable", "QC", "financial trimester");
		public static final Token FINANCIAL_SEMESTER = new Token("Wirtschaftssemester", "WS", "fiscal semester", "fs", "Semestre comptable", "SC", "financial semester");
		public static final Token FINANCIAL_YEAR = new Token("Wirtschaftsjahr", "WJ", "fy", "Fiscal Year", "Exercice comptable", "EC", "financial year");
		/**
		 * Built from all nine calendar and fiscal periodicity tokens above, but not from
		 * PERIOD_RANGE or PERIODICITY.
		 */
		public static final Token PERIODICITIES = new Token(
				MONTH, QUARTER, TRIMESTER,
				SEMESTER, YEAR, 
				FINANCIAL_QUARTER, FINANCIAL_TRIMESTER, 
				FINANCIAL_SEMESTER, FINANCIAL_YEAR
		);
	}
	
	public static class Functions {
		
		public static final Token VALUE 	= new Token("Wert", "value", "Valeur");
		public static final Token CURRENCY 	= new Token("Währung", "currency", "Devise");
		public static final Token RATE 		= new Token("Kurs", "rate", "Taux");
		public static final Token ATTRIBUTE	= new Token("Attribut", "attribute");
		public static final Token DOCUMENT	= new Token("Dokument", "document");
		public static final Token COMMENT	= new Token("Kommentar", "comment", "Commentaire");
	}
	
	/**
	 * ExcelReporting.COMMANDS is built from all four of these tokens.
	 */
	public static class Commands {
		
		public static final Token FILLROWS = new Token("Fülle Zeilen", "fill rows", "Remplir lignes");
		public static final Token FILLCOLUMNS = new Token("Fülle Spalten", "fill columns", "Remplir colonnes");
		public static final Token ROW = new Token("Zeile", "row", "Ligne");
		public static final Token COLUMN = new Token("Spalte", "column", "Colonne");

	}
	
	public static class ImportTypes {

		public static final Token IMPORT_TYPE	= new Token("Importart", "import type", "Type d’importation");

		/**
		 * VERKEHRSZAHLEN and SUSA_SALDO are the same objects as ValueGetTypes.DIFF and END, so an
		 * import type and a value get type compare equal by reference.
		 */
		public static final Token VERKEHRSZAHLEN = ValueGetTypes.DIFF;
		public static final Token SUSA_SALDO = ValueGetTypes.END;
		/**
		 * "table" is also a spelling of FunctionParameters.EXCHGANGE_TABLE.
		 */
		public static final Token ANALYSIS = new Token("Spiegel", "analysis", "schedule", "table", "mirror");
		/**
		 * This is the SarahTokens instance, and Parsers.AUTO_BOOKING holds the same one.
		 */
		public static final Token AUTO_BOOKING = SarahTokens.AUTO_BOOKING;
	}

	/**
	 * Each upper-case placeholder has a lower-case twin declared as a separate token (D and d, MM
	 * and mm, and so on), so the letter case after "%" selects a different token. The day and year
	 * placeholders also accept German letters: T for day and J for year, as in "%JJJJ" beside
	 * "%YYYY".
	 */
	public static class FormatPlaceholders {

		public static final Token SHORT = new Token("%kurz", "%short");
		public static final Token LONG = new Token("%lang", "%long");
		public static final Token D = new Token(false, "%T", "%D");
		public static final Token DD = new Token(false, "%TT", "%DD");
		public static final Token M = new Token(false, "%M");
		public static final Token MM = new Token(false, "%MM");
		public static final Token MMM = new Token(false, "%MMM");
		public static final Token MMMM = new Token(false, "%MMMM");
		public static final Token Q = new Token(false, "%Q");
		public static final Token QQ = new Token(false, "%QQ");
		public static final Token YY = new Token(false, "%JJ", "%YY");
		public static final Token YYYY = new Token(false, "%JJJJ", "%YYYY");
		public static final Token d = new Token(false, "%t", "%d");
		public static final Token dd = new Token(false, "%tt", "%dd");
		public static final Token m = new Token(false, "%m");
		public static final Token mm = new Token(false, "%mm");
		public static final Token mmm = new Token(false, "%mmm");
		public static final Token mmmm = new Token(false, "%mmmm");
		public static final Token q = new Token(false, "%q");
		public static final Token qq = new Token(false, "%qq");
		public static final Token yy = new Token(false, "%jj", "%yy");
		public static final Token yyyy = new Token(false, "%jjjj", "%yyyy");
	}

	/**
	 * NAME repeats the spellings of Parsers.NAME exactly but is a distinct instance. "period" is
	 * also a spelling of Time.PERIOD_RANGE.
	 */
	public static class FunctionParameters {

		public static final Token NO_ERROR = new Token("Kein Fehler", "noerror", "no error", "Pas d’erreur");
		public static final Token AVERAGE_EXCHANGE_RATE_EN_DE = new Token("Durchschnittskurs", "average exchange rate", "Cours moyen");
		public static final Token CLOSING_EXCHANGE_RATE_EN_DE = new Token("Stichtagskurs", "closing exchange rate", "Taux à la date de clôture de l'exercice");
		public static final Token YEAR_TO_DATE_EXCHANGE_RATE_EN_DE = new Token("YTD-Kurs", "YTD exchange rate", "Cours annuel cumulé jusqu'à ce jour");
		public static final Token CONSOLIDATION_CURRENCY = new Token("Standardwährung", "default currency", "Devise standard");
		public static final Token PERIOD = new Token("Periode", "period");
		public static final Token LEVEL = new Token("Ebene", "level", "Niveau");
		public static final Token NO_ZERO_VALUES = new Token("Keine Nullwerte", "no zero values", "pas de valeurs nulles");
		public static final Token NAME = new Token("Name", "name", "Nom");
		public static final Token OID = new Token("OID");
		public static final Token YEAR_TO_DATE = new Token("YTD", "ACJ");
		public static final Token EXCHGANGE_TABLE = new Token("Tabelle", "table", "Tableau");
		public static final Token MNEMONIC = new Token("Kürzel", "Abbreviation", "Raccourci");
	}


	/**
	 * Reading fields of the other holder classes here initialises those classes first, so every
	 * token passed to these constructors is already set.
	 */
	public static class ExcelReporting {

		public static final Token COMMANDS = new Token(
				Commands.FILLROWS, Commands.FILLCOLUMNS, Commands.ROW, Commands.COLUMN
		);

		/**
		 * Ten tokens: six dimensions plus PERIOD_RANGE, MONTH, QUARTER and YEAR.
		 */
		public static final Token PLACEHOLDERS = new Token(
				Dimensions.TIME_LEVEL,
				Dimensions.VALUATION_LEVEL,
				Dimensions.ORGANISATION_ELEMENT,
				Dimensions.TRANSACTION_CURRENCY,
				Dimensions.DISPLAY_CURRENCY,
				Dimensions.LEGALENTITYPARTNER,
				Time.PERIOD_RANGE,
				Time.MONTH,
				Time.QUARTER,
				Time.YEAR
		);

		/**
		 * Seventeen tokens: every PLACEHOLDERS entry, plus VALUEHOLDER, TRANSACTION_TYPE, four
		 * function parameters and WorkSpaces.STATISTIC.
		 */
		public static final Token VARIABLES = new Token(
				Dimensions.TIME_LEVEL,
				Dimensions.VALUATION_LEVEL,
				Dimensions.VALUEHOLDER,
				Dimensions.ORGANISATION_ELEMENT,
				Dimensions.TRANSACTION_TYPE,
				Dimensions.LEGALENTITYPARTNER,
				Dimensions.TRANSACTION_CURRENCY,
				Dimensions.DISPLAY_CURRENCY,
				FunctionParameters.PERIOD,
				FunctionParameters.EXCHGANGE_TABLE,
				FunctionParameters.LEVEL,
				FunctionParameters.MNEMONIC,
				Time.MONTH,
				Time.QUARTER,
				Time.YEAR,
				Time.PERIOD_RANGE,

				WorkSpaces.STATISTIC
		);

		/**
		 * Eight tokens: the combined WORKSPACES token and seven function parameters.
		 * CONSOLIDATION_CURRENCY, PERIOD, LEVEL, YEAR_TO_DATE, EXCHGANGE_TABLE and MNEMONIC are
		 * left out.
		 */
		public static final Token CONSTANTS = new Token(
				WorkSpaces.WORKSPACES,
				FunctionParameters.YEAR_TO_DATE_EXCHANGE_RATE_EN_DE,
				FunctionParameters.CLOSING_EXCHANGE_RATE_EN_DE,
				FunctionParameters.AVERAGE_EXCHANGE_RATE_EN_DE,
				FunctionParameters.NO_ERROR,
				FunctionParameters.NO_ZERO_VALUES,
				FunctionParameters.NAME,
				FunctionParameters.OID
		);
	}
	
	public static class AttributeFunctions {
		
		public static final Token DELETE = new Token("delete");
	}
	
	/**
	 * SUMMA_IMPORT, BOOKING and AUTO_BOOKING are the SarahTokens instances themselves, not new
	 * tokens.
	 */
	public static class Parsers {
		
		public static final Token SUMMA_IMPORT = SarahTokens.SUMMA_IMPORT;

		public static final Token BOOKING_DAY = new Token("Buchungsdatum", "posting date", "Date d'écriture");
		public static final Token COLUMN_DEFINITION = new Token("Spaltendefinition", "column definition", "Définition de colonne");
		public static final Token FACTOR = new Token("Faktor", "factor", "Facteur");
		public static final Token ACCOUNT_NUMBER = new Token("Nummer", "number", "Nombre");
		public static final Token NAME = new Token("Name", "name", "Nom");
		public static final Token VALUE = new Token("Wert", "value", "Valeur");
		public static final Token DESCRIPTION = new Token("Beschreibung", "description", "Description");
		/**
		 * "description" is also a spelling of DESCRIPTION.
		 */
		public static final Token APPELLATION = new Token("Bezeichnung", "designation", "Désignation", "description");
		public static final Token TEXT = new Token("Text", "text", "Texte");
		public static final Token BOOKING = SarahTokens.BOOKING;
		public static final Token AUTO_BOOKING = SarahTokens.AUTO_BOOKING;
		public static final Token AUTO_STORNO = new Token("Auto-Storno", "automatic cancellation", "Annulation automatique");
		public static final Token NEXT_COMPANY = new Token("Neu", "new", "Nouveau");
		public static final Token PREFIX = new Token("Präfix", "Prefix", "prefix", "Préfixe");
		public static final Token POSTFIX = new Token("Suffix", "Suffixe");
		/**
		 * DEBIT uses S and D as abbreviations, while CREDIT uses H and C.
		 */
		public static final Token DEBIT = new Token("Soll", "S", "debit", "D", "Débit");
		public static final Token CREDIT = new Token("Haben", "H", "credit", "C", "Crédit");
		public static final Token ACCOUNT_TYPE = new Token("Kontotyp", "account type", "Type de compte");
	}
}
