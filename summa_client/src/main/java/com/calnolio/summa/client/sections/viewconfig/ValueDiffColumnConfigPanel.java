package com.calnolio.summa.client.sections.viewconfig;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractDiffFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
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

/**
 * Shows a panel for a financial view column that allows to configure the
 * properties:
 * <ul>
 * <li>Manual headline
 * <li>Reference Value
 * <li>Komparative Value
 * </ul>
 */
class ValueDiffColumnConfigPanel extends FormPanel implements ColumnConfigPanelInterface {

	/** Toggles whether the headline of the diff column is set manually. **/
	private final LNCheckBox manualHeadlineCheckBox = new LNCheckBox(UIText.DE("Manuelle Überschrift"));

	/**
	 * Edit field for the manually set headline for this column.
	 **/
	private final StringField manualHeadlineField = new StringField();

	/**
	 * Model of the reference value column selection.
	 */
	private final DefaultLNComboBoxModel referenceValueModel = new DefaultLNComboBoxModel();

	/**
	 * Editor for the reference value column.
	 */
	private final ListSelectionField referenceValueField = new ListSelectionField();

	/**
	 * Model of the comparison value column selection.
	 */
	private final DefaultLNComboBoxModel comparisonValueModel = new DefaultLNComboBoxModel();

	/**
	 * Editor for the comparison value column.
	 */
	private final ListSelectionField comparisonValueField = new ListSelectionField();

	/**
	 * Reference to the detail panel model. Includes the list of column
	 * configurations.
	 */
	protected DPSectionModel model;

	/**
	 * Currently selected configuration. Call {@linkplain #refreshPanel()} to
	 * reflect changes induced here.
	 */
	protected AbstractDiffFinancialViewColumnConfig config;

	/**
	 * To prevent/avoid circular changes in the model-view interaction, further
	 * updates are suspended in while the panel is being refreshed.
	 */
	protected boolean panelRefreshInProgress;

