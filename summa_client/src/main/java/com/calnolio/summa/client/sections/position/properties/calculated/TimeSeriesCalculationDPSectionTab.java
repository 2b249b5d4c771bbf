/*
 * Edits a time-series calculation: a combo box picks the calculation type, and only for a
 * user-defined type are a month range chooser, a period aggregation chooser and a value list
 * editor shown. All month positions are measured against one complete month range fetched once per
 * instance, which supplies the type list, the default range and the offsets stored on the type.
 * initDPSection builds the range state and value list model from the container, and activate and
 * deactivate attach and detach the three listeners. Each listener writes the choice into the
 * container's type and the section model before updating the value list.
 */
package com.calnolio.summa.client.sections.position.properties.calculated;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodModel;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.PeriodAggregationType;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.periodrangechooser.PanelPeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.sarah.client.misc.SarahPeriodModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.valuelisteditor.UserDefinedTimeSeriesValueListEditorModel;
import com.calnolio.summa.shared.container.calculatedposition.TimeSeriesCalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.TimeSeriesCalculationType;
import com.calnolio.summa.shared.container.calculatedposition.UserDefinedCalculationType;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.Optional;

import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.ui_x.XWindow;

final class TimeSeriesCalculationDPSectionTab
        extends CalculationDelegateCell<TimeSeriesCalculationDelegateContainer> {

	/**
	 * Fetched once at construction; the type list, the default visible range and every offset
	 * computed in rangeListener refer to it, so they stay consistent within one tab instance.
	 */
	private final MonthRange completeMonthRange = DimensionAccess.getInstance().calculateCompleteTimeLevelMonthRange();

	/**
	 * The selectable types are derived from the complete month range when the tab is built, so the
	 * list does not change afterwards.
	 */
	private final CalculationTypeSelectionField calculationTypeChooser = new CalculationTypeSelectionField(
			new DefaultLNComboBoxModel(
					CalculationTypeSelectionField.createCalculationTypes(completeMonthRange).toArray()));

	private final PeriodModel periodModel;

	private PanelPeriodRangeChooserModel periodRangeModel;

	private final PeriodRangeChooser periodRangeChooser;

	private LNLabel rangeCaption;

	private ListSelectionField aggregationTypeChooser;

	private LNLabel viewCaption;

	private ListEditor valueListEditor;

	/**
	 * Created in initDPSection from the initial range and decimal count; aggregationListener and
	 * rangeListener push their changes into it.
	 */
	private UserDefinedTimeSeriesValueListEditorModel valueListModel;

	private LNLabel valuesCaption;

	TimeSeriesCalculationDPSectionTab(TimeSeriesCalculationDelegateContainer ccdc) {
		super(ccdc);
		rangeCaption = LNLabel.createCaption((Data) UIText.DE("Zeitraum:"));
		periodModel = new MonthPeriodModel();
		// Together with MonthPeriodModel, the config restricts the chooser to Month.periodicity,
		// so only month ranges can be picked.
		periodRangeChooser = new PeriodRangeChooser(periodModel,
				PeriodRangeChooserConfig.createPeriodicityRestriction(Month.periodicity, (byte) 0));
		periodRangeModel = new PanelPeriodRangeChooserModel(periodModel);
		aggregationTypeChooser = new ListSelectionField(PeriodAggregationType.values());
		viewCaption = LNLabel.createCaption((Data) UIText.DE("Periodenansicht:"));
		valuesCaption = LNLabel.createCaption((Data) UIText.DE("Werte:"));
	}

	@Override
	protected void initDPSection(DPSection dpSection) {
		super.initDPSection(dpSection);
		// Refresh touches only the two choosers, so it can run before the value list editor
		// exists.
		refresh();

		TimeSeriesCalculationType type = getContainer().getTimeSeriesCalculationType();
		MonthRange initialRangeMonthRange;
		int decimals;

		// For a user-defined type the initial range comes from its stored offset and length. For
		// example, a visibleLength of 3 ends the range at firstMonth.createPeriod(2), and a
		// visibleLength of 0 is clamped so the range is the single month firstMonth.
		if (type instanceof UserDefinedCalculationType) {
			UserDefinedCalculationType udType = (UserDefinedCalculationType) type;
			int visibleOffset = udType.getVisibleOffset();
			int visibleLength = udType.getVisibleLength();

			Month firstMonth = completeMonthRange.createPeriod(visibleOffset).getFirstMonth();
			// -1 for end month, because visibleLength parameter denotes the amount of period,
			// not the last relative period.
			initialRangeMonthRange = new com.calnolio.lisa.time.MonthRange(firstMonth,
					firstMonth.createPeriod(Math.max(0, visibleLength - 1)));

			decimals = udType.getDecimals();

		} else {
			// Other types get the whole complete range and the default decimals, although their
			// range controls stay hidden.
			initialRangeMonthRange = completeMonthRange;
			decimals = UserDefinedCalculationType.DECIMALS_DEFAULT;
		}

		// The state carries the complete range as the outer bounds and the initial range as the
		// selection.
		PeriodRangeChooserModelState uiState = new PeriodRangeChooserModelState(completeMonthRange,
				initialRangeMonthRange, Month.periodicity);

		this.periodRangeModel.setPeriodRangeChooserState(uiState);
		// The range model is bound to the model key individualCalculationTimeRange, the same key
		// rangeListener sets.
		this.periodRangeModel.setModelAndKey(getModel(), "individualCalculationTimeRange");
		this.periodRangeChooser.setPeriodRangeChooserModel(periodRangeModel);

		// The model gets the same initial range and decimal count as the chooser, so the value
		// list starts with exactly the months the range chooser shows.
		valueListModel = new UserDefinedTimeSeriesValueListEditorModel(getModel(), initialRangeMonthRange, decimals,
				"KEY_calculationDelegate", new UIName[] { UIName.DE("Periode"), UIName.DE("Wert") });
		valueListEditor = new ListEditor(valueListModel, false);

		// Visibility is set only after valueListEditor exists, because
		// setAdditionalComponentsVisible dereferences it.
		setAdditionalComponentsVisible(type instanceof UserDefinedCalculationType);

		requestFocus();
	}

	@Override
	public void activate() {
		// Each listener added here has a matching removal in deactivate, so alternating calls
		// never stack duplicate listeners.
		periodRangeModel.activate();
		periodRangeChooser.addStateChangeWrapperModelListener(rangeListener);
		calculationTypeChooser.addActionListener(calculationTypeListener);
		aggregationTypeChooser.addActionListener(aggregationListener);
	}

	@Override
	public void deactivate() {
		periodRangeModel.deactivate();
		periodRangeChooser.removeStateChangeWrapperModelListener(rangeListener);
		calculationTypeChooser.removeActionListener(calculationTypeListener);
		aggregationTypeChooser.removeActionListener(aggregationListener);
	}

	@Override
	public void requestFocus() {
		// Deferred to the Swing event queue so the focus request runs after the current event,
		// such as initDPSection, has finished.
		SwingUtilities.invokeLater(() -> calculationTypeChooser.requestFocus());
	}

	@Override
	void setEditable(boolean usable) {
		// not supported
	}

	@Override
	Component getComponent() {
		// not supported
		return null;
	}

	@Override
	void refresh() {
		// The usable flag is read before the selection is set and written back afterwards, so a
		// refresh keeps the chooser's usability unchanged. Because the new selection equals the
		// container's type, calculationTypeListener ignores any event this causes.
		boolean usable = calculationTypeChooser.isUsable();
		TimeSeriesCalculationType type = getContainer().getTimeSeriesCalculationType();
		calculationTypeChooser.getOriginalModel().setSelectedItem(type);
		calculationTypeChooser.setUsable(usable);

		// The aggregation chooser is synced only for user-defined types; for other types it keeps
		// its last selection.
		if (type instanceof UserDefinedCalculationType) {
			UserDefinedCalculationType udType = (UserDefinedCalculationType) type;
			PeriodAggregationType aggregationType = udType.getPeriodAggregationType();
			aggregationTypeChooser.getOriginalModel().setSelectedItem(aggregationType);
		}
		aggregationTypeChooser.setUsable(usable);
	}

	@Override
	protected void addComponentIntoGeneralPanel(FormPanel formPanel, int y) {
		// Each pair puts a caption in column 0 and its control in column 1, and y++ moves down one
		// row per pair, giving four rows from the passed y. valueListEditor is assigned only in
		// initDPSection, so this is expected to run after it.
		formPanel.add(0, y, LNLabel.createCaption((Data) UIText.DE("Zeitreihe:")), FormLayout.LABEL_WEST);
		formPanel.add(1, y++, calculationTypeChooser);

		formPanel.add(0, y, rangeCaption, FormLayout.LABEL_WEST);
		formPanel.add(1, y++, periodRangeChooser);

		formPanel.add(0, y, viewCaption, FormLayout.LABEL_WEST);
		formPanel.add(1, y++, aggregationTypeChooser);

		formPanel.add(0, y, valuesCaption, FormLayout.LABEL_WEST);
		formPanel.add(1, y++, valueListEditor);
	}

	/**
	 * Reports only the month periodicity for any year, which matches the chooser's month
	 * restriction.
	 */
	class MonthPeriodModel extends SarahPeriodModel {
		@Override
		public Periodicity[] getActivatedPeriodicities(DeviantYear year) {
			return new Periodicity[] { Month.periodicity };
		}
	}

	private static IllegalStateException wrapException(IllegalStateException e) {
		return e;

	}

	private final ActionListener calculationTypeListener = e -> {
		Object source;
		try {
			// Returns early for events from other sources and when the chooser already shows the
			// container's type, which covers selections set by refresh.
			if ( //
			(!(e.getSource() instanceof CalculationTypeSelectionField)) // only listen for this type
					|| (Util.equals(this.getContainer().getTimeSeriesCalculationType(),
							calculationTypeChooser.getSelectedItem()))// only if selection has
																		// changed
			) {
				return;
			}
		} catch (IllegalStateException ex) {
			throw wrapException(ex);
		}

		source = calculationTypeChooser.getSelectedItem();
		TimeSeriesCalculationType selectedCalculationType = (TimeSeriesCalculationType) source;

		try {
			// An empty selection is rejected with IllegalStateException before the container is
			// touched.
			if (selectedCalculationType == null) {
				throw new IllegalStateException(
						"snh: time series type chooser must be set to non-empty selection only.");
			}
		} catch (IllegalStateException ex) {
			throw wrapException(ex);
		}

		// The container is updated first, then the name, then KEY_calculationDelegate is fired,
		// and only then are the extra controls shown or hidden.
		getContainer().setTimeSeriesCalculationType(selectedCalculationType);

		// set name
		NameData name = (NameData) (getModel().get("name"));
		try {
			// A default name is taken from the chosen type only when the position has no name yet;
			// an existing name is kept.
			if (name.isNIL()) {
				getModel().set("name", selectedCalculationType.getName().translateToName());
				getModel().firePropertyChange("name");
			}
		} catch (IllegalStateException ex) {
			throw wrapException(ex);
		}

		// trigger change on model
		getModel().firePropertyChange("KEY_calculationDelegate");

		// For example, switching to a user-defined type shows the range, aggregation and value
		// controls, and switching away hides them again.
		setAdditionalComponentsVisible(selectedCalculationType instanceof UserDefinedCalculationType);
	};

	private void setAdditionalComponentsVisible(boolean b) {
		periodRangeChooser.setVisible(b);
		rangeCaption.setVisible(b);
		aggregationTypeChooser.setVisible(b);
		viewCaption.setVisible(b);
		valueListEditor.setVisible(b);
		valuesCaption.setVisible(b);

		// update XWindow size, because the table's visibility may change.
		Optional.ofNullable(valueListEditor.getXWindowOrNull()).ifPresent(XWindow::pack);
	}

	private final ActionListener aggregationListener = e -> {
		// Ignores events from other sources, non-user-defined types, an unchanged aggregation, and
		// selections that are not PeriodAggregationType values, such as null.
		if (!e.getSource().equals(aggregationTypeChooser)) {
			return;
		}
		TimeSeriesCalculationType type = getContainer().getTimeSeriesCalculationType();

		if (!(type instanceof UserDefinedCalculationType)) {
			return;
		}

		UserDefinedCalculationType udType = (UserDefinedCalculationType) type;

		// no change
		if (Util.equals(udType.getPeriodAggregationType(), aggregationTypeChooser.getSelectedItem())) {
			return;
		}

		Object selectedItem = aggregationTypeChooser.getSelectedItem();
		if (!(selectedItem instanceof PeriodAggregationType)) {
			return;
		}

		PeriodAggregationType periodAggregationType = (PeriodAggregationType) selectedItem;
		udType.setPeriodAggregationType(periodAggregationType);
		getModel().set("individualCalculationPeriodView", periodAggregationType);

		// the period view property is updated before the value list model is triggered.
		valueListModel.triggerPeriodViewTypeChange();
	};

	private final PropertyChangeListener rangeListener = e -> {
		// Only chooser state changes are handled, and only while the type is user-defined.
		if (!e.getPropertyName().equals("periodRangeChooserModelStateChanged")) {
			return;
		}
		TimeSeriesCalculationType type = getContainer().getTimeSeriesCalculationType();

		if (!(type instanceof UserDefinedCalculationType)) {
			return;
		}

		UserDefinedCalculationType udType = (UserDefinedCalculationType) type;

		// The offset is the distance from the complete range's first month to the selection's
		// first month, as given by subtract. The length is the selection's month count, so a
		// three-month selection gives a length of 3.
		PeriodRangeChooserModelState selectedState = (PeriodRangeChooserModelState) e.getNewValue();
		MonthRange selectedMonthRange = selectedState.getSelectedMonthRange();
		Month firstMonth = completeMonthRange.getFirstMonth();
		int offset = selectedMonthRange.getFirstMonth().subtract(firstMonth);
		int length = selectedMonthRange.getMonthCount();

		// An unchanged offset and length end here, so re-reporting the same range neither sets the
		// model nor reloads the value list.
		if (udType.getVisibleLength() == length && udType.getVisibleOffset() == offset) {
			return;
		}

		// trigger change on model
		getModel().set("individualCalculationTimeRange", selectedMonthRange);

		// Offset and length are stored on the type so that initDPSection can rebuild the same
		// range the next time.
		udType.setVisibleOffset(offset);
		udType.setVisibleLength(length);

		// The value list receives the new range together with its offset into the complete range.
		valueListModel.setSelectedMonthRange(selectedMonthRange, offset);
	};

}
