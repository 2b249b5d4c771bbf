/*
 * Builds the view configuration dialog, fills its controls from a ClarkAppFrameViewConfig, shows
 * it through DialogBuilder and reads every control back into a ResultMap keyed by setting name.
 * The static showDialog is the only entry point. The private constructor calls applyConfiguration,
 * which first lays out all panels, then copies the stored settings into the controls, and only
 * afterwards registers the listeners that couple controls, so loading values does not trigger
 * those couplings. While the dialog is open, those listeners keep the digit panels, the zero-value
 * hiding options, the account filter and the traffic light thresholds consistent. Two permissions
 * checked through SecurityManager decide whether the account filter and the comment option appear,
 * and whether an account show type is reported at all.
 */
package com.calnolio.summa.client.viewconfig;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.field.AbstractNumberField;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.viewconfig.DigitAndPeriodViewConfig;
import com.calnolio.summa.shared.viewconfig.DigitAndPeriodViewConfig.DecimalDigitType;
import com.calnolio.summa.shared.viewconfig.DigitAndPeriodViewConfig.ViewType;
import com.calnolio.summa.shared.viewconfig.HideElementsConfiguration;

import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;

import jvm.ui_svg.resources.SwingIcon;

import ln.base_data.i18n.UIText;
import ln.ui_data.ColorStore;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

/**
 * Each instance owns one set of controls for a single dialog run; the controls are fields so the
 * build and is methods can still read them after the dialog has closed.
 */
public class ViewConfigurationDialogCreator {

    private final LNLabel zeroRowsCaption = LNLabel.createCaption(UIText.DE("Welche Zeilen bzw. Spalten, die nur Nullwerte enthalten, sollen automatisch ausgeblendet werden?"));
    private final LNLabel accountDimensionLabel = LNLabel.createMenuLabel(UIText.DE("Dimension Konten/Positionen:"), true);
    private final LNLabel otherDimensionsLabel = LNLabel.createMenuLabel(UIText.DE("weitere Dimensionen:"), true);
    /**
     * The ten hide checkboxes map one-to-one onto HideElementsConfiguration; match them by getter
     * in applyHideElements and by argument position in buildHideElementsConfiguration, not by the
     * order of these fields.
     */
    private final LNCheckBox accountsCheckBox = new LNCheckBox(UIText.DE("Konten"), false);
    private final LNCheckBox positionsCheckBox = new LNCheckBox(UIText.DE("Positionen"), false);
    private final LNCheckBox organisationElementsCheckBox = new LNCheckBox(UIText.DE("Organisationselemente"), false);
    private final LNCheckBox valuationLevelsCheckBox = new LNCheckBox(UIText.DE("Bewertungsebenen"), false);
    private final LNCheckBox partnersCheckBox = new LNCheckBox(UIText.DE("Partner (DE:MZ)"), false);
    private final LNCheckBox transactionTypesCheckBox = new LNCheckBox(UIText.DE("Bewegungsarten"), false);
    private final LNCheckBox calculationSumsCheckBox = new LNCheckBox(UIText.DE("Summen/Zwischensummen"), false);
    private final LNCheckBox formulasCheckBox = new LNCheckBox(UIText.DE("Formeln"), false);
    private final LNCheckBox timeSeriesCheckBox = new LNCheckBox(UIText.DE("Zeitreihen"), false);
    private final LNCheckBox consolidationSumsCheckBox = new LNCheckBox(UIText.DE("Summen/Zwischensummen in den Organisationselementen"));
    /**
     * Both radios share a ButtonGroup built in buildLayout; the second one being selected is what
     * isInvertRates reports as true.
     */
    private final LNRadioButton transactionToDisplayRadio = new LNRadioButton(UIText.DE("1 Transaktionswährung = x Anzeigewährung"));
    private final LNRadioButton displayToTransactionRadio = new LNRadioButton(UIText.DE("1 Anzeigewährung = x Transaktionswährung"));
    private final LNCheckBox fiveDigitsCheckBox = new LNCheckBox(UIText.DE("max. 5 Nachkommastellen anzeigen"));
    /**
     * These are grouped and placed in the dialog only when the user may view not booked accounts;
     * the listeners still set them otherwise, but buildAccountShowType then ignores them.
     */
    private final LNRadioButton bookedAccountsOnlyRadio = new LNRadioButton(UIText.DE("nur Konten mit Buchungen anzeigen"));
    private final LNRadioButton allAccountsRadio = new LNRadioButton(UIText.DE("alle Konten anzeigen"));
    private final LNCheckBox showCommentsCheckBox = new LNCheckBox(UIText.DE("Kommentare anzeigen"));

