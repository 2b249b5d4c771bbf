/*
 * Holds the settings for one import run and writes them to and reads them from an LNElement:
 * valuation levels, currency, import type code, booking day, month or period range, companies, SQL
 * view and source file paths. The XML constructor lets the base class read its part, then
 * loadFields reads attributes and child elements, then applyClassSpecificSettings may overwrite
 * the periods, year and companies. That order matters because the SAP initializer reads importType
 * and company, which loadFields sets. doFillXMLElement writes the state back, parseImportType and
 * formatImportType convert import type codes 0 to 5 to and from strings, and the booking period
 * methods combine year, firstPeriod and lastPeriod.
 */
package com.calnolio.summa.parser.util;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.xml.LisaXMLUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.parser.util.datasource.BookingPeriod;
import com.calnolio.summa.parser.util.datasource.BookingPeriodRange;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.shared.container.SuSaDocument;

import java.io.File;

import ln.base_data.time.point.Date;
import ln.base_encode.Encodings;
import ln.base_util.ArrayUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Extends DefaultSuSaParserImportContext, which receives the time level and adjustment time level;
 * every other setting lives in the fields below.
 */
public class DefaultImportContext extends DefaultSuSaParserImportContext {

	/**
	 * Filled from the constructor argument named valuationLevel, or in the XML path from
	 * valuationLevelAndGroupOID; stays null when that OID reads as 0.
	 */
	private IdentifiableView valuationLevelAndGroup;
	private IdentifiableView valuationLevelForPrimaryCosts;
	private IdentifiableView transactionCurrency;
	/**
	 * Code from 0 to 5 as mapped by parseImportType and formatImportType; 0 corresponds to the
	 * empty string.
	 */
	private byte importType;
	private Month month;
	/**
	 * Read from the bookingDay attribute when present, otherwise from bookingDate.
	 */
	@NotNull
	private Date bookingDay;
	private int year;
	/**
	 * firstPeriod and lastPeriod pair with year in getBookingPeriodRange; the SAP initializer may
	 * overwrite both after loading.
	 */
	private int firstPeriod;
	private int lastPeriod;
	private MonthRange monthRange;
	private Company company;
	/**
	 * Null unless a Companies child was read or setCompanies was called; an empty Companies
	 * element gives a zero-length array, not null.
	 */
	private Company[] companies;
	private SQLView sqlView;
	private String profitCenterAsString;
	private File[] multipleSourceFiles;
	private File singleSourceFile;
	private File susaFile;
	private File secondSusaFile;
	private File profitCenterFile;
	private File costUnitFile;
	private File accountNamesFile;
	

	/**
	 * Takes every value directly and applies no class-specific settings; the valuationLevel
	 * argument goes into valuationLevelAndGroup.
	 */
	DefaultImportContext(@NotNull IdentifiableView timeLevel,
			@NotNull IdentifiableView adjustmentTimeLevel,
			IdentifiableView valuationLevel,
			IdentifiableView valuationLevelForPrimaryCosts,
			IdentifiableView transactionCurrency,
			byte importType,
			Month month, @NotNull Date bookingDay,
			int year, int firstPeriod, int lastPeriod, MonthRange monthRange,
			Company company, Company[] companies, String profitCenterAsString, SQLView sqlView,
			File[] multipleSourceFiles, File singleSourceFile, File susaFile, File secondSusaFile,
			File profitCenterFile, File costUnitFile, File accountNamesFile) {
		super(timeLevel, adjustmentTimeLevel);
		this.valuationLevelAndGroup = valuationLevel;
		this.valuationLevelForPrimaryCosts = valuationLevelForPrimaryCosts;
		this.transactionCurrency = transactionCurrency;
		this.importType = importType;
		this.month = month;
		this.bookingDay = bookingDay;
		this.year = year;
		this.firstPeriod = firstPeriod;
		this.lastPeriod = lastPeriod;
		this.monthRange = monthRange;
		this.company = company;
		this.profitCenterAsString = profitCenterAsString;
		this.sqlView = sqlView;
		this.multipleSourceFiles = multipleSourceFiles;
		this.singleSourceFile = singleSourceFile;
		this.susaFile = susaFile;
		this.secondSusaFile = secondSusaFile;
		this.profitCenterFile = profitCenterFile;
		this.costUnitFile = costUnitFile;
		this.accountNamesFile = accountNamesFile;
		
		this.companies = companies;
	}
	
