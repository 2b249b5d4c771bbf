/*
 * Dashboard detail section for a script program that adds an "Allgemein" form showing the
 * element's type and name. initDPSection fills that form and only then hands over to the
 * superclass. addAdditionalComponents places the same form instance as a row of the vertical
 * layout. unwrapRunnable supplies the program's configuration theater as the runnable for the
 * section.
 */
package com.calnolio.summa.client.program;

import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.common.ide.nodes.mainclasses.GUIRunnable;
import com.calnolio.common.ide.nodes.mainclasses.IDERunnable;
import com.calnolio.common.ide.nodes.mainclasses.ScriptMainClass;
import com.calnolio.common.ide.nodes.ui.elements.IDETheaterNode;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.field.datafield.renderinghints.lookandfeel.LookAndFeelRenderingHint;
import com.calnolio.lisa.widgets.field.datafield.renderinghints.lookandfeel.UITextLookAndFeel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;

import ln.base_data.i18n.UIText;

import calnolio.api.dashboard.data.DashboardDataKey;

import org.jetbrains.annotations.Nullable;

public class ETLProgramDPSection extends AbstractProgramDashboardDPSection {

    /**
     * Created once per section and added to the layout by addAdditionalComponents, so it only
     * holds its type and name rows once initDPSection has run.
     */
    private final FormPanel formPanel = new FormPanel(UIText.DE("Allgemein"), true, null);

    public ETLProgramDPSection() {
        super(true, DashboardTab.DEFAULT_APP_STATE_FUNCTION);
    }

    @Override
    public void initDPSection() {
        // create default type identification field within the generic panel
        final PanelTypeLabel panelTypeLabel = PanelTypeLabel.createForElementConfiguration();
        // The type label reads "key_type" from the inherited model, with "oid" passed as the
        // second key.
        panelTypeLabel.setModelAndKey(model, "key_type", "oid");

        formPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormAlignment.LABEL_WEST);
        formPanel.add(1, 0, panelTypeLabel, FormAlignment.HORIZONTAL_FILL);

        // create type identification name field within general panel
        final PanelDataField nameField = new PanelDataField(context, UIText.TYPE);
        // Bound to the section's own model rather than the inherited model used by the type row,
        // and shown as non-editable text.
        nameField.setModelAndKey(getDPSectionModel(), "name");
        nameField.setUsable(false);
        nameField.addRenderingHint(new LookAndFeelRenderingHint(UITextLookAndFeel.TEXT_VIEW));

        formPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
        formPanel.add(1, 1, nameField, FormAlignment.HORIZONTAL_FILL);
        formPanel.addColToFillIfSpaceAvailable(1);

        // The form is made unusable only after both rows are added, and the superclass is
        // initialised last so the form is complete by then.
        formPanel.enableToggling("ImportWarehouseScriptGeneralPanel");
        formPanel.setUsable(false);
        super.initDPSection();
    }

    @Nullable
    @Override
    protected IDERunnable unwrapRunnable(IDEProgram program) {
        // The cast requires the main class to be a ScriptMainClass and throws ClassCastException
        // for any other type. Resolution matches ProgramUtil.unwrapTheaterRunnable with
        // CONFIGURATION_THEATER_EXTRACTOR: a null key or an unresolved node gives null.
        final ScriptMainClass mainClass = (ScriptMainClass) program.findMainClass();
        final DashboardDataKey configurationTheaterKey = mainClass.getConfigurationTheaterNodeKey();

        final IDETheaterNode node = configurationTheaterKey == null ? null :
                (IDETheaterNode) program.getProjectNode().getNodeResolver()
                        .findNode(program.getProjectNode(), configurationTheaterKey);

        return node == null ? null : new GUIRunnable(program.getProjectNode(), node);
    }

    @Override
    protected void addAdditionalComponents(VerticalFormFlowLayout verticalLayout) {
        verticalLayout.addRow(formPanel);
    }
}