	/**
	 * Renders column entries of the single-selection editors with their column
	 * number.
	 */
	private ListCellRenderer cellRenderer = new DefaultListCellRenderer() {

		// Shared by both value editors. The column number is 1-based and taken from the current
		// "columnConfigs" list on every call.
		@SuppressWarnings("rawtypes")
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {

			// find index of column in list
			List<AbstractFinancialViewColumnConfig> allColumnConfigs = (List<AbstractFinancialViewColumnConfig>) model
					.get("columnConfigs");

			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value == null) {
				return this;
			}
			String columnText = DisplayDataFormatContextManager.toDisplayString(UIText.textDE("%1 in Spalte %2")
					.param("%1", Text.valueOf(value.toString()))
					.param("%2", allColumnConfigs.indexOf(value) + 1).build());
			setText(columnText);

			return this;
		}

	};

	/**
	 * Reacts to changes of the manual headline check box and resets the manual
	 * headline. Sets change in {@linkplain AbstractDiffFinancialViewColumnConfig}
	 * instance and notifies change listeners.
	 */
	private ActionListener manualHeadlineActionListener = new ActionListener() {

		/** {@inheritDoc} */
		@Override
		public void actionPerformed(final ActionEvent event) {
			if (config == null || panelRefreshInProgress) {
				// ignore UI events triggered because of refreshPanel()
				return;
			}
			boolean configChange = false;
			if (event.getSource() == manualHeadlineCheckBox) {
				// Enabling resets the headline to an empty string and disabling sets it to null;
				// only the change of the enabled flag decides whether listeners are notified.
				configChange = config.setManualHeadlineEnabled(manualHeadlineCheckBox.isSelected());
				if (manualHeadlineCheckBox.isSelected()) {
					config.setManualHeadline("");
				} else {
					config.setManualHeadline(null);
				}
			}
			if (configChange) {
				model.firePropertyChange("columnConfigs");
			}
		}
	};

	// value column and headline changes
	private PropertyChangeListener fieldChangeListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent ev) {
			if (config != null && !panelRefreshInProgress) {

				boolean configChange = false;

				if (ev.getSource() == referenceValueModel) {
					// The casts rely on both models being filled only by filterValueConfigs.
					configChange = config.setRefValueColumnConfig((ValueFinancialViewColumnConfig) ev.getNewValue());
				} else if (ev.getSource() == comparisonValueModel) {
					configChange = config.setCompValueColumnConfig((ValueFinancialViewColumnConfig) ev.getNewValue());
				} else if (ev.getSource() == manualHeadlineField && manualHeadlineField.getValue() != null) {
					configChange = config.setManualHeadline((String) ev.getNewValue());
				}

				if (configChange) {
					model.firePropertyChange("columnConfigs");
				}

			}
		}
	};

	/**
	 * Creates an empty detail panel. The fields are filled once a
	 * non-<code>NULL</code> instance of {@linkplain AbstractFinancialViewColumnConfig} is
	 * passed.
	 * 
	 * @param model
	 *            detail panel model holding the column configurations
	 */
	protected ValueDiffColumnConfigPanel(DPSectionModel model) {
		super(Text.NIL, true);
		this.model = model;

		// Models and renderer are bound before the fields are laid out. The refresh does nothing
		// until setContainer supplies a config.
		bindEditors();
		buildLayout();
		refreshPanel();
	}

	@Override
	public void setContainer(AbstractFinancialViewColumnConfig config) {
		// Any other config type throws a ClassCastException. With null, refreshPanel() returns
		// early and the editors keep their previous content.
		this.config = (AbstractDiffFinancialViewColumnConfig) config;
		refreshPanel();
	}

	@Override
	public Dimension getMinimumSize() {
		// A minimum width of 10 lets the panel shrink horizontally, while the minimum height still
		// comes from the layout.
		return new Dimension(10, super.getMinimumSize().height);
	}

	@Override
	public void activate() {

		manualHeadlineCheckBox.addActionListener(manualHeadlineActionListener);
		manualHeadlineField.addPropertyChangeListener("value", fieldChangeListener);
		referenceValueModel.getPropertyChangeFacade().addPropertyChangeListener(
				"selectionChanged", fieldChangeListener);
		comparisonValueModel.getPropertyChangeFacade().addPropertyChangeListener(
				"selectionChanged", fieldChangeListener);

		referenceValueModel.activate();
		comparisonValueModel.activate();
	}

	@Override
	public void deactivate() {

		manualHeadlineCheckBox.removeActionListener(manualHeadlineActionListener);
		manualHeadlineField.removePropertyChangeListener("value", fieldChangeListener);
		referenceValueModel.getPropertyChangeFacade().removePropertyChangeListener(
				"selectionChanged", fieldChangeListener);
		comparisonValueModel.getPropertyChangeFacade().removePropertyChangeListener(
				"selectionChanged", fieldChangeListener);

		referenceValueModel.deactivate();
		comparisonValueModel.deactivate();
	}

	/**
	 * Shows the state of the current configuration in the editors.
	 */
	@Override
	public void refreshPanel() {

		if (config == null) {
			return;
		}

		// suspend updates on config changes while refreshing
		panelRefreshInProgress = true;

		manualHeadlineCheckBox.setSelected(config.isManualHeadlineEnabled());
		manualHeadlineField.setText(config.getManualHeadline());
		manualHeadlineField.setVisible(config.isManualHeadlineEnabled());

		// diff column models are build from all value columns
		@SuppressWarnings("unchecked")
		List<AbstractFinancialViewColumnConfig> allColumnConfigs = (List<AbstractFinancialViewColumnConfig>) model
				.get("columnConfigs");

		// Each model gets its own list from a separate filter call, and both offer the same value
		// columns.
		referenceValueModel.setItemList(filterValueConfigs(allColumnConfigs));
		referenceValueModel.setSelectedItem(config.getRefValueColumnConfig());

		comparisonValueModel.setItemList(filterValueConfigs(allColumnConfigs));
		comparisonValueModel.setSelectedItem(config.getCompValueColumnConfig());

		// Cleared only after the selections are set, so the selection events fired above are
		// ignored by fieldChangeListener.
		panelRefreshInProgress = false;
	}

	@Override
	public void uiScaleContextChanged(final UIScaleContext uiScaleContext) {
		super.uiScaleContextChanged(uiScaleContext);
		// ------------------------------------
		// set minimum height
		// ------------------------------------
		manualHeadlineCheckBox.setMinimumHeightLike(manualHeadlineField);
	}

	/**
	 * Attaches models and renderer to the editors.
	 */
	private void bindEditors() {
		referenceValueField.setModel(referenceValueModel);
		comparisonValueField.setModel(comparisonValueModel);

		referenceValueField.setRenderer(cellRenderer);
		comparisonValueField.setRenderer(cellRenderer);
	}

	/**
	 * Lays out the editors of this panel.
	 */
	private void buildLayout() {

		InnerFormPanel headlinePanel = new InnerFormPanel();
		FormLayout layout = FormLayout.createEmbeddedDefault(headlinePanel);
		// ------------------------------------
		// define manual headline feature
		// ------------------------------------
		layout.add(0, 0, manualHeadlineCheckBox);
		layout.add(1, 0, manualHeadlineField, FormLayout.HORIZONTAL_FILL);
		layout.addColumnToFillIfSpaceAvailable(1); // headline field should take as much space as possible in the panel
		layout.setColumnToCrunchIfNecessary(1, 10); // in case there is not enough space, decrease headline field

		// ------------------------------------
		// define main layout
		// ------------------------------------
		add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormLayout.LABEL_WEST);
		LNLabel typeLabel = new LNLabel(UIText.DE("Kurs"));
		typeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		add(1, 0, typeLabel);

		add(0, 1, LNLabel.createCaption(UIText.DE("Transaktionswährung:")), FormLayout.LABEL_WEST);
		add(1, 1, referenceValueField);

		add(0, 2, LNLabel.createCaption(UIText.DE("Anzeigewährung:")), FormLayout.LABEL_WEST);
		add(1, 2, comparisonValueField);

		// The headline panel spans both main columns, label column included.
		add(0, 3, 2, 1, headlinePanel, FormLayout.HORIZONTAL_FILL);

		addColToFillIfSpaceAvailable(1);
	}

	/**
	 * Returns a list of only those column configurations which are value columns.
	 *
	 * @param allColumnConfigs
	 *            separation input
	 * @return see description
	 */
	private List<ValueFinancialViewColumnConfig> filterValueConfigs(
			List<AbstractFinancialViewColumnConfig> allColumnConfigs) {

		List<ValueFinancialViewColumnConfig> result = new ArrayList<>();

		for (AbstractFinancialViewColumnConfig columnConfig : allColumnConfigs) {
			// Accepts ValueFinancialViewColumnConfig and any subclass of it; the list order is
			// kept.
			if (columnConfig instanceof ValueFinancialViewColumnConfig) {
				result.add((ValueFinancialViewColumnConfig) columnConfig);
			}
		}

		return result;
	}

}
