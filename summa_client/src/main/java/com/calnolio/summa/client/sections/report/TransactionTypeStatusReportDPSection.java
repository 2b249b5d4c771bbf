/*
 * Detail panel section for configuring the transaction type status report. It binds a
 * consolidation circle, valuation level and time level selection field and a monthly period range
 * chooser to the model keys circle, valuationlevel, timelevel and monthrange. fillCommonLayout
 * creates the widgets, and initDPSection and activate rely on them being there. One shared
 * changeListener handles the model events: a time level change clamps the period range, a circle
 * change rewrites the circle suffix of the report name, and a range chooser change writes the
 * selection back to monthrange. validateConfig lists what is still missing before the report can
 * run.
 */
package com.calnolio.summa.client.sections.report;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.time.CalendarYearPeriodModel;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.SelectionFieldValidator;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.periodrangechooser.DefaultPeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.container.report.ReportMetaInfo;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.ConsolidationCircleSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionFieldConfig;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.Nullable;

public class TransactionTypeStatusReportDPSection extends AbstractMediaDocumentReportDPSection {

	private ConsolidationCircleSelectionField consolidationCircleField;
	private PeriodRangeChooserModel periodRangeModel;
	private PeriodRangeChooser periodRangeChooser;
	private ValuationLevelSelectionField valuationLevelField;
	private TimeLevelSelectionField timeLevelField;



	//////////////////////////////////////////////////////////
	// Detail Panel Section
	//////////////////////////////////////////////////////////

	@Override
	public void initDPSection() {
		super.initDPSection();

		// The circle list comes from the server; after a failure the field starts empty and an
		// error is shown.
		consolidationCircleField.initSelectionField(loadConsolidationCircles(), model, "circle");
		valuationLevelField.initSelectionField(ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_GROUPs_OR_NULL, model, "valuationlevel");
		timeLevelField.initSelectionField(TimeLevelSelectionFieldConfig.TIME_LEVEL_EXCLUDED_DEACTIVATED_OR_NULL, model, "timelevel");

		// Registered once here rather than in activate, so chooser state changes reach the model
		// even while the section is inactive.
		periodRangeModel.getPropertyChangeFacade().addPropertyChangeListener("periodRangeChooserModelStateChanged", changeListener);
		// Available range is the selected time level's range, or that of an available time level
		// when none is selected; the selection is the model's current monthrange.
		periodRangeModel.setPeriodRangeChooserState(new PeriodRangeChooserModelState(
				getTimeLevelMonthRange(),
				getSelectedMonthRange(),
				Month.periodicity));
	}

