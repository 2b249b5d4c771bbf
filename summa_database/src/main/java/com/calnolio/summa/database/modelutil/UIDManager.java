/*
 * Builds prefixed string UIDs for domain objects and periods, and parses them back into objects.
 * Each getUID overload joins a type prefix with object IDs separated by underscores, plus optional
 * bracketed parts. Each decoder checks its prefix, splits the rest on "_" and loads the object
 * through IdentifiableManager.current(). Periods are written as two month codes of the form
 * month*10000+year, followed by a bracketed deviant-year code. PeriodContainer offers a separate
 * periodicity-letter form such as "M_202403". The class holds only static members and cannot be
 * instantiated.
 */
package com.calnolio.summa.database.modelutil;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.util.resources.RowFormatResource;
import com.calnolio.sarah.database.model.attribute.PersistentAttribute;
import com.calnolio.sarah.database.model.time.PersistentDeviantYearConfig;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;

import java.util.StringTokenizer;

import org.jetbrains.annotations.Nullable;

public abstract class UIDManager {
	
	/**
	 * Each prefix marks the kind of UID, and each decoder throws IllegalArgumentException when the
	 * string lacks its prefix, so a renamed prefix stops earlier UIDs from decoding.
	 */
	private static final String oidPrefix = "OID_";
	private static final String vhrPrefix = "VHR_";
	private static final String crPrefix  = "CR_";
	private static final String alrPrefix = "ALR_";
	private static final String dycPrefix = "DYC_";
	private static final String prPrefix  = "PR_";
	private static final String luPrefix  = "LU_";
	private static final String lmPrefix  = "LM_";
	private static final String rtPrefix  = "RT_";
	private static final String rfPrefix  = "RF_";
	
	/*========================================================================
	 * Ctor
	 *========================================================================*/
	private UIDManager(){
		// Throwing here also stops instantiation through reflection, not just through ordinary
		// calls.
		throw new AssertionError();
	}
	
	/*========================================================================
	 * Page-specific UIDS
	 *========================================================================*/
	
	public static String getUID(Identifiable identifiable){
		// For example, object ID 42 gives "OID_42", which getIdentifiable turns back into a lookup
		// of 42.
		return oidPrefix + Long.toString(identifiable.getObjectID());
	}
	
	/**
	 * @param valueHolder
	 * @param referencePosition an optional reference position of the value holder
	 * @return UID for value holder and optional reference position
	 */
	public static String getUID(ValueHolder valueHolder, @Nullable ReferencePosition referencePosition){
		
		// The reference position ID follows an underscore, so value holder 7 with reference
		// position 9 gives "VHR_7_9", and without one gives "VHR_7"; getReferencePosition reads
		// that second token.
		String referencePositionUID = referencePosition != null ? "_" + referencePosition.getObjectID() : "";
		
		return vhrPrefix + valueHolder.getObjectID() + referencePositionUID;
	}
	
	public static String getUID(ValueHolder valueHolder){
		return getUID(valueHolder, null);
	}
	
	public static String getUID(OrganisationElement organisationElement, @Nullable ProfitCenter profitCenter, int whatIf){
		String profitCenterUID = profitCenter != null ? "_" + profitCenter.getObjectID() : "";
		// whatIf is appended only when positive, in parentheses: element 5, profit center 8 and
		// whatIf 2 give "CR_5_8_(2)". getConsolidatable reads only the first token, so the extra
		// parts do not affect which element is loaded.
		String whatIfUID = whatIf > 0 ? "_(" + whatIf + ")" : "";
		return crPrefix + organisationElement.getObjectID() + profitCenterUID + whatIfUID;
	}
	
	public static String getUID(OrganisationElement organisationElement){
		return getUID(organisationElement, null, 0);
	}
	
