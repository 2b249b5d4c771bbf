/*
 * Detail panel for a single form entry. A general panel shows the entry's type and name, bound to
 * the model. Below it, a tab manager holds a description tab over "mediaDocument" and a usages
 * tab. initDPSection binds the fields, initialises the tab manager and then builds the layout.
 * activate and deactivate are forwarded to the tab manager, and setUsableComponents reaches both
 * the general panel and the tabs. The section works on the plain DefaultDPSectionModel.
 */
package com.calnolio.adam.client.sections.employee;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.misc.UsagesTab;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Detail panel section for an employee form entry, derived from {@link NonScrollingDPSection}.
 * The section shows the type and name of the element, a description tab and a usages tab.
 */
public class EmployeeFormEntryDPSection extends NonScrollingDPSection {

    private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);

    /**
     * The description tab is the main tab and reads the "mediaDocument" key; the usages tab is
     * passed as an additional tab.
     */
    private final DPSectionTabManager tabManager = new DPSectionTabManager(new DescriptionDPSectionTab("mediaDocument", "name"),
            new DPSectionTab[] { new UsagesTab() });

    private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();

    private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);

    @Override
    public void initDPSection() {
        nameField.setModelAndKey(model, "name");
        // The type label is bound to two keys, "key_type" and "oid", while the name field uses
        // "name".
        typeLabel.setModelAndKey(model, "key_type", "oid");

        // Must precede buildLayout, which calls the tab manager's initUI and getUIComponent.
        tabManager.initDPSection(this);

        buildLayout();
    }

    @Override
    public void setUsableComponents(boolean usable) {
        generalPanel.setUsable(usable);
        tabManager.setUsable(usable);
    }

    @Override
    public Class getDPSectionModelClass() {
        return DefaultDPSectionModel.class;
    }

    @Override
    public void activate() {
        tabManager.activate();
    }

    @Override
    public void deactivate() {
        tabManager.deactivate();
    }

    /**
     * The task and change event DetailPanelTitleComponents are added to this section.
     */
    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {

        return new DetailPanelTitleComponent[] {
                new TaskableDetailPanelTitleComponent(context, () -> model),
                new ChangeEventDetailPanelTitleComponent(context)};
    }

    /**
     * Returns the name of this entry as DetailPanel title
     */
    @Override
    public @NotNull Data getTitle() {
        // getTitle never returns null. Data is returned as is, any other object goes through
        // toString (for example "Foo" becomes Text.valueOf("Foo")), and null becomes Text.NIL.
        Object name = model.get("name");
        if (name instanceof Data) {
            return (Data) name;
        } else {
            return name == null ? Text.NIL : Text.valueOf(name.toString());
        }
    }

    private void buildLayout() {
        tabManager.initUI();

        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        generalPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
        generalPanel.add(1, 0, typeLabel, FormPanel.HORIZONTAL_FILL);
        generalPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormPanel.LABEL_WEST);
        generalPanel.add(1, 1, nameField, FormPanel.HORIZONTAL_FILL);
        // Lets column 1, which holds the type label and name field, take any spare width.
        generalPanel.addColToFillIfSpaceAvailable(1);

        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

        // The general panel forms the first row and the tab area the second.
        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(generalPanel);
        layout.addRow(tabManager.getUIComponent());
    }
}
