package com.calnolio.summa.client.sections.viewconfig;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.LNComboBox;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.sections.viewconfig.widgets.SparklineTypeComboBox;
import com.calnolio.summa.client.sections.viewconfig.widgets.SparklineValueOrderComboBox;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractDiffFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.SparklineConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Base panel to show and configure some diff columns.
 *
 */
abstract class AbstractDiffColumnConfigPanel extends FormPanel implements ColumnConfigPanelInterface {

    /**
     * A checkbox for whether a manual headline is specified for the column.
     */
    private final LNCheckBox manualHeadlineCheckBox = new LNCheckBox(UIText.DE("Manuelle Überschrift"));

    /**
     * A text field for the manual headline caption.
     */
    private final StringField manualHeadlineField = new StringField();

    /**
     * Contains the filtered reference column configs which can be chosen to be diff'ed.
     */
    private final DefaultLNComboBoxModel refValueModel = new DefaultLNComboBoxModel();

    /**
     * Shows the selected reference value for the cell.
     */
    private final ListSelectionField refValueList = new ListSelectionField();

    /**
     * Contains the filtered comparison column configs which can be chosen to be diff'ed.
     */
    private final DefaultLNComboBoxModel compValueModel = new DefaultLNComboBoxModel();

    /**
     * Shows the selected comparison value for the cell.
     */
    private final ListSelectionField compValueList = new ListSelectionField();

    /**
     * The caption label 'Anzeige' for the SparklineValueOrderCombo.
     */
    private final LNLabel displayCaption = LNLabel.createCaption(UIText.DE("Anzeige:"));

    /**
     * The caption label 'Typ' for the SparklineTypeCombo.
     */
    private final LNLabel typeCaption = LNLabel.createCaption(UIText.DE("Typ:"));

    /**
     * The checkbox to activate sparkline in this column.
     */
    private final LNCheckBox sparklineCheckBox = new LNCheckBox(UIText.DE("Sparkline"));

    /**
     * The combobox model for the order in which actual value and multi period value are displayed in the sparkline
     * column.
     */
    private final DefaultLNComboBoxModel sparklineValueOrderModel = new DefaultLNComboBoxModel();

    /**
     * The combobox to choose the value order in the sparkline column.
     */
    private final LNComboBox sparklineValueOrderCombo = new SparklineValueOrderComboBox(sparklineValueOrderModel);

    /**
     * The combobox model for the type of the sparkline.
     */
    private final DefaultLNComboBoxModel sparklineTypeModel = new DefaultLNComboBoxModel();

    /**
     * The combobox to choose the sparkline type.
     */
    private final LNComboBox sparklineTypeCombo = new SparklineTypeComboBox(sparklineTypeModel);

    /**
     * Hint label for single period reports.
     */
    private final LNLabel sparklineHint
            = new LNLabel(UIText.DE("Die Sparkline wird nur für Mehrperiodenwerte angezeigt."));

    /**
     * The detail panel model containing the column configs.
     */
    protected DPSectionModel model;

    /**
     * The diff column config which has the basic settings.
     */
    protected AbstractDiffFinancialViewColumnConfig config;

    /**
     * Flag, set to true, if the panel is currently being refreshed.
     */
    protected boolean panelRefreshInProgress;

    /**
     * Renders the list entry of the column selection.
     */
    private ListCellRenderer cellRenderer = new DefaultListCellRenderer() {

        // Reads the column configs on every render, so the column numbers follow the current
        // model.
        @Override
        public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                                                      final boolean isSelected, final boolean cellHasFocus) {
            final List<AbstractFinancialViewColumnConfig> columnConfigs =
                    (List<AbstractFinancialViewColumnConfig>)model.get("columnConfigs");

            // The super call applies the selection and focus styling; the text it sets is then
            // replaced.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value == null) {
                return this;
            }

            // The column number is the 1-based position in the full column list, including
            // non-value columns. A value at index 2 shows "in Spalte 3".
            setText(DisplayDataFormatContextManager.toDisplayString(UIText.textDE("%1 in Spalte %2")
                    .param("%1", Text.valueOf(value.toString()))
                    .param("%2", columnConfigs.indexOf(value) + 1).build()));

