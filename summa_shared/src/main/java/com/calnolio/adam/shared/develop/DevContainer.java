package com.calnolio.adam.shared.develop;

import com.calnolio.user.shared.datamodel.UserTreeDataNode;

/**
 * Interface describing all features and methods a development object should have (e.g. DevOrders, Features)
 */
public interface DevContainer extends BackLogEntryContainer {

  /**
   * the id of the parent feature. When the DevContainer is a feature, this method will return its own objectID.
   *
   * @return FeatureObjectID of the parent feature
   */
  long getFeatureObjectID();

  /**
   * customer this entry belongs to
   */
  UserTreeDataNode getOwner();


  /**
   * Get the release of this Container.
   *
   * @return release represented by a string.
   */
  String getRelease();

  /**
   * {ln.base_data.objects.DataObjectID} the containerObject is assigned to
   */
  Object getAssignment();

  /**
   * {ln.base_data.objects.DataObjectID} of the dev team that is working on the feature
   */
  Object getSDTeam();


}
