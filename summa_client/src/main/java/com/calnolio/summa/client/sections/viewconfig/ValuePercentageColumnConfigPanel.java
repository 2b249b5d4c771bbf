/*
 * Edits one value-percentage column of a financial view. The panel shows the column's reference
 * value column, decimal format, optional manual headline and sparkline options, and writes user
 * changes back into the config object. setContainer supplies the config, and refreshPanel copies
 * it into the widgets with the updating flag raised, so the listeners do not write those
 * programmatic changes back. activate attaches the listeners and deactivate removes the same set,
 * so the two are called in pairs. Each accepted change fires "columnConfigs" on the shared section
 * model, whose "columnConfigs" list also feeds the reference-value choices and their column
 * numbers.
 */
package com.calnolio.summa.client.sections.viewconfig;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.LNComboBox;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.summa.client.sections.viewconfig.widgets.SparklineValueOrderComboBox;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig.Decimals;
import com.calnolio.summa.shared.container.financialviewconfig.SparklineConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValuePercentageFinancialViewColumnConfig;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;

class ValuePercentageColumnConfigPanel extends FormPanel implements ColumnConfigPanelInterface {

    /**
     * Holds only the value columns of the section's column list. refreshPanel replaces its items
     * on every refresh, and its selection becomes the config's reference column.
     */
    private final DefaultLNComboBoxModel refValueModel = new DefaultLNComboBoxModel();
    private final ListSelectionField refValueField = new ListSelectionField(refValueModel);
    private final LNRadioButton noDecimalsRadio = new LNRadioButton(UIText.DE("ohne Nachkommastellen"));
    private final LNRadioButton twoDecimalsRadio = new LNRadioButton(UIText.DE("mit 2 Nachkommastellen"));
    private final LNCheckBox manualHeadlineCheckBox = new LNCheckBox(UIText.DE("Manuelle Überschrift"));
    private final StringField manualHeadlineField = new StringField();
    /**
     * The caption and the order combo box are shown only while the sparkline is enabled, and
     * refreshPanel sets their visibility from the config.
     */
    private final LNLabel sparklineLabel = LNLabel.createCaption(UIText.DE("Anzeige:"));
    private final LNCheckBox sparklineCheckBox = new LNCheckBox(UIText.DE("Sparkline"));
    private final DefaultLNComboBoxModel sparklineOrderModel = new DefaultLNComboBoxModel();
    private final LNComboBox sparklineOrderComboBox = new SparklineValueOrderComboBox(sparklineOrderModel);

    /**
     * Shared section state. Its "columnConfigs" entry is read as the full list of columns, and the
     * same property name is fired after each change.
     */
    private DPSectionModel sectionModel;
    /**
     * Null until setContainer is called. refreshPanel and the two listeners that check it do
     * nothing while it is null.
     */
    private ValuePercentageFinancialViewColumnConfig columnConfig;

    /**
     * True only while refreshPanel pushes config values into the widgets, so optionListener and
     * valueListener skip the events those setters raise.
     */
    private boolean updating;

    public ValuePercentageColumnConfigPanel(DPSectionModel sectionModel) {
        super(Text.NIL, true);

        this.sectionModel = sectionModel;

        installRenderer();
        layoutComponents();
        // No config has been set yet, so this call returns at once; the widgets are actually
        // filled in setContainer.
        refreshPanel();
    }

    @Override
    public void setContainer(AbstractFinancialViewColumnConfig columnConfig) {
        // The cast throws ClassCastException for any other column config type, so callers must
        // pass a value-percentage config.
        this.columnConfig = (ValuePercentageFinancialViewColumnConfig) columnConfig;
        refreshPanel();
    }

    @SuppressWarnings({"ALL"})
    @Override
    public Dimension getMinimumSize() {
        // A fixed width of 10 lets the enclosing layout shrink the panel horizontally while it
        // keeps the height the superclass needs.
        return new Dimension(10, super.getMinimumSize().height);
    }

    @Override
    public void activate() {
        noDecimalsRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection", decimalsListener);

        twoDecimalsRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection", decimalsListener);

        manualHeadlineCheckBox.addActionListener(optionListener);
        sparklineCheckBox.addActionListener(optionListener);

        manualHeadlineField.addPropertyChangeListener("value", valueListener);
        refValueModel.getPropertyChangeFacade().addPropertyChangeListener("selectionChanged", valueListener);
        sparklineOrderModel.getPropertyChangeFacade().addPropertyChangeListener("selectionChanged", valueListener);
        // Paired with refValueModel.deactivate in deactivate, and each listener added here has a
        // matching removal there.
        refValueModel.activate();
    }

