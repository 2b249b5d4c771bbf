/*
 * Detail panel section for an Excel report node: a header panel stacked above a description panel
 * that holds an HTML editor. The header panel is bound to the section model and context once in
 * initDPSection and is then activated and deactivated together with the description media source.
 * That source reads the descriptionMediaDocument property of the model, while the section title
 * comes from the model's name value. The title bar carries a task component and a change-event
 * component.
 */
package com.calnolio.summa.client.sections.excel.reporting;

import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.tree.PanelModelSarahMediaDocumentSource;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExcelReportNodeDPSection extends NonScrollingDPSection {

    private final ExcelReportingDetailPanel headerPanel = new ExcelReportingDetailPanel();

    private final FormPanel descriptionPanel = new FormPanel(UIText.DE("Beschreibung"), true);

    private final PanelModelSarahMediaDocumentSource descriptionMediaSource = new PanelModelSarahMediaDocumentSource(
        "descriptionMediaDocument", "name");
    /**
     * The editor takes the UI context of whichever UI container is current when this section is
     * constructed.
     */
    private final EditableHTMLEditor descriptionEditor = new EditableHTMLEditor(
        UIController.getInstance().getCurrentUIContainer().getUIContext(), descriptionMediaSource, new ReadOnlyHTMLEditorConfig());

    public ExcelReportNodeDPSection() {
        buildLayout();
    }

    @Override
    public void initDPSection() {
        headerPanel.bind(model, context);
    }

    @Override
    public void activate() {
        headerPanel.activate();

        descriptionMediaSource.activate(model);
    }

    @Override
    public void deactivate() {
        headerPanel.deactivate();

        descriptionMediaSource.deactivate(model);
    }

    @Override
    @NotNull
    public Data getTitle() {
        // A Data value is returned as-is, null becomes Text.NIL, and anything else goes through
        // toString; e.g. a String "Q1" becomes Text.valueOf("Q1").
        Object nodeName = model.get("name");

        if (nodeName instanceof Data) {
            return (Data) nodeName;
        } else {
            return nodeName == null ? Text.NIL : Text.valueOf(nodeName.toString());
        }
    }

    @Override
    @Nullable
    public HelpID getHelpID() {
        // The help ID is the simple class name, "ExcelReportNodeDPSection".
        return HelpID.create(ExcelReportNodeDPSection.class.getSimpleName());
    }

    @Override
    public Class getDPSectionModelClass() {
        return ExcelReportingDPSectionModel.class;
    }

    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        // The lambda reads the model field each time it is called, so the task component sees the
        // section's current model rather than the one present at construction.
        return new DetailPanelTitleComponent[]{
            new TaskableDetailPanelTitleComponent(context, () -> model),
            new ChangeEventDetailPanelTitleComponent(context),
        };
    }

    /**
     * The header panel keeps its state; only the description panel is switched.
     */
    @Override
    public void setUsableComponents(boolean usable) {
        /* inactivate the components only for the description panel. */
        descriptionPanel.setUsable(usable);
    }

    /**
     * The editor fills the description panel in both directions; the section then stacks the
     * header panel above the description panel.
     */
    private void buildLayout() {
        FormLayout descriptionLayout = FormLayout.createDefault(descriptionPanel);
        descriptionLayout.add(0, 0, descriptionEditor, FormPanel.BOTH_FILL);
        descriptionLayout.addColumnToFillIfSpaceAvailable(0);
        descriptionLayout.addRowToFillIfSpaceAvailable(0);

        final VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(headerPanel);
        layout.addRow(descriptionPanel);
    }
}