	/**
	 * Order is fixed: loadFields must run before applyClassSpecificSettings, whose initializer
	 * reads importType and company.
	 */
	public DefaultImportContext(LNElement elem) {
		super(elem);
		loadFields(elem);
		applyClassSpecificSettings(elem);
	}

	public IdentifiableView getValuationLevelAndGroup() {
		return this.valuationLevelAndGroup;
	}

	public IdentifiableView getValuationLevelForPrimaryCosts() {
		return this.valuationLevelForPrimaryCosts;
	}
	
	public IdentifiableView getTransactionCurrency() {
		return transactionCurrency;
	}

	public byte getImportType() {
		return this.importType;
	}

	/**
	 * loadFields also sets code 2 when actualImport is true or salden is false, so those legacy
	 * attributes affect this result as well.
	 */
	public boolean isActualImport() {
		// 2 = "verkehrszahlen"
		return this.importType == SuSaDocument.TYPE_VERKEHRSZAHLEN;
	}

	public Month getMonth() {
		return this.month;
	}

	@NotNull
	public Date getBookingDay() {
		return this.bookingDay;
	}

	public int getYear() {
		return this.year;
	}
	
	/**
	 * Used by the SAP initializer to replace the year read in loadFields with the year of
	 * endPeriod.
	 */
	public void setYear(int year) {
		this.year = year;
	}

	public int getFirstPeriod() {
		return this.firstPeriod;
	}
	
	/**
	 * Called with setLastPeriod by the SAP initializer after loadFields has run.
	 */
	public void setFirstPeriod(int firstPeriod) {
		this.firstPeriod = firstPeriod;
	}
	
	public void setLastPeriod(int lastPeriod) {
		this.lastPeriod = lastPeriod;
	}

	public int getLastPeriod() {
		return this.lastPeriod;
	}

	public MonthRange getMonthRange() {
		return this.monthRange;
	}

	public Company getCompany() {
		return this.company;
	}

	public Company[] getCompanies() {
		return this.companies;
	}
	
	public void setCompanies(Company companies[]) {
		this.companies = companies;
	}

	public SQLView getSQLView() {
		return this.sqlView;
	}

	public String getProfitCenterAsString() {
		return this.profitCenterAsString;
	}

	public File[] getMultipleSourceFiles() {
		return this.multipleSourceFiles;
	}

	public File getSingleSourceFile() {
		return this.singleSourceFile;
	}

	public File getSusaFile() {
		return this.susaFile;
	}
	
	public File getSecondSuSaFile() {
		return this.secondSusaFile;
	}
	
	public File getProfitCenterFile() {
		return this.profitCenterFile;
	}

	public File getCostUnitFile() {
		return this.costUnitFile;
	}

	public File getAccountNamesFile() {
		return this.accountNamesFile;
	}

	/**
	 * Passes year, firstPeriod and the given period to BookingPeriod.create; lastPeriod plays no
	 * part here.
	 */
	public BookingPeriod getBookingPeriod(int period) {
		return BookingPeriod.create(year, firstPeriod, period);
	}

	/**
	 * Both ends share year and the period argument and differ only in firstPeriod and lastPeriod;
	 * with firstPeriod 1 and lastPeriod 3 the range runs from the period built with 1 to the one
	 * built with 3.
	 */
	public BookingPeriodRange getBookingPeriodRange(int period) {
		BookingPeriod startPeriod = BookingPeriod.create(year, firstPeriod, period);
		BookingPeriod endPeriod = BookingPeriod.create(year, lastPeriod, period);
		return BookingPeriod.create(startPeriod, endPeriod);
	}


	/**
	 * Matches by suffix, so the javaClassName value may carry any package prefix.
	 */
	private void applyClassSpecificSettings(LNElement elem) {
		String impClass = XMLUtil.getString(elem, "javaClassName");
		if (impClass.endsWith("SAPBusinessOneImportContext")) {
			SapBusinessOneImportInitializer sapBusinessOneInitializer = new SapBusinessOneImportInitializer();
			sapBusinessOneInitializer.handle(this, elem);
		}
	}
	
