/*
 * Builds the achievements section of the employee evaluation form. It passes a caption, the key
 * "achievements", no extra explanation and a bulleted document of four guiding questions to
 * EmployeeEvaluationPanel, then calls initGUI.
 */
package com.calnolio.adam.client.sections.employee.panels;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.panelwidgets.PanelModel;

import ln.base_data.i18n.UIText;

public class AchievementsFormPanel extends EmployeeEvaluationPanel {

    public AchievementsFormPanel(PanelModel model, DetailPanelContext context) {
        super(
                model,
                context,
                UIText.DE("Erfolge"),
                "achievements",
                UIText.NIL,
                createAchievementsDocument()
        );
        // Runs after the superclass constructor has stored model, context, key and document.
        initGUI();
    }

    /**
     * Static because it is evaluated as an argument to super(...), where no instance method may be
     * called yet. Each call returns a new document.
     */
    private static MediaDocument createAchievementsDocument() {
        MediaDocument doc = new MediaDocument();
        ListBlock list = new ListBlock(false);
        list.addBullet(new ListBulletBlock(UIText.DE("Welche Erfolge hast Du zu verbuchen?")));
        list.addBullet(new ListBulletBlock(UIText.DE("Was lief richtig gut?")));
        list.addBullet(new ListBulletBlock(UIText.DE("Was hat Dich motiviert?")));
        list.addBullet(new ListBulletBlock(UIText.DE("Worauf bist Du stolz?")));
        doc.addBlock(list);
        return doc;
    }
}
