package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.AccountValueKey;

import ln.base_util.ArrayUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Container to store the dimensions that make up a {@link com.calnolio.summa.shared.AccountValueKey}. <br>
 * A {@link #partner}, {@link #adjustmentLevel} and {@link #organizationElement} must be set through a parent-child relationship.
 * Otherwise, the built {@link com.calnolio.summa.shared.AccountValueKey.ParameterHolder ParameterHolder} is invalid and not meant to be used.
 *
 */
public final class CellDimensions {

    private LegalEntityPartner partner;
    private ValuationLevel adjustmentLevel;
    private ConsolidatableElement<?> organizationElement;
    private ValueHolder valueHolder;
    private long timeLevelOID;
    private long displayCurrencyOID;
    private long transactionCurrencyOID;
    private long[] transactionTypeOIDs;
    private boolean invertValues;
    /**
     * Starts true and is only ever set to false. No setter makes an invalidated container valid
     * again.
     */
    private boolean valid = true;

    /**
     * Checks if this dimension container is for a valid request.
     *
     * @return true if the contained dimension configuration is valid, else false
     */
    public boolean isValid() {
        // An OID of 0 counts as unset. An empty transaction-type array, for example one left by an
        // intersection with no common values, also makes the request invalid.
        return valid
            && timeLevelOID != 0
            && displayCurrencyOID != 0
            && transactionCurrencyOID != 0
            && valueHolder != null
            && partner != null
            && adjustmentLevel != null
            && organizationElement != null
            && transactionTypeOIDs != null && transactionTypeOIDs.length != 0;
    }

    /**
     * Returns a new {@link com.calnolio.summa.shared.AccountValueKey.ParameterHolder ParameterHolder} with all the dimensions
     * of this container.
     *
     * @return a {@link com.calnolio.summa.shared.AccountValueKey.ParameterHolder ParameterHolder} of this {@link CellDimensions} instance
     */
    @NotNull
    public AccountValueKey.ParameterHolder createParameterHolder() {
        // The assertion checks only the relation flag, and not at all when assertions are off.
        // Callers must check isValid first, because any unset object dimension below throws a
        // NullPointerException.
        assert valid : "Requesting values for invalid configuration is forbidden!";

        AccountValueKey.ParameterHolder parameterHolder = new AccountValueKey.ParameterHolder();
        parameterHolder.setLegalEntityPartnerValueProviderOID(partner.getObjectID());
        parameterHolder.setValuationLevelOID(adjustmentLevel.getObjectID());
        parameterHolder.setConsolidatableOID(organizationElement.getObjectID());
        parameterHolder.setValueHolderOID(valueHolder.getObjectID());
        parameterHolder.setTimeLevelOID(timeLevelOID);
        parameterHolder.setDisplayCurrencyOID(displayCurrencyOID);
        parameterHolder.setTransactionCurrencyOID(transactionCurrencyOID);
        // The array is passed on as stored, without a copy.
        parameterHolder.setTransactionTypeOIDs(transactionTypeOIDs);
        return parameterHolder;
    }

    @NotNull
    public CellDimensions setTimeLevelOID(long timeLevelOID) {
        this.timeLevelOID = timeLevelOID;
        return this;
    }

    @NotNull
    public CellDimensions setDisplayCurrencyOID(long displayCurrencyOID) {
        this.displayCurrencyOID = displayCurrencyOID;
        return this;
    }

    @NotNull
    public CellDimensions setTransactionCurrencyOID(long transactionCurrencyOID) {
        this.transactionCurrencyOID = transactionCurrencyOID;
        return this;
    }

    @NotNull
    public CellDimensions setTransactionTypeOIDs(long... transactionTypeOIDs) {
        // The first call takes the array as given, even when it is null or empty, by reference.
        // Later calls narrow it by intersection, and a later null or empty argument leaves the
        // current set unchanged. Example: {1, 2, 3} then {2, 3, 4} gives {2, 3}.
        if (this.transactionTypeOIDs == null) {
            this.transactionTypeOIDs = transactionTypeOIDs;
        } else if (transactionTypeOIDs != null && transactionTypeOIDs.length != 0) {
            this.transactionTypeOIDs = intersect(this.transactionTypeOIDs, transactionTypeOIDs);
        }
        return this;
    }

    @NotNull
    public CellDimensions setValueHolder(@NotNull ValueHolder valueHolder) {
        this.valueHolder = valueHolder;
        return this;
    }

    @Nullable
    public ValueHolder getValueHolder() {
        return valueHolder;
    }

    /**
     * The cells {@link #adjustmentLevel} is set through a parent-child relationship. <br>
     * On not related levels, {@link #isValid()} returns {@code false}.
     *
     * @param adjustmentLevel the {@link ValuationLevel}
     * @return the modified {@link CellDimensions}
     */
    @NotNull
    public CellDimensions setAdjustmentLevel(@NotNull ValuationLevel adjustmentLevel) {
        // The more specific level wins in either call order. A group followed by one of its
        // assigned deltas is replaced by the delta. A delta followed by its group keeps the delta.
        // Unrelated levels invalidate the container.
        if (this.adjustmentLevel == null || this.adjustmentLevel.equals(adjustmentLevel)) {
            this.adjustmentLevel = adjustmentLevel;
        } else if (isAssignedToGroup(this.adjustmentLevel, adjustmentLevel)) {
            this.adjustmentLevel = adjustmentLevel;
        } else if (!isAssignedToGroup(adjustmentLevel, this.adjustmentLevel)) {
            invalidate();
        }

        return this;
    }

    /**
     * The cells {@link LegalEntityPartner} is set through a parent-child relationship. <br>
     * On not related levels, {@link #isValid()} returns {@code false}.
     *
     * @param partner the {@link LegalEntityPartner}
     * @return the modified {@link CellDimensions}
     */
    @NotNull
    public CellDimensions setPartner(@NotNull LegalEntityPartner partner) {
        // The descendant partner wins in either call order. An ancestor passed after it is
        // ignored. Unrelated partners invalidate the container.
        if (this.partner == null || this.partner.equals(partner)) {
            this.partner = partner;
        } else if (isPartnerAncestor(this.partner, partner)) {
            this.partner = partner;
        } else if (!isPartnerAncestor(partner, this.partner)) {
            invalidate();
        }

        return this;
    }

    /**
     * The cells {@link #organizationElement} is set through a parent-child relationship. <br>
     * On not related levels, {@link #isValid()} returns {@code false}.
     *
     * @param organizationElement the {@link ConsolidatableElement}
     * @return the modified {@link CellDimensions}
     */
    @NotNull
    public CellDimensions setOrganizationElement(ConsolidatableElement<?> organizationElement) {
        // The descendant element wins in either call order, and unrelated elements invalidate the
        // container. A null argument is stored only when nothing is set yet. Otherwise it
        // invalidates.
        if (this.organizationElement == null || this.organizationElement.equals(organizationElement)) {
            this.organizationElement = organizationElement;
        } else if (isElementAncestor(this.organizationElement, organizationElement)) {
            this.organizationElement = organizationElement;
        } else if (!isElementAncestor(organizationElement, this.organizationElement)) {
            invalidate();
        }

        return this;
    }

    /**
     * Whether account values should be negated.
     *
     * @param invertValues If values should be negated
     */
    @NotNull
    public CellDimensions setInvertValues(boolean invertValues) {
        this.invertValues = invertValues;
        return this;
    }

    public boolean isInvertValues() {
        return invertValues;
    }

    private void invalidate() {
        this.valid = false;
    }

    /**
     * Only a group and a delta assigned to it count as related. Nested groups and other level
     * pairs do not.
     */
    private boolean isAssignedToGroup(@NotNull ValuationLevel potentialAncestor, @NotNull ValuationLevel potentialDescendent) {
        return potentialAncestor instanceof ValuationLevelGroup
                && potentialDescendent instanceof ValuationLevelDelta
                && ((ValuationLevelGroup) potentialAncestor).getAssignedValuationLevels().contains((ValuationLevelDelta) potentialDescendent);
    }

    /**
     * Walks the descendant's parent chain upward. The descendant itself never counts, because
     * callers handle equal partners before calling this.
     */
    private boolean isPartnerAncestor(@NotNull LegalEntityPartner potentialAncestor, @NotNull LegalEntityPartner potentialDescendent) {
        // the partner with this OID counts as ancestor of every partner
        if (potentialAncestor.getObjectID() == 4203L) {
            return true;
        }
        LegalEntityPartnerElement parent = potentialDescendent.getParent();
        while (parent != null) {
            if (parent.equals(potentialAncestor)) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    private boolean isElementAncestor(@NotNull ConsolidatableElement<?> potentialAncestor, @NotNull ConsolidatableElement<?> potentialDescendent) {
        // For a subtotal, the non-subtotal siblings before it under the same parent, and their
        // descendants, count as its descendants. Example: under P with A(0), B(1), subtotal S(2),
        // C(3), the elements A, B and their children belong to S, but C does not.
        ConsolidatableElement<?> sibling = potentialAncestor instanceof OrganisationSubTotal ? potentialAncestor.getChildParentSupport().getParent() : null;
        int siblingIndex = potentialAncestor instanceof OrganisationSubTotal ? potentialAncestor.getChildParentSupport().getChildIndex() : -1;
        ConsolidatableElement<?> parent = potentialDescendent;
        while (parent != null) {
            if (parent.equals(potentialAncestor)) {
                return true;
            } else if (sibling != null && !(parent instanceof OrganisationSubTotal)
                    && sibling.equals(parent.getChildParentSupport().getParent())
                    && parent.getChildParentSupport().getChildIndex() < siblingIndex) {
                // non-subtotal elements placed before the subtotal under the same parent belong to it
                return true;
            }

            parent = parent.getChildParentSupport().getParent();
        }
        return false;
    }

    private static long[] intersect(long[] arr1, long[] arr2) {
        // a single -9999 entry stands for no restriction
        if (arr1.length == 1 && arr1[0] == -9999L) {
            return arr2;
        } else if (arr2.length == 1 && arr2[0] == -9999L) {
            return arr1;
        }

        // The result keeps the order of arr1, including any duplicates in it. It can be empty,
        // which makes isValid false.
        long[] result = new long[0];
        for (long value : arr1) {
            if (ArrayUtil.contains(arr2, value)) {
                result = ArrayUtil.addToArray(result, value);
            }
        }
        return result;
    }
}