	/**
	 * loads data into object fields
	 */
	private void loadFields(LNElement elem) {
		
		// An OID of 0 means no selection; any other value is resolved through the DimensionAccess
		// singleton's tree models.
		long id = XMLUtil.getLong(elem, "valuationLevelAndGroupOID");
		if (id != 0L)
			this.valuationLevelAndGroup =
				DimensionAccess.getInstance().getValuationLevelTreeDataModel()
					.getValuationLevelOrFolder(id);
		
		id = XMLUtil.getLong(elem, "transactionCurrencyOID");
		if (id != 0L)
			this.transactionCurrency =
				DimensionAccess.getInstance().getCurrency2TreeDataModel()
					.getCurrencyElement(id);
		
		id = XMLUtil.getLong(elem, "valuationLevelForPrimaryCostsOID");
		if (id != 0L)
			this.valuationLevelForPrimaryCosts =
				DimensionAccess.getInstance().getValuationLevelTreeDataModel()
					.getValuationLevelOrFolder(id);
		
		// The bookingDay form uses the legacy day decoding. doFillXMLElement writes only
		// bookingDate, so an element it wrote is read back through the else branch.
		if (XMLUtil.containsAttribute(elem, "bookingDay"))
			this.bookingDay = LisaTimeLegacyUtil.decodeDayToDate(XMLUtil.getString(elem, "bookingDay"));
		else
			this.bookingDay = (Date)Encodings.decodeFromXML(XMLUtil.getString(elem, "bookingDate"));
		
		this.month = LisaXMLUtil.getMonth(elem, "month");
		this.monthRange =  LisaXMLUtil.getMonthRange(elem, "monthRange");
		this.profitCenterAsString = XMLUtil.getString(elem, "profitCenterAsString");
		// Read before the fiscalYear check, so fiscalYear replaces year when both attributes are
		// present.
		this.year = XMLUtil.getInteger(elem, "year");
		this.firstPeriod = XMLUtil.getInteger(elem, "firstPeriod");
		this.lastPeriod = XMLUtil.getInteger(elem, "lastPeriod");
		if (XMLUtil.containsAttribute(elem, "fiscalYear")) {
			this.year = XMLUtil.getInteger(elem, "fiscalYear");
		}

		// Null default, so company stays null when the attribute is missing.
		String str = XMLUtil.getString(elem, "company", null);
		if (str != null)
			this.company = new Company(str);
		
		// Every child is read whatever its tag. Each uses its value attribute and falls back to
		// company when value is absent; doFillXMLElement writes value.
		LNElement companies = elem.getChild("Companies");
		if (companies != null) {
			// Starts empty so that a Companies element with no children still yields a non-null
			// array.
			this.companies = new Company[0];
			
			for(LNElement company_elem : companies.getChildren()) {
				String tmp = XMLUtil.getString(company_elem, "value", null);
				if (tmp == null) {
					tmp = XMLUtil.getString(company_elem, "company");
				}
				Company company = new Company(tmp);
				this.companies = (Company[]) ArrayUtil.addToArray(this.companies, company, new Company[0]);
			}
		}
			
		String str2 = XMLUtil.getString(elem, "sqlView", null);
		if (str2 != null)
			this.sqlView = new SQLView(str2);
		// importType is read first, and then the legacy boolean attributes override it. salden is
		// checked last, so it wins: actualImport=true with salden=true gives 2, then 3.
		this.importType = parseImportType(XMLUtil.getString(elem, "importType"));
		
		// 2 = "verkehrszahlen", 3 = "susaSaldo"
		if (XMLUtil.containsAttribute(elem, "actualImport"))
			this.importType = XMLUtil.getBoolean(elem, "actualImport", true)
					? (byte) 2 : (byte) 3;
			
		if (XMLUtil.containsAttribute(elem, "salden"))
			this.importType = XMLUtil.getBoolean(elem, "salden", true)
					? (byte) 3 : (byte) 2;
		
		// Only children named MultipleSourceFile are read; each contributes its path attribute as
		// a File.
		LNElement multipleSourceFiles = elem.getChild("MultipleSourceFiles");
		if (multipleSourceFiles != null) {
			this.multipleSourceFiles = new File[0];
			
			for(LNElement multipleSourceFile : multipleSourceFiles.getChildren("MultipleSourceFile")) {
				String path = XMLUtil.getString(multipleSourceFile, "path");
				File file = new File(path);
				this.multipleSourceFiles = (File[]) ArrayUtil.addToArray(this.multipleSourceFiles, file, new File[0]);
			}
		}
		
		str = XMLUtil.getString(elem, "singleSourceFile", null);
		if (str != null) {
			this.singleSourceFile = new File(str);
		}

		str = XMLUtil.getString(elem, "susaFile", null);
		if (str != null) {
			this.susaFile = new File(str);
		}
		
		// Accepts both spellings of the attribute name and prefers the lowercase one, which is
		// also the spelling doFillXMLElement writes.
		str = XMLUtil.getString(elem, "secondSusaFile", null);
		if (str == null) {
			str = XMLUtil.getString(elem, "SecondSusaFile", null);
		}
		if (str != null) {
			this.secondSusaFile = new File(str);
		}
		
		str = XMLUtil.getString(elem, "profitCenterFile", null);
		if (str != null) {
			this.profitCenterFile = new File(str);
		}
		
		str = XMLUtil.getString(elem, "costUnitFile", null);
		if (str != null) {
			this.costUnitFile = new File(str);
		}
		
		str = XMLUtil.getString(elem, "accountNamesFile", null);
		if (str != null) {
			this.accountNamesFile = new File(str);
		}
	}

