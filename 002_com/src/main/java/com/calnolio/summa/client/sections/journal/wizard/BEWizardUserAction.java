package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorSelection;
import com.calnolio.lisa.widgets.listeditor.ListEditorUserAction;
import com.calnolio.summa.client.sections.journal.defaultbe.DefaultBEDPSectionModel;
import com.calnolio.summa.shared.container.wizard.BEWizardConfigContainer;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

/**
 * The wizards of a journal entry, offered beside its blocks while it is edited: "Assistenten wählen" lists the entry's
 * own wizard (named by its wizard configuration), or Entkonsolidierung for an entry without one, and the wizard chosen
 * fills the entry's blocks with what the server computes for it.
 */
public final class BEWizardUserAction extends ListEditorUserAction {

    private final DefaultBEDPSectionModel model;
    private final UIContext context;

    public BEWizardUserAction(ListEditor listEditor, DefaultBEDPSectionModel model, UIContext context) {
        super(listEditor, UIText.DE("Assistent"), Symbol.BUSINESSEVENT_WIZARD, null, true);
        this.model = model;
        this.context = context;
    }

    @Override
    protected void execute(ListEditorSelection selection) {
        BEWizardConfigContainer config = (BEWizardConfigContainer) model.get("wizardConfigContainer");
        BusinessEventWizard[] wizards = {config == null ? new FinalConsolidationWizard() : BusinessEventWizard.Support.generateWizard(config)};
        WizardChooserDialogCreator.Result result = WizardChooserDialogCreator.showDialog(getListEditor(), context, wizards);
        if (!result.wasDialogCanceled()) {
            result.getSelectedWizard().execute(new BEWizardContext(context, model, (IdentifiableView) model.get("timeLevel"),
                    (IdentifiableView) model.get("financialArea"), (IdentifiableView) model.get("valuationLevel"),
                    model.isNewEvent() ? null : model.getCurrentExplorerNode(), config));
        }
    }
}
