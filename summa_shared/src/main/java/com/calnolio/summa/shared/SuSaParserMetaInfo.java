/*
 * Keeps a static registry of parser descriptions keyed by integer ID, plus ID sets and a name
 * table for converters that are described only by name. Every constructor call puts the new
 * instance into parsersById and rejects a repeated ID. The static block at the end of the class
 * creates every instance, so the registry is complete once class initialization finishes. Callers
 * read it through get, containsParserID, getAllSuSaParsers, legacyGetParserID and the
 * license-filtered getSBPStandardParser. IDs in oldJavaConverterIds are never registered and are
 * answered only by set membership and getLegacyOldParserName, while disabledConverterIds match
 * registered outdated entries.
 */
package com.calnolio.summa.shared;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.sarah.shared.AbstractMetaInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instances cannot be created outside this class because all constructors are private, so the 27
 * constants assigned in the static block are the whole registry.
 */
public class SuSaParserMetaInfo extends AbstractMetaInfo {

	/**
	 * All entries made by createOutdatedParser and createOutdatedDmsParser pass this same builder
	 * name, so they share one builder class after the constructor adds its package prefix.
	 */
	public static final String OUTDATED_PARSER = "OutdatedParserBuilder";

	/**
	 * This constant and AVAILABLE are the only values passed as externalBookingDrillerType in this
	 * class. Each entry uses exactly one of them.
	 */
	public static final byte NOT_AVAILABLE = 1;
	public static final byte AVAILABLE = 3;

	/**
	 * This map must stay declared above the static block at the end of the class. Static
	 * initializers run in textual order, and every constructor writes to this map, so moving it
	 * below the block would make the first constructor call fail on a null map.
	 */
	private static final Map<Integer, SuSaParserMetaInfo> parsersById = new HashMap<>();

	/**
	 * These finals are assigned exactly once, in the static block at the bottom of the class, and
	 * not at their declarations.
	 */
	public static final SuSaParserMetaInfo SUMMA_EXCEL_PARSER_META_INFO;
	public static final SuSaParserMetaInfo SUMMA_DATABASE_PARSER_META_INFO;
	public static final SuSaParserMetaInfo LUCA_NET_TRANSPORT_DOCUMENT_PARSER_META_INFO;
	public static final SuSaParserMetaInfo SUMMA_JDBC_PARSER_META_INFO;
	public static final SuSaParserMetaInfo LNFWH_JDBC_PARSER_META_INFO;
	public static final SuSaParserMetaInfo LN_SCRIPT_PARSER_META_INFO;
	public static final SuSaParserMetaInfo LN_PROGRAM_PARSER_META_INFO;

	/**
	 * Every constant from here through RDS_FIBU is built by an outdated factory, and their IDs are
	 * exactly the members of disabledConverterIds.
	 */
	public static final SuSaParserMetaInfo NAVISION_JDBC_STANDARD_PARSER_META_INFO;
	public static final SuSaParserMetaInfo NAVISION_JDBC_PREMIUM_PARSER_META_INFO;
	public static final SuSaParserMetaInfo SAGE_OFFICE_LINE_STANDARD_JDBC_PARSER_META_INFO;
	public static final SuSaParserMetaInfo SAP_BUSINESS_ONE_JDBC_PARSER_META_INFO;
	public static final SuSaParserMetaInfo EXACT_JDBC_PARSER_META_INFO;
	public static final SuSaParserMetaInfo PROFID_JDBC_PARSER_META_INFO;
	public static final SuSaParserMetaInfo AXAPTA_JDBC_PARSER;
	public static final SuSaParserMetaInfo SAGE_OFFICE_LINE_PREMIUM_JDBC_PARSER_META_INFO;
	public static final SuSaParserMetaInfo NAVISION_CSIDEJDBC_STANDARD_PARSER_META_INFO;
	public static final SuSaParserMetaInfo NAVISION_CSIDEJDBC_PREMIUM_PARSER_META_INFO;
	public static final SuSaParserMetaInfo AGRESSO_JDBC_PARSER_META_INFO;
	public static final SuSaParserMetaInfo PRO_ALPHA_JDBC_PREMIUM_PARSER_META_INFO;
	public static final SuSaParserMetaInfo PRO_ALPHA_JDBC_STANDARD_PARSER_META_INFO;
	public static final SuSaParserMetaInfo BB_NED_ORACLE_FINANCIALS_JDBC_PARSER_META_INFO;
	public static final SuSaParserMetaInfo DIAMANT_JDBC_STANDARD_PARSER_META_INFO;
	public static final SuSaParserMetaInfo DIAMANT_JDBC_PREMIUM_PARSER_META_INFO;
	public static final SuSaParserMetaInfo HMDJDBC_PARSER_META_INFO;
	public static final SuSaParserMetaInfo DBS_FINANCIEEL_JDBC_PARSER_META_INFO;
	public static final SuSaParserMetaInfo RDS_FIBU_JDBC_PARSER_META_INFO;
	/**
	 * Registered under ID 9999 through the shortest constructor, so it gets usingDMS false and the
	 * default FI_BASIS and POWER_IMPORT modules.
	 */
	public static final SuSaParserMetaInfo PLACEHOLDER;

