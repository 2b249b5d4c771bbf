package com.calnolio.summa.client.sections.viewconfig;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.CommentFinancialViewConfig;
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

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;

/**
 * Shows a panel for a financial view column that allows to configure the
 * properties:
 * <ul>
 * <li>Manual headline
 * <li>Reference column
 * </ul>
 */
class CommentColumnConfigPanel extends FormPanel implements ColumnConfigPanelInterface {
	/**
	 * Reference to the detail panel model. Includes the list of column
	 * configurations.
	 */
	private final DPSectionModel model;
	/**
	 * Currently selected configuration. Call {@linkplain #refreshPanel()} to
	 * reflect changes induced here.
	 */
	private CommentFinancialViewConfig commentConfig;
	/** Toggles whether the headline of the comment column is set manually. **/
	private final LNCheckBox manualHeadlineCheckBox = new LNCheckBox(UIText.DE("Manuelle Überschrift"));
	/**
	 * Edit field for the manually set headline for this column.
	 **/
	private final StringField manualHeadlineField = new StringField();
	/**
	 * Dropdown editor for the reference column used in the current column.
	 * Restricted to columns that can be referred to by other columns.
	 */
	private final ListSelectionField referenceColumnField;

	/**
	 * Provides reference column selection for this comment column. Filled with
	 * all referable columns in {@linkplain #refreshPanel()}.
	 */
	private final DefaultLNComboBoxModel referenceColumnModel = new DefaultLNComboBoxModel();

	/**
	 * To prevent/avoid circular changes in the model-view interaction, further
	 * updates are suspended in while the panel is being refreshed.
	 */
	private boolean panelRefreshInProgress;

