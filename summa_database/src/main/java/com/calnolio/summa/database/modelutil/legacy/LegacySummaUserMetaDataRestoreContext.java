/*
 * Supplies a user metadata restore context whose only event updater is a
 * LegacyAuditTrailPermissionUpdater. create is the only way to build one, because the constructor
 * is private.
 */
package com.calnolio.summa.database.modelutil.legacy;

import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.user.database.model.UserMetaDataRestoreContext;

public class LegacySummaUserMetaDataRestoreContext implements UserMetaDataRestoreContext {

  final RSet<UserMetaDataRestoreContext.EventUpdater> eventUpdaters;

  private LegacySummaUserMetaDataRestoreContext(
      RSet<UserMetaDataRestoreContext.EventUpdater> eventUpdaters) {
    this.eventUpdaters = eventUpdaters;
  }
  
  public static UserMetaDataRestoreContext create() {
    WSet<UserMetaDataRestoreContext.EventUpdater> eventUpdaters = WSet.of(
        new LegacyAuditTrailPermissionUpdater());

    // The raw RSet cast lets the WSet be passed where an RSet of event updaters is expected.
    return new LegacySummaUserMetaDataRestoreContext((RSet) eventUpdaters);
  }

  @Override
  public RSet<EventUpdater> getEventUpdaters() {
    return eventUpdaters;
  }

}
