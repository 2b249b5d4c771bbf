/*
 * Carries the state a drill-down into imported booking data needs. That state is the business
 * event, the booking month, the displayed value, one view per dimension and, for each dimension
 * name, a list of data-source entries that describe where matching records live in the source
 * system. Entries are added dimension by dimension and read back as arrays or through
 * DataSourceDimensionIterator. getAllDataSourceDimensions walks the dimensions in nested order:
 * accounts, profit centers, legal-entity partners, valuation levels, time levels and transaction
 * types. It fills one mutable DataSourceCombination on the way down and stores a fresh copy at
 * each leaf. Account and profit-center entries must exist before that walk, because their lookups
 * throw; the other dimensions are expanded only when present.
 */
package com.calnolio.summa.shared.container;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.summa.shared.CombinationAlreadyHandledChecker;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_util.ArrayUtil;

public class ExternalBookingDrillerContext implements Serializable
{
	/**
	 * Keys of the dataSources map. collectCombinations looks each dimension up under exactly these
	 * strings, so entries added under any other name never take part in the combination walk.
	 */
	public static final String DIM_ACCOUNT = "account";
	public static final String DIM_PROFIT_CENTER = "profitCenter";
	public static final String DIM_VALUATION_LEVEL = "valuationLevel";
	public static final String DIM_TIME_LEVEL = "timeLevel";
	public static final String DIM_TRANSACTION_TYPE = "transactionType";
	public static final String DIM_LEGALENTITYPARTNER = "legalEntityPartner";
	public static final String DIM_TRANSACTION_CURRENCY = "transactionCurrency";

	/**
	 * Attribute that every profit-center entry's TechnicalConfig must hold; collectCombinations
	 * requires all profit-center entries to carry the same value for it.
	 */
	public static final String TECHNICAL_CONFIG_PROFITCENTER_COMPANY_NAME = "companyName";


	/**
	 * Holds one selected entry per dimension and is built up step by step during the combination
	 * walk. A field stays null for a dimension that was never expanded.
	 */
	public static class DataSourceCombination
	{
		private DataSource accountDataSource;
		private DataSource profitCenterDataSource;
		private DataSource valuationLevelDataSource;
		private DataSource legalEntityPartnerDataSource;
		private DataSource timeLevelDataSource;
		private DataSource transactionTypeDataSource;


		public DataSourceCombination()
		{

		}


		/**
		 * Used for the snapshot taken at each leaf of the walk. The argument order puts the
		 * legal-entity partner before the valuation level, unlike the field order, and both are
		 * plain DataSource, so swapping them here would compile without complaint.
		 */
		private DataSourceCombination(
			DataSource accountDataSource, 
			DataSource profitCenterDataSource, 
			DataSource legalEntityPartnerDataSource,
			DataSource valuationLevelDataSource, 
			DataSource timeLevelDataSourced,
			DataSource transactionTypeDataSource
		)
		{
			super();

			this.accountDataSource = accountDataSource;
			this.transactionTypeDataSource = transactionTypeDataSource;
			this.valuationLevelDataSource = valuationLevelDataSource;
			this.legalEntityPartnerDataSource = legalEntityPartnerDataSource;
			this.timeLevelDataSource = timeLevelDataSourced;
			this.profitCenterDataSource = profitCenterDataSource;
		}


		public void setAccountDataSource(DataSource accountDataSource)
		{
			this.accountDataSource = accountDataSource;
		}


		public void setProfitCenterDataSource(DataSource profitCenterDataSource)
		{
			this.profitCenterDataSource = profitCenterDataSource;
		}


		public void setLegalEntityPartnerDataSource(DataSource legalEntityPartnerDataSource)
		{
			this.legalEntityPartnerDataSource = legalEntityPartnerDataSource;
		}


		public void setValuationLevelDataSource(DataSource valuationLevelDataSource)
		{
			this.valuationLevelDataSource = valuationLevelDataSource;
		}