    /**
     * These three boxes activate the green, yellow and red thresholds; the yellow and red boxes
     * carry the same label and are told apart only by the icon placed next to their field.
     */
    private final LNCheckBox positiveDeviationCheckBox = new LNCheckBox(UIText.DE("positive Abweichung ab"));
    private final LNCheckBox yellowRangeCheckBox = new LNCheckBox(UIText.DE("negative Abweichung ab"));
    private final LNCheckBox redRangeCheckBox = new LNCheckBox(UIText.DE("negative Abweichung ab"));
    /**
     * Each threshold field starts at zero; when its checkbox is cleared, updateTrafficLightFields
     * makes it unusable and resets it to zero, so a deactivated range is reported as 0.0.
     */
    private final PercentageNumberField greenRangeField = new PercentageNumberField(new PercentageNumber(0L, 4, true), 0.0, 1.0);
    private final PercentageNumberField yellowRangeField = new PercentageNumberField(new PercentageNumber(0L, 4, true), 0.0, 1.0);
    private final PercentageNumberField redRangeField = new PercentageNumberField(new PercentageNumber(0L, 4, true), 0.0, 1.0);

    /**
     * The view type group; its selection decides which of the two digit panels is visible.
     */
    private final LNRadioButton standardRadio = new LNRadioButton(UIText.DE("Standard"));
    private final LNRadioButton thousandRadio = new LNRadioButton(UIText.DE("in Tausend"));
    private final LNRadioButton millionRadio = new LNRadioButton(UIText.DE("in Millionen"));

    /**
     * These are the digit choices for the thousand and million views;
     * buildDigitAndPeriodViewConfig maps them to WITHOUT, ONE, TWO or THREE.
     */
    private final LNRadioButton withoutDigitsRadio = new LNRadioButton(UIText.DE("ohne"));
    private final LNRadioButton oneDecimalRadio = new LNRadioButton(UIText.DE("1 Nachkommastelle"));
    private final LNRadioButton twoDecimalRadio = new LNRadioButton(UIText.DE("2 Nachkommastellen"));
    private final LNRadioButton threeDecimalRadio = new LNRadioButton(UIText.DE("3 Nachkommastellen"));
    /**
     * These are the digit choices for the standard view, mapped only to WITHOUT or TWO.
     */
    private final LNRadioButton noDecimalRadio = new LNRadioButton(UIText.DE("ohne Nachkommastellen"));
    private final LNRadioButton withDecimalRadio = new LNRadioButton(UIText.DE("mit Nachkommastellen"));

    /**
     * Both panels are created in buildLayout rather than at declaration and share one grid cell;
     * updateDigitPanelVisibility shows exactly one of them and must not run before buildLayout, or
     * these are still null.
     */
    private InnerFormPanel nonDefaultDigitsPanel;
    private InnerFormPanel defaultDigitsPanel;

    private final LNCheckBox diffAbsCheckBox = new LNCheckBox(UIText.DE("Differenz absolut"));
    private final LNCheckBox diffRelCheckBox = new LNCheckBox(UIText.DE("Differenz in %"));
    private final LNCheckBox quarterSubtotalCheckBox = new LNCheckBox(UIText.DE("Zwischensumme nach Quartalen"));
    private final LNCheckBox yearSubtotalCheckBox = new LNCheckBox(UIText.DE("Zwischensumme nach Jahren"));
    private final LNCheckBox totalCheckBox = new LNCheckBox(UIText.DE("Gesamtsumme"));

    /**
     * This is the root of all controls; showDialog wraps it in a scroll pane as the dialog
     * content.
     */
    private final LNPanel contentPanel = new LNPanel();

    /**
     * All three threshold fields share this listener. An edit to yellow raises red, and an edit to
     * red lowers yellow, so the field just edited keeps its value. Events from the green field
     * match neither branch and change nothing.
     */
    private final PropertyChangeListener rangeChangeListener = event -> {
        if (event.getSource() == yellowRangeField) {
            adjustTrafficLightRanges(false);
        } else if (event.getSource() == redRangeField) {
            adjustTrafficLightRanges(true);
        }
    };

    /**
     * Creates and shows a dialog to configure view options.
     *
     * @param owner the owner window/frame of the dialog
     * @param configuration The current view configuration.
     * @return The user settings.
     */
    public static ResultMap<String> showDialog(UIContext owner, ClarkAppFrameViewConfig configuration) {
        // Constructing the creator already builds the layout and applies the configuration, so the
        // panel is complete before the dialog is created.
        ViewConfigurationDialogCreator configurationDialogCreator = new ViewConfigurationDialogCreator(configuration);

        XOKCancelDialog dialog = DialogBuilder.forOKCancel(owner)
                .owner(owner)
                .title(UIText.DE("Ansicht konfigurieren"))
                .content(LNScrollPane.create(configurationDialogCreator.contentPanel))
                .minimumSize(1000, 700)
                .create();

        dialog.show();
        // The settings are read only after show returns. The ResultMap carries the cancel flag,
        // and every setting below is filled in even for a canceled dialog, so that flag alone
        // tells callers whether to apply them.
        ResultMap<String> result = new ResultMap<>(dialog.isCanceled());

        // The keys are plain strings; a caller reading the map must use exactly these names.
        result.set("hideElementsConfiguration", configurationDialogCreator.buildHideElementsConfiguration());
        result.set("trafficLightConfiguration", configurationDialogCreator.buildTrafficLightConfiguration());
        result.set("isInvertRates", configurationDialogCreator.isInvertRates());
        result.set("isShowFiveDigitsForCurrencyRates", configurationDialogCreator.isShowFiveDigitsForCurrencyRates());
        result.set("shouldShowComments", configurationDialogCreator.shouldShowComments());
        result.set("digitAndPeriodViewConfig", configurationDialogCreator.buildDigitAndPeriodViewConfig());
        // This can be NOT_DEFINED when the user lacks the permission for not booked accounts.
        result.set("accountShowType", configurationDialogCreator.buildAccountShowType());

        return result;
    }

