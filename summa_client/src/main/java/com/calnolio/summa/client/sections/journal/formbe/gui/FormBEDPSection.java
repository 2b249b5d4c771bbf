package com.calnolio.summa.client.sections.journal.formbe.gui;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.excel.export.ExcelExportObject;
import com.calnolio.lisa.excel.export.ExcelExportObjectHandler;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.summa.client.sections.AbstractBEDPSection;
import com.calnolio.summa.client.sections.BEInfoTableConfig;
import com.calnolio.summa.client.sections.journal.formbe.Form;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodForm;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.ProfitCenterForm;
import com.calnolio.summa.shared.container.businessevent.formbe.FormData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * Detail section for form business events. The month field is shown only for profit center forms,
 * and the general panel is usable only in design mode.
 */
public final class FormBEDPSection extends AbstractBEDPSection implements ExcelExportObjectHandler {

    /**
     * Default table configuration for this section.
     */
    private static final BEInfoTableConfig defaultTableConfig = new BEInfoTableConfig(null, // no consolidatable types
            BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE,
            BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_AND_GROUPS);
    /**
     * Table configuration for profitcenter only forms.
     */
    private BEInfoTableConfig profitCenterTableConfig;
    /**
     * The form tab as controller for the form view.
     */
    private FormBETab formController;
    /*
     * Panel UI elements
     */
    private final LNLabel monthLabel = LNLabel.createCaption(UIText.DE("Monat:"));
    private final PanelComboBoxModel monthComboModel = new PanelComboBoxModel();
    private final ListSelectionField monthSelectionField = new ListSelectionField(monthComboModel);
    /**
     * Flag to show, if this section is active.
     */
    private boolean active = false;
    /**
     * Usability of the general panel as last set by setUsableComponents, or {@code null} before the first call.
     */
    private Boolean componentsUsable = null;

    /*-************************************** property change listener **************************************************-*/

