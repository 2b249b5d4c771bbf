package com.calnolio.summa.client.sections.journal.formbe.gui;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.summa.client.sections.journal.formbe.Form;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodForm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 * DPSectionTab displaying the form parameters.
 */
class FormBEDetailTab extends DPSectionTab {
    
    private DPSectionModel sectionModel;
    
    /**
     * The current content panel. This can either be a
     * {@link PeriodProfitCenterPanel} in case of a {@link PeriodForm}, or a
     * {@link ProfitCenterColumnsPanel} in case of a {@link Form}.
     */
    private ActivatableInnerFormPanel contentTab;
    
    private boolean active;
    
    /**
     * Listens to form key changes in the section model and sets up a new
     * content panel of the corresponding type.
     */
    private final PropertyChangeListener formKeyListener = new PropertyChangeListener() {
        
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            if (event.getPropertyName().equals("KEY_FORM")) {
                // Every form change builds a new panel, even when the panel type stays the same.
                rebuildContentTab(event.getNewValue() instanceof PeriodForm);
            }
        }
    };
    
    /**
     * Constructor.
     */
    FormBEDetailTab(){
        super((Data) UIText.DE("Weitere Optionen"));
    }
    
    @Override
    protected void initDPSection(DPSection dpSection) {
        sectionModel = dpSection.getDPSectionModel();
        // The first panel is built before the listener is attached. This requires KEY_FORM to be
        // set already when the section is initialised.
        boolean isPeriodForm = getCurrentForm() instanceof PeriodForm;
        rebuildContentTab(isPeriodForm);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("KEY_FORM", formKeyListener);
    }
    
    @Override
    protected void activate() {
        // The flag lets panels built later by rebuildContentTab start activated if this tab is
        // already active.
        active = true;
        if (contentTab != null) {
            contentTab.activate();
        }
    }
    
    @Override
    protected void deactivate() {
        active = false;
        if (contentTab != null) {
            contentTab.deactivate();
        }
    }

    @Override
    protected void initUI() {
        // content is set up in initDPSection()
    }
    
    /**
     * Determines the usability of the DP tab page: it is only usable if the
     * parent is usable and design mode is permitted for the current form.
     * 
     * @param absoluteUsability
     *            the content panel's parent overall usability
     */
    @Override
    public boolean shouldSetUsable(Usable contentPanelUsable, boolean absoluteUsability) {
        // The current form must not be null, because its context is read here.
        return absoluteUsability &&
                getCurrentForm().getFormContext().isDesignModePermitted();
    }

    /**
     * Determines {@link #contentTab} according to the specified display mode
     * (period type or not).
     */
    private void rebuildContentTab(boolean isPeriodForm) {
        if (contentTab != null) {
            // The old panel is deactivated only if it was activated, which keeps activate and
            // deactivate calls paired.
            if (active) {
                contentTab.deactivate();
            }
            remove(contentTab);
        }
        if (isPeriodForm) {
            contentTab = new PeriodProfitCenterPanel(sectionModel);
        }
        else {
            contentTab = new ProfitCenterColumnsPanel(sectionModel);
        }
        add(0, 0, contentTab, FormPanel.BOTH_FILL);
        // A panel replaced while the tab is active is activated at once. Otherwise activate does
        // this later.
        if (active) {
            contentTab.activate();
        }
    }
    
    private Form getCurrentForm() {
        return (Form) sectionModel.get("KEY_FORM");
    }
}
