/*
 * Builds and drives the detail panel for an organisation folder. A toggleable general panel with
 * type, name, symbol and row format sits above a tab manager holding the child-elements report,
 * attribute and description tabs. initDPSection creates the model-bound widgets, then the tab
 * manager, then the layout; activate and deactivate pass through to the name field, tab manager
 * and type label, and activate also refreshes which fields are visible. The root folder,
 * recognised by its object id, hides symbol and format and keeps the general panel unusable. A
 * top-level persistent folder shows a non-editable panel name field in place of the editable name
 * field.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.panelwidgets.LocalizableFieldModel;
import com.calnolio.lisa.panelwidgets.LocalizableNameField;
import com.calnolio.lisa.panelwidgets.LocalizablePanelNameField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.RowFormatChooser;
import com.calnolio.lisa.widgets.SymbolChooser;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.PanelLocalizableNameDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea.ConsolidationChildElementsReportDPSectionTab;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.Nullable;

public final class OrganisationFolderDPSection extends NonScrollingDPSection implements Usable.Callback {

    /**
     * This section, being a Usable.Callback, is handed to the panel along with its caption.
     */
    private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true, this);
    private final LNLabel symbolLabel = LNLabel.createCaption(UIText.DE("Symbol:"));
    private final LNLabel formatLabel = LNLabel.createCaption(UIText.DE("Formatierung:"));
    private LocalizableNameField nameField;
    private LocalizablePanelNameField panelNameField;
    private PanelTypeLabel typeLabel;
    private SymbolChooser symbolChooser;
    private RowFormatChooser rowFormatChooser;
    private DPSectionTabManager tabManager;
    /**
     * Becomes the leading tab of the tab manager built in createTabManager.
     */
    private ConsolidationChildElementsReportDPSectionTab childElementsReportTab = new ConsolidationChildElementsReportDPSectionTab();
    private final AttributeEditpanelDPSectionTab attributeTab = AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.CONSOLIDATIONUNITS);

    @Override
    public void initDPSection() {

        typeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(getDetailPanelContext());
        // The type label is bound to the model's "key_type" and "oid" entries.
        typeLabel.setModelAndKey(model, "key_type", "oid");
        final PanelLocalizableNameDataModel panelNameDataModel = new PanelLocalizableNameDataModel(model, "name", AttributableDimensionType.CONSOLIDATIONUNITS);
        // The name field edits the model's "name" entry through a localizable data model for the
        // CONSOLIDATIONUNITS dimension.
        nameField = new LocalizableNameField((LocalizableFieldModel) panelNameDataModel, context);
        symbolChooser = new SymbolChooser((byte) 3, model, "symbol");
        rowFormatChooser = new RowFormatChooser(model, "rowFormatID");

        // The tab manager must exist before initDPSection on it and before layoutComponents, which
        // places its UI component.
        createTabManager();
        tabManager.initDPSection(this);

        // Also creates panelNameField, so updateVisibility, reached from activate, relies on this
        // having run first.
        layoutComponents();
    }

    @SuppressWarnings({"rawtypes", "TypeParameterExtendsFinalClass"})
    @Override
    public Class getDPSectionModelClass() {
        return OrganisationFolderDPSectionModel.class;
    }

    @Override
    public @Nullable HelpID getHelpID() {
        // A node without a parent gets no help id; every other node gets "GroupElements".
        return ((OrganisationElementTreeDataNode) ((OrganisationFolderDPSectionModel) getDPSectionModel()).getCurrentExplorerNode())
                    .getParent() == null ? null : HelpID.create("GroupElements");
    }

    @Override
    public void setUsableComponents(boolean usable) {
        // For the root folder the general panel stays unusable even when the section is usable.
        generalPanel.setUsable(usable && !isRootFolder());
        if (tabManager != null) {
            tabManager.setUsable(usable);
        }
        // The report tab is set unusable whatever flag is passed.
        childElementsReportTab.setUsable(false);
    }

    @Override
    public Data getTitle() {
        final Object name = model.get("name");
        // Data names are used as they are, null becomes Text.NIL, and any other object is wrapped
        // via its toString.
        return name instanceof Data ?
                (Data) name :
                name == null ? Text.NIL : Text.valueOf(name.toString());
    }

    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[]{ new ChangeEventDetailPanelTitleComponent(context) };
    }

    @Override
    public void activate() {
        nameField.activate();
        tabManager.activate();
        typeLabel.activate();
        updateVisibility();
        // Requires a non-null Boolean under "isFolderWithDisableAttributes". The expression can
        // only keep or clear the tab's show flag, never set it.
        attributeTab.setShow(attributeTab.isShow() && !((Boolean) model.get("isFolderWithDisableAttributes")));
    }

    @Override
    public void deactivate() {
        nameField.deactivate();
        tabManager.deactivate();
        typeLabel.deactivate();
    }

    @Override
    public boolean shouldSetUsable(final Usable component, final boolean usable) {
        // For the type label the callback answers the inverse of the requested flag; every other
        // component gets the flag back unchanged.
        if (component == typeLabel) {
            return !usable;
        }
        return usable;
    }

    private void updateVisibility() {

        // Symbol and format rows are hidden together with their captions, so the root folder shows
        // only type and name.
        final boolean isNotRootFolder = !isRootFolder();
        symbolLabel.setVisible(isNotRootFolder);
        formatLabel.setVisible(isNotRootFolder);
        rowFormatChooser.setVisible(isNotRootFolder);
        symbolChooser.setVisible(isNotRootFolder);
        final @Nullable Object currentExplorerNode = context.getCurrentExplorerNode();
        // False only when the current explorer node is an OrganisationElementTreeDataNode with the
        // persistent organisation folder delegate class and no parent; any other node, including
        // null, gives true.
        final boolean isNotRootAllFolder = !(currentExplorerNode instanceof OrganisationElementTreeDataNode odn
                && StringUtil.equalStrings(odn.getDelegateClass(),
                        "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationFolder")
                && odn.getParent() == null);
        // The two name fields share one layout cell, so exactly one of them is visible at a time.
        nameField.setVisible(isNotRootAllFolder);
        panelNameField.setVisible(!isNotRootAllFolder);
    }

    private void createTabManager() {
        // The report tab leads, followed by the attribute tab and a description tab on the
        // "descriptionMediaDocument" and "name" keys.
        tabManager = new DPSectionTabManager(childElementsReportTab,
                new DPSectionTab[]{
                        attributeTab,
                        new DescriptionDPSectionTab("descriptionMediaDocument", "name")
                }
        );
        // initUI runs here, before initDPSection is called on the manager in initDPSection.
        tabManager.initUI();
    }

    private void layoutComponents() {

        panelNameField = new LocalizablePanelNameField(context, model, "name");
        // Display only; it is never made usable, even when the section is usable.
        panelNameField.setUsable(false);
        // Held by weak reference, so the locale manager's registration does not keep the field
        // alive.
        UILocaleManager.getInstance().addLocalizableWeakReference(panelNameField);

        final FormLayout layout = FormLayout.createDefault(generalPanel);

        layout.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
        layout.add(1, 0, 2, 1, typeLabel, FormPanel.HORIZONTAL_FILL);
        // An empty inner panel fills column 2 of the type row.
        layout.add(2, 0, new InnerFormPanel(), FormPanel.HORIZONTAL_FILL);

        layout.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
        layout.add(1, 1, 2, 1, nameField, FormAlignment.HORIZONTAL_FILL);
        // Same cell and span as nameField; updateVisibility decides which one shows.
        layout.add(1, 1, 2, 1, panelNameField, FormAlignment.HORIZONTAL_FILL);

        layout.add(0, 2, symbolLabel, FormPanel.LABEL_WEST);
        layout.add(1, 2, symbolChooser, FormPanel.HORIZONTAL_FILL);

        layout.add(0, 3, formatLabel, FormPanel.LABEL_WEST);
        layout.add(1, 3, rowFormatChooser, FormPanel.HORIZONTAL_FILL);

        // Column 2 takes spare width first and gives it back down to 20 when space is short.
        layout.addColumnToFillIfSpaceAvailable(2);
        layout.setColumnToCrunchIfNecessary(2, 20);

        // The name row likewise takes spare height and can shrink to 20.
        layout.addRowToFillIfSpaceAvailable(nameField);
        layout.setRowToCrunchIfNecessary(nameField, 20);

        final VerticalFormFlowLayout flowLayout = VerticalFormFlowLayout.createForDetailPanel(this);
        flowLayout.addRow(generalPanel);
        // The tab area goes below the general panel and, per the line below, is the row that
        // shrinks when the detail panel is short.
        flowLayout.addRow(tabManager.getUIComponent());

        //and add the crunchability
        flowLayout.setCrunchableRow(tabManager.getUIComponent(), 30);

        // The toggle state is kept under the "FolderGeneralPanel" key.
        generalPanel.enableToggling("FolderGeneralPanel");
        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
    }

    // the root folder is identified by its fixed object id
    private boolean isRootFolder() {
        // Requires "oid" to hold a non-null Long.
        return ((Long) model.get("oid")).longValue() == 1453L;
    }
}
