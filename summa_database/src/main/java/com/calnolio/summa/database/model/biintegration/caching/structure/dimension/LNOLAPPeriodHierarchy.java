/*
 * Period hierarchy that clears itself rather than updating single elements when time-level or time
 * notifications arrive. Which events clear it depends on the period configuration of the subset
 * found by this hierarchy's object ID. Remove and edit events clear it for all-time-level and
 * select-time-level configurations, while inserts clear it only for all-time-level ones. doUpdate
 * returns whether a clear took place.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.dimension;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.summa.database.model.biintegration.caching.OLAPCacheController;
import com.calnolio.summa.database.model.biintegration.financialdimensions.AllTimeLevelPeriodConfiguration;
import com.calnolio.summa.database.model.biintegration.financialdimensions.PeriodDimensionSubset;
import com.calnolio.summa.database.model.biintegration.financialdimensions.SelectTimeLevelPeriodConfiguration;

import java.util.HashSet;
import java.util.Set;

public class LNOLAPPeriodHierarchy extends LNOLAPHierarchy {

	public LNOLAPPeriodHierarchy(LNOLAPDimension dimension) {
		super(dimension);
	}

	@Override
	protected Set<NotificationKey> getNotificationKeysForDimension() {
		// A new mutable set of the three controller keys is built on every call. The double-brace
		// initialiser makes an anonymous HashSet subclass, hence the serial warning suppression.
		@SuppressWarnings("serial") Set<NotificationKey> keys = new HashSet<NotificationKey>() { {
			add(OLAPCacheController.ACTUAL_TIME_LEVEL_NOTIFICATION_KEY);
			add(OLAPCacheController.PLANNING_TIME_LEVEL_NOTIFICATION_KEY);
			add(OLAPCacheController.TIME_NOTIFICATION_KEY);
		} };
		return keys;
	}

	@Override
	protected boolean doUpdate(ModelEvent modelEvent) {
		//hierarchies always get cleared (instead of updated).
		boolean result = false;

		// Remove and edit events share one branch, since both lead to the same clearing rule.
		if (modelEvent instanceof IdentifiableRemoveEvent || modelEvent instanceof IdentifiableEditEvent) {
			//get subset variant
			PeriodDimensionSubset periodSubset = IdentifiableManager.current().getIdentifiableThrowRuntimeException(getObjectID());

			//all or selected time levels: clear hierarchy
			if (periodSubset.getPeriodConfiguration() instanceof AllTimeLevelPeriodConfiguration ||
					periodSubset.getPeriodConfiguration() instanceof SelectTimeLevelPeriodConfiguration) {
				clear();
				result = true;
			}

		} else if (modelEvent instanceof IdentifiableInsertEvent) {
			//get subset variant
			PeriodDimensionSubset periodSubset = IdentifiableManager.current().getIdentifiableThrowRuntimeException(getObjectID());

			//all time levels: clear hierarchy
			if (periodSubset.getPeriodConfiguration() instanceof AllTimeLevelPeriodConfiguration) {
				// With a select-time-level configuration an insert leaves the hierarchy as it is.
				// Other configurations and other event types also return false.
				clear();
				result = true;
			}
		}
		return result;
	}

}
