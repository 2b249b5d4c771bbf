package com.calnolio.summa.shared.container;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationBECircleTreeContainer;

import java.io.Serializable;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;

/**
 * Container object to store the consolidation configuration for one 'combination-partner'.
 */
public class ConsolidationConfigCombinationContainer implements Serializable {

    /**
     * Creation from a {@link ConsolidationConfigCombinationContainer}.
     *
     * @param container the config container; needed attributes must be set.
     * @return a key object for this container
     */
    public static Key createKey(ConsolidationConfigCombinationContainer container) {
        // Key orders the two IDs, so containers for (A, B) and (B, A) produce equal keys and share
        // one map entry.
        return new Key(container.getConsolidationUnit1().getObjectID(), container.getConsolidationUnit2().getObjectID());
    }

    /**
     * Uses the same ordering rule, so a key from two partner containers equals a key from a config
     * container holding the same two units in either order.
     */
    public static Key createKey(LegalConsolidationBECircleTreeContainer.PartnerContainer partnerContainer1,
                                LegalConsolidationBECircleTreeContainer.PartnerContainer partnerContainer2) {
        return new Key(partnerContainer1.getConsolidationUnit().getObjectID(), partnerContainer2.getConsolidationUnit().getObjectID());
    }

    /**
     * Constructor.
     *
     * @param consolidationUnit1             CU 1 of the 'combination-partner'
     * @param consolidationUnit2             CU 2 of the 'combination-partner'
     * @param limitValue                     value for the limit or <code>-1</code> if nothing is defined here
     * @param taxRateValue                   value for the taxRate or <code>-1</code> if nothing is defined here
     * @param templateDifferenceOrDebit      Template with the default differenceData or debit-data
     * @param templateDifferenceCredit       Template with the default credit-data
     */
    public ConsolidationConfigCombinationContainer(IdentifiableView consolidationUnit1, IdentifiableView consolidationUnit2,
                                                   long limitValue, double taxRateValue,
                                                   ExtendedBookingDataDetailContainer templateDifferenceOrDebit,
                                                   ExtendedBookingDataDetailContainer templateDifferenceCredit) {
        super();
        
        this.consolidationUnit1 = consolidationUnit1;
        this.consolidationUnit2 = consolidationUnit2;
        
        // Both names are translated once here. Later locale changes do not alter name, which is
        // never recomputed.
        NameData consolidationUnit1Name = ModelLocaleManager.getInstance()
                .translate(this.consolidationUnit1.getObjectID(), this.consolidationUnit1.getNameData(), UILocaleManager.getTranslationService());
        NameData consolidationUnit2Name = ModelLocaleManager.getInstance()
                .translate(this.consolidationUnit2.getObjectID(), this.consolidationUnit2.getNameData(), UILocaleManager.getTranslationService());
        
        // Unit 1 comes first, e.g. "Alpha vs. Beta" for unit 1 Alpha and unit 2 Beta.
        name = DisplayDataFormatContextManager.toDisplayString(consolidationUnit1Name) + " vs. "
                + DisplayDataFormatContextManager.toDisplayString(consolidationUnit2Name);
        
        // Exactly -1 means "not defined" and becomes null. Any other value, including 0 and other
        // negatives, is kept. For the tax rate only -1.0 maps to null; -0.5 is kept.
        this.limitValue = (limitValue == -1)? null : Long.valueOf(limitValue);
        this.taxRateValue = (taxRateValue == -1)? null : Double.valueOf(taxRateValue);
        this.templateDifferenceOrDebit = templateDifferenceOrDebit;
        this.templateDifferenceCredit = templateDifferenceCredit;
    }

    /**
     * @return <code>true</code>, if at least one of the properties contains a value, otherwise <code>false</code>.
     */
    public boolean isDifferentValuesSet() {
        // templateDifferenceCredit is not part of this check, so a container with only a credit
        // template reports false.
        return getLimitValue() != null || getTaxRateValue() != null || getTemplateDifferenceOrDebit() != null;
    }

    public Long getLimitValue() {
        return limitValue;
    }

    public void setLimitValue(Long limitValue) {
        this.limitValue = limitValue;
    }

    public Double getTaxRateValue() {
        return taxRateValue;
    }

    public void setTaxRateValue(Double taxRateValue) {
        this.taxRateValue = taxRateValue;
    }

    public ExtendedBookingDataDetailContainer getTemplateDifferenceOrDebit() {
        return templateDifferenceOrDebit;
    }

    public void setTemplateDifferenceOrDebit(ExtendedBookingDataDetailContainer templateDifferenceOrDebit) {
        this.templateDifferenceOrDebit = templateDifferenceOrDebit;
    }

    public ExtendedBookingDataDetailContainer getTemplateDifferenceCredit() {
        return templateDifferenceCredit;
    }

    public void setTemplateDifferenceCredit(ExtendedBookingDataDetailContainer templateDifferenceCredit) {
        this.templateDifferenceCredit = templateDifferenceCredit;
    }

    public IdentifiableView getConsolidationUnit1() {
        return consolidationUnit1;
    }

    public IdentifiableView getConsolidationUnit2() {
        return consolidationUnit2;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getName();
    }

    private IdentifiableView consolidationUnit1;
    private IdentifiableView consolidationUnit2;
    private Long limitValue;
    private Double taxRateValue;
    private ExtendedBookingDataDetailContainer templateDifferenceOrDebit;
    private ExtendedBookingDataDetailContainer templateDifferenceCredit;
    private String name;

    /**
     * Serves as map-key for {@link ConsolidationConfigCombinationContainer}s and holds the
     * IDs of the two consolidation units that are part of the consolidation config combination
     * in an order independent way.
     */
    public static class Key {
        /**
         * Sorting the IDs makes (a, b) and (b, a) equal. When o1 == o2, both fields get the same
         * value.
         */
        private Key(long o1, long o2) {
            super();
            if (o1 < o2) {
                lowerObjectID = o1;
                higherObjectID = o2;
            } else {
                lowerObjectID = o2;
                higherObjectID = o1;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Key)) {
                return false;
            }

            Key key = (Key)o;

            // Compares the normalised fields, which keeps equals consistent with hashCode.
            if (lowerObjectID != key.lowerObjectID) {
                return false;
            }
            if (higherObjectID != key.higherObjectID) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Each 64-bit ID is folded to 32 bits, then combined with 29. For example, IDs 1 and 2
            // give 29 * 1 + 2 = 31 regardless of argument order.
            int result = (int)(lowerObjectID ^ (lowerObjectID >>> 32));
            result = 29 * result + (int)(higherObjectID ^ (higherObjectID >>> 32));
            return result;
        }

        private long lowerObjectID;
        private long higherObjectID;
    }
}
