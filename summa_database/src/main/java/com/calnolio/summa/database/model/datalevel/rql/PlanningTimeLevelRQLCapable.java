/*
 * Default REST behaviour for a planning time level wrapped as a resource. Domain ID handling and
 * the parent resource both go to the planning time level REST manager of the current root, so the
 * level is always listed under that manager. Read copies names, parent, level, icon, row format,
 * description, the usable month range as posting periods and the closed, archived and sync flags.
 * Update applies parent, names, optional description, archived flag, month range and closed flag,
 * each falling back to its current value when omitted; delete calls the inherited delete.
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.rql._message._PlanningTimeLevelRQLCapable;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Binary;
import ln.base_data.other.Bool;
import ln.base_data.time.financial.PostingPeriod;
import ln.base_data.time.interval.MonthInterval;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * Wrapper for {@link PlanningTimeLevel}.
 */
public interface PlanningTimeLevelRQLCapable extends RQLTimeLevel, Castable<PlanningTimeLevel> {

    public default int createDomainID() {
        // The three domain ID methods pass this level's casted instance to the manager unchanged.
        return SummaRoot.current().getPlanningTimeLevelRestManager().createDomainID(getCastedInstance());
    }

    public default void removeDomainID() {
        SummaRoot.current().getPlanningTimeLevelRestManager().removeDomainID(getCastedInstance());
    }

    public default void registerDomainID() {
        SummaRoot.current().getPlanningTimeLevelRestManager().registerDomainID(getCastedInstance());
    }

    @Override
    public default Resource getParentResource() {
        return SummaRoot.current().getPlanningTimeLevelRestManager();
    }

    @Read
    public default void read(_PlanningTimeLevelRQLCapable.Read read) throws ResourceException {
        PlanningTimeLevel planningTimeLevel = getCastedInstance();
        read.setName(SkinUtil.getUserDefinedName(planningTimeLevel));
        NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(planningTimeLevel); // includes attributes
        read.setAnyName(AnyName.valueOf(nameAndAttributes));
        read.setNameAndAttributes(nameAndAttributes);
        read.setParent(planningTimeLevel.getParent());

        read.setLevel(RQLUtil.calculateLevel(planningTimeLevel, false));
        read.setIcon(RQLUtil.getSymbol(planningTimeLevel));

        read.setRowFormat(RQLUtil.getRowFormat(planningTimeLevel.getRowFormatID()));
        read.setDescription(RQLUtil.getBinary(planningTimeLevel.getMediaDocument()));

        // The usable range is turned into an interval so its first and last days can be converted,
        // matching the fallbacks in MonthRangeRestUtil.
        MonthInterval monthRange = LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval(planningTimeLevel.getUsableMonthRange());
        read.setPeriodFrom((PostingPeriod) PostingPeriod.TYPE.convert(monthRange.getStart().getFirstDayOfMonth()));
        read.setPeriodTo((PostingPeriod) PostingPeriod.TYPE.convert(monthRange.getEnd().getLastDayOfMonth()));

        read.setIsClosed(planningTimeLevel.isClosed());
        read.setIsArchived(planningTimeLevel.isArchived());
        read.setIsSynchronized(planningTimeLevel.getSyncState().isSynchronized());
    }

    @Update
    default void update(_PlanningTimeLevelRQLCapable.Update update) throws ResourceException {
        PlanningTimeLevel planningTimeLevel = getCastedInstance();
        // An omitted parent falls back to the current one; any supplied parent must be a Folder or
        // the cast throws.
        planningTimeLevel.setParent((Folder) update.getParent(planningTimeLevel.getParent()));
        RQLUtil.updateNameAndAttributes(planningTimeLevel,
                update.getNameAndAttributes(SkinUtil.createNameAndAttributes(planningTimeLevel)));
        // The description changes only when one is supplied; null here cannot clear it.
        Binary descriptionBinary = update.getDescription(null);
        if (descriptionBinary != null) {
            planningTimeLevel.setDescriptionMediaDocument(RQLUtil.toMediaDocument(descriptionBinary));
        }

        // Omitted flags fall back to the current value wrapped as Bool, so the level keeps its
        // state.
        planningTimeLevel.setArchived(update.getIsArchived(Bool.valueOf(planningTimeLevel.isArchived())).booleanValue());
        // Period fields left out of the request fall back to the start and end of the current
        // usable range, so only the supplied end changes.
        planningTimeLevel.setMonthRange(MonthRangeRestUtil.retrieveMonthRangeFromUpdate(update, planningTimeLevel.getUsableMonthRange()));
        planningTimeLevel.setClosed(update.getIsClosed(Bool.valueOf(planningTimeLevel.isClosed())).booleanValue());
    }

    @Delete
    default void deleteResource() {
        // The REST delete maps directly onto the inherited delete of the wrapped level.
        delete();
    }

}
