package com.calnolio.summa.parser.externalbooking;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDriller;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDrillerResult;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.parsers.externalbooking.ExternalBooking;

/**
 * Default implementation for {@link ExternalBookingDriller}. This class is abstract and not intended to be instantiated 
 * explicitly.
 */
public abstract class AbstractExternalBookingDriller implements ExternalBookingDriller {

	/**
	 * So called "baseAccountNr" which is a part of GL account numbers. 
	 */
	public static final String TECHNICAL_CONFIG_BASE_ACCOUNT_NR = "baseAccountNr";
	/**
	 * So called "subAccountNr" which is a part of GL account numbers. 
	 */
	public static final String TECHNICAL_CONFIG_SUB_ACCOUNT_NR = "subAccountNr";
	/**
	 * The technical account type like "normal", "balance", ... 
	 */
	public static final String TECHNICAL_CONFIG_BASE_ACCOUNT_TYPE = "baseAccountType";
	
	/**
	 * Function area
	 */
	public static final String TECHNICAL_CONFIG_FUNCTION_AREA = "functionArea";
	/**
	 * Profit center number
	 */
	public static final String TECHNICAL_CONFIG_PROFITCENTER_NR = "profitCenterNr";
	/**
	 * Company name of the profit center
	 */
	public static final String TECHNICAL_CONFIG_PROFITCENTER_COMPANY_NAME = "companyName";
	/**
	 * Profit center project
	 */
	public static final String TECHNICAL_CONFIG_PROFITCENTER_PROJECT = "profitCenterProject";
	/**
	 * Profit center standard
	 */
	public static final String TECHNICAL_CONFIG_PROFITCENTER_STD = "profitCenterStandard";
	/**
	 * Profit center or cost unit
	 */
	public static final String TECHNICAL_CONFIG_PROFITCENTER_OR_COSTUNIT = "profitCenterOrCostUnit";
	/**
	 * Legal entity partner number
	 */
	public static final String TECHNICAL_CONFIG_LEGAL_ENTITY_PARTNER_NR = "legalEntityPartnerNr";
	
	/**
	 * Transaction type name
	 */
	public static final String TECHNICAL_CONFIG_TRANSACTION_TYPE_ID = "transactionTypeName";
	
	/**
	 * GL technical account type valuationLevel_Buchungskreis 
	 */
	public static final String TECHNICAL_CONFIG_VALUATION_LEVEL_BUCHUNGSKREIS = "valuationLevel_Buchungskreis";
	
	/**
	 * The technical account type normal 
	 */
	public static final String TECHNICAL_CONFIG_ACCOUNT_TYPE_NORMAL = "normal";
	/**
	 * The technical account type gkvukv 
	 */
	public static final String TECHNICAL_CONFIG_ACCOUNT_TYPE_GKVUKV = "gkvukv";
	/**
	 * The technical account type debitor 
	 */
	public static final String TECHNICAL_CONFIG_ACCOUNT_TYPE_DEBITOR = "debitor";
	/**
	 * The technical account type creditor 
	 */
	public static final String TECHNICAL_CONFIG_ACCOUNT_TYPE_KREDITOR = "creditor";
	/**
	 * The technical account type anlagenentwicklung 
	 */
	public static final String TECHNICAL_CONFIG_ACCOUNT_TYPE_AE = "ae";
	/**
	 * The technical account type anlagenauswertung 
	 */
	public static final String TECHNICAL_CONFIG_ACCOUNT_TYPE_FA = "fa";
	/**
	 * The technical account type balance 
	 */
	public static final String TECHNICAL_CONFIG_ACCOUNT_TYPE_BAL = "balance";
	/**
	 * The technical account type for cost unit gegenkonto 
	 */
	public static final String TECHNICAL_CONFIG_ACCOUNT_TYPE_COST_UNIT_GEGENKONTO = "costunitDummyGegenkonto";
	/**
	 * Technical account type for the Differenz Gegenkonto. Unlike the other account type values,
	 * this one starts with an upper-case letter.
	 */
	public static final String TECHNICAL_CONFIG_ACCOUNT_TYPE_DIFFERENZ_GEGENKONTO = "DifferenzGegenkonto";
	/**
	 * The technical account type for the Anlagensammelkonto
	 */
	public static final String TECHNICAL_CONFIG_ACCOUNT_TYPE_ANLAGENSAMMELKONTO = "anlagenSammelKonto";
	
	/**
	 * The technical account type for the Anlagegutkonto
	 */
	public static final String TECHNICAL_CONFIG_ACCOUNT_TYPE_ANLAGEGUTKONTO = "anlageGutKonto";
	
	/**
	 * Technical account type for profit center
	 */
	public static final String TECHNICAL_CONFIG_TYPE_PROFITCENTER = "profitCenter";
	/**
	 * Technical account type for cost unit
	 */
	public static final String TECHNICAL_CONFIG_TYPE_COSTUNIT = "costUnit";
	
