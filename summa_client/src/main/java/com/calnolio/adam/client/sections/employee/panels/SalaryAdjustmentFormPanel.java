/*
 * Salary adjustment section showing a fixed explanation, an offer editor, a yes/no acceptance pair
 * and a comment editor, all bound to the panel model under keys built by key(...). setUsable
 * decides which controls are usable. It gates the offer editor on isHR and the acceptance buttons
 * and comment editor on the supervisor role, and it leaves all four unusable in the SIGN phase.
 * updateBy records the phase that setUsable reads before it delegates to the superclass. activate
 * and deactivate only forward to the explanations component.
 */
package com.calnolio.adam.client.sections.employee.panels;

import com.calnolio.adam.client.sections.employee.EmployeeFormDPSection;
import com.calnolio.adam.client.sections.employee.PanelModelMediaDocumentSource;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.TranslatableTextContent;
import com.calnolio.lisa.panelwidgets.NameAndSymbolPanelLabel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

public class SalaryAdjustmentFormPanel extends RoleAwarePanel {

    /**
     * The caption text is built from the login name of the user held under the "employee" key,
     * which is bound in the constructor.
     */
    private final NameAndSymbolPanelLabel<UserTreeDataNode> acceptanceLabel = new NameAndSymbolPanelLabel<UserTreeDataNode>(data -> {
        return UIText.textDE("%1 nimmt Angebot an:").param("%1", Text.safeValueOf(data.getLoginName())).build();
    }).caption();

    private EditableHTMLEditor offerEditor;
    private LNRadioButton yesButton;
    private LNRadioButton noButton;
    private EditableHTMLEditor notesEditor;

    /**
     * Field initializers run after the superclass constructor, so the inherited context is already
     * set here; createOfferText is static so that it can be called this early.
     */
    private ExplanationsComponent explanations = new ExplanationsComponent(context, createOfferText());

    /**
     * Last phase passed to updateBy, and null until then; it is read by setUsable.
     */
    private Phase phase;

    public SalaryAdjustmentFormPanel(final PanelModel model, final DetailPanelContext context) {
        super(UIText.DE("Gehaltsanpassung"), true, model, context, "salary");

        acceptanceLabel.setModelAndKey(model, "employee");
        buildLayout();
    }

    /**
     * Example: a supervisor in a phase other than SIGN with b true can use the notes and both
     * buttons, and can use the offer editor only if isHR is also true. In SIGN, all four controls
     * are unusable whatever b is.
     */
    @Override
    public void setUsable(final boolean b) {
        super.setUsable(b);
        offerEditor.setUsable(b && isHR && phase != Phase.SIGN);
        notesEditor.setUsable(b && role == EmployeeRole.SUPERVISOR && phase != Phase.SIGN);
        yesButton.setUsable(b && role == EmployeeRole.SUPERVISOR && phase != Phase.SIGN);
        noButton.setUsable(b && role == EmployeeRole.SUPERVISOR && phase != Phase.SIGN);
    }

    @Override
    public void updateBy(final EmployeeRole role, final Phase phase, final PhaseState state, final boolean visible) {
        // Stored before delegating, so that any setUsable call made during or after the superclass
        // update sees the new phase.
        this.phase = phase;
        super.updateBy(role, phase, state, visible);
    }

    public void activate() {
        explanations.activate();
    }

    public void deactivate() {
        explanations.deactivate();
    }

    @Override
    protected void visibilityChanged() {
        // nothing to do
    }

    private void buildLayout() {
        final FormLayout formLayout = FormLayout.createDefault(this);
        // The explanation spans all three columns of row 0.
        formLayout.add(0, 0, 3, 1, explanations, HORIZONTAL_FILL);

        // offer editor
        formLayout.add(0, 1, LNLabel.createCaption(UIText.DE("Angebot von TeamHR und Vorstand:")), LABEL_WEST);
        offerEditor = EditableHTMLEditor.createNonScrollable(context, new PanelModelMediaDocumentSource(model, key("offer")), new DefaultSarahHTMLEditorConfig());
        offerEditor.setMinimumSize(EmployeeFormDPSection.EDITOR_MINIMUM_SIZE);
        formLayout.add(1, 1, 2, 1, offerEditor, BOTH_FILL);

        // accept offer buttons
        yesButton = new LNRadioButton(UIText.DE("Ja"));
        // Both radio models bind the same key, one with true and one with false, so choosing a
        // button writes that Boolean; the ButtonGroup keeps only one of them selected.
        yesButton.setModel(new PanelRadioButtonModel(model, key("offerAccepted"), true));
        noButton = new LNRadioButton(UIText.DE("Nein"));
        noButton.setModel(new PanelRadioButtonModel(model, key("offerAccepted"), false));
        final ButtonGroup buttons = new ButtonGroup();
        buttons.add(yesButton);
        buttons.add(noButton);
        formLayout.add(0, 2, acceptanceLabel, LABEL_WEST);
        formLayout.add(1, 2, yesButton);
        formLayout.add(2, 2, noButton);

        // employee notes
        formLayout.add(1, 3, LNLabel.createCaption(UIText.DE("Kommentar:")), LABEL_WEST);
        notesEditor = EditableHTMLEditor.createNonScrollable(context, new PanelModelMediaDocumentSource(model, key("employeeNotes")), new DefaultSarahHTMLEditorConfig());
        notesEditor.setMinimumSize(EmployeeFormDPSection.EDITOR_MINIMUM_SIZE);
        formLayout.add(2, 3, notesEditor, BOTH_FILL);

        // Column 2, which holds the editors and the "no" button, takes any extra width.
        addColToFillIfSpaceAvailable(2);
    }

    private static MediaDocument createOfferText() {
        final MediaDocument offerText = new MediaDocument();
        offerText.newParagraph().addContent(new TranslatableTextContent(UIText.DE("Das Angebot für die Gehaltsanpassung wird durch TeamHR und den Vorstand auf Basis der Gesamtbewertung des Mitarbeiters, unter Berücksichtigung von Position, Leistung, Know-how und sozialer Kompetenz des Mitarbeiters sowie der marktüblichen Höhe des Gehalts festgelegt.")));
        return offerText;
    }
}
