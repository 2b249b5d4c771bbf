package com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc;

/**
 * A collection of interest calculation options.
 */
public class CreditLineInterestOptions
{

    /**
     * Throws even when invoked reflectively, so the class only ever serves as a holder for the
     * enums.
     */
    private CreditLineInterestOptions()
    {
        throw new AssertionError();
    }

    /**
     * The type of saldo calculation for interest calculation
     */
    public enum SaldoType
    {
        MONTH_BEGIN,
        MONTH_END,
        MONTH_AVERAGE;

        /**
         * Initializes an instance from its persistent name, for legacy data use only.
         * 
         * @param legacyName
         *            a persistent name for an instance
         * @return an instance of {@code SaldoType}
         * @throws IllegalArgumentException
         *             if a corresponding {@code SaldoType} could not be found
         */
        public static SaldoType legacyInit(final String legacyName)
        {
            // Legacy names are camel-case strings rather than constant names, so valueOf would not
            // find them, e.g. "monthEnd" maps to MONTH_END. Matching is exact and case-sensitive.
            // A null name throws NullPointerException from the first equals, not
            // IllegalArgumentException.
            try
            {
                if (legacyName.equals("monthBegin"))
                    return MONTH_BEGIN;
            }
            catch (final IllegalArgumentException iae)
            {
                throw passException(iae);
            }

            try
            {
                if (legacyName.equals("monthEnd"))
                    return MONTH_END;
            }
            catch (final IllegalArgumentException iae)
            {
                throw passException(iae);
            }

            try
            {
                if (legacyName.equals("monthAverage"))
                    return MONTH_AVERAGE;
            }
            catch (final IllegalArgumentException iae)
            {
                throw passException(iae);
            }

            // Any name not matched above ends here.
            throw new IllegalArgumentException("unknown persistent enum for " + SaldoType.class.getSimpleName()
                    + ": "
                    + legacyName);
        }

        /**
         * Passes a caught {@code IllegalArgumentException} through unchanged.
         * 
         * @param iae
         *            the caught exception
         * @return the caught exception
         */
        private static IllegalArgumentException passException(final IllegalArgumentException iae)
        {
            return iae;
        }
    }

    /**
     * The interest booking periodicity (known as Anrechnung der Zinsen for the bank)
     */
    public enum BankBookingPeriodicity
    {
        MONTHLY, // each month bank booking
        QUARTERLY, // bank booking each calendar quarter
        YEARLY; // bank booking each calendar year

        /**
         * Initializes an instance from its persistent name, for legacy data use only.
         * 
         * @param legacyName
         *            a persistent name for an instance
         * @return an instance of {@code BankBookingPeriodicity}
         * @throws IllegalArgumentException
         *             if a corresponding {@code BankBookingPeriodicity} could not be found
         */
        public static BankBookingPeriodicity legacyInit(final String legacyName)
        {
            try
            {
                // "eachMonth" is also a DeltaBookingPeriodicity legacy name. The enums are
                // separate, so there is no clash.
                if (legacyName.equals("eachMonth"))
                    return MONTHLY;
            }
            catch (final IllegalArgumentException iae)
            {
                throw passException(iae);
            }

            try
            {
                // These strings must equal the stored data character for character, so renaming
                // them stops old data from loading.
                if (legacyName.equals("eachCalenderQuarter"))
                    return QUARTERLY;
            }
            catch (final IllegalArgumentException iae)
            {
                throw passException(iae);
            }

            try
            {
                if (legacyName.equals("eachCalenderYear"))
                    return YEARLY;
            }
            catch (final IllegalArgumentException iae)
            {
                throw passException(iae);
            }

            // Any name not matched above ends here.
            throw new IllegalArgumentException(
                    "unknown persistent name for " + BankBookingPeriodicity.class.getSimpleName() + ": "
                            + legacyName);
        }

        /**
         * Passes a caught {@code IllegalArgumentException} through unchanged.
         * 
         * @param iae
         *            the caught exception
         * @return the caught exception
         */
        private static IllegalArgumentException passException(final IllegalArgumentException iae)
        {
            return iae;
        }
    }

    /**
     * The period for booking the difference between monthly booked interests and delta interest over the bank booking
     * period
     */
    public enum DeltaBookingPeriodicity
    {
        MONTHLY, // booking the delta monthly
        EACH_BANK_BOOKING_MONTH; // booking the delta each month on which an entry is at bank

        /**
         * Initializes an instance from its persistent name, for legacy data use only.
         * 
         * @param legacyName
         *            a persistent name for an instance
         * @return an instance of {@code DeltaBookingPeriodicity}
         * @throws IllegalArgumentException
         *             if a corresponding {@code DeltaBookingPeriodicity} could not be found
         */
        public static DeltaBookingPeriodicity legacyInit(final String legacyName)
        {
            try
            {
                // Matching is exact and case-sensitive. A null name throws NullPointerException
                // here.
                if (legacyName.equals("eachMonth"))
                    return MONTHLY;
            }
            catch (final IllegalArgumentException iae)
            {
                throw passException(iae);
            }

            try
            {
                if (legacyName.equals("eachBankBookingMonth"))
                    return EACH_BANK_BOOKING_MONTH;
            }
            catch (final IllegalArgumentException iae)
            {
                throw passException(iae);
            }

            // Any name not matched above ends here.
            throw new IllegalArgumentException("unknown persistent name for " +
                    DeltaBookingPeriodicity.class.getSimpleName() + ": " + legacyName);
        }

        /**
         * Passes a caught {@code IllegalArgumentException} through unchanged.
         * 
         * @param iae
         *            the caught exception
         * @return the caught exception
         */
        private static IllegalArgumentException passException(final IllegalArgumentException iae)
        {
            return iae;
        }
    }
}