    /**
     * The constructor is private, so instances come only from showDialog.
     */
    private ViewConfigurationDialogCreator(ClarkAppFrameViewConfig summaViewConfiguration) {
        applyConfiguration(summaViewConfiguration);
    }

    /**
     * This reads each hide checkbox's current state; the argument order follows the
     * HideElementsConfiguration constructor, not the layout.
     */
    private HideElementsConfiguration buildHideElementsConfiguration() {
        return new HideElementsConfiguration(accountsCheckBox.isSelected(),
                positionsCheckBox.isSelected(),
                calculationSumsCheckBox.isSelected(),
                formulasCheckBox.isSelected(),
                timeSeriesCheckBox.isSelected(),
                organisationElementsCheckBox.isSelected(),
                consolidationSumsCheckBox.isSelected(),
                valuationLevelsCheckBox.isSelected(),
                partnersCheckBox.isSelected(),
                transactionTypesCheckBox.isSelected());
    }

    /**
     * Threshold values are passed even for deactivated ranges; updateTrafficLightFields has zeroed
     * those fields, so they arrive as 0.0.
     */
    private TrafficLightConfiguration buildTrafficLightConfiguration() {
        return TrafficLightConfiguration.create(positiveDeviationCheckBox.isSelected(),
                yellowRangeCheckBox.isSelected(),
                redRangeCheckBox.isSelected(),
                greenRangeField.getPercentageNumber().doubleValue(),
                yellowRangeField.getPercentageNumber().doubleValue(),
                redRangeField.getPercentageNumber().doubleValue());
    }

    private DigitAndPeriodViewConfig buildDigitAndPeriodViewConfig() {
        // The view type falls back to DEFAULT when neither thousand nor million is selected, which
        // also covers no selection at all.
        ViewType viewType = ViewType.DEFAULT;
        if (thousandRadio.isSelected()) {
            viewType = ViewType.IN_THOUSAND;
        } else if (millionRadio.isSelected()) {
            viewType = ViewType.IN_MILLION;
        }

        DecimalDigitType decimalDigitType = DecimalDigitType.WITHOUT;
        // Only the digit group of the visible panel is consulted. For example, Standard with mit
        // Nachkommastellen gives TWO, while in Tausend with 3 Nachkommastellen gives THREE and the
        // hidden standard-view radios are ignored.
        if (viewType == ViewType.DEFAULT) {
            if (withDecimalRadio.isSelected()) {
                decimalDigitType = DecimalDigitType.TWO;
            }
        } else {
            // withoutDigitsRadio is not tested, because WITHOUT is already the default set above.
            if (oneDecimalRadio.isSelected()) {
                decimalDigitType = DecimalDigitType.ONE;
            } else if (twoDecimalRadio.isSelected()) {
                decimalDigitType = DecimalDigitType.TWO;
            } else if (threeDecimalRadio.isSelected()) {
                decimalDigitType = DecimalDigitType.THREE;
            }
        }

        // The difference and subtotal flags are passed through unchanged, whatever the view type.
        return DigitAndPeriodViewConfig.create(viewType,
                decimalDigitType,
                diffAbsCheckBox.isSelected(),
                diffRelCheckBox.isSelected(),
                quarterSubtotalCheckBox.isSelected(),
                yearSubtotalCheckBox.isSelected(),
                totalCheckBox.isSelected());
    }

    private AccountShowType buildAccountShowType() {
        // Without the permission, the radios are not shown, so their state is ignored and
        // NOT_DEFINED is returned; toPersistent throws for that value.
        if (!SecurityManager.current().hasPermission(SummaPermissions.AccountPermissions.VIEW_NOT_BOOKED_ACCOUNTS)) {
            return AccountShowType.NOT_DEFINED;
        }
        // Anything other than an explicit all-accounts selection counts as booked accounts only.
        if (allAccountsRadio.isSelected()) {
            return AccountShowType.ALL_ACCOUNTS;
        } else {
            return AccountShowType.BOOKED_ACCOUNTS;
        }
    }

    /**********************************************************************************************
     * Dialog Layout
     *********************************************************************************************/