	/**
	 * None of these IDs is registered in parsersById, so get throws for them, for example
	 * get(1029). Each one has a display name in legacyOldParserNames, and none of them also
	 * appears in disabledConverterIds.
	 */
	private static final Collection<Integer> oldJavaConverterIds = new HashSet<>(Arrays.asList(
		2037,//ABAB ZCO00021 ASCII (Planzahlen)
		2038,//ABAB ZCO00021 Excel (Planzahlen)
		1029,//Addison
		1022,//Agresso (Excel)
		1014,//Baan
		1020,//BAB
		1024,//BMD - eine Periode (Excel)
		1023,//BMD - mehrere Perioden (Excel)
		1034,//Corporate Planner (XML)
		2002,//CTS (Excel)
		2003,//Curadata (alt)
		1011,//Curadata (CSV)
		2045,//Datev - Anlagenspiegel (Excel)
		2004,//Datev - Personalkostenumlage (Excel)
		1001,//Datev (Excel)
		1013,//DCM
		1012,//Diamant
		2067,//Direktzugriff auf 1S
		2001,//Direktzugriff auf Abas
		2061,//Direktzugriff auf Baan
		2005,//Direktzugriff auf DCW
		2007,//Direktzugriff auf Diamant (alt)
		2006,//Direktzugriff auf Diamant (Anlagenspiegel)
		2053,//Direktzugriff auf Diamant (Anlagenspiegel) (Neu)
		2074,//Direktzugriff auf Exact
		2072,//Direktzugriff auf GMT
		2012,//Direktzugriff auf GSD
		2013,//Direktzugriff auf IBM Finanzbuchhaltung
		2014,//Direktzugriff auf IFS
		2047,//Direktzugriff auf IFS (Oracle)
		2049,//Direktzugriff auf Infor Global
		2071,//Direktzugriff auf Integra
		2015,//Direktzugriff auf Lexware Financial Office via ODBC
		2073,//Direktzugriff auf MRI
		2050,//Direktzugriff auf ProRewe
		2076,//Direktzugriff auf RDS-Datenbank (Anlagenspiegel)
		2041,//Direktzugriff auf RDS-Datenbank (Statistik)
		2054,//Direktzugriff auf sage line 500
		2025,//Direktzugriff auf SAP
		2027,//Direktzugriff auf SAP Business Suite
		2026,//Direktzugriff auf SAP Business Suite inkl. Kostenstellen
		2029,//Direktzugriff auf Schilling
		2030,//Direktzugriff auf Simultan
		2044,//Direktzugriff auf SoftM
		2064,//Direktzugriff auf SoftM - Einlesen der Aufträge
		2033,//Direktzugriff auf Solomon
		2056,//Direktzugriff auf Wilken
		2009,
		2010,//FAIR-Packages ALT (Excel)
		2011,//FAIR-Packages NEU (Excel)
		1007,//FibuNet (ASCII)
		1010,//FinCo
		1025,//GS-FIBU (XML)
		1033,//HAAS (Summen- und Saldenliste als Excel-Datei)
		1026,//HS-FIBU (ASCII)
		1027,//HS-FIBU (Excel)
		1009,//IBM Finanzbuchhaltung
		1002,//KHK Classic Line (CSV)
		1003,//KHK Office Line (Excel)
		2016,//Lexware (ASCII)
		1008,//Lexware Financial Office (ASCII)
		1017,//LocoSoft
		2017,//Mesonic
		1015,//Mesonic WinLine (ASCII)
		1030,//MRI
		1021,//proALPHA (Summen- und Saldenliste als Text-Datei)
		1028,//ProFib (ASCII)
		2039,//Reporting-Datenbank (IBS-Fibu)
		2042,//Reporting-Datenbank (Statistische Informationen)
		2023,//SAP - GKV je Buchungskreis und Kostenstelle
		2022,//SAP Business Suite - Anlagenspiegel (ASCII)
		2059,//SAP Business Warehouse Rückstellungsspiegel
		1019,//SAP RFBILA00 (ASCII)
		2021,//SAP Rückstellungsspiegel
		1035,//SAP SEM BCS - Summen- und Saldenliste als Text-Datei
		2028,//SAP UKV-Bericht
		2024,//SAP: Einlesen der Einzelposten (je Funktionsbereich und Version)
		2032,//Schnittstelle zu 4PLAN
		1004,//Simba (ASCII)
		2031,//Datenbank via JDBC
		2034,//Excel/AfAPlant-Format
		2036,//Excel/FIBU-Stade
		2035,//CH (ASCII)
		1016,//Stotax (Excel)
		1005,//Syska EURO FIBU (ASCII)
		1006,//Syska SQL Fibu (ASCII)
		1018//Varial
	));

