/*
 * Builds and drives the settings form for the consolidation status report. The form has four
 * inputs: a consolidation circle, a valuation level, a time level and a monthly period range, each
 * bound to a key of the shared section model. fillCommonLayout creates the widgets, initDPSection
 * binds them to their model keys, and activate and deactivate attach and detach the same listeners
 * in matching pairs. A single property listener handles three kinds of change: a time level change
 * reshapes the selectable period range, a range picked in the chooser is copied into "monthrange",
 * and a circle change rewrites the " - circle" suffix of the report name. validateConfig gathers
 * German messages for missing selections and for a circle lacking a group parent or consolidation
 * booking circle.
 */
package com.calnolio.summa.client.sections.report;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.time.CalendarYearPeriodModel;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.SelectionFieldValidator;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.periodrangechooser.PanelPeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.container.report.ReportMetaInfo;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.ConsolidationCircleSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionFieldConfig;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;

import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.Nullable;

/**
 * The detail panel section for the consolidation status report.
 */
public class ConsolidationStatusReportDPSection extends AbstractMediaDocumentReportDPSection {

    /**
     * These widgets and the period range model are assigned only in fillCommonLayout. They stay
     * null until the layout is filled, so that method must run before initDPSection or activate.
     */
    private ConsolidationCircleSelectionField circleField;
    private PanelPeriodRangeChooserModel periodRangeModel;
    private PeriodRangeChooser periodRangeChooser;
    private ValuationLevelSelectionField valuationLevelField;
    private TimeLevelSelectionField timeLevelField;

    /**
     * The property change listener for the report model. It updates the
     * validity of the section when the model changes and updates the period
     * range state in case of a change to the time level.
     */
    private PropertyChangeListener propertyListener = event -> {
        // A new time level changes which months can be chosen, so the period range state is
        // rebuilt before validity is recomputed.
        if (event.getPropertyName().equals("timelevel") == true) {
            updatePeriodRangeState();
            validityChanged();
        } else if ((event.getPropertyName().equals("valuationlevel") == true)
                || (event.getPropertyName().equals("circleHasConsolidationBen") == true)
                || (event.getPropertyName().equals("circleHasParentConsolidationUnit") == true)) {
            validityChanged();
        } else if (event.getPropertyName().equals("periodRangeChooserModelStateChanged")) {
            // The chooser reports its whole state. Only the selected month range is copied into
            // the model, and only when it differs from the stored one, so an unchanged selection
            // causes no extra model write.
            MonthRange range = getMonthRange();
            if (!Objects.equals(((PeriodRangeChooserModelState) event.getNewValue()).getSelectedMonthRange(), range)) {
                model.set("monthrange",
                        ((PeriodRangeChooserModelState) event.getNewValue()).getSelectedMonthRange());
            }
        } else if (event.getPropertyName().equals("circle")) {
            // auto-update circle part of report name
            Name name = ((NameData) model.get("name")).translateToName();
            // The name is treated as a base text followed by " - <circle>". For example, with
            // "Status - A" and a switch from A to B, the replace yields "Status - B". Clearing the
            // circle yields "Status". With no old circle and new circle B, " - B" is appended
            // unless "B" already appears somewhere in the name.
            String updatedName = name.stringValue();
            IdentifiableView oldValue = (IdentifiableView) event.getOldValue();
            IdentifiableView newValue = (IdentifiableView) event.getNewValue();
            if (oldValue != null) {
                // String.replace changes every occurrence of the old suffix. The replacement text
                // comes from getName(), while the search text and the contains check use the
                // translated NameData.
                updatedName = updatedName.replace(
                        " - " + oldValue.getNameData().translateToName().stringValue(),
                        newValue == null ? "" : (" - " + newValue.getName()));
            } else if (newValue != null
                    && !updatedName.contains(newValue.getNameData().translateToName().stringValue())) {
                updatedName += " - " + newValue.getNameData().translateToName().stringValue();
            }
            // The model is written only when the text really changed, so an unaffected name
            // triggers no "name" update.
            if (!name.stringValue().equals(updatedName)) {
                model.set("name", Name.safeValueOf(updatedName));
            }
            validityChanged();
        }
    };

    /**
     * The data model listener to invoke a validityChanged() if the time
     * level data were changed.
     */
    private DataModelListener dataModelListener = event -> validityChanged();


