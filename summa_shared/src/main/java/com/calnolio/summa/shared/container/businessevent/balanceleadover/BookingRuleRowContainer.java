/*
 * Holds one booking rule row of a delta correction: the account or position, a payment rule, sales
 * tax, a cash account, a base period mode, per-partner values and sales tax amounts per month.
 * DeltaCorrectionDataContainer keeps a list of these rows. It asks each row to add its own errors,
 * passing the row's list index, and forwards month-range trimming to each row. Each row in turn
 * trims its ValueDataContainer. The payment rule starts empty and the base period mode starts as
 * the current month.
 */
package com.calnolio.summa.shared.container.businessevent.balanceleadover;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;
import com.calnolio.summa.shared.container.automaticbooking.PaymentRuleContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.SalesTaxTreeDataNode;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;

public final class BookingRuleRowContainer implements Serializable {
    private TreeDataNode accountOrPosition;
    /**
     * Starts as an empty container, and the setter swaps null for an empty one, so after
     * construction or setting it is not null.
     */
    private PaymentRuleContainer paymentRuleContainer = PaymentRuleContainer.createEmpty();
    private SalesTaxTreeDataNode salesTax;
    private AccountTreeDataNode cashAccount;
    private BasePeriodMode basePeriodMode = BasePeriodMode.CURRENTMONTH;
    private ValueDataContainer valueDataContainer = new ValueDataContainer();
    /**
     * Sales tax amount per month, summed by addSalesTaxValue; the field is final, so the map is
     * only emptied by clearSalesTaxValues or trimmed by fitToMonthRange, never replaced.
     */
    private final Map<Month, Long> salesTaxValueMap = new HashMap<>();

    public TreeDataNode getAccountOrPosition() {
        return accountOrPosition;
    }

    public void setAccountOrPosition(final TreeDataNode accountOrPosition) {
        this.accountOrPosition = accountOrPosition;
    }

    public PaymentRuleContainer getPaymentRuleContainer() {
        return paymentRuleContainer;
    }

    public void clearSalesTaxValues() {
        salesTaxValueMap.clear();
    }

    /**
     * Adds to any amount already stored for the month, e.g. adding 100 and then 50 for the same
     * month leaves 150; a month's first amount is stored as is.
     */
    public void addSalesTaxValue(final Month month, final long amount) {
        if (salesTaxValueMap.containsKey(month)) {
            salesTaxValueMap.put(month, salesTaxValueMap.get(month) + amount);
        } else {
            salesTaxValueMap.put(month, amount);
        }
    }

    /**
     * Read-only view of the live map: callers cannot change it, but later adds, clears and trims
     * show through it.
     */
    public Map<Month, Long> getSalesTaxValueMap() {
        return Collections.unmodifiableMap(salesTaxValueMap);
    }

    /**
     * A null argument is replaced by an empty container, so later calls such as hasConfigs on it
     * do not meet null.
     */
    public void setPaymentRuleContainer(final PaymentRuleContainer paymentRuleContainer) {
        if (paymentRuleContainer == null) {
            this.paymentRuleContainer = PaymentRuleContainer.createEmpty();
        } else {
            this.paymentRuleContainer = paymentRuleContainer;
        }
    }

    public SalesTaxTreeDataNode getSalesTax() {
        return salesTax;
    }

    public void setSalesTax(final SalesTaxTreeDataNode salesTax) {
        this.salesTax = salesTax;
    }

    public ValueDataContainer getValueDataContainer() {
        return valueDataContainer;
    }

    public void setValueDataContainer(final ValueDataContainer valueDataContainer) {
        this.valueDataContainer = valueDataContainer;
    }

    public AccountTreeDataNode getCashAccount() {
        return cashAccount;
    }

    public void setCashAccount(final AccountTreeDataNode cashAccount) {
        this.cashAccount = cashAccount;
    }

    public BasePeriodMode getBasePeriodMode() {
        return basePeriodMode;
    }

    public void setBasePeriodMode(final BasePeriodMode basePeriodMode) {
        this.basePeriodMode = basePeriodMode;
    }

    void appendErrors(final UITextBlockGlobalBuilder errorBuilder, final int row) {
        final UITextBlockGlobalBuilder linePrefixBuilder =
                UITextBlockGlobalBuilder.create().append("\n- ").append(
                        UIText.textDE("Buchungsregel Zeile %1:").param("%1", row + 1).build()).appendSpace();

        if (accountOrPosition == null) {
            errorBuilder.append(linePrefixBuilder).append((Data) UIText.DE("Konto/Position fehlt"));
        }

        if (paymentRuleContainer == null || !paymentRuleContainer.hasConfigs()) {
            errorBuilder.append(linePrefixBuilder).append((Data) UIText.DE("Zahlungswirksamkeit fehlt"));
        }

        if (basePeriodMode == null) {
            errorBuilder.append(linePrefixBuilder).append((Data) UIText.DE("Basis fehlt"));
        }

        if (cashAccount == null) {
            errorBuilder.append(linePrefixBuilder).append((Data) UIText.DE("Bankkonto fehlt"));
        }
    }

    /**
     * Drops every sales tax month outside the range and keeps the months inside it.
     */
    void fitToMonthRange(final MonthRange range) {
        // Months are collected first and removed in a second loop, because removing from a HashMap
        // while a for-each loop runs over its key set throws ConcurrentModificationException.
        final Set<Month> monthsToRemove = new HashSet<>();
        for (final Month salesTaxYm : salesTaxValueMap.keySet()) {
            if (!range.contains(salesTaxYm)) {
                monthsToRemove.add(salesTaxYm);
            }
        }

        for (final Month monthToRemove : monthsToRemove) {
            salesTaxValueMap.remove(monthToRemove);
        }

        // Per-partner values are trimmed by ValueDataContainer itself, using the same range.
        valueDataContainer.retainMonthsInRange(range);
    }
}