		public DataSource getTimeLevelDataSource()
		{
			return timeLevelDataSource;
		}


		public void setTimeLevelDataSource(DataSource timeLevelDataSource)
		{
			this.timeLevelDataSource = timeLevelDataSource;
		}


		public void setTransactionTypeDataSource(DataSource transactionTypeDataSource)
		{
			this.transactionTypeDataSource = transactionTypeDataSource;
		}


		/**
		 * The cast requires the account field to hold an AccountDataSource, as entries from
		 * addAccountDataSource do. An account entry added with addDataSource would make this throw
		 * ClassCastException.
		 */
		public AccountDataSource getAccountDataSource()
		{
			return (AccountDataSource)this.accountDataSource;
		}


		public DataSource getProfitCenterDataSource()
		{
			return profitCenterDataSource;
		}


		public DataSource getLegalEntityPartnerDataSource()
		{
			return legalEntityPartnerDataSource;
		}


		public DataSource getValuationLevelDataSource()
		{
			return valuationLevelDataSource;
		}


		public DataSource getTransactionTypeDataSource()
		{
			return transactionTypeDataSource;
		}
	}


	/**
	 * Names a record in the source system together with its technical attributes.
	 * getAttributeValue reports a missing config or a missing attribute as ImportParseException
	 * instead of returning null.
	 */
	public static class DataSource implements Serializable
	{
		private String nameInDataSource;
		private TechnicalConfig technicalConfig;


		public DataSource(String nameInDataSource, TechnicalConfig technicalConfig)
		{
			this.nameInDataSource = nameInDataSource;
			this.technicalConfig  = technicalConfig;
		}


		public String getNameInDataSource()
		{
			return nameInDataSource;
		}


		public TechnicalConfig getTechnicalConfig()
		{
			return technicalConfig;
		}


		/**
		 * Delegates straight to the config, so it needs a non-null technicalConfig.
		 */
		public boolean existsAttribute(String name)
		{
			return this.technicalConfig.containsAttribute(name);
		}


		/**
		 * Both failure cases raise ImportParseException with a German UI message, so a returned
		 * value is never null; the second message inserts the requested attribute name through the
		 * %1 placeholder.
		 */
		public String getAttributeValue(String name) throws ImportParseException
		{
			if (technicalConfig == null) {
				throw new ImportParseException((Data) UIText.DE("Ein Attributwert konnte nicht geladen werden: Es existiert keine Konfigurationsinformation!"));
			}

			String value = technicalConfig.getAttribute(name); if (value == null) {
				throw new ImportParseException(UIText.textDE("Ein Attributwert konnte nicht geladen werden: Das Attribut '%1' wurde nicht gefunden!").
					param("%1", (Data) Text.safeValueOf(name)).build());
			}

			return value;
		}
	}


	public static class AccountDataSource extends DataSource
	{
		/**
		 * Read by expandLegalEntityPartner: when true, the partner dimension is not expanded for
		 * this account, and that field of the combination stays null.
		 */
		private final boolean fixedLEP;


		public AccountDataSource(String nameInDataSource, TechnicalConfig technicalConfig, boolean fixedLEP)
		{
			super(nameInDataSource, technicalConfig);

			this.fixedLEP = fixedLEP;
		}


		public boolean hasFixedLEP()
		{
			return fixedLEP;
		}
	}


	/**
	 * Iterates over the array stored for one dimension. Construction throws ImportParseException
	 * when the dimension has no entries, so an iterator that was built yields at least one entry.
	 */
	public static class DataSourceDimensionIterator implements Iterator<DataSource>
	{
		private DataSource[] dataSources;
		/**
		 * Position of the next entry; hasNext compares it against the array length.
		 */
		private int index = 0;


		public DataSourceDimensionIterator(ExternalBookingDrillerContext context, String dimensionName) throws ImportParseException
		{
			this.dataSources = context.getDataSource(dimensionName);
		}


