/*
 * A singleton data container that marks its business event as the balance lead-over type. Only
 * getBusinessEventType returns a result. validate, setName, doUpdateBy and fillPanelDataMap each
 * throw UnsupportedOperationException, so this container must not be passed through validation,
 * renaming or panel-update flows.
 */
package com.calnolio.summa.database.model.businessevent.balanceleadover;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;

import java.util.Map;

import ln.base_data.text.Name;

public final class BalanceLeadOverSynchronizerUpdateContainer extends BusinessEventDataContainer {

    /**
     * Created eagerly when the class loads; together with the private constructor, this keeps
     * exactly one instance.
     */
    private static final BalanceLeadOverSynchronizerUpdateContainer instance = new BalanceLeadOverSynchronizerUpdateContainer();

    public static BalanceLeadOverSynchronizerUpdateContainer getInstance() {
        return instance;
    }

    private BalanceLeadOverSynchronizerUpdateContainer() {
    }

    public BusinessEventType getBusinessEventType() {
        return BusinessEventType.BALANCE_LEAD_OVER_BE;
    }

    public boolean validate(UIContext uiContext) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setName(Name name) {
        throw new UnsupportedOperationException();
    }

    protected void doUpdateBy(Map<String, Object> panelValues) {
        throw new UnsupportedOperationException();
    }

    protected void fillPanelDataMap(Map<String, Object> panelValues) {
        throw new UnsupportedOperationException();
    }
}
