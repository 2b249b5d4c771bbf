/*
 * Labels stored values by where they came from, and gives each of its sixteen constants a one-byte
 * id, a flag for whether it counts toward the total value, and a factory for its
 * EnhancedPersistentValue kind. Period-end and carry-forward sources create
 * ComplexEnhancedPersistentValue; rounding, quote, conversion and saldo-switch sources create
 * SimpleEnhancedPersistentValue. Static helpers pair each saldo-switch source with its period-end
 * part, and build the map of every source that aggregates, with null standing for the total value
 * itself.
 */
package com.calnolio.summa.database.accountvalue.database;

import java.util.Map;

import org.eclipse.collections.impl.map.mutable.UnifiedMap;

public enum ValueSource {

    /**
     * The byte ids run from 1 to 16 in declaration order, so a new constant needs an id that no
     * other constant uses.
     */
    CURRENCY_ROUNDING_ERROR((byte)1) {
        @Override
        public boolean shouldAggregateToTotalValue() {
            return true;
        }

        @Override
        public EnhancedPersistentValue createEnhancedPersistentValue() {
            return new SimpleEnhancedPersistentValue();
        }
    },

    PERIOD_END((byte)2) {
        @Override
        public boolean shouldAggregateToTotalValue() {
            return true;
        }

        @Override
        public EnhancedPersistentValue createEnhancedPersistentValue() {
            return new ComplexEnhancedPersistentValue();
        }
    },

    CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO((byte)3) {
        @Override
        public boolean shouldAggregateToTotalValue() {
            return true;
        }

        @Override
        public EnhancedPersistentValue createEnhancedPersistentValue() {
            return new ComplexEnhancedPersistentValue();
        }
    },

    YTD_CURRENCY_CONVERSION((byte)4) {
        @Override
        public boolean shouldAggregateToTotalValue() {
            return true;
        }

        @Override
        public EnhancedPersistentValue createEnhancedPersistentValue() {
            return new SimpleEnhancedPersistentValue();
        }
    },

    CARRY_FORWARD_ACCOUNT_TYPE_DELTA((byte)5) {
        @Override
        public boolean shouldAggregateToTotalValue() {
            return true;
        }

        @Override
        public EnhancedPersistentValue createEnhancedPersistentValue() {
            return new ComplexEnhancedPersistentValue();
        }
    },

    CARRY_FORWARD_ACCOUNT_TYPE_SALDO((byte)6) {
        @Override
        public boolean shouldAggregateToTotalValue() {
            return true;
        }

        @Override
        public EnhancedPersistentValue createEnhancedPersistentValue() {
            return new ComplexEnhancedPersistentValue();
        }
    },

    QUOTE_ROUNDING_ERROR((byte)7) {
        @Override
        public boolean shouldAggregateToTotalValue() {
            return true;
        }

        @Override
        public EnhancedPersistentValue createEnhancedPersistentValue() {
            return new SimpleEnhancedPersistentValue();
        }
    },

    QUOTE_TRANSACTION_TYPE_GROUP_ADJUSTMENT((byte)8) {
        @Override
        public boolean shouldAggregateToTotalValue() {
            return true;
        }

        @Override
        public EnhancedPersistentValue createEnhancedPersistentValue() {
            return new SimpleEnhancedPersistentValue();
        }
    },

    QUOTE((byte)9) {
        @Override
        public boolean shouldAggregateToTotalValue() {
            return true;
        }

        @Override
        public EnhancedPersistentValue createEnhancedPersistentValue() {
            return new SimpleEnhancedPersistentValue();
        }
    },

    /**
     * Narrowing to protected is legal here because the abstract declaration is itself protected;
     * the behaviour matches the public overrides.
     */
    QUOTED_CARRY_FORWARD((byte)10) {
        @Override
        protected boolean shouldAggregateToTotalValue() {
            return true;
        }

        @Override
        public EnhancedPersistentValue createEnhancedPersistentValue() {
            return new SimpleEnhancedPersistentValue();
        }
    },

    /**
     * The only constant that returns false, so it is left out of fetchAllAggregatableValueSources
     * and fails the static null-tolerant check.
     */
    QUOTED_PERIOD_END((byte)11) {
        @Override
        public boolean shouldAggregateToTotalValue() {
            return false;
        }

        @Override
        public EnhancedPersistentValue createEnhancedPersistentValue() {
            return new ComplexEnhancedPersistentValue();
        }
    },