            return this;
        }
    };

    /**
     * Listens for action events performed by this panel's elements.
     */
    private ActionListener actionListener = new ActionListener() {

        public void actionPerformed(final ActionEvent e) {
            // Ignores events before a config is set, and the echoes caused while refreshPanel
            // writes config values into the widgets.
            if (config == null || panelRefreshInProgress) {
                return;
            }
            boolean modified = false;
            if (e.getSource() == manualHeadlineCheckBox) {
                // Only the enabled flag decides modified; resetting the headline text below is not
                // counted.
                modified = config.setManualHeadlineEnabled(manualHeadlineCheckBox.isSelected());
                // if checked, set an empty string, otherwise set null
                if (manualHeadlineCheckBox.isSelected()) {
                    config.setManualHeadline("");
                } else {
                    config.setManualHeadline(null);
                }
            } else if (e.getSource() == sparklineCheckBox) {
                // Toggling the sparkline resets the value order and type to SPARKLINE_VALUE and
                // BAR, discarding earlier choices.
                modified = config.setSparklineConfig(new SparklineConfig(sparklineCheckBox.isSelected(),
                        SparklineConfig.SparklineValueOrder.SPARKLINE_VALUE, SparklineConfig.SparklineType.BAR));
            }
            // Listeners are notified only when a setter reports an actual change.
            if (modified) {
                model.firePropertyChange("columnConfigs");
            }
        }
    };

    /**
     * Listens for property changes caused from this panel's elements.
     */
    private PropertyChangeListener propertyListener = new PropertyChangeListener() {

        public void propertyChange(final PropertyChangeEvent evt) {
            if (config == null || panelRefreshInProgress) {
                return;
            }
            boolean modified = false;
            if (evt.getSource() == refValueModel) {
                // The casts hold because both combo models are filled only through
                // filterValueConfigs.
                modified = config.setRefValueColumnConfig((ValueFinancialViewColumnConfig)evt.getNewValue());
            } else if (evt.getSource() == compValueModel) {
                modified = config.setCompValueColumnConfig((ValueFinancialViewColumnConfig)evt.getNewValue());
            } else if (evt.getSource() == manualHeadlineCheckBox) {
                modified = config.setManualHeadlineEnabled(manualHeadlineCheckBox.isSelected());
                // if checked, set an empty string, otherwise set null
                if (manualHeadlineCheckBox.isSelected()) {
                    config.setManualHeadline("");
                } else {
                    config.setManualHeadline(null);
                }
            } else if (evt.getSource() == manualHeadlineField && evt.getNewValue() != null) {
                // Null values from the headline field are ignored; the headline is cleared only
                // through the checkbox.
                modified = config.setManualHeadline((String)evt.getNewValue());
            } else if (evt.getSource() == sparklineValueOrderModel) {
                // Relies on a non-null sparkline config. Only the value order is replaced, and the
                // enabled flag and type are kept.
                SparklineConfig sparklineConfig = config.getSparklineConfig();
                SparklineConfig.SparklineValueOrder type = (SparklineConfig.SparklineValueOrder)evt.getNewValue();
                SparklineConfig newConfig = new SparklineConfig(sparklineConfig.isSparkineEnabled(),
                        type, sparklineConfig.getSparklineType());
                modified = config.setSparklineConfig(newConfig);
            } else if (evt.getSource() == sparklineTypeModel) {
                // Same as the order branch: only the type is replaced, and the enabled flag and
                // order are kept.
                SparklineConfig sparklineConfig = config.getSparklineConfig();
                SparklineConfig.SparklineType type = (SparklineConfig.SparklineType)evt.getNewValue();
                SparklineConfig newConfig = new SparklineConfig(sparklineConfig.isSparkineEnabled(),
                        sparklineConfig.getSparklineValueOrder(), type);
                modified = config.setSparklineConfig(newConfig);
            }
            if (modified) {
                model.firePropertyChange("columnConfigs");
            }
        }
    };

    /**
     * Constructor.
     *
     * @param model the detail panel model containing the column configs
     */
    protected AbstractDiffColumnConfigPanel(final DPSectionModel model) {
        // The order matters. The lists need their models and renderer before layout. refreshPanel
        // returns immediately here because config is still null.
        super(Text.NIL, true);
        this.model = model;
        bindListModels();
        buildLayout();
        refreshPanel();
    }

    /**
     * {@inheritDoc}
     */
    public void setContainer(final AbstractFinancialViewColumnConfig container) {
        // The container must be a diff column config, or this throws ClassCastException.
        config = (AbstractDiffFinancialViewColumnConfig)container;
        refreshPanel();
    }

    /**
     * {@inheritDoc}
     */
    public Dimension getMinimumSize() {
        // avoid horizontal scrolling
        return new Dimension(10, super.getMinimumSize().height);
    }

    /**
     * {@inheritDoc}
     */
    public void activate() {
        // Every listener added here is removed in deactivate, so keep the two methods in step.
        manualHeadlineCheckBox.addActionListener(actionListener);
        sparklineCheckBox.addActionListener(actionListener);
        manualHeadlineField.addPropertyChangeListener("value", propertyListener);
        refValueModel.getPropertyChangeFacade().addPropertyChangeListener("selectionChanged", propertyListener);
        compValueModel.getPropertyChangeFacade().addPropertyChangeListener("selectionChanged", propertyListener);
        sparklineValueOrderModel.getPropertyChangeFacade().addPropertyChangeListener("selectionChanged",
                propertyListener);
        sparklineTypeModel.getPropertyChangeFacade().addPropertyChangeListener("selectionChanged", propertyListener);
        refValueModel.activate();
        compValueModel.activate();
    }

    /**
     * {@inheritDoc}
     */
    public void deactivate() {
        manualHeadlineCheckBox.removeActionListener(actionListener);
        sparklineCheckBox.removeActionListener(actionListener);
        manualHeadlineField.removePropertyChangeListener("value", propertyListener);
        refValueModel.getPropertyChangeFacade().removePropertyChangeListener("selectionChanged", propertyListener);
        compValueModel.getPropertyChangeFacade().removePropertyChangeListener("selectionChanged", propertyListener);
        sparklineValueOrderModel.getPropertyChangeFacade().removePropertyChangeListener("selectionChanged",
                propertyListener);
        sparklineTypeModel.getPropertyChangeFacade().removePropertyChangeListener("selectionChanged", propertyListener);
        refValueModel.deactivate();
        compValueModel.deactivate();
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString(getTypeName());
    }

    public void refreshPanel() {
        if (config == null) {
            return;
        }
        // While the flag is set, both listeners ignore the widget changes made below.
        panelRefreshInProgress = true;

        manualHeadlineCheckBox.setSelected(config.isManualHeadlineEnabled());
        // The field text is set even while the field is hidden.
        manualHeadlineField.setText(config.getManualHeadline());
        manualHeadlineField.setVisible(config.isManualHeadlineEnabled());

        final List<AbstractFinancialViewColumnConfig> columnConfigs =
                (List<AbstractFinancialViewColumnConfig>)model.get("columnConfigs");

        // Both combos get separate filtered lists built from the same column configs.
        refValueModel.setItemList(filterValueConfigs(columnConfigs));
        refValueModel.setSelectedItem(config.getRefValueColumnConfig());

        compValueModel.setItemList(filterValueConfigs(columnConfigs));
        compValueModel.setSelectedItem(config.getCompValueColumnConfig());

        final SparklineConfig sparklineConfig = config.getSparklineConfig();
        // Without a sparkline config, the checkbox and all sparkline controls are hidden.
        if (sparklineConfig == null) {
            sparklineCheckBox.setVisible(false);
            setSparklineControlsVisible(false);
        } else {
            sparklineCheckBox.setVisible(true);
            // The order and type controls are shown only while the sparkline is enabled.
            setSparklineControlsVisible(sparklineConfig.isSparkineEnabled());

            sparklineCheckBox.setSelected(sparklineConfig.isSparkineEnabled());
            sparklineValueOrderModel.setSelectedItem(sparklineConfig.getSparklineValueOrder());
            sparklineTypeModel.setSelectedItem(sparklineConfig.getSparklineType());
        }
        panelRefreshInProgress = false;
    }

    /**
     * @return the type name of this config panel as UIText
     */
    @NotNull
    public abstract UIText getTypeName();

    /**
     * @return the formular description of the diff column
     */
    @NotNull
    public abstract UIText getFormulaDescription();

    /**
     * {@inheritDoc}
     */
    @Override
    public void uiScaleContextChanged(final UIScaleContext context) {
        super.uiScaleContextChanged(context);
        // After rescaling, the checkboxes take the text field's height so the rows line up.
        manualHeadlineCheckBox.setMinimumHeightLike(manualHeadlineField);
        sparklineCheckBox.setMinimumHeightLike(manualHeadlineField);
    }

    /**
     * Shows or hides all sparkline specific controls according to the passed parameter.
     * @param visible true to show the sparkline specific controls, false otherwise
     */
    private void setSparklineControlsVisible(final boolean visible) {
        displayCaption.setVisible(visible);
        sparklineValueOrderCombo.setVisible(visible);
        typeCaption.setVisible(visible);
        sparklineTypeCombo.setVisible(visible);
        sparklineHint.setVisible(visible);
    }

    /**
     * Can be overridden by implementations to create their own extended content, ref and comp value combo box will be
     * created anyways.
     *
     * @param row top row to add extended content
     * @param width width available to add content
     * @param formLayout form layout to fill
     * @return new current row after updates
     */
    protected int fillInnerPanel(final int row, final int width, final FormLayout formLayout) {
        return row; // no additional content
    }

    /**
     * Can be overridden by implementations to create their own additional content. This content will be added after the
     * first line of content, and in a single row, each using the whole available width.
     *
     * @param row top row to add extended content
     * @param width width available to add content
     * @param formLayout form layout to fill
     */
    protected void fillAdditionalPanel(final int row, final int width, final FormLayout formLayout) {
        // no additional content
    }

    /**
     * Binds the columns configs as list models.
     */
    private void bindListModels() {
        refValueList.setModel(refValueModel);
        compValueList.setModel(compValueModel);
        refValueList.setRenderer(cellRenderer);
        compValueList.setRenderer(cellRenderer);
    }

    /**
     * Builds the layout.
     * Should be not overridden by subclasses.
     */
    private void buildLayout() {
        // add an placeholder container for the fillAdditionalPanel
        final InnerFormPanel additionalPanel = new InnerFormPanel();
        // Runs during the superclass constructor, before subclass field initializers. Overrides
        // must not rely on subclass fields that have initializers, and a field with an initializer
        // would overwrite what is assigned here. The panel is filled first and placed further down
        // below.
        fillAdditionalPanel(0, 1, FormLayout.createEmbeddedDefault(additionalPanel));

        // own stuff:
        int row = 0;
        add(0, row, LNLabel.createCaption(UIText.DE("Typ:")), FormLayout.LABEL_WEST);
        final LNLabel diffType = new LNLabel(getTypeName());
        diffType.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        add(1, row, 3, 1, diffType);
        ++row;
        add(0, row, LNLabel.createCaption(UIText.DE("Formel:")), FormLayout.LABEL_WEST);
        add(1, row, 3, 1, new LNLabel(getFormulaDescription()));
        ++row;
        add(0, row, LNLabel.createCaption(UIText.DE("Referenzwert:")), FormLayout.LABEL_WEST);
        add(1, row, 3, 1, refValueList);
        ++row;
        add(0, row, LNLabel.createCaption(UIText.DE("Vergleichswert:")), FormLayout.LABEL_WEST);
        add(1, row, 3, 1, compValueList);
        ++row;
        add(0, row, 2, 1, manualHeadlineCheckBox, FormLayout.WEST);
        add(2, row, 2, 1, manualHeadlineField, FormLayout.HORIZONTAL_FILL);

        // inserted additional content by subclasses:
        row = fillInnerPanel(++row, 3, getFormLayout());
        add(0, row, 4, 1, additionalPanel, FormLayout.BOTH_FILL);
        ++row;
        add(0, row, sparklineCheckBox, FormLayout.NORTHWEST);
        add(1, row, displayCaption, FormLayout.LABEL_WEST);
        add(2, row, sparklineValueOrderCombo, FormLayout.HORIZONTAL_FILL);
        // add a filler panel to fill remaining horizontal space
        add(3, row, new InnerFormPanel());
        ++row;
        add(1, row, typeCaption, FormLayout.LABEL_WEST);
        add(2, row, sparklineTypeCombo, FormLayout.HORIZONTAL_FILL);
        // filler
        add(3, row, new InnerFormPanel());
        ++row;
        add(1, row, 3, 1, sparklineHint);
        // Column 3 absorbs any extra horizontal space.
        addColToFillIfSpaceAvailable(3);
        setVerticalGapBefore(typeCaption, FormGap.MINOR_GAP);
        setVerticalGapBefore(sparklineHint, FormGap.MINOR_GAP);
    }

    /**
     * Filters the value configs, to use in the combo box models.
     *
     * @param originalList the list to filter out the value configs
     * @return a filtered list with only value configs
     */
    private List<ValueFinancialViewColumnConfig> filterValueConfigs(
            final List<AbstractFinancialViewColumnConfig> originalList) {
        // Keeps only value columns, in their original order.
        final List<ValueFinancialViewColumnConfig> result = new ArrayList<ValueFinancialViewColumnConfig>();
        for (AbstractFinancialViewColumnConfig currentColumnConfig : originalList) {
            if (currentColumnConfig instanceof ValueFinancialViewColumnConfig) {
                result.add((ValueFinancialViewColumnConfig)currentColumnConfig);
            }
        }
        return result;
    }
}