	/**
	 * Valuation level id
	 */
	public static final String TECHNICAL_CONFIG_VALUATION_LEVEL_ID = "valuationLevelID";
	/**
	 * Time level id
	 */
	public static final String TECHNICAL_CONFIG_TIME_LEVEL_ID = "timeLevelID";
	/**
	 * Base valuation level id
	 */
	public static final String TECHNICAL_CONFIG_BASE_VALUATION_LEVEL_ID = "baseValuationLevelID";
	/**
	 * Technical Configuration Valuation Level Start Period
	 */
	public static final String TECHNICAL_CONFIG_VALUATION_LEVEL_START_PERIOD = "valuationLevelStartPeriod";
	/**
	 * Technical Configuration Valuation Level End Period
	 */
	public static final String TECHNICAL_CONFIG_VALUATION_LEVEL_END_PERIOD = "valuationLevelEndPeriod";
	
	/**
	 * NonViewProperty for company
	 */
	public static final String NON_VIEW_PROPERTY_COMPANY_NAME = "companyName";
	
	/**
	 * A TAN is one valid booking (no splitted ones!)
	 */
	public static final String RESULT_SET_TAN = "LN_TAN";
	
	/**
	 * BELEG is one valid booking (no splitted ones!)
	 */
	public static final String RESULT_SET_BELEG = "LN_BELEG";
	
	/**
	 * BELEGDATUM is one doc date (no splitted ones!)
	 */
	public static final String RESULT_SET_BELEGDATUM = "LN_BELEGDATUM";
	
	/**
	 * KONTONR is the account number
	 */
	public static final String RESULT_SET_KONTONR = "LN_KONTONR";
	
	/**
	 * KONTOBEZ is the account description
	 */
	public static final String RESULT_SET_KONTOBEZ = "LN_KONTOBEZ";
	
	/**
	 * Debit amount in local currency
	 */
	public static final String RESULT_SET_SOLL = "LN_SOLL";
	
	/**
	 * Credit amount in local currency
	 */
	public static final String RESULT_SET_HABEN = "LN_HABEN";
	
	/**
	 * Debit amount in transaction currency
	 */
	public static final String RESULT_SET_SOLL_TC = "LN_SOLL_TC";
	
	/**
	 * Credit amount in transaction currency
	 */
	public static final String RESULT_SET_HABEN_TC = "LN_HABEN_TC";
	
	/**
	 * Transaction currency code
	 */
	public static final String RESULT_SET_TRANSACTION_CURRENCY_CODE = "LN_TRANSACTION_CURRENCY_CODE";
	
 	/**
	 * value (KOSTENSTELLE value or KOSTENTRAEGER value)
	 */
	public static final String RESULT_SET_KST_WERT = "KD_WERT";
	
	/**
	 * The accounting text (BuchungsText)
	 */
	public static final String RESULT_SET_BUCHUNGSTEXT = "LN_BUCHUNGSTEXT";
	
	/**
	 * ERFASSUNGSDATUM
	 */
	public static final String RESULT_SET_ERFASSUNGSDATUM = "LN_ERFASUNGSDATUM";
	
	/**
	 * ERFASSER
	 */
	public static final String RESULT_SET_ERFASSER = "LN_ERFASSER";
	
	/**
	 * KOSTENSTELLE
	 */
	public static final String RESULT_SET_KOSTENSTELLE = "LN_KOSTENSTELLE";
	
	/**
	 * KOSTENTRAEGER
	 */
	public static final String RESULT_SET_KOSTENTRAEGER = "LN_KOSTENTRAEGER";

	/**
	 * KST BEZ
	 */
	public static final String RESULT_SET_KST_BEZ = "LN_KST_BEZ";
	
	/**
	 * KTR BEZ
	 */
	public static final String RESULT_SET_KTR_BEZ = "LN_KTR_BEZ";
	
	/**
	 * SAMMELKONTO (for Anlagen)
	 */
	public static final String RESULT_SET_SAMMELKONTO = "LN_SAMMELKONTO";
	
	/**
	 * BELEGTEXT
	 */
	public static final String RESULT_SET_BELEGTEXT = "LN_BELEGTEXT";
	
	/**
	 * BELEGART (= doc type)
	 */
	public static final String RESULT_SET_DATASOURCE_POSTINGCODE = "LN_DATASOURCEPOSTINGCODE";
	
	/**
	 * BLDAT (= doc date)
	 */
	public static final String RESULT_SET_DATASOURCE_POSTINGDATE = "LN_DATASOURCEPOSTINGDATE";

	/**
	 * Result set column names for the DMS code, document code, document date, line number and
	 * bundle code. Like the other RESULT_SET_ values, they are the keys a loader uses for its
	 * columns.
	 */
	public static final String RESULT_SET_DMS_CODE = "LN_DMS_CODE";
	public static final String RESULT_SET_DOCUMENT_CODE = "LN_DOCUMENT_CODE";
	public static final String RESULT_SET_DOCUMENT_DATE = "LN_DOCUMENT_DATE";
	public static final String RESULT_SET_LINENUMBER = "LN_LINENUMBER";
	public static final String RESULT_SET_BUNDLE_CODE = "LN_BUNDLE_CODE";
	