    private void applyConfiguration(ClarkAppFrameViewConfig summaViewConfiguration) {
        // The layout must exist first, because the apply methods and updateDigitPanelVisibility
        // use the digit panels created there.
        buildLayout();

        applyHideElements(summaViewConfiguration.getHideElementsConfiguration());
        applyInvertRates(summaViewConfiguration.isInvertRates());
        // fromPersistent decodes the stored byte; unknown values become NOT_DEFINED, which
        // applyAccountShowType shows as booked accounts only.
        applyAccountShowType(AccountShowType.fromPersistent(summaViewConfiguration.getAccountShowType()));
        applyTrafficLights(summaViewConfiguration.getTrafficLightConfiguration());
        applyDigitAndPeriodView(summaViewConfiguration.getDigitAndPeriodViewConfig());

        // This runs once for the loaded values, because the checkbox listeners that normally call
        // it are not registered yet; it sets usability and zeroes the fields of inactive ranges.
        updateTrafficLightFields();

        fiveDigitsCheckBox.setSelected(summaViewConfiguration.isShowFiveDigitsForCurrencyRates());
        showCommentsCheckBox.setSelected(summaViewConfiguration.shouldShowComments());
        // Without the comment permission, the box is hidden but still carries the stored value, so
        // shouldShowComments returns it unchanged.
        showCommentsCheckBox.setVisible(SecurityManager.current().hasPermission(SummaPermissions.AccountPermissions.SHOW_COMMENT));

        // Selecting positions also selects accounts and switches the filter to booked accounts
        // only.
        positionsCheckBox.addActionListener(evt -> {
            if (positionsCheckBox.isSelected()) {
                accountsCheckBox.setSelected(true);
                bookedAccountsOnlyRadio.setSelected(true);
            }
        });
        // Clearing accounts also clears positions; selecting accounts switches the filter to
        // booked accounts only.
        accountsCheckBox.addActionListener(evt -> {
            if (!accountsCheckBox.isSelected()) {
                positionsCheckBox.setSelected(false);
            } else {
                bookedAccountsOnlyRadio.setSelected(true);
            }
        });
        // Choosing all accounts clears both account-side hide options, so that filter and hiding
        // zero-value accounts or positions never stay selected together.
        allAccountsRadio.addItemListener(evt -> {
            if (allAccountsRadio.isSelected()) {
                accountsCheckBox.setSelected(false);
                positionsCheckBox.setSelected(false);
            }
        });

        positiveDeviationCheckBox.addItemListener(evt -> updateTrafficLightFields());

        // Toggling yellow lowers yellow to red when both are active and yellow is higher, then
        // refreshes all fields. Toggling red instead raises red. The adjustment reads the field
        // values before the refresh zeroes an inactive one.
        yellowRangeCheckBox.addItemListener(evt -> {
            adjustTrafficLightRanges(true);
            updateTrafficLightFields();
        });
        redRangeCheckBox.addItemListener(evt -> {
            adjustTrafficLightRanges(false);
            updateTrafficLightFields();
        });

        // The green field is registered too, but rangeChangeListener ignores its events.
        greenRangeField.addPropertyChangeListener("value", rangeChangeListener);
        yellowRangeField.addPropertyChangeListener("value", rangeChangeListener);
        redRangeField.addPropertyChangeListener("value", rangeChangeListener);

        // This goes through the widget's own property facade; each view type change shows the
        // matching digit panel.
        PropertyChangeListener radioButtonChangeListener = evt -> updateDigitPanelVisibility();
        standardRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection", radioButtonChangeListener);
        thousandRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection", radioButtonChangeListener);
        millionRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection", radioButtonChangeListener);
    }

