package com.calnolio.summa.client.sections.journal.formbe.gui;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.History;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.container.businessevent.formbe.FormData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.DependentPeriodFormBlockData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.text.NameData;

/**
 * Helper class for synchronizing a {@link FormViewContext} with corresponding
 * data model relevant things (section model, history model of the view config,
 * settings of the view config).
 */
class FormBEViewBinder {

    /**
     * The associated view config, whose model will be updated on changes in the
     * {@link FormViewContext}.
     */
    private final ClarkAppFrameViewConfig viewConfig;

    /**
     * The associated view context.
     */
    private FormViewContext viewContext;

    /**
     * The section model, whose changes will be forwarded to the view context.
     */
    private final DPSectionModel sectionModel;

    /**
     * Simple listener that will forward changes of form data to the
     * {@link #viewContext}.
     */
    private final PropertyChangeListener formDataListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Model changes that arrive while no view context is set are dropped. The next
            // setFormViewContext call pushes the full state again, so nothing is lost.
            if (viewContext == null) {
                return;
            }

            // One listener is registered for four property names, so it dispatches on the event's
            // name and reads the current value from the section model, not from the event.
            if (event.getPropertyName().equals("name")) {
                viewContext.setBusinessEventName((NameData) sectionModel.get("name"));
            }
            else if (event.getPropertyName().equals("financialArea")) {
                FinancialAreaTreeDataNode financialArea = (FinancialAreaTreeDataNode) sectionModel
                        .get("financialArea");
                viewContext.setFinancialArea(financialArea);
                // The enabled-parameters flag depends on both the financial area and the form
                // blocks, so it is recomputed here and again on formData changes.
                viewContext.setEnabledParameters(hasEnabledParameters(financialArea));
            }
            else if (event.getPropertyName().equals("formData")) {
                FinancialAreaTreeDataNode financialArea = (FinancialAreaTreeDataNode) sectionModel
                        .get("financialArea");
                // A new form data may add or remove dependent period blocks, so the flag is
                // recomputed even though the financial area is unchanged.
                viewContext.setEnabledParameters(hasEnabledParameters(financialArea));
                viewContext.setTransactionCurrency(((FormData) sectionModel
                        .get("formData")).getTransactionCurrency());
            }
            else if (event.getPropertyName().equals("timeLevel")) {
                // The section model holds only an identifiable view of the time level. The full
                // tree node is looked up by its object ID.
                TimeLevelTreeDataNode timeLevel = DimensionAccess.getInstance()
                        .getTimeLevel(((IdentifiableView) sectionModel.get("timeLevel"))
                                .getObjectID());
                viewContext.setTimeLevel(timeLevel);
            }
        }
    };

    /**
     * Synchronizes digit-settings between {@link #viewContext} and
     * {@link #viewConfig}.
     */
    private final PropertyChangeListener digitSettingsListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            if (viewContext == null) {
                return;
            }

            if (event.getPropertyName().equals("formBEDigitType")) {
                // The current value is taken from the view config rather than from the event.
                viewContext.setDigitType(viewConfig.getFormBEDigitType());
            }
            else if (event.getPropertyName().equals("formBEDecimalDigits")) {
                viewContext.setDecimalDigits(viewConfig.getFormBEDecimalDigits());
            }
        }
    };

    /**
     * Notifies the view context on changes in the history.
     */
    private final History.Listener historyListener = new History.Listener() {

        @Override
        public void historyChanged() {
            // Unlike the model listeners, this one does not check for a null view context. History
            // changes must only arrive while a context is set.
            viewContext.historyChanged();
        }
    };

    /**
     * Forwards changes of the period model to the view context.
     */
    private final PropertyChangeListener periodModelListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Every period model property is forwarded unfiltered, together with its old and new
            // value, as long as a view context is set.
            if (viewContext == null) {
                return;
            }
            viewContext.periodModelChanged(event.getPropertyName(), event.getOldValue(),
                    event.getNewValue());
        }
    };

    /**
     * Persists changes on the view context's digit config (digit type, decimal
     * digits) back to the view config.
     */
    private final PropertyChangeListener digitConfigListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // This listener is also registered for "isDesignMode", and those events pass through
            // here without effect.
            if (event.getPropertyName().equals("digitConfig")) {
                // Both settings are written back together on every digitConfig change, even if
                // only one of them changed.
                viewConfig.setFormBEDigitType(viewContext.getDigitType());
                viewConfig.setFormBEDecimalDigits(viewContext.getDecimalDigits());
            }
        }
    };

    /**
     * The listener on the time level data model. It listens to changes in the
     * filtered time level data model in order to determine the month range
     * relevant to the current time level.
     */
    private final DataModelListener timeLevelModelListener = new DataModelListener() {

        @Override
        public void dataModelChanged(DataModelEvent e) {
            // Check, whether it is a data model event from the filtered models
            // by checking the class key of the model generator, which
            // generated the data.
            if (e.getDataModelGeneratorParameter().getClassKey() ==
                DataModelAccess.getClassKey(TimeLevelFilteredDelegatingTreeDataModelGenerator.class)) {
                if (viewContext != null) {
                    viewContext.timeLevelMonthRangeChanged();
                }
            }
        }
    };

    /**
     * Constructor.
     * 
     * @param viewConfig
     *            the associated view config, whose model will be updated on
     *            changes in the view context
     * @param sectionModel
     *            the section model, whose changes will be forwarded to the view
     *            context
     */
    FormBEViewBinder(ClarkAppFrameViewConfig viewConfig, DPSectionModel sectionModel) {
        this.viewConfig = viewConfig;
        this.sectionModel = sectionModel;
    }

    /**
     * Registers this binder to all models it is interested in (view config,
     * section model). Also pushes any currently existing model state to the
     * current view context.
     */
    void addListeners() {
        // Both digit settings share one listener, which reads the changed value back from the view
        // config.
        viewConfig.getPropertyChangeFacade().addPropertyChangeListener(
                "formBEDigitType", digitSettingsListener);
        viewConfig.getPropertyChangeFacade().addPropertyChangeListener(
                "formBEDecimalDigits", digitSettingsListener);
        viewConfig.getHistory().addListener(historyListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("name",
                formDataListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("financialArea",
                formDataListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("timeLevel",
                formDataListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("formData",
                formDataListener);
        // The time level and period models come from the shared DimensionAccess instance.
        // removeListeners must undo each of these registrations, or this binder keeps receiving
        // their events.
        DataModelAccess.addDataModelListener(DimensionAccess.getInstance()
                .getTimeLevelDataModel(), timeLevelModelListener);
        DimensionAccess.getInstance().getPeriodModel().getPropertyChangeFacade()
                .addPropertyChangeListener(periodModelListener);
        // State is pushed only after all listeners are attached, so a change that arrives in
        // between is not missed.
        pushStateToContext();
    }

    /**
     * Removes all listeners, that have been added with
     * {@link #addListeners()}.
     */
    void removeListeners() {
        // The view context's digitConfig listener is not removed here. That only happens through
        // setFormViewContext(null).
        viewConfig.getPropertyChangeFacade().removePropertyChangeListener(
                "formBEDigitType", digitSettingsListener);
        viewConfig.getPropertyChangeFacade().removePropertyChangeListener(
                "formBEDecimalDigits", digitSettingsListener);
        viewConfig.getHistory().removeListener(historyListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("name",
                formDataListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("financialArea",
                formDataListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("timeLevel",
                formDataListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("formData",
                formDataListener);
        DataModelAccess.removeDataModelListener(DimensionAccess.getInstance()
                .getTimeLevelDataModel(), timeLevelModelListener);
        DimensionAccess.getInstance().getPeriodModel().getPropertyChangeFacade()
                .removePropertyChangeListener(periodModelListener);
    }

    /**
     * Sets the specified {@link FormViewContext} as the view context to which
     * changes will be forwarded. Calling this method with {@code null} as
     * {@code newViewContext} causes this binder to stop forwarding any model
     * changes.
     * 
     * @param newViewContext
     *            the new view context, may be {@code null}
     */
    void setFormViewContext(FormViewContext newViewContext) {
        // The old context is detached first, so its later digit changes no longer write into the
        // view config.
        if (viewContext != null) {
            viewContext.getPropertyChangeFacade().removePropertyChangeListener("digitConfig",
                    digitConfigListener);
            viewContext.getPropertyChangeFacade().removePropertyChangeListener("isDesignMode",
                    digitConfigListener);
        }
        viewContext = newViewContext;
        if (viewContext != null) {
            // State is pushed before digitConfigListener is attached. Digit events fired by this
            // push are therefore not written back into the view config.
            pushStateToContext();
            viewContext.getPropertyChangeFacade().addPropertyChangeListener("digitConfig",
                    digitConfigListener);
            viewContext.getPropertyChangeFacade().addPropertyChangeListener("isDesignMode",
                    digitConfigListener);
        }
    }

    /**
     * Sets all relevant pieces of model state into the currently set view
     * context (selected financial area/transaction currency, time level,
     * digit type, decimal digits, business event name).
     */
    private void pushStateToContext() {
        // addListeners may run before any context is set. In that case there is nothing to push.
        if (viewContext == null) {
            return;
        }
        // The section model must hold non-null financialArea, formData and timeLevel values,
        // because each is dereferenced below.
        FinancialAreaTreeDataNode financialArea = (FinancialAreaTreeDataNode) sectionModel
                .get("financialArea");
        TransactionCurrencyTreeDataNode selectedTransactionCurrency = ((FormData) sectionModel
                .get("formData")).getTransactionCurrency();
        boolean hasEnabledParams = hasEnabledParameters(financialArea);
        TimeLevelTreeDataNode timeLevel = DimensionAccess.getInstance().getTimeLevel(
                ((IdentifiableView) sectionModel.get("timeLevel")).getObjectID());
        viewContext.setFinancialArea(financialArea);
        viewContext.setTransactionCurrency(selectedTransactionCurrency);
        viewContext.setTimeLevel(timeLevel);
        viewContext.setEnabledParameters(hasEnabledParams);
        viewContext.setDigitType(viewConfig.getFormBEDigitType());
        viewContext.setDecimalDigits(viewConfig.getFormBEDecimalDigits());
        viewContext.setBusinessEventName((NameData) sectionModel.get("name"));
        // The month range is refreshed explicitly, because timeLevelModelListener only reacts to
        // later data model events.
        viewContext.timeLevelMonthRangeChanged();
    }

    /**
     * Determines whether the parameter filters should be enabled: this is the
     * case if the specified financial area has profit centers or if the
     * associated form data contains a {@link DependentPeriodFormBlockData}.
     * 
     * @param financialArea
     *            the financial area to check
     * @return {@code true} if there are enabled parameters, {@code false} if
     *         not
     */
    private boolean hasEnabledParameters(FinancialAreaTreeDataNode financialArea) {
        // Profit centers alone enable the parameters, and then the form blocks are not inspected.
        if (financialArea.hasProfitCenters()) {
            return true;
        }
        FormData formData = (FormData) sectionModel.get("formData");
        // A form with zero blocks and no profit centers yields false.
        for (int i = 0; i < formData.getBlockCount(); i++) {
            if (formData.getBlock(i) instanceof DependentPeriodFormBlockData) {
                return true;
            }
        }
        return false;
    }
}
