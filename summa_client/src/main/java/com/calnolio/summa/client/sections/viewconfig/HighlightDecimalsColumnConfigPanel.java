/*
 * Adds two choices to the shared difference-column panel: a decimals setting, picked by two radio
 * buttons, and a highlight check box. The base layout hooks fillInnerPanel and fillAdditionalPanel
 * create these widgets, so activate, deactivate and refreshPanel must only run after them.
 * refreshPanel copies the PerDiffFinancialViewColumnConfig into the widgets while
 * panelRefreshInProgress is set, which makes ConfigChangeListener ignore the events this causes.
 * Edits by the user go back into the config. The model fires "columnConfigs" only when a setter
 * reports a real change.
 */
package com.calnolio.summa.client.sections.viewconfig;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.PerDiffFinancialViewColumnConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Shows a panel for a percentage difference column that additionally allows to
 * configure the properties:
 * <ul>
 * <li>Number of decimals to show
 * <li>Colored column
 * </ul>
 */
class HighlightDecimalsColumnConfigPanel extends AbstractDiffColumnConfigPanel implements ColumnConfigPanelInterface {

	/** Edit field that toggles color highlighting for this column. **/
	private LNCheckBox highlightCheckBox;

	/** Display option for the differential value with no decimals. **/
	private LNRadioButton noDecimalsRadioButton;

	/** Display option for the differential value with two decimals. **/
	private LNRadioButton twoDecimalsRadioButton;

	/**
	 * Created lazily in activate and then reused, so deactivate removes the same instance that was
	 * registered.
	 */
	private ConfigChangeListener configChangeListener;

	public HighlightDecimalsColumnConfigPanel(DPSectionModel model) {
		super(model);
	}

	@Override
	@NotNull
	public UIText getTypeName() {
		return UIText.DE("Differenz in %");
	}

	@Override
	@NotNull
	public UIText getFormulaDescription() {
		return UIText.DE("(Vergleichswert - Referenzwert) / Referenzwert");
	}

	@Override
	public void activate() {
		super.activate();

		// listen to changes
		if (configChangeListener == null) {
			configChangeListener = new ConfigChangeListener();
		}

		noDecimalsRadioButton.getPropertyChangeFacade().addPropertyChangeListener("property/selection",
				configChangeListener);
		twoDecimalsRadioButton.getPropertyChangeFacade().addPropertyChangeListener("property/selection",
				configChangeListener);
		highlightCheckBox.getPropertyChangeFacade().addPropertyChangeListener("property/selected",
				configChangeListener);
		highlightCheckBox.getPropertyChangeFacade().addPropertyChangeListener(configChangeListener);
	}

	@Override
	public void deactivate() {
		super.deactivate();
		noDecimalsRadioButton.getPropertyChangeFacade().removePropertyChangeListener("property/selection",
				configChangeListener);
		twoDecimalsRadioButton.getPropertyChangeFacade().removePropertyChangeListener("property/selection",
				configChangeListener);
		highlightCheckBox.getPropertyChangeFacade().removePropertyChangeListener("property/selected",
				configChangeListener);
		highlightCheckBox.getPropertyChangeFacade().removePropertyChangeListener(configChangeListener);
	}

	@Override
	public void refreshPanel() {

		// With no config yet, the widgets are left untouched and only the base refresh runs.
		if (config != null) {

			// suspend updates on config changes while refreshing
			panelRefreshInProgress = true;

			highlightCheckBox.setSelected(((PerDiffFinancialViewColumnConfig) config).isHighlightColumn());
			FinancialViewConfig.Decimals decimals = ((PerDiffFinancialViewColumnConfig) config).getDecimals();
			if (decimals == FinancialViewConfig.Decimals.NO_DECIMALS) {
				noDecimalsRadioButton.setSelected(true);
			} else if (decimals == FinancialViewConfig.Decimals.TWO_DECIMALS) {
				twoDecimalsRadioButton.setSelected(true);
			} else {
				// Only NO_DECIMALS and TWO_DECIMALS map to a button; any other value, null
				// included, is rejected here.
				throw new IllegalArgumentException("snh: unknown number of decimals: " + decimals);
			}
			panelRefreshInProgress = false;
		}

		// Called after the own widgets are updated; the base class refreshes its shared editors.
		super.refreshPanel();
	}

	@Override
	protected int fillInnerPanel(int row, int columns, FormLayout layout) {

		// Built anew on each layout pass, so the fields always point at the buttons currently on
		// screen.
		noDecimalsRadioButton = new LNRadioButton(UIText.DE("ohne Nachkommastellen"));
		twoDecimalsRadioButton = new LNRadioButton(UIText.DE("2 Nachkommastellen"));

		// The group keeps the buttons exclusive. Selecting one deselects the other, which also
		// fires a selection event with false.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(noDecimalsRadioButton);
		buttonGroup.add(twoDecimalsRadioButton);

		InnerFormPanel radioPanel = new InnerFormPanel();
		FormLayout radioLayout = FormLayout.createEmbeddedDefault(radioPanel);
		radioLayout.add(0, 0, noDecimalsRadioButton);
		radioLayout.add(0, 1, twoDecimalsRadioButton);
		radioLayout.setVerticalGapBefore(twoDecimalsRadioButton, FormGap.MINOR_GAP);

		layout.add(0, row, LNLabel.createCaption(UIText.DE("Formatierung:")), LABEL_WEST);
		// The radio panel fills the columns right of the caption. For row 3 and columns 4 it takes
		// columns 1 to 3 of row 3, and 4 is returned as the next free row.
		layout.add(1, row, columns - 1, 1, radioPanel);
		row++;

		return row;
	}

	@Override
	protected void fillAdditionalPanel(int row, int rowSpan, FormLayout formLayout) {

		highlightCheckBox = new LNCheckBox(UIText.DE("Spalte einfärben"));

		// The check box starts in column 0 and spans rowSpan grid columns in the given row.
		formLayout.add(0, row, rowSpan, 1, highlightCheckBox);
	}

	/**
	 * Responds to changes in the edit fields.
	 */
	private class ConfigChangeListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent ev) {
			// ignore UI events triggered because of refreshPanel()
			if (config != null && !panelRefreshInProgress) {
				boolean configChange = false;
				// Only the button that became selected writes the value. The false event from the
				// button just deselected by the group is skipped, so the config is set once per
				// choice.
				if (ev.getSource() == noDecimalsRadioButton && (boolean) ev.getNewValue()) {
					configChange = ((PerDiffFinancialViewColumnConfig) config)
							.setDecimals(FinancialViewConfig.Decimals.NO_DECIMALS);
				} else if (ev.getSource() == twoDecimalsRadioButton && (boolean) ev.getNewValue()) {
					configChange = ((PerDiffFinancialViewColumnConfig) config)
							.setDecimals(FinancialViewConfig.Decimals.TWO_DECIMALS);
				} else if (ev.getSource() == highlightCheckBox) {
					configChange = ((PerDiffFinancialViewColumnConfig) config)
							.setHighlightColumn((boolean) ev.getNewValue());
				}

				// Setters that return false, because the value is unchanged, cause no model
				// notification.
				if (configChange) {
					model.firePropertyChange("columnConfigs");
				}
			}
		}
	}
}
