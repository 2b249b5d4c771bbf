/*
 * Forms a value-object hierarchy that describes which values a report placeholder may take, with
 * four concrete kinds. Special stands for predefined selections identified by a byte code.
 * ChoosablePeriod stands for a period grid the user picks from, FixedIdentifiableView for one
 * chosen view, and FixedPeriod for a fixed month range. getDefaultConstraint maps each placeholder
 * key type to its starting constraint. Outside this class, the create factories are the only way
 * to build the three kinds that have private constructors. All four kinds define equals and
 * hashCode over all their fields, so instances compare by value.
 */
package com.calnolio.summa.shared.container.excel;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Periodicity;

import java.io.Serializable;
import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;

/**
 * Base class for all possible configurations of an {@link ExcelReportingPlaceholderKey}.
 * It basically specifies which kind of values can be entered in the front end.
 */
public abstract class ExcelReportingPlaceholderConstraint implements Serializable {

    /**
     * Special constraint type: All Consolidatable Organisation Elements
     */
    public static final byte TYPE_ALL_CONSOLIDATABLES = 10;

    /**
     * Special constraint: All Time Levels
     */
    public static final byte TYPE_ALL_TIME_LEVELS = 20;

    /**
     * Special constraint: Only Valuation Levels which are Plan-Levels
     */
    public static final byte TYPE_ONLY_PLANING_TLS = 21;

    /**
     * Special constraint type: *all* valuation levels
     */
    public static final byte TYPE_ALL_VALUATIONLEVELS = 30;

    /**
     * Special constraint type: *all* partners
     */
    public static final byte TYPE_ALL_LEGALENTITYPARTNERS = 40;

    /**
     * Special constraint type: all display currencies
     */
    public static final byte TYPE_ALL_DISPLAY_CURRENCIES = 50;

    /**
     * Special constraint type: all transaction currencies
     */
    public static final byte TYPE_ALL_TRANSACTION_CURRENCIES = 60;

    /**
     * Compute the default constraint for any {@link ExcelReportingPlaceholderKey}
     * @param key The key for which to get the default constraint.
     * @return The default constraint.
     */
    public static ExcelReportingPlaceholderConstraint getDefaultConstraint(ExcelReportingPlaceholderKey key) {
        // Switches on the key's byte type and uses the key's display string (type label, plus
        // ".name" when a name is set) as the constraint's description.
        switch (key.getType()) {
            case ExcelReportingPlaceholderKey.TYPE_TIME_LEVEL:
                return new Special(TYPE_ALL_TIME_LEVELS, key.toString());
            case ExcelReportingPlaceholderKey.TYPE_ORGANISATION_ELEMENT:
                return new Special(TYPE_ALL_CONSOLIDATABLES, key.toString());
            case ExcelReportingPlaceholderKey.TYPE_PERIOD_RANGE:
                // Period ranges and single periods both default to a ChoosablePeriod over
                // Month.periodicity; they differ only in periodCount, which is 0 for a range and 1
                // for a single period.
                return createChoosablePeriodConstraint(key.toString(), Month.periodicity, 0);
            case ExcelReportingPlaceholderKey.TYPE_VALUATION_LEVEL:
                return new Special(TYPE_ALL_VALUATIONLEVELS, key.toString());
            case ExcelReportingPlaceholderKey.TYPE_PERIOD:
                return createChoosablePeriodConstraint(key.toString(), Month.periodicity, 1);
            case ExcelReportingPlaceholderKey.TYPE_LEGAL_ENTITY_PARTNER:
                return new Special(TYPE_ALL_LEGALENTITYPARTNERS, key.toString());
            case ExcelReportingPlaceholderKey.TYPE_DISPLAY_CURRENCY:
                return new Special(TYPE_ALL_DISPLAY_CURRENCIES, key.toString());
            case ExcelReportingPlaceholderKey.TYPE_TRANSACTION_CURRENCY:
                return new Special(TYPE_ALL_TRANSACTION_CURRENCIES, key.toString());
            // Any other type code ends here, including one that getTypeName would label as
            // unknown; TYPE_ONLY_PLANING_TLS is never chosen as a default by this method.
            default: throw new RuntimeException("Unknown key: " + key.getType());
        }
    }