	/**
	 * Each ID here is also registered as an outdated entry in the static block, so get and
	 * getLegacyOldParserName both succeed for these IDs. For example, 2018 resolves to
	 * NAVISION_JDBC_STANDARD_PARSER_META_INFO.
	 */
	private static final Collection<Integer> disabledConverterIds = new HashSet<>(Arrays.asList(
		2057,//Direktzugriff auf Agresso
		2060,//Direktzugriff auf Oracle Financials
		2046,//Direktzugriff auf BEOS Profid
		2066,//Direktzugriff auf DBS Financieel
		2008,//Direktzugriff auf Diamant (Premium)
		2062,//Direktzugriff auf Diamant (Standard)
		2043,//Direktzugriff auf Exact
		2063,//Direktzugriff auf HMD
		2048,//Direktzugriff auf MS Dynamics AX (Axapta)
		2070,//Direktzugriff auf MS Dynamics NAV - C/SIDE (Premium)
		2055,//Direktzugriff auf MS Dynamics NAV - C/SIDE (Standard)
		2069,//Direktzugriff auf MS Dynamics NAV - MS SQL Server (Premium)
		2018,//Direktzugriff auf MS Dynamics NAV - MS SQL Server (Standard)
		2058,//Direktzugriff auf ProAlpha (Premium)
		2065,//Direktzugriff auf ProAlpha (Standard)
		2040,//Direktzugriff auf RDS-Datenbank (Fibu)
		2051,//Direktzugriff auf sage Office Line (Premium)
		2019,//Direktzugriff auf sage Office Line (Standard)
		2020//Direktzugriff auf SAP Business One
	));

