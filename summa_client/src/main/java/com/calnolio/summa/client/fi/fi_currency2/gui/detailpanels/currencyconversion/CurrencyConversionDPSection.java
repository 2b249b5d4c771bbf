/*
 * Shows one exchange rate table in a detail panel: a form with a type label, a localizable name
 * field and two hyperlinks for the source and target currency, above a tab area with a rate detail
 * tab plus usages, attribute and description tabs. initDPSection binds each widget to the section
 * model by key. It then calls buildLayout, which places the widgets and creates the tab manager,
 * and only after that initialises the tab manager. activate and deactivate pass the lifecycle on
 * to the tab manager and every bound widget. The section is the form panel's Usable callback, so
 * it decides the usable state of each component inside the form.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels.currencyconversion;

import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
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
import com.calnolio.lisa.widgets.NavigatablePanelHyperlink;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.misc.UsagesTab;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.PanelLocalizableNameDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.misc.SummaChangeEventDetailPanelTitleComponent;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Detail panel section for an exchange rate table.
 */
public final class CurrencyConversionDPSection extends NonScrollingDPSection implements Usable.Callback {

    /**
     * Created in the constructor, so it exists before initDPSection; this section is passed in as
     * its callback, which routes usable changes through shouldSetUsable.
     */
    private final FormPanel formPanel;

    private PanelTypeLabel typeLabel;

    private NavigatablePanelHyperlink<Long> sourceCurrencyLink;

    private NavigatablePanelHyperlink<Long> targetCurrencyLink;

    private LocalizableNameField nameField;

    /**
     * Stays null until buildLayout runs, which is why setUsableComponents checks it before use.
     */
    private DPSectionTabManager tabManager;

    public CurrencyConversionDPSection() {
        formPanel = new FormPanel(UIText.DE("Allgemein"), true, this);
    }

    @Override
    public void initDPSection() {
        // Both links turn a currency OID into its name through getCurrencyNameData and navigate to
        // the currency section with a navigation point built from that name and OID; the middle
        // lambda always yields null.
        sourceCurrencyLink = new NavigatablePanelHyperlink<>(getDetailPanelContext(), this::getCurrencyNameData,
                l -> null, l -> new ObjectIDNavigationPoint("currency2Section_", getCurrencyNameData(l), l));
        sourceCurrencyLink.setModelAndKey(model, "sourceCurrency");

        targetCurrencyLink = new NavigatablePanelHyperlink<>(getDetailPanelContext(), this::getCurrencyNameData,
                l -> null, l -> new ObjectIDNavigationPoint("currency2Section_", getCurrencyNameData(l), l));
        targetCurrencyLink.setModelAndKey(model, "targetCurrency");

        typeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(getDetailPanelContext());
        // The label text comes from key_type, which the section model fills with a fixed caption
        // in loadData.
        typeLabel.setModelAndKey(model, "key_type", "oid");
        LocalizableFieldModel nameFieldModel = new PanelLocalizableNameDataModel(model, "name",
                AttributableDimensionType.CURRENCY);
        nameField = new LocalizableNameField(nameFieldModel, context);

        // Must run after every widget above exists and before the next line, since buildLayout is
        // what assigns tabManager; calling tabManager.initDPSection first would throw a
        // NullPointerException.
        buildLayout();

        tabManager.initDPSection(this);
    }

    @Override
    public void activate() {
        tabManager.activate();
        nameField.activate();
        typeLabel.activate();
        sourceCurrencyLink.activate();
        targetCurrencyLink.activate();
    }

    @Override
    public void deactivate() {
        tabManager.deactivate();
        nameField.deactivate();
        typeLabel.deactivate();
        sourceCurrencyLink.deactivate();
        targetCurrencyLink.deactivate();
    }

    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[] { new SummaChangeEventDetailPanelTitleComponent(context,
                (ClarkAppFrameViewConfig) context.getAppFrameViewConfig(), true) };
    }

    @Override
    public Data getTitle() {
        // The title is the current explorer node's string form, not a value read from the model.
        return Text.valueOf(context.getCurrentExplorerNode().toString());
    }

    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("CurrencyConversionDPSection");
    }

    public Data getTooltip() {
        return UIText.DE("W\u00e4hrungs-Konfiguration");
    }

    /**
     * The form panel follows the flag, while both currency links get the inverse: usable=true
     * leaves the links unusable, and usable=false makes them usable.
     */
    @Override
    public void setUsableComponents(boolean usable) {
        formPanel.setUsable(usable);
        sourceCurrencyLink.setUsable(!usable);
        targetCurrencyLink.setUsable(!usable);

        // Guards against calls that arrive before buildLayout has created the tab manager.
        if (tabManager != null) {
            tabManager.setUsable(usable);
        }
    }

    @Override
    public boolean shouldSetUsable(Usable component, boolean usable) {
        if (component == typeLabel) {

            // the type label gets the opposite usable state of the rest of the form
            return !usable;
        }
        // Every component except the type label keeps the requested state unchanged.
        return usable;
    }

    public Class getDPSectionModelClass() {
        return CurrencyConversionDPSectionModel.class;
    }

    /**
     * CurrencyRateDetailTab is the main tab; the others follow in order: usages, an attribute tab
     * that hides itself automatically, and a description tab bound to the descriptionMediaDocument
     * and name keys.
     */
    private DPSectionTabManager createTabManager() {
        return new DPSectionTabManager(new CurrencyRateDetailTab(),
                new DPSectionTab[] { new UsagesTab(),
                        AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.CURRENCY),
                        new DescriptionDPSectionTab("descriptionMediaDocument", "name") });
    }

    /**
     * Captions go in column 0 and widgets in column 1, with rows 0 to 3 for type, name, source
     * currency and target currency.
     */
    private void buildLayout() {
        formPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
        formPanel.add(1, 0, typeLabel, FormPanel.HORIZONTAL_FILL);

        formPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
        formPanel.add(1, 1, nameField, FormAlignment.HORIZONTAL_FILL);
        // The name field takes any spare width, and its column and row may be crunched with weight
        // 20 when space runs short.
        formPanel.addColToFillIfSpaceAvailable(nameField);
        formPanel.setColToCrunchIfNecessary(nameField, 20);
        formPanel.setRowToCrunchIfNecessary(nameField, 20);

        formPanel.enableToggling("CurrencyConversionLegalEntities");

        formPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Transaktionsw\u00e4hrung:")), FormPanel.LABEL_WEST);
        formPanel.add(1, 2, sourceCurrencyLink);

        formPanel.add(0, 3, LNLabel.createCaption(UIText.DE("Anzeigew\u00e4hrung:")), FormPanel.LABEL_WEST);
        formPanel.add(1, 3, targetCurrencyLink);

        tabManager = createTabManager();
        tabManager.initUI();

        // Stacks the form above the tab component; only the tab row is marked crunchable, with
        // weight 30, so the form keeps its height when the panel shrinks.
        VerticalFormFlowLayout verticalFormflowLayout = VerticalFormFlowLayout.createForDetailPanel(this);
        verticalFormflowLayout.addRow(formPanel);
        verticalFormflowLayout.addRow(tabManager.getUIComponent());
        verticalFormflowLayout.setCrunchableRow(tabManager.getUIComponent(), 30);
    }

    /**
     * Looks the currency up by OID in the currency tree data model from DimensionAccess and
     * returns its name data; the annotation promises a non-null result.
     */
    @NotNull
    private NameData getCurrencyNameData(final long currencyOid) {
        return DimensionAccess.getInstance().getCurrency2TreeDataModel().getCurrencyElementThrowException(currencyOid)
                .getNameData();
    }
}
