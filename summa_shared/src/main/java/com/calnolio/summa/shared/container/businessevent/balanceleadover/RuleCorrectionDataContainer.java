/*
 * Holds the cash account and payment rule of the rule correction. The parent validates it only
 * when rule is enabled, and then requires both a cash account and a payment rule with configs.
 * Both fields are exchanged with the panel data map under the keys RuleCashAccount and
 * PaymentRule.
 */
package com.calnolio.summa.shared.container.businessevent.balanceleadover;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.container.automaticbooking.PaymentRuleContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.io.Serializable;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;

public final class RuleCorrectionDataContainer implements Serializable {
    private AccountTreeDataNode cashAccount;
    /**
     * Starts as an empty container, and the setter turns null into an empty one, which lets
     * appendErrors call hasConfigs directly.
     */
    private PaymentRuleContainer paymentRuleContainer = PaymentRuleContainer.createEmpty();

    public void setCashAccount(final AccountTreeDataNode cashAccount) {
        this.cashAccount = cashAccount;
    }

    public AccountTreeDataNode getCashAccount() {
        return cashAccount;
    }

    public PaymentRuleContainer getPaymentRuleContainer() {
        return paymentRuleContainer;
    }

    public void setPaymentRuleContainer(final PaymentRuleContainer paymentRuleContainer) {
        if (paymentRuleContainer == null) {
            this.paymentRuleContainer = PaymentRuleContainer.createEmpty();
        } else {
            this.paymentRuleContainer = paymentRuleContainer;
        }
    }

    void appendErrors(final UITextBlockGlobalBuilder errorBuilder) {
        if (cashAccount == null) {
            errorBuilder.append("\n-").append((Data) UIText.DE("Bankkonto fehlt"));
        }

        if (!paymentRuleContainer.hasConfigs()) {
            errorBuilder.append("\n-").append((Data) UIText.DE("Zahlungswirksamkeit fehlt"));
        }
    }

    void writeToMap(final Map<String, Object> panelDataMap) {
        panelDataMap.put("RuleCashAccount", cashAccount);
        // The map receives the same container object, not a copy.
        panelDataMap.put("PaymentRule", paymentRuleContainer);
    }

    void readFromMap(final Map<String, Object> panelDataMap) {
        cashAccount = (AccountTreeDataNode) panelDataMap.get("RuleCashAccount");
        paymentRuleContainer = (PaymentRuleContainer) panelDataMap.get("PaymentRule");
    }

    /**
     * Holds nothing keyed by month, so trimming to a range leaves it unchanged.
     */
    void fitToMonthRange(final MonthRange range) {
    }
}
