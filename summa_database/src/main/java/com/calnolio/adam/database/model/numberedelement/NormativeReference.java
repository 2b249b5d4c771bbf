package com.calnolio.adam.database.model.numberedelement;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.lisa.resources.SymbolOwner;

/**
 * Represents a general reference to a {@link NumberedElement}. {@link NumberedElement} implements this
 * interface, but a normative reference does not necessarily have to be a numbered element.
 */
public interface NormativeReference extends Identifiable, PersistentNotificationKey, SymbolOwner {

    /**
     * Returns the identifier of this element for reference in normative language.
     */
    String getElementURI();

}
