/*
 * Holds the per-file state while LNTD elements are read: the current valuation level, company and
 * period, plus a Pool that buffers accounts, profit centers, transaction types, partners and
 * values. The clear methods form a hierarchy. Setting a valuation level resets company and period,
 * and setting a company resets the period. addValue counts each value, and fillSuSaDocument must
 * write them into the document before the period changes, because clearForPeriod rejects a nonzero
 * count. The nested interface and adapter expose only the import type and time level of a
 * DefaultImportContext.
 */
package com.calnolio.summa.parser.calnolio;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.MessageAppender;
import com.calnolio.summa.parser.util.DefaultImportContext;
import com.calnolio.summa.parser.util.datasource.Account;
import com.calnolio.summa.parser.util.datasource.AccountType;
import com.calnolio.summa.parser.util.datasource.BookingPeriod;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.parser.util.datasource.LegalEntityPartner;
import com.calnolio.summa.parser.util.datasource.Pool;
import com.calnolio.summa.parser.util.datasource.ProfitCenter;
import com.calnolio.summa.parser.util.datasource.TransactionType;
import com.calnolio.summa.parser.util.datasource.ValuationLevel;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.container.TechnicalConfig;

import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Text;
import ln.base_data.time.point.Month;

import org.jetbrains.annotations.NotNull;

public class LNTDParserContext {
	private final SuSaDocument document;
	private final LNTDImportContext importContext;
	private final Pool pool;
	/**
	 * Number of addValue calls since the last fillSuSaDocument; it must be zero whenever a new
	 * period is set.
	 */
	private int valueCount;
    private ValuationLevel valuationLevel;
	private Company company;
	/**
	 * Month.NIL marks that no period is open; the field is never null.
	 */
	@NotNull
	private Month month;
	private String periodName;
	public static SuSaDocument createEmptySuSaDocument(LNTDImportContext context) {
		SuSaDocument doc = new SuSaDocument();
		doc.setUseDefaultProfitCenterForBalanceAccounts(false);
		// With the ActualTimeLevel delegate class, an actual import gives TYPE_VERKEHRSZAHLEN and
		// any other import gives TYPE_SUSA_SALDO; any other time level keeps the context's import
		// type unchanged.
		String dc = context.getTimeLevel().getDelegateClass();
        if(dc.equals("com.calnolio.summa.database.model.datalevel.ActualTimeLevel")) {
            if(context.isActualImport()) {
                doc.setImportType(SuSaDocument.TYPE_VERKEHRSZAHLEN);
            } else {
                doc.setImportType(SuSaDocument.TYPE_SUSA_SALDO);
            }
        } else {
            doc.setImportType(context.getImportType());
        }
		return doc;
	}
	public LNTDParserContext(SuSaDocument document, LNTDImportContext importContext) {
		this.month = Month.NIL;
		this.document = document;
		this.importContext = importContext;
		// The pool's flag comes from the document's import type, so the document must already have
		// its type set, as createEmptySuSaDocument does.
		this.pool = new Pool(document.getImportType() == SuSaDocument.TYPE_SUSA_SALDO);
	}
    public void clearForValuationLevel(ValuationLevel valuationLevel) {
        this.valuationLevel = valuationLevel;
        // Nested clears: the company is reset, and both this call and the next one reset the
        // period to NIL.
        clearForConsolidateable(null);
        clearForPeriod(Month.NIL, null);
    }
	public void clearForConsolidateable(Company company) {
		this.company = company;
		clearForPeriod(Month.NIL, null);
	}
	public void clearForPeriod(@NotNull Month month, String periodName) {
		this.month = month;
		this.periodName = periodName;
        // Clearing the pool would lose values that were counted but not yet flushed, so this
        // throws instead; callers must call fillSuSaDocument first.
        if(valueCount != 0) {
            throw new IllegalStateException("snh: not all values stored!");
        }
        valueCount = 0;
		pool.clearValues();
	}
	public byte getImportType() {
		return importContext.getImportType();
	}
	public boolean isPeriodAvailable() {
		return !month.isNIL();
	}
	@NotNull
	public Month getMonth() {
		return month;
	}
	public Account getAccount(AccountType type, String key) {
		return pool.getAccount(type, key);
	}
	public boolean containsAccount(AccountType type, String key) {
		return pool.containsAccount(type, key);
	}
	public Account addAccount(AccountType type, String key, String name) {
		return pool.addAccount(type, key, name);
	}
	public ProfitCenter addProfitCenter(String key, String name) {
		return pool.addProfitCenter(key, name);
	}
	public ProfitCenter getProfitCenter(String key) {
		return pool.getProfitCenter(key);
	}
	public boolean containsProfitCenter(String key) {
		return pool.containsProfitCenter(key);
	}
	public TransactionType getOrCreateTransactionType(String key) {
		return pool.getOrCreateTransactionType(key);
	}
	public LegalEntityPartner getOrCreateLegalEntityPartner(String key, TechnicalConfig cfg) {
		// The key is passed as both identifying arguments to the pool, and the partner is marked
		// not to use its ID as part of its name.
		LegalEntityPartner result = pool.getOrCreateLegalEntityPartner(key, key, cfg);
		result.setUseIDAsNamePart(false);
		return result;
	}
    public void fillSuSaDocument(MessageAppender appender) {
		// The summary line is logged only when values were counted; for 12 values it reads the
		// company, a dash, then the period name with 12 Werte.
		if(valueCount != 0) {
			UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
			builder.append(company.toString()).append(" - ")
				.append(UIText.textDE("Periode %1: %2 Werte")
					.param("%1", Text.safeValueOf(periodName)).param("%2", valueCount).build());
			appender.appendLine(builder.toUITextBlock());
		}
        // The pool is written for the current company, time level and valuation level even when no
        // values were counted. The counter then resets so that a new period may begin.
        pool.fillSuSaDocument(document, company, importContext.getTimeLevel(), valuationLevel, appender);
        valueCount = 0;
    }
	public void addValue(ProfitCenter profitCenter,
						 TransactionType transactionType,
						 LegalEntityPartner legalEntityPartner,
						 Account account,
						 String bookingText,
						 BookingPeriod bookingPeriod,
						 double value) {
		valueCount += 1;
		pool.addValue(profitCenter, transactionType, legalEntityPartner, account, bookingText, bookingPeriod, value, null);
	}
	//
	// LNTDImportContext
	//
	public static interface LNTDImportContext {
		byte getImportType();
		IdentifiableView getTimeLevel();
        /**
         * The adapter overrides this and asks the wrapped DefaultImportContext instead of
         * comparing the import type.
         */
        default boolean isActualImport() {
            return getImportType() == SuSaDocument.TYPE_VERKEHRSZAHLEN;
        }
	}
	public static class LNTDImportContextAdapter implements LNTDImportContext {
		private final DefaultImportContext delegate;
		public LNTDImportContextAdapter(@NotNull DefaultImportContext delegate) {
			this.delegate = delegate;
		}
		@Override
		public byte getImportType() {
			return delegate.getImportType();
		}
		@Override
		public IdentifiableView getTimeLevel() {
			return delegate.getTimeLevel();
		}
		@Override
        public boolean isActualImport() {
            return delegate.isActualImport();
        }
	}
}
