/*
 * Registers every external booking drilldown under a numeric ID when the class is initialised.
 * Each constant's constructor adds itself to a static map and refuses a reused ID, so the registry
 * is complete as soon as the class is loaded. get, containsDrilldownID and
 * getAllExternalDrilldowns all read that map. Each entry names its handler class relative to the
 * parser package and may restrict the parsers it works with, which isSuitableFor checks.
 * Script-based drilling bypasses the registry and picks one of two fixed handler classes by the
 * script view's delegate class.
 */
package com.calnolio.summa.shared;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.license.License;
import com.calnolio.sarah.shared.AbstractMetaInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIName;
import ln.base_util.ArrayUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/** a place to register external drilldown classes */
public class ExternalDrilldownMetaInfo extends AbstractMetaInfo {

	/**
	 * Full class names used as they stand, unlike the registered handlers, whose names get the
	 * parser-package prefix in the constructor.
	 */
	private static final String LNSCRIPT_DRILLDOWN_CLASS_NAME = "com.calnolio.summa.parser.lnscript.drilldown.LNScriptExternalBookingDriller";
	private static final String LNPROGRAM_DRILLDOWN_CLASS_NAME = "com.calnolio.summa.parser.apps.drilldown.LNProgramExternalBookingDriller";

	/** all external drilldowns go here */
	private static Map<Integer, ExternalDrilldownMetaInfo> registry = new HashMap<>();
	/**
	 * These constants rely on the registry above being initialised first, because static fields
	 * initialise in declaration order; with the map declared below them, it would still be null
	 * when the first constructor registers. Each new entry needs an unused ID, or class
	 * initialisation fails with the duplicate-key exception.
	 */
	public  static final ExternalDrilldownMetaInfo SummaExcelParserMetaInfo_DrillDownMetaInfo 	 = new ExternalDrilldownMetaInfo(5000, UIName.DE("Drilldown f\u00fcr Direktzugriff auf MS Excel (Demo)"), "summa.SummaExcelParserDemoExternalBookingDriller", HelpID.create("SummaExcelParserDemoExternalBookingDriller"));
	public  static final ExternalDrilldownMetaInfo SageOfficeLineExternalBookingDrillerMetaInfo = new ExternalDrilldownMetaInfo(5001, UIName.DE("Drilldown f\u00fcr sage Office Line"), "sage.officeline.SageOfficeLineExternalBookingDriller", HelpID.create("SageOfficeLineExternalBookingDriller"), SuSaParserMetaInfo.SAGE_OFFICE_LINE_PREMIUM_JDBC_PARSER_META_INFO, SuSaParserMetaInfo.SAGE_OFFICE_LINE_STANDARD_JDBC_PARSER_META_INFO);
	public  static final ExternalDrilldownMetaInfo RDSFibuJDBCExternalBookingDrillerMetaInfo 	 = new ExternalDrilldownMetaInfo(5002, UIName.DE("Drilldown f\u00fcr RDS (Fibu)"), "tee.rds.RDSFibuExternalBookingDriller", HelpID.create("RDSFibuExternalBookingDriller"), SuSaParserMetaInfo.RDS_FIBU_JDBC_PARSER_META_INFO);
	public  static final ExternalDrilldownMetaInfo DBSFinancieelExternalBookingDrillerMetaInfo   = new ExternalDrilldownMetaInfo(5003, UIName.DE("Drilldown f\u00fcr DBS Financieel"), "dbs.financieel.DBSFinancieelExternalBookingDriller", HelpID.create("DBSFinancieelExternalBookingDriller"), SuSaParserMetaInfo.DBS_FINANCIEEL_JDBC_PARSER_META_INFO);
	public  static final ExternalDrilldownMetaInfo AgressoExternalBookingDrillerMetaInfo 		 = new ExternalDrilldownMetaInfo(5004, UIName.DE("Drilldown f\u00fcr Agresso"), "agresso.AgressoExternalBookingDriller", HelpID.create("AgressoExternalBookingDriller"), SuSaParserMetaInfo.AGRESSO_JDBC_PARSER_META_INFO);
	public  static final ExternalDrilldownMetaInfo DiamantJDBCExternalBookingDrillerMetaInfo 	 = new ExternalDrilldownMetaInfo(5005, UIName.DE("Drilldown f\u00fcr Diamant JDBC"), "diamant2.DiamantJDBCExternalBookingDriller", HelpID.create("DiamantJDBCExternalBookingDriller"), SuSaParserMetaInfo.DIAMANT_JDBC_STANDARD_PARSER_META_INFO, SuSaParserMetaInfo.DIAMANT_JDBC_PREMIUM_PARSER_META_INFO);
	public  static final ExternalDrilldownMetaInfo NavisionJDBCExternalBookingDrillerMetaInfo 	 = new ExternalDrilldownMetaInfo(5006, UIName.DE("Drilldown f\u00fcr MS Dynamics NAV (Navision)"), "navision.NavisionExternalBookingDriller", HelpID.create("NavisionExternalBookingDriller"), SuSaParserMetaInfo.NAVISION_JDBC_STANDARD_PARSER_META_INFO, SuSaParserMetaInfo.NAVISION_JDBC_PREMIUM_PARSER_META_INFO);
	public  static final ExternalDrilldownMetaInfo SAPBusinessOneJDBCExternalBookingDrillerMetaInfo = new ExternalDrilldownMetaInfo(5007, UIName.DE("Drilldown f\u00fcr SAP BusinessOne"), "sap.businessone.SAPBusinessOneExternalBookingDriller", HelpID.create("SAPBusinessOneExternalBookingDriller"), SuSaParserMetaInfo.SAP_BUSINESS_ONE_JDBC_PARSER_META_INFO);
	public  static final ExternalDrilldownMetaInfo ProAlphaJDBCExternalBookingDrillerMetaInfo	 = new ExternalDrilldownMetaInfo(5008, UIName.DE("Drilldown f\u00fcr ProAlpha"), "proalpha.ProAlphaExternalBookingDriller", HelpID.create("ProAlphaExternalBookingDriller"), SuSaParserMetaInfo.PRO_ALPHA_JDBC_PREMIUM_PARSER_META_INFO, SuSaParserMetaInfo.PRO_ALPHA_JDBC_STANDARD_PARSER_META_INFO);
	public  static final ExternalDrilldownMetaInfo BBNedOracleFinancialsJDBCExternalBookingDrillerMetaInfo = new ExternalDrilldownMetaInfo(5009, UIName.DE("Drilldown f\u00fcr Contoso"), "oraclefinancials.bbned.BBNedOracleFinancialsExternalBookingDriller", HelpID.create("BBNedOracleFinancialsExternalBookingDriller"), SuSaParserMetaInfo.BB_NED_ORACLE_FINANCIALS_JDBC_PARSER_META_INFO);
	public  static final ExternalDrilldownMetaInfo ExactJDBCExternalBookingDrillerMetaInfo 	     = new ExternalDrilldownMetaInfo(5010, UIName.DE("Drilldown f\u00fcr Exact"), "exact.ExactExternalBookingDriller", HelpID.create("ExactExternalBookingDriller"), SuSaParserMetaInfo.EXACT_JDBC_PARSER_META_INFO);
	public  static final ExternalDrilldownMetaInfo HMDJDBCExternalBookingDrillerMetaInfo 	     = new ExternalDrilldownMetaInfo(5011, UIName.DE("Drilldown f\u00fcr HMD"), "hmd.HMDExternalBookingDriller", null, SuSaParserMetaInfo.HMDJDBC_PARSER_META_INFO);
	public  static final ExternalDrilldownMetaInfo ProfidExternalBookingDrillerMetaInfo 	     	 = new ExternalDrilldownMetaInfo(5012, UIName.DE("Drilldown f\u00fcr BEOS Profid"), "profid.ProfidExternalBookingDriller", HelpID.create("ProfidExternalBookingDriller"), SuSaParserMetaInfo.PROFID_JDBC_PARSER_META_INFO);
	public  static final ExternalDrilldownMetaInfo NavisionCSIDEExternalBookingDrillerMetaInfo 	 = new ExternalDrilldownMetaInfo(5013, UIName.DE("Drilldown f\u00fcr MS Dynamics NAV (Navision) - nur CS/IDE"), "navision.cside.NavisionCSIDEExternalBookingDriller", HelpID.create("NavisionCSIDEExternalBookingDriller"), SuSaParserMetaInfo.NAVISION_CSIDEJDBC_STANDARD_PARSER_META_INFO, SuSaParserMetaInfo.NAVISION_CSIDEJDBC_PREMIUM_PARSER_META_INFO);
	public  static final ExternalDrilldownMetaInfo AxaptaExternalBookingDrillerMetaInfo = new ExternalDrilldownMetaInfo(5014, UIName.DE("Drilldown f\u00fcr Axapta"), "axapta.AxaptaExternalBookingDriller", HelpID.create("AxaptaExternalBookingDriller"), SuSaParserMetaInfo.AXAPTA_JDBC_PARSER);
	public  static final ExternalDrilldownMetaInfo LNFWHExternalBookingDrillerMetaInfo = new ExternalDrilldownMetaInfo(5015, UIName.DE("Drilldown f\u00fcr Acme.Data Store"), "stagingarea.LNFWHExternalBookingDriller", HelpID.create("CalnoLioFinancialWarehouseExternalBookingDriller"), SuSaParserMetaInfo.LNFWH_JDBC_PARSER_META_INFO);
	public  static final ExternalDrilldownMetaInfo SAPBusinessSuiteExternalBookingDrillerMetaInfo = new ExternalDrilldownMetaInfo(5016, UIName.DE("Drilldown f\u00fcr SAP Business Suite (FI-AS)"), "sap.r3.jco.drilldown.SAPBusinessSuiteExternalBookingDriller", null, SuSaParserMetaInfo.LNFWH_JDBC_PARSER_META_INFO);

