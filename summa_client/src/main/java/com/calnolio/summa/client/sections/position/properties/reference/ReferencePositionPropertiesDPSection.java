/*
 * Edits the settings of a reference position in a detail panel. It covers the account or position
 * that supplies the value, whether only that item or all its child positions and accounts are
 * referenced, which children are left out, which transaction types count, and per-item overrides
 * of name, symbol, format and color. Widgets are bound to keys of the shared PanelModel, and edits
 * come back as property change events that PropertyListener routes to the on...Changed handlers,
 * which reset dependent keys and rebuild the sheet of referenced items. Selecting a row in that
 * sheet hands the item to individualSettingsModel and switches the properties panel between its
 * account variant and its position variant. Usability is worked out on demand by shouldSetUsable
 * and eagerly by the update...Usability methods, which apply the same rules.
 */
package com.calnolio.summa.client.sections.position.properties.reference;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.selection.AbstractSelectionModel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.RowFormatChooser;
import com.calnolio.lisa.widgets.SymbolChooser;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.splitpane.LeftRightSplitPane;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCell;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.lisa.widgets.table.LNTableSelectionModel;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.position.EmptyRowNameLNCellContentFormatter;
import com.calnolio.summa.client.sections.position.properties.ValuePercentageDPSectionTab;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeHandler;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionField;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.container.referencePosition.ReferencePositionContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.LedgerPositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.TransactionCategoryOwner;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.Util;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.Nullable;

/**
 * The three FormPanels built with this as their third argument get the section as their
 * Usable.Callback, so shouldSetUsable can narrow what they enable; referencedPanel is built
 * without it.
 */