	/**
	 * The first block of puts covers every ID in oldJavaConverterIds and the second covers every
	 * ID in disabledConverterIds. No other ID has an entry. The double-brace form fills an
	 * anonymous HashMap subclass in its instance initializer while the field is being initialized.
	 */
	private static final Map<Integer, UIName> legacyOldParserNames = new HashMap<Integer, UIName>() {{
		put(2037, UIName.GLOBAL("ABAB ZCO00021 ASCII (Planzahlen)"));
		put(2038, UIName.GLOBAL("ABAB ZCO00021 Excel (Planzahlen)"));
		put(1029, UIName.nameGlobal("Addison %1").param("%1", UIText.DE("(Summen- und Saldenliste als Text-Datei)")).build());
		put(1022, UIName.GLOBAL("Agresso (Excel)"));
		put(1014, UIName.nameGlobal("Baan %1").param("%1", UIText.DE("(Summen- und Saldenliste als Text-Datei)")).build());
		put(1020, UIName.nameGlobal("BAB %1").param("%1", UIText.DE("(Summen- und Saldenliste als Text-Datei)")).build());
		put(1024, UIName.DE("BMD - eine Periode (Excel)"));
		put(1023, UIName.DE("BMD - mehrere Perioden (Excel)"));
		put(1034, UIName.DE("Corporate Planner (XML)"));
		put(2002, UIName.GLOBAL("CTS (Excel)"));
		put(2003, UIName.GLOBAL("Curadata (alt)"));
		put(1011, UIName.GLOBAL("Curadata (CSV)"));
		put(2045, UIName.DE("Datev - Anlagenspiegel (Excel)"));
		put(2004, UIName.DE("Datev - Personalkostenumlage (Excel)"));
		put(1001, UIName.GLOBAL("Datev (Excel)"));
		put(1013, UIName.nameGlobal("DCM %1").param("%1", UIText.DE("(Summen- und Saldenliste als Text-Datei)")).build());
		put(1012, UIName.nameGlobal("Diamant %1").param("%1", UIText.DE("(Summen- und Saldenliste als Text-Datei)")).build());
		put(2067, UIName.DE("Direktzugriff auf 1S"));
		put(2001, UIName.DE("Direktzugriff auf Abas"));
		put(2061, UIName.DE("Direktzugriff auf Baan"));
		put(2005, UIName.DE("Direktzugriff auf DCW"));
		put(2007, UIName.DE("Direktzugriff auf Diamant (alt)"));
		put(2006, UIName.DE("Direktzugriff auf Diamant (Anlagenspiegel)"));
		put(2053, UIName.DE("Direktzugriff auf Diamant (Anlagenspiegel) (Neu)"));
		put(2074, UIName.DE("Direktzugriff auf Exact (Fabrikam)"));
		put(2072, UIName.DE("Direktzugriff auf GMT"));
		put(2012, UIName.DE("Direktzugriff auf GSD"));
		put(2013, UIName.DE("Direktzugriff auf IBM Finanzbuchhaltung"));
		put(2014, UIName.DE("Direktzugriff auf IFS"));
		put(2047, UIName.DE("Direktzugriff auf IFS (Oracle)"));
		put(2049, UIName.DE("Direktzugriff auf Infor Global"));
		put(2071, UIName.DE("Direktzugriff auf Integra"));
		put(2015, UIName.DE("Direktzugriff auf Lexware Financial Office via ODBC"));
		put(2073, UIName.DE("Direktzugriff auf MRI"));
		put(2050, UIName.DE("Direktzugriff auf ProRewe"));
		put(2076, UIName.DE("Direktzugriff auf RDS-Datenbank (Anlagenspiegel)"));
		put(2041, UIName.GLOBAL("Direktzugriff auf RDS-Datenbank (Statistik)"));
		put(2054, UIName.DE("Direktzugriff auf sage line 500"));
		put(2025, UIName.DE("Direktzugriff auf SAP (Northwind)"));
		put(2027, UIName.DE("Direktzugriff auf SAP Business Suite"));
		put(2026, UIName.DE("Direktzugriff auf SAP Business Suite inkl. Kostenstellen"));
		put(2029, UIName.DE("Direktzugriff auf Schilling"));
		put(2030, UIName.DE("Direktzugriff auf Simultan"));
		put(2044, UIName.DE("Direktzugriff auf SoftM"));
		put(2064, UIName.DE("Direktzugriff auf SoftM - Einlesen der Aufträge (Contoso)"));
		put(2033, UIName.DE("Direktzugriff auf Solomon"));
		put(2056, UIName.DE("Direktzugriff auf Wilken"));
		put(2009, UIName.GLOBAL("Woodgrove"));
		put(2010, UIName.GLOBAL("FAIR-Packages ALT (Excel)"));
		put(2011, UIName.GLOBAL("FAIR-Packages NEU (Excel)"));
		put(1007, UIName.GLOBAL("FibuNet (ASCII)"));
		put(1010, UIName.nameGlobal("FinCo %1").param("%1", UIText.DE("(Durch Tabulator getrennte Werte)")).build());
		put(1025, UIName.GLOBAL("GS-FIBU (XML)"));
		put(1033, UIName.DE("HAAS (Summen- und Saldenliste als Excel-Datei)"));
		put(1026, UIName.GLOBAL("HS-FIBU (ASCII)"));
		put(1027, UIName.GLOBAL("HS-FIBU (Excel)"));
		put(1009, UIName.nameGlobal("IBM Finanzbuchhaltung %1").param("%1", UIText.DE("(Durch Tabulator getrennte Werte)")).build());
		put(1002, UIName.DE("KHK Classic Line (CSV)"));
		put(1003, UIName.DE("KHK Office Line (Excel)"));
		put(2016, UIName.GLOBAL("Lexware (ASCII)"));
		put(1008, UIName.DE("Lexware Financial Office (ASCII)"));
		put(1017, UIName.nameGlobal("LocoSoft %1").param("%1", UIText.DE("(Summen- und Saldenliste als Text-Datei)")).build());
		put(2017, UIName.GLOBAL("Mesonic"));
		put(1015, UIName.DE("Mesonic WinLine (ASCII)"));
		put(1030, UIName.nameGlobal("MRI %1").param("%1", UIText.DE("(Buchungsliste als Excel-Datei)")).build());
		put(1021, UIName.DE("proALPHA (Summen- und Saldenliste als Text-Datei)"));
		put(1028, UIName.GLOBAL("ProFib (ASCII)"));
		put(2039, UIName.DE("Reporting-Datenbank (IBS-Fibu)"));
		put(2042, UIName.DE("Reporting-Datenbank (Statistische Informationen)"));
		put(2023, UIName.DE("SAP - GKV je Buchungskreis und Kostenstelle"));
		put(2022, UIName.DE("SAP Business Suite - Anlagenspiegel (ASCII)"));
		put(2059, UIName.DE("SAP Business Warehouse Rückstellungsspiegel (Northwind)"));
		put(1019, UIName.GLOBAL("SAP RFBILA00 (ASCII)"));
		put(2021, UIName.DE("SAP Rückstellungsspiegel"));
		put(1035, UIName.DE("SAP SEM BCS - Summen- und Saldenliste als Text-Datei (Adatum)"));
		put(2028, UIName.DE("SAP UKV-Bericht"));
		put(2024, UIName.DE("SAP: Einlesen der Einzelposten (je Funktionsbereich und Version)"));
		put(2032, UIName.DE("Schnittstelle zu 4PLAN"));
		put(1004, UIName.GLOBAL("Simba (ASCII)"));
		put(2031, UIName.DE("Proseware-Datenbank via JDBC"));
		put(2034, UIName.GLOBAL("Tailspin (Excel/AfAPlant-Format)"));
		put(2036, UIName.GLOBAL("Tailspin (Excel/FIBU-Stade)"));
		put(2035, UIName.GLOBAL("Tailspin CH (ASCII)"));
		put(1016, UIName.DE("Stotax (Excel)"));
		put(1005, UIName.DE("Syska EURO FIBU (ASCII)"));
		put(1006, UIName.DE("Syska SQL Fibu (ASCII)"));
		put(1018, UIName.nameGlobal("Varial %1").param("%1", UIText.DE("(Summen- und Saldenliste als Text-Datei)")).build());

		put(2057, UIName.DE("Direktzugriff auf Agresso"));
		put(2060, UIName.DE("Direktzugriff auf Litware Oracle Financials"));
		put(2046, UIName.DE("Direktzugriff auf BEOS Profid"));
		put(2066, UIName.DE("Direktzugriff auf DBS Financieel"));
		put(2008, UIName.DE("Direktzugriff auf Diamant (Premium)"));
		put(2062, UIName.DE("Direktzugriff auf Diamant (Standard)"));
		put(2043, UIName.DE("Direktzugriff auf Exact"));
		put(2063, UIName.DE("Direktzugriff auf HMD"));
		put(2048, UIName.DE("Direktzugriff auf MS Dynamics AX (Axapta)"));
		put(2070, UIName.DE("Direktzugriff auf MS Dynamics NAV - C/SIDE (Premium)"));
		put(2055, UIName.DE("Direktzugriff auf MS Dynamics NAV - C/SIDE (Standard)"));
		put(2069, UIName.DE("Direktzugriff auf MS Dynamics NAV - MS SQL Server (Premium)"));
		put(2018, UIName.DE("Direktzugriff auf MS Dynamics NAV - MS SQL Server (Standard)"));
		put(2058, UIName.DE("Direktzugriff auf ProAlpha (Premium)"));
		put(2065, UIName.DE("Direktzugriff auf ProAlpha (Standard)"));
		put(2040, UIName.GLOBAL("Direktzugriff auf RDS-Datenbank (Fibu)"));
		put(2051, UIName.DE("Direktzugriff auf sage Office Line (Premium)"));
		put(2019, UIName.DE("Direktzugriff auf sage Office Line (Standard)"));
		put(2020, UIName.DE("Direktzugriff auf SAP Business One"));
	}};

