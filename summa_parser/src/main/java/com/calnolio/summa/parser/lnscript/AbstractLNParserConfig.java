/*
 * Holds a parser configuration (companies, split import options, dimension config, booking periods
 * per year and adjustment level entries) and converts it to and from an assignment table context
 * whose "xml" property carries an XML tree. The persistent constructor reads that tree and accepts
 * any of three root element names, while getXMLElement and toPersistent always write it under
 * "LNScriptParserConfig" together with a "version" property. loadData copies the same values into
 * a PanelModel under the public key constants.
 */
package com.calnolio.summa.parser.lnscript;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.parser.util.parserconfig.LNFWHParserDimensionConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.parsers.lnscript.SplitImportOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ln.base_log.Logger;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public abstract class AbstractLNParserConfig {

	public static final String COMPANY_LIST = "companyList";
	public static final String BOOKING_PERIODS_PER_YEAR = "bookingPeriodsPerYear";
	public static final String ADJUSTMENT_LEVEL_SUFFIX_LIST = "adjustmentLevelSuffixList";

	/**
	 * toPersistent writes this marker, and the persistent constructor rejects a stored context
	 * that carries any other value.
	 */
	protected static final String version = "v1";    
    private List<Company> companies = new ArrayList<Company>(); 
    private SplitImportOptions splitImportOptions = new SplitImportOptions(); 
    private LNFWHParserDimensionConfig dimensionConfig = new LNFWHParserDimensionConfig();
    /**
     * Stays 12 when the default constructor is used or the stored context has no version.
     */
    private int bookingPeriodsPerYear = 12;
    private List<BookingPeriodAdjustmentLevelContainer> adjustmentLevelSuffixes = new ArrayList<BookingPeriodAdjustmentLevelContainer>();
    
    // ==============
    // Constructors
    // ==============
    
    public AbstractLNParserConfig() {
    }
    
    public AbstractLNParserConfig(SuSaParserAssignmentTableContext persistent) {
		this();
    	try {
    		String version = persistent.getProperty("version");
    		// A context without a version counts as having no stored config, so every field keeps
    		// its initialiser default.
    		if (version == null) {
    			return;
    		}
			// The class name is needed here because the local variable named version hides this
			// constant.
			if(!AbstractLNParserConfig.version.equals(version)) {
				throw new IllegalStateException("wrong version: " + persistent.getProperty("version") + ", should be: " + AbstractLNParserConfig.version);
			}
			
    		String xml = persistent.getProperty("xml");

			LNElement element = XMLUtil.transformStringToXMLElement(xml); 
			// The three root names are tried in order, and the first child that exists is used.
			LNElement root = element.getChild("LNScriptParserConfig");
			if (root == null)  {
				root = element.getChild("CalnoLioStagingAreaJDBCParserConfig");
				if (root == null) {
					root = element.getChild("LNFWHJDBCParserConfig");
				}
			}
			
			// Uses the same attribute name and Company string form that getXMLElement writes.
			companies = Company.fromString(root.getAttribute("companiesList"));
			
			// When the element is absent, a fresh default SplitImportOptions is used.
			LNElement splitOptionsElement = root.getChild("splitImportOptions");
			if(splitOptionsElement != null) {
				splitImportOptions = new SplitImportOptions(root.getChild("splitImportOptions"));
			} else {
				splitImportOptions = new SplitImportOptions();
			}
			
			dimensionConfig = new LNFWHParserDimensionConfig(root.getChild("dimensionConfig"));
			
			// Reads the value under the same key that getXMLElement uses for its attribute.
			bookingPeriodsPerYear = XMLUtil.getInteger(root, BOOKING_PERIODS_PER_YEAR);
			
			// Each BookingPeriodAdjustmentLevel child becomes one container, kept in document
			// order.
			List<LNElement> adjustmentLevelSuffixList = root.getChildren("BookingPeriodAdjustmentLevel");
			List<BookingPeriodAdjustmentLevelContainer> adjustmentLevelSuffixList_list = new ArrayList<BookingPeriodAdjustmentLevelContainer>();
			for (LNElement single : adjustmentLevelSuffixList) {
				adjustmentLevelSuffixList_list.add(new BookingPeriodAdjustmentLevelContainer(single));
			}
			adjustmentLevelSuffixes  = adjustmentLevelSuffixList_list;
		} catch (IOException e) {
			// A stored config that cannot be read is not used.
			Logger.fatal(e);
			// The read error is logged and then rethrown unchecked, so construction fails instead
			// of returning a partly filled config.
			throw new IllegalStateException("stored parser config cannot be read", e);
		}    	
    }
    
	/**
	 * Builds the array by turning the company list into its string form and parsing that string
	 * back, the same form that is stored in the XML.
	 */
	public Company[] getActivatedCompanies() {
		return Company.fromStringToArray(Company.toString(companies));
	}
	
	/**
	 * Linear search that returns the first company whose name equals the argument exactly, or null
	 * if there is none.
	 */
	public Company getCompanyConfigByName(String name) {
        for(Company company : companies) {
            if (company.getName().equals(name)) {
                return company;
            }
        }
		return null;
	}
    
    /**
     * Stores the caller's list itself, so later changes to that list show up in this config.
     */
    public void setAdjustmentLevelSuffixList(List<BookingPeriodAdjustmentLevelContainer> s) {
    	adjustmentLevelSuffixes = s; 
    }
    
    // ==============
    // Accessors
    // ==============


	public List<Company> getCompanyList() {
		return companies;
	}
	
	public SplitImportOptions getSplitImportOptions() {
		return splitImportOptions;
	}
	
	public LNFWHParserDimensionConfig getDimensionConfig() {
		return dimensionConfig;
	}
	
	public int getBookingPeriodsPerYear() {
		return bookingPeriodsPerYear;
	}
	
	public List<BookingPeriodAdjustmentLevelContainer> getAdjustmentLevelSuffixList() {
    	return adjustmentLevelSuffixes;
    }

	// ==============
	// Setting parser config
	// ==============
	public void setCompaniesList(List<Company> companyList) {
		// Keeps the given list reference as it is, with no copy made.
		companies = companyList; 
	}
	
	public void setSplitImportOptions(SplitImportOptions splitImportOptions) {
		this.splitImportOptions = splitImportOptions;
	}

	public void setDimensionConfig(LNFWHParserDimensionConfig dimConfig) {
		dimensionConfig = dimConfig;
	}
	
	public void setBookingPeriodsPerYear(int bookingPeriodsPerYear) {
		this.bookingPeriodsPerYear = bookingPeriodsPerYear;
	}
	
	// ==============
    // IO
    // ==============

	public SuSaParserAssignmentTableContext toPersistent() {
		// The config element is wrapped in an "XML" element because the constructor looks up the
		// config root as a child of the parsed element.
		LNElement dataore = new LNElement("XML");
		
		dataore.addChild(getXMLElement());
		
		String xml = XMLUtil.transformXMLElementToString(dataore);
		SuSaParserAssignmentTableContext persistent = new SuSaParserAssignmentTableContext();
		persistent.setProperty("version", AbstractLNParserConfig.version);
		persistent.setProperty("xml", xml);

		// The default time and adjustment levels are also stored as plain properties beside the
		// XML, and the adjustment level is stored under the key "defaultValuationLevel".
		persistent.setProperty("defaultTimeLevel", dimensionConfig.getDefaultTimeLevel());
		persistent.setProperty("defaultValuationLevel", dimensionConfig.getDefaultAdjustmentLevel());
		return persistent;
	}

	public void loadData(PanelModel model)
	{
		model.set(COMPANY_LIST, companies);
		model.set(BOOKING_PERIODS_PER_YEAR, bookingPeriodsPerYear);
		model.set(ADJUSTMENT_LEVEL_SUFFIX_LIST, adjustmentLevelSuffixes);
		
		dimensionConfig.loadData(model);
	}
	
	/**
	 * Subclasses may override this; here the root is named with the first of the names the
	 * constructor tries.
	 */
	protected LNElement getXMLElement() {
		LNElement root = new LNElement("LNScriptParserConfig");
		
		root.setAttribute("companiesList", Company.toString(companies));
		root.addChild(splitImportOptions.getXMLElement("splitImportOptions"));
		root.addChild(dimensionConfig.getXMLElement("dimensionConfig"));
		root.setAttribute(BOOKING_PERIODS_PER_YEAR, XMLUtil.toString(bookingPeriodsPerYear));
		// Entries are written in list order, and the constructor reads them back from children
		// named BookingPeriodAdjustmentLevel.
		for (BookingPeriodAdjustmentLevelContainer singleXMLElements : adjustmentLevelSuffixes) {
			root.addChild(singleXMLElements.getXMLElement());
		}
		return root;
	}
}