    @Override
    public void deactivate() {
        noDecimalsRadio.getPropertyChangeFacade().removePropertyChangeListener("property/selection", decimalsListener);
        twoDecimalsRadio.getPropertyChangeFacade().removePropertyChangeListener("property/selection", decimalsListener);
        manualHeadlineCheckBox.removeActionListener(optionListener);
        sparklineCheckBox.removeActionListener(optionListener);

        manualHeadlineField.removePropertyChangeListener("value", valueListener);
        refValueModel.getPropertyChangeFacade().removePropertyChangeListener("selectionChanged", valueListener);
        sparklineOrderModel.getPropertyChangeFacade().removePropertyChangeListener("selectionChanged", valueListener);
        refValueModel.deactivate();
    }

    @Override
    public void refreshPanel() {
        if (columnConfig == null) {
            return;
        }

        updating = true;
        noDecimalsRadio.setSelected(columnConfig.getDecimals() == Decimals.NO_DECIMALS);
        twoDecimalsRadio.setSelected(columnConfig.getDecimals() == Decimals.TWO_DECIMALS);
        manualHeadlineCheckBox.setSelected(columnConfig.isManualHeadlineEnabled());
        manualHeadlineField.setText(columnConfig.getManualHeadline());
        manualHeadlineField.setVisible(columnConfig.isManualHeadlineEnabled());
        // The entry under this key is cast without a check, so it must be a list of column
        // configs.
        List<AbstractFinancialViewColumnConfig> columnConfigs = (List<AbstractFinancialViewColumnConfig>) sectionModel.get("columnConfigs");

        // The item list is replaced before the selection is set, so the config's reference column
        // is selected within the current set of value columns.
        refValueModel.setItemList(filterValueColumnConfigs(columnConfigs));
        refValueModel.setSelectedItem(columnConfig.getRefValueColumnConfig());

        SparklineConfig sparklineConfig = columnConfig.getSparklineConfig();
        sparklineCheckBox.setSelected(sparklineConfig.isSparkineEnabled());
        sparklineLabel.setVisible(sparklineConfig.isSparkineEnabled());
        sparklineOrderComboBox.setVisible(sparklineConfig.isSparkineEnabled());
        // The order is copied even while the sparkline is disabled, so the hidden combo box
        // already shows the stored order when it becomes visible.
        sparklineOrderModel.setSelectedItem(sparklineConfig.getSparklineValueOrder());
        updating = false;
    }

    @Override
    public void uiScaleContextChanged(UIScaleContext uiContext) {
        super.uiScaleContextChanged(uiContext);
        // Matching the heights keeps each checkbox aligned with the field or combo box beside it
        // in the same form row.
        manualHeadlineCheckBox.setMinimumHeightLike(manualHeadlineField);
        sparklineCheckBox.setMinimumHeightLike(sparklineOrderComboBox);
    }

    private void installRenderer() {
        refValueField.setRenderer(cellRenderer);
    }

    private void layoutComponents() {
        // The button group makes the two decimal radios exclusive: selecting one clears the other.
        ButtonGroup decimalsButtonGroup = new ButtonGroup();
        decimalsButtonGroup.add(noDecimalsRadio);
        decimalsButtonGroup.add(twoDecimalsRadio);
        InnerFormPanel formatPanel = new InnerFormPanel();
        VerticalFormFlowLayout formatLayout = VerticalFormFlowLayout.createForRadioButtons(formatPanel);
        formatLayout.addRow(noDecimalsRadio);
        formatLayout.addRow(twoDecimalsRadio);

        LNLabel typeLabel = new LNLabel(UIText.DE("Wertanteil in %"));
        typeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        // Cells are placed by column and row, and the four-number form adds column and row spans.
        // Rows 0 to 2 pair a caption in column 0 with a control spanning columns 1 and 2.
        add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")));
        add(1, 0, 2, 1, typeLabel);
        add(0, 1, LNLabel.createCaption(UIText.DE("Referenzwert:")), FormLayout.LABEL_WEST);
        add(1, 1, 2, 1, refValueField);
        add(0, 2, LNLabel.createCaption(UIText.DE("Formatierung:")), FormLayout.LABEL_WEST);
        add(1, 2, 2, 1, formatPanel);
        // In row 3 the checkbox spans columns 0 and 1 and the headline field fills column 2. Row 4
        // places the checkbox, the caption and the order combo box in columns 0, 1 and 2.
        add(0, 3, 2, 1, manualHeadlineCheckBox);
        add(2, 3, manualHeadlineField, HorizontalFormFlowLayout.HORIZONTAL_FILL);
        add(0, 4, sparklineCheckBox);
        add(1, 4, sparklineLabel);
        add(2, 4, sparklineOrderComboBox);
        // add space after sparkline elements
        addColToFillIfSpaceAvailable(2);
    }