	/**
	 * Null reference fields are left out, while the dates, months, strings and integers are always
	 * written. An empty companies or file array still produces its wrapper element, so reading it
	 * back gives an empty array rather than null.
	 */
	@Override
	public void doFillXMLElement(LNElement elem) {
		if (this.valuationLevelAndGroup != null)
			elem.setAttribute("valuationLevelAndGroupOID", XMLUtil.toString(this.valuationLevelAndGroup.getObjectID()));
		
		if (this.valuationLevelForPrimaryCosts != null)
			elem.setAttribute("valuationLevelForPrimaryCostsOID", XMLUtil.toString(this.valuationLevelForPrimaryCosts.getObjectID()));
		
		if (this.transactionCurrency != null)
			elem.setAttribute("transactionCurrencyOID", XMLUtil.toString(this.transactionCurrency.getObjectID()));

		elem.setAttribute("bookingDate", Encodings.encodeToXML(this.bookingDay));
		elem.setAttribute("month", LisaXMLUtil.toString(this.month));
		elem.setAttribute("monthRange", LisaXMLUtil.toString(this.monthRange));
		elem.setAttribute("profitCenterAsString", XMLUtil.toString(this.profitCenterAsString));
		elem.setAttribute("year", XMLUtil.toString(this.year));
		elem.setAttribute("firstPeriod", XMLUtil.toString(this.firstPeriod));
		elem.setAttribute("lastPeriod", XMLUtil.toString(this.lastPeriod));

		if (this.company != null)
			elem.setAttribute("company", XMLUtil.toString(this.company.toPersistent()));
		
		if (this.companies != null) {
			LNElement companies = new LNElement("Companies");
			elem.addChild(companies);

			for(Company array_company : this.companies) {
				LNElement companyElem = new LNElement("Company");
				companies.addChild(companyElem);
				companyElem.setAttribute("value", XMLUtil.toString(array_company.toPersistent()));
			}
		}
		
		if (this.sqlView != null)
			elem.setAttribute("sqlView", XMLUtil.toString(this.sqlView.toPersistent()));
		// formatImportType throws IllegalStateException for any code outside 0 to 5.
		elem.setAttribute("importType", XMLUtil.toString(formatImportType(this.importType)));
		
		if (this.multipleSourceFiles != null) {
			LNElement multipleSourceFiles = new LNElement("MultipleSourceFiles");
			elem.addChild(multipleSourceFiles);
			
			for(File file : this.multipleSourceFiles) {
				LNElement multipleSourceFile = new LNElement("MultipleSourceFile");
				multipleSourceFile.setAttribute("path", XMLUtil.toString(file.getPath()));
				multipleSourceFiles.addChild(multipleSourceFile);
			}
		}
		
		if (this.singleSourceFile != null)
			elem.setAttribute("singleSourceFile", XMLUtil.toString(this.singleSourceFile.getPath()));
		
		if (this.susaFile != null) 
			elem.setAttribute("susaFile", XMLUtil.toString(this.susaFile.getPath()));
		
		if (this.secondSusaFile != null)
			elem.setAttribute("secondSusaFile", XMLUtil.toString(this.secondSusaFile.getPath()));
		
		if (this.profitCenterFile != null)
			elem.setAttribute("profitCenterFile", XMLUtil.toString(this.profitCenterFile.getPath()));
		
		if (this.costUnitFile != null)
			elem.setAttribute("costUnitFile", XMLUtil.toString(this.costUnitFile.getPath()));
		
		if (this.accountNamesFile != null)
			elem.setAttribute("accountNamesFile", XMLUtil.toString(this.accountNamesFile.getPath()));
	}
	
