/*
 * Registers SummaDOMExternalAccessManager under its component ID and creates a new instance on
 * each call to createApplicationComponentInstance.
 */
package com.calnolio.summa.client;

import ln.application.ApplicationComponent;
import ln.application.ApplicationComponentID;
import ln.application.spi.ApplicationComponentBuilder;

public class SummaDOMExternalAccessManagerBuilder implements ApplicationComponentBuilder {
    public SummaDOMExternalAccessManagerBuilder() {
    }

    public ApplicationComponentID getApplicationComponentID() {
        return SummaDOMExternalAccessManager.APPLICATION_COMPONENT_ID;
    }

    public ApplicationComponent createApplicationComponentInstance() {
        return new SummaDOMExternalAccessManager();
    }

    /**
     * Always false, so eager start is never requested for this component.
     */
    public boolean isStartEager() {
        return false;
    }
}