    /**
     * Listener for changes of the form, its design mode and its profit center mode.
     */
    private final PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(final PropertyChangeEvent event) {
            // Listeners are moved from the old form to the new one only while active. When
            // inactive, activate() registers them on the current form.
            if (Util.equals(event.getPropertyName(), FormBEDPSectionModel.FORM_KEY)) {
                if (active) {
                    updateFormListeners((Form) event.getOldValue(), false);
                    updateFormListeners((Form) event.getNewValue(), true);
                }

            } else if (Util.equals(event.getPropertyName(), "isDesignMode")) {
                // Arrives from the form context, where updateFormListeners registers this
                // listener.
                updateUsability((Form) model.get(FormBEDPSectionModel.FORM_KEY));
            } else if (Util.equals(event.getPropertyName(), "profitCenterMode")) {
                // "profitCenterMode" is registered only for forms that are not ProfitCenterForm.
                // Those forms are treated as PeriodForm here and in updateFormListeners.
                initPeriodFormValues((PeriodForm) model.get(FormBEDPSectionModel.FORM_KEY));
            } else {
                // The listener is registered only for the three property names above, so any other
                // name means a wrong registration.
                throw new IllegalStateException("snh: unknown property: " + event.getPropertyName());
            }
        }
    };

    public Data getTitle() {
        return UIText.DE("Formular");
    }

    /*-************************************** init section **************************************************-*/

    public FormBEDPSection() {
        initUI();
    }

    public void initDPSection() {
        super.initDPSection();
        // Created here rather than statically, because the supplier reads "financialArea" from
        // this section's model when invoked, not at creation.
        profitCenterTableConfig = new BEInfoTableConfig(BEInfoTableConfig.ConsolidatableSelectionType.AREA_AND_UNIT_AND_NULL,
                BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE,
                BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_AND_GROUPS,
                () -> (ConsolidatableElementTreeDataNode) this.model.get("financialArea"));
        // This local panel model wraps the section model and shadows the field of the same name.
        final FormBEParamterPanelModel model = new FormBEParamterPanelModel(this.model);
        getGeneralPanel().initValues(model, defaultTableConfig);
        monthComboModel.setModelAndKey(model, "monthKey");
        // put property change listener
        this.model.getPropertyChangeFacade().addPropertyChangeListener(FormBEDPSectionModel.FORM_KEY, propertyChangeListener);
    }

    public void activate() {
        super.activate();
        // Registering happens before active is set. A form change fired in between does not move
        // listeners, which are already on the form read here.
        updateFormListeners((Form) model.get(FormBEDPSectionModel.FORM_KEY), true);
        active = true;
    }

    public void deactivate() {
        // Cleared first, so a form change during the rest of deactivation no longer moves
        // listeners.
        active = false;
        updateFormListeners((Form) model.get(FormBEDPSectionModel.FORM_KEY), false);
        super.deactivate();
    }

    /** get the section model class */
    public Class getDPSectionModelClass() {
        return FormBEDPSectionModel.class;
    }

    /*-************************************** Export **************************************************-*/

    public ExcelExportObject getExcelExportObject() {
        final Object o = model.get("name");
        Data data;
        if (o instanceof Data) {
            data = (Data) o;
        } else {
            // The name may be Data, any other object (converted via toString), or null, which maps
            // to Text.NIL.
            data = o == null ? (Data) Text.NIL : Text.safeValueOf(o.toString());
        }
        // formController is assigned only in createDPSectionTabManager, so export requires the tab
        // manager to exist.
        return formController.getExcelExportObject(data);
    }

    /*-************************************** UI handling **************************************************-*/

    @Nullable
    public HelpID getHelpID() {
        final FormData formData = formController.getFormData();
        final FormViewContext formViewContext = formController.getFormViewContext();
        // The help ID comes from the first block whenever the form has data. Forms without blocks
        // fall back to the section's own ID.
        if (formData != null && formData.getBlockCount() > 0) {
            return formData.getBlock(0).getFormHelpIDForAccountingAreaTreeDataNode(formViewContext.getFinancialArea());
        } else {
            return HelpID.create("FormBEDPSection");
        }
    }

    public DPSectionTabManager createDPSectionTabManager() {
        // Each call replaces formController with a new tab, and export and help then use the
        // newest one.
        formController = new FormBETab();
        return new DPSectionTabManager(formController, new DPSectionTab[] { new FormBEDetailTab(),
                new DescriptionDPSectionTab("descriptionMediaDocument", "name") });
    }

    public void setUsableComponents(final boolean usable) {
        super.setUsableComponents(usable);
        componentsUsable = getGeneralPanel().isUsable();
        updateUsability((Form) model.get(FormBEDPSectionModel.FORM_KEY));
    }

    /*-************************************** Panel/Helper methods **************************************************-*/

    /**
     * Add the month label and selection field; they are only visible for profit center forms.
     */
    protected void fillGeneralPanelNorthFormLayout(final FormLayout layout) {
        // Column 0 holds the label and column 1 the field, both in row 2 of the north layout.
        layout.add(0, 2, monthLabel, FormAlignment.LABEL_WEST);
        layout.add(1, 2, monthSelectionField, FormAlignment.WEST);
    }

    /**
     * Add this section as listener to the new form and change the UI values to the new form type. If the {@code add} flag is set to {@code false}, this section will be
     * removed from the old form context.
     * 
     * @param form
     *            New form
     */
    private void updateFormListeners(final Form form, final boolean add) {
        // Without a form there is nothing to register and the visibility of the month components
        // stays unchanged.
        if (form == null) {
            return;
        }
        // add property change listener, to investigate usable flag
        if (add) {
            form.getFormContext().getPropertyChangeFacade().addPropertyChangeListener("isDesignMode", propertyChangeListener);
        } else {
            form.getFormContext().getPropertyChangeFacade().removePropertyChangeListener("isDesignMode", propertyChangeListener);
        }
        // show and hide components
        if (form instanceof ProfitCenterForm) {
            monthLabel.setVisible(true);
            monthSelectionField.setVisible(true);
            if (add) {
                // The month list is rebuilt from the form's time level every time a profit center
                // form is attached.
                final MonthRange monthRange = form.getFormContext().getTimeLevel().getTimeLevelMonthRange();
                monthComboModel.setItemList(Arrays.asList(monthRange.toArray()));
                monthComboModel.activate();
            } else {
                monthComboModel.deactivate();
            }
            // Profit center forms always use the default table config, regardless of profit center
            // mode.
            getGeneralPanel().setConfig(defaultTableConfig);
        } else {
            monthLabel.setVisible(false);
            monthSelectionField.setVisible(false);
            if (add) {
                form.getFormContext().getPropertyChangeFacade().addPropertyChangeListener("profitCenterMode", propertyChangeListener);
                // The table config of period forms depends on the current profit center mode and
                // is refreshed on every "profitCenterMode" change.
                initPeriodFormValues((PeriodForm) form);
            } else {
                form.getFormContext().getPropertyChangeFacade().removePropertyChangeListener("profitCenterMode", propertyChangeListener);
            }
        }
    }

    private void initPeriodFormValues(final PeriodForm form) {
        // the profit center table config is used in profit center mode 2, if the area has profit centers
        final boolean specialProfitCenterMode = form.getPeriodFormData().getPeriodFormParameter().getProfitCenterMode() == 2;
        // The model must hold a financial area. It is dereferenced even when the mode is not 2.
        final FinancialAreaTreeDataNode area = (FinancialAreaTreeDataNode) model.get("financialArea");
        final boolean hasProfitCenters = area.hasProfitCenters();
        final FormBEParamterPanelModel model = new FormBEParamterPanelModel(this.model);
        if (specialProfitCenterMode && hasProfitCenters) {
            getGeneralPanel().initValues(model, profitCenterTableConfig);
        } else {
            getGeneralPanel().initValues(model, defaultTableConfig);
        }
    }

    private void updateUsability(final Form form) {
        if (form == null) {
            return;
        }
        // the general panel is only usable in design mode
        final boolean designMode = form.getFormContext().isDesignMode();
        // The usability set by setUsableComponents is combined with the design mode, so leaving
        // design mode disables the panel and entering it again restores that usability.
        final boolean baseUsable = componentsUsable != null ? componentsUsable : getGeneralPanel().isUsable();
        getGeneralPanel().setUsable(baseUsable && designMode);
        if (form instanceof ProfitCenterForm) {
            // The month field follows the panel. For other forms the field is hidden and is not
            // updated.
            monthSelectionField.setUsable(getGeneralPanel().isUsable());
        }
    }
}