	/**
	 * Reacts to changes of the manual headline check box. Sets change in
	 * {@linkplain CommentFinancialViewConfig} instance and notifies change
	 * listeners.
	 */
	private final ActionListener manualHeadlineActionListener = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent ev) {
			if (commentConfig != null && !panelRefreshInProgress) {
				boolean configChange = false;
				if (ev.getSource() == manualHeadlineCheckBox) {
					configChange = commentConfig.setManualHeadlineEnabled(manualHeadlineCheckBox.isSelected());
					// Enabling resets the headline to an empty string and disabling sets it to
					// null; only the change of the enabled flag decides whether listeners are
					// notified.
					commentConfig.setManualHeadline(manualHeadlineCheckBox.isSelected() ? "" : null);
				}
				if (configChange) {
					model.firePropertyChange("columnConfigs");
				}
			}
		}
	};

	// headline and reference column changes
	private final PropertyChangeListener fieldChangeListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent ev) {
			if (commentConfig != null && !panelRefreshInProgress) {

				boolean configChange = false;
				// Null values from the headline field are ignored, so they never overwrite the
				// stored headline.
				if (ev.getSource() == manualHeadlineField && ev.getNewValue() != null) {
					configChange = commentConfig.setManualHeadline((String) ev.getNewValue());
				} else if (ev.getSource() == referenceColumnModel) {
					// The cast relies on the combo model holding only entries from
					// filterReferableConfigs.
					configChange = commentConfig
							.setReferenceColumnConfig((AbstractFinancialViewColumnConfig) ev.getNewValue());
				}

				if (configChange) {
					model.firePropertyChange("columnConfigs");
				}

			}
		}
	};

	/**
	 * Creates an empty detail panel. The fields are filled once a
	 * non-<code>NULL</code> instance of {@linkplain CommentFinancialViewConfig} is
	 * passed.
	 */
	CommentColumnConfigPanel(DPSectionModel model) {
		super(Text.NIL, true);

		this.model = model;

		referenceColumnField = new ListSelectionField(referenceColumnModel);
		// The renderer reads "columnConfigs" on every call, so the shown number follows the
		// current column order. Numbers are 1-based: the third list entry is shown as column 3.
		referenceColumnField.setRenderer(new DefaultListCellRenderer() {

			@SuppressWarnings("rawtypes")
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {

				// find index of column in list
				List<AbstractFinancialViewColumnConfig> allColumnConfigs = (List<AbstractFinancialViewColumnConfig>) model
						.get("columnConfigs");

				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value != null) {
					String columnText = DisplayDataFormatContextManager.toDisplayString(UIText.textDE("%1 in Spalte %2")
							.param("%1", Text.valueOf(value.toString()))
							.param("%2", allColumnConfigs.indexOf(value) + 1).build());
					setText(columnText);
				}

				return this;
			}

		});

		// The layout must exist before refreshPanel(); commentConfig is still null here, so the
		// refresh does nothing until setContainer is called.
		buildLayout();
		refreshPanel();
	}

	@Override
	public void activate() {

		manualHeadlineCheckBox.addActionListener(manualHeadlineActionListener);
		manualHeadlineField.addPropertyChangeListener("value", fieldChangeListener);
		referenceColumnModel.getPropertyChangeFacade().addPropertyChangeListener("selectionChanged",
				fieldChangeListener);

		referenceColumnModel.activate();
	}

	@Override
	public void deactivate() {

		manualHeadlineCheckBox.removeActionListener(manualHeadlineActionListener);
		manualHeadlineField.removePropertyChangeListener("value", fieldChangeListener);
		referenceColumnModel.getPropertyChangeFacade()
				.removePropertyChangeListener("selectionChanged", fieldChangeListener);
		referenceColumnModel.deactivate();
	}

	@Override
	public void setContainer(AbstractFinancialViewColumnConfig config) {
		// Any other config type throws a ClassCastException. With null, refreshPanel() does
		// nothing and the editors keep their previous content.
		this.commentConfig = (CommentFinancialViewConfig) config;
		refreshPanel();
	}

	/**
	 * Reflects avaiable content in forms.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void refreshPanel() {

		if (commentConfig != null) {

			// suspend updates on config changes while refreshing
			panelRefreshInProgress = true;

			manualHeadlineCheckBox.setSelected(commentConfig.isManualHeadlineEnabled());
			manualHeadlineField.setText(commentConfig.getManualHeadline());
			// The headline field is only shown while the manual headline is enabled.
			manualHeadlineField.setVisible(commentConfig.isManualHeadlineEnabled());

			// reference column model is built from all referable columns
			List<AbstractFinancialViewColumnConfig> allColumnConfigs = (List<AbstractFinancialViewColumnConfig>) model
					.get("columnConfigs");
			// The item list is rebuilt on every refresh so added, removed or reordered columns
			// appear; the selection is set only after the items.
			referenceColumnModel.setItemList(filterReferableConfigs(allColumnConfigs));
			referenceColumnModel.setSelectedItem(commentConfig.getReferenceFinancialViewColumnConfig());

			panelRefreshInProgress = false;
		}
	}

	@Override
	public void uiScaleContextChanged(final UIScaleContext uiScaleContext) {
		super.uiScaleContextChanged(uiScaleContext);
		// ------------------------------------
		// match check box height to the headline field
		// ------------------------------------
		manualHeadlineCheckBox.setPreferredSize(new Dimension(manualHeadlineCheckBox.getPreferredSize().width,
				manualHeadlineField.getPreferredSize().height));
	}

	/**
	 * Lays out the editors of this panel.
	 */
	private void buildLayout() {

		// Same sizing as in uiScaleContextChanged, so check box and headline field share one row
		// height before and after a scale change.
		manualHeadlineCheckBox.setPreferredSize(new Dimension(manualHeadlineCheckBox.getPreferredSize().width,
				manualHeadlineField.getPreferredSize().height));

		add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormLayout.LABEL_WEST);
		add(1, 0, 3, 1, LNLabel.createOuterHeadline(UIText.DE("Kommentar")));

		add(0, 1, LNLabel.createCaption(UIText.DE("Spalte:")), FormLayout.LABEL_WEST);
		add(1, 1, 3, 1, referenceColumnField);

		// Row 2 splits the four columns: check box in columns 0-1, headline field in columns 2-3.
		add(0, 2, 2, 1, manualHeadlineCheckBox);
		add(2, 2, 2, 1, manualHeadlineField, HorizontalFormFlowLayout.HORIZONTAL_FILL);

		addColToFillIfSpaceAvailable(2);
	}

	/**
	 * Returns a list of only those column configurations which can be referred to
	 * by other columns.
	 *
	 * @param allColumnConfigs
	 *            separation input
	 * @return see description
	 */
	private List<AbstractFinancialViewColumnConfig> filterReferableConfigs(
			List<AbstractFinancialViewColumnConfig> allColumnConfigs) {

		// Keeps the order of the model's list, so the renderer's column numbers stay ascending in
		// the dropdown.
		List<AbstractFinancialViewColumnConfig> result = new ArrayList<>(allColumnConfigs.size());

		for (AbstractFinancialViewColumnConfig columnConfig : allColumnConfigs) {
			if (columnConfig.isReferableByOtherColumn()) {
				result.add(columnConfig);
			}
		}

		return result;
	}

}
