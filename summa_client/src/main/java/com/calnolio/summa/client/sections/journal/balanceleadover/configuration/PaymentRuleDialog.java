/*
 * Shows an OK/Cancel dialog in which a PaymentTimeDependentPanel edits a PaymentRuleContainer, and
 * returns the outcome. Each static entry point builds a dialog object with its own period mode,
 * month display mode and optional time-level node. The constructor lays out the panel and
 * registers a change listener. showDialog then wraps the content in a dialog, sets the OK button's
 * initial state and shows it. Once show returns, it packs the cancel flag and the panel's current
 * configuration into a result. On every panel change, OK is re-enabled or disabled by validity and
 * the window is repacked.
 */
package com.calnolio.summa.client.sections.journal.balanceleadover.configuration;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.sections.journal.automaticbooking.PaymentTimeDependentPanel;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;
import com.calnolio.summa.shared.container.automaticbooking.PaymentRuleContainer;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_x.XComponent;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;

/**
 * <code>PaymentRuleDialog</code> offers user interface to configure a {@link PaymentRuleContainer}.
 */
final class PaymentRuleDialog {
    /**
     * Root content of the dialog; updateOkButton and packWindow find the surrounding dialog and
     * window by walking up from this panel.
     */
    private final LNPanel contentPanel = new LNPanel();

    private final PaymentTimeDependentPanel timeDependentPanel;

    /**
     * For a time level the base period is always CURRENTMONTH and months show in PLAN mode, with
     * the node passed on to the panel.
     */
    static PaymentRuleResult showForTimeLevel(XComponent parentComponent, UIContext uiContext, PaymentRuleContainer paymentRuleContainer, TimeLevelTreeDataNode timeLevelNode) {
        PaymentRuleDialog paymentRuleDialog = new PaymentRuleDialog(paymentRuleContainer, BasePeriodMode.CURRENTMONTH, PaymentTimeDependentPanel.MonthDisplayMode.PLAN, timeLevelNode);

        return showDialog(parentComponent, uiContext, paymentRuleDialog);
    }

    /**
     * Uses the caller's base period mode and RELATIVE month display, with no time-level node.
     */
    static PaymentRuleResult showForPeriodMode(XComponent parentComponent, UIContext uiContext, PaymentRuleContainer paymentRuleContainer, BasePeriodMode basePeriodMode) {
        PaymentRuleDialog paymentRuleDialog = new PaymentRuleDialog(paymentRuleContainer, basePeriodMode, PaymentTimeDependentPanel.MonthDisplayMode.RELATIVE, null);

        return showDialog(parentComponent, uiContext, paymentRuleDialog);
    }

    private static PaymentRuleResult showDialog(@NotNull XComponent parentComponent, @NotNull UIContext uiContext, @NotNull PaymentRuleDialog paymentRuleDialog) {
        XWindow parentWindow = parentComponent.getXWindow();

        XOKCancelDialog dialog = DialogBuilder.forOKCancel(uiContext)
                .owner(parentWindow)
                .title(UIText.DE("Zahlungswirksamkeit bearbeiten"))
                .content(paymentRuleDialog.contentPanel)
                .create();

        // Must come after create(), because updateOkButton finds the dialog through contentPanel's
        // ancestors, which only exist once the content is placed in it.
        paymentRuleDialog.updateOkButton(); // Set initial state

        dialog.show();

        // The configuration is read whether or not the user cancelled, so callers must check
        // isCanceled before using it.
        PaymentRuleContainer paymentConfig = paymentRuleDialog.timeDependentPanel.getPaymentConfig();

        return new PaymentRuleResult(dialog.isCanceled(), paymentConfig);
    }

    private PaymentRuleDialog(PaymentRuleContainer paymentRuleContainer, BasePeriodMode basePeriodMode, PaymentTimeDependentPanel.MonthDisplayMode monthDisplayMode, TimeLevelTreeDataNode timeLevelNode) {
        timeDependentPanel = new PaymentTimeDependentPanel(paymentRuleContainer, basePeriodMode, monthDisplayMode, timeLevelNode);

        FormPanel formPanel = new FormPanel(true);
        formPanel.add(0, 0, timeDependentPanel.getDefaultFormPanel(), FormAlignment.BOTH_FILL);

        FormLayout formLayout = FormLayout.createEmbeddedDefault(contentPanel);
        formLayout.add(0, 0, formPanel, FormPanel.BOTH_FILL);
        formLayout.addColumnToFillIfSpaceAvailable(formPanel);
        formLayout.addRowToFillIfSpaceAvailable(formPanel);

        // Every change in the panel triggers refresh, which keeps the OK button and the window
        // size in step with the edited rule.
        timeDependentPanel.addListener(this::refresh);
    }

    private void refresh() {
        updateOkButton();
        packWindow();
    }

    private void updateOkButton() {
        // Disable the OK button if the configuration is not valid.
        XOKCancelDialog dialog = (XOKCancelDialog) LNSwingUtilities.getXDialogAncestor(contentPanel);

        // OK can be used only while the panel reports a valid configuration.
        dialog.getOkButton().setUsable(timeDependentPanel.isConfigurationValid());
    }

    /**
     * Does nothing if contentPanel is not yet inside a window.
     */
    private void packWindow() {
        // Update the size of the window
        Optional.ofNullable(contentPanel.getXWindowOrNull())
                .ifPresent(XWindow::pack);
    }

    /**
     * Carries the cancel flag through DialogResult together with the configuration as it stood
     * when the dialog closed.
     */
    static final class PaymentRuleResult extends DialogResult {
        private final PaymentRuleContainer paymentConfig;

        private PaymentRuleResult(boolean canceled, PaymentRuleContainer paymentConfig) {
            super(canceled);

            this.paymentConfig = paymentConfig;
        }

        PaymentRuleContainer getPaymentConfig() {
            return paymentConfig;
        }
    }
}