	public static String getUID(OrganisationElement organisationElement, String historyFilter){
		if(historyFilter == null)
			return getUID(organisationElement);
		
		// crPrefix.length() - 1 is 2, so "CR" is dropped but the underscore is kept: filter
		// "CR_12" appends "_12", giving "CR_5_12". A filter shorter than two characters throws
		// StringIndexOutOfBoundsException.
		return getUID(organisationElement) + historyFilter.substring(crPrefix.length() - 1);
	}
	
	public static String getUID(ValuationLevel valuationLevel, @Nullable ValuationLevel valuationLevel2){
		String valuationLevelUID2 = valuationLevel2 != null ? "_" + valuationLevel2.getObjectID() : "";
		return alrPrefix + valuationLevel.getObjectID() + valuationLevelUID2;
	}
	
	public static String getUID(ValuationLevel valuationLevelUID){
		return getUID(valuationLevelUID, null);
	}
	
	public static String getUID(PersistentDeviantYearConfig dy){
		// The fixed "_12" is followed by the configuration's first month of the calendar year, in
		// brackets.
		return dycPrefix + dy.getNameAsString() + "_12(" + dy.getFirstMonthOfCalendarYear() + ")";
	}
	
	/**
	 * @param period
	 * @param monthCode code of the deviant year, appended in brackets
	 * @return UID encoding first and last month of the period
	 */
	public static String getUID(Period period, int monthCode){
		// Month codes differ in width: March 2024 encodes to 32024 (5 digits) and December 2024 to
		// 122024 (6 digits).
		long encodedFirstMonth = encodeMonth(period.getFirstMonth());
		String encodedLastMonth = Long.toString(encodeMonth(period.getLastMonth()));
		// Only the last month is padded to six digits, so parsePeriod can pad the whole 11-digit
		// string at the front and split at index 6. For example, January to March 2024 with code 1
		// gives "PR_12024032024(1)".
		if(encodedLastMonth.length() == 5) {
			encodedLastMonth = "0" + encodedLastMonth;
		}
		return prPrefix + Long.toString(encodedFirstMonth) + encodedLastMonth + "(" + monthCode + ")";
	}
	
	/**
	 * Unlike the other overloads, this one returns a PeriodContainer, not a String; the
	 * container's own getUID supplies the text.
	 */
	public static PeriodContainer getUID(Period period){
		return new PeriodContainer(period);
	}
	
	public static String getUID(UILocale userLocale){
		return luPrefix + userLocale.getKey();
	}
	
	public static String getUID(PersistentAttribute labelMeasure){
		return lmPrefix + labelMeasure.getKey();
	}
	
	/**
	 * 1 maps to "RT_Duration" and 0 to "RT_Instant"; any other byte throws
	 * IllegalArgumentException.
	 */
	public static String getUID(byte rateType){
		String rtUid = null;
		switch (rateType) {
		case 1: rtUid = "Duration"; break;
		case 0: rtUid = "Instant"; break;
		default:
			throw new IllegalArgumentException("rateType does not exist");
		}
		return rtPrefix + rtUid;
	}
	
	public static String getUID(RowFormatResource rf){
		return rfPrefix + rf.getRowFormatID();
	}
	
	/*========================================================================
	 * Get element by UID
	 *========================================================================*/
	
	/** get element by UID
	 * @param uid
	 * @return object according to given UID, null for uids starting with OID_Start or OID_End
	 * @throws IdentifiableNotFoundException
	 **/
	public static Identifiable getIdentifiable(String uid) throws IdentifiableNotFoundException{
		if(!uid.startsWith(oidPrefix))
			throw new IllegalArgumentException("UID does not encode Identifiable");
		
		// These markers must be caught before parsing, because their suffix is not numeric and
		// Long.parseLong would throw NumberFormatException.
		if(uid.startsWith("OID_Start") || uid.startsWith("OID_End"))
			return null;
		
		// extract objectID part
		long objectID = Long.parseLong(uid.substring(oidPrefix.length()));
		return IdentifiableManager.current().getIdentifiable(objectID);
	}
	
