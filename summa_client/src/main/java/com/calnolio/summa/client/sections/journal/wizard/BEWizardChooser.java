package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.client.sections.journal.defaultbe.DefaultBEDPSectionModel;
import com.calnolio.summa.shared.container.wizard.BEWizardConfigContainer;

import ln.ui_x.XComponent;

/**
 * Starts the wizards of a journal entry being edited: "Assistenten wählen" lists the entry's own wizard (named by its
 * wizard configuration), or Entkonsolidierung for an entry without one, and the wizard chosen fills the entry's blocks
 * with what the server computes for it.
 */
public final class BEWizardChooser {

    private BEWizardChooser() {
    }

    public static void choose(XComponent owner, UIContext context, DefaultBEDPSectionModel model) {
        BEWizardConfigContainer config = (BEWizardConfigContainer) model.get("wizardConfigContainer");
        BusinessEventWizard[] wizards = {config == null ? new FinalConsolidationWizard() : BusinessEventWizard.Support.generateWizard(config)};
        WizardChooserDialogCreator.Result result = WizardChooserDialogCreator.showDialog(owner, context, wizards);
        if (!result.wasDialogCanceled()) {
            result.getSelectedWizard().execute(new BEWizardContext(context, model, (IdentifiableView) model.get("timeLevel"),
                    (IdentifiableView) model.get("financialArea"), (IdentifiableView) model.get("valuationLevel"),
                    model.isNewEvent() ? null : model.getCurrentExplorerNode(), config));
        }
    }
}
