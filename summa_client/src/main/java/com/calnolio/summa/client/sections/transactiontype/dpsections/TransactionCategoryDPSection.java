/*
 * Builds the detail-panel section for a transaction category. A toggleable "Allgemein" form holds
 * a type label, a localizable name field and a symbol chooser, each bound to keys of the section
 * model, and sits above a tab manager with a balance counter booking tab and an attribute tab that
 * hides itself automatically. initDPSection must create the widgets before buildLayout places
 * them, and buildLayout creates the tab manager that initDPSection then initialises. activate and
 * deactivate pass through to the tab manager, the name field and the type label. The Usable
 * callback makes the type label usable exactly when the other components are not.
 */
package com.calnolio.summa.client.sections.transactiontype.dpsections;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.LocalizableFieldModel;
import com.calnolio.lisa.panelwidgets.LocalizableNameField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.SymbolChooser;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.PanelLocalizableNameDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.sections.transactiontype.dpsections.models.TransactionCategoryDPSectionModel;
import com.calnolio.summa.client.sections.transactiontype.dpsections.tabs.BalanceCounterBookingDPSectionTab;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.Nullable;

public final class TransactionCategoryDPSection extends NonScrollingDPSection implements Usable.Callback {
    /**
     * Passing this as the callback means shouldSetUsable is consulted whenever the form panel
     * changes the usability of its components.
     */
    private final FormPanel formPanel = new FormPanel(UIText.DE("Allgemein"), true, this);
    private PanelTypeLabel typeLabel;
    private SymbolChooser symbolChooser;
    private DPSectionTabManager tabManager;
    private LocalizableNameField nameField;

    public TransactionCategoryDPSection() {
    }

    @Override
    public void initDPSection() {
        // The symbol chooser reads and writes the model under "symbolKey".
        this.symbolChooser = new SymbolChooser((byte) 3, this.model, "symbolKey");
        this.typeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(this.getDetailPanelContext());
        this.typeLabel.setModelAndKey(this.model, "typeLabelKey", "oidKey");
        PanelLocalizableNameDataModel localizableNameDataModel = new PanelLocalizableNameDataModel(this.model, "name", AttributableDimensionType.TRANSACTIONTYPE);
        this.nameField = new LocalizableNameField((LocalizableFieldModel) localizableNameDataModel, this.context);
        this.buildLayout();
        // This call relies on buildLayout having just created tabManager; it registers this
        // section with every tab.
        this.tabManager.initDPSection(this);
    }

    @Override
    public Data getTitle() {
        // The name may be a Data value, null or any other object. For example, the String X
        // becomes Text.valueOf("X") and the title "Konfiguration 'X'", while null becomes
        // Text.NIL.
        Object name = this.model.get("name");
        Data caption = name instanceof Data ? (Data) name : (name == null ? (Data) Text.NIL : (Data) Text.valueOf(name.toString()));
        return (Data) UIText.textDE("Konfiguration '%1'").param("%1", caption).build();
    }

    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("TransactionCategoryDPSection");
    }

    public Data getTooltip() {
        // The tooltip repeats the title.
        return this.getTitle();
    }

    @Override
    public void setUsableComponents(boolean b) {
        // The form panel covers the type label, the name field and the symbol chooser, and the tab
        // manager covers the tabs.
        this.formPanel.setUsable(b);
        this.tabManager.setUsable(b);
    }

    public void deactivate() {
        this.tabManager.deactivate();
        this.nameField.deactivate();
        this.typeLabel.deactivate();
    }

    public void activate() {
        this.tabManager.activate();
        this.nameField.activate();
        this.typeLabel.activate();
    }

    public DetailPanelTitleComponent[] getTitleComponents() {

        return new DetailPanelTitleComponent[]{new ChangeEventDetailPanelTitleComponent(this.context)};
    }

    public Class getDPSectionModelClass() {
        return TransactionCategoryDPSectionModel.class;
    }

    /**
     * Each component gets the requested state except the type label, which gets the opposite.
     * setUsableComponents(true) leaves the type label unusable, and false makes it usable.
     */
    public boolean shouldSetUsable(Usable usable, boolean shouldBeUsable) {
        if (usable == this.typeLabel) {
            return !shouldBeUsable;
        }
        return shouldBeUsable;
    }

    private void buildLayout() {

        // The balance counter booking tab is passed on its own, ahead of the array holding the
        // attribute tab.
        this.tabManager = new DPSectionTabManager(new BalanceCounterBookingDPSectionTab(), new DPSectionTab[]{AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.TRANSACTIONTYPE)});
        this.tabManager.initUI();

        this.formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        this.formPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")));
        this.formPanel.add(1, 0, 2, 1, this.typeLabel, FormAlignment.HORIZONTAL_FILL);

        this.formPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
        this.formPanel.add(1, 1, 2, 1, this.nameField, FormAlignment.HORIZONTAL_FILL);

        this.formPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Symbol:")), FormAlignment.LABEL_WEST);
        this.formPanel.add(1, 2, symbolChooser);

        // An empty panel in column 2 takes the spare width once column 2 is set to fill, so the
        // symbol chooser keeps its natural size.
        this.formPanel.add(2, 2, new InnerFormPanel());
        this.formPanel.addColToFillIfSpaceAvailable(2);
        // The name field's row may shrink to 20 when space is short.
        this.formPanel.setRowToCrunchIfNecessary(this.nameField, 20);
        // The key identifies this panel's toggle state and is separate from the key used by the
        // group section.
        this.formPanel.enableToggling("TransactionCategoryDPSection");

        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(formPanel);
        layout.addRow(this.tabManager.getUIComponent());
        // The tab area may shrink to 30, so the general form keeps its height first.
        layout.setCrunchableRow(this.tabManager.getUIComponent(), 30);
    }
}