    /**
     * Create a new FixedIdenfifiableView-Constraint
     * @return a new FixedIdenfifiableView-Constraint
     */
    public static ExcelReportingPlaceholderConstraint createFixedIdentifiableView(IdentifiableView view) {
        // Wraps the view as given; a null view is accepted and then compares equal only to another
        // constraint holding a null view.
        return new FixedIdentifiableView(view);
    }

    /**
     * Create a new ChoosablePeriod-Constraint
     * @return a new ChoosablePeriod-Constraint
     */
    public static ExcelReportingPlaceholderConstraint createChoosablePeriodConstraint(String description, Periodicity periodicity, int minChoosablePeriods) {
        // The minChoosablePeriods argument is stored as the constraint's periodCount.
        return new ChoosablePeriod(periodicity, minChoosablePeriods, description);
    }

    /**
     * Create a new FixedPeriod-Constraint
     * @return a new FixedPeriod-Constraint
     */
    public static ExcelReportingPlaceholderConstraint createFixedPeriodConstraint(MonthRange monthRange, Periodicity periodicity) {
        return new FixedPeriod(monthRange, periodicity);
    }

    /**
     * A Special Constraint which can have one of the TYPE_* constraints from this class ({@link ExcelReportingPlaceholderConstraint})
     */
    public static class Special extends ExcelReportingPlaceholderConstraint {
        /**
         * Holds one of this class's TYPE_* byte codes; the constructor does not check it, so an
         * unlisted code only surfaces later when toString throws.
         */
        private byte type;
        /**
         * Free text carried alongside the type; defaults fill it with the key's display string,
         * and it takes part in equals and hashCode.
         */
        private String description;

        public Special(byte type, String description) {
            this.type = type;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public byte getType() {
            return type;
        }

        @Override
        public String toString() {
            // The label comes from a Supplier passed to DisplayDataFormatContextManager, which
            // renders it for the current display context; the description field is not part of the
            // text.
            return DisplayDataFormatContextManager.toDisplayString((Supplier<Data>) () -> {
                switch (type) {
                    case TYPE_ALL_CONSOLIDATABLES:
                        return UIName.DE("Alle Organisationselemente");
                    case TYPE_ALL_TIME_LEVELS:
                        return UIName.DE("Alle Datenebenen");
                    case TYPE_ALL_VALUATIONLEVELS:
                        return UIName.DE("Alle Bewertungsebenen");
                    case TYPE_ONLY_PLANING_TLS:
                        return UIName.DE("Nur Plan-Datenebenen");
                    case TYPE_ALL_LEGALENTITYPARTNERS:
                        return UIName.DE("Alle Partner");
                    case TYPE_ALL_DISPLAY_CURRENCIES:
                        return UIName.DE("Alle Anzeigewährungen");
                    case TYPE_ALL_TRANSACTION_CURRENCIES:
                        return UIName.DE("Alle Transaktionswährungen");
                    default:
                        // Reached for any byte outside the seven TYPE_* codes, so toString throws
                        // instead of returning a label.
                        throw new IllegalStateException("Unknown type; " + type);
                }
            });
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Special)) return false;

            Special special = (Special) o;

            // Two Specials are equal when both type and description match, and two null
            // descriptions count as equal; for example, defaults built for equal keys in the same
            // display context are equal because their description strings match.
            if (type != special.type) return false;
            if (description != null ? !description.equals(special.description) : special.description != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Example: TYPE_ALL_VALUATIONLEVELS (30) with a null description gives 29 * 30 + 0 =
            // 870; equal objects share type and description, so they hash alike.
            int result = (int) type;
            result = 29 * result + (description != null ? description.hashCode() : 0);
            return result;
        }
    }

