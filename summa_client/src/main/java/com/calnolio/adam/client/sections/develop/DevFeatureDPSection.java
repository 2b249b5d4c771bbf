/*
 * Builds and runs the detail panel section for a feature: a general panel with the feature's
 * fields and an overview table, above a tab area that holds a description tab and an orders tab.
 * initDPSection first builds the layout, which also creates the category field, and then binds
 * each widget to its model key. activate and deactivate pair the activation of the tabs, the
 * category field and the owner field with adding or removing one shared listener on three model
 * properties. That listener recomputes the customer request area and whether the orders tab is
 * shown.
 */
package com.calnolio.adam.client.sections.develop;

import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelPercentageNumberField;
import com.calnolio.lisa.panelwidgets.PanelStringArea;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.user.UserSelectionField;
import com.calnolio.sarah.client.user.UserSelectionFieldConfig;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.summa.client.widgets.SimpleCategorySelectionField;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public class DevFeatureDPSection extends NonScrollingDPSection {
    
    // the components that are distributed over different parts of the layout
    private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);
    /**
     * Shown only while "devFeatureOrderList" is non-empty; see updateCustomerRequestState.
     */
    private final DevOrdersDPSectionTab ordersTab = new DevOrdersDPSectionTab();
    private final DPSectionTabManager tabManager;
    private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
    private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
    private final PanelLabel sdTeamLabel = new PanelLabel();
    /**
     * Accepts values from 0.0 to 1.0, and its caption in the layout presents it as a percentage.
     */
    private final PanelPercentageNumberField relevanceField = new PanelPercentageNumberField(0.0d, 1.0d);

    private final PanelCheckBox customerRequestCheckBox = new PanelCheckBox(Text.NIL);
    private final PanelStringArea customerRequestArea = new PanelStringArea();
    private final PanelLabel stateLabel = new PanelLabel();

    private final PanelLabel releaseLabel = new PanelLabel();
    /**
     * Not final because buildLayout creates it, so it is null until initDPSection has run.
     */
    private SimpleCategorySelectionField categoryField;
    private final UserSelectionField ownerField = new UserSelectionField();

    /**
     * Bound to "devFeatureOverview" and placed in column 4 of the general panel, beside the other
     * fields.
     */
    private final SimpleTableReportViewer overviewViewer = new SimpleTableReportViewer();

    public DevFeatureDPSection() {
        // The description tab uses the "descriptionMediaDocument" and "name" keys; the orders tab
        // is the only further tab.
        tabManager = new DPSectionTabManager(
                new DescriptionDPSectionTab("descriptionMediaDocument", "name"),
                new DPSectionTab[] { ordersTab } );
    }

    @Override
    public void initDPSection() {
        // Must come before the bindings below, because it creates categoryField, which they use.
        buildLayout();

        releaseLabel.setModelAndKey(model, "devFeatureRelease");
        categoryField.setModelAndKey(model, "devFeatureCategory");
        typeLabel.setModelAndKey(model, "key_type", "oid");
        nameField.setModelAndKey(model, "name");
        sdTeamLabel.setModelAndKey(model, "devFeatureSDTeam");
        relevanceField.setModelAndKey(model, "devFeatureRelevance");

        customerRequestCheckBox.setModelAndKey(model,"devFeatureCustomerRequest");
        customerRequestArea.setModelAndKey(model,"devFeatureCustomerRequestDescritpion");
        overviewViewer.setModelAndKey(model,"devFeatureOverview");
        stateLabel.setModelAndKey(model,"devFeatureState");
        initOwnerField();
        // The tab UI was built by tabManager.initUI in buildLayout; this connects the tabs to the
        // section.
        tabManager.initDPSection(this);
    }

    @Override
    public void activate() {
        tabManager.activate();
        categoryField.activate();
        ownerField.activate();
        // Refreshes once on activation, because the listeners registered next only report later
        // changes.
        updateCustomerRequestState();
        // All three registrations use the same listener instance, which deactivate removes again.
        model.getPropertyChangeFacade().addPropertyChangeListener("devFeatureCustomerRequest", refreshListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("devFeaturePrototypeList", refreshListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("devFeatureOrderList", refreshListener);
    }

    @Override
    public void deactivate() {
        tabManager.deactivate();
        categoryField.deactivate();
        ownerField.deactivate();
        model.getPropertyChangeFacade().removePropertyChangeListener("devFeatureCustomerRequest", refreshListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("devFeaturePrototypeList", refreshListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("devFeatureOrderList", refreshListener);
    }

    @Override
    public void setUsableComponents(boolean usable) {
        // Only these two containers are switched; every editable widget of this section sits in
        // the general panel or in a tab.
        generalPanel.setUsable(usable);
        tabManager.setUsable(usable);
    }

    @Override
    public Class getDPSectionModelClass() {
        return DefaultDPSectionModel.class;
    }

    @Override
    @NotNull
    public Data getTitle(){
        return UIText.DE("Feature");
    }

    public DetailPanelTitleComponent[] getTitleComponents() {

        // The supplier reads model each time it is called, so the title component gets whatever
        // model the section holds then.
        DetailPanelTitleComponent titleComponent = new TaskableDetailPanelTitleComponent(context, () -> model);
        DetailPanelTitleComponent eventTitle = new ChangeEventDetailPanelTitleComponent(context);
        return new DetailPanelTitleComponent[]{titleComponent, eventTitle};

    }

    private void buildLayout() {
        tabManager.initUI();

        typeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        sdTeamLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        stateLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        releaseLabel.setFont(LookAndFeel.FONT_STANDARD);
        // Created here and not in a field initializer; with null allowed, a feature may have no
        // category.
        categoryField = SimpleCategorySelectionField.createForDPSection(SimpleCategories.PROJECT,context,false);
        categoryField.setNullAllowed(true);

        //Caption
        LNLabel typeCaption = LNLabel.createCaption(UIText.DE("Typ:"));
        LNLabel nameCpation = LNLabel.createCaption(UIText.DE("Name:"));
        LNLabel sdTeamCaption = LNLabel.createCaption(UIText.DE("SD-Team:"));
        // The type and name captions take the SD-Team caption's minimum size, so the captions in
        // the general panel and in the nested info panel get the same minimum width.
        typeCaption.setMinimumSize(sdTeamCaption.getMinimumSize());
        nameCpation.setMinimumSize(sdTeamCaption.getMinimumSize());
        sdTeamCaption.setMinimumSize(sdTeamCaption.getMinimumSize());
        // Customer request panel
        InnerFormPanel customerRequestPanel = new InnerFormPanel();
        FormLayout customerRequestLayout = FormLayout.createEmbeddedDefault(customerRequestPanel);
        // The check box sits top-left, and the description area beside it takes the remaining
        // width through the fill on column 1.
        customerRequestLayout.add(0, 0, customerRequestCheckBox, FormPanel.NORTHWEST);
        customerRequestLayout.add(1, 0, customerRequestArea, FormPanel.HORIZONTAL_FILL);
        customerRequestLayout.addColumnToFillIfSpaceAvailable(1);
        customerRequestLayout.setHideMode(FormLayout.HideMode.REMOVE_NOTHING);
        // Info panel
        InnerFormPanel infoPanel = new InnerFormPanel();
        FormLayout infoLayout = FormLayout.createEmbeddedDefault(infoPanel);
        infoLayout.add(0, 0, sdTeamCaption);
        infoLayout.add(1, 0, sdTeamLabel);
        infoLayout.add(0, 1, LNLabel.createCaption(UIText.DE("Status:")));
        infoLayout.add(1, 1, stateLabel);
        infoLayout.add(0, 2, LNLabel.createCaption(UIText.DE("Kategorie:")));
        infoLayout.add(1, 2, categoryField, FormPanel.HORIZONTAL_FILL);
        infoLayout.add(2, 2, LNLabel.createCaption(UIText.DE("Relevanz Vertrieb in % :")));
        infoLayout.add(3, 2, relevanceField);
        infoLayout.add(0, 3, LNLabel.createCaption(UIText.DE("Owner:")), FormPanel.LABEL_WEST);
        infoLayout.add(1, 3, ownerField, FormPanel.NORTH_FILL);
        infoLayout.add(2, 3, LNLabel.createCaption(UIText.DE("Kundenwunsch:")), FormPanel.LABEL_WEST);
        infoLayout.add(3, 3, 1, 2, customerRequestPanel, FormPanel.NORTH_FILL);
        infoLayout.add(0, 4, LNLabel.createCaption(UIText.DE("Releases:")), FormPanel.LABEL_WEST);
        infoLayout.add(1, 4, 3, 1, releaseLabel, FormPanel.NORTH_FILL);
        // Column 3 takes spare width, while column 1, holding the category and owner fields, may
        // be crunched to 20 when space is short.
        infoLayout.addColumnToFillIfSpaceAvailable(3);
        infoLayout.setColumnToCrunchIfNecessary(1, 20);



        // General panel
        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        generalPanel.add(0, 0, typeCaption, FormPanel.LABEL_WEST);
        generalPanel.add(1, 0, 4, 1, typeLabel, FormPanel.HORIZONTAL_FILL);
        generalPanel.add(0, 1, nameCpation, FormPanel.LABEL_WEST);
        generalPanel.add(1, 1, 3, 1, nameField, FormPanel.HORIZONTAL_FILL);
        generalPanel.add(4,1,1,6,overviewViewer,FormPanel.NORTH_FILL);
        generalPanel.add(0, 2, 4, 3, infoPanel, FormPanel.NORTH_FILL);
        generalPanel.enableToggling("DevFeatureNode_commonPanel");
        generalPanel.addColToFillIfSpaceAvailable(2);
        generalPanel.setColToCrunchIfNecessary(1, 50);
        generalPanel.setColToCrunchIfNecessary(2, 50);
        generalPanel.setColToCrunchIfNecessary(4, 50);
        

        // The general panel fills in both directions, and the tab area is placed below it.
        VerticalFormFlowLayout flowLayout = VerticalFormFlowLayout.createForDetailPanel(this);
        flowLayout.addRow(generalPanel, VerticalFormFlowLayout.BOTH_FILL);
        flowLayout.addRow(tabManager.getUIComponent());
    }

    private void initOwnerField() {
        // Bound to "owner", and the configuration also allows an empty owner.
        ownerField.initSelectionField(UserSelectionFieldConfig.USER_OR_NULL, model, "owner");

        LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat().setCellEditor(ownerField);    }

    /**
     * Expects "devFeatureCustomerRequest" to be a non-null Boolean and "devFeatureOrderList" a
     * non-null list; otherwise the unboxing or isEmpty throws. A false flag hides the area and
     * clears its text. Example: flag true and an empty order list show the description from
     * "devFeatureCustomerRequestDescritpion" and hide the orders tab.
     */
    private void updateCustomerRequestState() {
        boolean customerRequest = (Boolean) model.get("devFeatureCustomerRequest");
        customerRequestArea.setVisible(customerRequest);
        customerRequestArea.setText(customerRequest ? (String) model.get("devFeatureCustomerRequestDescritpion") : null);
        ordersTab.setShow(!((List<?>) model.get("devFeatureOrderList")).isEmpty());
    }

    /**
     * One instance for all three registrations in activate, so every change, including one to
     * "devFeaturePrototypeList", reruns the whole refresh.
     */
    private PropertyChangeListener refreshListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            updateCustomerRequestState();
        }
    };
}
