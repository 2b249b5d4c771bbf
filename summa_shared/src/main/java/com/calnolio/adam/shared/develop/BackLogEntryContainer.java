package com.calnolio.adam.shared.develop;

import java.io.Serializable;

/**
 * Interface representing an entry in the backlog (eg. a feature, project)
 */
public interface BackLogEntryContainer extends Serializable {

    /**
     * unique identifier of the represented object
     */
    long getObjectID();

    /**
     * Represents {@link BackLogEntryContainer} as a string in tool.
     */
    String getName();


    /**
     * setIsNew returns AbstractBackLogEntryContainer, so an implementation that returns itself
     * must extend that class.
     */
    boolean isNew();

    /**
     * Sets the new flag of this entry
     * @param isNew
     * @return the entry
     */
    AbstractBackLogEntryContainer setIsNew(boolean isNew);
}
