/*
 * Builds the form tab where the talk date, the participant list and the employee and team leader
 * signatures are edited, all bound by key to the section's panel model. initDPSection creates the
 * model-bound widgets and initUI places them in a three-column form, so initDPSection has to run
 * before initUI, activate and setUsable. activate syncs the time-stamp labels with the stored
 * flags and starts listening to the two signature check boxes, and deactivate stops that. While
 * the section is active, ticking a box writes the current UTC time under the matching time-stamp
 * key, and clearing it writes UTC.NIL. setUsable opens each signature box only to the matching
 * role.
 */
package com.calnolio.adam.client.sections.lucanetengage;

import com.calnolio.adam.shared.lucanetengage.CalnoLioEngageRole;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.panelwidgets.NameAndSymbolPanelLabel;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelDayField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.sarah.client.user.UserSelectionField;
import com.calnolio.sarah.client.user.UserSelectionFieldConfig;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.UTC;

/**
 * Section of an engage page holding the participants and signatures.
 */
class SignatureSection extends FormSectionTab {

    /**
     * Turns the user bound to a signature label into that label's caption, putting the user's
     * login name in place of %1; both signature labels share it.
     */
    private final static Function<UserTreeDataNode, Data> signatureCaption =
            (user) -> UIText.textDE("Unterschrift %1:").param("%1", Text.safeValueOf(user.getLoginName())).build();

    /**
     * Shortcut beside the date field; initDPSection wires it to fill in today's date.
     */
    private final LNHyperlink todayLink = new LNHyperlink(UIText.DE("Heute"));
    private final NameAndSymbolPanelLabel<UserTreeDataNode> employeeSignatureLabel =
            new NameAndSymbolPanelLabel<>(signatureCaption).caption();
    private final NameAndSymbolPanelLabel<UserTreeDataNode> teamLeaderSignatureLabel =
            new NameAndSymbolPanelLabel<>(signatureCaption).caption();
    /**
     * These widget fields stay null until initDPSection runs, so activate, setUsable and initUI
     * depend on it having run first.
     */
    private PanelDayField talkDateField;
    private ListEditor participantsEditor;
    private PanelCheckBox employeeSignedCheckBox;
    private PanelCheckBox teamLeaderSignedCheckBox;
    private PanelLabel employeeSignedTimeLabel;
    private PanelLabel teamLeaderSignedTimeLabel;

    SignatureSection() {
        super(UIText.DE("Unterschrift"));
    }

    @Override
    protected void initDPSection(DPSection section) {
        super.initDPSection(section);

        // Each widget binds to one model key; the listeners and activate below read and write the
        // signed flags and time stamps under these same keys.
        talkDateField = new PanelDayField(section.getDPSectionModel(), "lnEngageTalkDate");
        employeeSignatureLabel.setModelAndKey(model, "lnEngageEmployee");
        employeeSignedCheckBox = new PanelCheckBox(model, "lnEngageEmployeeSigned");
        teamLeaderSignatureLabel.setModelAndKey(model, "lnEngageTeamLeader");
        teamLeaderSignedCheckBox = new PanelCheckBox(model, "lnEngageTeamLeaderSigned");
        employeeSignedTimeLabel = new PanelLabel(model, "lnEngageEmployeeSignedTimeStamp");
        teamLeaderSignedTimeLabel = new PanelLabel(model, "lnEngageTeamLeaderSignedTimeStamp");

        LNCellFormat f = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        // Participant cells are edited with a user selection field, so each list entry is picked
        // as a user.
        UserSelectionField cellEditor = new UserSelectionField();
        cellEditor.initSelectionField(UserSelectionFieldConfig.USER, null);
        f.setCellEditor(cellEditor);
        SimplePanelModelListEditorModel participantsEditorModel =
                new SimplePanelModelListEditorModel(model, "lnEngageParticipants", UIText.DE("Teilnehmer"), f);
        participantsEditor = new ListEditor(participantsEditorModel);
        // Moving is switched off, so the editor offers no way to reorder participants.
        participantsEditor.setMoveAvailable(false);

        todayLink.addActionListener(
                e -> talkDateField.setDayValue(Date.today()));
    }

