/*
 * Describes one split-up entry to add, as an object whose fields are all final and are filled only
 * through the nested Builder. Callers set the values they know on a Builder and call
 * buildParameter. The private constructor copies them and applies the consolidation-unit storno
 * rules in one place: both amounts are negated, the business event is dropped, the entry is marked
 * as a correction, and the booking text becomes a cancellation text. The constructor also flags
 * entries whose business event delegates to the historical-rate journal handler class.
 */
package com.calnolio.summa.shared.container.splitup;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.text.TextData;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class SplitUpEntryParameter {

    private final Month month;
    private final FinancialAreaTreeDataNode financialArea;
    private final IdentifiableView financialValueHolder;
    
    private final DisplayCurrencyTreeDataNode displayCurrencyOfTransactionCurrency;
    private final IdentifiableView valuationLevel;
    private final TimeLevelTreeDataNode timeLevel;
    private final IdentifiableView transactionType;
    private final IdentifiableView legalEntityPartner;
    private final IdentifiableView businessEvent;
    private final String blockName;
    
    private final long displayCurrencyOfTransactionCurrencyValue;
    private final long displayCurrencyValue;
    private final double rate;
    private final UIText rateToolTipText;
    private final TextData bookingText;
    private final String valueDescription;
    
    private final boolean drilldownAvailable;
    private final boolean correctionEntry;
    private final boolean quoteEntry;

    private final IdentifiableView historicalRateBE;
    private final boolean historicalRateJournalHandler;
    /**
     * Copied as given; the builder defaults it to 0.
     */
    private final byte valueSource;

    private SplitUpEntryParameter(Builder builder) {
        // This is the sign multiplier for both amounts: -1 for a storno reference, otherwise 1.
        // Example: a displayCurrencyValue of 1500 becomes -1500 on a storno reference and stays
        // 1500 otherwise. A value of 0 stays 0, and Long.MIN_VALUE stays Long.MIN_VALUE because
        // its negation overflows.
        final long storno = builder.consolidationUnitStornoReference ? -1 : 1;


        month = builder.month;
        financialArea = builder.financialArea;
        financialValueHolder = builder.financialValueHolder;

        displayCurrencyOfTransactionCurrency = builder.displayCurrencyOfTransactionCurrency;
        displayCurrencyOfTransactionCurrencyValue = builder.displayCurrencyOfTransactionCurrencyValue * storno;
        displayCurrencyValue = builder.displayCurrencyValue * storno;
        valuationLevel = builder.valuationLevel;
        timeLevel = builder.timeLevel;
        legalEntityPartner = builder.legalEntityPartner;
        transactionType = builder.transactionType;
        // The builder's business event is still read below for the booking text and the
        // journal-handler flag, so those steps see it even when this field ends up null.
        businessEvent = builder.consolidationUnitStornoReference ? null : builder.businessEvent;        // storno references carry no business event
        blockName = builder.blockName;

        // This call can throw IllegalStateException, so buildParameter fails for a storno
        // reference that has neither a business event nor a non-NIL booking text.
        bookingText = createBookingText(builder);

        drilldownAvailable = builder.drilldownAvailable;
        rate = builder.rate;
        this.rateToolTipText = builder.rateToolTipText;

        historicalRateBE = builder.historicalRateBE;

        // A storno reference is always a correction entry, whatever isCorrectionEntry was set to.
        this.correctionEntry = builder.correctionEntry || builder.consolidationUnitStornoReference;
        this.quoteEntry = builder.quoteEntry;

        this.valueDescription = builder.valueDescription;

        // Compares the delegate class name of the builder's business event, not of the field
        // above, so a storno reference can still get true here. With no business event the result
        // is false, and getDelegateClass is not called.
        historicalRateJournalHandler = builder.businessEvent != null && Util.equals(builder.businessEvent.getDelegateClass(),
                "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateJournalHandler");

        this.valueSource = builder.valueSource;
    }

    public boolean isHistoricalRateJournalHandler() {
        return historicalRateJournalHandler;
    }

    public Month getMonth() {
        return month;
    }
    
    public IdentifiableView getFinancialValueHolder() {
        return financialValueHolder;
    }

    public DisplayCurrencyTreeDataNode getDisplayCurrencyOfTransactionCurrency() {
        return displayCurrencyOfTransactionCurrency;
    }

    public FinancialAreaTreeDataNode getFinancialArea() {
        return financialArea;
    }
    
    public IdentifiableView getValuationLevel() {
        return valuationLevel;
    }
    
    public TimeLevelTreeDataNode getTimeLevel() {
        return timeLevel;
    }
    
    public IdentifiableView getTransactionType() {
        return transactionType;
    }
    
    public IdentifiableView getLegalEntityPartner() {
        return legalEntityPartner;
    }
    
    public IdentifiableView getBusinessEvent() {
        return businessEvent;
    }

    public String getBlockName() {
        return blockName;
    }
    
    public long getDisplayCurrencyOfTransactionCurrencyValue() {
        return displayCurrencyOfTransactionCurrencyValue;
    }

    /**
     * Non-null as long as setBookingText was not given null, since the builder starts from
     * Text.NIL and the storno texts are built fresh.
     */
    public @NotNull TextData getBookingText() {
        return bookingText;
    }

    public String getValueDescritpion() {
        return valueDescription;
    }

    public boolean isDrilldownAvailable() {
        return drilldownAvailable;
    }

    public boolean isCorrectionEntry() {
        return correctionEntry;
    }

    public boolean isQuoteEntry() {
        return quoteEntry;
    }

    public IdentifiableView getHistoricalRateBE() {
        return historicalRateBE;
    }

    public long getDisplayCurrencyValue() {
        return displayCurrencyValue;
    }

    /**
     * @return exchange rate
     */
    public double getRate() {
        return rate;
    }

    /**
     * This is UIText.NIL when setRateToolTipText was never called.
     */
    public @NotNull UIText getRateToolTipText() {
        return rateToolTipText;
    }

    public byte getValueSource() {
        return valueSource;
    }


    /**
     * For a storno reference, the text is the German pattern "Stornierung: '%1'". It is filled
     * with the business event's name data if an event is set, otherwise with the builder's booking
     * text if that is non-null and not NIL, so the event wins when both exist. With neither
     * available it throws IllegalStateException. For ordinary entries the builder's text is
     * returned unchanged, which is Text.NIL if it was never set.
     */
    private @NotNull TextData createBookingText(final Builder builder) {
        if (builder.consolidationUnitStornoReference) {
            if (builder.businessEvent != null) {
                return (TextData) UIText.textDE("Stornierung: '%1'").param("%1", builder.businessEvent.getNameData()).build();
            } else if (builder.bookingText != null && ! builder.bookingText.isNIL()) {
                return (TextData) UIText.textDE("Stornierung: '%1'").param("%1", builder.bookingText).build();
            } else {
                throw new IllegalStateException("snh: unexpected case: building SplitUpEntry for ConsolidationUnitStornoReference without business event and booking text!");
            }
        } else {
            return builder.bookingText;
        }
    }

    /**
     * Each buildParameter call copies the builder's current values into a new parameter, so one
     * builder can produce several parameters, and later setter calls do not change ones already
     * built. Fields left unset stay null, 0, 0.0 or false, except rateToolTipText and bookingText,
     * which start as NIL.
     */
    public static class Builder {
        private Month month;
        private FinancialAreaTreeDataNode financialArea;
        private IdentifiableView financialValueHolder;

        private DisplayCurrencyTreeDataNode displayCurrencyOfTransactionCurrency;
        private TimeLevelTreeDataNode timeLevel;
        private IdentifiableView valuationLevel;
        private IdentifiableView transactionType;
        private IdentifiableView legalEntityPartner;
        private long displayCurrencyOfTransactionCurrencyValue;
        private long displayCurrencyValue;
        private IdentifiableView businessEvent;
        private String blockName;

        private double rate;
        private UIText rateToolTipText = UIText.NIL;
        private boolean drilldownAvailable;
        private boolean correctionEntry;
        private boolean quoteEntry;
        private IdentifiableView historicalRateBE;
        private TextData bookingText = Text.NIL;
        private String valueDescription;
        private boolean consolidationUnitStornoReference;

        private byte valueSource;

        public Builder setMonth(Month month) {
            this.month = month;
            return this;
        }
        
        public Builder setFinancialValueHolder(IdentifiableView financialValueHolder) {
            this.financialValueHolder = financialValueHolder;
            return this;
        }

        public Builder setDisplayCurrencyOfTransactionCurrency(DisplayCurrencyTreeDataNode displayCurrencyOfTransactionCurrency) {
            this.displayCurrencyOfTransactionCurrency = displayCurrencyOfTransactionCurrency;
            return this;
        }

        public Builder setFinancialArea(FinancialAreaTreeDataNode financialArea) {
            this.financialArea = financialArea;
            return this;
        }

        /**
         * Accepts a general IdentifiableView but stores it as a TimeLevelTreeDataNode. With
         * assertions enabled, null or a value of another type fails the assert. Without
         * assertions, a non-null value of another type throws ClassCastException at the cast, and
         * null is stored as null.
         */
        public Builder setTimeLevel(IdentifiableView timeLevel) {
            assert timeLevel instanceof TimeLevelTreeDataNode : "snh: timeLevel must be ";
            this.timeLevel = (TimeLevelTreeDataNode)timeLevel;
            return this;
        }

        public Builder setValuationLevel(IdentifiableView valuationLevel) {
            this.valuationLevel = valuationLevel;
            return this;
        }

        public Builder setTransactionType(IdentifiableView transactionType) {
            this.transactionType = transactionType;
            return this;
        }

        public Builder setLegalEntityPartner(IdentifiableView legalEntityPartner) {
            this.legalEntityPartner = legalEntityPartner;
            return this;
        }

        public Builder setDisplayCurrencyOfTransactionCurrencyValue(long displayCurrencyOfTransactionCurrencyValue) {
            this.displayCurrencyOfTransactionCurrencyValue = displayCurrencyOfTransactionCurrencyValue;
            return this;
        }

        public Builder setBusinessEvent(IdentifiableView businessEvent) {
            this.businessEvent = businessEvent;
            return this;
        }

        public Builder setBlockName(String blockName) {
            this.blockName = blockName;
            return this;
        }

        public Builder setHistoricalRateBE(IdentifiableView historicalRateBE) {
            this.historicalRateBE = historicalRateBE;
            return this;
        }

        public Builder setDisplayCurrencyValue(long displayCurrencyValue) {
            this.displayCurrencyValue = displayCurrencyValue;
            return this;
        }

        public Builder setRate(double rate) {
            this.rate = rate;
            return this;
        }

        public Builder setRateToolTipText(@NotNull UIText rateToolTipText) {
            this.rateToolTipText = rateToolTipText;
            return this;
        }

        public Builder setBookingText(@NotNull TextData bookingText) {
            this.bookingText = bookingText;
            return this;
        }

        public Builder setValueDescription(String valueDescription) {
            this.valueDescription = valueDescription;
            return this;
        }

        public Builder setValueSource(byte valueSource) {
            this.valueSource = valueSource;
            return this;
        }

        /**
         * The is-prefixed methods are setters too: each stores its flag and returns the builder
         * for chaining.
         */
        public Builder isDrilldownAvailable(boolean drilldownAvailable) {
            this.drilldownAvailable = drilldownAvailable;
            return this;
        }

        public Builder isQuoteEntry(boolean quoteEntry) {
            this.quoteEntry = quoteEntry;
            return this;
        }

        public Builder isCorrectionEntry(boolean correctionEntry) {
            this.correctionEntry = correctionEntry;
            return this;
        }

        /**
         * When set to true, this must be combined with setBusinessEvent or a non-NIL
         * setBookingText, otherwise buildParameter throws.
         */
        public Builder isConsolidationUnitStornoReference(boolean consolidationUnitStornoReference) {
            this.consolidationUnitStornoReference = consolidationUnitStornoReference;
            return this;
        }

        /**
         * Each call returns a new parameter and leaves the builder unchanged, so it can be
         * adjusted and built again.
         */
        public SplitUpEntryParameter buildParameter() {
            return new SplitUpEntryParameter(this);
        }
    }
}
