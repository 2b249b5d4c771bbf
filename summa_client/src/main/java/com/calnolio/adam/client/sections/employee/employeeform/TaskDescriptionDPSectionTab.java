/*
 * Shows fixed explanatory paragraphs above a rich-text editor bound to the model value
 * "tasksDescription". initDPSection builds both components and stores the model. initUI places the
 * components, and setUsable reads the model, so both need initDPSection to have run first.
 * updateBy decides whether the tab shows, setUsable decides whether the editor can be edited, and
 * activate and deactivate are passed on to the explanations component.
 */
package com.calnolio.adam.client.sections.employee.employeeform;

import com.calnolio.adam.client.sections.employee.EmployeeFormDPSection;
import com.calnolio.adam.client.sections.employee.EmployeeFormDPSectionModel;
import com.calnolio.adam.client.sections.employee.PanelModelMediaDocumentSource;
import com.calnolio.adam.client.sections.employee.panels.ExplanationsComponent;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.adam.shared.employee.TalkType;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TranslatableTextContent;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

import static ln.base_data.i18n.UIText.DE;

public class TaskDescriptionDPSectionTab extends AbstractEmployeeFormDPSectionTab {

    private ExplanationsComponent explanations;
    private EditableHTMLEditor editor;
    private DPSectionModel sectionModel;

    public TaskDescriptionDPSectionTab() {
        super(DE("Aufgabenbeschreibung"));
    }

    @Override
    public void updateBy(TalkType talkType, EmployeeRole role, Phase phase, PhaseState phaseState, boolean proxyMode) {
        // Shown in proxy mode regardless of role; otherwise shown only to roles with read access
        // once the phase is PREPARE or later.
        setShow(proxyMode || role.hasReadAccess() && phase.isEqualOrLater(Phase.PREPARE));
    }

    @Override
    public void setUsable(boolean usable) {
        super.setUsable(usable);
        // Throws if called before initDPSection, because sectionModel is still null then.
        EmployeeRole role = (EmployeeRole) sectionModel.getValue("role");
        // The editor follows the tab's usable state, but only for editor roles or HR users. Any
        // other role sees it read-only even when the tab is usable.
        editor.setUsable(usable && (role.isEditor() || EmployeeFormDPSectionModel.isHR(sectionModel)));
    }

    @Override
    protected void activate() {
        explanations.activate();
    }

    @Override
    protected void deactivate() {
        explanations.deactivate();
    }

    @Override
    protected void initUI() {
        FormLayout layout = getContentPanelLayout();
        layout.add(0, 0, explanations, HORIZONTAL_FILL);
        layout.add(0, 1, editor, BOTH_FILL);

        layout.addColumnToFillIfSpaceAvailable(0);
        // Only row 1 takes extra height, so the editor grows while the explanations keep their
        // natural height.
        layout.addRowToFillIfSpaceAvailable(1);
    }

    @Override
    protected void initDPSection(DPSection dpSection) {
        final MediaDocument mediaDocument = new MediaDocument();
        addParagraph(mediaDocument, DE("Welche Aufgaben und Tätigkeiten hattest Du in der aktuellen Arbeitsperiode?"));
        addParagraph(mediaDocument, DE("(Die Beschreibung kann von Führungskraft und Mitarbeiter eingesehen und geändert werden.)"));

        explanations = new ExplanationsComponent(dpSection.getDetailPanelContext(), mediaDocument);
        sectionModel = dpSection.getDPSectionModel();
        // The editor's content is bound to the model key "tasksDescription" through a
        // PanelModelMediaDocumentSource.
        editor = new EditableHTMLEditor(dpSection.getDetailPanelContext(), new PanelModelMediaDocumentSource(sectionModel, "tasksDescription"), new DefaultSarahHTMLEditorConfig());
        editor.setMinimumSize(EmployeeFormDPSection.EDITOR_MINIMUM_SIZE);
    }

    /**
     * Appends one paragraph holding the translatable text and sets the paragraph style
     * "p_cell_paragraph".
     */
    private static void addParagraph(final MediaDocument mediaDocument, @NotNull UIText text) {
        ParagraphBlock paragraph = mediaDocument.newParagraph();
        paragraph.addContent(new TranslatableTextContent(text));
        paragraph.setParagraphStyleID("p_cell_paragraph");
    }

}
