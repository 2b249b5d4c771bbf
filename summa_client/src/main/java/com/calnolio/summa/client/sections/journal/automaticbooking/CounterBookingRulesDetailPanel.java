package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Super class for all detail panels in the automatic booking rules section.
 *
 */
public abstract class CounterBookingRulesDetailPanel extends LNPanel implements
        Usable {

    /**
     * Both model and context stay null until bind is called.
     */
    protected AbstractCounterBookingRulesDPSectionModel model;
    protected DetailPanelContext context;

    private CounterBookingContainerValueType containerValueType;

    private boolean usable;

    /**
     * Implemented by sub-classes to support multiple tabs
     */
    interface MultiTabSupport {
        void addNewTab();

        void removeTab();

        int getTabCount();
    }

    public CounterBookingContainerValueType getContainerValueType() {
        return containerValueType;
    }

    /**
     * Gets the predefined multi-tab support. The default implementation of this
     * method returns null, i.e. by default no multi-tab support is provided.
     * This method should be overriden by subclasses if they want to return a
     * MultiTabSupport implementation.
     */
    protected MultiTabSupport getMultiTabSupport() {
        return null;
    }

    @Override
    public void setUsable(boolean usable) {
        this.usable = usable;
    }

    @Override
    public final boolean isUsable() {
        return usable;
    }

    /**
     * Bind this detail panel to the model and context objects.
     */
    final void bind(AbstractCounterBookingRulesDPSectionModel model,
            DetailPanelContext context, CounterBookingContainerValueType containerValueType) {
        // Fields are assigned before initDPSection, so subclasses can already use model, context
        // and containerValueType there.
        this.model = model;
        this.context = context;
        this.containerValueType = containerValueType;

        setOpaque(false);
        initDPSection();
    }

    protected final void activate() {
        // The listener is registered first, and then the current values are pushed once, so the
        // panel reflects the model without waiting for a change event.
        model.getPropertyChangeFacade().addPropertyChangeListener(
                "financialArea",
                propertyChangeListener);
        model.getPropertyChangeFacade().addPropertyChangeListener(
                "TimeLevel",
                propertyChangeListener);
        financialAreaChanged((FinancialAreaTreeDataNode) model
                .get("financialArea"));
        timeLevelChanged(getTimeLevel());
        doActivate();
    }

    protected final void deactivate() {
        // This removes the same listener instance that activate added. The field is final, so the
        // instance never changes.
        model.getPropertyChangeFacade().removePropertyChangeListener(
                "financialArea",
                propertyChangeListener);
        model.getPropertyChangeFacade().removePropertyChangeListener(
                "TimeLevel",
                propertyChangeListener);
        doDeactivate();
    }

    private final PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals(
                    "financialArea")) {
                FinancialAreaTreeDataNode selectedFinancialArea = (FinancialAreaTreeDataNode) evt
                        .getNewValue();
                financialAreaChanged(selectedFinancialArea);
            } else if (evt.getPropertyName().equals(
                    "TimeLevel")) {
                // The TimeLevel property holds an IdentifiableView, which is resolved to the full
                // time level node by its object ID.
                TimeLevelTreeDataNode timeLevel = DimensionAccess.getInstance()
                        .getTimeLevel(
                                ((IdentifiableView) evt.getNewValue())
                                        .getObjectID());
                timeLevelChanged(timeLevel);
            }
        }
    };

    protected void timeLevelChanged(TimeLevelTreeDataNode timeLevel) {
        // template method implemented by sub-classes if they
        // need to do something when the time level changes.
    }

    /**
     * Template method implemented by sub-classes if they
     * need to do something when the financial area changes.
     */
    protected abstract void financialAreaChanged(
            FinancialAreaTreeDataNode selectedFinancialArea);

    /**
     * Template method used to initialize the UI component.
     * Called within {@link #bind(AbstractCounterBookingRulesDPSectionModel, DetailPanelContext, CounterBookingContainerValueType)}
     */
    protected abstract void initDPSection();

    /**
     * Template method called within {@link #activate()}
     */
    protected abstract void doActivate();

    /**
     * Template method called within {@link #deactivate()}
     */
    protected abstract void doDeactivate();

    /**
     * This requires the model's TimeLevel value to be an IdentifiableView. Each call resolves it
     * anew through DimensionAccess.
     */
    protected final TimeLevelTreeDataNode getTimeLevel() {
        return DimensionAccess.getInstance().getTimeLevel(
                ((IdentifiableView) model
                        .get("TimeLevel"))
                        .getObjectID());
    }

}
