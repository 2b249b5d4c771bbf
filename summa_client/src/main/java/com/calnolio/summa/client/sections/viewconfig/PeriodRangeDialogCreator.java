/*
 * Shows an OK/Cancel dialog holding one period range chooser and returns the chosen month interval
 * and periodicity in a ResultMap keyed by Key. The constructor configures the chooser and its
 * model from the initial values, then builds the panel around the chooser. showDialog creates the
 * dialog, shows it, and reads the selection back once show returns. The map carries the canceled
 * flag next to the values, which are filled even on cancel, so the values alone do not tell
 * whether the user confirmed.
 */
package com.calnolio.summa.client.sections.viewconfig;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.periodrangechooser.DefaultPeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.interval.MonthInterval;
import ln.base_data.time.point.Month;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PeriodRangeDialogCreator {

	/**
	 * Outer panel handed to the dialog as content; buildPanel nests the form inside it.
	 */
	private final LNPanel panel = new LNPanel();

	//==========================================
	// initialisation
	//==========================================

	private PeriodRangeChooser chooser;

	/**
	 * configureChooser must come first, since buildPanel places the chooser it creates.
	 */
	private PeriodRangeDialogCreator(@NotNull MonthInterval initialRange, @Nullable Periodicity initialPeriodicity) {
		configureChooser(initialRange, initialPeriodicity);
		buildPanel();
	}

	//==========================================
	// properties
	//==========================================

	public enum Key {
		MONTH_INTERVAL, PERIODICITY
	}

	private MonthInterval selectedInterval(){
		// Converts the chooser's selected month range into a MonthInterval for the result map.
		return LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval(chooser.getPeriodRangeChooserModel().getSelectedMonthRange());
	}

	private Periodicity selectedPeriodicity(){
		return chooser.getPeriodRangeChooserModel().getPeriodicity();
	}

	//==========================================
	// listener
	//==========================================

	protected void registerListeners() {
		chooser.activate();
	}

	protected void deregisterListeners() {
		chooser.deactivate();
	}

	//==========================================
	// other
	//==========================================

	public static ResultMap<Enum> showDialog(UIContext context, @NotNull Data title, @NotNull MonthInterval initialRange, @Nullable Periodicity initialPeriodicity) {
		PeriodRangeDialogCreator creator = new PeriodRangeDialogCreator(initialRange, initialPeriodicity);
		XOKCancelDialog dialog=OKCancelDialogBuilder.forOKCancel(context).owner(context.getXWindow())
				.title(title).content(creator.panel).create();
		// Fixes the width at 300 while keeping the height the dialog computed.
		dialog.setSize(300, dialog.getHeight());
		dialog.show();
		// The canceled flag is captured when the map is created, and the selection is stored
		// afterwards either way.
		ResultMap<Enum> model = new ResultMap<>(dialog.isCanceled());
		model.set(Key.MONTH_INTERVAL, creator.selectedInterval());
		model.set(Key.PERIODICITY, creator.selectedPeriodicity());
		return model;
	}

	private void configureChooser(@NotNull MonthInterval initialInterval, @Nullable Periodicity initialPeriodicity) {
		// The chooser and the model built below both use the period model from DimensionAccess.
		this.chooser = new PeriodRangeChooser(DimensionAccess.getInstance().getPeriodModel(), PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_TOTAL);

		MonthRange selection;
		// A NIL initial interval selects a single month, the one before the current month;
		// otherwise the given interval is converted as is.
		if (initialInterval.isNIL()) {
			final Month last = Month.current().previous();
			selection = LisaTimeLegacyUtil.dataMonthToLisaMonth(last);
		} else {
			selection = LisaTimeLegacyUtil.dataMonthIntervalToLisaMonthRange(initialInterval);
		}
		// Without an initial periodicity, monthly periodicity is used.
		final Periodicity periodicity = initialPeriodicity==null ? com.calnolio.lisa.time.Month.periodicity : initialPeriodicity;

		final DefaultPeriodRangeChooserModel model = new DefaultPeriodRangeChooserModel(DimensionAccess.getInstance().getPeriodModel());
		// The state bounds the selection by the complete time-level month range computed by
		// DimensionAccess and carries the initial selection and periodicity.
		model.setPeriodRangeChooserState(new PeriodRangeChooserModelState(
				DimensionAccess.getInstance().calculateCompleteTimeLevelMonthRange(),
				selection,
				periodicity));
		chooser.setPeriodRangeChooserModel(model);
	}

	private void buildPanel() {
		final FormPanel panel = new FormPanel(true);
		final FormLayout layout = panel.getFormLayout();
		// Column 1, which holds the chooser, takes any spare width while the label keeps its size.
		layout.addColumnToFillIfSpaceAvailable(1);
		layout.add(0, 0, LNLabel.createCaption(UIText.DE("Zeitraum:")), FormPanel.LABEL_WEST);
		layout.add(1, 0, chooser, FormPanel.WEST);

		this.panel.add(panel);
	}
}
