/*
 * Holds the cash account and the per-partner month values of the manual correction. The parent
 * validates it only when manual is enabled, and a missing cash account is the one error checked.
 * It exchanges data with the panel data map under the keys ManualCashAccount and manualValues.
 * Month trimming is passed to the ValueDataContainer.
 */
package com.calnolio.summa.shared.container.businessevent.balanceleadover;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.io.Serializable;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;

public final class ManualCorrectionDataContainer implements Serializable {
    private AccountTreeDataNode cashAccount;
    private ValueDataContainer valueDataContainer = new ValueDataContainer();

    public void setCashAccount(final AccountTreeDataNode cashAccount) {
        this.cashAccount = cashAccount;
    }

    public AccountTreeDataNode getCashAccount() {
        return cashAccount;
    }

    public ValueDataContainer getValueDataContainer() {
        return valueDataContainer;
    }

    public void setValueDataContainer(final ValueDataContainer valueDataContainer) {
        this.valueDataContainer = valueDataContainer;
    }

    void appendErrors(final UITextBlockGlobalBuilder errorBuilder) {
        if (cashAccount == null) {
            errorBuilder.append("\n-").append((Data) UIText.DE("Bankkonto fehlt"));
        }
    }

    void writeToMap(final Map<String, Object> panelDataMap) {
        panelDataMap.put("ManualCashAccount", cashAccount);
        // Values go out through copyValues and come back in through setValues, so readFromMap
        // keeps the same ValueDataContainer object rather than replacing it.
        panelDataMap.put("manualValues", valueDataContainer.copyValues());
    }

    void readFromMap(final Map<String, Object> panelDataMap) {
        cashAccount = (AccountTreeDataNode) panelDataMap.get("ManualCashAccount");
        valueDataContainer.setValues((Map) panelDataMap.get(
                "manualValues"));
    }

    void fitToMonthRange(final MonthRange range) {
        valueDataContainer.retainMonthsInRange(range);
    }
}
