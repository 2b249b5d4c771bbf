/*
 * Edits a help project node's general properties: its type, name and help file name, a flag for
 * generating third-party licences, and two topic choices and a release ID that are shown only
 * while that flag is set. initDPSection binds each widget to a key of the section model and builds
 * the tab manager with an action tab and HTML and PDF template tabs. It calls buildLayout last,
 * because the layout adds the tab manager's component. Both topic lists come from the current
 * explorer node: the third-party list shows its children, and the summary list shows the children
 * of the chosen third-party topic. activate reloads the lists and then listens to the shared
 * category data model so later changes reload them again, and deactivate stops listening.
 */
package com.calnolio.adam.client.sections.help;

import com.calnolio.adam.shared.communication.datamodel.SimpleCategoryDataModelGenerator;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.ListMapDataModel;

import java.awt.event.ItemEvent;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;

/**
 * Detailed representation of a help project node. Offers editor features for general properties.
 */
public final class HelpProjectNodeDPSection extends NonScrollingDPSection {

    private final FormPanel formPanel = new FormPanel(UIText.DE("Allgemein"), true);
    private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
    private final PanelDataField nameField = new PanelDataField(context, NameAndAttributes.TYPE);
    private final PanelStringField helpFileNameField = new PanelStringField();
    private final PanelCheckBox generateLicencesCheckBox = new PanelCheckBox();

    private DPSectionTabManager tabManager;

    /**
     * Fetched once from DataModelAccess by its generator class and used only as the target for
     * adding and removing the listener; the cast requires the access to return a ListMapDataModel.
     */
    private final ListMapDataModel categoryDataModel = (ListMapDataModel) DataModelAccess
        .get(SimpleCategoryDataModelGenerator.class);

    private final PanelComboBoxModel thirdPartyTopicModel = new PanelComboBoxModel();
    private final PanelComboBoxModel summaryTopicModel = new PanelComboBoxModel();

    private PanelStringField licencesVersionField = new PanelStringField();

    private ListSelectionField thirdPartyTopicSelection;
    private ListSelectionField summaryTopicSelection;
    private LNLabel thirdPartyCaption = LNLabel.createCaption(UIText.DE("Hilfebereich für Drittanbieterlizenzen:"));
    private LNLabel summaryCaption = LNLabel.createCaption(UIText.DE("Hilfekapitel für die Zusammenfassung:"));
    private LNLabel releaseIdCaption = LNLabel.createCaption(UIText.DE("Release-ID für Drittanbieterlizenzen:"));

    /**
     * Kept in a field so that deactivate removes the same instance that activate registered.
     */
    private final DataModelListener dataModelListener = event -> refreshTopicLists();

    @Override
    public void initDPSection() {
        // The value stored under "thirdPartyLicencesTopic" is later cast to TreeDataNode by
        // loadTopicLists, so this key must hold a tree node or null.
        thirdPartyTopicModel.setModelAndKey(model, "thirdPartyLicencesTopic");
        summaryTopicModel.setModelAndKey(model, "thirdPartyLicencesSummaryTopic");
        typeLabel.setModelAndKey(model, "key_type", "oid");
        nameField.setModelAndKey(model, "name");
        helpFileNameField.setModelAndKey(model, "helpFileName");
        licencesVersionField.setModelAndKey(model, "thirdPartyLicencesVersion");
        generateLicencesCheckBox.setModelAndKey(model, "generateThirdPartyLicences");

        // The first argument is the action tab and the array holds the template tabs. initUI runs
        // before initDPSection hands this section to the tabs.
        tabManager = new DPSectionTabManager(new HelpProjectNodeActionDPSectionTab(),
            new DPSectionTab[] { new HelpProjectNodeHTMLTemplateDPSectionTab(),
            new HelpProjectNodePDFTemplateDPSectionTab() });
        tabManager.initUI();
        tabManager.initDPSection(this);

        buildLayout();
    }

    @Override
    public void setUsableComponents(boolean usable) {
        // Every editable field sits inside formPanel, so these two calls cover the whole section.
        formPanel.setUsable(usable);
        tabManager.setUsable(usable);
    }

    public Class getDPSectionModelClass() {
        return HelpProjectNodeDPSectionModel.class;
    }

