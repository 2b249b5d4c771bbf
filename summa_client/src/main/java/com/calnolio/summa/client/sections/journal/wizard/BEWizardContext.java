/*
 * Carries what a business event wizard needs while it runs: the UI context, the section model it
 * updates, the selected time level, accounting area and valuation level, the existing business
 * event, and a wizard config container. All values are passed once to the constructor, and only
 * the container can be replaced later through setContainer. FinalConsolidationWizard reads the
 * section model, IDs and UI context from here and passes the whole context on to its wizard
 * dialog.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.client.sections.journal.defaultbe.DefaultBEDPSectionModel;
import com.calnolio.summa.shared.container.wizard.BEWizardConfigContainer;

/**
 * Used to store important information for the BusinessEventWizards communication with the server
 */
public class BEWizardContext {

    private UIContext uiContext;
    /**
     * The section model is shared with the caller: wizards write their results into it rather than
     * returning them.
     */
    private DefaultBEDPSectionModel dpSectionModel;
    private IdentifiableView timeLevel;
    private IdentifiableView accountingArea;
    private IdentifiableView valuationLevel;
    /**
     * May be null, in which case FinalConsolidationWizard asks the server for a container without
     * an existing business event ID.
     */
    private IdentifiableView businessEvent;
    /**
     * This is the only value with a setter, so it can differ from the one passed in when the
     * context was built.
     */
    private BEWizardConfigContainer container;

    public BEWizardContext(final UIContext uiContext, final DefaultBEDPSectionModel dpSectionModel,
            final IdentifiableView timeLevel, final IdentifiableView accountingArea,
            final IdentifiableView valuationLevel, final IdentifiableView businessEvent, 
            final BEWizardConfigContainer container) {
        this.uiContext = uiContext;
        this.dpSectionModel = dpSectionModel;
        this.timeLevel = timeLevel;
        this.accountingArea = accountingArea;
        this.valuationLevel = valuationLevel;
        this.businessEvent = businessEvent;
        this.container = container;
    }

    /**
     * @return the uiContext
     */
    public UIContext getUIContext() {
        return uiContext;
    }

    /**
     * @return the dpSectionModel
     */
    public DefaultBEDPSectionModel getDpSectionModel() {
        return dpSectionModel;
    }

    /**
     * @return the timeLevel
     */
    public IdentifiableView getTimeLevel() {
        return timeLevel;
    }

    /**
     * @return the accountingArea
     */
    public IdentifiableView getAccountingArea() {
        return accountingArea;
    }

    /**
     * @return the container
     */
    public BEWizardConfigContainer getContainer() {
        return container;
    }

    /**
     * @param container the container to set
     */
    public void setContainer(final BEWizardConfigContainer container) {
        this.container = container;
    }

    /**
     * @return the valuationLevel
     */
    public IdentifiableView getValuationLevel() {
        return valuationLevel;
    }

    /**
     * @return the businessEvent
     */
    public IdentifiableView getBusinessEvent() {
        return businessEvent;
    }

}
