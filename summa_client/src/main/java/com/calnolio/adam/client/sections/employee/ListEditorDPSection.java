/*
 * Base class for detail-panel sections that show an element's type and name above a tab area. The
 * first tab is a list-editor tab that a subclass supplies, and any further tabs the subclass
 * returns follow it. The constructor builds the widgets and the tab manager. initDPSection binds
 * the name and type widgets to the section model, hands the section to the tab manager and lays
 * out the form. Activation, deactivation and usability changes are passed on to the tab manager,
 * and the title comes from the model's name value.
 */
package com.calnolio.adam.client.sections.employee;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

abstract class ListEditorDPSection extends NonScrollingDPSection {

    private final FormPanel formPanel;

    private final DPSectionTabManager tabManager;

    private final PanelTypeLabel typeLabel;

    private final PanelDataField nameField;

    protected ListEditorDPSection(
            @NotNull Data tabTitle,
            @NotNull Data fieldLabel,
            String viewPropertyName,
            boolean generalPanel
    ) {
        this.formPanel = new FormPanel(UIText.DE("Allgemein"), true);
        this.typeLabel = PanelTypeLabel.createForElementConfiguration();
        this.nameField = new PanelDataField(context, Name.TYPE);
        // Both factory methods are called here, before the subclass constructor body or its field
        // initializers have run, so their implementations cannot rely on the subclass's own
        // instance fields. The list-editor tab comes first, followed by the additional tabs.
        this.tabManager = new DPSectionTabManager(createListEditorTab(tabTitle, viewPropertyName, fieldLabel), createAdditionalDPSectionTabs());
        // The panel type changes only when generalPanel is true; otherwise the panel keeps the
        // type it was constructed with.
        if (generalPanel) formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
    }

    protected abstract ListEditorDPSectionTab createListEditorTab(@NotNull Data paneTitle, String viewPropertyName, @NotNull Data fieldLabel);

    protected abstract DPSectionTab[] createAdditionalDPSectionTabs();

    public Class getDPSectionModelClass() {
        return DefaultDPSectionModel.class;
    }

    @Override
    public void initDPSection() {
        super.initDPSection();
        // The widgets are bound after super.initDPSection, which leaves model set for this
        // section; the type label reads both key_type and oid.
        nameField.setModelAndKey(model, "name");
        typeLabel.setModelAndKey(model, "key_type", "oid");
        tabManager.initDPSection(this);
        // The layout is built last, after the tab manager has been given this section.
        buildLayout();
    }

    @Override
    public void activate() {
        super.activate();
        tabManager.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        tabManager.deactivate();
    }

    @Override
    public void setUsableComponents(boolean usable) {
        // The general form and all tabs follow the same flag.
        formPanel.setUsable(usable);
        tabManager.setUsable(usable);
    }

    @Override
    public Data getTitle() {
        // A Data value is returned as it is, null becomes Text.NIL, and any other object is shown
        // through toString, so a String "Team A" becomes Text.valueOf("Team A").
        final Object nameObj = model.get("name");
        if (nameObj instanceof Data) {
            return (Data) nameObj;
        } else {
            return nameObj == null ? Text.NIL : Text.valueOf(nameObj.toString());
        }
    }

    private void buildLayout() {
        formPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
        formPanel.add(1, 0, typeLabel, FormPanel.HORIZONTAL_FILL);
        formPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormPanel.LABEL_WEST);
        formPanel.add(1, 1, nameField, FormPanel.HORIZONTAL_FILL);
        // Column 1 holds the type and name widgets and is marked to take up spare width; column 0
        // keeps the captions.
        formPanel.addColToFillIfSpaceAvailable(1);

        // initUI runs before getUIComponent places the tab area in the second layout row.
        tabManager.initUI();
        final VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(formPanel, VerticalFormFlowLayout.BOTH_FILL);
        layout.addRow(tabManager.getUIComponent());
    }
}