public final class ReferencePositionPropertiesDPSection extends NonScrollingDPSection
                                                      implements Usable.Callback {
    /**
     * Cell type tag of the single column in the referenced-items table, set in
     * buildReferenceTable.
     */
    private static final LNTableCellType variableNameCellType = new LNTableCellType("variableName");

    /**
     * Model key used as a signal: applyExceptionEnabled fires it and PropertyListener handles it
     * first, running updateExceptionUsability and returning before the shared updates.
     */
    private static final String exceptionOIDListEnabledKey = "exceptionOIDListEnabled";

    /**
     * buildTabs fills this model with the referenced split pane and the value percentage tab;
     * updateExceptionTab adds or removes the exceptions panel at index 0.
     */
    private final DefaultLNTabbedPaneModel tabbedPaneModel  = new DefaultLNTabbedPaneModel();
    private final LNTabbedPane             tabbedPane       = new LNTabbedPane(tabbedPaneModel);

    /**
     * The general panel sits above the tabs; the other three panels are tab or split-pane content.
     */
    private final FormPanel generalPanel    = new FormPanel((UIText.DE("Allgemein")), true, this);
    private final FormPanel exceptionsPanel = new FormPanel((UIText.DE("Ausnahmen")), true, this);
    private final FormPanel referencedPanel = new FormPanel((UIText.DE("Referenzierte Positionen/Konten")), true);
    private final FormPanel propertiesPanel = new FormPanel((UIText.DE("Eigenschaften")), true, this);

    /**
     * Picks the value holder; its selection model is a ValueHolderSelectionModel, so a choice is
     * written to ReferencePositionModelOID and valueHolderOID.
     */
    private final AccountSelectionField accountField = new AccountSelectionField();
    private final PanelCheckBox    invertSignCheckBox = new PanelCheckBox((UIText.DE("Wert mit -1 multiplizieren")));
    private final PanelCheckBox    drillDownCheckBox  = new PanelCheckBox((UIText.DE("untergeordnete Positionen und Konten anzeigen")));

    /**
     * The all/individual pair is bound to isIndividualTTs, with FALSE for all and TRUE for
     * individual.
     */
    private final LNRadioButton       allRadioButton = new LNRadioButton((UIText.DE("alle")));
    private final PanelRadioButtonModel allRadioModel = new PanelRadioButtonModel();
    private final LNRadioButton   individualRadioButton = new LNRadioButton((UIText.DE("Individuell")));
    private final PanelRadioButtonModel individualRadioModel = new PanelRadioButtonModel();

    private final LeftRightSplitPane     splitPane = new LeftRightSplitPane();

    /**
     * The direct/indirect pair is bound to isDirectReference, with TRUE for direct and FALSE for
     * indirect.
     */
    private final LNRadioButton       directRadioButton = new LNRadioButton((UIText.DE("direkte Referenz auf die gewählte Position/Konto")));
    private final PanelRadioButtonModel directRadioModel = new PanelRadioButtonModel();
    private final LNRadioButton       indirectRadioButton = new LNRadioButton((UIText.DE("indirekte Referenz auf alle untergeordneten Positionen und Konten")));
    private final PanelRadioButtonModel indirectRadioModel = new PanelRadioButtonModel();
    
    /**
     * Not bound to a model key: onExceptionsChanged derives its state from the exception list, and
     * user clicks go through exceptionCheckListener.
     */
    private final LNCheckBox    exceptionsCheckBox = new LNCheckBox((UIText.DE("Ausnahmen festlegen")));
    private final LNLabel       exceptionsCaption  = LNLabel.createCaption((UIText.DE("Folgende Konten und Positionen sollen nicht referenziert werden:")));
    /**
     * transactionTypesPanel and infoPanel share one cell of the general panel;
     * updateTypeVisibility shows exactly one of them.
     */
    private final InnerFormPanel transactionTypesPanel = new InnerFormPanel();
    private final InnerFormPanel infoPanel = new InnerFormPanel();
    private final LNLabel       transactionTypesCaption = LNLabel.createCaption((UIText.DE("Bewegungsarten:")));

    /**
     * Holds one row per referenced item, each row's value being the TreeDataNode; referenceTable
     * displays it and drives the properties panel through selectionListener.
     */
    private final Sheet       exceptionSheet = new Sheet();
    private final SheetTable  referenceTable = new SheetTable();

    private final LNLabel         nameCaption  = LNLabel.createCaption((UIText.DE("Name:")));
    private final LNLabel         symbolCaption = LNLabel.createCaption((UIText.DE("Symbol:")));
    private final LNLabel         formatCaption  = LNLabel.createCaption((UIText.DE("Formatierung:")));
    private final PanelStringField   nameField = new PanelStringField();
    private final SymbolChooser    symbolChooser  = new SymbolChooser((byte) 3);
    private final RowFormatChooser formatChooser  = new RowFormatChooser();
    /**
     * Bound to the individual...Checkbox keys; each flag decides whether the widget next to it is
     * usable, see shouldSetUsable and updateIndividualUsability.
     */
    private final PanelCheckBox  nameCheckBox = new PanelCheckBox();
    private final PanelCheckBox  iconCheckBox = new PanelCheckBox();
    private final PanelCheckBox  formatCheckBox = new PanelCheckBox();
    private final PanelCheckBox  colorCheckBox = new PanelCheckBox();
    private final LNLabel         colorCaption = LNLabel.createCaption((UIText.DE("Farbe:")));
    /**
     * All three color models share the key individualColor and differ only in the value they stand
     * for, so selecting one sets that value.
     */
    private final PanelRadioButtonModel defaultColorModel = new PanelRadioButtonModel();
    private final PanelRadioButtonModel redColorModel = new PanelRadioButtonModel();
    private final PanelRadioButtonModel grayColorModel = new PanelRadioButtonModel();
    private final LNRadioButton    defaultColorRadioButton = new LNRadioButton((UIText.DE("Standard")));
    private final LNRadioButton        redColorRadioButton = new LNRadioButton((UIText.DE("rot")));
    private final LNRadioButton       grayColorRadioButton = new LNRadioButton((UIText.DE("grau")));

    /**
     * Registered in initDPSection for seven model keys; see PropertyListener for the dispatch.
     */
    private final PropertyChangeListener propertyListener = new PropertyListener();
    /**
     * Created in initDPSection around the section model; its selected object is the row picked in
     * referenceTable, and it stays null until a row with a value is selected.
     */
    private ReferenceCalculationUtilities.IndividualSettingsPanelModel individualSettingsModel;
    /**
     * The previous value holder; hasDifferentTransactionCategory compares against it before
     * onValueHolderChanged replaces it.
     */
    private TreeDataNode                   selectedNode;

    /**
     * Cell editors used inside the transaction type and exception list editors.
     */
    private final TransactionTypeSelectionField        transactionTypeField = new TransactionTypeSelectionField();
    private final ReferencePositionExceptionTreeSelectionField exceptionField       = new ReferencePositionExceptionTreeSelectionField();
    private final MouseAdapter                             clickListener        = new ReferenceClickListener();

    /**
     * Both editors show lists of OIDs kept in the model, under transactionTypeOIDs and
     * positionExceptionOIDs.
     */
    private final ListEditor transactionTypeEditor = new ListEditor();
    private final ListEditor exceptionEditor       = new ListEditor();

    private final ValuePercentageDPSectionTab valuePercentageTab = new ValuePercentageDPSectionTab();
    /**
     * True only while exceptionCheckListener fires its clearing event, so the exception editor's
     * listener skips packing the window during that clear.
     */
    private boolean exceptionUpdating = false;

    /**
     * Checking the box marks exceptions as required through applyExceptionEnabled; unchecking
     * empties the exception list, whose change event reaches onExceptionsChanged, which then finds
     * an empty list and keeps the box unchecked.
     */
    private final ActionListener exceptionCheckListener =  (event) -> {
            if (event.getSource().equals(exceptionsCheckBox)) {
                if (exceptionsCheckBox.isSelected()) {
                    applyExceptionEnabled();
                } else {
                    ((List)model.get("positionExceptionOIDs")).clear();
                    exceptionUpdating = true;
                    model.firePropertyChange("positionExceptionOIDs");
                    exceptionUpdating = false;
                }
            }
    };



    /**
     * Reacts to the focused cell of referenceTable: it shows the widgets that fit the selected
     * item, retitles the properties panel and makes the item the target of
     * individualSettingsModel.
     */
    private final LNTableSelectionListener selectionListener = new LNTableSelectionListener() {
        @Override
        public void selectionWillChange(LNTableSelectionEvent event) {}

        @Override
        public void selectionChanged(LNTableSelectionEvent event) {
            LNTableCell cell = event.getNewSelection().getFocusedCell();
            if (cell != null) {
                // Row values come from updateReferenceRows; a row without a value, such as the
                // placeholder row added in buildReferenceTable, ends the handler here.
                IdentifiableView view = (IdentifiableView) exceptionSheet.getCell(cell).getValue();
                if (view == null) {
                    return;
                }               
                // Accounts get the color row, positions get the symbol and format rows, and the
                // name row stays for both. Color and symbol are placed on the same grid row in
                // buildIndividualPanel, so only one set may be visible.
                if (view instanceof AccountTreeDataNode) {
                    // color
                    formatCaption.setVisible(false);
                    formatChooser.setVisible(false);
                    formatCheckBox.setVisible(false);
                    symbolChooser.setVisible(false);
                    symbolCaption.setVisible(false);
                    iconCheckBox.setVisible(false);
                    colorCaption.setVisible(true);
                    colorCheckBox.setVisible(true);
                    defaultColorRadioButton.setVisible(true);
                    redColorRadioButton.setVisible(true);
                    grayColorRadioButton.setVisible(true);
                }
                else if (view instanceof PositionTreeDataNode) {
                    formatCaption.setVisible(true);
                    formatChooser.setVisible(true);
                    symbolChooser.setVisible(true);
                    symbolCaption.setVisible(true);
                    iconCheckBox.setVisible(true);
                    formatCheckBox.setVisible(true);
                    colorCaption.setVisible(false);
                    colorCheckBox.setVisible(false);
                    defaultColorRadioButton.setVisible(false);
                    redColorRadioButton.setVisible(false);
                    grayColorRadioButton.setVisible(false);
                }

                propertiesPanel.setTitle(view.toData(BaseLocaleManager.getDataFormatContext()));
                // From here on, shouldSetUsable and updateIndividualUsability read the
                // IndividualSetting stored for this item's object id.
                individualSettingsModel.setSelectedObject(view);    
            }
        }
    };


    /**
     * Wires bindings and listeners, builds the layout, then replays the holder and reference-type
     * handlers so the widgets match the loaded model. The steps depend on their order, as noted
     * below.
     */
    public void initDPSection() {
        assert context != null;
        valuePercentageTab.initUI();
        valuePercentageTab.initDPSection(this);

        // The cast fails with a ClassCastException unless the frame's view config is a
        // ClarkAppFrameViewConfig.
        ClarkAppFrameViewConfig viewConfig = (ClarkAppFrameViewConfig)context.getAppFrameViewConfig();

        // The individual widgets bind to this wrapper instead of the section model, so their keys
        // refer to the item currently selected in referenceTable.
        individualSettingsModel = new ReferenceCalculationUtilities.IndividualSettingsPanelModel(model);
        defaultColorModel.setModelAndKey(individualSettingsModel, "individualColor", ReferenceCalculationUtilities.COLOR_DEFAULT);
        redColorModel.setModelAndKey(individualSettingsModel, "individualColor", ReferenceCalculationUtilities.COLOR_RED);
        grayColorModel.setModelAndKey(individualSettingsModel, "individualColor", ReferenceCalculationUtilities.COLOR_GRAY);
        colorCheckBox.setModelAndKey(individualSettingsModel, "individualColorCheckbox");
        nameCheckBox.setModelAndKey(individualSettingsModel, "individualNameCheckbox");
        iconCheckBox.setModelAndKey(individualSettingsModel, "individualIconCheckbox");
        formatCheckBox.setModelAndKey(individualSettingsModel, "individualFormatCheckbox");
        nameField.setModelAndKey(individualSettingsModel, "individualName");
        symbolChooser.initSelectionField(individualSettingsModel, "individualSymbol");
        formatChooser.initSelectionField(individualSettingsModel, "individualFormat");
        
        // The listeners are registered before the replay at the end of this method, so any change
        // events the model fires for those sets reach PropertyListener.
        model.getPropertyChangeFacade().addPropertyChangeListener("valueHolderOID", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("isDirectReference", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("isIndividualTTs", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("transactionTypeOIDs", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("positionExceptionOIDs", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("individualSettings", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener(exceptionOIDListEnabledKey, propertyListener);
        
        invertSignCheckBox.setModelAndKey(model, "invertSign");
        drillDownCheckBox.setModelAndKey(model, "drillDownEnabled");
        
        // Each radio model writes its Boolean into the shared key when selected.
        allRadioModel.setModelAndKey(model, "isIndividualTTs", Boolean.FALSE);
        individualRadioModel.setModelAndKey(model, "isIndividualTTs", Boolean.TRUE);
        
        directRadioModel.setModelAndKey(model, "isDirectReference", Boolean.TRUE);
        indirectRadioModel.setModelAndKey(model, "isDirectReference", Boolean.FALSE);

        // Offers positions from every ledger financial position model type except SPIEGEL, whose
        // OIDs StatisticsUtil collects.
        AccountSelectionFieldConfig config = AccountSelectionFieldConfig.create(StatisticsUtil.getAllPositionModelOIDs(EnumSet.complementOf(EnumSet.of(StatisticsUtil.LedgerFinancialPositionModelType.SPIEGEL))),
                                                                                                                                true, true);


        // The selection model passed last keeps the field and the model's valueHolderOID in step
        // in both directions.
        accountField.initSelectionField(       
                viewConfig, 
                config, 
                AccountSelectionFieldValidatorFactory.createAccountsAndPositionsWithoutSumFormulaRefFolderValidatorNotNull(),
                new ValueHolderSelectionModel());

        final LNTableSelectionModel selectionModel = referenceTable.getSelectionModel();
        selectionModel.setSelectionPolicy(1);
        // Row focus changes in the reference table now drive the properties panel through
        // selectionListener.
        selectionModel.addSelectionListener(selectionListener);
        
        // Must precede the replay: buildReferenceTable adds the sheet's column that the rows added
        // by onExceptionsChanged fill, and buildTabs reads isDirectReference.
        buildLayout();
        // The holder and reference type handlers reset what depends on them (direct, no
        // exceptions, no sign inversion); the loaded values are set again after they ran.
        Object loadedDirect = model.get("isDirectReference");
        // selectedNode is still null here, so hasDifferentTransactionCategory returns false and
        // isIndividualTTs keeps its loaded value; that is why only these three keys are saved.
        Object loadedExceptions = model.get("positionExceptionOIDs");
        Object loadedInvertSign = model.get("invertSign");
        // Example: loaded indirect with exceptions [7, 9] and invertSign true. The two handlers
        // leave direct TRUE, an empty list and FALSE, and the three sets that follow put back
        // indirect, [7, 9] and true.
        onValueHolderChanged();
        onDirectReferenceChanged();
        model.set("isDirectReference", loadedDirect);
        model.set("positionExceptionOIDs", loadedExceptions);
        model.set("invertSign", loadedInvertSign);
        // Recomputes the check box state and the referenced rows from the restored values.
        onExceptionsChanged();
        updateReferenceTypeRadios();
        // Focusing row 0 fires selectionListener, which loads the first referenced item into the
        // properties panel.
        selectFirstRow(referenceTable);
    }

    /**
     * applyExceptionEnabled casts model to this class, so the section relies on the model being
     * created from it.
     */
    public Class getDPSectionModelClass() {
        return ReferencePositionPropertiesDPSectionModel.class;
    }

    /**
     * Listener registrations here must match the removals in deactivate one for one, or a listener
     * would be added twice on a second activation.
     */
    public void activate() {
        model.activate();
        accountField.activate();
        exceptionsCheckBox.addActionListener(exceptionCheckListener);
        symbolChooser.addMouseListener(clickListener);
        formatChooser.addMouseListener(clickListener);
        
        defaultColorRadioButton.addMouseListener(clickListener);
        redColorRadioButton.addMouseListener(clickListener);
        grayColorRadioButton.addMouseListener(clickListener);
        valuePercentageTab.activate();
    }

    public void deactivate() {
        model.deactivate();
        accountField.deactivate();
        exceptionsCheckBox.removeActionListener(exceptionCheckListener);
        symbolChooser.removeMouseListener(clickListener);
        formatChooser.removeMouseListener(clickListener);
        defaultColorRadioButton.removeMouseListener(clickListener);
        redColorRadioButton.removeMouseListener(clickListener);
        grayColorRadioButton.removeMouseListener(clickListener);
        valuePercentageTab.deactivate();
    }

    /**
     * After the panels set their children's usability, updateTypeVisibility and
     * updateReferenceTypeRadios re-sync visibility and radio selection with the model.
     */
    public void setUsableComponents(boolean usable) {
        generalPanel.setUsable(usable);
        exceptionsPanel.setUsable(usable);
        referencedPanel.setUsable(usable);
        propertiesPanel.setUsable(usable);
        valuePercentageTab.setUsable(usable);
        updateTypeVisibility();
        updateReferenceTypeRadios();
    }

    /**
     * Three groups. The override widgets are unusable while no row is selected; otherwise a field
     * needs its check-box flag in the item's IndividualSetting, and the check boxes follow
     * enabled. The indirect radio, exception check box and exception editor need a value holder.
     * Anything else follows enabled.
     */
    public boolean shouldSetUsable(Usable usable, boolean enabled) {
        if (usable == nameField
                || usable == symbolChooser
                || usable == formatChooser
                || usable == defaultColorRadioButton
                || usable == redColorRadioButton
                || usable == grayColorRadioButton
                || usable == colorCheckBox
                || usable == nameCheckBox
                || usable == formatCheckBox
                || usable == iconCheckBox) {
            if (individualSettingsModel.getSelectedObject() == null) {
                return false;
            }

            ReferencePositionContainer.IndividualSettings individualSettings = (ReferencePositionContainer.IndividualSettings) model.get("individualSettings");
            // Settings are looked up by the object id of the item selected in referenceTable.
            ReferencePositionContainer.IndividualSetting setting = individualSettings.getIndividualSetting(individualSettingsModel.getSelectedObject().getObjectID());
            if (usable == nameField) {
                return enabled && setting.isIndividualName();
            }
            if (usable == symbolChooser) {
                return enabled && setting.isIndividualIcon();
            }
            if (usable == formatChooser) {
                return enabled && setting.isIndividualFormat();
            }
            if (usable == defaultColorRadioButton
                    || usable == redColorRadioButton
                    || usable == grayColorRadioButton) {
                return enabled && setting.isIndividualColor();
            }
        } else if (usable == indirectRadioButton
                 || usable == exceptionsCheckBox
                 || usable == exceptionEditor) {
            // getValueHolder throws when either OID key is unset; null here means no account or
            // position matched the OIDs.
            TreeDataNode node = getValueHolder(model);
            if (node == null) {
                return false;
            } else {
                // Example: an account holder has no child nodes according to getChildNodes, so the
                // indirect radio and the exception check box are turned off.
                boolean hasChildren = !getChildNodes(node).isEmpty();
                if (usable == indirectRadioButton) {
                    return hasChildren && enabled;
                } else if (usable == exceptionsCheckBox) {
                    return !isDirectReference(model) && hasChildren && enabled;
                } else {
                    // The exception editor depends only on the check box and enabled, not on
                    // children.
                    return exceptionsCheckBox.isSelected() && enabled;
                }
            }
        }

        return enabled;
    }

    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("ReferencePositionPropertiesDPSection");
    }

    public Data getTitle() {
        return UIText.DE("Eigenschaften");
    }

    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[] {
            new ChangeEventDetailPanelTitleComponent(context),
        };
    }

    // UI scaling support

    @Override
    public void uiScaleContextChanged(UIScaleContext context) {
        // Re-syncs the name check box height with the scaled field and rescales the 200 divider
        // set in buildSplitPane; invokeLater runs the divider change after the current event.
        super.uiScaleContextChanged(context);
        nameCheckBox.setMinimumHeightLike(nameField);
        LNSwingUtilities.invokeLater(() -> splitPane.setDividerLocation(context.scaleValue(200)));
        
    }

    /**
     * Sets up both list editors. The factory format is cloned each time, so attaching a cell
     * editor or formatter to the clone leaves the shared FORMAT_TRAVERSABLE_LEFT untouched.
     */
    private void initListEditors() {
        // The field offers bookable transaction types including currency differences;
        // onValueHolderChanged narrows it further with setRoot.
        transactionTypeField.initSelectionField(TransactionTypeSelectionFieldConfig.BOOKABLE_TRANSACTION_TYPES_INCLUDE_CURRENCYDIFF);
        LNCellFormat statTypeFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        statTypeFormat.setCellEditor(transactionTypeField);

        transactionTypeEditor.setModel(new TransactionTypeEditorModel(statTypeFormat));
        // Packs the enclosing window after each list edit so it fits the editor's rows; the
        // Optional skips this while the panel has no window.
        transactionTypeEditor.addListViewModelEditorListener(() -> {Optional.ofNullable(generalPanel.getXWindowOrNull()).ifPresent(XWindow::pack);});

        LNCellFormat formatExceptionNodes = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        formatExceptionNodes.setCellEditor(exceptionField);
        formatExceptionNodes.setCellContentFormatter(EmptyRowNameLNCellContentFormatter.emptyRowNameLNCellContentFormatterInstance);

        ExceptionEditorModel exceptionEditorModel = new ExceptionEditorModel(formatExceptionNodes);
        exceptionEditor.setModel(exceptionEditorModel);
        // Same packing as above, except while exceptionCheckListener is clearing the list.
        exceptionEditor.addListViewModelEditorListener(() -> {
            if(!exceptionUpdating) {
                Optional.ofNullable(generalPanel.getXWindowOrNull()).ifPresent(XWindow::pack);
            }
        });

    }

    /**
     * Tells whether the new holder's transaction category differs from the previous holder's. -1
     * means no category. Example: old account in category 5, new ledger position in 8 gives true;
     * a new holder of neither type gives -1 and false; an old holder without a category (-1) and a
     * new one with 8 gives true.
     */
    private boolean hasDifferentTransactionCategory() {
        if (selectedNode == null) {
            return false;
        }

        TreeDataNode dataNode = getValueHolder(model);
        long oldCategoryOID = -1;
        long newCategoryOID = -1;
        if (selectedNode instanceof TransactionCategoryOwner) {
            oldCategoryOID = ((TransactionCategoryOwner)selectedNode).getTransactionCategory().getObjectID();
        }

        if (dataNode instanceof AccountTreeDataNode) {
            newCategoryOID = ((AccountTreeDataNode)dataNode).getTransactionCategory().getObjectID();
        } else if ((Object) dataNode instanceof LedgerPositionTreeDataNode) {
            newCategoryOID = ((LedgerPositionTreeDataNode)(Object)dataNode).getTransactionCategory().getObjectID();
        }

        return newCategoryOID != oldCategoryOID && newCategoryOID != -1;
    }

    /**
     * Runs when the holder changes: it resets the settings tied to the old holder, records the new
     * one and refreshes the transaction type root and the referenced rows.
     */
    private void onValueHolderChanged() {
        TreeDataNode newValueHolder = getValueHolder(model);

        model.set("isDirectReference", Boolean.TRUE);
        // Must run before selectedNode is overwritten below, since it compares the old and new
        // holder.
        if (hasDifferentTransactionCategory()) {
            model.set("isIndividualTTs", Boolean.FALSE);
        }

        // Exceptions name children of the old holder, so a fresh empty list replaces them.
        model.set("positionExceptionOIDs", new ArrayList<>());
        model.set("invertSign", Boolean.FALSE);

        selectedNode = newValueHolder;

        // Makes the transaction type picker start from the holder's category; for other holder
        // types the previous root stays.
        if (newValueHolder instanceof TransactionCategoryOwner) {
            transactionTypeField.setRoot(((TransactionCategoryOwner)newValueHolder).getTransactionCategory());
        }


        onExceptionsChanged();
        selectFirstRow(referenceTable);
    }

    /**
     * Each switch between direct and indirect drops the exception list, then re-syncs the radios
     * and the referenced rows.
     */
    private void onDirectReferenceChanged() {
        boolean isDirect = isDirectReference(model);

        model.set("positionExceptionOIDs", new ArrayList<>());

        directRadioButton.setSelected(isDirect);
        indirectRadioButton.setSelected(!isDirect);

        onExceptionsChanged();
        selectFirstRow(referenceTable);
    }
    
    /**
     * Pushes isIndividualTTs into the radio pair and shows the transaction type editor only for
     * individual selection.
     */
    private void updateReferenceTypeRadios() {
        boolean isIndividualTT = (Boolean) model.get("isIndividualTTs");
        allRadioButton.setSelected(!isIndividualTT);
        individualRadioButton.setSelected(isIndividualTT);
        transactionTypeEditor.setVisible(isIndividualTT);
    }

    /**
     * Reads the choice from the radio model, which is bound to isIndividualTTs.
     */
    private void onIndividualTTsChanged() {
        // clear the selected transaction types when individual selection is switched off
        boolean isIndividualTT = individualRadioModel.isSelected();
        List oids = (List<Long>) model.get("transactionTypeOIDs");
        if(!isIndividualTT  && !oids.isEmpty()) {
            // The list is emptied in place, so the change has to be announced by the explicit fire
            // below.
            oids.clear();
            model.firePropertyChange("transactionTypeOIDs");
        }

        transactionTypeEditor.setVisible(isIndividualTT);
    }

    /**
     * Recomputes the referenced items, offers them as choices to the exception field and derives
     * the check box: on when exceptions exist, forced off for direct reference.
     * applyExceptionEnabled then fires the signal that runs updateExceptionUsability. Example:
     * indirect, account C(3), children A(1) and B(2), exceptions [2] gives references [C, A] and
     * the box checked.
     */
    private void onExceptionsChanged() {
        List<Long> exceptionIDs = getExceptionOIDs(model);
        boolean isDirect = isDirectReference(model);
        List<IdentifiableView> references = getReferencedItems(model);
        exceptionField.setPositionList(references);
        exceptionsCheckBox.setSelected(!exceptionIDs.isEmpty());
        if (isDirect) {
            exceptionsCheckBox.setSelected(false);
        }
        applyExceptionEnabled();
        updateReferenceRows(references);
    }

    /**
     * Rebuilds the rows from scratch and keeps the focused row when it is still in range,
     * otherwise moving it to the last row. Example: focus on row 3 with two references gives row
     * 1.
     */
    private void updateReferenceRows(List<IdentifiableView> references) {
        exceptionSheet.removeAllRows();

        for (IdentifiableView view : references) {
            TreeDataNode node = (TreeDataNode)view;
            exceptionSheet.addRow().setValue(node);
        }

        LNTableSelection selection = referenceTable.getSelectionModel().getSelection();
        if(selection.getFocusedCell() != null) {
            referenceTable.getSelectionModel().clearSelection(true);
            if(selection.getFocusedCell().getRow() < references.size()) {
                referenceTable.getSelectionModel().setSelection(selection, true, true);
            } else {
                referenceTable.getSelectionModel().setSelection(new LNTableSelection(references.size() - 1, 0), true, true);
            }
        }
        // Announces the changed rows after the selection has been restored.
        exceptionSheet.fireSheetChanged();
    }

    /**
     * An unset flag counts as indirect reference.
     */
    private boolean isDirectReference(PanelModel model) {
        Boolean direct = (Boolean)model.get("isDirectReference");
        return direct != null && direct;
    }

    /**
     * Throws rather than returning a default, so callers can rely on a real model OID.
     */
    private long getReferencePositionModelOID(PanelModel model) {
        Long referencePositionModelOID = (Long)model.get("ReferencePositionModelOID");
        if(referencePositionModelOID == null) {
            throw new RuntimeException("reference position model oid is null!");
        }
        return referencePositionModelOID.longValue();
    }
    
    /**
     * Returns the model's own list, so callers that clear it change the model's state and must
     * fire the change themselves.
     */
    private List<Long> getExceptionOIDs(PanelModel model) {
        return (List<Long>) model.get("positionExceptionOIDs");
    }

    /**
     * Direct reference yields just the holder. Indirect reference yields the holder's accounts and
     * then its child nodes, minus the exception OIDs. The cast to PositionTreeDataNode relies on
     * indirect reference only being reachable for holders with child nodes, and getChildNodes
     * gives accounts none.
     */
    private List<IdentifiableView> getReferencedItems(PanelModel model) {
        TreeDataNode node = getValueHolder(model);
        boolean isDirectRef = (Boolean)model.get("isDirectReference");
        List<Long> exceptionOIDs = getExceptionOIDs(model);
        if (isDirectRef) {
            return Collections.<IdentifiableView> singletonList(node);
        } else {
           // A set gives a constant-time membership test for each candidate.
           Set<Long> exceptionOIDSet = new HashSet<Long>(exceptionOIDs);
           List<IdentifiableView> referencesList = new ArrayList<IdentifiableView>(AccountManager.getInstance().getAccounts((PositionTreeDataNode)node));
           referencesList.addAll(node.getChildren());
           List<IdentifiableView> filteredReferenceList = new ArrayList<IdentifiableView>(referencesList.size());
           for (IdentifiableView view : referencesList) {
               if (!exceptionOIDSet.contains(view.getObjectID())) {
                   filteredReferenceList.add(view);
               }
           }
           return filteredReferenceList;
        }
    }

    /**
     * Looks the holder OID up as an account first, then as a position in the reference position
     * model. It throws when either OID is unset and returns null only when neither lookup matches.
     */
    private TreeDataNode getValueHolder(PanelModel model) {
        Long holderOID = (Long) model.get("valueHolderOID");
        Long modelOID = (Long) model.get("ReferencePositionModelOID");
        if (holderOID == null || modelOID == null) {
            throw new RuntimeException("reference value holder or model oid null!");
        }

        TypeOwnerTreeDataNode node = AccountManager.getInstance().getAccount(holderOID);
        if(node == null) {
            node = StatisticsUtil.getPosition(modelOID, holderOID.longValue());
        }
        return node;
    }

    /**
     * Builds the whole form. initListEditors runs first so the editors have models before the
     * general and exception panels place them, and the split pane is assembled from panels filled
     * earlier.
     */
    private void buildLayout() {
        initListEditors();
        buildReferenceTable();
        buildGeneralPanel();
        buildExceptionPanel();
        buildReferencedPanel();
        buildIndividualPanel();
        buildSplitPane();
        buildTabs();
        // The general panel keeps its natural height and the tabbed pane takes the remaining
        // space.
        VerticalFormFlowLayout fl = VerticalFormFlowLayout.create(this, false, false, false, false);
        fl.addRow(generalPanel);
        fl.addFillableRow(tabbedPane);
    }

    /**
     * updateExceptionTab runs while the model is still empty, so for indirect reference the
     * exceptions tab lands first, ahead of the two tabs added next.
     */
    private void buildTabs() {
        tabbedPane.setTabPlacement(SwingConstants.TOP);
        updateExceptionTab();
        tabbedPaneModel.addTab(splitPane, (UIText.DE("Referenzierte Positionen/Konten")));
        tabbedPaneModel.addTab(valuePercentageTab, valuePercentageTab.getTitle());
    }

    private void buildSplitPane() {
        splitPane.setLeftComponent(referencedPanel);
        splitPane.setRightComponent(propertiesPanel);
        splitPane.setHorizontalDividerLocation(200);
    }

    /**
     * Focusing row 0 also fires selectionListener, so the properties panel follows the first
     * referenced item.
     */
    private void selectFirstRow(SheetTable referenceTable2) {
        referenceTable2.getSelectionModel().clearSelection(true);
        referenceTable2.getSelectionModel().setSelection(new LNTableSelection(0, 0), true, true);
    }

    /**
     * Inserts the exceptions panel at index 0 for indirect reference and removes it for direct
     * reference if it is present.
     */
    private void updateExceptionTab() {
        if (!(Boolean)model.get("isDirectReference")) {
            tabbedPaneModel.insertTab(0, exceptionsPanel, (UIText.DE("Ausnahmen")), Symbol.NIL, Text.NIL);
        } else {
            if (hasTab(exceptionsPanel)) {
                tabbedPaneModel.removeTab(exceptionsPanel);
            }
        }
    }

    /**
     * Compares by identity, since the tabs are the section's own panel instances.
     */
    private boolean hasTab(JComponent component) {
        for (int i = 0; i < tabbedPaneModel.getTabCount(); i++) {
            if (tabbedPaneModel.getTabAt(i) == component) {
                return true;
            }
        }

        return false;
    }

    /**
     * Lays out the override rows: row 0 caption, row 1 name, row 2 symbol or color, row 3 format.
     * Column 1 holds the check boxes, and column 3 gets a spare panel that absorbs extra width.
     */
    private void buildIndividualPanel() {
        defaultColorRadioButton.setModel(defaultColorModel);
        redColorRadioButton.setModel(redColorModel);
        grayColorRadioButton.setModel(grayColorModel);

        // The group keeps the three buttons mutually exclusive on screen, in addition to their
        // models sharing the individualColor key.
        ButtonGroup group = new ButtonGroup();
        group.add(defaultColorRadioButton);
        group.add(redColorRadioButton);
        group.add(grayColorRadioButton);

        InnerFormPanel panel = new InnerFormPanel();
        HorizontalFormFlowLayout flowLayout = HorizontalFormFlowLayout.createForRadioButtons(panel);
        flowLayout.addColumn(defaultColorRadioButton);
        flowLayout.addColumn(redColorRadioButton);
        flowLayout.addColumn(grayColorRadioButton);
        
        defaultColorRadioButton.setForeground(LookAndFeel.COLOR_FOREGROUND_BLUE);
        redColorRadioButton.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
        grayColorRadioButton.setForeground(LookAndFeel.COLOR_FOREGROUND_GREY);
        
        LNLabel individualCaption = LNLabel.createCaption((UIText.DE("Individuell")));
        
        // Matching the check box height to the text field keeps the name row aligned;
        // uiScaleContextChanged repeats this after scaling.
        nameCheckBox.setMinimumHeightLike(nameField);
        
        propertiesPanel.add(1, 0, individualCaption);
        propertiesPanel.add(0, 1, nameCaption, FormLayout.LABEL_WEST);
        propertiesPanel.add(1, 1, nameCheckBox, FormLayout.CENTER);
        propertiesPanel.add(2, 1, 2, 1, nameField, FormLayout.HORIZONTAL_FILL);        
        
        propertiesPanel.add(0, 2, symbolCaption);
        propertiesPanel.add(1, 2, iconCheckBox, FormLayout.CENTER);
        propertiesPanel.add(2, 2, symbolChooser, FormLayout.HORIZONTAL_FILL);
        propertiesPanel.add(3, 2, new InnerFormPanel());
        // Placed on the same grid row as the symbol widgets; selectionListener makes only one of
        // the two sets visible.
        propertiesPanel.add(0, 2, colorCaption);
        propertiesPanel.add(1, 2, colorCheckBox, FormLayout.CENTER);
        propertiesPanel.add(2, 2, panel);
        propertiesPanel.add(0, 3, formatCaption);
        propertiesPanel.add(1, 3, formatCheckBox, FormLayout.CENTER);
        propertiesPanel.add(2, 3, formatChooser, FormLayout.HORIZONTAL_FILL);
        propertiesPanel.addColToFillIfSpaceAvailable(3);
    }

    /**
     * The table sits in row 1 and takes all spare width and height.
     */
    private void buildReferencedPanel() {
        referencedPanel.add(0, 1, referenceTable, FormPanel.BOTH_FILL);
        referencedPanel.addRowToFillIfSpaceAvailable(1);
        referencedPanel.addColToFillIfSpaceAvailable(0);
    }

    /**
     * Check box, caption and list editor are stacked in one column, and the editor's row may
     * shrink when space runs short.
     */
    private void buildExceptionPanel() {
        exceptionsPanel.add(0, 0, exceptionsCheckBox);
        exceptionsPanel.add(0, 1, exceptionsCaption);
        exceptionsPanel.add(0, 2, exceptionEditor, FormPanel.HORIZONTAL_FILL);
        exceptionsPanel.addColToFillIfSpaceAvailable(0);
        exceptionsPanel.setRowToCrunchIfNecessary(2, 50);

        // The initial visibility comes from the loaded list; after that updateExceptionUsability
        // drives it from the check box.
        boolean emptyException = ((List)model.get("positionExceptionOIDs")).isEmpty();
        exceptionsCaption.setVisible(!emptyException);
        exceptionEditor.setVisible(!emptyException);
    }

    /**
     * Grid rows: 0 type, 1 holder field, 2 transaction types or info panel in the same cell, 3
     * direct/indirect radios, 4 drill-down, 5 sign inversion.
     */
    private void buildGeneralPanel() {
        allRadioButton.setModel(allRadioModel);
        individualRadioButton.setModel(individualRadioModel);

        directRadioButton.setModel(directRadioModel);
        indirectRadioButton.setModel(indirectRadioModel);

        // The group keeps direct and indirect mutually exclusive on screen;
        // onDirectReferenceChanged also sets both buttons explicitly.
        ButtonGroup group = new ButtonGroup();
        group.add(directRadioButton);
        group.add(indirectRadioButton);

        InnerFormPanel panel = new InnerFormPanel();
        VerticalFormFlowLayout flowLayout = VerticalFormFlowLayout.createEmbeddedDefault(panel);
        flowLayout.addRow(directRadioButton);
        flowLayout.addRow(indirectRadioButton);
        flowLayout.setVerticalGapBefore(indirectRadioButton, FormGap.MINOR_GAP);

        generalPanel.add(0, 0, LNLabel.createCaption((UIText.DE("Typ:"))), FormPanel.LABEL_WEST);
        generalPanel.add(1, 0, LNLabel.createMessageLabel((UIText.DE("Referenz"))), FormPanel.HORIZONTAL_FILL);
        generalPanel.add(0, 1, LNLabel.createCaption((UIText.DE("Position/Konto:"))), FormPanel.LABEL_WEST);
        generalPanel.add(1, 1, 2, 1, accountField, FormPanel.WEST);
        generalPanel.add(0, 2, transactionTypesCaption, FormPanel.LABEL_WEST);
        generalPanel.add(1, 2, 2, 1, transactionTypesPanel, FormPanel.BOTH_FILL);
        // Shares the cell with transactionTypesPanel; updateTypeVisibility shows one of the two.
        generalPanel.add(1, 2, 2, 1, infoPanel, FormPanel.BOTH_FILL);
        generalPanel.add(0, 3, LNLabel.createCaption((UIText.DE("Referenztyp:"))), FormPanel.LABEL_WEST);
        generalPanel.add(1, 3, 3, 1, panel, FormPanel.HORIZONTAL_FILL);
        generalPanel.add(0, 4, 3, 1, drillDownCheckBox);
        generalPanel.add(0, 5, 3, 1, invertSignCheckBox);
        generalPanel.addColToFillIfSpaceAvailable(1);
        generalPanel.enableToggling("referencePositionPropertiesDPSection");
       
        ButtonGroup bg = new ButtonGroup();
        bg.add(allRadioButton);
        bg.add(individualRadioButton);
        
        // The transaction type editor sits to the right of the individual radio button and takes
        // the spare space of that row and column.
        FormLayout layout = FormLayout.createEmbeddedDefault(transactionTypesPanel);
        layout.add(0, 0, allRadioButton, FormPanel.NORTHWEST);
        layout.add(0, 1, individualRadioButton, FormPanel.NORTHWEST);
        layout.add(1, 1, transactionTypeEditor, FormLayout.HORIZONTAL_FILL);
        layout.setVerticalGapBefore(individualRadioButton, FormGap.MINOR_GAP);
        layout.addRowToFillIfSpaceAvailable(1);
        layout.setRowToCrunchIfNecessary(1, 40);
        layout.addColumnToFillIfSpaceAvailable(1);
        layout.setColumnToCrunchIfNecessary(1, 10);
        
        // Shown instead of the transaction type choice when the model type is TransactionCategory,
        // see updateTypeVisibility.
        LNLabel infoLabel = new LNLabel(UIText.DE("Bewegungsarten sind nur für Bilanzpositionen und -konten wählbar."));
        FormLayout infoLayout = FormLayout.createEmbeddedDefault(infoPanel);
        infoLayout.add(1, 1, infoLabel, FormLayout.NORTH_FILL);
        infoLayout.addColumnToFillIfSpaceAvailable(1);
        infoLayout.setColumnToCrunchIfNecessary(1, 150);
    }

    /**
     * The table shows one name column over exceptionSheet.
     */
    private void buildReferenceTable() {
        referenceTable.setSheet(exceptionSheet);

        LNCellFormat infoFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        infoFormat.setCellContentFormatter(EmptyRowNameLNCellContentFormatter.emptyRowNameLNCellContentFormatterInstance);
        Column nameColumn = exceptionSheet.addColumn();
        nameColumn.setFormat(infoFormat);
        nameColumn.setColumnAdjustingWeight(1.0);
        nameColumn.setCellType(variableNameCellType);

        // A placeholder row that lets the table measure one row height for its minimum size of six
        // rows; updateReferenceRows later replaces all rows.
        exceptionSheet.addRow();
        referenceTable.setMinimumSize(new Dimension(160, exceptionSheet.getRow(0).getRowHeight() * 6));
    }

    /**
     * Accounts and unknown view types have no child nodes; a position yields its child positions
     * followed by its accounts.
     */
    private List<TreeDataNode> getChildNodes(IdentifiableView view) {
        if (view instanceof AccountTreeDataNode) {
            return new ArrayList<TreeDataNode>();
        }

        List<TreeDataNode> childrenList = new ArrayList<TreeDataNode>();

        if (view instanceof PositionTreeDataNode) {
            PositionTreeDataNode positionTreeDataNode = (PositionTreeDataNode)view;
            childrenList.addAll(positionTreeDataNode.getChildren());
            childrenList.addAll(AccountManager.getInstance().getAccounts(positionTreeDataNode));
        }

        return childrenList;

    }

    /**
     * Stores the check box state in the section model and fires the signal key, which
     * PropertyListener turns into updateExceptionUsability.
     */
    private void applyExceptionEnabled() {
        ((ReferencePositionPropertiesDPSectionModel)model).setExceptionRequired(exceptionsCheckBox.isSelected());
        model.firePropertyChange(exceptionOIDListEnabledKey);
    }

    /**
     * Applies the shouldSetUsable rules for the indirect radio, the exception check box and the
     * editor, using the exceptions panel's usability as the enabled input. The caption and editor
     * are shown only while the box is checked.
     */
    private void updateExceptionUsability() {
        boolean isExceptionOn = exceptionsCheckBox.isSelected();
        TreeDataNode node = getValueHolder(model);
        if (node == null) {
            return;
        }

        List<TreeDataNode> nodes = getChildNodes(node);
        boolean hasChildren = !nodes.isEmpty();

        indirectRadioButton.setUsable(hasChildren && exceptionsPanel.isUsable());
        exceptionsCheckBox.setUsable(!isDirectReference(model) && hasChildren && exceptionsPanel.isUsable());
        exceptionsCaption.setVisible(isExceptionOn);
        exceptionEditor.setVisible(isExceptionOn);
        exceptionEditor.setUsable(isExceptionOn && exceptionsPanel.isUsable());
    }

    /**
     * Applies the shouldSetUsable rules for the override widgets, using the properties panel's
     * usability as the enabled input. It does nothing while no row is selected.
     */
    private void updateIndividualUsability() {
        if(individualSettingsModel.getSelectedObject() == null) {
            return;
        }

        ReferencePositionContainer.IndividualSettings individualSettings = (ReferencePositionContainer.IndividualSettings) model.get("individualSettings");
        ReferencePositionContainer.IndividualSetting setting = individualSettings.getIndividualSetting(individualSettingsModel.getSelectedObject().getObjectID());

        boolean isPropertiesPanelUsable = propertiesPanel.isUsable();

        nameField.setUsable(isPropertiesPanelUsable && setting.isIndividualName());
        symbolChooser.setUsable(isPropertiesPanelUsable && setting.isIndividualIcon());
        formatChooser.setUsable(isPropertiesPanelUsable && setting.isIndividualFormat());
        defaultColorRadioButton.setUsable(isPropertiesPanelUsable && setting.isIndividualColor());
        redColorRadioButton.setUsable(isPropertiesPanelUsable && setting.isIndividualColor());
        grayColorRadioButton.setUsable(isPropertiesPanelUsable && setting.isIndividualColor());
        colorCheckBox.setUsable(isPropertiesPanelUsable);
        nameCheckBox.setUsable(isPropertiesPanelUsable);
        formatCheckBox.setUsable(isPropertiesPanelUsable);
        iconCheckBox.setUsable(isPropertiesPanelUsable);
    }

    /**
     * TransactionCategory models hide the transaction type choice and show the info label; other
     * model types do the reverse. The invalidation makes the general panel lay out again.
     */
    private void updateTypeVisibility() {
        PositionModelType modelType = (PositionModelType)model.get("statisticModelType");
        if (modelType != PositionModelType.TransactionCategory) {
            transactionTypesPanel.setVisible(true);
            infoPanel.setVisible(false);
            transactionTypesCaption.setVisible(true);
        } else {
            transactionTypesPanel.setVisible(false);
            infoPanel.setVisible(true);
            transactionTypesCaption.setVisible(false);
        }
        LNSwingUtilities.invalidateContainerTree(generalPanel);
    }

    /**
     * Keeps transaction type OIDs in the model list while the editor works with transaction type
     * objects; the conversion runs in both directions below.
     */
    private class TransactionTypeEditorModel extends SimplePanelModelListEditorModel {

        private TransactionTypeEditorModel(LNCellFormat masterCellFormat) {
            super(ReferencePositionPropertiesDPSection.this.model, "transactionTypeOIDs", UIText.DE("Bewegungsarten"), masterCellFormat, new LNTableCellType("referencePositionTransactionType"));
        }

        public Object getValue(int row, int col) {
            final Object valueOID = super.getValue(row, col);
            // Non-Long values, such as an empty row's null, pass through unchanged.
            if (!(valueOID instanceof Long)) return valueOID;
            return TransactionTypeHandler.getInstance().getTransactionType(((Long)valueOID).longValue());
        } 

        public void setValue(int row, int col, Object value) {
            super.setValue(row, col, ((IdentifiableView)value).getObjectID());
        }

        public void insertRow(int index, Object value) {
            super.insertRow(index, ((IdentifiableView)value).getObjectID());
        }

        /**
         * Rejects a type whose OID is already in the list, so each transaction type appears once.
         */
        public boolean isMasterColumnValueInsertable(Object newValue) {
            // check if the new value is already in list
            return !getList().contains(((IdentifiableView)newValue).getObjectID());
        }
    }

    /**
     * Keeps exception OIDs in the model list while the editor shows position or account nodes.
     */
    private final class ExceptionEditorModel extends SimplePanelModelListEditorModel<Long> {

        private ExceptionEditorModel(LNCellFormat masterCellFormat) {
            super(ReferencePositionPropertiesDPSection.this.model, "positionExceptionOIDs", UIText.DE("Konten/Positionen"), masterCellFormat, new LNTableCellType("referencePositionAccount"));
        }

        public Object getValue(int row, int col) {
            Object value = super.getValue(row, col);
            if (value == null) {
                return null;
            }
            // Resolves the OID as a position of the reference position model first and falls back
            // to an account, the reverse order of getValueHolder.
            long valueOID = (Long)value;
            PositionTreeDataNode globalPos = StatisticsUtil.getPosition(ReferencePositionPropertiesDPSection.this.getReferencePositionModelOID(ReferencePositionPropertiesDPSection.this.model),
                    valueOID);
            return globalPos == null ? AccountManager.getInstance().getAccount(valueOID) : globalPos;
        }

        public void setValue(int row, int col, Object value) {
            super.setValue(row, col, ((TreeDataNode)value).getObjectID());
        }

        public void insertRow(int index, Object value) {
            super.insertRow(index, ((TreeDataNode)value).getObjectID());
        }

        /**
         * Rejects a node whose OID is already excluded, so each exception appears once.
         */
        public boolean isMasterColumnValueInsertable(Object newValue) {
            // check if the new value is already in list
            return !getList().contains(((TreeDataNode)newValue).getObjectID());
        }

        /**
         * Allows a further empty exception row only while the holder has more than one child node
         * and more than one item is still referenced. Example: three children with two exceptions
         * leaves one referenced item, so no row is offered.
         */
        public boolean isEmptyRowAddableAfter(int row) {
            TreeDataNode valueHolder = ReferencePositionPropertiesDPSection.this.getValueHolder(
                    ReferencePositionPropertiesDPSection.this.model);
            List<TreeDataNode> children = ReferencePositionPropertiesDPSection.this.getChildNodes(valueHolder);
            return children.size() > 1
                    && ReferencePositionPropertiesDPSection.this.getReferencedItems(
                            ReferencePositionPropertiesDPSection.this.model).size() > 1;
        }
    }

    /**
     * Adapts the model's holder keys to the selection model expected by accountField.
     */
    private class ValueHolderSelectionModel
            extends AbstractSelectionModel
            implements PropertyChangeListener {

        private ValueHolderSelectionModel() {
            ReferencePositionPropertiesDPSection.this.model.getPropertyChangeFacade().addPropertyChangeListener("valueHolderOID", this);
        }

        public Object getSelection() {
            return getValueHolder(ReferencePositionPropertiesDPSection.this.model);
        }

        /**
         * The model OID is set before the holder OID, because the valueHolderOID change runs
         * onValueHolderChanged, which resolves the holder through ReferencePositionModelOID. Any
         * other non-null value type throws.
         */
        public void setSelection(Object value) {
            if (value instanceof PositionTreeDataNode) {
                PositionTreeDataNode position = (PositionTreeDataNode)value;
                ReferencePositionPropertiesDPSection.this.model.set("ReferencePositionModelOID", position.getPositionModelOID());
                ReferencePositionPropertiesDPSection.this.model.set("valueHolderOID", position.getObjectID());
            } else if (value instanceof AccountTreeDataNode) {
                AccountTreeDataNode account = (AccountTreeDataNode)value;
                ReferencePositionPropertiesDPSection.this.model.set("ReferencePositionModelOID", account.getPositionModelOID());
                ReferencePositionPropertiesDPSection.this.model.set("valueHolderOID", account.getObjectID());
            } else {
                throw new IllegalStateException("snh: unknown valueHolder type: " + value.getClass());
            }
        }

        /**
         * Forwards each valueHolderOID change as a selection event so the field shows the new
         * holder.
         */
        public void propertyChange(PropertyChangeEvent event) {
            fireSelectionModelEvent(event.getSource(), event.getOldValue(), event.getNewValue());
        }
    }

    /**
     * Clicking a widget whose override is switched off turns its check-box flag on and hands over
     * focus. Clicking a color radio turns on the color flag and selects that radio.
     */
    private final class ReferenceClickListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getSource() == nameField && !nameCheckBox.isSelected()) {
                individualSettingsModel.set("individualNameCheckbox", true);
                nameField.requestFocus();
            }
            else if (e.getSource() == symbolChooser && !iconCheckBox.isSelected()) {
                individualSettingsModel.set("individualIconCheckbox", true);
                symbolChooser.requestFocus();
            }
            else if (e.getSource() == formatChooser && !formatCheckBox.isSelected()) {
                individualSettingsModel.set("individualFormatCheckbox", true);
                formatChooser.requestFocus();
            }
            else if (e.getSource() == defaultColorRadioButton
                    || e.getSource() == redColorRadioButton
                    || e.getSource() == grayColorRadioButton) {
                individualSettingsModel.set("individualColorCheckbox", true);
                ((LNRadioButton)e.getSource()).setSelected(true);
            }
        }
    }
    
    /**
     * The signal key runs updateExceptionUsability and returns. Every other event, including
     * unmatched names, falls through to updateTypeVisibility and updateIndividualUsability.
     */
    private class PropertyListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent event) {
            if(Util.equals(event.getPropertyName(), exceptionOIDListEnabledKey)) {
                updateExceptionUsability();
                return;
            } else if (Util.equals(event.getPropertyName(), "valueHolderOID")) {
                onValueHolderChanged();
            } else if (Util.equals(event.getPropertyName(), "isDirectReference")) {
                onDirectReferenceChanged();
                // Adds or removes the exceptions tab after the reference type has changed.
                updateExceptionTab();
            } else if (Util.equals(event.getPropertyName(), "isIndividualTTs")) {
                onIndividualTTsChanged();
                // The transaction type editor may have appeared or disappeared, so the window is
                // packed to its new size.
                Optional.ofNullable(generalPanel.getXWindowOrNull()).ifPresent(XWindow::pack);
            }  else if (Util.equals(event.getPropertyName(), "positionExceptionOIDs")) {
                // Rebuilds the referenced rows, because each exception removes an item from the
                // indirect reference list.
                onExceptionsChanged();
            }
            updateTypeVisibility();
            updateIndividualUsability();
        }
    }
}
