/*
 * Shows and validates the list of apps that run during the data import. The list editor is backed
 * by the section model's blueprintContainers property and is restricted to accounting-area import
 * wizard apps, and its entries navigate to their objects through a hyperlink handler. A help
 * action opens the program help for the single selected app. validateProperties fails when the
 * list is empty.
 */
package com.calnolio.summa.parser.apps;

import com.calnolio.common.ide.apps.AppDeploymentClass;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.util.ValidationException;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorSelection;
import com.calnolio.lisa.widgets.listeditor.ListEditorUserAction;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.sarah.shared.container.BlueprintContainer;
import com.calnolio.summa.client.program.ShowIDEProgramHelpUtil;
import com.calnolio.summa.client.widgets.BlueprintListEditorModel;

import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

public class LNProgramNodePanel extends InnerFormPanel {

    private final ListEditor programListEditor = new ListEditor();

    private final DPSectionModel sectionModel;

    public LNProgramNodePanel(DPSectionModel sectionModel) {
        this.sectionModel = sectionModel;

        programListEditor.setModel(new BlueprintListEditorModel(sectionModel, "blueprintContainers", AppDeploymentClass.ACCOUNTING_AREA_IMPORT_WIZARD));
        programListEditor.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(sectionModel.getContext()));
        // Help action with a help icon and no text; it never changes the list and is always
        // visible, but it is usable only when a single cell on a non-empty row is selected.
        programListEditor.addListEditorUserAction(new ListEditorUserAction(programListEditor, Text.NIL, Symbol.HELP_16, null) {
            @Override
            protected void execute(ListEditorSelection selection) {
                // The selected row index is resolved against "blueprintContainers", so that list
                // must match the editor's rows.
                IdentifiableView node = ((BlueprintContainer) ((List) sectionModel.get("blueprintContainers")).get(selection.getFirstSelectedRow())).getBlueprint();
                ShowIDEProgramHelpUtil.showHelpForIDEProgram(sectionModel.getContext(), node);
            }

            @Override
            protected boolean isUsable(ListEditorSelection selection) {
                return !selection.isEmptyRowSelected() && selection.isSingleCellSelected();
            }

            @Override
            protected boolean isVisible(boolean b) {
                return true;
            }

            @Override
            protected boolean changesList() {
                return false;
            }
        });

        buildLayout();
    }

    public void validateProperties() throws ValidationException {
        // The property must hold a non-null list; an empty one rejects the configuration with a
        // message that asks for at least one app.
        List<AppContainer> programList = (List<AppContainer>) sectionModel.get("blueprintContainers");
        if (programList.isEmpty()) {
            throw new ValidationException(UIText.DE("Bitte geben Sie mindestens eine App an!"));
        }
    }

    private void buildLayout() {
        // Places a headline above the list editor, both in column 0.
        FormLayout layout = FormLayout.createEmbeddedDefault(this);
        layout.add(0, 0, LNLabel.createInnerHeadline(UIText.DE("Die folgenden Apps werden im Rahmen des Datenimports ausgeführt:")));
        layout.add(0, 1, programListEditor);
    }
}
