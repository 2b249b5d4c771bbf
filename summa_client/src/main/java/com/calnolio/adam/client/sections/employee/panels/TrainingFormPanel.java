/*
 * Training-measures section that reuses AgreementEvaluationPanel. It passes the model, the
 * context, its title, the string "training", UIText.NIL and a static guidance document to the
 * superclass. It then calls initGUI and initAgreementEditor in that order, after the superclass
 * constructor has run.
 */
package com.calnolio.adam.client.sections.employee.panels;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.panelwidgets.PanelModel;

import ln.base_data.i18n.UIText;

public class TrainingFormPanel extends AgreementEvaluationPanel {

    public TrainingFormPanel(final PanelModel m, final DetailPanelContext c) {
        // createTrainingDocument is static so that it can be evaluated as a superclass constructor
        // argument.
        super(m, c, UIText.DE("Weiterbildungsmaßnahmen"), "training", UIText.NIL, createTrainingDocument());
        initGUI();
        initAgreementEditor(m, c);
    }

    /**
     * Builds a document holding a single list block with four bullet prompts.
     */
    private static MediaDocument createTrainingDocument() {
        final MediaDocument document = new MediaDocument();
        final ListBlock ul = new ListBlock(false);
        ul.addBullet(new ListBulletBlock(UIText.DE("Welche zusätzlichen Weiterbildungen möchtest Du in Anspruch nehmen?")));
        ul.addBullet(new ListBulletBlock(UIText.DE("Nordwerk unterstützt ausdrücklich lernbereite, neugierige Mitarbeiter und stellt dafür auch gerne zusätzliche Zeit und Budget bereit.")));
        ul.addBullet(new ListBulletBlock(UIText.DE("Individuelle Weiterbildungsmaßnahmen sollen im Kontext der aktuellen Stelle und Position stehen, dürfen dabei aber auch gerne \"den Horizont\" erweitern und \"umliegende Ortschaften\" zum Thema haben.")));
        ul.addBullet(new ListBulletBlock(UIText.DE("Es obliegt Dir interessante und sinnvolle individuelle Weiterbildungsmaßnahmen vorzuschlagen.")));
        document.addBlock(ul);
        return document;
    }
}
