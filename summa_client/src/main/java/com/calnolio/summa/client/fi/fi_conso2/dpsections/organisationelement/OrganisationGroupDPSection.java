/*
 * Shows and edits one consolidation organisation group in a detail panel. The upper form holds the
 * type, name, symbol, default display currency and a general ledger link, plus a read-only partner
 * document when FC1 or FC2 is enabled; a tab manager with performance, attribute and description
 * tabs sits below it. initDPSection binds the widgets to model keys and then builds the layout
 * through initGUI. activate and deactivate must come in pairs, because activate adds a listener
 * for the model's "legalEntityPartnersMediaDocument" property and deactivate removes it. The
 * ledger link navigates to the model's "generalLedger" view.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.LocalizableNameField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.SymbolChooser;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.sarah.client.doc.DefaultMediaDocumentSourceHyperlinkHandler;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.PanelLocalizableNameDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.DisplayCurrencySelectionField;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.Util;

import org.jetbrains.annotations.Nullable;

public class OrganisationGroupDPSection extends NonScrollingDPSection implements Usable.Callback {

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // members
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private final DisplayCurrencySelectionField currencySelectionField = DisplayCurrencySelectionField.create();
    /**
     * Passing this as the Usable.Callback means shouldSetUsable decides the usable state of each
     * child component whenever the panel changes state.
     */
    private final FormPanel formPanel = new FormPanel(UIText.DE("Allgemein"), true, this);
    private final LNLabel symbolLabel = LNLabel.createCaption(UIText.DE("Symbol:"));
    private final SymbolChooser symbolChooser = new SymbolChooser((byte) 3);
    /**
     * Feeds partnersEditor; loadMediaDocument replaces its document whenever the section activates
     * or the partner property changes.
     */
    private final SimpleMediaDocumentSource mediaDocumentSource = new SimpleMediaDocumentSource();

    /**
     * Stays null until initGUI runs, which is why setUsableComponents checks it before use.
     */
    private DPSectionTabManager tabManager;
    private LocalizableNameField nameField;


    /**
     * Built in initDPSection rather than at declaration because it needs the detail panel context.
     */
    private PanelTypeLabel typeLabel;

    private final LNLabel ledgerLabel = LNLabel.createCaption(UIText.DE("Hauptbuch:"));
    private final LNHyperlink ledgerLink = new LNHyperlink();
    /**
     * Created in initDPSection, but it is only laid out when FC1 or FC2 consolidation is enabled.
     */
    private EmbeddedHTMLEditor partnersEditor;


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // construction
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void initDPSection() {
        // The selection fields must be bound to their model keys before initGUI adds them to the
        // form.
        currencySelectionField.initSelectionField(model, "standardDisplayCurrency");
        symbolChooser.initSelectionField(model, "symbol");
        typeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(getDetailPanelContext());
        typeLabel.setModelAndKey(model, "key_type", "oid");
        typeLabel.setModelAndKey(model, "key_type", "oid");
        // The editor is read-only and shows whatever document mediaDocumentSource holds; activate
        // fills that document.
        partnersEditor = new EmbeddedHTMLEditor(context, mediaDocumentSource, new ReadOnlyHTMLEditorConfig());
        nameField = new LocalizableNameField(new PanelLocalizableNameDataModel(model, "name", AttributableDimensionType.CONSOLIDATIONUNITS), context);
        // The controller is shared with column 0 of formPanel in initGUI, so the caption column
        // width is managed in one place.
        final FormLayout.ColumnWidthController controller = new FormLayout.ColumnWidthController();

        ledgerLink.addActionListener(ledgerListener);

        // initGUI creates tabManager, so the tab manager can only be initialised after this call.
        initGUI(controller);
        tabManager.initDPSection(this);
    }

    @Override
    public void activate() {
        currencySelectionField.activate();
        nameField.activate();
        tabManager.activate();
        typeLabel.activate();

        // The current document and ledger are loaded right away, so the panel is correct even if
        // no change event follows.
        loadMediaDocument();
        refreshLedgerLink();
        // The listener is attached only while the section is active; deactivate detaches it again.
        model.getPropertyChangeFacade().addPropertyChangeListener("legalEntityPartnersMediaDocument", mediaDocumentListener);
    }

    @Override
    public void deactivate() {
        currencySelectionField.deactivate();
        nameField.deactivate();
        tabManager.deactivate();
        typeLabel.deactivate();

        model.getPropertyChangeFacade().removePropertyChangeListener("legalEntityPartnersMediaDocument", mediaDocumentListener);
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // overrides
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[]{new ChangeEventDetailPanelTitleComponent(context)};
    }

    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("ConsolidationGroupDPSection");
    }

    @Override
    public Data getTitle() {
        // A Data value is returned unchanged, null becomes Text.NIL, and any other object goes
        // through toString; for example, a String "Group A" becomes Text.valueOf("Group A").
        Object name = model.get("name");
        return name instanceof Data
                ? (Data) name
                : name == null
                ? Text.NIL
                : Text.valueOf(name.toString());
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // overrides for Usable
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void setUsableComponents(boolean usable) {
        // Each child of the form passes through shouldSetUsable, which inverts the flag for the
        // type label.
        formPanel.setUsable(usable);
        // The ledger link gets the opposite flag of the rest of the form.
        ledgerLink.setUsable(!usable);
        if (tabManager != null) {
            tabManager.setUsable(usable);
        }
    }

    public Class getDPSectionModelClass() {
        return OrganisationGroupDPSectionModel.class;
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean enable) {
        // the type label's usable state is inverted
        return usable != typeLabel ? enable : !enable;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // methods for init
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    protected void initGUI(final FormLayout.ColumnWidthController controller) {
        // The tab manager is built first, because addMainPanels later needs its UI component.
        tabManager = createDPSectionTabManager();
        tabManager.initUI();

        //init components
        formPanel.setColumnWidthController(0, controller);

        // Column 0 holds the captions and column 1 the editors; rows 0 to 4 are present in every
        // configuration.
        formPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
        formPanel.add(1, 0, typeLabel, FormPanel.HORIZONTAL_FILL);
        formPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
        formPanel.add(1, 1, nameField, FormAlignment.HORIZONTAL_FILL);

        formPanel.add(0, 2, symbolLabel, FormPanel.LABEL_WEST);
        formPanel.add(1, 2, symbolChooser);
        formPanel.add(0, 3, LNLabel.createCaption(UIText.DE("Standardanzeigewährung:")), FormAlignment.VERTICAL_FILL);
        formPanel.add(1, 3, currencySelectionField);
        formPanel.add(0, 4, ledgerLabel, FormPanel.LABEL_WEST);
        formPanel.add(1, 4, ledgerLink, FormPanel.WEST);

        // Without FC1 and FC2 there is no partner row, and the name row may shrink to 20.
        // Otherwise row 5 holds the scrollable partner document, takes any spare height, may
        // shrink to 20, and the name field height is capped at 96.
        if (!ConsolidatableElementClientUtil.isFC1Enabled() && !ConsolidatableElementClientUtil.isFC2Enabled()) {
            formPanel.setRowToCrunchIfNecessary(nameField, 20);
        } else {
            formPanel.add(0, 5, LNLabel.createCaption(UIText.DE("Partner:")), FormAlignment.VERTICAL_FILL);
            // The handler makes links inside the partner document react when clicked.
            mediaDocumentSource.setHyperlinkHandler(new DefaultMediaDocumentSourceHyperlinkHandler());
            partnersEditor.setBorder(BorderFactory.createEmptyBorder());
            InnerFormPanel partnersPanel = new InnerFormPanel();
            FormLayout left = FormLayout.createEmbeddedDefault(partnersPanel);
            // An empty label fills column 0 of the inner panel, so the editor sits in column 1.
            left.add(0, 0, new LNLabel(Text.NIL));
            left.add(1, 0, partnersEditor);
            formPanel.add(1, 5, LNScrollPane.createForInnerFormPanel(partnersPanel), FormPanel.HORIZONTAL_FILL);
            formPanel.setVerticalGapBefore(5, FormGap.MINOR_GAP);
            formPanel.addRowToFillIfSpaceAvailable(5);
            formPanel.setRowToCrunchIfNecessary(5, 20);
            nameField.setMaximumSize(new Dimension(nameField.getMaximumSize().width, 96));
        }

        // The name field's column takes spare width and may shrink to 20 when space runs short.
        formPanel.addColToFillIfSpaceAvailable(nameField);
        formPanel.setColToCrunchIfNecessary(nameField, 20);
        // The key names the toggling state of this form.
        formPanel.enableToggling("ConsolidationGroupDPSection");

        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        addMainPanels(layout);
    }

    /**
     * Protected so a subclass can supply other tabs; the performance tab is passed separately from
     * the array of further tabs.
     */
    protected DPSectionTabManager createDPSectionTabManager() {
        return new DPSectionTabManager(new PerformanceDPSectionTab(), new DPSectionTab[]{AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.CONSOLIDATIONUNITS), new DescriptionDPSectionTab("descriptionMediaDocument", "name")});
    }

    protected void addMainPanels(VerticalFormFlowLayout layout) {
        layout.addRow(formPanel);
        layout.addRow(tabManager.getUIComponent());
        // The tab area may be crunched to 30 when the panel is short of height.
        layout.setCrunchableRow(tabManager.getUIComponent(), 30);
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // internal methods
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void refreshLedgerLink() {
        // The link text is the name of the model's general ledger view, and clicking the link
        // navigates to that same object.
        ledgerLink.setText(((IdentifiableView) model.get("generalLedger")).getNameData());
        // Ledger label and link are shown only when more than one general ledger exists; a list of
        // size 1 hides both.
        final boolean visible = StatisticsUtil.createLedgerList(StatisticsUtil.LedgerFinancialPositionModelType.GENERAL_LEDGER).size() > 1;
        ledgerLabel.setVisible(visible);
        ledgerLink.setVisible(visible);
    }

    private void loadMediaDocument() {
        mediaDocumentSource.setMediaDocument((MediaDocument) model.get("legalEntityPartnersMediaDocument"));
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // anonymous and internal implementations
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private final PropertyChangeListener mediaDocumentListener = e -> {
        // The listener is registered for this single property only, so any other property name is
        // treated as an error.
        String propertyName = e.getPropertyName();
        if (Util.equals(propertyName, "legalEntityPartnersMediaDocument")) {
            loadMediaDocument();
        } else {
            throw new IllegalStateException("snh: unknown property " + propertyName);
        }
    };

    private final ActionListener ledgerListener = e -> {
        final Object source = e.getSource();
        // The listener is attached only to ledgerLink, so any other source raises an error.
        if (source == ledgerLink) {
            StatisticsUtil.navigateToLedger((IdentifiableView) model.get("generalLedger"), context);
        } else {
            throw new IllegalStateException("snh: Unhandled condition for '" + source + "'!");
        }
    };
}
