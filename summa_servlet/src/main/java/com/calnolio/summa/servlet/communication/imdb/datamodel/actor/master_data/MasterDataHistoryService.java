/*
 * Serves group histories, direct consolidation scope histories, historical exchange rates and
 * first inclusion periods for a group and data level. Each public load method runs the same fixed
 * sequence: permission checks, resolving the data level to a TimeLevel, fetching MasterData from
 * the configured MasterDataSource, and handing it to MasterDataConverter together with a fresh
 * IdentifiableDataModelAdapter. The default source looks up the master data module registered for
 * the group and time level and loads it from MasterDataApplicationComponent. The other constructor
 * lets a different source be plugged in.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.master_data;

import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.time.MonthOfYear;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.fi_api.common.CustomFailureReason;
import com.calnolio.fi_api.currency.HistoricalExchangeRates;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.fi_api.group.ConsolidationUnitRef;
import com.calnolio.fi_api.group.DirectConsolidationScopeHistory;
import com.calnolio.fi_api.group.GroupHistory;
import com.calnolio.fi_api.group.GroupRef;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.actor.master_data.MasterData;
import com.calnolio.lisa.actor.master_data.MasterDataApplicationComponent;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.ConsolidatedStatementRQLUtil;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.concurrent.ExecutionException;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.permission.Permission;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.module.ModuleKey;

import org.jetbrains.annotations.NotNull;

/**
 * Loads the master data of a group and data level and derives histories, exchange rates and inclusion periods from it.
 */
final class MasterDataHistoryService {

    /**
     * Loading seam that the constructor taking a source fills.
     */
    interface MasterDataSource {
        MasterData get(GroupRef group, TimeLevel level)
                throws DatabaseException, TimeoutException, InterruptedException, ExecutionException;
    }

    private final MasterDataSource source;

    MasterDataHistoryService() {
        // Binds the default loader that resolves the module key through
        // ConsolidatedStatementRQLUtil.
        this(MasterDataHistoryService::loadMasterData);
    }

    MasterDataHistoryService(MasterDataSource source) {
        this.source = source;
    }

