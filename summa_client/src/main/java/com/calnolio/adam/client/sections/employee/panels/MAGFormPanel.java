/*
 * Lays out the MAG sheet in two columns. Row 0 holds an explanation, row 1 the meeting date with a
 * "Heute" link, row 2 a participants list, and rows 3 and 4 the notes editors for employee and
 * team leader. The date, participants and notes are bound to the panel model through key(...), and
 * the two notes captions through the "employee" and "teamLeader" keys. setUsable lets only the
 * SUPERVISOR role edit them. activate and deactivate pass straight through to the
 * ExplanationsComponent, so its visibility tracks the view setting only while the panel is active.
 */
package com.calnolio.adam.client.sections.employee.panels;

import com.calnolio.adam.client.sections.employee.EmployeeFormDPSection;
import com.calnolio.adam.client.sections.employee.PanelModelMediaDocumentSource;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.TranslatableTextContent;
import com.calnolio.lisa.panelwidgets.NameAndSymbolPanelLabel;
import com.calnolio.lisa.panelwidgets.PanelDayField;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;
import com.calnolio.sarah.client.user.UserSelectionField;
import com.calnolio.sarah.client.user.UserSelectionFieldConfig;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.awt.Component;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;

/**
 * Represents the 'MAG-Bogen' of the employee form section
 */
public class MAGFormPanel extends RoleAwarePanel {

    /**
     * The caption text is built from the user node: "%1" in "Notizen %1:" is replaced by that
     * node's login name.
     */
    private final NameAndSymbolPanelLabel<UserTreeDataNode> employeeLabel = new NameAndSymbolPanelLabel<UserTreeDataNode>(node ->
            UIText.textDE("Notizen %1:")
                  .param("%1", Text.safeValueOf(node.getLoginName()))
                  .build()
    ).caption();
    private final NameAndSymbolPanelLabel<UserTreeDataNode> teamLeaderLabel = new NameAndSymbolPanelLabel<UserTreeDataNode>(node ->
            UIText.textDE("Notizen %1:")
                  .param("%1", Text.safeValueOf(node.getLoginName()))
                  .build()
    ).caption();
    private final LNHyperlink todayLink = new LNHyperlink(UIText.DE("Heute"));
    /**
     * dateField, participantsEditor and both notes editors are assigned in buildLayout, which the
     * constructor calls. setUsable relies on them being set.
     */
    private PanelDayField dateField;
    private ListEditor participantsEditor;
    private EditableHTMLEditor employeeNotesEditor;
    private EditableHTMLEditor teamLeaderNotesEditor;
    private ExplanationsComponent explanations;

    public MAGFormPanel(PanelModel model, DetailPanelContext context) {
        super(UIText.DE("MAG"), true, model, context, "performance");
        // Must exist before buildLayout, which places it in row 0. It uses the context stored by
        // the superclass constructor.
        this.explanations = new ExplanationsComponent(this.context, createNotesDocument());
        // Bound with plain keys, not through key(...), so both labels follow the "employee" and
        // "teamLeader" entries of the model.
        this.employeeLabel.setModelAndKey(model, "employee");
        this.teamLeaderLabel.setModelAndKey(model, "teamLeader");
        buildLayout();
    }

    @Override
    public void setUsable(boolean isUsable) {
        super.setUsable(isUsable);
        // Each widget is editable only if isUsable is true and the role is SUPERVISOR. For
        // example, with isUsable true but any other role, all five stay read-only.
        dateField.setUsable(isUsable && role == EmployeeRole.SUPERVISOR);
        todayLink.setUsable(isUsable && role == EmployeeRole.SUPERVISOR);
        participantsEditor.setUsable(isUsable && role == EmployeeRole.SUPERVISOR);
        employeeNotesEditor.setUsable(isUsable && role == EmployeeRole.SUPERVISOR);
        teamLeaderNotesEditor.setUsable(isUsable && role == EmployeeRole.SUPERVISOR);
    }

