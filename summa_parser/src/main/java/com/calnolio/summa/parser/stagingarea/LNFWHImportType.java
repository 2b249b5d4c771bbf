package com.calnolio.summa.parser.stagingarea;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Enumeration of the different types of data that can be imported from the LNFWH.
 */
public enum LNFWHImportType {

    /**
     * DEFAULT and INSTANT both return 3, so a code alone does not identify a constant.
     */
    DEFAULT(UIText.DE("Verkehrszahlen oder Salden (Auswahl beim Import)")) {
        @Override
        public byte getDefaultImportType() {
            return 3;
        }
    },
    DURATION(UIText.DE("Verkehrszahlen")) {
        @Override
        public byte getDefaultImportType() {
            return 2;
        }
    },
    INSTANT(UIText.DE("Salden")) {
        @Override
        public byte getDefaultImportType() {
            return 3;
        }
    },
    INSTANT_TRANSACTIONCATEGORY(UIText.DE("Salden - nur Spiegel")) {
        @Override
        public byte getDefaultImportType() {
            return 4;
        }
    },
    DURATION_AUTOBOOKING(UIText.DE("Verkehrszahlen inkl. automatischer Gegenbuchung (nur Plan)")) {
        @Override
        public byte getDefaultImportType() {
            return 1;
        }
    },
    OPENING_BALANCE(UIText.DE("Eröffnungsbilanzwerte")) {
        @Override
        public byte getDefaultImportType() {
            return 5;
        }
    };

    /** The text describing this import type. */
    private final UIText displayText;

    /**
     * Private constructor.
     * 
     * @param displayText description of the import type
     */
    private LNFWHImportType(@NotNull UIText displayText) {
        this.displayText = displayText;
    }

    /** @return the default import type code */
    public abstract byte getDefaultImportType();

    /** @return the description for this import type */
    public UIText getDescription() {
        return this.displayText;
    }

    /**
     * Shows the localized description, so widgets that render the enum with toString display
     * readable text.
     */
    @Override
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString(this.displayText);
    }
}