	public static ExternalDrilldownMetaInfo[] getAllExternalDrilldowns() {
		// Copies the map's values into a new array, so callers may reorder or change it freely;
		// sorting by the entries' natural ordering keeps the result independent of HashMap
		// iteration order.
		final ExternalDrilldownMetaInfo[] result = registry.values().toArray(new ExternalDrilldownMetaInfo[0]);

		Arrays.sort(result);

		return result;
	}
	
	/**
	 * Both license flags must hold for the LNFWH drilldown to be added; otherwise only the
	 * spreadsheet demo drilldown is offered. Neither returned list supports adding or removing
	 * elements.
	 */
	public static List<ExternalDrilldownMetaInfo> getSBPStandardDrilldowns(final License license) {
		if (license.isFIBasis() && license.isFWHDrilldown())
			return Arrays.asList(SummaExcelParserMetaInfo_DrillDownMetaInfo, LNFWHExternalBookingDrillerMetaInfo);
			
		return Collections.singletonList(SummaExcelParserMetaInfo_DrillDownMetaInfo);
	}
	

	public static ExternalDrilldownMetaInfo get(final int drilldownID) {

		// An unregistered ID throws instead of returning null, so callers expecting absence should
		// ask containsDrilldownID first.
		final ExternalDrilldownMetaInfo result = registry.get(drilldownID);

		if (result == null) {
			throw new IllegalStateException("no config available for " + drilldownID);
		}

		return result;
	}

