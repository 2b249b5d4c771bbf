/*
 * Static helpers that turn the raw values of a script-based parser into domain objects: booking
 * periods and ranges, day values, name-column headers, and TechnicalConfig attribute sets for
 * profit centers, transaction types and legal-entity partners. They share no state, so they can be
 * called in any order.
 */
package com.calnolio.summa.parser.stagingarea;

import com.calnolio.summa.parser.util.datasource.BookingPeriod;
import com.calnolio.summa.parser.util.datasource.BookingPeriodRange;
import com.calnolio.summa.shared.container.TechnicalConfig;

import ln.base_data.time.point.Date;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class ScriptBasedParserUtil {

	/**
	 * Both ends lie in the same year; for example monthFrom 1 and monthTo 3 give a range from that
	 * year's first period to its third.
	 */
	public static BookingPeriodRange createBookingPeriodRange(int yyyy, int monthFrom, int monthTo) {
		return BookingPeriod.create(createBookingPeriod(yyyy, monthFrom), createBookingPeriod(yyyy, monthTo));
	}

	/**
	 * Passes the year and month to BookingPeriod.create together with the fixed third argument 16.
	 */
	public static BookingPeriod createBookingPeriod(int year, int month) {
		return BookingPeriod.create(year, month, 16);
	}
	
	@NotNull
	public static Date createDay(@NotNull ln.source.api.Date day) {
		// An empty source date becomes Date.NIL instead of being converted field by field.
		return day.isEmpty() ? Date.NIL : Date.valueOf(day.getYear()  , day.getMonth(), day.getDay());
	}
	
	/**
	 * Appends "name" directly, so "account" becomes "accountname".
	 */
	public static String getNameColumnHeader(String columnHeader){
		return columnHeader + "name";
	}
	
	/**
	 * The company name and the profit-center/cost-unit marker are passed through XMLUtil.toString,
	 * while profitCenterNr is stored unchanged.
	 */
	public static TechnicalConfig createProfitCenterTechnicalConfig(String profitCenterNr, String companyName, boolean isProfitCenter) {
		TechnicalConfig technicalConfig = new TechnicalConfig();
		technicalConfig.setAttribute("companyName", XMLUtil.toString(companyName));
		technicalConfig.setAttribute("profitCenterNr", profitCenterNr);
		technicalConfig.setAttribute("profitCenterOrCostUnit", isProfitCenter ? XMLUtil.toString("profitCenter") : XMLUtil.toString("costUnit"));
		return technicalConfig;
	}

	public static TechnicalConfig createTransactionTypeTechnicalConfig(String transactionTypeName) {
		TechnicalConfig technicalConfig = new TechnicalConfig();
		technicalConfig.setAttribute("transactionTypeName", transactionTypeName);
		return technicalConfig;
	}

	public static TechnicalConfig createLegalEntityPartnerTechnicalConfig(String legalEntityPartnerNr) {
		TechnicalConfig technicalConfig = new TechnicalConfig();
		technicalConfig.setAttribute("legalEntityPartnerNr", legalEntityPartnerNr);
		return technicalConfig;
	}
}
