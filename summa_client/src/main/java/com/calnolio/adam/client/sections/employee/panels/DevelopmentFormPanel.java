/*
 * Builds the development section of the evaluation form on AgreementEvaluationPanel. It supplies a
 * caption, the key "development", no extra explanation and a bulleted list of three guiding
 * questions. The constructor first runs initGUI and then initAgreementEditor with the same model
 * and context.
 */
package com.calnolio.adam.client.sections.employee.panels;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.panelwidgets.PanelModel;

import ln.base_data.i18n.UIText;

public class DevelopmentFormPanel extends AgreementEvaluationPanel {

    public DevelopmentFormPanel(PanelModel model, DetailPanelContext context) {
        super(
                model,
                context,
                UIText.DE("Entwicklung"),
                "development",
                UIText.NIL,
                createDevelopmentDocument()
        );
        initGUI();
        // Sets up the agreement editor with the model and context given to this panel. It runs
        // only after initGUI has returned.
        initAgreementEditor(model, context);
    }

    /**
     * Static because it is built inside the super(...) call, before the instance exists. The third
     * bullet is joined from two string literals into one question.
     */
    private static MediaDocument createDevelopmentDocument() {
        MediaDocument doc = new MediaDocument();
        ListBlock list = new ListBlock(false);
        list.addBullet(new ListBulletBlock(UIText.DE("Welche Änderungen in Position und Stelle würdest Du gerne erreichen?")));
        list.addBullet(new ListBulletBlock(UIText.DE("Welche neuen Aufgaben und Tätigkeiten möchtest Du übernehmen?")));
        list.addBullet(new ListBulletBlock(UIText.DE("Welche allgemeinen herausfordernden aber dennoch realistischen " +
                "Ziele und Vorsätze setzt Du Dir? Bitte nenne mindestens zwei, besser fünf Ziele.")));
        doc.addBlock(list);
        return doc;
    }
}