    /**
     * getPeriodEndPart maps this source to SALDO_SWITCHED_PERIOD_END, so the switch value uses the
     * simple value kind while its period-end part uses the complex one.
     */
    SALDO_SWITCH((byte)12) {
        @Override
        public boolean shouldAggregateToTotalValue() {
            return true;
        }

        @Override
        public EnhancedPersistentValue createEnhancedPersistentValue() {
            return new SimpleEnhancedPersistentValue();
        }
    },

    SALDO_SWITCHED_PERIOD_END((byte)13) {
        @Override
        public boolean shouldAggregateToTotalValue() {
            return true;
        }

        @Override
        public EnhancedPersistentValue createEnhancedPersistentValue() {
            return new ComplexEnhancedPersistentValue();
        }
    },

    CONSOLIDATION_SALDO_SWITCH((byte)14) {
        @Override
        public boolean shouldAggregateToTotalValue() {
            return true;
        }

        @Override
        public EnhancedPersistentValue createEnhancedPersistentValue() {
            return new SimpleEnhancedPersistentValue();
        }
    },

    CONSOLIDATION_SALDO_SWITCHED_PERIOD_END((byte)15) {
        @Override
        public boolean shouldAggregateToTotalValue() {
            return true;
        }

        @Override
        public EnhancedPersistentValue createEnhancedPersistentValue() {
            return new ComplexEnhancedPersistentValue();
        }
    },

    QUOTED_CONSOLIDATION_SALDO_SWITCH((byte)16) {
        @Override
        public boolean shouldAggregateToTotalValue() {
            return true;
        }

        @Override
        public EnhancedPersistentValue createEnhancedPersistentValue() {
            return new SimpleEnhancedPersistentValue();
        }
    };

    /**
     * The compact numeric identity of the source, fixed per constant and exposed only through
     * getByteID.
     */
    private final byte byteID;

    private ValueSource(byte byteID) {
        this.byteID = byteID;
    }

    public byte getByteID() {
        return byteID;
    }

    /**
     * The instance form ignores null; callers outside the enum normally go through the static
     * overload, which also accepts a null source.
     */
    protected abstract boolean shouldAggregateToTotalValue();

    // this method should only be invoked for SALDO_SWITCH or CONSOLIDATION_SALDO_SWITCH
    public static ValueSource getPeriodEndPart(ValueSource aValueSource) {
        // Only the two saldo-switch sources have a period-end part; any other constant throws
        // IllegalArgumentException, and a null argument makes the enum switch throw
        // NullPointerException before any case is reached.
        switch (aValueSource) {
            case SALDO_SWITCH:
                return SALDO_SWITCHED_PERIOD_END;
            case CONSOLIDATION_SALDO_SWITCH:
                return CONSOLIDATION_SALDO_SWITCHED_PERIOD_END;
            default:
                throw new IllegalArgumentException("unexpected period end case for " + aValueSource.name());
        }
    }

    /**
     * Each call returns a fresh instance, so callers do not share the value object between
     * entries.
     */
    public abstract EnhancedPersistentValue createEnhancedPersistentValue();

    public static boolean shouldAggregateToTotalValue(ValueSource source) {
        // A null source means the total value itself, which always aggregates; for example, null
        // gives true, QUOTE gives true and QUOTED_PERIOD_END gives false.
        return (source == null) || source.shouldAggregateToTotalValue();
    }

    /**
     * Returns all value sources that aggregate to the total value, plus the null key.
     */
    public static Map<ValueSource,AdditionalValueSourceDataMap> fetchAllAggregatableValueSources() {
        // A UnifiedMap is used because it accepts the null key added below; only the keys matter
        // here, and every value is left null. With the current constants the map ends up with 16
        // entries: the 15 aggregating sources plus the null key.
        UnifiedMap<ValueSource,AdditionalValueSourceDataMap> result = new UnifiedMap<ValueSource,AdditionalValueSourceDataMap>();
        for(ValueSource vs: values()) {
            if (vs.shouldAggregateToTotalValue()) {
                result.put(vs, null);
            }
        }

        result.put(null, null); // special case: total value
        return result;
    }


}
