package com.calnolio.summa.parser.lnscript;

import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.MessageAppender;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.parser.stagingarea.LNFWHValueTransformationPanel;
import com.calnolio.summa.parser.util.DefaultImportContext;
import com.calnolio.summa.parser.util.datasource.Account;
import com.calnolio.summa.parser.util.datasource.AccountType;
import com.calnolio.summa.parser.util.datasource.BookingPeriod;
import com.calnolio.summa.parser.util.datasource.BookingPeriodRange;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.parser.util.datasource.LegalEntityPartner;
import com.calnolio.summa.parser.util.datasource.Pool;
import com.calnolio.summa.parser.util.datasource.ProfitCenter;
import com.calnolio.summa.parser.util.datasource.TimeLevel;
import com.calnolio.summa.parser.util.datasource.TransactionType;
import com.calnolio.summa.parser.util.datasource.ValuationLevel;
import com.calnolio.summa.parser.util.parserconfig.LNFWHParserDimensionConfig;
import com.calnolio.summa.shared.container.SuSaDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ln.base_util.MathUtil;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects what a script or staging area import reads (master data and values) into one pool per
 * combination of legal entity, data level, adjustment level and currency, and builds the SuSa
 * document from them.
 * <p>
 * Depending on the dimension config, values are booked to accounts of their own, named after the
 * account they come from: with the function area appended, IC values (account and partner in the
 * IC ranges), and reclassified sub-ledger balances (debit balances of creditors, credit balances
 * of debtors; see finishDebKredBookings). Values of legal entities that were not chosen are left
 * out.
 */
public class ScriptParserHandler {

	private static final String IC_SUFFIX = "IC";
	private static final String RECLASSIFIED_SUFFIX = "UGL";

	/**
	 * The legal entity (as the data source knows it), data level, adjustment level and transaction
	 * currency (none for the local currency) values are read for.
	 */
	public static final class SuSaImportCombination {
		private final String companyIDInDataSource;
		private final String timeLevelCode;
		private final String adjustmentLevelCode;
		@Nullable
		private final String transactionCurrency;

		public SuSaImportCombination(String companyIDInDataSource, String timeLevelCode, String adjustmentLevelCode,
				@Nullable String transactionCurrency) {
			this.companyIDInDataSource = companyIDInDataSource;
			this.timeLevelCode = timeLevelCode;
			this.adjustmentLevelCode = adjustmentLevelCode;
			this.transactionCurrency = transactionCurrency;
		}

		public String getCompanyIDInDataSource() {
			return companyIDInDataSource;
		}

		public String getTimeLevelCode() {
			return timeLevelCode;
		}

		public String getAdjustmentLevelCode() {
			return adjustmentLevelCode;
		}

		/** null for values in the local currency. */
		@Nullable
		public String getTransactionCurrency() {
			return transactionCurrency;
		}

