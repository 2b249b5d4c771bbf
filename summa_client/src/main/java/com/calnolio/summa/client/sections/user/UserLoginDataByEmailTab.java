/*
 * Form tab that edits whether login data may be sent by e-mail, bound to three keys of a password
 * security configuration model: a checkbox and two duration fields. The duration fields and a
 * warning sit in an inner panel that is shown only while the checkbox value is true. The warning
 * appears only when the model's "smtpServerConfigurated" value is false. The constructor binds the
 * fields, builds the layout, sets visibility, then registers one listener for the three bound
 * keys.
 */
package com.calnolio.summa.client.sections.user;

import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelNaturalFormattedNumberField;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.field.LNFormattedTextField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;

import java.beans.PropertyChangeListener;
import java.util.Optional;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_util.Util;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;

/**
 * Form tab for configuring whether login data is sent by e-mail.
 */
public class UserLoginDataByEmailTab extends FormPanel {

    /**
     * Shown in red when no mail server is configured, listing the actions that are blocked while
     * sending by e-mail is selected.
     */
    private static final UITextBlock smtpInfoText = UITextBlock.DE("Es ist kein E-Mail-Server für den Northwind.Financial OLAP Server konfiguriert.\n" +
            "Solange 'Zugangsdaten per E-Mail senden' gewählt und kein E-Mail-Server konfiguriert ist, sind folgende Aktionen nicht möglich:\n" +
            "- Es können keine Benutzer angelegt werden.\n" +
            "- Es können keine Zugangsdaten per E-Mail gesendet werden.\n" +
            "- Benutzer können ihre Zugangsdaten nicht erneut anfordern.\n" +
            "Konfigurieren Sie einen E-Mail-Server im Northwind.Server Administrator, um diese Funktion zu verwenden!");

    private final PasswordSecurityConfigurationModel model;
    private final PanelCheckBox forgotLoginAllowedBox = new PanelCheckBox(UIText.DE("Zugangsdaten per E-Mail senden"));
    /**
     * Bounds are 1 and Long.MAX_VALUE. The value is in minutes, per its caption.
     */
    private final PanelNaturalFormattedNumberField confirmationCodeDurationField = new PanelNaturalFormattedNumberField(LNFormattedTextField.WIDTH_SMALL_NUMBER_FIELD, 1, Long.MAX_VALUE);
    /**
     * Same bounds as the confirmation-code field, but in hours.
     */
    private final PanelNaturalFormattedNumberField newUserLoginDurationField = new PanelNaturalFormattedNumberField(LNFormattedTextField.WIDTH_SMALL_NUMBER_FIELD, 1, Long.MAX_VALUE);

    private final MultiLineLabel smtpWarningLabel = new MultiLineLabel(smtpInfoText);
    /**
     * Assigned in buildLayout and used by updateVisibility, so buildLayout must run first.
     */
    private InnerFormPanel forgotLoginPanel;

    public UserLoginDataByEmailTab(PasswordSecurityConfigurationModel model, @NotNull UIContext context) {
        super(UIText.NIL, true);
        this.model = model;

        forgotLoginAllowedBox.setModelAndKey(this.model, "forgotLoginDataAllowed");
        confirmationCodeDurationField.setModelAndKey(this.model, "forgotLoginDataConfirmationCodeValidDuration");
        newUserLoginDurationField.setModelAndKey(this.model, "createNewUserLoginDataValidDuration");

        buildLayout();
        // Called only after buildLayout, because forgotLoginPanel is null before that.
        updateVisibility();

        // The same listener is shared by all three keys, so visibility is recomputed after any of
        // them changes.
        PropertyChangeListener listener = event -> {
            updateVisibility();
            if (Util.equals(event.getPropertyName(), "forgotLoginDataAllowed")) {
                // Only the checkbox flips the inner panel's visibility, so only then is the window
                // repacked to fit its new size. If the tab is not yet in a window, the repack is
                // skipped.
                Optional.ofNullable(getXWindowOrNull()).ifPresent(XWindow::pack);
            }
        };
        this.model.getPropertyChangeFacade().addPropertyChangeListener("forgotLoginDataAllowed", listener);
        this.model.getPropertyChangeFacade().addPropertyChangeListener("forgotLoginDataConfirmationCodeValidDuration", listener);
        this.model.getPropertyChangeFacade().addPropertyChangeListener("createNewUserLoginDataValidDuration", listener);
    }

    private void updateVisibility() {
        // Both casts unbox, so the model must hold non-null Boolean values for these keys.
        forgotLoginPanel.setVisible((boolean) model.get("forgotLoginDataAllowed"));
        // "smtpServerConfigurated" has no listener of its own, so it is read again only at
        // construction or when one of the three listened keys changes.
        smtpWarningLabel.setVisible(!((boolean) model.get("smtpServerConfigurated")));
    }

    private void buildLayout() {
        smtpWarningLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
        smtpWarningLabel.setFakePreferredSize(true, false);

        forgotLoginPanel = new InnerFormPanel();
        // Each caption sits west of its field. The empty panel in the last row fills spare height,
        // and column 1 takes spare width.
        var panelLayout = FormLayout.createEmbeddedDefault(forgotLoginPanel);
        panelLayout.add(0, 0, new LNLabel(UIText.DE("Zugangsdaten vergessen")));
        panelLayout.add(0, 1, LNLabel.createCaption(UIText.DE("Gültigkeitsdauer des Bestätigungscodes in Minuten:")), FormAlignment.LABEL_WEST);
        panelLayout.add(1, 1, confirmationCodeDurationField, FormLayout.WEST);
        panelLayout.add(0, 2, new LNLabel(UIText.DE("Neue Benutzer anlegen")));
        panelLayout.add(0, 3, LNLabel.createCaption(UIText.DE("Gültigkeitsdauer der Zugangsdaten in Stunden:")), FormAlignment.LABEL_WEST);
        panelLayout.add(1, 3, newUserLoginDurationField, FormLayout.WEST);
        // The warning spans both columns inside the inner panel, so it is hidden whenever the
        // inner panel is.
        panelLayout.add(0, 4, 2, 1, smtpWarningLabel, FormAlignment.HORIZONTAL_FILL);
        panelLayout.add(0, 5, new LNPanel(), FormAlignment.HORIZONTAL_FILL);
        panelLayout.addColumnToFillIfSpaceAvailable(1);

        // The checkbox stays visible above the inner panel, so it can always show the panel again.
        this.add(0, 0, forgotLoginAllowedBox);
        this.add(0, 1, forgotLoginPanel, FormAlignment.HORIZONTAL_FILL);
        this.addColToFillIfSpaceAvailable(forgotLoginPanel);
    }

}