    private void buildLayout() {
        // common
        contentPanel.setBackground(new Color(ColorStore.ALICE_BLUE.getRGB()));

        // rows and columns with zero values to hide
        FormPanel hidePanel = new FormPanel(UIText.DE("Zeilen und Spalten mit Nullwerten ausblenden"), true);
        // Arguments are column then row, optionally followed by column and row spans. The caption
        // spans both columns, the account dimension controls sit in column 0 and the other
        // dimensions in column 1.
        hidePanel.add(0, 0, 2, 1, zeroRowsCaption, FormPanel.HORIZONTAL_FILL);
        hidePanel.add(0, 1, accountDimensionLabel, FormPanel.WEST);
        hidePanel.add(1, 1, otherDimensionsLabel, FormPanel.HORIZONTAL_FILL);
        hidePanel.add(0, 2, accountsCheckBox, FormPanel.WEST);
        hidePanel.add(1, 2, organisationElementsCheckBox, FormPanel.HORIZONTAL_FILL);
        hidePanel.add(0, 3, positionsCheckBox, FormPanel.WEST);
        hidePanel.add(1, 3, consolidationSumsCheckBox, FormPanel.HORIZONTAL_FILL);
        hidePanel.add(0, 4, calculationSumsCheckBox, FormPanel.WEST);
        hidePanel.add(1, 4, valuationLevelsCheckBox, FormPanel.HORIZONTAL_FILL);
        hidePanel.add(0, 5, formulasCheckBox, FormPanel.WEST);
        hidePanel.add(1, 5, partnersCheckBox, FormPanel.HORIZONTAL_FILL);
        hidePanel.add(0, 6, timeSeriesCheckBox, FormPanel.WEST);
        hidePanel.add(1, 6, transactionTypesCheckBox, FormPanel.HORIZONTAL_FILL);
        hidePanel.getFormLayout().setVerticalGapBefore(accountDimensionLabel, FormGap.GAP_BETWEEN_ROWS);
        hidePanel.getFormLayout().setHorizontalGapBefore(otherDimensionsLabel, FormGap.GAP_BETWEEN_COLUMNS);

        // display currency rates
        ButtonGroup group = new ButtonGroup();
        // Grouping makes the two rate directions mutually exclusive; each radio set in this dialog
        // gets its own ButtonGroup.
        group.add(transactionToDisplayRadio);
        group.add(displayToTransactionRadio);
        FormPanel exchangeRatesPanel = new FormPanel(UIText.DE("Kursanzeige"), true);
        exchangeRatesPanel.add(0, 0, transactionToDisplayRadio);
        exchangeRatesPanel.add(0, 1, displayToTransactionRadio);
        exchangeRatesPanel.add(0, 2, fiveDigitsCheckBox);

        // account and comment filter, null if no option is permitted
        FormPanel filterPanel = buildFilterPanel();

        // traffic lights
        greenRangeField.setMinimumSize(AbstractNumberField.WIDTH_SMALL_NUMBER_FIELD.getPixels(), 0);
        yellowRangeField.setMinimumSize(AbstractNumberField.WIDTH_SMALL_NUMBER_FIELD.getPixels(), 0);
        redRangeField.setMinimumSize(AbstractNumberField.WIDTH_SMALL_NUMBER_FIELD.getPixels(), 0);
        FormPanel trafficLightPanel = new FormPanel(UIText.DE("Schwellenwerte für Ampelfunktion"), true);
        trafficLightPanel.setMinimumSize(new Dimension(210, 0));
        trafficLightPanel.add(0, 0, positiveDeviationCheckBox, FormPanel.LABEL_WEST);
        trafficLightPanel.add(1, 0, greenRangeField);
        trafficLightPanel.add(2, 0, new LNLabel(SwingIcon.OK_16), FormPanel.LABEL_EAST);
        trafficLightPanel.add(0, 1, yellowRangeCheckBox, FormPanel.LABEL_WEST);
        trafficLightPanel.add(1, 1, yellowRangeField);
        trafficLightPanel.add(2, 1, new LNLabel(SwingIcon.Warning_16), FormPanel.LABEL_EAST);
        trafficLightPanel.add(0, 2, redRangeCheckBox, FormPanel.LABEL_WEST);
        trafficLightPanel.add(1, 2, redRangeField);
        trafficLightPanel.add(2, 2, new LNLabel(SwingIcon.Stop_16));

        // number representation
        InnerFormPanel viewTypePanel = new InnerFormPanel();
        VerticalFormFlowLayout viewTypeLayout = VerticalFormFlowLayout.createForRadioButtons(viewTypePanel);
        viewTypeLayout.addRow(standardRadio);
        viewTypeLayout.addRow(thousandRadio);
        viewTypeLayout.addRow(millionRadio);
        ButtonGroup viewTypeGroup = new ButtonGroup();
        viewTypeGroup.add(standardRadio);
        viewTypeGroup.add(thousandRadio);
        viewTypeGroup.add(millionRadio);
        // These panels are kept in fields because updateDigitPanelVisibility toggles them later.
        nonDefaultDigitsPanel = new InnerFormPanel();
        VerticalFormFlowLayout nonDefaultDigitsLayout = VerticalFormFlowLayout.createForRadioButtons(nonDefaultDigitsPanel);
        nonDefaultDigitsLayout.addRow(withoutDigitsRadio);
        nonDefaultDigitsLayout.addRow(oneDecimalRadio);
        nonDefaultDigitsLayout.addRow(twoDecimalRadio);
        nonDefaultDigitsLayout.addRow(threeDecimalRadio);
        ButtonGroup nonDefaultDigitsGroup = new ButtonGroup();
        nonDefaultDigitsGroup.add(withoutDigitsRadio);
        nonDefaultDigitsGroup.add(oneDecimalRadio);
        nonDefaultDigitsGroup.add(twoDecimalRadio);
        nonDefaultDigitsGroup.add(threeDecimalRadio);
        defaultDigitsPanel = new InnerFormPanel();
        VerticalFormFlowLayout defaultDigitsLayout = VerticalFormFlowLayout.createForRadioButtons(defaultDigitsPanel);
        defaultDigitsLayout.addRow(noDecimalRadio);
        defaultDigitsLayout.addRow(withDecimalRadio);
        ButtonGroup defaultDigitsGroup = new ButtonGroup();
        defaultDigitsGroup.add(noDecimalRadio);
        defaultDigitsGroup.add(withDecimalRadio);
        FormPanel numberRepresentationPanel = new FormPanel(UIText.DE("Zahlendarstellung"), true);
        numberRepresentationPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Darstellung:")), FormPanel.LABEL_WEST);
        numberRepresentationPanel.add(1, 0, viewTypePanel, FormPanel.NORTHWEST);
        numberRepresentationPanel.add(2, 0, LNLabel.createCaption(UIText.DE("Nachkommastellen:")), FormPanel.LABEL_WEST);
        // Both digit panels are added to column 3, row 0; updateDigitPanelVisibility makes only
        // one of them visible at a time.
        numberRepresentationPanel.add(3, 0, nonDefaultDigitsPanel, FormPanel.NORTHWEST);
        numberRepresentationPanel.add(3, 0, defaultDigitsPanel, FormPanel.NORTHWEST);
        numberRepresentationPanel.setHorizontalGapBefore(2, FormGap.GAP_BETWEEN_COLUMNS);

        // period view options
        InnerFormPanel diffPanel = new InnerFormPanel();
        VerticalFormFlowLayout diffLayout = VerticalFormFlowLayout.createForRadioButtons(diffPanel);
        diffLayout.addRow(diffAbsCheckBox);
        diffLayout.addRow(diffRelCheckBox);

        InnerFormPanel subtotalPanel = new InnerFormPanel();
        VerticalFormFlowLayout subtotalLayout = VerticalFormFlowLayout.createForRadioButtons(subtotalPanel);
        subtotalLayout.addRow(quarterSubtotalCheckBox);
        subtotalLayout.addRow(yearSubtotalCheckBox);
        subtotalLayout.addRow(totalCheckBox);
        FormPanel periodPanel = new FormPanel(UIText.DE("Weitere Spalten in der Periodenansicht"), true);
        // The caption spans four columns, matching the two label-and-value pairs in the row below.
        periodPanel.add(0, 0, 4, 1, LNLabel.createCaption(UIText.DE("Die folgenden Einstellungen gelten nur für die Periodenansicht:")));
        periodPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Zwischen den Perioden:")), FormPanel.LABEL_WEST);
        periodPanel.add(1, 1, diffPanel, FormPanel.NORTHWEST);
        periodPanel.add(2, 1, LNLabel.createCaption(UIText.DE("Weitere Spalten:")), FormPanel.LABEL_WEST);
        periodPanel.add(3, 1, subtotalPanel);
        periodPanel.setHorizontalGapBefore(2, FormGap.GAP_BETWEEN_COLUMNS);

        // embedded for layout
        InnerFormPanel infoPanel = new InnerFormPanel();
        // This stacks the exchange rate panel and, if permitted, the filter panel in the second
        // column of the top row.
        VerticalFormFlowLayout infoLayout = VerticalFormFlowLayout.createEmbeddedDefaultFillLastRow(infoPanel);
        infoLayout.addRow(exchangeRatesPanel);
        // filterPanel is null when the user holds neither filter permission.
        if (filterPanel != null) {
            infoLayout.addRow(filterPanel);
        }

        // form layout
        FormLayout formLayout = FormLayout.createEmbeddedDefault(contentPanel);
        // The content is a two-column grid: the hide panel and info column on top, number
        // representation and traffic lights below, and the period panel across both columns.
        // Column 1 and row 2 take any extra space.
        formLayout.add(0, 0, hidePanel, FormLayout.BOTH_FILL);
        formLayout.add(1, 0, infoPanel, FormLayout.BOTH_FILL);
        formLayout.add(0, 1, numberRepresentationPanel, FormLayout.BOTH_FILL);
        formLayout.add(1, 1, trafficLightPanel, FormLayout.BOTH_FILL);
        formLayout.add(0, 2, 2, 1, periodPanel, FormLayout.BOTH_FILL);
        formLayout.addColumnToFillIfSpaceAvailable(1);
        formLayout.addRowToFillIfSpaceAvailable(2);
    }

