package com.calnolio.summa.shared.container;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;

import java.io.Serializable;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;

/**
 * Container object to store the consolidation configuration for one 'relation-partner'.
 */
public class ConsolidationConfigRelationContainer implements Serializable {
    /**
     * Constructor.
     *
     * @param consolidationUnit1             CU 1 of the 'relation-partner'
     * @param consolidationUnit2             CU 2 of the 'relation-partner'
     * @param profitAdditionsValue           value for the income additions or <code>-1</code> if nothing is defined here
     * @param taxRateValue                   value for the taxRate or <code>-1</code> if nothing is defined here
     * @param regroupGuVValue                value for the GuV regroup or <code>-1</code> if nothing is defined here
     * @param regroupBalanceValue            value for the balance regroup or <code>-1</code> if nothing is defined here
     */
    public ConsolidationConfigRelationContainer(IdentifiableView consolidationUnit1, IdentifiableView consolidationUnit2,
                                                double profitAdditionsValue,
                                                double taxRateValue, double regroupGuVValue, double regroupBalanceValue) {
        super();
        
        this.consolidationUnit1 = consolidationUnit1;
        this.consolidationUnit2 = consolidationUnit2;
        
        // Both names are translated once at construction; name is not recomputed afterwards.
        NameData consolidationUnit1Name = ModelLocaleManager.getInstance()
                .translate(this.consolidationUnit1.getObjectID(), this.consolidationUnit1.getNameData(), UILocaleManager.getTranslationService());
        NameData consolidationUnit2Name = ModelLocaleManager.getInstance()
                .translate(this.consolidationUnit2.getObjectID(), this.consolidationUnit2.getNameData(), UILocaleManager.getTranslationService());
        
        // Unit 2 comes first, e.g. "Beta -> Alpha" for unit 1 Alpha and unit 2 Beta. This is the
        // reverse of the combination container's order.
        name = DisplayDataFormatContextManager.toDisplayString(consolidationUnit2Name) + " -> " + DisplayDataFormatContextManager.toDisplayString(consolidationUnit1Name);
        // Exactly -1 means "not defined" and becomes null; 0 and other values are kept. The
        // setters accept null directly.
        this.profitAdditionsValue = (profitAdditionsValue == -1)? null : Double.valueOf(profitAdditionsValue);
        this.taxRateValue = (taxRateValue == -1)? null : Double.valueOf(taxRateValue);
        this.regroupGuVValue = (regroupGuVValue == -1)? null : Double.valueOf(regroupGuVValue);
        this.regroupBalanceValue = (regroupBalanceValue == -1)? null : Double.valueOf(regroupBalanceValue);
    }

    public Double getProfitAdditionsValue() {
        return profitAdditionsValue;
    }

    public void setProfitAdditionsValue(Double profitAdditionsValue) {
        this.profitAdditionsValue = profitAdditionsValue;
    }

    public Double getTaxRateValue() {
        return taxRateValue;
    }

    public void setTaxRateValue(Double taxRateValue) {
        this.taxRateValue = taxRateValue;
    }

    public Double getRegroupGuVValue() {
        return regroupGuVValue;
    }

    public void setRegroupGuVValue(Double guvRegroupValue) {
        this.regroupGuVValue = guvRegroupValue;
    }

    public Double getRegroupBalanceValue() {
        return regroupBalanceValue;
    }

    public void setRegroupBalanceValue(Double balanceRegroupValue) {
        this.regroupBalanceValue = balanceRegroupValue;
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

    /**
     * @return <code>true</code>, if at least one of the properties contains a value, otherwise <code>false</code>.
     */
    public boolean isDifferentValuesSet() {
        // Unlike the combination container, this check covers every optional value.
        return profitAdditionsValue != null || taxRateValue != null || regroupGuVValue != null || regroupBalanceValue != null;
    }

    private IdentifiableView consolidationUnit1;
    private IdentifiableView consolidationUnit2;
    private String name;
    private Double profitAdditionsValue;
    private Double taxRateValue;
    private Double regroupGuVValue;
    private Double regroupBalanceValue;
    
    /**
     * Serves as map-key for {@link ConsolidationConfigRelationContainer}s and holds the 
     * IDs of the two consolidation units, such that 1) and 2) are not the same as 2) and 1).
     */
    public static class Key {
        /**
         * Unlike the combination key, order matters here: (A, B) and (B, A) are different keys.
         * The IDs are read once, so later changes to the views are not reflected.
         */
        public Key(IdentifiableView consolidationUnit1, IdentifiableView consolidationUnit2) {
            super();
            this.consolidationUnit1ObjectID = consolidationUnit1.getObjectID();
            this.consolidationUnit2ObjectID = consolidationUnit2.getObjectID();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) { return true; }
            if (!(o instanceof Key)) { return false; }

            Key key = (Key)o;

            if (consolidationUnit1ObjectID != key.consolidationUnit1ObjectID) { return false; }
            if (consolidationUnit2ObjectID != key.consolidationUnit2ObjectID) { return false; }

            return true;
        }

        @Override
        public int hashCode() {
            // Order-sensitive like equals: unit 1 = 1 and unit 2 = 2 give 31, while the reverse
            // gives 29 * 2 + 1 = 59.
            int result = (int)(consolidationUnit1ObjectID ^ (consolidationUnit1ObjectID >>> 32));
            result = 29 * result + (int)(consolidationUnit2ObjectID ^ (consolidationUnit2ObjectID >>> 32));
            return result;
        }

        private long consolidationUnit1ObjectID;
        private long consolidationUnit2ObjectID;
    }

}
