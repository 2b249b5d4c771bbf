/*
 * Lets the user choose how automatic assignment should match entries and turns that choice into an
 * AutoAssignPanel. The three choices are by account framework, by equal name, or by equal number.
 * The constructor loads the frameworks from the server and builds the form before the dialog
 * exists. The framework row is laid out only for account assignment and only when at least one
 * framework came back. showDialog wires onShow to preselect a framework and onCommit to validate
 * it, then builds the result from the selected radio; on cancel it returns null. The static
 * normalizeKey helpers reduce keys for matching by name or number.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.dialogs.HelpTipDialogCreator;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.tree.DefaultSarahMediaDocumentSource;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MediaDocumentServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountFrameworkServlet;

import java.awt.event.ActionEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.ui_x.XComponent;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;

import org.jetbrains.annotations.NotNull;

final class AssignmentModeDialog {
    /**
     * Key type for name matching.
     */
    static final byte KEY_TYPE_ACCOUNT = 11;

    /**
     * Key type for number matching; createResult picks it whenever neither the framework radio nor
     * the name radio is selected.
     */
    static final byte KEY_TYPE_NUMBER = 12;

    private final LNRadioButton sameNameRadio = new LNRadioButton((Data) UIText.DE("Zuordnung bei Namensgleichheit"));

    private final LNRadioButton identicalNumberRadio = new LNRadioButton();

    private final LNRadioButton frameworkRadio = new LNRadioButton((Data) UIText.DE("Zuordnung gemäß Kontenrahmen"));

    private final LNLabel frameworkLabel = LNLabel.createCaption((Data) UIText.DE("Kontenrahmen:"));

    private final DefaultLNComboBoxModel frameworkModel = new DefaultLNComboBoxModel();

    private final ListSelectionField frameworkList = new ListSelectionField(this.frameworkModel);

    private LNButton helpButton;

    private final FormPanel form = new FormPanel();

    private final UIContext context;

    private final AbstractAssignmentTableDPSectionTab tab;

    private XComponent focusedComponent;

    /**
     * Stays null unless the dialog is confirmed, which is how a canceled dialog yields null.
     */
    private AutoAssignDialog.AutoAssignPanel result;

    public static AutoAssignDialog.AutoAssignPanel showDialog(UIContext context, AbstractAssignmentTableDPSectionTab tab, IdentifiableView preSelectedView, boolean showConfirmMsgOnSave) {
        AssignmentModeDialog modeDialog = new AssignmentModeDialog(context, tab);
        // focusedComponent is read here, after the constructor's buildLayout has set it to
        // whichever radio starts selected.
        XOKCancelDialog dialog = ((OKCancelDialogBuilder) ((OKCancelDialogBuilder) ((OKCancelDialogBuilder) ((OKCancelDialogBuilder) ((OKCancelDialogBuilder) DialogBuilder.forOKCancel(context).owner(context)).content(modeDialog.form)).onCommit(modeDialog::confirmAndRun)).onShow(disposer -> modeDialog.selectViewAndRun(disposer, preSelectedView)))
                .focusedComponentOnShow(modeDialog.focusedComponent))
                .create();
        dialog.show();
        // showConfirmMsgOnSave is only passed through to the created panel.
        if (!dialog.isCanceled())
            modeDialog.result = modeDialog.createResult(showConfirmMsgOnSave);
        return modeDialog.result;
    }

    /**
     * NUMBER lowercases and keeps the digits of the first word: "0042 Kasse" gives "42", and a key
     * with no digits gives null. ACCOUNT trims and drops leading zeros: " 00123 " gives "123",
     * while "000" gives an empty string rather than null. Any other byte throws.
     */
    static String normalizeKey(String key, byte keyType) {
        if (keyType == KEY_TYPE_NUMBER)
            return normalizeNumber(key.toLowerCase());
        if (keyType == KEY_TYPE_ACCOUNT)
            return trimLeadingZeros(key);
        throw new RuntimeException("Unknown keyType: " + keyType);
    }

    // Digits of the first word without leading zeros; null if no digits remain.
    private static String normalizeNumber(String number) {
        int i;
        // Only a space after the first character cuts the key; with a leading space (index 0) the
        // whole string is kept. "A-12 x" becomes "A-12", then "12".
        if ((i = number.indexOf(' ')) > 0)
            number = number.substring(0, i);
        // Non-digits are removed first, so zeros that follow a removed prefix are stripped too:
        // "K-007" gives "7".
        String digits = number.replaceAll("\\D", "").replaceAll("^0*", "");
        if (!digits.isEmpty())
            return digits;
        return null;
    }

    private static String trimLeadingZeros(String number) {
        // Trimming first keeps leading whitespace from shielding the zeros; inner characters and
        // non-digits stay as they are.
        return number.trim().replaceAll("^0*", "");
    }

    private AssignmentModeDialog(UIContext context, AbstractAssignmentTableDPSectionTab tab) {
        this.context = context;
        this.tab = tab;
        buildLayout();
    }

    @NotNull
    private AutoAssignDialog.AutoAssignPanel createResult(boolean showConfirmMsgOnSave) {
        int keyType;
        // The framework choice wins over the radio-derived key type and carries the selected
        // framework view.
        if (frameworkRadio.isSelected())
            return new FrameworkAssignmentPanel((IdentifiableView) this.frameworkModel.getSelectedItem(), showConfirmMsgOnSave);
        keyType = this.sameNameRadio.isSelected() ? KEY_TYPE_ACCOUNT : KEY_TYPE_NUMBER;
        return new AssignmentPanel((byte) keyType, showConfirmMsgOnSave);
    }

    private void selectViewAndRun(Runnable disposer, IdentifiableView view) {
        // With a single framework or no preselection, the first entry is chosen; otherwise the
        // passed view is set as the selection.
        if (this.frameworkModel.getSize() == 1 || view == null) {
            this.frameworkModel.setSelectedItem(this.frameworkModel.getElementAt(0));
        } else {
            this.frameworkModel.setSelectedItem(view);
        }
        disposer.run();
    }

    /**
     * Returning without calling disposer keeps the dialog open, so the user can correct the
     * choice.
     */
    private void confirmAndRun(Runnable disposer) {
        if (this.frameworkRadio.isSelected()) {
            if (this.frameworkModel.getSelectedItem() == null) {
                LNOptionPane.showErrorMessage(this.form.getXWindow(), (Data) UIText.DE("Automatisch zuordnen"), (Data) UIText.DE("Bitte wählen Sie einen Kontenrahmen!"));
                this.frameworkList.requestFocus();
                return;
            }
            try {
                // Asks the server whether the framework's keys are fully valid; if not, the user
                // must confirm, and answering no keeps the dialog open.
                boolean keyIsValid = ((Boolean) getAccessBridge().getPanelData(this.context, (IdentifiableView) this.frameworkModel.getSelectedItem()).get("keyIsValid")).booleanValue();
                if (!keyIsValid && !LNOptionPane.showYesNoDialog(this.form, (Data) UIText.DE("Zuordnung gemäß Kontenrahmen"), (Data) UITextBlock.textDE("Der Kontenrahmen '%1' ist nicht vollständig zugeordnet.\nMöchten Sie den Kontenrahmen trotzdem verwenden?")
                        .param("%1", (Data) Text.safeValueOf(this.frameworkModel.getSelectedItem().toString())).build()))
                    return;
            } catch (LoadDataException e) {
                // A load failure is only logged, and the dialog still closes as confirmed.
                Logger.fatal(e);
            }
        }
        disposer.run();
    }

    private void buildLayout() {
        // The help button must exist before updateEnabledState runs at the end of this method.
        this.helpButton = (LNButton) new HelpAction(this.context).createToolbarButton();
        if (this.tab.getAutoAssignType() == AutoAssignmentMessage.ACCOUNTS) {
            this.identicalNumberRadio.setText((Data) UIText.DE("Zuordnung bei identischer Kontonummer"));
        } else {
            this.identicalNumberRadio.setText((Data) UIText.DE("Zuordnung bei identischer Nummer"));
        }
        this.form.add(0, 0, 4, 1, LNLabel.createOuterHeadline((Data) UIText.DE("Bitte wählen Sie eine Zuordnungsart:")));
        ButtonGroup group = new ButtonGroup();
        group.add(this.frameworkRadio);
        group.add(this.sameNameRadio);
        group.add(this.identicalNumberRadio);
        // This server call happens during construction, before the dialog is shown.
        List frameworks = loadAccountFrameworks();
        // Without this row the framework radio stays in the group but never appears, and the name
        // radio starts selected.
        if (this.tab.getAutoAssignType() == AutoAssignmentMessage.ACCOUNTS && !frameworks.isEmpty()) {
            this.frameworkLabel.setBorder(FormGap.GAP_BETWEEN_HORIZONTAL_RADIO_BUTTONS.createEmptyBorder(false, true, false, false));
            this.form.add(0, 1, this.frameworkRadio);
            this.form.add(1, 1, this.frameworkLabel, FormAlignment.LABEL_WEST);
            this.form.add(2, 1, this.frameworkList);
            this.form.add(3, 1, this.helpButton);
            this.form.setVerticalGapBefore(this.frameworkRadio, FormGap.MINOR_GAP);
            this.frameworkModel.setItemList(frameworks);
            this.frameworkRadio.setSelected(true);
            this.focusedComponent = this.frameworkRadio;
        } else {
            this.sameNameRadio.setSelected(true);
            this.focusedComponent = this.sameNameRadio;
        }
        this.form.add(0, 2, 4, 1, this.sameNameRadio);
        this.form.add(0, 3, 4, 1, this.identicalNumberRadio);
        this.form.setVerticalGapBefore(this.sameNameRadio, FormGap.MINOR_GAP);
        this.form.setVerticalGapBefore(this.identicalNumberRadio, FormGap.DEFAULT_GAP);
        this.frameworkList.setUsable(this.frameworkRadio.isSelected());
        // Keeps the framework label, list and help button usable only while the framework radio is
        // selected.
        this.frameworkRadio.addItemListener(e -> updateEnabledState());
        updateEnabledState();
    }

    private List loadAccountFrameworks() {
        // The general ledger comes from the tab's section model under the key "generalLedger" and
        // scopes which frameworks are listed.
        long generalLedgerId = ((IdentifiableView) this.tab.getDpSectionModel().get("generalLedger")).getObjectID();
        try {
            return ((AccountFrameworkServlet) ServletAccess.get(AccountFrameworkServlet.class)).readAccountFrameworkList(generalLedgerId);
        } catch (ServerAccessException ex) {
            ServerAccessUIUtil.showErrorMessage(this.context, ex);
            // An empty list after a server error hides the framework option in buildLayout.
            return Collections.EMPTY_LIST;
        }
    }

    private void updateEnabledState() {
        boolean selected = this.frameworkRadio.isSelected();
        this.frameworkLabel.setEnabled(selected);
        this.frameworkList.setUsable(selected);
        this.helpButton.setUsable(selected);
    }

    private static SarahAccessBridge getAccessBridge() {
        // The access bridge instance is obtained inside a privileged block.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    /**
     * Shows the selected framework's stored media document as a help tip, falling back to a fixed
     * text when there is none or it is empty. The button is usable only while the framework radio
     * is selected, so a framework is normally chosen.
     */
    private class HelpAction extends ClientUserAction {
        HelpAction(UIContext context) {
            super(context, (Data) Text.NIL, Symbol.HELP_16);
        }

        protected void doExecute(ActionEvent event) {
            IdentifiableView viewToShow = (IdentifiableView) AssignmentModeDialog.this.frameworkModel.getSelectedItem();
            try {
                MediaDocument document = ((MediaDocumentServlet) ServletAccess.get(MediaDocumentServlet.class)).readMediaDocument(viewToShow.getObjectID());
                if (document == null || document.isEmpty())
                    document = MediaDocument.fromData((Data) UIText.DE("Keine weiterführenden Informationen vorhanden."), false);
                HelpTipDialogCreator.showDialog(AssignmentModeDialog.this.form, getUIContext(), viewToShow.getNameData(), new DefaultSarahMediaDocumentSource(document));
            } catch (ServerAccessException ex) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
            }
        }
    }
}