		public boolean isLocalCurrency() {
			return StringUtil.isEmpty(transactionCurrency);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof SuSaImportCombination)) {
				return false;
			}
			SuSaImportCombination c = (SuSaImportCombination) o;
			return Objects.equals(companyIDInDataSource, c.companyIDInDataSource) && Objects.equals(timeLevelCode, c.timeLevelCode)
					&& Objects.equals(adjustmentLevelCode, c.adjustmentLevelCode)
					&& Objects.equals(isLocalCurrency() ? null : transactionCurrency, c.isLocalCurrency() ? null : c.transactionCurrency);
		}

		@Override
		public int hashCode() {
			return Objects.hash(companyIDInDataSource, timeLevelCode, adjustmentLevelCode, isLocalCurrency() ? null : transactionCurrency);
		}

		@Override
		public String toString() {
			return companyIDInDataSource + "/" + timeLevelCode + "/" + adjustmentLevelCode
					+ (isLocalCurrency() ? "" : "/" + transactionCurrency);
		}
	}

	/** A value of a sub-ledger account, summed until finishDebKredBookings decides where it goes. */
	private static final class SubLedgerKey {
		final SuSaImportCombination combination;
		final String accountNumber;
		final String baseAccount;
		final String partner;
		final String costCenter;
		final String transactionType;
		final String subLedgerAccount;
		final int fiscalYear;
		final int period;
		final LNFWHValueTransformationPanel.SaldoTypeToTransform saldoType;

		SubLedgerKey(SuSaImportCombination combination, String accountNumber, String baseAccount, String partner,
				String costCenter, String transactionType, String subLedgerAccount, int fiscalYear, int period,
				LNFWHValueTransformationPanel.SaldoTypeToTransform saldoType) {
			this.combination = combination;
			this.accountNumber = accountNumber;
			this.baseAccount = baseAccount;
			this.partner = partner;
			this.costCenter = costCenter;
			this.transactionType = transactionType;
			this.subLedgerAccount = subLedgerAccount;
			this.fiscalYear = fiscalYear;
			this.period = period;
			this.saldoType = saldoType;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof SubLedgerKey)) {
				return false;
			}
			SubLedgerKey k = (SubLedgerKey) o;
			return combination.equals(k.combination) && accountNumber.equals(k.accountNumber) && Objects.equals(partner, k.partner)
					&& Objects.equals(costCenter, k.costCenter) && Objects.equals(transactionType, k.transactionType)
					&& subLedgerAccount.equals(k.subLedgerAccount) && fiscalYear == k.fiscalYear && period == k.period;
		}

		@Override
		public int hashCode() {
			return Objects.hash(combination, accountNumber, partner, costCenter, transactionType, subLedgerAccount, fiscalYear, period);
		}
	}

	/** An account booked to instead of the one it is named after. */
	private static final class SeparateAccount {
		final String legalEntity;
		final String baseAccount;
		final String number;
		final String nameSuffix;

		SeparateAccount(String legalEntity, String baseAccount, String number, String nameSuffix) {
			this.legalEntity = legalEntity;
			this.baseAccount = baseAccount;
			this.number = number;
			this.nameSuffix = nameSuffix;
		}
	}

	private static final class NameInRange {
		final String name;
		final BookingPeriodRange range;

		NameInRange(String name, BookingPeriodRange range) {
			this.name = name;
			this.range = range;
		}
	}

	private final AbstractLNParserConfig parserConfig;
	private final DefaultImportContext importContext;
	/** The chosen legal entities by their id in the data source; null where any is taken. */
	@Nullable
	private final Map<String, Company> companies;
	private final Map<SuSaImportCombination, Pool> pools = new LinkedHashMap<>();
	/** Master data per legal entity, applied to each of its pools, also those made later. */
	private final Map<String, List<java.util.function.Consumer<Pool>>> masterData = new HashMap<>();
	private final Map<String, Map<String, List<NameInRange>>> accountNames = new HashMap<>();
	private final Map<Pool, Map<String, SeparateAccount>> separateAccounts = new HashMap<>();
	private final Map<SubLedgerKey, Double> subLedgerSums = new LinkedHashMap<>();

	/**
	 * @param companies the legal entities to import; null or empty for those activated in the
	 *        config, or any where none is
	 */
	public ScriptParserHandler(@NotNull AbstractLNParserConfig parserConfig, @NotNull DefaultImportContext importContext,
			@Nullable Company[] companies) {
		this.parserConfig = parserConfig;
		this.importContext = importContext;
		Company[] chosen = companies != null && companies.length > 0 ? companies : parserConfig.getActivatedCompanies();
		if (chosen == null || chosen.length == 0) {
			this.companies = null;
		} else {
			this.companies = new HashMap<>();
			for (Company company : chosen) {
				this.companies.put(company.getIdInDataSource(), company);
			}
		}
	}

	@NotNull
	public LNFWHParserDimensionConfig getParserDimensionConfig() {
		return parserConfig.getDimensionConfig();
	}

	public void addAccount(@NotNull SuSaImportCombination combination, String number, String name, BookingPeriodRange range) {
		addAccount(combination.getCompanyIDInDataSource(), number, name, range);
	}

	public void addAccount(String legalEntity, String number, String name, BookingPeriodRange range) {
		accountNames.computeIfAbsent(legalEntity, k -> new HashMap<>()).computeIfAbsent(number, k -> new ArrayList<>())
				.add(new NameInRange(name, range));
		addMasterData(legalEntity, pool -> pool.addAccount(AccountType.GL_ACCOUNT, number, name, range));
	}

	public void addProfitCenter(@NotNull SuSaImportCombination combination, String number, String name) {
		addProfitCenter(combination.getCompanyIDInDataSource(), number, name);
	}

	public void addProfitCenter(String legalEntity, String number, String name) {
		addMasterData(legalEntity, pool -> pool.addProfitCenter(number, name));
	}

	public void addTransactionType(@NotNull SuSaImportCombination combination, String number, String name, BookingPeriodRange range) {
		addTransactionType(combination.getCompanyIDInDataSource(), number, name, range);
	}

	public void addTransactionType(String legalEntity, String number, String name, BookingPeriodRange range) {
		addMasterData(legalEntity, pool -> pool.addTransactionType(number, name, range, null));
	}

	public void addLegalEntityPartner(@NotNull SuSaImportCombination combination, String number, String name) {
		addLegalEntityPartner(combination.getCompanyIDInDataSource(), number, name);
	}

	public void addLegalEntityPartner(String legalEntity, String number, String name) {
		addMasterData(legalEntity, pool -> pool.addLegalEntityPartner(number, name, null));
	}

	/**
	 * Adds a value of an account in a booking period. Empty partner, cost center and transaction
	 * type mean none (the cost center: the default one).
	 */
	public void addValue(@NotNull SuSaImportCombination combination, @NotNull String account, @Nullable String partner,
			@Nullable String costCenter, @Nullable String transactionType, @Nullable String functionArea,
			@Nullable String subLedgerAccount, int fiscalYear, int period, double value, @Nullable String postingDescription) {
		Pool pool = poolFor(combination);
		if (pool == null) {
			return;
		}
		LNFWHParserDimensionConfig dimConfig = getParserDimensionConfig();
		String legalEntity = combination.getCompanyIDInDataSource();
		String accountNumber = account;
		if (dimConfig.handleFunctionArea() && !StringUtil.isEmpty(functionArea)) {
			accountNumber = separateAccount(pool, legalEntity, account, account + "_" + functionArea, functionArea);
		}
		if (dimConfig.isHandleICValues() && !StringUtil.isEmpty(partner)
				&& dimConfig.icAccountRangesContainCurrentAccount(account, partner)) {
			accountNumber = separateAccount(pool, legalEntity, account, accountNumber + "_" + IC_SUFFIX, IC_SUFFIX);
		}
		if (dimConfig.tranformDebKredValues() && !StringUtil.isEmpty(subLedgerAccount)) {
			LNFWHValueTransformationPanel.SaldoTypeToTransform saldoType = dimConfig.getSaldoTypeForAccount(account);
			if (saldoType != null) {
				subLedgerSums.merge(new SubLedgerKey(combination, accountNumber, account, partner, costCenter, transactionType,
						subLedgerAccount, fiscalYear, period, saldoType), value, Double::sum);
				return;
			}
		}
		book(pool, accountNumber, partner, costCenter, transactionType, fiscalYear, period, value, postingDescription);
	}

	/**
	 * Books the values of the sub-ledger accounts summed so far: per sub-ledger account and period,
	 * a balance of the kind to reclassify (debit balances for SOLL_SALDO, credit balances for
	 * HABEN_SAlDO) goes to an account of its own, any other to the account itself.
	 * <p>
	 * The values are booked locally; ServerAccessException is part of the signature callers handle.
	 */
	public void finishDebKredBookings() throws ServerAccessException {
		bookSubLedgerSums();
	}

	private void bookSubLedgerSums() {
		for (Map.Entry<SubLedgerKey, Double> e : subLedgerSums.entrySet()) {
			SubLedgerKey key = e.getKey();
			double balance = e.getValue();
			Pool pool = poolFor(key.combination);
			if (pool == null || MathUtil.isZero(balance)) {
				continue;
			}
			boolean reclassify = key.saldoType == LNFWHValueTransformationPanel.SaldoTypeToTransform.SOLL_SALDO ? balance > 0 : balance < 0;
			String accountNumber = key.accountNumber;
			if (reclassify) {
				accountNumber = separateAccount(pool, key.combination.getCompanyIDInDataSource(), key.baseAccount,
						key.accountNumber + "_" + RECLASSIFIED_SUFFIX, RECLASSIFIED_SUFFIX);
			}
			book(pool, accountNumber, key.partner, key.costCenter, key.transactionType, key.fiscalYear, key.period, balance, null);
		}
		subLedgerSums.clear();
		fillSeparateNameAccounts();
	}

	/** Names the separate accounts after the accounts they stand for, for the same ranges. */
	public void fillSeparateNameAccounts() {
		for (Map.Entry<Pool, Map<String, SeparateAccount>> e : separateAccounts.entrySet()) {
			for (SeparateAccount separate : e.getValue().values()) {
				nameSeparateAccount(e.getKey(), separate);
			}
		}
	}

	/**
	 * The document of all values read, one business event per combination and booking period.
	 * Sub-ledger values still summed (finishDebKredBookings not called yet) are booked first.
	 *
	 * @param messageAppender where warnings of the pools go
	 * @throws ImportParseException if a period's own adjustment level can't be used with the import
	 *         type
	 */
	@NotNull
	public SuSaDocument getCompleteSuSaDocument(@NotNull MessageAppender messageAppender) throws ImportParseException {
		bookSubLedgerSums();
		SuSaDocument document = new SuSaDocument();
		document.setImportType(importContext.getImportType());
		document.setUseDefaultProfitCenterForBalanceAccounts(getParserDimensionConfig().useDefaultCostCenterForBalance());
		for (Map.Entry<SuSaImportCombination, Pool> e : pools.entrySet()) {
			SuSaImportCombination combination = e.getKey();
			ValuationLevel valuationLevel = new ValuationLevel(combination.getAdjustmentLevelCode());
			Map<Integer, ValuationLevel> perPeriod = new HashMap<>();
			for (BookingPeriodAdjustmentLevelContainer c : parserConfig.getAdjustmentLevelSuffixList()) {
				perPeriod.put(c.getBookingPeriod(), new ValuationLevel(combination.getAdjustmentLevelCode() + c.getAdjustmentLevelSuffix()));
			}
			e.getValue().fillSuSaDocument(document, companyFor(combination.getCompanyIDInDataSource()), valuationLevel, perPeriod,
					new TimeLevel(combination.getTimeLevelCode(), null), messageAppender);
		}
		return document;
	}

	private void addMasterData(String legalEntity, java.util.function.Consumer<Pool> action) {
		masterData.computeIfAbsent(legalEntity, k -> new ArrayList<>()).add(action);
		for (Map.Entry<SuSaImportCombination, Pool> e : pools.entrySet()) {
			if (Objects.equals(e.getKey().getCompanyIDInDataSource(), legalEntity)) {
				action.accept(e.getValue());
			}
		}
	}

	/** The pool of the combination (made with the master data known); null for a legal entity not chosen. */
	@Nullable
	private Pool poolFor(SuSaImportCombination combination) {
		Pool pool = pools.get(combination);
		if (pool == null) {
			if (companies != null && !companies.containsKey(combination.getCompanyIDInDataSource())) {
				return null;
			}
			// as in the other parsers, zero values are kept only for import type 3
			pool = new Pool(importContext.getImportType() == SuSaDocument.TYPE_SUSA_SALDO, combination.isLocalCurrency() ? null : combination.getTransactionCurrency());
			pools.put(combination, pool);
			for (java.util.function.Consumer<Pool> action : masterData.getOrDefault(combination.getCompanyIDInDataSource(), List.of())) {
				action.accept(pool);
			}
		}
		return pool;
	}

	@NotNull
	private Company companyFor(String legalEntity) {
		Company company = companies == null ? null : companies.get(legalEntity);
		if (company == null) {
			company = new Company();
			company.setName(legalEntity);
			company.setIdInDataSource(legalEntity);
			company.setIdInSumma(legalEntity);
		}
		return company;
	}

	private String separateAccount(Pool pool, String legalEntity, String baseAccount, String number, String nameSuffix) {
		Map<String, SeparateAccount> accounts = separateAccounts.computeIfAbsent(pool, k -> new LinkedHashMap<>());
		if (!accounts.containsKey(number)) {
			SeparateAccount separate = new SeparateAccount(legalEntity, baseAccount, number, nameSuffix);
			accounts.put(number, separate);
			nameSeparateAccount(pool, separate);
		}
		return number;
	}

	private void nameSeparateAccount(Pool pool, SeparateAccount separate) {
		List<NameInRange> names = accountNames.getOrDefault(separate.legalEntity, Map.of()).get(separate.baseAccount);
		if (names != null) {
			for (NameInRange name : names) {
				pool.addAccount(AccountType.GL_ACCOUNT, separate.number, name.name + " (" + separate.nameSuffix + ")", name.range);
			}
		}
	}

	private void book(Pool pool, String accountNumber, @Nullable String partner, @Nullable String costCenter,
			@Nullable String transactionType, int fiscalYear, int period, double value, @Nullable String postingDescription) {
		Account account = pool.getOrCreateAccount(AccountType.GL_ACCOUNT, accountNumber);
		ProfitCenter profitCenter = StringUtil.isEmpty(costCenter) ? pool.getDefaultProfitCenter()
				: pool.getOrCreateProfitCenter(costCenter, null);
		TransactionType type = StringUtil.isEmpty(transactionType) ? null : pool.getOrCreateTransactionType(transactionType);
		LegalEntityPartner legalEntityPartner = StringUtil.isEmpty(partner) ? null
				: pool.getOrCreateLegalEntityPartner(partner, partner, null);
		BookingPeriod bookingPeriod = BookingPeriod.create(fiscalYear, period, parserConfig.getBookingPeriodsPerYear());
		pool.addValue(profitCenter, type, legalEntityPartner, account, postingDescription, bookingPeriod, value, null);
	}
}
