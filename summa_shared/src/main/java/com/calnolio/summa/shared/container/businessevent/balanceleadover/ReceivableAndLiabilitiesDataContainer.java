/*
 * Holds the receivable or liability account or position and a plan start value per legal entity
 * partner. The parent validates it whatever delta, rule or manual are set to, and the only check
 * is that the account or position is set. Start values are replaced as a whole through
 * setPlanStartValues or readFromMap, or set one at a time through setPlanStartValue.
 */
package com.calnolio.summa.shared.container.businessevent.balanceleadover;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;

public final class ReceivableAndLiabilitiesDataContainer implements Serializable {
    private TreeDataNode accountOrPosition;
    /**
     * The map is final, so replacing the start values clears and refills it instead of swapping
     * the object.
     */
    private final Map<LegalEntityPartnerItemTreeDataNode, Long> planStartValues = new HashMap<>();

    public TreeDataNode getAccountOrPosition() {
        return accountOrPosition;
    }

    public void setAccountOrPosition(final TreeDataNode accountOrPosition) {
        this.accountOrPosition = accountOrPosition;
    }

    /**
     * Clears the map and then copies the given entries in, so later changes to the argument map
     * are not seen here.
     */
    public void setPlanStartValues(final Map<LegalEntityPartnerItemTreeDataNode, Long> planStartValues) {
        this.planStartValues.clear();
        this.planStartValues.putAll(planStartValues);
    }

    public void setPlanStartValue(final LegalEntityPartnerItemTreeDataNode partner, final long value) {
        planStartValues.put(partner, value);
    }

    /**
     * Returns the map's live key set, so partners added later by setPlanStartValue show up in it.
     */
    public Set<LegalEntityPartnerItemTreeDataNode> getLegalEntityPartnerItemTreeDataNodes() {
        return planStartValues.keySet();
    }

    /**
     * The partner must have a stored value: for an absent key the map returns null, and unboxing
     * that to long throws NullPointerException.
     */
    public long getPlanStartValue(final LegalEntityPartnerItemTreeDataNode partner) {
        return planStartValues.get(partner);
    }

    public boolean hasPlanStartValue() {
        return !planStartValues.isEmpty();
    }

    void appendErrors(final UITextBlockGlobalBuilder errorBuilder) {
        if (accountOrPosition == null) {
            errorBuilder.append("\n-").append((Data) UIText.DE("Konto/Position fehlt"));
        }
    }

    void writeToMap(final Map<String, Object> panelDataMap) {
        panelDataMap.put("ReceivableAccountOrPosition", accountOrPosition);
        panelDataMap.put("planStartValues", new HashMap<>(planStartValues));
    }

    void readFromMap(final Map<String, Object> panelDataMap) {
        accountOrPosition = (TreeDataNode) panelDataMap.get("ReceivableAccountOrPosition");
        planStartValues.clear();
        planStartValues.putAll(
                (Map<LegalEntityPartnerItemTreeDataNode, Long>) panelDataMap.get("planStartValues"));
    }

    /**
     * Holds nothing keyed by month, so trimming to a range leaves it unchanged.
     */
    void fitToMonthRange(final MonthRange range) {
    }
}