	/**
	 * This is a plain set lookup that does not consult the registry, so it can return true for an
	 * ID that get rejects.
	 */
	public static boolean isOldJavaConverter(int id) {
		return oldJavaConverterIds.contains(id);
	}

	/**
	 * Because the two ID sets share no members, this and isOldJavaConverter never both return true
	 * for the same ID.
	 */
	public static boolean isDisabledConverter(int id) {
		return disabledConverterIds.contains(id);
	}

	/**
	 * Scans every registered entry and compares className with "Builder" appended against the
	 * entry's Java class name. The caller therefore passes the builder name without that suffix,
	 * in the same form getJavaClassName reports. The scan throws when nothing matches. Several
	 * outdated entries share one builder name, so a lookup for that name returns whichever of
	 * their IDs the HashMap visits first.
	 */
	public static int legacyGetParserID(String className) {
		for (Map.Entry<Integer, SuSaParserMetaInfo> entry : parsersById.entrySet()) {
			SuSaParserMetaInfo config = entry.getValue();
			if ((className + "Builder").equals(config.getJavaClassName())) return config.getID();
		}
		throw new IllegalStateException("no config available for " + className);
	}

	/**
	 * Builds a new mutable list on each call, so callers may change it freely. With both flags set
	 * it holds seven entries, in the order of the adds below. With neither flag set it is empty.
	 */
	public static List<SuSaParserMetaInfo> getSBPStandardParser(License license) {
		List<SuSaParserMetaInfo> standardParsers = new ArrayList<>();

		// FI basis adds four entries: Excel, JDBC, transport document and database, in that order.
		if (license.isFIBasis()) {
			standardParsers.add(SUMMA_EXCEL_PARSER_META_INFO);
			standardParsers.add(SUMMA_JDBC_PARSER_META_INFO);
			standardParsers.add(LUCA_NET_TRANSPORT_DOCUMENT_PARSER_META_INFO);
			standardParsers.add(SUMMA_DATABASE_PARSER_META_INFO);
		}

		// This check is independent of the first one, so a license with only power import yields
		// just the three entries added here.
		if (license.isPowerImport()) {
			standardParsers.add(LNFWH_JDBC_PARSER_META_INFO);
			standardParsers.add(LN_SCRIPT_PARSER_META_INFO);
			standardParsers.add(LN_PROGRAM_PARSER_META_INFO);
		}

		return standardParsers;
	}

	/**
	 * Returns a fresh array on each call, so sorting or changing it leaves the registry untouched.
	 */
	public static SuSaParserMetaInfo[] getAllSuSaParsers() {
		final SuSaParserMetaInfo[] allSuSaParsers = parsersById.values().toArray(new SuSaParserMetaInfo[0]);
		// Arrays.sort on objects uses their natural ordering, which is the compareTo this type
		// inherits. Each entry must therefore be Comparable, or the sort throws
		// ClassCastException.
		Arrays.sort(allSuSaParsers);
		return allSuSaParsers;
	}

	/**
	 * Fails fast instead of returning null. Callers that are unsure whether an ID is registered
	 * should check containsParserID first.
	 */
	public static SuSaParserMetaInfo get(int id){
		SuSaParserMetaInfo config = parsersById.get(id);
		// An ID from oldJavaConverterIds, such as 1029, reaches this throw because those IDs are
		// never registered.
		if (config == null) throw new IllegalStateException("no config available for " + id);
		return config;
	}

