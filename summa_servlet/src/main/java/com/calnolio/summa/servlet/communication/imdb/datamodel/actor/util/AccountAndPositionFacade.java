/*
 * Maps each booked account to reference objects for the financial areas visible to it, split into
 * reporting references and consolidation references, and writes the result into two maps owned by
 * the caller. fillAccountToFinancialAreaMap walks every booked account of the current root and
 * passes each one to updateAccountToFinancialAreaMap with one cache shared for that pass, so each
 * area yields a single Ref instance. The references are collected at once, but the map writes are
 * wrapped in a Runnable and handed to the supplied consumer, which decides when they run. An
 * account with no references of a kind gets no entry in that map instead of an empty set.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util;

import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.fi_api.accounting_unit.ConsolidationReportingEntityRef;
import com.calnolio.fi_api.accounting_unit.ReportingEntityRef;
import com.calnolio.fi_api.category.AccountRef;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.group.ConsolidationScopeRef;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.servlet.communication.imdb.datamodel.AccountFinancialAreaHelper;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers only; there is no instance state.
 */
public final class AccountAndPositionFacade {
    private AccountAndPositionFacade() {
        // Throws even when reached through reflection, so no instance can exist.
        throw new ShouldNeverHappenException("snh");
    }

    /**
     * Asks the security manager of the current context whether it grants VIEW_NOT_BOOKED_ACCOUNTS;
     * the result is not cached.
     */
    public static boolean hasViewNotBookedAccountsPermission() {
        return com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.AccountPermissions.VIEW_NOT_BOOKED_ACCOUNTS);
    }

    public static void fillAccountToFinancialAreaMap(@NotNull WMap<AccountRef, RSet<Ref>> accountReportingRefs,
                                                     @NotNull WMap<AccountRef, RSet<Ref>> accountConsolidationRefs,
                                                     Consumer<Runnable> updateAndSendConsumer) {
        // The cache lives only for this one pass over the booked accounts, so a Ref built for an
        // area is reused by every later account that sees the same area.
        WMap<FinancialArea, Ref> areaRefCache = WMap.of();
        SummaRoot.current().getValueStorage().getBookedDimensionUsage().getBookedAccounts().forEach(
                account -> updateAccountToFinancialAreaMap(accountReportingRefs, accountConsolidationRefs, account,
                                                           areaRefCache, updateAndSendConsumer));
    }

    /**
     * The two maps are written only inside the Runnable given to updateAndSendConsumer. A null
     * areaRefCache makes collectReferences build a fresh Ref for every area.
     */
    public static void updateAccountToFinancialAreaMap(@NotNull WMap<AccountRef, RSet<Ref>> accountReportingRefs,
                                                       @NotNull WMap<AccountRef, RSet<Ref>> accountConsolidationRefs,
                                                       @NotNull Account account,
                                                       @Nullable WMap<FinancialArea, Ref> areaRefCache,
                                                       @NotNull Consumer<Runnable> updateAndSendConsumer) {
        Set<? extends FinancialArea> visibleFinancialAreas = AccountFinancialAreaHelper.getVisibleFinancialAreas(account);
        WSet<Ref> reportingRefs = WSet.of();
        WSet<Ref> consolidationRefs = WSet.of();
        // Only the id is captured for the deferred update, so the Runnable needs the id and the
        // two collected sets but not the Account itself.
        long objectID = account.getObjectID();
        collectReferences(visibleFinancialAreas,
                          reportingRefs, consolidationRefs,
                          areaRefCache);

        // Nothing in the maps changes until the consumer runs this Runnable, and nothing changes
        // if it never runs it.
        updateAndSendConsumer.accept(() -> {
            AccountRef ref = AccountRef.of(objectID);
            // An empty set is never stored. absent leaves the account without an entry, and force
            // stores the new set in place of any earlier one.
            if (reportingRefs.isEmpty()) {
                accountReportingRefs.absent(ref);
            } else {
                accountReportingRefs.force(ref, reportingRefs);
            }

            if (consolidationRefs.isEmpty()) {
                accountConsolidationRefs.absent(ref);
            } else {
                accountConsolidationRefs.force(ref, consolidationRefs);
            }
        });
    }

    /**
     * Sorts each area by the identity of its metadata constant. Accounting areas and consolidation
     * accounting areas go to reportingRefs, and consolidation areas go to consolidationRefs.
     */
    private static void collectReferences(@NotNull Set<? extends FinancialArea> areas,
                                          @NotNull WSet<Ref> reportingRefs,
                                          @NotNull WSet<Ref> consolidationRefs,
                                          @Nullable WMap<FinancialArea, Ref> refsByArea) {
        for (FinancialArea area : areas) {
            // Every area must be a ConsolidatableElement, or the cast throws ClassCastException.
            ConsolidatableElementMetaData metaData = ((ConsolidatableElement) area).getMetaData();
            if (metaData == AccountingAreaElementMetaData.ACCOUNTING_AREA) {
                // With a cache, presentReturningValue hands back the Ref already stored for this
                // area or builds and stores one. Without a cache, a new Ref is built each time.
                Ref ref = refsByArea != null
                          ? refsByArea.presentReturningValue(area, () -> ReportingEntityRef.of(area.getObjectID()))
                          : ReportingEntityRef.of(area.getObjectID());
                reportingRefs.inject(ref);
            } else if (metaData == ConsolidationAreaElementMetaData.CONSOLIDATION_AREA) {
                Ref ref = refsByArea != null
                          ? refsByArea.presentReturningValue(area,
                                                             () -> ConsolidationScopeRef.of(area.getObjectID()))
                          : ConsolidationScopeRef.of(area.getObjectID());
                consolidationRefs.inject(ref);
            } else if (metaData == AccountingAreaElementMetaData.CONSOLIDATION_ACCOUNTING_AREA) {
                Ref ref = refsByArea != null
                          ? refsByArea.presentReturningValue(area,
                                                             () -> ConsolidationReportingEntityRef.of(area.getObjectID()))
                          : ConsolidationReportingEntityRef.of(area.getObjectID());
                reportingRefs.inject(ref);
            } else {
                // Any other metadata aborts the walk with an exception, so for a fill it also
                // stops the remaining accounts.
                throw new ShouldNeverHappenException("implement me");
            }
        }
    }
}
