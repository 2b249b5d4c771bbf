/*
 * Holds the settings of a saldo switch business event as IdentifiableView values: the business
 * event, a positive and a negative account, a positive and a negative position, and a list of
 * profit centers. doUpdateBy and fillPanelDataMap move all six values to and from a panel data map
 * under the string constants declared here. Each value uses the same key in both directions, so a
 * round trip returns the same references.
 */
package com.calnolio.summa.shared.container.businessevent;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SaldoSwitchBEContainer extends BusinessEventDataContainer {

    public static final String BUSINESS_EVENT = "businessEvent";

    public static final String POSITIVE_ACCOUNT = "positiveAccount";
    public static final String NEGATIVE_ACCOUNT = "negativeAccount";

    public static final String POSITIVE_POSITION = "positivePosition";
    public static final String NEGATIVE_POSITION = "negativePosition";

    public static final String PROFIT_CENTER_LIST = "profitCenterList";

    /**
     * Package-private and starts as an empty list, but doUpdateBy and setProfitCenterList can
     * replace it with null.
     */
    List<IdentifiableView> profitCenterList = new ArrayList<IdentifiableView>();

    private IdentifiableView businessEvent;

    private IdentifiableView positiveAccount;
    private IdentifiableView negativeAccount;

    private IdentifiableView positivePosition;
    private IdentifiableView negativePosition;


    public List<IdentifiableView> getProfitCenterList() {
        return profitCenterList;
    }

    public void setProfitCenterList(List<IdentifiableView> profitCenterList) {
        this.profitCenterList = profitCenterList;
    }

    public IdentifiableView getBusinessEvent() {
        return this.businessEvent;
    }

    public void setBusinessEvent(IdentifiableView businessEvent) {
        this.businessEvent = businessEvent;
    }

    public IdentifiableView getPositiveAccount() {
        return this.positiveAccount;
    }

    public void setPositiveAccount(IdentifiableView positiveAccount) {
        this.positiveAccount = positiveAccount;
    }

    public IdentifiableView getNegativeAccount() {
        return this.negativeAccount;
    }

    public void setNegativeAccount(IdentifiableView negativeAccount) {
        this.negativeAccount = negativeAccount;
    }

    public IdentifiableView getPositivePosition() {
        return this.positivePosition;
    }

    public void setPositivePosition(IdentifiableView positivePosition) {
        this.positivePosition = positivePosition;
    }

    public IdentifiableView getNegativePosition() {
        return this.negativePosition;
    }

    public void setNegativePosition(IdentifiableView negativePosition) {
        this.negativePosition = negativePosition;
    }

    /**
     * Every field is overwritten, so a key missing from the map sets that field to null, and a
     * value of another type throws ClassCastException.
     */
    @Override
    protected void doUpdateBy(Map<String, Object> map) {
        this.businessEvent = (IdentifiableView) map.get(BUSINESS_EVENT);

        this.positiveAccount = (IdentifiableView) map.get(POSITIVE_ACCOUNT);
        this.negativeAccount = (IdentifiableView) map.get(NEGATIVE_ACCOUNT);

        this.negativePosition = (IdentifiableView) map.get(NEGATIVE_POSITION);
        this.positivePosition = (IdentifiableView) map.get(POSITIVE_POSITION);
        // Unchecked cast: because of erasure, list elements that are not IdentifiableView are not
        // caught here, only when they are read.
        this.profitCenterList = (List<IdentifiableView>) map.get(PROFIT_CENTER_LIST);
    }

    @Override
    protected void fillPanelDataMap(Map<String, Object> map) {
        map.put(BUSINESS_EVENT, this.businessEvent);

        map.put(POSITIVE_ACCOUNT, this.positiveAccount);
        map.put(NEGATIVE_ACCOUNT, this.negativeAccount);

        map.put(POSITIVE_POSITION, this.positivePosition);
        map.put(NEGATIVE_POSITION, this.negativePosition);

        // Puts the list itself, not a copy, so changes the panel makes to that list also change
        // this container.
        map.put(PROFIT_CENTER_LIST, this.profitCenterList);
    }

    @Override
    @NotNull
    public BusinessEventType getBusinessEventType() {
        return BusinessEventType.NONE;
    }



    @Override
    public boolean validate(UIContext context) {
        return false;
    }
}
