/*
 * Gives the presentation types to offer plus two model key strings; the Adapter offers every
 * PresentationType constant and returns null for both keys.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller;

import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

public interface PresentationTypeController {
    PresentationType[] getPresentationTypes();

    String getRefreshModelKey();

    String getVisibilityModelKey();

    public static class Adapter implements PresentationTypeController {
        public Adapter() {
        }

        @Override
        public PresentationType[] getPresentationTypes() {
            // values() returns a new array in declaration order on each call, so a caller may
            // change it without affecting others.
            return PresentationType.values();
        }

        @Override
        public String getRefreshModelKey() {
            return null;
        }

        @Override
        public String getVisibilityModelKey() {
            return null;
        }
    }
}
