/*
 * Lists the key dimensions of a transfer bundle, each with a display label and a constant-specific
 * method that reads its value from a bundle as a string. The configuration above uses these string
 * values to match and build bundles.
 */
package com.calnolio.summa.shared.etl.fsa.transformation;

import com.calnolio.summa.shared.etl.fsa.transfer.TransferBundle;

/**
 * A mapping for key dimensions and the according bundle property
 */
public enum BundleDimensionType {
    ADJUSTMENTLEVEL("AdjustmentLevel") {
        @Override
        public String getBundleDimensionValue(TransferBundle bundle) {
            return bundle.getAdjustmentLevelCode();
        }
    },
    DATALEVEL("DataLevel") {
        @Override
        public String getBundleDimensionValue(TransferBundle bundle) {
            return bundle.getDataLevelCode();
        }
    },
    LEGALENTITY("LegalEntity") {
        @Override
        public String getBundleDimensionValue(TransferBundle bundle) {
            // The legal entity value is the bundle's accounting area code.
            return bundle.getAccountingAreaCode();
        }
    },
    FISCALYEAR("FiscalYear") {
        @Override
        public String getBundleDimensionValue(TransferBundle bundle) {
            // The year is turned into a decimal string so that every dimension value fits one
            // string-keyed map.
            return Integer.toString(bundle.getFiscalYear());
        }
    },;

    private String label;

    BundleDimensionType(String label) {
        this.label = label;
    }

    public abstract String getBundleDimensionValue(TransferBundle bundle);

    @Override
    public String toString() {
        return label;
    }

    /**
     * Compares labels such as "DataLevel" case-sensitively rather than constant names, and returns
     * null for an unknown or null label.
     */
    public static BundleDimensionType byName(String label) {
        for (BundleDimensionType type : values()) {
            if (type.toString().equals(label)) {
                return type;
            }
        }
        return null;
    }
}
