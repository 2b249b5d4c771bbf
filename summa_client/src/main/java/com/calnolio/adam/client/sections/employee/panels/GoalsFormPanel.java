/*
 * One panel class serves two form sections, agreed goals and agreed training goals. The two
 * factory methods differ only in key, title, explanation and explanation document. Above the
 * inherited evaluation content, getTopComponents adds an HTML editor bound to the model under
 * key("agreement"), holding the agreed items. setUsable makes that editor editable only for HR.
 * agreementEditor is assigned only in getTopComponents, so setUsable depends on that method having
 * run before it.
 */
package com.calnolio.adam.client.sections.employee.panels;

import com.calnolio.adam.client.sections.employee.EmployeeFormDPSection;
import com.calnolio.adam.client.sections.employee.PanelModelMediaDocumentSource;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.TranslatableTextContent;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;

import java.awt.Component;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class GoalsFormPanel extends EmployeeEvaluationPanel {

    /**
     * Stays null until getTopComponents runs. Each call to that method replaces it with a new
     * editor.
     */
    private EditableHTMLEditor agreementEditor;

    /**
     * Uses the key "goals". The explanation paragraphs refer to the titles passed here.
     */
    public static GoalsFormPanel createForGoals(PanelModel model, DetailPanelContext context) {
        return new GoalsFormPanel(
                model,
                context,
                "goals",
                UIText.DE("Vereinbarte Ziele"),
                UIText.DE("Inwieweit wurden die Ziele erreicht?"),
                createGoalsDocument()
        );
    }

    /**
     * Same layout as createForGoals, but with the key "trainingGoals" and the training wording.
     */
    public static GoalsFormPanel createForTrainingGoals(PanelModel model, DetailPanelContext context) {
        return new GoalsFormPanel(
                model,
                context,
                "trainingGoals",
                UIText.DE("Vereinbarte Weiterbildungsmaßnahmen"),
                UIText.DE("Inwieweit wurden die Weiterbildungsmaßnahmen durchgeführt?"),
                createTrainingGoalsDocument()
        );
    }

    /**
     * Private, so instances come only from the two factories.
     */
    private GoalsFormPanel(PanelModel model, DetailPanelContext context,
                           String key, @NotNull Data assessmentTitle,
                           @NotNull UIText explanation, MediaDocument newDoc) {
        super(
                model,
                context,
                assessmentTitle,
                key,
                explanation,
                newDoc
        );
        initGUI();
    }

    @Override
    public void setUsable(boolean usable) {
        super.setUsable(usable);
        // The agreement editor needs both usable and isHR. For example, if usable is true but isHR
        // is false, the agreements stay read-only while the rest follows the superclass.
        agreementEditor.setUsable(usable && isHR);
    }

    @Override
    protected List<Component> getTopComponents() {
        // Each call creates a new non-scrollable editor stored in agreementEditor, reading and
        // writing the model under key("agreement").
        agreementEditor = EditableHTMLEditor.createNonScrollable(
                context,
                new PanelModelMediaDocumentSource(model, key("agreement")),
                new DefaultSarahHTMLEditorConfig()
        );
        agreementEditor.setMinimumSize(EmployeeFormDPSection.EDITOR_MINIMUM_SIZE);
        // Wrapped in an InnerFormPanel whose single column fills the spare width, so the editor
        // stretches horizontally.
        InnerFormPanel wrapper = new InnerFormPanel();
        FormLayout makeLayout = FormLayout.createEmbeddedDefault(wrapper);
        makeLayout.add(0, 0, agreementEditor, BOTH_FILL);
        makeLayout.addColumnToFillIfSpaceAvailable(0);
        return Collections.singletonList((Component) wrapper);
    }

    /**
     * Static because its result is passed into the constructor call from the factory. It builds
     * two paragraphs of explanation.
     */
    private static MediaDocument createGoalsDocument() {
        MediaDocument doc = new MediaDocument();

        doc.newParagraph()
                .addContent(new TranslatableTextContent(UIText.DE("Unter 'Vereinbarte Ziele' werden die im letzten Mitarbeitergespräch vereinbarten Ziele angezeigt.")));

        doc.newParagraph()
                .addContent(new TranslatableTextContent(UIText.DE("Im Bereich 'Inwieweit wurden die Ziele erreicht?' soll zu jedem Ziel angegeben werden, inwieweit das Ziel erreicht, nicht erreicht oder übertroffen wurde und die Gründe dafür genannt werden.")));

        return doc;
    }

    /**
     * Built the same way as createGoalsDocument, with two paragraphs describing the
     * training-measures fields.
     */
    private static MediaDocument createTrainingGoalsDocument() {
        MediaDocument doc = new MediaDocument();

        doc.newParagraph()
                .addContent(new TranslatableTextContent(UIText.DE("Unter 'Vereinbarte Weiterbildungsmaßnahmen' werden die im letzten Mitarbeitergespräch vereinbarten Weiterbildungsmaßnahmen angezeigt.")));

        doc.newParagraph()
                .addContent(new TranslatableTextContent(UIText.DE("In Bereich 'Inwieweit wurden die Weiterbildungsmaßnahmen durchgeführt?' soll zu jeder Weiterbildungsmaßnahme angegeben werden, inwieweit die Weiterbildungsmaßnahme erfolgreich durchgeführt, nicht erfolgreich durchgeführt oder gar nicht durchgeführt wurde. Bei nicht erfolgreicher Durchführung der vereinbarten Weiterbildungsmaßnahmen sollen die Gründe dafür genannt werden.")));

        return doc;
    }
}
