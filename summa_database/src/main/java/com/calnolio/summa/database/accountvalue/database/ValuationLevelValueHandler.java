/*
 * Reads and writes account values for valuation levels. A read on a delta level returns the stored
 * value only when its delta type fits the key's booking type and the access mode. A read on a
 * group adds the stored values of qualifying assigned deltas, switching the mutable key to each
 * delta and restoring it afterwards; any other level yields the empty array. Writes store under
 * the current level, then repeat the store once per valuation level group with the context marked
 * aggregated, and restore the context at the end.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;

import ln.imdb.Revision;

/**
 * Handler that computes the {@link TechnicalValueArray} for the {@link ValuationLevel} of the passed
 * {@link MutableValueKey}, summing up the assigned deltas for valuation level groups.
 */
public class ValuationLevelValueHandler implements ValueReader, StoringValueHandler {

    /**
     * The class holds no state, so one shared instance serves both reading and storing.
     */
    private static final ValuationLevelValueHandler INSTANCE = new ValuationLevelValueHandler();

    static ValuationLevelValueHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public TechnicalValueArray getValue(MutableValueKey key, LNValueStorage storage, Revision revision) {
        var valuationLevel = key.getValuationLevel();
        var currentValTArray = TechnicalValueArray.getEmptyArray();

        if (valuationLevel instanceof ValuationLevelDelta) {
            var valuationLevelDeltaType = ((ValuationLevelDelta) valuationLevel).getValuationLevelDeltaType();
            if (SummaRoot.current().getOrganisationElementFacade()
                    .valuationLevelTypeFitsForBookingValuationLevelType(valuationLevelDeltaType, key.getBookingValuationLevelType())
                    && isDeltaIncluded(key, valuationLevelDeltaType)) {
                // Both checks must pass; e.g. a consolidation delta read under
                // EXCLUDE_CONSOLIDATION_DELTAS stays empty.
                currentValTArray = DatabaseValueHandler.getInstance().getValue(key, storage, revision);
            }
        } else if (valuationLevel instanceof ValuationLevelGroup) {
            // A group's own stored value is left out for consolidation bookings, leaving only the
            // summed deltas.
            if (key.getBookingValuationLevelType() != BookingValuationLevelType.CONSOLIDATION_BOOKING) {
                currentValTArray = DatabaseValueHandler.getInstance().getValue(key, storage, revision);
            }

            boolean cacheable = key.isCacheable();
            boolean takeDefaultDelta = cacheable && key.getValuationLevelValueAccess() == ValuationLevelValueAccess.DEFAULT;
            for (ValuationLevelDelta dl : ((ValuationLevelGroup) valuationLevel).getAssignedValuationLevels()) {
                var vDt = dl.getValuationLevelDeltaType();
                //cacheable keys only take consolidation deltas, and only with default access
                if (!(!cacheable && isDeltaIncluded(key, vDt))
                        && !(takeDefaultDelta && vDt == ValuationLevelDeltaType.CONSOLIDATION_DELTA)) {
                    continue;
                }
                if (!SummaRoot.current().getOrganisationElementFacade()
                        .valuationLevelTypeFitsForBookingValuationLevelType(vDt, key.getBookingValuationLevelType())) {
                    continue;
                }
                //for summation, we fall back to the single element's value holder access
                key.setValuationLevel(dl);
                // The key now names the delta, so DatabaseValueHandler reads that delta's own
                // value, and the results of all passing deltas accumulate.
                currentValTArray = currentValTArray.sum(DatabaseValueHandler.getInstance().getValue(key, storage, revision));
            }
            //reset valuation level in the key
            key.setValuationLevel(valuationLevel);
        }
        // Levels that are neither delta nor group return the empty array.
        return currentValTArray;
    }

    private boolean isDeltaIncluded(MutableValueKey key, ValuationLevelDeltaType type) {
        // DEFAULT admits every delta type, and each of the other two modes admits exactly one; a
        // new mode must be handled here or reads throw.
        switch (key.getValuationLevelValueAccess()) {
            case DEFAULT:
                return true;
            case EXCLUDE_CONSOLIDATION_DELTAS:
                return type == ValuationLevelDeltaType.DEFAULT_DELTA;
            case CONSOLIDATION_DELTAS_ONLY:
                return type == ValuationLevelDeltaType.CONSOLIDATION_DELTA;
            default:
                throw new IllegalArgumentException("snh: unknown type: " + key.getValuationLevelValueAccess());
        }
    }

    @Override
    public void storeAccountValueUpdate(ValueStoreContext storeContext, InnerAccountValueUpdate accountValueUpdate, PersistentValueUpdater2 valueUpdater) {
        // The update is first stored for the context's current valuation level.
        LegalEntityPartnerValueHandler.getInstance().storeAccountValueUpdate(storeContext, accountValueUpdate, valueUpdater);

        //propagate value update to all groups in original context
        //pass updater as is
        final var finPos = storeContext.getFinancialPositions();
        // Without financial positions no group is updated.
        if (!finPos.isEmpty()) {
            var oldValuationLevel = storeContext.getValuationLevel();
            var oldAggregateState = storeContext.isAggregated();

            final var groups = storeContext.getValuationLevelGroups();
            // Every group reuses the same context object, so level and aggregated flag are
            // overwritten per iteration and restored below for the caller.
            groups.forEach(level -> {
                storeContext.setValuationLevel(level);
                storeContext.setAggregated(true);
                LegalEntityPartnerValueHandler.getInstance().storeAccountValueUpdate(storeContext, accountValueUpdate, valueUpdater);
            });

            //reset context
            storeContext.setAggregated(oldAggregateState);
            storeContext.setValuationLevel(oldValuationLevel);
        }
    }
}
