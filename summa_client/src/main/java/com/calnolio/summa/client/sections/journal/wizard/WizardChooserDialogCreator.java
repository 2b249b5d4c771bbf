/*
 * Shows a modal OK/Cancel dialog that lists business event wizards as radio buttons above a
 * description area, and reports which wizard was chosen. The first enabled wizard is preselected.
 * Selecting another button updates the description and the shared selectedWizard field through
 * that button's property listener. Commit closes the dialog only when a wizard is selected, and
 * the Result pairs the cancel flag with that wizard.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;
import ln.ui_x.XComponent;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

public final class WizardChooserDialogCreator {
    /**
     * Holds every wizard button so at most one is selected at a time.
     */
    private ButtonGroup buttonGroup = new ButtonGroup();
    private MultiLineLabel descriptionLabel = new MultiLineLabel();
    /**
     * Stays null when no wizard is enabled; onCommit then refuses to close the dialog.
     */
    private BusinessEventWizard selectedWizard;
    private final FormPanel formPanel = new FormPanel(true);
    private UIContext context;

    public static Result showDialog(XComponent xcomponent, UIContext context, BusinessEventWizard[] wizards) {
        final WizardChooserDialogCreator dialog = new WizardChooserDialogCreator(context, wizards);

        final XWindow xwindow = xcomponent.getXWindow();
        final XOKCancelDialog xd = DialogBuilder.forOKCancel(context)
                .owner(xwindow)
                .title(UIText.DE("Assistenten wählen"))
                .content(dialog.formPanel)
                .onCommit(dialog::onCommit)
                .create();
        xd.show();

        // A cancelled result still carries whatever wizard was selected, so callers must check the
        // cancel flag before using the wizard.
        return new Result(xd.isCanceled(),
                dialog.getSelectedWizard());
    }

    /**
     * buildWizardList runs before context is assigned, which works only because it never uses
     * context.
     */
    private WizardChooserDialogCreator(UIContext context, BusinessEventWizard[] wizards) {
        this.buildWizardList(wizards);
        this.context = context;
    }

    private void buildWizardList(BusinessEventWizard[] wizards) {
        this.descriptionLabel.setFakePreferredSize(true, false);
        this.descriptionLabel.setRequestFocusEnabled(false);
        // Keeps the description area at least 300 by 70 even for short texts.
        this.descriptionLabel.setMinimumSize(new Dimension(300, 70));
        this.descriptionLabel.setBorder(BorderFactory.createEmptyBorder());
        this.descriptionLabel.setOpaque(false);
        InnerFormPanel descriptionPanel = new InnerFormPanel();
        FormLayout descriptionPanelLayout = FormLayout.createEmbeddedDefault(descriptionPanel);
        descriptionPanelLayout.add(0, 0, LNLabel.createInnerHeadline(UIText.DE("Beschreibung:")));
        descriptionPanelLayout.add(0, 1, this.descriptionLabel, FormLayout.BOTH_FILL);
        // Column 0 and the description row take any spare space, so the description grows with the
        // dialog.
        descriptionPanelLayout.addColumnToFillIfSpaceAvailable(0);
        descriptionPanelLayout.addRowToFillIfSpaceAvailable(1);
        InnerFormPanel wizardListPanel = new InnerFormPanel();
        VerticalFormFlowLayout wizardChooserLayout = VerticalFormFlowLayout.createEmbeddedDefault(wizardListPanel);
        boolean enabledWizardFound = false;

        for (BusinessEventWizard wizard : wizards) {
            WizardChooserDialogCreator.WizardRadioButton button = new WizardChooserDialogCreator.WizardRadioButton(wizard);
            wizardChooserLayout.addRow(button);
            this.buttonGroup.add(button);
            // Only the first enabled button is preselected. For example, with wizards [disabled A,
            // enabled B, enabled C], B is selected and its description is shown.
            if (!enabledWizardFound && button.isEnabled()) {
                button.setSelected(true);
                enabledWizardFound = true;
                this.descriptionLabel.setText(wizard.getDescription());
                this.selectedWizard = wizard;
            }
        }

        // Wizard list in row 0, description panel in row 1 below it.
        this.formPanel.add(0, 0, wizardListPanel);
        this.formPanel.add(0, 1, descriptionPanel);
    }

    public void onCommit(Runnable closeDialogAction) {
        // With nothing selected an error message appears and the dialog stays open, because
        // closeDialogAction is not run.
        if (this.selectedWizard == null) {
            LNOptionPane.showErrorMessage(
                    this.context.getUiContainer(),
                    UIText.DE("Assistent auswählen"),
                    UIText.DE("Kein Assistent ausgewählt!"));
        } else {
            closeDialogAction.run();
        }

    }

    private BusinessEventWizard getSelectedWizard() {
        return this.selectedWizard;
    }

    /**
     * Returns the same wizard as getSelectedWizard, typed as Object.
     */
    public Object getResult() {
        return this.getSelectedWizard();
    }

    private class WizardRadioButton extends LNRadioButton implements PropertyChangeListener {
        BusinessEventWizard wizard;

        WizardRadioButton(BusinessEventWizard wizard) {
            super(wizard.getName());
            this.wizard = wizard;
            // Selection changes arrive under the "property/selection" key, including deselection,
            // which is why propertyChange checks isSelected.
            this.getPropertyChangeFacade().addPropertyChangeListener("property/selection", this);
            // The enabled state is copied from the wizard once, at construction.
            this.setEnabled(wizard.isEnabled());
        }

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            // Only the newly selected button writes the shared description and selection; events
            // from the deselected button are ignored.
            if (this.isSelected()) {
                WizardChooserDialogCreator.this.descriptionLabel.setText(this.wizard.getDescription());
                WizardChooserDialogCreator.this.selectedWizard = this.wizard;
            }

        }
    }

    public static class Result extends DialogResult {
        BusinessEventWizard wizard;

        Result(boolean canceled, BusinessEventWizard wizard) {

            super(canceled);
            this.wizard = wizard;
        }

        public BusinessEventWizard getSelectedWizard() {
            return this.wizard;
        }
    }
}