    /**
     * Describes a placeholder for a {@link ExcelReportingPlaceholderKey#TYPE_PERIOD_RANGE}
     * which is "daily", "monthly", "quarterly" etc...
     */
    public static class ChoosablePeriod extends ExcelReportingPlaceholderConstraint {
        /**
         * The periodicity of the grid the user chooses from; it is Month.periodicity in both
         * defaults.
         */
        private Periodicity periodicity;
        /**
         * Fed from minChoosablePeriods: 0 in the period-range default and 1 in the single-period
         * default.
         */
        private int periodCount;
        private String description;

        private ChoosablePeriod(Periodicity periodicity, int periodCount, String description) {
            this.periodicity = periodicity;
            this.periodCount = periodCount;
            this.description = description;
        }

        public Periodicity getPeriodicity() {
            return periodicity;
        }

        public int getPeriodCount() {
            return periodCount;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Uses getClass rather than instanceof, so only an object of exactly this class
            // compares equal; the other three kinds accept subclasses.
            if (o == null || getClass() != o.getClass()) return false;

            ChoosablePeriod that = (ChoosablePeriod) o;

            if (periodCount != that.periodCount) return false;
            if (description != null ? !description.equals(that.description) : that.description != null) return false;
            if (periodicity != null ? !periodicity.equals(that.periodicity) : that.periodicity != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = periodicity != null ? periodicity.hashCode() : 0;
            // Example with a null periodicity, a null description and periodCount 1: 31 * 0 + 1 =
            // 1, then 31 * 1 + 0 = 31.
            result = 31 * result + periodCount;
            result = 31 * result + (description != null ? description.hashCode() : 0);
            return result;
        }
    }

    /**
     * A View Constraint which was set to a given "viewName" valuation level, organisation element etc...
     */
    public static class FixedIdentifiableView extends ExcelReportingPlaceholderConstraint {
        /**
         * The single selected view; equality and hash delegate entirely to it, and null is
         * allowed.
         */
        private IdentifiableView identifiableView;

        private FixedIdentifiableView(IdentifiableView identifiableView) {
            this.identifiableView = identifiableView;
        }

        public IdentifiableView getIdentifiableView() {
            return identifiableView;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FixedIdentifiableView)) return false;

            FixedIdentifiableView that = (FixedIdentifiableView) o;

            if (identifiableView != null ? !identifiableView.equals(that.identifiableView) : that.identifiableView != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            return identifiableView != null ? identifiableView.hashCode() : 0;
        }
    }

    /**
     * Describes a constraint for a {@link ExcelReportingPlaceholderKey#TYPE_PERIOD_RANGE} that has fixed
     * Months to be chosen
     */
    public static class FixedPeriod extends ExcelReportingPlaceholderConstraint {
        /**
         * The fixed months, paired with a periodicity; both take part in equals and hashCode, and
         * either may be null.
         */
        private MonthRange monthRange;
        private Periodicity periodicity;

        private FixedPeriod(MonthRange monthRange, Periodicity periodicity) {
            this.monthRange = monthRange;
            this.periodicity = periodicity;
        }

        public MonthRange getMonthRange() {
            return monthRange;
        }

        public Periodicity getPeriodicity() {
            return periodicity;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FixedPeriod)) return false;

            FixedPeriod that = (FixedPeriod) o;

            if (monthRange != null ? !monthRange.equals(that.monthRange) : that.monthRange != null) return false;
            if (periodicity != null ? !periodicity.equals(that.periodicity) : that.periodicity != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the two field hashes with multiplier 29, as Special does; a null field
            // contributes 0.
            int result = monthRange != null ? monthRange.hashCode() : 0;
            result = 29 * result + (periodicity != null ? periodicity.hashCode() : 0);
            return result;
        }
    }
}