    @Override
    protected void visibilityChanged() {
    }

    /**
     * Starts the explanations listening for the view setting. It must be paired with deactivate,
     * which removes that same listener.
     */
    public void activate() {
        this.explanations.activate();
    }

    public void deactivate() {
        this.explanations.deactivate();
    }

    private void buildLayout() {
        FormLayout makeLayout = FormLayout.createDefault(this);

        //explanations
        makeLayout.add(0, 0, 2, 1, this.explanations, HORIZONTAL_FILL);

        //date field
        makeLayout.add(0, 1, LNLabel.createCaption(UIText.DE("Datum des MAG:")), LABEL_WEST);
        dateField = new PanelDayField(model, key("date"));

        // The date field and the "Heute" link share column 1 of row 1.
        makeLayout.add(1, 1, InnerFormPanel.createWithHorizontalEmbeddedDefault(new Component[]{dateField, todayLink}));
        // Clicking the link puts today's date into the date field.
        todayLink.addActionListener(e -> dateField.setDayValue(Date.today()));

        //participants
        makeLayout.add(0, 2, LNLabel.createCaption(UIText.DE("Teilnehmer:")), LABEL_WEST);
        LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        UserSelectionField editorComboBox = new UserSelectionField();
        editorComboBox.initSelectionField(UserSelectionFieldConfig.USER, null);
        // Each participant cell is edited through a user selection field configured for users.
        cellFormat.setCellEditor(editorComboBox);
        // This local variable shadows the model field, which is why the panel model is reached as
        // this.model here.
        final SimplePanelModelListEditorModel model = new SimplePanelModelListEditorModel(
                this.model,
                key("participants"),
                UIText.DE("Teilnehmer"),
                cellFormat
        );
        participantsEditor = new ListEditor(model);
        // Reordering is turned off, so the editor cannot move participants within the list.
        participantsEditor.setMoveAvailable(false);
        makeLayout.add(1, 2, participantsEditor, HORIZONTAL_FILL);

        //employee's notes
        makeLayout.add(0, 3, employeeLabel, LABEL_WEST);
        // Notes are stored in the model under key("employeeNotes"). The team leader's editor below
        // uses key("teamLNotes").
        employeeNotesEditor = EditableHTMLEditor.createNonScrollable(
                context,
                new PanelModelMediaDocumentSource(
                        this.model,
                        key("employeeNotes")
                ),
                new DefaultSarahHTMLEditorConfig()
        );
        // Both notes editors use the shared EmployeeFormDPSection minimum size.
        employeeNotesEditor.setMinimumSize(EmployeeFormDPSection.EDITOR_MINIMUM_SIZE);
        makeLayout.add(1, 3, employeeNotesEditor, BOTH_FILL);

        //team leader's notes
        makeLayout.add(0, 4, teamLeaderLabel, LABEL_WEST);
        teamLeaderNotesEditor = EditableHTMLEditor.createNonScrollable(
                context,
                new PanelModelMediaDocumentSource(
                        this.model,
                        key("teamLNotes")
                ),
                new DefaultSarahHTMLEditorConfig()
        );
        teamLeaderNotesEditor.setMinimumSize(EmployeeFormDPSection.EDITOR_MINIMUM_SIZE);
        makeLayout.add(1, 4, teamLeaderNotesEditor, BOTH_FILL);

        // Only column 1 takes spare width, so the editors grow while the label column keeps its
        // size.
        addColToFillIfSpaceAvailable(1);
    }

    /**
     * Builds the single explanation paragraph shown in row 0. A new document is created for each
     * panel.
     */
    private static MediaDocument createNotesDocument() {
        MediaDocument doc = new MediaDocument();
        doc.newParagraph().addContent(new TranslatableTextContent(
                UIText.DE("Hier können Führungskraft und Mitarbeiter während des Gesprächs sonstige Anmerkungen und Notizen dokumentieren, die ihnen wichtig sind.")
        ));
        return doc;
    }
}