		@Override
		public void remove()
		{
			throw new UnsupportedOperationException("snh - dont' use..");
		}


		@Override
		public DataSource next()
		{
			// Callers must check hasNext first, because past the last entry the array access
			// throws ArrayIndexOutOfBoundsException.
			return dataSources[index++];
		}


		@Override
		public boolean hasNext()
		{
			return dataSources.length > index;
		}
	}


	private IdentifiableView                businessEvent            ;
	private Month                           bookingMonth             ;
	private double                          displayedValue           ;
	/**
	 * Views keyed by dimension name; setDimension replaces any earlier view stored under the same
	 * name.
	 */
	private Map<String, IdentifiableView>   dimensions          = new HashMap<String, IdentifiableView>();
	private SuSaParserAssignmentTableContext parserContext;
	/**
	 * Each stored array has at least one element, because entries are only added through
	 * addDataSourceEntry. A missing key is what marks a dimension as unavailable.
	 */
	private Map<String, DataSource[]>       dataSources         = new HashMap<String, DataSource[]>();
	private int                             parserID;
	private int                             drilldownID;
	private IdentifiableView                drillDownScript;
	private Map<Name, Int32>                drillDownModuleMap;
	private boolean                         balanceDrillDown;
	private IdentifiableView                dmsScript;
	private Map<Name, Int32>                dmsModuleMap;
	private long                            suSaAssignmentTableOID;


	public ExternalBookingDrillerContext(IdentifiableView businessEvent)
	{
		this.businessEvent = businessEvent;
	}


	public SuSaParserAssignmentTableContext getParserContext()
	{
		return parserContext;
	}


	public void setParserContext(SuSaParserAssignmentTableContext parserContext)
	{
		this.parserContext = parserContext;
	}


	public Month getBookingMonth()
	{
		return bookingMonth;
	}


	public void setBookingMonth(Month bookingMonth)
	{
		this.bookingMonth = bookingMonth;
	}


	public double getDisplayedValue()
	{
		return displayedValue;
	}


	public void setDisplayedValue(double displayedValue)
	{
		this.displayedValue = displayedValue;
	}


	public void setDimension(String dimName, IdentifiableView dimension)
	{
		dimensions.put(dimName, dimension);
	}


	public IdentifiableView getDimension(String dimName)
	{
		return dimensions.get(dimName);
	}


	public IdentifiableView getBusinessEvent()
	{
		return this.businessEvent;
	}


	/**
	 * Appends rather than replaces. Repeated calls for the same dimension give several
	 * alternatives, and each alternative multiplies the number of combinations.
	 */
	public void addDataSource(String dimName, String nameInDataSource, TechnicalConfig technicalConfig)
	{
		addDataSourceEntry(dimName, new DataSource(nameInDataSource, technicalConfig));
	}


	public void addAccountDataSource(String dimName, String nameInDataSource, boolean fixedLEP, TechnicalConfig technicalConfig)
	{
		addDataSourceEntry(dimName, new AccountDataSource(nameInDataSource, technicalConfig, fixedLEP));
	}


	public boolean isDataAvailableForDimension(String dimName)
	{
		// True once any entry has been added for dimName. collectCombinations uses this to decide
		// whether to expand an optional dimension or leave its field untouched.
		return dataSources.get(dimName) != null;
	}

	/**
	 * Unlike isDataAvailableForDimension, this treats a missing dimension as an error and reports
	 * it as an import problem asking the user to refresh the data import.
	 */
	public DataSource[] getDataSource(String dimName) throws ImportParseException
	{
		DataSource[] result = dataSources.get(dimName);

		if (result == null) {
			throw new ImportParseException(
				(Data) UIText.DE("Die für den Drill-Down notwendigen Daten aus dem Vorsystem konnten nicht gelesen werden! Bitte aktualisieren Sie den Datenimport!")
			);
		}

		return result;
	}


	public int getParserID()
	{
		return parserID;
	}


