/*
 * Converts stored legacy byte codes into the current consolidation main and sub type enums through
 * two static lookups, MainType.getFromLegacy and SubType.getFromLegacy. Each lookup tests the byte
 * against its fixed codes in turn and throws IllegalStateException for any code it does not know.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.ConsolidationSubType;

/**
 * Utility class to map legacy consolidation type to new type.
 * 
 */
public final class ConsolidationTypeLegacySupport {

    public static class MainType {

        /**
         * Main type codes run from 1 to 3; there is no main type for 0.
         */
        private static final byte LEGACY_LIABILITIES = 1;

        private static final byte LEGACY_PROFIT_LOSS = 2;

        private static final byte LEGACY_IC_PROFIT_ELIMINATION = 3;

        public static ConsolidationMainType getFromLegacy(byte t) {
            if (t == LEGACY_LIABILITIES) {
                return ConsolidationMainType.LIABILITIES_CONSOLIDATION;
            }
            if (t == LEGACY_PROFIT_LOSS) {
                return ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION;
            }
            if (t == LEGACY_IC_PROFIT_ELIMINATION) {
                return ConsolidationMainType.IC_PROFIT_ELIMINATION;
            }
            // Any other byte, for example 0 or 4, ends here.
            throw new IllegalStateException("snh: unknown legacy type: " + t);
        }
    }

    public static class SubType {

        /**
         * Sub type codes start at 0, unlike main type codes, and run to 3.
         */
        private static final byte LEGACY_PARTNER_ACCOUNT = 0;

        private static final byte LEGACY_ACCOUNT = 1;

        private static final byte LEGACY_INTER_COMPANY = 2;

        private static final byte LEGACY_IC_PROFIT_ELIMINATION_IN_STOCKS = 3;

        public static ConsolidationSubType getFromLegacy(byte t) {
            if (t == LEGACY_PARTNER_ACCOUNT) {
                return ConsolidationSubType.PARTNER_ACCOUNT_CONSOLIDATION;
            }
            if (t == LEGACY_ACCOUNT) {
                return ConsolidationSubType.ACCOUNT_CONSOLIDATION;
            }
            if (t == LEGACY_INTER_COMPANY) {
                return ConsolidationSubType.INTER_COMPANY_CONSOLIDATION;
            }
            if (t == LEGACY_IC_PROFIT_ELIMINATION_IN_STOCKS) {
                return ConsolidationSubType.IC_PROFIT_ELIMINATION_IN_STOCKS;
            }
            // For example a stored 4 or a negative byte is rejected here rather than mapped to a
            // default.
            throw new IllegalStateException("snh: unknown legacy type: " + t);
        }
    }
    
}