    /**
     * Runs on each change of the employee box's selected property. The time-stamp label shows only
     * while the box is ticked. Ticking stores now as the time stamp and unticking clears it to
     * UTC.NIL, so ticking again records a new time.
     */
    private final PropertyChangeListener employeeSignedListener = event -> {
        employeeSignedTimeLabel.setVisible(employeeSignedCheckBox.isSelected());
        model.set("lnEngageEmployeeSignedTimeStamp",
                employeeSignedCheckBox.isSelected() ? UTC.now() : UTC.NIL);
    };

    /**
     * Same rule as the employee listener, applied to the team leader's box and time-stamp key.
     */
    private final PropertyChangeListener teamLeaderSignedListener = event -> {
        teamLeaderSignedTimeLabel.setVisible(teamLeaderSignedCheckBox.isSelected());
        model.set("lnEngageTeamLeaderSignedTimeStamp",
                teamLeaderSignedCheckBox.isSelected() ? UTC.now() : UTC.NIL);
    };

    protected void activate() {
        // The listeners react only to later changes, so label visibility is set here from the
        // stored flags. The casts unbox, so both keys must hold non-null Booleans.
        employeeSignedTimeLabel.setVisible((boolean) model.getValue("lnEngageEmployeeSigned"));
        teamLeaderSignedTimeLabel.setVisible((boolean) model.getValue("lnEngageTeamLeaderSigned"));
        // Registered here and removed in deactivate, so the two calls must stay paired; ticks made
        // while the section is inactive set no time stamp.
        employeeSignedCheckBox.getPropertyChangeFacade()
                .addPropertyChangeListener("property/selected", employeeSignedListener);
        teamLeaderSignedCheckBox.getPropertyChangeFacade()
                .addPropertyChangeListener("property/selected", teamLeaderSignedListener);
    }

    protected void deactivate() {
        employeeSignedCheckBox.getPropertyChangeFacade()
                .removePropertyChangeListener("property/selected", employeeSignedListener);
        teamLeaderSignedCheckBox.getPropertyChangeFacade()
                .removePropertyChangeListener("property/selected", teamLeaderSignedListener);
    }

    @Override
    public void setUsable(boolean usable) {
        super.setUsable(usable);

        // Example: with role TEAM_LEADER, only the team leader box is usable. The date, the link
        // and the participants are usable for any role other than NONE, and for HR users whose
        // role is NONE. When usable is false, everything is unusable.
        final CalnoLioEngageRole userRole = (CalnoLioEngageRole) model.getValue("lnEngageRole");
        final boolean isHR = CalnoLioEngageFormDPSectionModel.isHR(model);
        employeeSignedCheckBox.setUsable(usable && userRole == CalnoLioEngageRole.EMPLOYEE);
        teamLeaderSignedCheckBox.setUsable(usable && userRole == CalnoLioEngageRole.TEAM_LEADER);
        todayLink.setUsable(usable && (userRole != CalnoLioEngageRole.NONE || isHR));
        talkDateField.setUsable(usable && (userRole != CalnoLioEngageRole.NONE || isHR));
        participantsEditor.setUsable(usable && (userRole != CalnoLioEngageRole.NONE || isHR));
    }

    protected void initUI() {
        // Three columns: captions in column 0, fields in column 1 and the today link in column 2;
        // the participant list and the signature panels span columns 1 and 2.
        FormLayout layout = getContentLayout();

        layout.add(0, 0, LNLabel.createCaption(UIText.DE("Datum des Gespr\u00e4chs:")), FormAlignment.LABEL_WEST);
        layout.add(1, 0, talkDateField);
        layout.add(2, 0, todayLink);

        layout.add(0, 1, LNLabel.createCaption(UIText.DE("Teilnehmer:")), FormAlignment.LABEL_WEST);
        layout.add(1, 1, 2, 1, participantsEditor, FormAlignment.HORIZONTAL_FILL);

        layout.add(0, 2, employeeSignatureLabel, FormAlignment.LABEL_WEST);
        // Each signed check box shares a cell with its time-stamp label, which activate and the
        // listeners show or hide.
        layout.add(1, 2, 2, 1, InnerFormPanel
                .createWithHorizontalEmbeddedDefault(new Component[]{employeeSignedCheckBox, employeeSignedTimeLabel}));

        layout.add(0, 3, teamLeaderSignatureLabel);
        layout.add(1, 3, 2, 1, InnerFormPanel
                .createWithHorizontalEmbeddedDefault(new Component[]{teamLeaderSignedCheckBox, teamLeaderSignedTimeLabel}));

        employeeSignedTimeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        teamLeaderSignedTimeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
    }
}
