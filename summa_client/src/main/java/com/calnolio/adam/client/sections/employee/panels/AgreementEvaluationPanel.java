/*
 * Extends the evaluation panel with one more row that holds an HTML editor for the agreement text.
 * The text is stored in the panel model under the panel key plus "_agreement". initAgreementEditor
 * must run after initGUI has built the layout, because addBottomComponent casts the current layout
 * to FormLayout. It must also run before setUsable, which dereferences the editor.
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
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Specialisation of the {@link EmployeeEvaluationPanel} that can show an extra row with an editor for the agreement.
 */
abstract class AgreementEvaluationPanel extends EmployeeEvaluationPanel {

    /**
     * Null until initAgreementEditor creates it.
     */
    private EditableHTMLEditor agreementEditor;

    /**
     * Default constructor.
     */
    protected AgreementEvaluationPanel(PanelModel model, DetailPanelContext context,
               @NotNull Data data, String key, @NotNull UIText headlineKeyText, MediaDocument explanationsKeyText
    ) {
        super(model, context, data, key, headlineKeyText, explanationsKeyText);
    }

    @Override
    public void setUsable(boolean usable) {
        super.setUsable(usable);

        boolean hrAccess = isHR && (phaseState == PhaseState.FINISHED || phase == Phase.TALK);

        // && binds tighter than ||, so the editor is editable when usable and either a supervisor
        // is in the TALK phase or HR access holds. An HR user whose phase state is FINISHED
        // qualifies in any phase.
        agreementEditor.setUsable(usable && (phase == Phase.TALK && role == EmployeeRole.SUPERVISOR || hrAccess));
    }

    /**
     * Creates the editor for the agreement row and adds it at the bottom of the panel.
     */
    void initAgreementEditor(PanelModel model, UIContext context) {
        agreementEditor = EditableHTMLEditor.createNonScrollable(context, new PanelModelMediaDocumentSource(model, key("agreement")), new DefaultSarahHTMLEditorConfig());
        agreementEditor.setMinimumSize(EmployeeFormDPSection.EDITOR_MINIMUM_SIZE);
        // Goes into the next free row, below the employee and team leader editors.
        addBottomComponent(LNLabel.createCaption(UIText.DE("Vereinbarung:")), agreementEditor);
    }
}