    private FormPanel buildFilterPanel() {
        FormPanel panel = new FormPanel(UIText.DE("Filter"), true);
        // y is both the next free row and the number of rows added so far.
        int y = 0;
        if (SecurityManager.current().hasPermission(SummaPermissions.AccountPermissions.VIEW_NOT_BOOKED_ACCOUNTS)) {
            ButtonGroup group = new ButtonGroup();
            group.add(bookedAccountsOnlyRadio);
            group.add(allAccountsRadio);
            panel.add(0, y++, bookedAccountsOnlyRadio, FormPanel.HORIZONTAL_FILL);
            panel.add(0, y++, allAccountsRadio, FormPanel.HORIZONTAL_FILL);
            panel.setVerticalGapBefore(allAccountsRadio, FormGap.MINOR_GAP);
        }
        if (SecurityManager.current().hasPermission(SummaPermissions.AccountPermissions.SHOW_COMMENT)) {
            panel.add(0, y++, showCommentsCheckBox, FormPanel.HORIZONTAL_FILL);
            // y has already been incremented, so y > 1 means the two account radios occupy the
            // rows above, and a gap separates the comment option from them.
            if (y > 1) {
                panel.setVerticalGapBefore(showCommentsCheckBox, FormGap.GAP_BETWEEN_ROWS);
            }
        }
        // When neither permission is held, nothing was added and null is returned, telling
        // buildLayout to leave the panel out.
        return y > 0 ? panel : null;
    }