    /**
     * Renders each reference candidate as its text plus its 1-based position in the full section
     * column list, not in the filtered combo list. For example, a value column at index 2 of
     * columnConfigs shows column number 3.
     */
    private final ListCellRenderer cellRenderer = new DefaultListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            List<AbstractFinancialViewColumnConfig> cfgs = (List<AbstractFinancialViewColumnConfig>) sectionModel.get("columnConfigs");
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // The superclass call has already applied the colours and selection state, so a null
            // entry is returned with the superclass's rendering only.
            if (value == null) {
                return this;
            }
            setText(DisplayDataFormatContextManager.toDisplayString(UIText.textDE("%1 in Spalte %2")
                    .param("%1", Text.safeValueOf(value.toString()))
                    .param("%2", cfgs.indexOf(value)+1)
                    .build())
            );
            return this;
        }
    };

    // filters all non value column configs
    private List<ValueFinancialViewColumnConfig> filterValueColumnConfigs(List<AbstractFinancialViewColumnConfig> configs) {
        // Keeps the value columns in their original order. An empty input yields an empty list,
        // and a null input throws NullPointerException in the loop.
        List<ValueFinancialViewColumnConfig> valueColumns = new ArrayList<ValueFinancialViewColumnConfig>();
        for (AbstractFinancialViewColumnConfig a : configs) {
            if (a instanceof ValueFinancialViewColumnConfig) {
                valueColumns.add((ValueFinancialViewColumnConfig) a);
            }
        }
        return valueColumns;
    }

    private void applyDecimals() {
        // Any state other than the no-decimals radio being selected maps to TWO_DECIMALS.
        Decimals decimals = noDecimalsRadio.isSelected() ? Decimals.NO_DECIMALS : Decimals.TWO_DECIMALS;
        // Fires only when setDecimals reports a change.
        if (columnConfig.setDecimals(decimals)) {
            sectionModel.firePropertyChange("columnConfigs");
        }
    }

    /**
     * Reacts to a selection change on either radio button by deriving the format from the current
     * state of the pair.
     */
    private final PropertyChangeListener decimalsListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            applyDecimals();
        }
    };

    /**
     * Maps the event source to the config setter it drives, and fires a single notification when
     * that setter reports a change.
     */
    private ActionListener optionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (columnConfig == null || updating) {
                return;
            }
            boolean changed = false;

            if (e.getSource() == noDecimalsRadio) {
                Decimals decimals = noDecimalsRadio.isSelected() ? Decimals.NO_DECIMALS : Decimals.TWO_DECIMALS;
                changed = columnConfig.setDecimals(decimals);

            } else if (e.getSource() == twoDecimalsRadio) {
                Decimals decimals = twoDecimalsRadio.isSelected() ? Decimals.TWO_DECIMALS : Decimals.NO_DECIMALS;
                changed = columnConfig.setDecimals(decimals);

            } else if (e.getSource() == manualHeadlineCheckBox) {
                // Only the enabled flag decides whether a notification fires. Turning the option
                // on resets the headline to an empty string, and turning it off sets it to null.
                changed = columnConfig.setManualHeadlineEnabled(manualHeadlineCheckBox.isSelected());
                if (manualHeadlineCheckBox.isSelected()) {
                    columnConfig.setManualHeadline("");
                } else {
                    columnConfig.setManualHeadline(null);
                }
            } else if (e.getSource() == sparklineCheckBox) {
                // Toggling the checkbox builds a new sparkline config that resets the value order
                // to SPARKLINE_VALUE and the type to VALUE_PERCENTAGE, so the previously chosen
                // order is dropped.
                changed = columnConfig.setSparklineConfig(new SparklineConfig(sparklineCheckBox.isSelected(),
                        SparklineConfig.SparklineValueOrder.SPARKLINE_VALUE, SparklineConfig.SparklineType.VALUE_PERCENTAGE));
            }

            if (changed) {
                sectionModel.firePropertyChange("columnConfigs");
            }
        }
    };

    private PropertyChangeListener valueListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (columnConfig == null || updating) {
                return;
            }

            boolean changed = false;

            if (evt.getSource() == refValueModel) {
                // The model's new selection is cast to a value column, which matches the filtered
                // item list set in refreshPanel.
                changed = columnConfig.setRefValueColumnConfig((ValueFinancialViewColumnConfig) evt.getNewValue());
            } else if (evt.getSource() == manualHeadlineField) {
                // A null field value leaves the stored headline unchanged and fires nothing.
                if (evt.getNewValue() != null) {
                    changed = columnConfig.setManualHeadline((String) evt.getNewValue());
                }
            } else if (evt.getSource() == sparklineOrderModel) {
                // The sparkline config is replaced rather than modified: the enabled flag and the
                // type are carried over, and only the order comes from the event.
                SparklineConfig sparklineConfig = columnConfig.getSparklineConfig();
                SparklineConfig newConfig = new SparklineConfig(
                        sparklineConfig.isSparkineEnabled(), (SparklineConfig.SparklineValueOrder) evt.getNewValue(), sparklineConfig.getSparklineType());
                changed = columnConfig.setSparklineConfig(newConfig);
            }

            if (changed) {
                sectionModel.firePropertyChange("columnConfigs");
            }
        }
    };
}