    /**
     * Binds each widget to its model key. The circle list is fetched from the server here and
     * fetched again on every activate.
     */
    @Override
    public void initDPSection() {
        super.initDPSection();
        circleField.initSelectionField(loadConsolidationCircles(), model, "circle");
        valuationLevelField.initSelectionField(ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_GROUPs_OR_NULL, model, "valuationlevel");
        timeLevelField.initSelectionField(TimeLevelSelectionFieldConfig.TIME_LEVEL_EXCLUDED_DEACTIVATED_OR_NULL, model, "timelevel");
        periodRangeModel.setModelAndKey(model, "monthrange");
    }

    /**
     * Listeners are registered before the widgets are activated, so changes made during activation
     * already reach propertyListener. The period range state is computed before the chooser is
     * activated so it opens with bounds derived from the current time level.
     */
    @Override
    public void activate() {
        super.activate();
        DataModelAccess.addDataModelListener(DimensionAccess.getInstance().getTimeLevelDataModel(),
                dataModelListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("circle", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("timelevel", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("valuationlevel", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener(
                "circleHasConsolidationBen", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener(
                "circleHasParentConsolidationUnit", propertyListener);
        periodRangeModel.getPropertyChangeFacade().addPropertyChangeListener("periodRangeChooserModelStateChanged", propertyListener);

        circleField.activate();
        valuationLevelField.activate();
        timeLevelField.activate();
        updatePeriodRangeState();
        periodRangeChooser.activate();
        // Reloading the circles on each activation lets the field pick up circles added on the
        // server since the last time the section was shown.
        circleField.setItemList(loadConsolidationCircles());
        validityChanged();
    }

    /**
     * Removes exactly the listeners added in activate. Without this, a later activate would
     * register propertyListener a second time and each change would be handled twice.
     */
    @Override
    public void deactivate() {
        super.deactivate();
        DataModelAccess.removeDataModelListener(DimensionAccess.getInstance().getTimeLevelDataModel(),
                dataModelListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("circle", propertyListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("timelevel",
                propertyListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("valuationlevel",
                propertyListener);
        model.getPropertyChangeFacade().removePropertyChangeListener(
                "circleHasConsolidationBen", propertyListener);
        model.getPropertyChangeFacade().removePropertyChangeListener(
                "circleHasParentConsolidationUnit", propertyListener);
        periodRangeModel.getPropertyChangeFacade().removePropertyChangeListener("periodRangeChooserModelStateChanged", propertyListener);

        valuationLevelField.deactivate();
        timeLevelField.deactivate();
        circleField.deactivate();
        periodRangeChooser.deactivate();
    }

    @Nullable
    @Override
    public HelpID getHelpID() {
        // The help topic is keyed by the simple class name, "ConsolidationStatusReportDPSection".
        return HelpID.create(ConsolidationStatusReportDPSection.class.getSimpleName());
    }

    @Override
    public Class getDPSectionModelClass() {
        // The model class is the same one the import status section returns, which supplies the
        // keys used here such as "circle", "timelevel" and "monthrange".
        return StatusReportDPSectionModel.class;
    }

    /**
     * Lays out the inputs in one label/field pair per row, with labels in column 0 and fields in
     * column 1, starting at startRow. The row counter advances after each pair except the last.
     */
    @Override
    protected void fillCommonLayout(FormLayout layout, int startRow) {
        int row = startRow;

        // register custom validator on select field
        circleField = new ConsolidationCircleSelectionField(new ConsolidationCircleValidator());

        // Both the chooser and its model use the monthly calendar-year period model, so only whole
        // months can be selected.
        periodRangeModel = new PanelPeriodRangeChooserModel(CalendarYearPeriodModel.monthly);
        periodRangeChooser = new PeriodRangeChooser(CalendarYearPeriodModel.monthly, periodRangeModel,
                PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_TOTAL);
        valuationLevelField = new ValuationLevelSelectionField();
        timeLevelField = new TimeLevelSelectionField();
        layout.add(0, row, LNLabel.createCaption(UIText.DE("Konsolidierungskreis:")), FormPanel.LABEL_WEST);
        layout.add(1, row++, circleField, FormPanel.HORIZONTAL_FILL);
        layout.add(0, row, LNLabel.createCaption(UIText.DE("Bewertungsebene:")), FormPanel.LABEL_WEST);
        layout.add(1, row++, valuationLevelField, FormPanel.HORIZONTAL_FILL);
        layout.add(0, row, LNLabel.createCaption(UIText.DE("Datenebene:")), FormPanel.LABEL_WEST);
        layout.add(1, row++, timeLevelField, FormPanel.HORIZONTAL_FILL);
        layout.add(0, row, LNLabel.createCaption(UIText.DE("Zeitraum:")), FormPanel.LABEL_WEST);
        layout.add(1, row, periodRangeChooser, FormPanel.HORIZONTAL_FILL);
    }

    /**
     * Each problem adds one message to the list. The two circle flags are checked only when a
     * circle is chosen, and a selected circle may yield two messages at once.
     */
    @Override
    protected void validateConfig(List<Data> list) {
        if (model.get("circle") == null) {
            list.add(UIText.DE("Es ist kein Konsolidierungskreis ausgew\u00e4hlt."));
        } else {
            if (!((Boolean) model.get("circleHasParentConsolidationUnit"))
                    .booleanValue()) {
                list.add(UIText
                        .DE("F\u00fcr den gew\u00e4hlten Konsolidierungskreis ist keine Konzernmutter festgelegt."));
            }
            if (!((Boolean) model.get("circleHasConsolidationBen"))
                    .booleanValue()) {
                list.add(UIText
                        .DE("Der gew\u00e4hlte Konsolidierungskreis enth\u00e4lt keinen Buchungskreis f\u00fcr Konsolidierungsbuchungen."));
            }
        }
        if (model.get("valuationlevel") == null) {
            list.add(UIText.DE("Es ist keine Bewertungsebene ausgew\u00e4hlt."));
        }
        if (model.get("timelevel") == null) {
            list.add(UIText.DE("Es ist keine Datenebene ausgew\u00e4hlt."));
        }
    }

    @Override
    protected Data getReportName() {
        return ReportMetaInfo.ConsolidationStatusReport.getName();
    }

    private MonthRange getMonthRange() {
        return (MonthRange) model.get("monthrange");
    }

    /**
     * When no time level is selected, an available one is used instead, so a month range can
     * always be derived, for example on first activation.
     */
    private MonthRange getTimeLevelMonthRange() {
        IdentifiableView timeLevel = (IdentifiableView) model.get("timelevel");
        if (timeLevel == null) {
            timeLevel = DimensionAccess.getInstance().getTimeLevelDataModel()
                    .getAnAvailableTimeLevel();
        }
        return DimensionAccess.getInstance().getTimeLevelMonthRange(timeLevel);
    }

    /**
     * If the server call fails, the error is shown to the user and an empty list is returned,
     * leaving the circle field without entries instead of propagating the exception.
     */
    private List loadConsolidationCircles() {
        LegalConsolidationServlet servlet;
        try {
            servlet = ServletAccess
                    .get(LegalConsolidationServlet.class);
            return servlet.readConsolidationCircles();
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(getDetailPanelContext().getUiContainer().getUIContext(), e);
        }
        return Collections.emptyList();
    }

    /**
     * The chooser is bounded by the time level's full month range. Its selection becomes the
     * overlap of that range with the stored "monthrange", for example time level January to
     * December and stored range November to February giving November to December. Periods are
     * calendar-year months.
     */
    private void updatePeriodRangeState() {
        periodRangeModel.setPeriodRangeChooserState(new PeriodRangeChooserModelState(
                getTimeLevelMonthRange(), getTimeLevelMonthRange().getInterSection(
                getMonthRange()), DeviantYear.calendarYear.getMonthPeriodicity()));
    }

    /**
     * Rejects the root entry of the circle field so that only a real circle can be chosen. A null
     * selection passes here and is reported by validateConfig instead.
     */
    private class ConsolidationCircleValidator implements SelectionFieldValidator {

        @Override
        public void checkSelection(Object object) throws SelectionException {
            if (object != null) {
                if (circleField.isRoot(object)) {
                    throw new SelectionException(
                            UIText.DE("Bitte w\u00e4hlen Sie einen Konsolidierungskreis aus!"));
                }
            }
        }

    }

}
