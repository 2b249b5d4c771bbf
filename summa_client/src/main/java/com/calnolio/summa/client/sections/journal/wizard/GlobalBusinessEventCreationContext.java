/*
 * A creation context for global container business events that adds a global-selected flag; the
 * form business event dialog receives this type.
 */
package com.calnolio.summa.client.sections.journal.wizard;

/**
 * Context used to create global container BEs
 */
class GlobalBusinessEventCreationContext extends BusinessEventCreationContext {
    private final boolean globalSelected;

    GlobalBusinessEventCreationContext(
        BusinessEventCreationContextBuilder builder, boolean theGlobalSelected) {
        super(builder);
        globalSelected = theGlobalSelected;
    }

    boolean isGlobalSelected() {
        return globalSelected;
    }

    @Override
    public String toString() {
        return super.toString() + " |isGlobalSelected: " + globalSelected;
    }
}