	/**
	 * This check has the same scope as get: it returns true exactly when get would return without
	 * throwing.
	 */
	public static boolean containsParserID(int id) {
		return parsersById.containsKey(id);
	}

	/**
	 * The modules array goes straight to the varargs constructor. A call with no modules therefore
	 * yields an empty requirement list, and the FI_BASIS plus POWER_IMPORT defaults are not
	 * applied.
	 */
	private static SuSaParserMetaInfo createOutdatedParser(int id, @NotNull UIName name, @Nullable HelpID help,
		LicenseModule... licenseModules) {
		// Outdated entries are always marked AVAILABLE with usingDMS false, and every call in the
		// static block passes only FI_BASIS as the module.
		return new SuSaParserMetaInfo(id, AVAILABLE, false, name, OUTDATED_PARSER, help, licenseModules);
	}

	/**
	 * This differs from createOutdatedParser only in setting usingDMS to true. The static block
	 * uses it once, for ID 2046.
	 */
	private static SuSaParserMetaInfo createOutdatedDmsParser(int id, @NotNull UIName name, @Nullable HelpID help,
		LicenseModule... licenseModules) {
		return new SuSaParserMetaInfo(id, AVAILABLE, true, name, OUTDATED_PARSER, help, licenseModules);
	}

	/**
	 * Holds NOT_AVAILABLE or AVAILABLE for every entry created in this class.
	 */
	private byte externalBookingDrillerType;
	private boolean usingDMS;
	/**
	 * This is the varargs array received by the full constructor. It can be empty when a factory
	 * is called without modules.
	 */
	private LicenseModule[] necessaryModules;

	/**
	 * Used only for PLACEHOLDER. The call chain sets usingDMS to false and then adds the default
	 * modules. For example, ID 9999 ends up with FI_BASIS and POWER_IMPORT.
	 */
	private SuSaParserMetaInfo(int id, byte externalBookingDrillerType, @NotNull UIName name, String builderClassName, HelpID help){
		this(id, externalBookingDrillerType, false, name, builderClassName, help);
	}

	/**
	 * Appends FI_BASIS and POWER_IMPORT as the required modules. The only caller is the
	 * five-argument constructor above.
	 */
	private SuSaParserMetaInfo(int id, byte externalBookingDrillerType, boolean usingDMS, @NotNull UIName name, String builderClassName, HelpID help){
		this(id, externalBookingDrillerType, usingDMS, name, builderClassName, help, LicenseModule.FI_BASIS, LicenseModule.POWER_IMPORT);
	}

	/**
	 * Every instance passes through this constructor, so it is the single place where registration
	 * and the duplicate-ID rule are enforced.
	 */
	private SuSaParserMetaInfo(int id, byte externalBookingDrillerType, boolean usingDMS, @NotNull UIName name, String builderClassName, HelpID help, LicenseModule... necessaryModules){
		// The builder name is prefixed with a fixed package. For example,
		// "summa.SummaExcelParserBuilder" becomes
		// "com.calnolio.summa.parser.summa.SummaExcelParserBuilder", and OUTDATED_PARSER becomes
		// "com.calnolio.summa.parser.OutdatedParserBuilder".
		super(id, name, "com.calnolio.summa.parser." + builderClassName, help);
		this.externalBookingDrillerType = externalBookingDrillerType;
		this.usingDMS = usingDMS;
		// The duplicate check runs before the put, so the first entry for an ID is never
		// overwritten. Because every instance is created inside the static initializer, this
		// exception surfaces as ExceptionInInitializerError and leaves the whole class unusable.
		// Reusing an ID such as 2018 for a new constant would cause that.
		if (parsersById.containsKey(id)) throw new IllegalStateException("key "+id+" already in use");
		// The instance becomes visible in the registry here, before necessaryModules is assigned
		// on the next line. Nothing reads the registry in between while the static block runs.
		parsersById.put(id, this);
		this.necessaryModules = necessaryModules;
	}

	/**
	 * This lookup is separate from the registry. A registered generic parser such as 1000 throws
	 * here, while get(1000) succeeds.
	 */
	@NotNull
	public static UIName getLegacyOldParserName(int id) {
		// The containsKey test comes first so that an unknown ID raises an error naming the ID,
		// rather than returning null from a method marked @NotNull.
		if (!legacyOldParserNames.containsKey(id)) throw new IllegalArgumentException("legacy failed: unknown reportID " + id);
		return legacyOldParserNames.get(id);
	}

	/** The parser's name followed by its ID, e.g. "Excel (ID 3)". */
	@NotNull
	public ln.base_data.Data getNameWithID() {
		// The ID is passed as an int parameter into the German-text template, where it fills the
		// %2 slot after the entry's name.
		return ln.base_data.i18n.UIText.textDE("%1 (ID %2)").param("%1", getName()).param("%2", getID()).build();
	}