	@Override
	public void activate() {
		super.activate();

		consolidationCircleField.activate();
		valuationLevelField.activate();
		timeLevelField.activate();
		// The range is clamped to the current time level before the chooser is activated, so the
		// chooser opens on a consistent state.
		updatePeriodRange();
		periodRangeChooser.activate();

		// These four registrations mirror the removals in deactivate.
		model.getPropertyChangeFacade().addPropertyChangeListener("circle", changeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("circleHasConsolidationBen", changeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("timelevel", changeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("valuationlevel", changeListener);

		// The circle list is reloaded on every activation, so it reflects the server's current
		// circles.
		consolidationCircleField.setItemList(loadConsolidationCircles());
	}

	@Override
	public void deactivate() {
		super.deactivate();

		valuationLevelField.deactivate();
		timeLevelField.deactivate();
		consolidationCircleField.deactivate();
		periodRangeChooser.deactivate();

		model.getPropertyChangeFacade().removePropertyChangeListener("circle", changeListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("circleHasConsolidationBen", changeListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("timelevel", changeListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("valuationlevel", changeListener);
	}

	@Nullable
	public HelpID getHelpID() {
		return HelpID.create("TransactionTypeStatusReportDPSection");
	}

	public Class getDPSectionModelClass() {
		return StatusReportDPSectionModel.class;
	}

	/**
	 * Creates the widgets and places them in rows from startRow: circle, valuation level, time
	 * level, period.
	 */
	protected void fillCommonLayout(FormLayout formLayout, int startRow) {
		consolidationCircleField = new ConsolidationCircleSelectionField(
				new ConsolidationCircleValidator());

		periodRangeModel = new DefaultPeriodRangeChooserModel(CalendarYearPeriodModel.monthly);
		periodRangeChooser = new PeriodRangeChooser(CalendarYearPeriodModel.monthly, periodRangeModel, PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_TOTAL);

		valuationLevelField = new ValuationLevelSelectionField();
		timeLevelField = new TimeLevelSelectionField();

		int row = startRow;

		formLayout.add(0, row, LNLabel.createCaption(UIText.DE("Konsolidierungskreis:")), FormPanel.LABEL_WEST);
		formLayout.add(1, row++, consolidationCircleField, FormPanel.HORIZONTAL_FILL);

		formLayout.add(0, row, LNLabel.createCaption(UIText.DE("Bewertungsebene:")), FormPanel.LABEL_WEST);
		formLayout.add(1, row++, valuationLevelField, FormPanel.HORIZONTAL_FILL);

		formLayout.add(0, row, LNLabel.createCaption(UIText.DE("Datenebene:")), FormPanel.LABEL_WEST);
		formLayout.add(1, row++, timeLevelField, FormPanel.HORIZONTAL_FILL);

		formLayout.add(0, row, LNLabel.createCaption(UIText.DE("Zeitraum:")), FormPanel.LABEL_WEST);
		formLayout.add(1, row, periodRangeChooser, FormPanel.HORIZONTAL_FILL);
	}

	protected void validateConfig(List<Data> msgList) {
		// Without a circle only the missing-circle message is added; with one, the
		// circleHasConsolidationBen flag read from the model decides whether the circle lacks a
		// posting unit for consolidation entries.
		if (model.get("circle") == null) {
			msgList.add(UIText.DE("Es ist kein Konsolidierungskreis ausgewählt."));

		} else {
			boolean circleHasConsolidationBen = (Boolean)model.get("circleHasConsolidationBen");
			if (!circleHasConsolidationBen) {
				msgList.add(UIText.DE("Der gewählte Konsolidierungskreis enthält keinen Buchungskreis für Konsolidierungsbuchungen."));
			}
		}

		if (model.get("valuationlevel") == null) {
			msgList.add(UIText.DE("Es ist keine Bewertungsebene ausgewählt."));
		}

		if (model.get("timelevel") == null) {
			msgList.add(UIText.DE("Es ist keine Datenebene ausgewählt."));
		}
	}

	/**
	 * Dispatches on the property name. Validity is recomputed after time level, valuation level,
	 * flag and circle changes, but not after period range changes.
	 */
	private PropertyChangeListener changeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent pce) {
			if (pce.getPropertyName().equals("timelevel")) {
				updatePeriodRange();
				validityChanged();

			} else if (pce.getPropertyName().equals("valuationlevel") || pce.getPropertyName().equals("circleHasConsolidationBen")) {
				validityChanged();

			} else if (pce.getPropertyName().equals("periodRangeChooserModelStateChanged")) {
				MonthRange selectedMR = getSelectedMonthRange();
				// monthrange is written only when the chooser's selection really differs, so an
				// unchanged selection does not mark the model changed.
				if (!Objects.equals(((PeriodRangeChooserModelState)pce.getNewValue()).getSelectedMonthRange(), selectedMR)) {
					model.set("monthrange", ((PeriodRangeChooserModelState)pce.getNewValue()).getSelectedMonthRange());
				}

			} else if (pce.getPropertyName().equals("circle")) {
				// Keeps a " - circle name" suffix in the report name in step with the circle. E.g.
				// "Report - A" with A replaced by B becomes "Report - B", and with A cleared
				// becomes "Report". A first circle B turns "Report" into "Report - B" unless the
				// name already contains B.
				String name = ((NameData)model.get("name")).translateToName().stringValue();
				String nameValue = name;
				IdentifiableView oldCircle = (IdentifiableView)pce.getOldValue();
				IdentifiableView newCircle = (IdentifiableView)pce.getNewValue();

				if (oldCircle != null) {
					nameValue = nameValue.replace(" - "+oldCircle.getNameData().translateToName().stringValue(),
							newCircle == null ? "" : " - "+newCircle.getNameData().translateToName().stringValue());
				} else if (newCircle != null && !nameValue.contains(newCircle.getNameData().translateToName().stringValue())) {
					nameValue += " - "+newCircle.getNameData().translateToName().stringValue();
				}

				// The name is written only if it actually changed.
				if (!name.equals(nameValue)) {
					model.set("name", Name.safeValueOf(nameValue));
				}
				validityChanged();
			}
		}
	};

	//////////////////////////////////////////////////////////

	@Override
	protected Data getReportName() {
		return ReportMetaInfo.TransactionTypeStatusReport.getName();
	}

	private MonthRange getSelectedMonthRange() {
		return (MonthRange)model.get("monthrange");
	}

	private MonthRange getTimeLevelMonthRange() {
		IdentifiableView timeLevel = (IdentifiableView)model.get("timelevel");
		// The fallback keeps the chooser's available range defined before a time level is chosen.
		if (timeLevel == null) {
			// no time level selected -> get available time period
			timeLevel = DimensionAccess.getInstance().getTimeLevelDataModel().getAnAvailableTimeLevel();
		}

		return DimensionAccess.getInstance().getTimeLevelMonthRange(timeLevel);
	}

	private void updatePeriodRange() {
		// Example: a time level covering January to December with a selection from October of the
		// prior year to March yields available January to December and selected January to March.
		MonthRange timeLevelMR = getTimeLevelMonthRange();
		PeriodRangeChooserModelState prState = new PeriodRangeChooserModelState(
				timeLevelMR,
				timeLevelMR.getInterSection(getSelectedMonthRange()),
				DeviantYear.calendarYear.getMonthPeriodicity());
		periodRangeModel.setPeriodRangeChooserState(prState);
	}

	private List loadConsolidationCircles() {
		try {
			return ((LegalConsolidationServlet)ServletAccess.get(LegalConsolidationServlet.class)).readConsolidationCircles();
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(getDetailPanelContext().getUiContainer().getUIContext(), e);
			// An empty list lets the section keep working after the error message.
			return Collections.emptyList();
		}

	}

	//////////////////////////////////////////////////////////

	private class ConsolidationCircleValidator implements SelectionFieldValidator {
		@Override
		public void checkSelection(Object dataModel) throws SelectionException {
			// null is accepted so the selection can be cleared; the tree root is rejected, so only
			// an actual circle can be chosen.
			if (dataModel == null) {
				return;
			}
			if (consolidationCircleField.isRoot(dataModel)) {
				throw new SelectionException(UIText.DE("Bitte wählen Sie einen Konsolidierungskreis aus!"));
			}
		}
	}
}
