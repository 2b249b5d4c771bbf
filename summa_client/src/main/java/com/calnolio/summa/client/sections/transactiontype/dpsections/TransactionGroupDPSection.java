/*
 * Builds the detail-panel section for a transaction group, laid out like the category section,
 * with extra tabs and visibility that follows the group's category. A listener on the model's
 * "transactionCategory" property, together with each activation, calls refreshCategoryVisibility.
 * That method looks up the category in the client's transaction-type tree and asks the detail
 * panel controller whether it is a category without groups. Only then are the balance counter
 * booking tab and the symbol row shown, and the symbol row is also hidden for object ID 1510.
 * buildLayout must run before the listener is registered or a refresh happens, because it creates
 * the tab and widgets that the refresh toggles.
 */
package com.calnolio.summa.client.sections.transactiontype.dpsections;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.LocalizableFieldModel;
import com.calnolio.lisa.panelwidgets.LocalizableNameField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.SymbolChooser;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.PanelLocalizableNameDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.sections.transactiontype.controllers.TransactionTypeDetailPanelController;
import com.calnolio.summa.client.sections.transactiontype.dpsections.models.TransactionGroupDPSectionModel;
import com.calnolio.summa.client.sections.transactiontype.dpsections.tabs.BalanceCounterBookingDPSectionTab;
import com.calnolio.summa.client.sections.transactiontype.dpsections.tabs.ConsolidationDPSectionTab;
import com.calnolio.summa.client.sections.transactiontype.dpsections.tabs.ImportSaDPSectionTab;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.Nullable;

public final class TransactionGroupDPSection extends NonScrollingDPSection implements Usable.Callback {

    private final FormPanel formPanel = new FormPanel(UIText.DE("Allgemein"), true, this);
    private PanelTypeLabel typeLabel;
    /**
     * Kept as a field so refreshCategoryVisibility can show or hide this tab after it has been
     * handed to the tab manager.
     */
    private BalanceCounterBookingDPSectionTab balanceCounterTab;
    private DPSectionTabManager tabManager;
    private LocalizableNameField nameField;
    private SymbolChooser symbolChooser;
    /**
     * The symbol caption is a field rather than a local, so it can be hidden together with the
     * chooser.
     */
    private final LNLabel symbolLabel = LNLabel.createCaption(UIText.DE("Symbol:"));
    private final PropertyChangeListener transactionCategoryListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
            // The listener is registered for this property name only, and the name is still
            // checked before refreshing.
            if (event.getPropertyName().equals("transactionCategory")) {
                TransactionGroupDPSection.this.refreshCategoryVisibility();
            }

        }
    };

    public TransactionGroupDPSection() {
    }

    public void initDPSection() {
        this.symbolChooser = new SymbolChooser((byte) 3, this.model, "symbolKey");

        PanelLocalizableNameDataModel localizableNameDataModel = new PanelLocalizableNameDataModel(this.model, "name", AttributableDimensionType.TRANSACTIONTYPE);
        this.nameField = new LocalizableNameField((LocalizableFieldModel) localizableNameDataModel, this.context);
        this.typeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(this.getDetailPanelContext());
        this.typeLabel.setModelAndKey(this.model, "typeLabelKey", "oidKey");

        this.buildLayout();
        this.tabManager.initDPSection(this);
        // The listener is added only after buildLayout, so a change event always finds
        // balanceCounterTab and symbolChooser in place.
        this.model.getPropertyChangeFacade().addPropertyChangeListener("transactionCategory", this.transactionCategoryListener);
    }

    public void activate() {
        this.tabManager.activate();
        this.nameField.activate();
        this.typeLabel.activate();
        // Refreshing on each activation keeps visibility in line with the current model value,
        // even if no change event has arrived.
        this.refreshCategoryVisibility();
    }

    public void deactivate() {
        this.tabManager.deactivate();
        this.nameField.deactivate();
        this.typeLabel.deactivate();
    }

    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[]{new ChangeEventDetailPanelTitleComponent(this.context)};
    }

    public Data getTitle() {
        Object name = this.model.get("name");
        Data caption = name instanceof Data ? (Data) name : (name == null ? (Data) Text.NIL : (Data) Text.valueOf(name.toString()));
        return (Data) UIText.textDE("Konfiguration '%1'").param("%1", caption).build();
    }

    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("TransactionGroupDPSection");
    }

    public Data getTooltip() {
        return this.getTitle();
    }

    public void setUsableComponents(boolean setUsable) {
        this.tabManager.setUsable(setUsable);
        this.formPanel.setUsable(setUsable);
    }

    public Class getDPSectionModelClass() {
        return TransactionGroupDPSectionModel.class;
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean shouldBeUsable) {
        if (usable == this.typeLabel) {
            return !shouldBeUsable;
        } else {
            return shouldBeUsable;
        }
    }

    private void refreshCategoryVisibility() {
        // The model must hold a non-null IdentifiableView under "transactionCategory", because its
        // object ID is read next.
        IdentifiableView transactionCategory = (IdentifiableView) this.model.get("transactionCategory");
        // The tree is searched from its root for the first node representing the category's object
        // ID, and the controller decides from that node.
        boolean categoryWithoutGroups = TransactionTypeDetailPanelController.isCategoryWithoutGroups(DimensionAccess.getInstance().getTransactionTypeTreeDataModel().getRoot().searchFirstRepresentant(transactionCategory.getObjectID()));
        this.balanceCounterTab.setShow(categoryWithoutGroups);
        // A category without groups whose ID is not 1510 shows the tab, the chooser and the label.
        // With ID 1510 only the tab shows. A category with groups hides all three.
        this.symbolChooser.setVisible(categoryWithoutGroups && transactionCategory.getObjectID() != 1510L);
        this.symbolLabel.setVisible(categoryWithoutGroups && transactionCategory.getObjectID() != 1510L);
    }

    private void buildLayout() {

        // Consolidation is passed as the separate first tab. The balance counter tab is assigned
        // to its field inside the array initializer, so the instance the manager shows is the one
        // refresh toggles.
        this.tabManager = new DPSectionTabManager(new ConsolidationDPSectionTab(),
                new DPSectionTab[]{
                        this.balanceCounterTab = new BalanceCounterBookingDPSectionTab(),
                        new ImportSaDPSectionTab(),
                        AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.TRANSACTIONTYPE)});

        this.formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        this.formPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")));
        this.formPanel.add(1, 0, this.typeLabel, FormAlignment.HORIZONTAL_FILL);

        this.formPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
        this.formPanel.add(1, 1, this.nameField, FormAlignment.HORIZONTAL_FILL);

        this.formPanel.add(0, 2, this.symbolLabel, FormAlignment.LABEL_WEST);
        this.formPanel.add(1, 2, symbolChooser);
        // Column 1, which holds the type label, the name and the chooser, takes the spare width.
        this.formPanel.addColToFillIfSpaceAvailable(1);
        // The name row may shrink to 20 when space is short.
        this.formPanel.setRowToCrunchIfNecessary(this.nameField, 20);
        this.formPanel.enableToggling("TransactionGroupDpSectionGeneralPanel");
        this.formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

        // initUI runs after all tabs are constructed and before the tab manager's component is
        // added to the layout below.
        this.tabManager.initUI();

        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(this.formPanel);
        layout.addRow(this.tabManager.getUIComponent());
        // The tab area may shrink to 30, so the general form keeps its height first.
        layout.setCrunchableRow(this.tabManager.getUIComponent(), 30);
    }

}