    @NotNull
    GroupHistory loadGroupHistory(GroupRef group, DataLevelRef dataLevel)
            throws DatabaseException, TimeoutException, InterruptedException, ExecutionException {
        // Permissions are checked before anything is loaded, so a caller without access gets
        // NO_PERMISSION before the data level is resolved or cast.
        checkPermissions(group, dataLevel);
        TimeLevel timeLevel = (TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(dataLevel.oid);
        MasterData masterData = source.get(group, timeLevel);
        // The history begins at the first usable month of the time level; a first month with year
        // 2021 and month-of-year 4 becomes MonthOfYear.of(2021, 4).
        Month startMonth = timeLevel.getUsableMonthRange().getFirstMonth();
        return MasterDataConverter.calculateGroupHistory(masterData, MonthOfYear.of(startMonth.getYear(), startMonth.getMonthOfYear()), new IdentifiableDataModelAdapter());
    }

    @NotNull
    DirectConsolidationScopeHistory loadDirectConsolidationScopeHistory(GroupRef group, DataLevelRef dataLevel)
            throws DatabaseException, TimeoutException, InterruptedException, ExecutionException {
        checkPermissions(group, dataLevel);
        TimeLevel timeLevel = (TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(dataLevel.oid);
        MasterData masterData = source.get(group, timeLevel);
        Month startMonth = timeLevel.getUsableMonthRange().getFirstMonth();
        // Same start-month derivation as the group history, passed to the direct-scope
        // calculation.
        return MasterDataConverter.calculateDirectConsolidationScopeHistory(masterData, MonthOfYear.of(startMonth.getYear(), startMonth.getMonthOfYear()), new IdentifiableDataModelAdapter());
    }

    @NotNull
    HistoricalExchangeRates loadHistoricalRates(GroupRef group, DataLevelRef dataLevel, MonthOfYearInterval interval)
            throws ExecutionException, DatabaseException, InterruptedException, TimeoutException {
        checkPermissions(group, dataLevel);
        TimeLevel timeLevel = (TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(dataLevel.oid);
        MasterData masterData = source.get(group, timeLevel);
        // The interval comes from the caller, not from the time level's usable range.
        return MasterDataConverter.calculateHistoricalRates(masterData, interval, new IdentifiableDataModelAdapter());
    }

    IMap<ConsolidationUnitRef, MonthOfYear> loadFirstPeriodsOfInclusion(GroupRef group, DataLevelRef dataLevel, IList<ConsolidationUnitRef> units)
            throws ExecutionException, DatabaseException, InterruptedException, TimeoutException {
        checkPermissions(group, dataLevel);
        TimeLevel timeLevel = (TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(dataLevel.oid);
        MasterData masterData = source.get(group, timeLevel);
        // Only the listed units are evaluated.
        return MasterDataConverter.firstPeriodsOfInclusion(masterData, units, new IdentifiableDataModelAdapter());
    }

    /**
     * Package-visible and static, so it can be used without an instance.
     */
    static Permission workspacePermission() {
        return ConsolidatedStatementRQLUtil.findConsolidatedStatementWorkspace()
                .getPermission(false);
    }

    private static MasterData loadMasterData(GroupRef group, TimeLevel dataLevel) throws DatabaseException, TimeoutException, InterruptedException, ExecutionException {
        // The module is keyed by the group oid and the time level's object ID; if none is
        // registered, the supplier below builds the error.
        ModuleKey masterDataKey = (ModuleKey) ConsolidatedStatementRQLUtil.getMasterDataModule(group.oid, dataLevel.getObjectID())
                .orElseThrow(() -> {
                    // Names are only fetched on a miss, so the normal path does no extra lookups.
                    Data groupName = (Data) IdentifiableManager.current().getIdentifiableThrowRuntimeException(group.oid).getName();
                    Data dataLevelName = (Data) dataLevel.getName();
                    UIText message = (UIText) (Object) UIText.textDE("F\u00fcr die Kombination aus Konzern '%1' und Datenebene '%2' wurde keine App f\u00fcr die Stammdatenverwaltung angelegt. Bitte legen Sie zuerst eine App f\u00fcr die Stammdatenverwaltung an und konfigurieren Sie sie.")
                            .param("%1", groupName)
                            .param("%2", dataLevelName)
                            .build();
                    // The German message is translated with the UI locale's data format context
                    // and raised as a not-found Failure.
                    return new ActorRuntimeException(Failure.notFound(message.translate(UILocaleManager.getInstance().getDataFormatContext()).stringValue()));
                });
        // Loading may block and raise the declared database, timeout, interruption and execution
        // exceptions.
        return MasterDataApplicationComponent.getInstance().getMasterData(masterDataKey);
    }

    /**
     * Runs three checks in order: workspace access, view access on the group, view access on the
     * data level. The first one that fails stops the sequence with a NO_PERMISSION Failure.
     */
    private void checkPermissions(GroupRef group, DataLevelRef dataLevel) {
        // without the following checks, this component can be used to bypass permission checking.

        com.calnolio.permission.SecurityManager securityManager = com.calnolio.permission.SecurityManager.current();
        try {
            // Each catch also intercepts any ActorRuntimeException thrown by hasPermission, not
            // only the one raised in the block.
            boolean workspaceAccess = securityManager.hasPermission(workspacePermission());
            if (!workspaceAccess) {
                Data message = (Data) UIText.textDE("Sie haben nicht die Berechtigung, auf den Arbeitsbereich '%1' zuzugreifen.")
                        .param("%1", (Data) UIName.DE("Konzernabschl\u00fcsse"))
                        .build();
                throw new ActorRuntimeException(Failure.ofReason(CustomFailureReason.NO_PERMISSION, DisplayDataFormatContextManager.toDisplayString(message)));
            }
        } catch (ActorRuntimeException e) {
            throw unwrapFailure(e);
        }

        try {
            boolean viewAccessOnGroup = securityManager.hasPermission(SummaPermissions.createConsolidationAreaAccessPermission(group.oid, false));
            if (!viewAccessOnGroup) {
                // The message shows the raw group oid rather than the group's name.
                Data message = (Data) UIText.textDE("Sie haben nicht die Berechtigung das Objekt '%1' zu sehen!")
                        .param("%1", group.oid)
                        .build();
                throw new ActorRuntimeException(Failure.ofReason(CustomFailureReason.NO_PERMISSION, DisplayDataFormatContextManager.toDisplayString(message)));
            }
        } catch (ActorRuntimeException e) {
            throw unwrapFailure(e);
        }

        try {
            boolean viewAccessOnDataLevel = securityManager.hasPermission(SummaPermissions.createTimeLevelAccessPermission(dataLevel.oid, false));
            if (!viewAccessOnDataLevel) {
                // The data level is likewise identified by its oid in the message.
                Data message = (Data) UIText.textDE("Sie haben nicht die Berechtigung das Objekt '%1' zu sehen!")
                        .param("%1", dataLevel.oid)
                        .build();
                throw new ActorRuntimeException(Failure.ofReason(CustomFailureReason.NO_PERMISSION, DisplayDataFormatContextManager.toDisplayString(message)));
            }
        } catch (ActorRuntimeException e) {
            throw unwrapFailure(e);
        }
    }

    /**
     * Returns the same instance, so each rethrow keeps the original Failure and stack trace.
     */
    private static ActorRuntimeException unwrapFailure(ActorRuntimeException e) {
        return e;
    }

}