	/**
	 * Financial posting code
	 */
	public static final String RESULT_SET_FINANCIAL_POSTING_CODE = "LN_FINANCIAL_POSTING_CODE";

	/**
	 * Both contexts stay null until their setters are called. Set them before load or
	 * loadExternalBookingDetails runs.
	 */
	private ExternalBookingDrillerContext drillerContext;
	private UIContext uiContext;
	
	/**
	 * Set context
	 * @param uiContext
	 */
	public void setUIContext(UIContext uiContext) {
		// This is the UI context handed to the detail row loader in loadExternalBookingDetails, so
		// it must be set before details are requested.
		this.uiContext = uiContext;	
	}
	
	/**
	 * Get UIContext
	 * @return The UIContext to be used if needed
	 */
	public UIContext getUIContext() {
		return uiContext;
	}
	
	/**
	 * Set driller context
	 * @param drillerContext
	 */
	public final void setContext(ExternalBookingDrillerContext drillerContext) {this.drillerContext = drillerContext;}
	
	/**
	 * @return The driller context to be used if needed
	 */	
	public ExternalBookingDrillerContext getDrillerContext() {
		return drillerContext;
	}
	
	/**
	 * Load the driller result
	 * @param logger
	 * @param userAbortController
	 * @param statusListener
	 * @return The {@link ExternalBookingDrillerResult} of the request
	 * @throws ImportParseException 
	 * @throws UserAbortedException 
	 */
	public final ExternalBookingDrillerResult load(ProcessLogger logger, UserAbortController userAbortController, StatusListener statusListener) throws ImportParseException, UserAbortedException {
		// Loading blocks until the loader returns and would freeze the UI on the event dispatch
		// thread. The call therefore fails before the logger is started.
		if (LNSwingUtilities.isEventDispatchThread()) { // do not block EventDispatchThread!!!
			throw new IllegalStateException("do not call in EventDispatcherThread!");
		}
		// Start is called before the try, so the stop in finally always pairs with a successful
		// start. This holds even when the loader throws or the user aborts.
		logger.start();
		try {
			// The subclass supplies a loader for each call. The abort controller and status
			// listener go to the loader, and only the logger goes to the load call.
			return getExternalBookingDrillerMasterRowLoader(userAbortController, statusListener).loadExternalBookingDrillerResult(logger);
		} finally {
			logger.stop();
		}
	}
	
	/**
	 * Determine external booking details
	 * @param logger
	 * @param externalBooking
	 * @param userAbortController
	 * @throws ImportParseException 
	 * @throws UserAbortedException 
	 */
	public final void loadExternalBookingDetails(ProcessLogger logger, ExternalBooking externalBooking, UserAbortController userAbortController) throws ImportParseException, UserAbortedException {
		// Same guard as in load: fetching details blocks, so it must not run on the event dispatch
		// thread.
		if (LNSwingUtilities.isEventDispatchThread()) { // do not block EventDispatchThread!!!
			throw new IllegalStateException("do not call in EventDispatcherThread!");
		}
		// A booking without details returns at once. The logger is never started and the booking's
		// table and permission flag stay as they are.
		if (!externalBooking.detailsAvailable()) {
			return;
		}
		String company = null;
		// The company comes from a non-view property. When that property is absent, company stays
		// null and the loader receives null. The property value must be a String, or the cast
		// fails.
		ExternalBooking.Property companyProp = (ExternalBooking.Property)externalBooking.getNonViewProperty(NON_VIEW_PROPERTY_COMPANY_NAME);
		if (companyProp != null) {company = (String)companyProp.getValue();}
		ExternalBookingNotPermittedDimensionContainer panes = null;
		logger.start();
		try {
			panes = getExternalBookingDrillerDetailRowLoader(userAbortController)
					.loadExternalBookingDetails(logger, uiContext, externalBooking, company);
		} finally {
			logger.stop();
		}
		// A null container from the loader leaves the booking untouched.
		if (panes != null) {
			// The detail table and the permission-missing flag are always taken from the same
			// container, so they describe the same load.
			externalBooking.setTable(panes.getDetailReport());
			externalBooking.setPermissionMissing(panes.isPermissionMissing());
		}
	}
	
	/**
	 * @param userAbortController
	 * @param statusListener 
	 * @return The {@link AbstractMasterRowLoader} for the further drilling
	 */
	protected abstract AbstractMasterRowLoader getExternalBookingDrillerMasterRowLoader(UserAbortController userAbortController, StatusListener statusListener);
	
	/**
	 * @param userAbortController
	 * @return The {@link AbstractDetailRowLoader} for the further drilling
	 */
	protected abstract AbstractDetailRowLoader getExternalBookingDrillerDetailRowLoader(UserAbortController userAbortController);
	
}
