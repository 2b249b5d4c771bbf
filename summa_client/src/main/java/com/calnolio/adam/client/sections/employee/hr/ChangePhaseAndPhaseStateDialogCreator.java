/*
 * Shows an OK/Cancel dialog for picking a phase and a phase state, and returns both together with
 * the caller's detail panel context. showDialog creates an instance. Its constructor fills the
 * phase list and lays out both fields in contentPanel. The dialog builder then uses that panel as
 * content and routes OK through commitIfValid. After dialog.show() returns, showDialog reads the
 * current selections from the two fields and packs them into a Result, whether or not the dialog
 * was canceled.
 */
package com.calnolio.adam.client.sections.employee.hr;

import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChangePhaseAndPhaseStateDialogCreator {

    private final LNPanel contentPanel = new LNPanel();
    private final ListSelectionField phaseField;
    /**
     * Offers every PhaseState value, unlike phaseField, whose choices the constructor limits
     * according to the current phase.
     */
    private final ListSelectionField phaseStateField = new ListSelectionField(PhaseState.values());
    private final Data title;

    private UIContext context;

    public static Result showDialog(@NotNull UIContext context, @NotNull Phase currentPhase,
                                    @Nullable DetailPanelContext detailPanelContext) {
        UIText title = UIText.DE("Phase setzen");
        ChangePhaseAndPhaseStateDialogCreator creator = new ChangePhaseAndPhaseStateDialogCreator(context, currentPhase
                , title);
        XOKCancelDialog dialog = OKCancelDialogBuilder
                .forOKCancel(context)
                .owner(context.getXWindow())
                .content(creator.contentPanel)
                .title(title)
                .onCommit(creator::commitIfValid)
                .create();
        dialog.show();
        // A Result is built even on cancel, so its phase and state may be null or unconfirmed.
        // Callers must check the cancel flag before using them.
        return new Result(dialog.isCanceled(), creator.getSelectedPhase(), creator.getSelectedPhaseState(),
                detailPanelContext);
    }

    private ChangePhaseAndPhaseStateDialogCreator(UIContext context, Phase currentPhase, UIText title) {
        this.context = context;
        List<Phase> allowedPhases = new ArrayList<>();
        // Keeps only phases whose ordinal is not above the current one. For example, with a
        // current phase of ordinal 2, phases 0, 1 and 2 are offered, so the phase can only stay
        // the same or move back.
        for (Phase phase : Phase.values()) {
            if (phase.ordinal() <= currentPhase.ordinal()) {
                allowedPhases.add(phase);
            }
        }
        phaseField = new ListSelectionField(allowedPhases);
        this.title = title;
        // Must come after phaseField is assigned, because buildLayout adds that field to the
        // panel.
        buildLayout();
    }

    private Phase getSelectedPhase() {
        return (Phase) phaseField.getSelectedItem();
    }

    private PhaseState getSelectedPhaseState() {
        return (PhaseState) phaseStateField.getSelectedItem();
    }

    private void buildLayout() {
        // Both label and field pairs sit on row 0: the phase pair in columns 0 and 1, the status
        // pair in columns 2 and 3.
        FormPanel fieldsPanel = new FormPanel(true);
        fieldsPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Phase:")), FormAlignment.LABEL_WEST);
        fieldsPanel.add(1, 0, phaseField);

        fieldsPanel.add(2, 0, LNLabel.createCaption(UIText.DE("Status:")), FormAlignment.LABEL_WEST);
        fieldsPanel.add(3, 0, phaseStateField);

        FormLayout contentLayout = FormLayout.createEmbeddedDefault(contentPanel);
        contentLayout.add(0, 0, fieldsPanel, FormLayout.BOTH_FILL);
        contentLayout.addColumnToFillIfSpaceAvailable(0);
        contentLayout.addRowToFillIfSpaceAvailable(0);
    }

    /**
     * Runs the dialog's commit only when getValidationMessage returns NIL. Otherwise it shows the
     * message in an error pane titled like the dialog.
     */
    private void commitIfValid(Runnable onCommit) {
        Data validationMessage = getValidationMessage();
        if (validationMessage.isNIL()) {
            onCommit.run();
        } else {
            LNOptionPane.showErrorMessage(contentPanel.getXWindow(), title, validationMessage);
        }
    }

    /**
     * Checks the phase before the state and returns only the first missing selection as a message.
     * UIText.NIL means both fields have a selection.
     */
    private Data getValidationMessage() {
        if (phaseField.getSelectedItem() == null) {
            return UIText.DE("Bitte wähle eine Phase!");
        }

        if (phaseStateField.getSelectedItem() == null) {
            return UIText.DE("Bitte wähle einen Status!");
        }

        return UIText.NIL;
    }

    /**
     * Immutable outcome of showDialog: the cancel flag kept by DialogResult, the two selections,
     * and the detail panel context passed through unchanged.
     */
    public static final class Result extends DialogResult {
        private final Phase phase;
        private final PhaseState phaseState;
        private final DetailPanelContext detailPanelContext;

        private Result(boolean canceled, Phase phase, PhaseState phaseState,
                       DetailPanelContext detailPanelContext) {
            super(canceled);
            this.phase = phase;
            this.phaseState = phaseState;
            this.detailPanelContext = detailPanelContext;
        }

        public Phase getPhase() {
            return phase;
        }

        public PhaseState getPhaseState() {
            return phaseState;
        }

        /**
         * Returns the detail panel context given to showDialog, typed as UIContext. It may be null
         * because that parameter is nullable.
         */
        public UIContext getEmployeeDPSection() {
            return detailPanelContext;
        }
    }
}