	public void setParserID(int parserID)
	{
		this.parserID = parserID;
	}


	public int getDrilldownID()
	{
		return drilldownID;
	}


	public void setDrilldownID(int drilldownID)
	{
		this.drilldownID = drilldownID;
	}


	public IdentifiableView getDrillDownScript()
	{
		return drillDownScript;
	}


	public void setDrillDownScript(IdentifiableView drillDownScript)
	{
		this.drillDownScript = drillDownScript;
	}


	public Map<Name, Int32> getDrillDownModuleMap()
	{
		return drillDownModuleMap;
	}


	public void setDrillDownModuleMap(Map<Name, Int32> drillDownModuleMap)
	{
		this.drillDownModuleMap = drillDownModuleMap;
	}


	public IdentifiableView getDmsScript()
	{
		return dmsScript;
	}


	public void setDmsScript(IdentifiableView dmsScript)
	{
		this.dmsScript = dmsScript;
	}


	public Map<Name, Int32> getDMSModuleMap()
	{
		return dmsModuleMap;
	}


	public void setDMSModuleMap(Map<Name, Int32> dmsModuleMap)
	{
		this.dmsModuleMap = dmsModuleMap;
	}


	public DataSourceDimensionIterator getDataSourceDimensionIterator(String dimensionName) throws ImportParseException
	{
		return new DataSourceDimensionIterator(this, dimensionName);
	}


	/**
	 * The checker may be null, in which case every generated combination is returned.
	 */
	public Set<DataSourceCombination> getAllDataSourceDimensions(final CombinationAlreadyHandledChecker checker) throws ImportParseException
	{
		return collectCombinations(this, checker);
	}


	public void setBalanceDrillDown(boolean balanceDrillDown)
	{
		this.balanceDrillDown = balanceDrillDown;
	}


	public boolean isBalanceDrillDown()
	{
		return balanceDrillDown;
	}


	/**
	 * Keeps insertion order and allows duplicates. The array grown by ArrayUtil.addToArray is put
	 * back under dimName so that later lookups see it.
	 */
	private void addDataSourceEntry(String dimName, DataSource entry)
	{
		DataSource[] oldEntries  = dataSources.get(dimName);
		DataSource[] newEntries;

		if (oldEntries == null) {
			newEntries = new DataSource[] { entry };
		}
		else {
			newEntries = (DataSource[]) ArrayUtil.addToArray(oldEntries, entry, new DataSource[0]);
		}

		dataSources.put(dimName, newEntries);
	}


	public void setSuSaAssignmentTableOID(long oid)
	{
		this.suSaAssignmentTableOID = oid;
	}


	public long getSuSaAssignmentTableOID()
	{
		return this.suSaAssignmentTableOID;
	}


	/**
	 * Gives the dimension one entry whose config holds only the legalEntityPartnerNr attribute.
	 * The dimension then counts as available and is expanded once for each account without a fixed
	 * partner.
	 */
	public void addDefaultLegalEntityPartnerDataSource(String dimName)
	{
		TechnicalConfig config = new TechnicalConfig();
		config.setAttribute("legalEntityPartnerNr", "");
		addDataSourceEntry(dimName, new DataSource("", config));
	}