	public static String getScriptBookingDrillerClassName(final IdentifiableView defaultScriptOnView) {
		// Only a view whose delegate class equals exactly the script node class name gets the
		// script driller; every other delegate class falls through to the program driller.
		return Util.equals(defaultScriptOnView.getDelegateClass(), "com.calnolio.summa.database.model.script.ScriptNode")
				? LNSCRIPT_DRILLDOWN_CLASS_NAME
				: LNPROGRAM_DRILLDOWN_CLASS_NAME;
	}

	public static boolean containsDrilldownID(final int drilldownID) {
		return registry.containsKey(drilldownID);
	}

	private ExternalDrilldownMetaInfo(final int drilldownID, final @NotNull UIName name, final String handlerClassLocalName,
			final HelpID helpID, final SuSaParserMetaInfo... allowedParsers) {
		
		// The handler name is relative to the parser package: a local name "a.B" becomes
		// "com.calnolio.summa.parser.a.B".
		super(drilldownID, name, "com.calnolio.summa.parser." + handlerClassLocalName, helpID);

		// A second constant with an existing ID is rejected here, which surfaces as a failure
		// initialising the whole class.
		if (registry.containsKey(drilldownID)) {
			throw new IllegalStateException("key " + drilldownID + " already in use");
		}

		// The constructor is private and this is the only place entries enter the registry, so the
		// constants above make up the full set.
		registry.put(drilldownID, this);

		// The varargs array is copied, so later changes to a caller-built array cannot alter the
		// allowed parsers; when no parsers are given the copy is empty, which means no
		// restriction.
		parserMetaInfos = Arrays.copyOf(allowedParsers, allowedParsers.length);
	}
	
	/** true if no parser is given, no parsers are restricted or the given parser is one of the allowed ones */
	public boolean isSuitableFor(final SuSaParserMetaInfo suSaParserMetaInfo) {
		// Examples: an entry listing no parsers, such as the spreadsheet demo, suits every parser;
		// an entry listing two parsers rejects any third one; and a null argument passes for every
		// entry.
		return (suSaParserMetaInfo == null || parserMetaInfos.length == 0 || ArrayUtil.contains(parserMetaInfos, suSaParserMetaInfo) ? true : false);
	}
	
	/**
	 * Never null: copying the varargs gives an empty array when no parsers are listed.
	 */
	private final SuSaParserMetaInfo[] parserMetaInfos;

}
