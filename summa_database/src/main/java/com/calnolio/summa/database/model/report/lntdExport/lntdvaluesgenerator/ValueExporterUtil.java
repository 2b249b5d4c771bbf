/*
 * Static helpers for the value export that work out, for a value holder, its transaction category
 * and types, and the set of legal entity partners it has bookings for. getTransactionTypes builds
 * on getTransactionCategory. getBookedLegalEntityPartners sends accounts and positions to private
 * collectors, and each collector starts from the query legal entity partner returned by the legal
 * entity partner facade. Every lookup goes through whatever SummaRoot.current() and
 * LNValueStorage.current() return at call time.
 */
package com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator;

import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.position.Position;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ValueExporterUtil {
    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private ValueExporterUtil() {
        throw new UnsupportedOperationException("snh");
    }

    @NotNull
    static Set<TransactionType> getTransactionTypes(@NotNull final ValueHolder valueHolder) {
        final TransactionCategory cat = getTransactionCategory(valueHolder);

        // With no category there are no types; this empty set is immutable, so callers must not
        // add to the result.
        if (cat == null) {
            return Collections.emptySet();
        }
        return IteratorUtil.buildSet(cat.getTransactionTypesAsIterator());
    }

    @Nullable
    static TransactionCategory getTransactionCategory(@NotNull ValueHolder valueHolder) {
        TransactionCategory cat = null;

        // A financial position counts only if it also implements TransactionCategoryCapable, and
        // accounts are asked directly; any other holder, or a getter returning null, yields null.
        if (valueHolder instanceof FinancialPosition
                && valueHolder instanceof TransactionCategoryCapable) {
            cat = ((TransactionCategoryCapable) valueHolder).getTransactionCategory();
        } else if (valueHolder instanceof Account) {
            cat = ((Account) valueHolder).getTransactionCategory();
        }

        return cat;
    }

    /**
     * Accounts use the financial value holder and time level to look up bookings per financial
     * area, while positions ignore both. Account is tested before Position, and any other holder
     * type is rejected with IllegalStateException.
     */
    static Set<LegalEntityPartnerItem> getBookedLegalEntityPartners(ValueHolder valueHolder, TimeLevel timeLevelToAdjustValue, final FinancialValueHolder fvh) {
        if (valueHolder instanceof Account) {
            return getAccountLegalEntityPartners((Account) valueHolder, fvh, timeLevelToAdjustValue);
        } else if (valueHolder instanceof Position) {
            return getPositionLegalEntityPartners((Position) valueHolder);
        } else {
            throw new IllegalStateException("snh - unsupported valueHolder class " + valueHolder.getClass());
        }
    }

    /**
     * With withSubLEP the result is a mutable set of every legal entity partner except the query
     * partner; without it, the result is an immutable singleton set holding only the query
     * partner, so callers must not modify it.
     */
    @NotNull
    static Set<LegalEntityPartnerItem> getLegalEntityPartners(boolean withSubLEP) {
        final Set<LegalEntityPartnerItem> legalEntityPartners;
        if (withSubLEP) {
            // Alle außer dem Abfrage-LEP
            legalEntityPartners = IteratorUtil.buildSet(SummaRoot.current().getLegalEntityPartnerFacade().getAllLegalEntityPartner());
            // Removal runs after the set is built; if the query partner is not among all partners,
            // the set stays unchanged.
            legalEntityPartners.remove(getQueryLegalEntityPartner());
        } else {
            // Nur der Abfrage-LEP
            legalEntityPartners = Collections.singleton(getQueryLegalEntityPartner());
        }

        return legalEntityPartners;
    }

    /**
     * The query partner is always included, so the result is never empty. Booked partners come
     * from LNValueStorage only when the position is also a ValueHolder, and the HashSet drops
     * duplicates.
     */
    private static Set<LegalEntityPartnerItem> getPositionLegalEntityPartners(Position position) {
        final Set<LegalEntityPartnerItem> legalEntityPartners = new HashSet<LegalEntityPartnerItem>();
        legalEntityPartners.add(getQueryLegalEntityPartner());

        if (position instanceof ValueHolder) {
            legalEntityPartners.addAll(LNValueStorage.current().getBookedLegalEntityPartner((ValueHolder) position));
        }
        return legalEntityPartners;
    }

    private static LegalEntityPartnerItem getQueryLegalEntityPartner() {
        return SummaRoot.current().getLegalEntityPartnerFacade().getQueryLegalEntityPartner();
    }

    /**
     * Starts with the query partner. A consolidation reference rounding error account gets every
     * partner at once and returns before any financial area is read. Otherwise each relevant area
     * of the financial value holder adds the partners booked at the given time level and, unless
     * that level is the actual one, also those booked at the actual time level. For example, a
     * non-actual level over two areas makes four booking lookups, merged without duplicates.
     */
    private static Set<LegalEntityPartnerItem> getAccountLegalEntityPartners(Account account, FinancialValueHolder financialValueHolder,
                                                                             TimeLevel timeLevelToAdjustValue) {
        final Set<LegalEntityPartnerItem> legalEntityPartners = new HashSet<LegalEntityPartnerItem>();
        legalEntityPartners.add(getQueryLegalEntityPartner());

        if (account instanceof BookableAccount && ((BookableAccount) account).isConsolidationReferenceRoundingErrorAccount()) {
            legalEntityPartners.addAll(IteratorUtil.buildSet(SummaRoot.current().getLegalEntityPartnerFacade().getAllLegalEntityPartner()));
            return legalEntityPartners;
        }

        final Iterable<FinancialArea> financialAreas = SummaRoot.current().getOrganisationElementFacade().getRelevantFinancialAreas(financialValueHolder);
        for (FinancialArea financialArea : financialAreas) {
            // zunaechst die bei entsprechendem Zeitabschnitt gebuchten LEP's ...
            Collection<LegalEntityPartnerItem> partnerItems = account.getBookedLegalEntityPartnerItems(timeLevelToAdjustValue, financialArea);
            legalEntityPartners.addAll(partnerItems);

            // ... und anschließend die LEP's, die in der Ist-Zeit gebucht wurden
            if (!timeLevelToAdjustValue.isActualTimeLevel()) {
                partnerItems = account.getBookedLegalEntityPartnerItems(SummaRoot.current().getTimeLevelModel().getActualTimeLevel(),
                        financialArea);
                legalEntityPartners.addAll(partnerItems);
            }
        }
        return legalEntityPartners;
    }
}
