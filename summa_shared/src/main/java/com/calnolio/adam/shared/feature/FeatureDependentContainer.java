/*
 * Common view of containers tied to one feature and one release.
 */
package com.calnolio.adam.shared.feature;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

public interface FeatureDependentContainer {

    IdentifiableView getFeature();
    String getRelease();
}
