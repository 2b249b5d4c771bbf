/*
 * Offers the final consolidation wizard, which is always enabled and has a German name and
 * description. Executing it shows FinalConsolidationWizard2. Unless the user cancels, it sends the
 * dialog's container and IDs from the context and section model to BusinessEventWizardServlet to
 * get a new default business event container. It may then switch the selected valuation level, and
 * it writes the new container, the wizard config, the blocks and the navigation point into the
 * shared section model. Server errors after the cancel check are shown to the user instead of
 * being thrown.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.journal.defaultbe.DefaultBEDPSectionModel;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventWizardServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuationLevelPanelServlet;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.container.wizard.FinalConsolidationWizardContainer;

import java.util.ArrayList;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * This wizard provides methods which determine whether the wizard should be enabled and what is shown in user interface. 
 * Furthermore, this wizard provides a method to execute the wizard.
 */
public class FinalConsolidationWizard implements BusinessEventWizard {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Data getName() {
        return (Data) UIText.DE("Entkonsolidierung");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public UIText getDescription() {
        return UIText.DE(
                "Mit diesem Assistenten k\u00f6nnen Sie die f\u00fcr die Entkonsolidierung eines Buchungskreises "
                        + "notwendigen Buchungen erzeugen lassen. S\u00e4mtliche Bilanz- und Eigenkapital-Konten "
                        + "werden dabei ausgebucht. Die verbleibende Restgr\u00f6\u00dfe ist der Ergebniseffekt aus Entkonsolidierung.");

    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(final BEWizardContext context) {
        FinalConsolidationWizard2.FinalConsolidationWizardResult wizardResult = 
                FinalConsolidationWizard2.showWizard(
                        context.getUIContext().getUiContainer(), context.getUIContext(), context);
        try {
            // This check lies outside the outer try, so a ServerAccessException here leaves
            // execute instead of being shown as an error message.
            if (wizardResult.wasDialogCanceled()) {
                return; // Wizard canceled by user
            }
        } catch (ServerAccessException e) {
            e = passThrough(e);
            throw e;
        }

        FinalConsolidationWizardContainer container = wizardResult.getContainer();

        final IdentifiableView businessEvent = context.getBusinessEvent();
        final DefaultBEDPSectionModel dpSectionModel = context.getDpSectionModel();
        // The current container supplies the business event type and cancel-booking option that
        // are sent along for the new container.
        final DefaultBEContainer currentBEContainer = (DefaultBEContainer) dpSectionModel.get("container");

        try {
            Name name = (Name) dpSectionModel.get("name");
            long accountingAreaObjectID = context.getAccountingArea().getObjectID();
            long timeLevelObjectID = context.getTimeLevel().getObjectID();
            long valuationLevelObjectID = context.getValuationLevel().getObjectID();
            long transactionCurrencyObjectID = ((IdentifiableView) dpSectionModel.get("transactionCurrency")).getObjectID();

            Long businessEventObjectID;
            try {
                // Without an existing business event the ID is null, and the server request is
                // made without one.
                businessEventObjectID = businessEvent != null ? businessEvent.getObjectID() : null;
            } catch (ServerAccessException e) {
                // Rethrown here, but the outer catch below turns it into an error message.
                e = passThrough(e);
                throw e;
            }

            // Get the new BusinessEvent
            final DefaultBEContainer newBEContainer = ServletAccess.get(BusinessEventWizardServlet.class).readDefaultBEContainer(name, accountingAreaObjectID,
                    timeLevelObjectID, valuationLevelObjectID, currentBEContainer.getDefaultBEType(), currentBEContainer.getCancelBookingOption(), transactionCurrencyObjectID, 
                    container, businessEventObjectID);
            
            // change valuation level as needed
            long selectedValuationLevelObjectID = ((IdentifiableView) dpSectionModel.get("valuationLevel")).getObjectID();
            // Passes both the wizard's base valuation level ID and the currently selected one. A
            // null answer leaves the selection in the model unchanged.
            TreeDataNode newVL = ServletAccess.get(ValuationLevelPanelServlet.class).readFirstValuationLevelForGroup(container.getBaseValuationLevel().getObjectID(), 
                    selectedValuationLevelObjectID);
            
            try {
                if (newVL != null) {
                    dpSectionModel.set("valuationLevel", newVL);
                }
            } catch (ServerAccessException e) {
                e = passThrough(e);
                throw e;
            }

            // Update the dp and bp
            dpSectionModel.set("container", newBEContainer);
            dpSectionModel.set("wizardConfigContainer", container);
            // The blocks are copied into a fresh list, so the section model holds its own list
            // rather than the container's.
            dpSectionModel.set("blocks", new ArrayList<>(newBEContainer.getBlockContainers()));
            dpSectionModel.set("navigationPoint", newBEContainer.getNavigationPoint());
        } catch (ServerAccessException e) {
            // Errors from the reads and model updates above end up here, and the steps after the
            // failing one are not performed.
            ServerAccessUIUtil.showErrorMessage(context.getUIContext(), e);
        }
    }
    
    /**
     * Returns the given exception unchanged so that it can be rethrown.
     */
    private static ServerAccessException passThrough(final ServerAccessException e) {
        return e;
    }

}