	/**
	 * Analysiert alle verfuegbaren Datenquellen und erstellt alle moeglichen Kombinationen in Form einer Menge
	 * @param context       Driller-Kontext
	 * @return Alle zulaessigen DataSource-Kombinationen
	 * @throws ImportParseException 
	 */
	@SuppressWarnings("cast")
	private static Set<DataSourceCombination> collectCombinations(
		ExternalBookingDrillerContext context,
		final CombinationAlreadyHandledChecker checker
	) throws ImportParseException
	{
		// Throws at once when no account entries exist. The availability flags are read once here
		// and passed down, so each level knows whether to expand its dimension.
		DataSourceDimensionIterator accountIterator                  = context.getDataSourceDimensionIterator(DIM_ACCOUNT);
		boolean                     timeLevelAvailable               = context.isDataAvailableForDimension(DIM_TIME_LEVEL);
		boolean                     valuationLevelAvailable          = context.isDataAvailableForDimension(DIM_VALUATION_LEVEL);
		boolean                     transactionTypeAvailable         = context.isDataAvailableForDimension(DIM_TRANSACTION_TYPE);
		boolean                     legalEntityPartnerAvailable      = context.isDataAvailableForDimension(DIM_LEGALENTITYPARTNER);

		Set<DataSourceCombination>  result                        = (Set)new HashSet<>();

		while (accountIterator.hasNext()) {
			// Creates a new combination for each account. The deeper levels overwrite its fields
			// in turn, which is why expandTransactionType stores a copy rather than this object.
			DataSourceCombination dsc        = new DataSourceCombination();

			dsc.setAccountDataSource(accountIterator.next());

			// A new iterator is built for each account because an iterator can be walked only
			// once; this call also throws if there are no profit-center entries.
			DataSourceDimensionIterator profitCenterIterator = context.getDataSourceDimensionIterator(DIM_PROFIT_CENTER);
			// Reset for each account. Because the same profit-center list is walked every time,
			// the same-company rule effectively applies to the whole list.
			String                      validCompanyName     = null;

			while (profitCenterIterator.hasNext()) {
				DataSource profitCenter = profitCenterIterator.next();
				String     companyName  = profitCenter.getAttributeValue(TECHNICAL_CONFIG_PROFITCENTER_COMPANY_NAME);

				if (companyName == null) {
					throw new ImportParseException(
						(Data) UIText.DE("Der Drill-Down kann nicht ausgeführt werden, da beim Datenimport keine Drill-Down-" +
							"Informationen eingelesen wurden. Bitte führen Sie den Datenimport erneut durch!")
					);
				}

				// The first profit center fixes the expected company name. With names A, A, B, the
				// third entry throws and aborts the whole walk, and no partial result is returned.
				if (validCompanyName == null) {
					validCompanyName = companyName;
				}

				if (!companyName.equals(validCompanyName)) {
					throw new ImportParseException(
						(Data) UIText.DE("Der Drill-Down kann nicht ausgeführt werden, da verschiedene Buchungskreise bzw. Kostenstellen verschiedener " +
							"Buchungskreise aus dem Vorsystem einem Buchungskreis/Kostenstelle im CalnoLio zugeordnet wurden!")
					);
				}

				dsc.setProfitCenterDataSource(profitCenter);

				// Example: 2 accounts, 3 profit centers, 2 partners with no fixed partner, 1
				// valuation level and no time-level or transaction-type entries give 2 x 3 x 2 x 1
				// = 12 leaf snapshots before the checker filters any.
				expandLegalEntityPartner(
					dsc,
					timeLevelAvailable,
					valuationLevelAvailable,
					legalEntityPartnerAvailable,
					transactionTypeAvailable,
					context, result,
					checker);
			}
		}

		return(result);
		}


	private static void expandLegalEntityPartner(
		DataSourceCombination       dsc, 
		boolean                     timeLevelAvailable,
		boolean                     valuationLevelAvailable, 
		boolean                     legalEntityPartnerAvailable,
		boolean                     transactionTypeAvailable,
		ExternalBookingDrillerContext context, 
		Set<DataSourceCombination>  result, 
		final CombinationAlreadyHandledChecker checker
	) throws ImportParseException
	{
		// With a fixed partner, or with no partner entries, this level is skipped. The partner
		// field then stays null, because it is never set for this account's combination.
		if (dsc.getAccountDataSource().hasFixedLEP() || !legalEntityPartnerAvailable) {
			expandValuationLevel(dsc, timeLevelAvailable, valuationLevelAvailable, transactionTypeAvailable, context, result, checker);
		}
		else {
			DataSourceDimensionIterator legalEntityPartnerIterator = context.getDataSourceDimensionIterator(DIM_LEGALENTITYPARTNER);

			while (legalEntityPartnerIterator.hasNext()) {
				DataSource currentLegalEntityPartner = legalEntityPartnerIterator.next();

				// Overwrites the previous partner in the shared combination before descending, so
				// the deeper levels see only the current choice.
				dsc.setLegalEntityPartnerDataSource(currentLegalEntityPartner);

				expandValuationLevel(dsc, timeLevelAvailable, valuationLevelAvailable, transactionTypeAvailable, context, result, checker);
			}
		}
	}