    private void applyHideElements(HideElementsConfiguration configuration) {
        accountsCheckBox.setSelected(configuration.isHideAccounts());
        positionsCheckBox.setSelected(configuration.isHidePositions());
        calculationSumsCheckBox.setSelected(configuration.isHideCalculationSums());
        formulasCheckBox.setSelected(configuration.isHideFormulas());
        // The time series box is loaded from isHideCalculationSpecials and written back in the
        // fifth constructor position of buildHideElementsConfiguration.
        timeSeriesCheckBox.setSelected(configuration.isHideCalculationSpecials());
        organisationElementsCheckBox.setSelected(configuration.isHideOrganisationElements());
        consolidationSumsCheckBox.setSelected(configuration.isHideConsolidationSums());
        valuationLevelsCheckBox.setSelected(configuration.isHideValuationLevels());
        partnersCheckBox.setSelected(configuration.isHideLegalEntityPartners());
        transactionTypesCheckBox.setSelected(configuration.isHideTransactionTypes());
    }

    private void applyInvertRates(boolean isInvert) {
        // Both radios are set explicitly, so exactly one is selected after loading.
        transactionToDisplayRadio.setSelected(!isInvert);
        displayToTransactionRadio.setSelected(isInvert);
    }

    private void applyAccountShowType(AccountShowType accountShowType) {
        // Only ALL_ACCOUNTS selects the all-accounts radio; BOOKED_ACCOUNTS and NOT_DEFINED both
        // select booked only.
        if (accountShowType == AccountShowType.ALL_ACCOUNTS) {
            allAccountsRadio.setSelected(true);
        } else {
            bookedAccountsOnlyRadio.setSelected(true);
        }
    }
    private void applyTrafficLights(TrafficLightConfiguration trafficLightConfiguration) {
        positiveDeviationCheckBox.setSelected(trafficLightConfiguration.isGreenRangeActivated());
        yellowRangeCheckBox.setSelected(trafficLightConfiguration.isYellowRangeActivated());
        redRangeCheckBox.setSelected(trafficLightConfiguration.isRedRangeActivated());
        // Each field is loaded with the stored range and the same flag as its checkbox;
        // updateTrafficLightFields later zeroes the fields whose range is inactive.
        greenRangeField.setPercentageNumber(new PercentageNumber(trafficLightConfiguration.getGreenRange(), 4, positiveDeviationCheckBox.isSelected()));
        yellowRangeField.setPercentageNumber(new PercentageNumber(trafficLightConfiguration.getYellowRange(), 4, yellowRangeCheckBox.isSelected()));
        redRangeField.setPercentageNumber(new PercentageNumber(trafficLightConfiguration.getRedRange(), 4, redRangeCheckBox.isSelected()));
    }

    private void applyDigitAndPeriodView(DigitAndPeriodViewConfig digitAndPeriodViewConfig) {
        ViewType viewType = digitAndPeriodViewConfig.getViewType();
        // Each view type radio is set from its own comparison, so no more than one ends up
        // selected.
        standardRadio.setSelected(viewType == ViewType.DEFAULT);
        thousandRadio.setSelected(viewType == ViewType.IN_THOUSAND);
        millionRadio.setSelected(viewType == ViewType.IN_MILLION);
        // This is called directly because the selection listeners that normally trigger it are
        // registered only later in applyConfiguration.
        updateDigitPanelVisibility();

        // Both digit groups are loaded from the same value. For example, a stored ONE selects 1
        // Nachkommastelle and, in the standard group, mit Nachkommastellen; if Standard stays
        // selected, buildDigitAndPeriodViewConfig returns TWO.
        DecimalDigitType decimalDigitType = digitAndPeriodViewConfig.getDecimalDigitType();
        withoutDigitsRadio.setSelected(decimalDigitType == DecimalDigitType.WITHOUT);
        oneDecimalRadio.setSelected(decimalDigitType == DecimalDigitType.ONE);
        twoDecimalRadio.setSelected(decimalDigitType == DecimalDigitType.TWO);
        threeDecimalRadio.setSelected(decimalDigitType == DecimalDigitType.THREE);
        noDecimalRadio.setSelected(decimalDigitType == DecimalDigitType.WITHOUT);
        withDecimalRadio.setSelected(decimalDigitType != DecimalDigitType.WITHOUT);

        diffAbsCheckBox.setSelected(digitAndPeriodViewConfig.isDiffAbs());
        diffRelCheckBox.setSelected(digitAndPeriodViewConfig.isDiffRel());
        quarterSubtotalCheckBox.setSelected(digitAndPeriodViewConfig.isSubtotalAfterQuarter());
        yearSubtotalCheckBox.setSelected(digitAndPeriodViewConfig.isSubtotalAfterYear());
        totalCheckBox.setSelected(digitAndPeriodViewConfig.isTotalAfterAll());
    }

