/*
 * Lets the user pick the script nodes that an import runs: a list editor bound to the
 * "scriptNodes" key of the section model, whose entries link to the node objects.
 * validateProperties reads the same key and rejects an empty selection.
 */
package com.calnolio.summa.parser.lnscript;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.util.ValidationException;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.summa.client.widgets.ScriptNodeListEditorModel;

import java.util.List;

import ln.base_data.i18n.UIText;

/**
 * Panel for selecting the script nodes used by this import process.
 */
public class LNScriptNodePanel extends InnerFormPanel {

    private final ListEditor scriptNodeList = new ListEditor();
    private final DPSectionModel sectionModel;

    public LNScriptNodePanel(DPSectionModel sectionModel) {
        this.sectionModel = sectionModel;

        // The model key must match the one read in validateProperties, or validation checks a
        // different value than the editor edits.
        scriptNodeList.setModel(new ScriptNodeListEditorModel(sectionModel, "scriptNodes"));
        // Entries are hyperlinks that navigate to the node objects through the section's context.
        scriptNodeList.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(sectionModel.getContext()));

        buildLayout();
    }

    public void validateProperties() throws ValidationException {
        //At least one script node is mandatory -> error if selection missing
        List<?> scriptNodes = (List<?>) sectionModel.get("scriptNodes");
        if (scriptNodes.isEmpty()) {
            throw new ValidationException(UIText.DE("Bitte geben Sie mindestens ein Skript an!"));
        }
    }

    private void buildLayout() {
        FormLayout layout = FormLayout.createEmbeddedDefault(this);

        // Rows are numbered consecutively: the headline goes in row 0 and the list editor below it
        // in row 1.
        int row = 0;
        layout.add(0, row++, LNLabel.createInnerHeadline(UIText.DE("Die folgenden Skripte werden im Rahmen des Datenimports ausgeführt:")));
        layout.add(0, row++, scriptNodeList);
    }

}