	private static void expandValuationLevel(
		DataSourceCombination       dsc, 
		boolean                     timeLevelAvailable,
		boolean                     valuationLevelAvailable, 
		boolean                     transactionTypeAvailable,
		ExternalBookingDrillerContext context, 
		Set<DataSourceCombination>  result, 
		final CombinationAlreadyHandledChecker checker 
	) throws ImportParseException
	{ 
		// Same pattern at each level: if the dimension has entries, set each one in turn and
		// recurse; otherwise recurse once and leave the field untouched.
		if (valuationLevelAvailable) {
			DataSourceDimensionIterator valuationLevelIterator = context.getDataSourceDimensionIterator(DIM_VALUATION_LEVEL);

			while (valuationLevelIterator.hasNext()) {
				DataSource valuationLevel = valuationLevelIterator.next();

				dsc.setValuationLevelDataSource(valuationLevel);

				expandTimeLevel(dsc, timeLevelAvailable, transactionTypeAvailable, context, result, checker);
			}
		}
		else {
			expandTimeLevel(dsc, timeLevelAvailable, transactionTypeAvailable, context, result, checker);
		}
	}


	private static void expandTimeLevel(
		DataSourceCombination       dsc,
		boolean                     timeLevelAvailable, 
		boolean                     transactionTypeAvailable, 
		ExternalBookingDrillerContext context, 
		Set<DataSourceCombination>  result, 
		final CombinationAlreadyHandledChecker checker
	) throws ImportParseException
	{
		if (timeLevelAvailable) {
			DataSourceDimensionIterator timeLevelIterator = context.getDataSourceDimensionIterator(DIM_TIME_LEVEL);

			while (timeLevelIterator.hasNext()) {
				DataSource timeLevel = timeLevelIterator.next();

				dsc.setTimeLevelDataSource(timeLevel);

				expandTransactionType(dsc, transactionTypeAvailable, context, result, checker);
			}
		}
		else {
			expandTransactionType(dsc, transactionTypeAvailable, context, result, checker);
		}
	}


	private static void expandTransactionType(
		DataSourceCombination      dsc,
		boolean                    transactionTypeAvailable, 
		ExternalBookingDrillerContext context, 
		Set<DataSourceCombination> result, 
		final CombinationAlreadyHandledChecker checker
	) throws ImportParseException
	{
		if (transactionTypeAvailable) {
			DataSourceDimensionIterator transactionTypeIterator = context.getDataSourceDimensionIterator(DIM_TRANSACTION_TYPE);

			while (transactionTypeIterator.hasNext()) {
				DataSource t = transactionTypeIterator.next();

				dsc.setTransactionTypeDataSource(t);
			}
		}

		// Takes a snapshot of the shared combination's current choices. Without it, every element
		// of the result would be the same object, holding the last values set.
		DataSourceCombination clone = new DataSourceCombination(
			dsc.getAccountDataSource(),
			dsc.getProfitCenterDataSource(),
			dsc.getLegalEntityPartnerDataSource(),
			dsc.getValuationLevelDataSource(),
			dsc.getTimeLevelDataSource(),
			dsc.getTransactionTypeDataSource()
		);

		// A null checker skips filtering; combinations the checker reports as already handled are
		// dropped without error.
		if (checker != null) {
			if (checker.combinationAlreadyHandled(clone)) {
				return;
			}
		}

		result.add(clone);
	}
}
