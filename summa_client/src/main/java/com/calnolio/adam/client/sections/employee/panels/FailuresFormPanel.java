/*
 * Builds the failures section of the employee evaluation form. It hands EmployeeEvaluationPanel a
 * caption, the key "failures", no extra explanation and a bulleted document of four guiding
 * questions, then calls initGUI.
 */
package com.calnolio.adam.client.sections.employee.panels;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.panelwidgets.PanelModel;

import ln.base_data.i18n.UIText;

public class FailuresFormPanel extends EmployeeEvaluationPanel {

    public FailuresFormPanel(PanelModel model, DetailPanelContext context) {
        super(
                model,
                context,
                UIText.DE("Fehlschläge"),
                "failures",
                UIText.NIL,
                createFailuresDocument()
        );
        // Called after super(...) so that the superclass has already stored the values passed to
        // it.
        initGUI();
    }

    /**
     * Static because it is evaluated in the super(...) argument list, before this instance exists.
     * A new document is built on each call.
     */
    private static MediaDocument createFailuresDocument() {
        MediaDocument doc = new MediaDocument();
        ListBlock list = new ListBlock(false);
        list.addBullet(new ListBulletBlock(UIText.DE("Welche Fehler hast Du gemacht?")));
        list.addBullet(new ListBulletBlock(UIText.DE("Was lief richtig schlecht?")));
        list.addBullet(new ListBulletBlock(UIText.DE("Was hat Dich demotiviert?")));
        list.addBullet(new ListBulletBlock(UIText.DE("Was ist Dir peinlich?")));
        doc.addBlock(list);
        return doc;
    }
}
