package com.calnolio.adam.database.model.feature;

import com.calnolio.adam.database.model.numberedelement.NormativeReference;
import com.calnolio.adam.database.model.numberedelement.NumberedElement;
import com.calnolio.adam.database.model.numberedelement.Referenceable;
import com.calnolio.adam.shared.feature.SpecCategory;

/**
 * Interface for numbered, referenceable elements that are part of the spec hierarchy.
 */
public interface Spec extends NumberedElement<SpecCategory>, Referenceable<NormativeReference> {
    FeatureNode getFeatureNode();
    boolean isValid();
    /**
     * This is always the exact negation of isValid, so implementors define only isValid.
     */
    default boolean isInvalid() {
        return !isValid();
    }
}