    @Override
    public Data getTitle() {
        return UIText.DE("Allgemein");
    }

    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[] {
        new TaskableDetailPanelTitleComponent(context, () -> model),
        new ChangeEventDetailPanelTitleComponent(context) };
    }

    @Override
    public void activate() {
        // The lists are reloaded before the combo models are activated, so they start from the
        // current explorer node's children.
        refreshTopicLists();

        thirdPartyTopicModel.activate();
        summaryTopicModel.activate();
        tabManager.activate();

        // after it has been activated we add the data model listener.
        DataModelAccess.addDataModelListener(categoryDataModel, dataModelListener);
    }

    @Override
    public void deactivate() {
        thirdPartyTopicModel.deactivate();
        summaryTopicModel.deactivate();
        tabManager.deactivate();

        // This mirrors the registration in activate, so changes to the category data model no
        // longer reload the lists while the section is inactive.
        DataModelAccess.removeDataModelListener(categoryDataModel, dataModelListener);
    }

    private void buildLayout() {
        // The combo models are filled before the selection fields are created on them.
        loadTopicLists();

        thirdPartyTopicSelection = new ListSelectionField(thirdPartyTopicModel);
        summaryTopicSelection = new ListSelectionField(summaryTopicModel);

        // Only selections of tree nodes count. The chosen topic is looked up among the explorer
        // node's children and its children become the summary choices. For example, if the second
        // child is picked, indexOf gives 1 and getChild(1) supplies the summary list.
        thirdPartyTopicSelection.addItemListener(event -> {
            if (event.getStateChange() != ItemEvent.SELECTED
                || !(event.getItem() instanceof TreeDataNode)) {
                return;
            }
            TreeDataNode currentExplorerNode = (TreeDataNode) this.model.getContext().getCurrentExplorerNode();
            TreeDataNode currentNode = findChildNode(currentExplorerNode, (TreeDataNode) event.getItem());
            summaryTopicModel.setItemList(currentNode.getChildren());
        });

        formPanel.enableToggling("helpProjectNodeDPSection");
        formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

        // row for type label
        formPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")));
        // The arguments are column, row, column span, row span, component and fill; the name field
        // spans three columns, while the type label and file name span two.
        formPanel.add(1, 0, 2, 1, typeLabel, FormPanel.HORIZONTAL_FILL);

        // row for name
        formPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormPanel.LABEL_WEST);
        formPanel.add(1, 1, 3, 1, nameField, FormPanel.HORIZONTAL_FILL);

        // row for file name
        formPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Dateiname (ohne .jar):")), FormPanel.LABEL_WEST);
        formPanel.add(1, 2, 2, 1, helpFileNameField, FormPanel.HORIZONTAL_FILL);

        // row for generating third party licenses
        formPanel.add(0, 3, LNLabel.createCaption(UIText.DE("Drittanbieterlizenzen automatisch generieren:")),
            FormPanel.LABEL_WEST);
        formPanel.add(1, 3, generateLicencesCheckBox);

        // row for third party licence topic
        formPanel.add(0, 4, thirdPartyCaption, FormPanel.LABEL_WEST);
        formPanel.add(1, 4, thirdPartyTopicSelection);

        // row for third party summary topic
        formPanel.add(0, 5, summaryCaption, FormPanel.LABEL_WEST);
        formPanel.add(1, 5, summaryTopicSelection);

        // row for third party release id
        formPanel.add(0, 6, releaseIdCaption, FormPanel.LABEL_WEST);
        formPanel.add(1, 6, licencesVersionField);

        // Column 1, which holds the editors, takes any extra width and is the column that shrinks
        // first when space is short.
        formPanel.addColToFillIfSpaceAvailable(1);
        formPanel.setColToCrunchIfNecessary(1, 100);

        // Initial visibility follows the stored flag. The value is unboxed, so
        // "generateThirdPartyLicences" must hold a Boolean.
        setLicenceFieldsVisible((boolean) model.get("generateThirdPartyLicences"));

        // Both checking and unchecking clear the summary list, so after a toggle it stays empty
        // until a third-party topic is selected again.
        generateLicencesCheckBox.addItemListener(event -> {
            setLicenceFieldsVisible(event.getStateChange() == ItemEvent.SELECTED);
            // reset the summary topic item list
            summaryTopicModel.setItemList(new Object[0]);
        });

        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(formPanel);
        layout.addRow(tabManager.getUIComponent());
    }

    /**
     * The three licence editors and their three captions are hidden or shown together.
     */
    private void setLicenceFieldsVisible(boolean visible) {
        thirdPartyTopicSelection.setVisible(visible);
        summaryTopicSelection.setVisible(visible);
        licencesVersionField.setVisible(visible);
        thirdPartyCaption.setVisible(visible);
        summaryCaption.setVisible(visible);
        releaseIdCaption.setVisible(visible);
    }

    /**
     * Resolves the given node to the instance held in the parent's child list by index, where
     * indexOf matches by equality.
     */
    private TreeDataNode findChildNode(TreeDataNode parentNode, TreeDataNode childNode) {
        return parentNode.getChild(parentNode.getChildren().indexOf(childNode));
    }

    private void refreshTopicLists() {
        loadTopicLists();
    }

    /**
     * The summary list is filled only when a third-party topic is already stored; otherwise it
     * keeps whatever items it had.
     */
    private void loadTopicLists() {
        TreeDataNode currentExplorerNode = (TreeDataNode) this.model.getContext().getCurrentExplorerNode();
        thirdPartyTopicModel.setItemList(currentExplorerNode.getChildren());

        if (model.get("thirdPartyLicencesTopic") != null) {
            TreeDataNode currentNode = findChildNode(currentExplorerNode,
                (TreeDataNode) model.get("thirdPartyLicencesTopic"));
            summaryTopicModel.setItemList(currentNode.getChildren());
        }
    }
}