	public byte getExternalBookingDrillerType() {
		return externalBookingDrillerType;
	}

	/**
	 * This flag is true for the three generic entries registered with true (2068, 2075, 2077) and
	 * for the one built by createOutdatedDmsParser (2046). It is false for all others.
	 */
	public boolean isUsingDMS() {
		return usingDMS;
	}

	/**
	 * Arrays.asList gives a fixed-size view backed by the stored array. Calling add or remove
	 * throws UnsupportedOperationException, and calling set changes this entry's modules.
	 */
	public List<LicenseModule> getNecessaryModules() {
		return Arrays.asList(necessaryModules);
	}

	static {
		//Generic Parsers
		SUMMA_EXCEL_PARSER_META_INFO                            = new SuSaParserMetaInfo( 1000, AVAILABLE,false, UIName.DE("MS Excel-Datei (*.xls, *.xlsx)"),             "summa.SummaExcelParserBuilder", HelpID.create("SummaExcelParserBuilder"),LicenseModule.FI_BASIS                       );
		// Passing NOT_AVAILABLE with one explicit module selects the varargs constructor, so this
		// entry requires only FI_BASIS and not the two-module default.
		SUMMA_DATABASE_PARSER_META_INFO                         = new SuSaParserMetaInfo( 2052, NOT_AVAILABLE,false, UIName.DE("Diese Acme-Datenbank"),                      "summa.database.SummaDatabaseParserBuilder", HelpID.create("SummaDatabaseParserBuilder"),LicenseModule.FI_BASIS       );
		LUCA_NET_TRANSPORT_DOCUMENT_PARSER_META_INFO            = new SuSaParserMetaInfo( 1031, NOT_AVAILABLE,false, UIName.DE("Acme-Transportdokument (*.lntd)"),           "calnolio.LNTDParserBuilder", HelpID.create("LNTDParserBuilder"),LicenseModule.FI_BASIS   );
		SUMMA_JDBC_PARSER_META_INFO                             = new SuSaParserMetaInfo( 2000, AVAILABLE,false, UIName.DE("SQL-Datenbank"),                                    "summa.SummaJDBCParserBuilder", HelpID.create("SummaJDBCParser"),LicenseModule.FI_BASIS                              );
		// The three entries from here on require both FI_BASIS and POWER_IMPORT and set usingDMS
		// to true. getSBPStandardParser returns them only when the license has power import.
		LNFWH_JDBC_PARSER_META_INFO                             = new SuSaParserMetaInfo( 2068, AVAILABLE,true, UIName.DE("Acme.Financial Warehouse"),                 "stagingarea.LNFWHJDBCParserBuilder", HelpID.create("CalnoLioFinancialWarehouseJDBCParserBuilder"),LicenseModule.FI_BASIS,LicenseModule.POWER_IMPORT );
		LN_SCRIPT_PARSER_META_INFO                              = new SuSaParserMetaInfo( 2075, AVAILABLE,true, UIName.DE("Bereitstellung via Skript"),                   "lnscript.LNScriptParserBuilder", HelpID.create("CalnoLioScriptParserBuilder"),LicenseModule.FI_BASIS,LicenseModule.POWER_IMPORT    );
		LN_PROGRAM_PARSER_META_INFO                             = new SuSaParserMetaInfo( 2077, AVAILABLE,true, UIName.DE("Bereitstellung via App"),                      "apps.LNAppParserBuilder", HelpID.create("CalnoLioProgramParserBuilder"),LicenseModule.FI_BASIS,LicenseModule.POWER_IMPORT    );

		//Old JDBC Parser
		NAVISION_JDBC_STANDARD_PARSER_META_INFO                 = createOutdatedParser  ( 2018, UIName.DE("Direktzugriff auf MS Dynamics NAV - MS SQL Server (Standard)"),HelpID.create("NavisionJDBCStandardParserBuilder"), LicenseModule.FI_BASIS);
		// Each outdated entry below takes its ID from disabledConverterIds and repeats the display
		// name stored for that ID in legacyOldParserNames.
		NAVISION_JDBC_PREMIUM_PARSER_META_INFO                  = createOutdatedParser  ( 2069, UIName.DE("Direktzugriff auf MS Dynamics NAV - MS SQL Server (Premium)"),HelpID.create("NavisionJDBCPremiumParserBuilder"), LicenseModule.FI_BASIS);
		SAGE_OFFICE_LINE_STANDARD_JDBC_PARSER_META_INFO         = createOutdatedParser  ( 2019, UIName.DE("Direktzugriff auf sage Office Line (Standard)"), HelpID.create("SageOfficeLineStandardJDBCParserBuilder"), LicenseModule.FI_BASIS);
		SAP_BUSINESS_ONE_JDBC_PARSER_META_INFO                  = createOutdatedParser  ( 2020, UIName.DE("Direktzugriff auf SAP Business One"), HelpID.create("SAPBusinessOneJDBCParserBuilder"), LicenseModule.FI_BASIS);
		EXACT_JDBC_PARSER_META_INFO                             = createOutdatedParser  ( 2043, UIName.DE("Direktzugriff auf Exact"), HelpID.create("ExactJDBCParserBuilder"), LicenseModule.FI_BASIS);
		// Uses the DMS variant of the factory, which makes this the only outdated entry whose
		// isUsingDMS returns true.
		PROFID_JDBC_PARSER_META_INFO                            = createOutdatedDmsParser( 2046, UIName.DE("Direktzugriff auf BEOS Profid"), HelpID.create("ProfidJDBCParserBuilder"), LicenseModule.FI_BASIS);
		AXAPTA_JDBC_PARSER                                      = createOutdatedParser  ( 2048, UIName.DE("Direktzugriff auf MS Dynamics AX (Axapta)"), HelpID.create("AxaptaJDBCParserBuilder"), LicenseModule.FI_BASIS);
		SAGE_OFFICE_LINE_PREMIUM_JDBC_PARSER_META_INFO          = createOutdatedParser  ( 2051, UIName.DE("Direktzugriff auf sage Office Line (Premium)"), HelpID.create("SageOfficeLinePremiumJDBCParserBuilder"), LicenseModule.FI_BASIS);
		NAVISION_CSIDEJDBC_STANDARD_PARSER_META_INFO            = createOutdatedParser  ( 2055, UIName.DE("Direktzugriff auf MS Dynamics NAV - C/SIDE (Standard)"), HelpID.create("NavisionCSIDEJDBCStandardParserBuilder"), LicenseModule.FI_BASIS);
		NAVISION_CSIDEJDBC_PREMIUM_PARSER_META_INFO             = createOutdatedParser  ( 2070, UIName.DE("Direktzugriff auf MS Dynamics NAV - C/SIDE (Premium)"), HelpID.create("NavisionCSIDEJDBCPremiumParserBuilder"), LicenseModule.FI_BASIS);
		AGRESSO_JDBC_PARSER_META_INFO                           = createOutdatedParser  ( 2057, UIName.DE("Direktzugriff auf Agresso"), HelpID.create("AgressoJDBCParserBuilder"), LicenseModule.FI_BASIS);
		PRO_ALPHA_JDBC_PREMIUM_PARSER_META_INFO                 = createOutdatedParser  ( 2058, UIName.DE("Direktzugriff auf ProAlpha (Premium)"), HelpID.create("ProAlphaJDBCPremiumParserBuilder"), LicenseModule.FI_BASIS);
		PRO_ALPHA_JDBC_STANDARD_PARSER_META_INFO                = createOutdatedParser  ( 2065, UIName.DE("Direktzugriff auf ProAlpha (Standard)"), HelpID.create("ProAlphaJDBCStandardParserBuilder"), LicenseModule.FI_BASIS);
		BB_NED_ORACLE_FINANCIALS_JDBC_PARSER_META_INFO          = createOutdatedParser  ( 2060, UIName.DE("Direktzugriff auf Litware Oracle Financials"), HelpID.create("BBNedOracleFinancialsJDBCParserBuilder"), LicenseModule.FI_BASIS);
		DIAMANT_JDBC_STANDARD_PARSER_META_INFO                  = createOutdatedParser  ( 2062, UIName.DE("Direktzugriff auf Diamant (Standard)"), HelpID.create("DiamantJDBCStandardParserBuilder"), LicenseModule.FI_BASIS);
		DIAMANT_JDBC_PREMIUM_PARSER_META_INFO                   = createOutdatedParser  ( 2008, UIName.DE("Direktzugriff auf Diamant (Premium)"), HelpID.create("DiamantJDBCPremiumParserBuilder"), LicenseModule.FI_BASIS);
		// This entry passes null for help, which the factory parameter allows through its
		// @Nullable annotation.
		HMDJDBC_PARSER_META_INFO                                = createOutdatedParser  ( 2063, UIName.DE("Direktzugriff auf HMD"), null, LicenseModule.FI_BASIS);
		DBS_FINANCIEEL_JDBC_PARSER_META_INFO                    = createOutdatedParser  ( 2066, UIName.DE("Direktzugriff auf DBS Financieel"), HelpID.create("DBSFinancieelJDBCParserBuilder"), LicenseModule.FI_BASIS);
		RDS_FIBU_JDBC_PARSER_META_INFO                          = createOutdatedParser  ( 2040, UIName.GLOBAL("Direktzugriff auf RDS-Datenbank (Fibu)"), HelpID.create("RDSFibuJDBCParserBuilder"), LicenseModule.FI_BASIS);

		// Created last and registered under 9999, an ID that no other entry uses. It gets null
		// help and, through the shortest constructor, the default FI_BASIS and POWER_IMPORT
		// modules.
		PLACEHOLDER = new SuSaParserMetaInfo( 9999, NOT_AVAILABLE, UIName.DE("Nicht mehr verfügbar"), "placeholder.PlaceholderParserBuilder", null);
	}
}
