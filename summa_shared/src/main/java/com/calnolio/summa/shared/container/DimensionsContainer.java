/*
 * Carries the selected dimension nodes of one query (consolidatable, value holder, reference
 * parent, valuation level, legal entity partner, transaction type, time level, display currency
 * and transaction currency) plus a month range. Callers fill it through setters after the
 * no-argument constructor, and subclasses can start from an existing container through the
 * protected copy constructor. The getters are generic, so each call site picks the view subtype it
 * expects and the cast is checked only there.
 */
package com.calnolio.summa.shared.container;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.MonthRange;

import java.io.Serializable;

public class DimensionsContainer implements Serializable {

    /**
     * Only this field is set through a TreeDataNode-typed setter; the others accept any
     * IdentifiableView and store it as given.
     */
    private IdentifiableView consolidatableTreeDataNode;
    private IdentifiableView valueHolderTreeDataNode;
    private IdentifiableView referenceParentTreeDataNode;
    private IdentifiableView valuationLevelTreeDataNode;
    private IdentifiableView legalEntityPartnerValueProviderTreeDataNode;
    private IdentifiableView transactionTypeTreeDataNode;
    private IdentifiableView timeLevelTreeDataNode;
    private IdentifiableView displayCurrencyTreeDataNode;
    private IdentifiableView transactionCurrencyTreeDataNode;
    private MonthRange monthRange;

	/**
	 * Leaves every field null until its setter runs.
	 */
	public DimensionsContainer() {
	}

    /**
     * Copies references only: the copy and the original share the same view and month range
     * objects, though a later setter call on one does not change the other's fields.
     */
    protected DimensionsContainer(DimensionsContainer dimensionsContainer) {
        this.consolidatableTreeDataNode = dimensionsContainer.consolidatableTreeDataNode;
        this.valueHolderTreeDataNode = dimensionsContainer.valueHolderTreeDataNode;
        this.referenceParentTreeDataNode = dimensionsContainer.referenceParentTreeDataNode;
        this.valuationLevelTreeDataNode = dimensionsContainer.valuationLevelTreeDataNode;
        this.legalEntityPartnerValueProviderTreeDataNode = dimensionsContainer.legalEntityPartnerValueProviderTreeDataNode;
        this.transactionTypeTreeDataNode = dimensionsContainer.transactionTypeTreeDataNode;
        this.timeLevelTreeDataNode = dimensionsContainer.timeLevelTreeDataNode;
        this.transactionCurrencyTreeDataNode = dimensionsContainer.transactionCurrencyTreeDataNode;
        this.displayCurrencyTreeDataNode = dimensionsContainer.displayCurrencyTreeDataNode;
        this.monthRange = dimensionsContainer.monthRange;
    }
    
    /**
     * @param referenceParentTreeDataNode the referenceParentTreeDataNode to set
     */
    public void setReferenceParentTreeDataNode(IdentifiableView referenceParentTreeDataNode) {
        this.referenceParentTreeDataNode = referenceParentTreeDataNode;
    }

    /**
     * @return the referenceParentTreeDataNode
     */
    @SuppressWarnings("unchecked")
    public <T extends IdentifiableView> T getReferenceParentTreeDataNode() {
        // Unchecked cast: a caller assigning the result to the wrong subtype gets
        // ClassCastException at its own assignment, not here, and a null field comes back as null.
        // The other generic getters follow the same rule.
        return (T) referenceParentTreeDataNode;
    }

    @SuppressWarnings("unchecked")
    public <T extends IdentifiableView> T getConsolidatableTreeDataNode() {
        return (T) consolidatableTreeDataNode;
    }
    
    public void setConsolidatableTreeDataNode(TreeDataNode consolidatableTreeDataNode) {
        // Stores the result of stripToTreeDataNode rather than the passed node, so the getter
        // returns that result; a null argument throws NullPointerException here instead of
        // clearing the field.
        this.consolidatableTreeDataNode = consolidatableTreeDataNode.stripToTreeDataNode();
    }
    
    @SuppressWarnings("unchecked")
    public <T extends IdentifiableView> T getValueHolderTreeDataNode() {
        return (T) valueHolderTreeDataNode;
    }
    
    /**
     * Accepts null, which clears the node; the other IdentifiableView setters behave the same.
     */
    public void setValueHolderTreeDataNode(IdentifiableView valueHolderTreeDataNode) {
        this.valueHolderTreeDataNode = valueHolderTreeDataNode;
    }

    @SuppressWarnings("unchecked")
    public <T extends IdentifiableView> T getValuationLevelTreeDataNode() {
        return (T) valuationLevelTreeDataNode;
    }

    public void setValuationLevelTreeDataNode(IdentifiableView valuationLevelTreeDataNode) {
        this.valuationLevelTreeDataNode = valuationLevelTreeDataNode;
    }
    
    @SuppressWarnings("unchecked")
    public <T extends IdentifiableView> T getLegalEntityPartnerValueProviderTreeDataNode() {
        return (T) legalEntityPartnerValueProviderTreeDataNode;
    }

    public void setLegalEntityPartnerValueProviderTreeDataNode(IdentifiableView legalEntityPartnerValueProviderTreeDataNode) {
        this.legalEntityPartnerValueProviderTreeDataNode = legalEntityPartnerValueProviderTreeDataNode;
    }
    
    @SuppressWarnings("unchecked")
    public <T extends IdentifiableView> T getTransactionTypeTreeDataNode() {
        return (T) transactionTypeTreeDataNode;
    }

    public void setTransactionTypeTreeDataNode(IdentifiableView transactionTypeTreeDataNode) {
        this.transactionTypeTreeDataNode = transactionTypeTreeDataNode;
    }

    @SuppressWarnings("unchecked")
    public <T extends IdentifiableView> T getTimeLevelTreeDataNode() {
        return (T) timeLevelTreeDataNode;
    }

    public void setTimeLevelTreeDataNode(IdentifiableView timeLevelTreeDataNode) {
        this.timeLevelTreeDataNode = timeLevelTreeDataNode;
    }
    
    @SuppressWarnings("unchecked")
    public <T extends IdentifiableView> T getDisplayCurrencyTreeDataNode() {
        return (T) displayCurrencyTreeDataNode;
    }

    public void setDisplayCurrencyTreeDataNode(IdentifiableView displayCurrencyTreeDataNode) {
        this.displayCurrencyTreeDataNode = displayCurrencyTreeDataNode;
    }

    @SuppressWarnings("unchecked")
    public <T extends IdentifiableView> T getTransactionCurrencyTreeDataNode() {
        return (T) transactionCurrencyTreeDataNode;
    }

    public void setTransactionCurrencyTreeDataNode(IdentifiableView transactionCurrencyTreeDataNode) {
        this.transactionCurrencyTreeDataNode = transactionCurrencyTreeDataNode;
    }

    public MonthRange getMonthRange() {
        return monthRange;
    }

    public void setMonthRange(MonthRange monthRange) {
        // Stored by reference, and the copy constructor shares it as well.
        this.monthRange = monthRange;
    }
    
}