	/**
	 * @param string serialized import type
	 * @return code representing import type
	 */
	private byte parseImportType(String string) {
		// An empty string maps to 0. Any string not listed throws IllegalStateException, so an
		// unknown importType makes the XML constructor fail.
		if (string.length() == 0)
			return 0;
		if (string.equals("susaSaldo"))
			return 3;
		else if (string.equals("verkehrszahlen"))
			return 2;
		else if (string.equals("mirrorSaldo"))
			return 4;
		else if (string.equals("autoBooking"))
			return 1;
		else if (string.equals("openingBalance"))
			return 5;
		else
			throw new IllegalStateException("snh: " + string);
	}

	/**
	 * @param importType code representing import type
	 * @return serialized import type
	 */
	private String formatImportType(byte importType) {
		// Inverse of parseImportType: each code that method returns maps back to the same string,
		// and 0 maps back to the empty string.
		switch (importType) {
		case 0:
			return "";
		case 1:
			return "autoBooking";
		case 5:
			return "openingBalance";
		case 3:
			return "susaSaldo";
		case 4:
			return "mirrorSaldo";
		case 2:
			return "verkehrszahlen";
		default:
			throw new IllegalStateException("snh: " + importType);
		}
	}


	/**
	 * Overwrites firstPeriod, lastPeriod, year and companies from the startPeriod and endPeriod
	 * month attributes for SAPBusinessOneImportContext settings.
	 */
	private static class SapBusinessOneImportInitializer {

		public void handle(DefaultImportContext context, LNElement elem) {
			// 3 = "susaSaldo"
			if(context.getImportType() == SuSaDocument.TYPE_SUSA_SALDO) {
				// For a saldo import both bounds come from endPeriod's month, so an endPeriod in
				// month 6 gives firstPeriod = lastPeriod = 6.
				context.setFirstPeriod(LisaXMLUtil.getMonth(elem, "endPeriod").getMonthOfYear());
				context.setLastPeriod(LisaXMLUtil.getMonth(elem, "endPeriod").getMonthOfYear());
			} else {
				// Other import types span from startPeriod's month to endPeriod's month.
				context.setFirstPeriod(LisaXMLUtil.getMonth(elem, "startPeriod").getMonthOfYear());
				context.setLastPeriod(LisaXMLUtil.getMonth(elem, "endPeriod").getMonthOfYear());
			}
			// Year is always taken from endPeriod and replaces the year or fiscalYear read in
			// loadFields, so a span that crosses a year boundary carries the end year.
			context.setYear(LisaXMLUtil.getMonth(elem, "endPeriod").getYear());
			
			// Replaces any parsed Companies list with a single entry when a company attribute was
			// read; otherwise the parsed list is kept.
			if (context.getCompany() != null) {
				Company companies[] = new Company[1];
				companies[0] = context.getCompany();
				context.setCompanies(companies);
			}
		}
		
	}


}
