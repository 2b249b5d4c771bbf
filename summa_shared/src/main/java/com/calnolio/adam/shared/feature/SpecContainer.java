/*
 * Represents a specification backlog entry bound to one feature and one release. Id, name and new
 * flag go to NumberedElementBackLogEntryContainer; feature and release are kept here to satisfy
 * FeatureDependentContainer.
 */
package com.calnolio.adam.shared.feature;

import com.calnolio.adam.shared.numberedelement.NumberedElementBackLogEntryContainer;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import ln.base_data.text.Name;

public class SpecContainer extends NumberedElementBackLogEntryContainer implements FeatureDependentContainer {

    private final IdentifiableView feature;
    private final String release;

    /**
     * Neither feature nor release is checked, so both may be null.
     */
    public SpecContainer(long objectID, Name name, boolean isNew, IdentifiableView feature, String release) {
        super(objectID, name, isNew);
        this.feature = feature;
        this.release = release;
    }

    @Override
    public IdentifiableView getFeature() {
        return feature;
    }

    @Override
    public String getRelease() {
        return release;
    }
}