    private void updateDigitPanelVisibility() {
        // Standard shows the two-choice panel; thousand or million shows the four-choice panel.
        defaultDigitsPanel.setVisible(standardRadio.isSelected());
        nonDefaultDigitsPanel.setVisible(!standardRadio.isSelected());
    }

    private void updateTrafficLightFields() {
        // Each field follows its checkbox: an active field keeps its current value, while an
        // inactive one becomes zero and unusable. For example, clearing red with red at 0.2 sets
        // red to 0 and disables it, and checking it again leaves it at 0.
        greenRangeField.setUsable(positiveDeviationCheckBox.isSelected());
        yellowRangeField.setUsable(yellowRangeCheckBox.isSelected());
        redRangeField.setUsable(redRangeCheckBox.isSelected());
        double green = positiveDeviationCheckBox.isSelected() ? greenRangeField.getPercentageNumber().doubleValue() : 0;
        double yellow = yellowRangeCheckBox.isSelected() ? yellowRangeField.getPercentageNumber().doubleValue() : 0;
        double red = redRangeCheckBox.isSelected() ? redRangeField.getPercentageNumber().doubleValue() : 0;
        greenRangeField.setPercentageNumber(new PercentageNumber(green, 4, positiveDeviationCheckBox.isSelected()));
        yellowRangeField.setPercentageNumber(new PercentageNumber(yellow, 4, yellowRangeCheckBox.isSelected()));
        redRangeField.setPercentageNumber(new PercentageNumber(red, 4, redRangeCheckBox.isSelected()));
    }

    /**
     * The flag names which value gives way: true rewrites yellow, false rewrites red.
     */
    private void adjustTrafficLightRanges(boolean yellow) {
        // Keeps the yellow threshold at or below the red one by adjusting either yellow or red
        // Only do so if both ranges are activated, otherwise nothing should change
        if (yellowRangeCheckBox.isSelected() && redRangeCheckBox.isSelected()) {
            double yellowRange = yellowRangeField.getPercentageNumber().doubleValue();
            double redRange = redRangeField.getPercentageNumber().doubleValue();
            // Equal values count as valid. For example, with yellow 0.10 and red 0.05, passing
            // true sets yellow to 0.05, while passing false sets red to 0.10.
            if (yellowRange <= redRange) {
                return;
            }
            if (yellow) {
                // The new value is built with the flag true, since both ranges are known to be
                // active here.
                yellowRangeField.setPercentageNumber(new PercentageNumber(redRange, 4, true));
            } else {
                redRangeField.setPercentageNumber(new PercentageNumber(yellowRange, 4, true));
            }
        }
    }

    /**
     * These accessors read the final control state; showDialog calls them after the dialog has
     * closed.
     */
    public boolean isInvertRates() {
        return displayToTransactionRadio.isSelected();
    }

    public boolean isShowFiveDigitsForCurrencyRates() {
        return fiveDigitsCheckBox.isSelected();
    }

    private boolean shouldShowComments() {
        return showCommentsCheckBox.isSelected();
    }

    /**
     * NOT_DEFINED stands for no account filter choice, either because the permission is missing or
     * because the stored byte is unknown.
     */
    public enum AccountShowType {
        NOT_DEFINED,
        ALL_ACCOUNTS,
        BOOKED_ACCOUNTS;

        /**
         * This maps 1 to ALL_ACCOUNTS and 2 to BOOKED_ACCOUNTS; every other byte, including 0,
         * yields NOT_DEFINED.
         */
        private static AccountShowType fromPersistent(byte persistencyValueType) {
            if (persistencyValueType == 1) {
                return ALL_ACCOUNTS;
            }
            if (persistencyValueType == 2) {
                return BOOKED_ACCOUNTS;
            }
            return NOT_DEFINED;
        }

        /**
         * This is the inverse of fromPersistent for the two defined values; NOT_DEFINED has no
         * byte and throws IllegalArgumentException, so callers must not persist it.
         */
        public byte toPersistent() {
            if (this == ALL_ACCOUNTS) {
                return 1;
            }
            if (this == BOOKED_ACCOUNTS) {
                return 2;
            }
            throw new IllegalArgumentException("snh: unsupported AccountShowType: " + this);
        }
    }
}