	/**
	 * This variant does not handle "OID_Start" or "OID_End"; those reach Long.parseLong and throw
	 * NumberFormatException.
	 */
	public static Identifiable getIdentifiableThrowRuntimeException(String uid) {
		if(!uid.startsWith(oidPrefix))
			throw new IllegalArgumentException("UID does not encode Identifiable");
		
		// extract objectID part
		long objectID = Long.parseLong(uid.substring(oidPrefix.length()));
		return IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectID);
	}
	
	public static ValueHolder getValueHolder(String uid) throws IdentifiableNotFoundException{
		if(!uid.startsWith(vhrPrefix))
			throw new IllegalArgumentException("UID does not encode valueholder");
		
		// The first token is the value holder ID; any reference position token after it is ignored
		// here.
		StringTokenizer tokenizer = new StringTokenizer(uid.substring(vhrPrefix.length()), "_");
		// extract valueholder objectID part
		long valueHolderID = Long.parseLong(tokenizer.nextToken());
		IdentifiableManager uidManager = IdentifiableManager.current();
		// The cast throws ClassCastException if the ID belongs to an object that is not a
		// ValueHolder.
		return (ValueHolder) uidManager.getIdentifiable(valueHolderID);
	}
	
	public static ValueHolder getValueHolderThrowRuntimeException(String uid) {
		if(!uid.startsWith(vhrPrefix))
			throw new IllegalArgumentException("UID does not encode valueholder");
		
		StringTokenizer tokenizer = new StringTokenizer(uid.substring(vhrPrefix.length()), "_");
		// extract valueholder objectID part
		long valueHolderID = Long.parseLong(tokenizer.nextToken());
		IdentifiableManager uidManager = IdentifiableManager.current();
		return (ValueHolder) uidManager.getIdentifiableThrowRuntimeException(valueHolderID);
	}
	
	public static ReferencePosition getReferencePosition(String uid){
		if(!uid.startsWith(vhrPrefix))
			throw new IllegalArgumentException("UID does not encode valueholder");
		
		StringTokenizer tokenizer = new StringTokenizer(uid.substring(vhrPrefix.length()), "_");
		// Skips the value holder ID so that the next token, if present, is the reference position.
		tokenizer.nextToken();
		ReferencePosition result = null;
		
		// get reference position optionally
		if(tokenizer.hasMoreTokens()){
			long referencePositionID = Long.parseLong(tokenizer.nextToken());
			// The runtime-exception lookup is used, so this method declares no checked exception.
			result = (ReferencePosition) IdentifiableManager.current().getIdentifiableThrowRuntimeException(referencePositionID);
		}
		return result;
	}
	
	public static OrganisationElement getConsolidatable(String uid) throws IdentifiableNotFoundException{
		if(!uid.startsWith(crPrefix))
			throw new IllegalArgumentException("UID does not encode consolidatable");
		
		StringTokenizer tokenizer = new StringTokenizer(uid.substring(crPrefix.length()), "_");
		long consolidatableID = Long.parseLong(tokenizer.nextToken());
		IdentifiableManager uidManager = IdentifiableManager.current();
		Identifiable consolidatable = uidManager.getIdentifiable(consolidatableID);
		// A wrong type, or a null result, is reported as IdentifiableNotFoundException rather than
		// failing on the cast.
		if(!(consolidatable instanceof OrganisationElement))
			throw new IdentifiableNotFoundException(consolidatableID);
		return (OrganisationElement) consolidatable;
	}
	
	public static ValuationLevel getValuationLevel(String uid) throws IdentifiableNotFoundException{
		if(!uid.startsWith(alrPrefix))
			throw new IllegalArgumentException("UID does not encode valuationlevel");
		
		StringTokenizer tokenizer = new StringTokenizer(uid.substring(alrPrefix.length()), "_");
		long valuationLevelID = Long.parseLong(tokenizer.nextToken());
		IdentifiableManager uidManager = IdentifiableManager.current();
		return (ValuationLevel) uidManager.getIdentifiable(valuationLevelID);
	}
	
	public static ValuationLevel getValuationLevelThrowRuntimeException(String uid) {
		if(!uid.startsWith(alrPrefix))
			throw new IllegalArgumentException("UID does not encode valuationlevel");
		
		StringTokenizer tokenizer = new StringTokenizer(uid.substring(alrPrefix.length()), "_");
		long valuationLevelID = Long.parseLong(tokenizer.nextToken());
		IdentifiableManager uidManager = IdentifiableManager.current();
		return (ValuationLevel) uidManager.getIdentifiableThrowRuntimeException(valuationLevelID);
	}
	
	public static UILocale getUILocale(String uid){
		if(!uid.startsWith(luPrefix))
			throw new IllegalArgumentException("UID does not encode UILocale");
		// Everything after "LU_" is passed on as the locale key.
		return UILocale.getUILocale(uid.substring(luPrefix.length()));
	}
	
	/**
	 * 
	 * @param uid
	 * @return time ID encoded within uid
	 */
	public static Period getPeriod(String uid){
		if(!uid.startsWith(prPrefix))
			throw new IllegalArgumentException("UID does not encode period");
		
		// The last three characters hold the bracketed code: "(1)" becomes "1" and "12)" becomes
		// "12". A code of three or more digits would be cut off here.
		String deviantYearMonthCodeAsString = uid.substring(uid.length() - 3).replaceAll("[()]", "");
		int deviantYearMonthCode = Integer.parseInt(deviantYearMonthCodeAsString);
		// The deviant year is used by parsePeriod only when a month range collapses to a quarter
		// or a year.
		DeviantYear dy = DeviantYear.getDeviantYear(deviantYearMonthCode);
		// The digits between the prefix and the first '(' are the encoded months passed to
		// parsePeriod.
		int indexOfOpenBracket = uid.indexOf('(');
		
		return parsePeriod(uid.substring(prPrefix.length(), indexOfOpenBracket), dy);
	}
	
	/*========================================================================
	 * Period helper structures
	 *========================================================================*/
	
	public static class PeriodContainer{

		/*------------------------------------------------------------------------
		 * Members
		 *------------------------------------------------------------------------*/
		private String value;
		/**
		 * Holds 'M', 'Q' or 'Y', and selects how value is parsed in getPeriod.
		 */
		private char periodicity;

		/*------------------------------------------------------------------------
		 * Ctor
		 *------------------------------------------------------------------------*/
		public PeriodContainer(Period period) {
			// Periodicity type 2 yields 'M', 3 yields 'Q' and 6 yields 'Y'; any other type throws
			// IllegalArgumentException.
			switch (period.getPeriodicity().getType()) {
			case 2: periodicity = 'M'; {
				Month firstMonth = (Month) period.getFirstMonth();
				value = Integer.toString(firstMonth.getYear());
				String monthStr = Integer.toString(firstMonth.getMonthOfYear());
				// Months are padded to two digits, so 2024 and 3 give "202403", and getPeriod can
				// read fixed positions 0-4 and 4-6.
				value += (monthStr.length() == 1 ? "0" : "") + monthStr;
			}
			break;
			case 6: periodicity = 'Y';
				value = Integer.toString(period.getFirstMonth().getYear());
				break;
			case 3: periodicity = 'Q';
				value = Integer.toString(period.getFirstMonth().getYear());
				// The quarter is a single digit after the year, so May 2024 gives "20242".
				value += Integer.toString(quarterOfMonth(period.getFirstMonth()));
				break;
			default:
				throw new IllegalArgumentException("periodicity not supported");
			}
		}

		public PeriodContainer(char periodicity, String uid) {
			this.periodicity = periodicity;
			// Drops the first two characters, the letter and its underscore, whatever the
			// periodicity: "Q_20242" becomes "20242".
			this.value = uid.substring("M_".length());
		}

		/*------------------------------------------------------------------------
		 * Public Methods
		 *------------------------------------------------------------------------*/
		public char getPeriodicity() {
			return periodicity;
		}

		public String getUID() {
			// Adding a char to a String appends the letter, not its numeric code, so the result is
			// "M_202403".
			return periodicity + "_" + value;
		}

		/**
		 * @return the value-string extracted by this time-container, which can be
		 * used to create time object via periodicity
		 * @see #getPeriodicity
		 */
		public String getID(){
			return value;
		}
		
		/**
		 * Quarters and years are always rebuilt on DeviantYear.calendarYear, whatever deviant year
		 * the original period used.
		 */
		public Period getPeriod() {
			switch (periodicity) {
			case 'M':
				return Month.create(Integer.parseInt(value.substring(0, 4)), // year
						Integer.parseInt(value.substring(4, 6))); // month
			case 'Q':
				return PeriodFactory.createQuarter(Integer.parseInt(value
						.substring(0, 4)), // year
						Integer.parseInt(value.substring(4, 5)), // quarter
						DeviantYear.calendarYear);
			case 'Y':
				return PeriodFactory.createYear(Integer.parseInt(value),
						DeviantYear.calendarYear);
			default:
				throw new IllegalArgumentException(
						"unsupported periodicity");
			}
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof PeriodContainer) {
				PeriodContainer other = (PeriodContainer) obj;
				if (this.periodicity != other.periodicity) {
					return false;
				}
				if (!this.value.equals(other.value)) {
					return false;
				}
				return true;
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			// Uses the same two fields as equals, so equal containers have equal hashes; the char
			// is widened to int before multiplying.
			return periodicity * 31 + value.hashCode();
		}

		/*------------------------------------------------------------------------
		 * Private Methods
		 *------------------------------------------------------------------------*/
		private int quarterOfMonth(Month month){
			// The result rounds up to the quarter: month 5 gives (4+1+2)/3 = 2, and month 12 gives
			// 14/3 = 4.
			return (((month.getMonthOfYear() - 1) % 12) + 1 + 2) / 3;
		}
	}
	
	/*========================================================================
	 * Time helpers
	 *========================================================================*/
	private static long encodeMonth(Month month) {
		// The month is multiplied by 10000 and the year added, so March 2024 becomes 30000 + 2024
		// = 32024. This assumes a four-digit year.
		long result = month.getMonthOfYear();
		result *= 10000;
		result += month.getYear();
		return result;
	}
	
	private static Period parsePeriod(String uuid, DeviantYear dy) {

		// A 5- or 6-digit string is a single month: 32024 / 10000 = 3 for the month, and 32024 %
		// 10000 = 2024 for the year.
		if (uuid.length() == 6 || uuid.length() == 5) {
			int encodedMonth = Integer.parseInt(uuid);

			int month = encodedMonth / 10000;
			int year = encodedMonth % 10000;

			return Month.create(year, month);
		}
		// An 11-digit range starts with a one-digit month; the leading zero restores the six-digit
		// width before the split at index 6.
		if(uuid.length() == 11 || uuid.length() == 12) {
			if(uuid.length() == 11)
				uuid = "0" + uuid;
			String fromMonth = uuid.substring(0, 6);
			String toMonth = uuid.substring(6);
			MonthRange result = PeriodFactory.createMonthRange(
					(Month) parsePeriod(fromMonth,dy), (Month) parsePeriod(toMonth,dy));
			// A one-month range becomes a Month, three months a quarter and twelve months a year,
			// both using dy; any other count stays a MonthRange.
			if(result.getMonthCount() == 1){
				return result.getFirstMonth();
			}
			else if(result.getMonthCount() == 3){
				return result.getFirstQuarter(dy);
			}
			else if(result.getMonthCount() == 12){
				return result.getFirstYear(dy);
			}
			return result;
		}
		
		else
			throw new IllegalStateException("could not convert timeID");
	}
}
