/*
 * Builds the settings form for the import status report: a consolidation circle, a time level and
 * a monthly period range, plus a link that opens a dialog for configuring the number of data
 * imports per booking circle. Most widgets are created when the object is constructed. The time
 * level field is created in fillCommonLayout, and initDPSection binds everything to keys of the
 * section model. The period chooser receives a wrapper around the application's period model that
 * offers only monthly periodicity. One property listener keeps "monthrange", the link's usability
 * and the circle suffix of the report name in step with the model, while activate and deactivate
 * add and remove the listeners in pairs.
 */
package com.calnolio.summa.client.sections.report;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodModel;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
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
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;

import java.awt.event.ActionListener;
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
 * The detail panel section for the import status report.
 */
public class ImportStatusReportDPSection extends AbstractMediaDocumentReportDPSection {

    /**
     * These widgets exist from construction on. timeLevelField, by contrast, stays null until
     * fillCommonLayout runs, so that method must precede initDPSection.
     */
    private ConsolidationCircleSelectionField circleField = new ConsolidationCircleSelectionField(
            new ImportCircleValidator());
    private PanelPeriodRangeChooserModel periodRangeModel = new PanelPeriodRangeChooserModel(
            DimensionAccess.getInstance().getPeriodModel());
    /**
     * The chooser sees the wrapped, month-only period model, while periodRangeModel keeps the
     * unwrapped one.
     */
    private PeriodRangeChooser periodRangeChooser = new PeriodRangeChooser(new PeriodModelWrapper(
            DimensionAccess.getInstance().getPeriodModel()), periodRangeModel,
            PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_TOTAL);
    private LNHyperlink configureImportCountLink = new LNHyperlink(
            UIText.DE("Anzahl der Datenimporte je Buchungskreis konfigurieren"));

    private TimeLevelSelectionField timeLevelField;

    /**
     * The property change listener for the report model. It updates the
     * validity of the section when the model changes and updates the period
     * range state in case of a change to the time level.
     */
    private PropertyChangeListener propertyListener = event -> {
        // A new time level changes the selectable months, so the chooser state is rebuilt before
        // validity is recomputed.
        if ("timelevel".equals(event.getPropertyName())) {
            updatePeriodRangeState();
            validityChanged();
        } else if ("periodRangeChooserModelStateChanged".equals(event.getPropertyName())) {
            // update period range only if deviant
            MonthRange range = getMonthRange();
            // Only a differing selection is written to "monthrange", so an unchanged chooser state
            // causes no model write.
            if (!Objects.equals(((PeriodRangeChooserModelState) event.getNewValue()).getSelectedMonthRange(), range)) {
                model.set("monthrange",
                        ((PeriodRangeChooserModelState) event.getNewValue()).getSelectedMonthRange());
            }
        } else if ("circle".equals(event.getPropertyName())) {
            // The configuration link is usable only when a circle is selected and the section
            // itself is usable.
            configureImportCountLink.setUsable(event.getNewValue() != null && usable);

            // auto-update circle part of report name
            String currentName = ((NameData) model.get("name"))
                    .translateToName().stringValue();
            String updatedName = currentName;
            IdentifiableView oldValue = (IdentifiableView) event.getOldValue();
            IdentifiableView newValue = (IdentifiableView) event.getNewValue();
            if (oldValue != null) {
                updatedName = updatedName.replace(
                        " - " + oldValue.getNameData().translateToName().stringValue(),
                        newValue == null ? "" : (" - " + newValue.getNameData().translateToName()
                                .stringValue()));
            } else if (newValue != null
                    && !updatedName.contains(newValue.getNameData().translateToName().stringValue())) {
                updatedName += " - " + newValue.getNameData().translateToName().stringValue();
            }
            // The model is written only on a real change, avoiding a needless "name" update.
            if (!currentName.equals(updatedName)) {
                model.set("name", Name.safeValueOf(updatedName));
            }
            validityChanged();
        }
    };

    /**
     * The action listener for the configuration link. It opens the dialog to
     * configure the number of data imports per booking circle.
     */
    private ActionListener configureButtonListener = event -> {
        // The listener acts only for events from the configuration link and ignores any other
        // source.
        if (event.getSource() == configureImportCountLink) {
            if (circleField.getSelectedItem() != null) {
                MonthRange range = getMonthRange();
                IdentifiableView view = (IdentifiableView) model.get("circle");
                // The circle id is read from the model, not from the field. If the model holds no
                // circle, a null id is passed on.
                Long circleId = view == null ? null : Long.valueOf(view.getObjectID());
                // The dialog receives both the chosen month range and the full range of the
                // current or fallback time level.
                ConfigureImportCountDialogCreator.showDialog(context, range, getTimeLevelMonthRange(), circleId);
            } else {
                LNOptionPane.showErrorMessage(getXWindow(),
                        UIText.DE("Status Datenimporte aus Vorsystemen"),
                        UIText.DE("Bitte w\u00e4hlen Sie einen Konsolidierungskreis aus!"));
            }
        }
    };

    /**
     * The data model listener to invoke a validityChanged() if the time
     * level data were changed.
     */
    private DataModelListener dataModelListener = event -> validityChanged();


    /**
     * The action listener is added once here rather than in activate, so it remains attached
     * across activations and is never added twice.
     */
    @Override
    public void initDPSection() {
        super.initDPSection();
        circleField.initSelectionField(loadConsolidationCircles(), model, "circle");
        configureImportCountLink.addActionListener(configureButtonListener);
        timeLevelField.initSelectionField(TimeLevelSelectionFieldConfig.TIME_LEVEL_EXCLUDED_DEACTIVATED_OR_NULL,
                model, "timelevel");
        periodRangeModel.setModelAndKey(model, "monthrange");
    }

    /**
     * Unlike the consolidation section, the circle list is reloaded before the circle field is
     * activated. The period range state is set before the chooser is activated so it opens with
     * correct bounds.
     */
    @Override
    public void activate() {
        super.activate();
        DataModelAccess.addDataModelListener(
                DimensionAccess.getInstance().getTimeLevelDataModel(), dataModelListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("circle", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("timelevel",
                propertyListener);
        periodRangeModel.getPropertyChangeFacade().addPropertyChangeListener(
                "periodRangeChooserModelStateChanged", propertyListener);
        circleField.setItemList(loadConsolidationCircles());
        circleField.activate();
        updatePeriodRangeState();
        periodRangeChooser.activate();
        timeLevelField.activate();
        validityChanged();
    }

    /**
     * Removes the same three listeners that activate adds, keeping registrations balanced across
     * repeated activations.
     */
    @Override
    public void deactivate() {
        super.deactivate();
        DataModelAccess.removeDataModelListener(
                DimensionAccess.getInstance().getTimeLevelDataModel(), dataModelListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("circle", propertyListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("timelevel",
                propertyListener);
        periodRangeModel.getPropertyChangeFacade().removePropertyChangeListener(
                "periodRangeChooserModelStateChanged", propertyListener);
        circleField.deactivate();
        timeLevelField.deactivate();
        periodRangeChooser.deactivate();
    }

    @Nullable
    @Override
    public HelpID getHelpID() {
        return HelpID.create(ImportStatusReportDPSection.class.getSimpleName());
    }

    @Override
    public Class getDPSectionModelClass() {
        return StatusReportDPSectionModel.class;
    }

    /**
     * The circle row also places the configuration link in column 2. The other rows use columns 0
     * and 1 only, and the row counter is not advanced after the last row.
     */
    @Override
    protected void fillCommonLayout(FormLayout layout, int startRow) {
        int row = startRow;

        timeLevelField = new TimeLevelSelectionField();
        layout.add(0, row, LNLabel.createCaption(UIText.DE("Konsolidierungskreis:")), FormPanel.LABEL_WEST);
        layout.add(1, row, circleField, FormPanel.HORIZONTAL_FILL);
        layout.add(2, row++, configureImportCountLink);
        layout.add(0, row, LNLabel.createCaption(UIText.DE("Datenebene:")), FormPanel.LABEL_WEST);
        layout.add(1, row++, timeLevelField, FormPanel.HORIZONTAL_FILL);
        layout.add(0, row, LNLabel.createCaption(UIText.DE("Zeitraum:")), FormPanel.LABEL_WEST);
        layout.add(1, row, periodRangeChooser, FormPanel.HORIZONTAL_FILL);
    }

    /**
     * Only a missing circle or time level is reported. Circle flags and valuation level play no
     * part in this report.
     */
    @Override
    protected void validateConfig(List<Data> errorMessages) {
        if (model.get("circle") == null) {
            errorMessages.add(UIText.DE("Es ist kein Konsolidierungskreis ausgew\u00e4hlt"));
        }
        if (model.get("timelevel") == null) {
            errorMessages.add(UIText.DE("Es ist keine Datenebene ausgew\u00e4hlt."));
        }
    }

    @Override
    protected Data getReportName() {
        return ReportMetaInfo.ImportStatusReport.getName();
    }

    /**
     * Falls back to an available time level when none is selected, so a month range can always be
     * computed.
     */
    private MonthRange getTimeLevelMonthRange() {
        IdentifiableView timeLevel = (IdentifiableView) model.get("timelevel");
        if (timeLevel == null) {
            timeLevel = DimensionAccess.getInstance().getTimeLevelDataModel()
                    .getAnAvailableTimeLevel();
        }
        return DimensionAccess.getInstance().getTimeLevelMonthRange(timeLevel);
    }

    private MonthRange getMonthRange() {
        return (MonthRange) model.get("monthrange");
    }

    /**
     * On a server failure the error is shown through the section context and an empty list is
     * returned, leaving the field without entries.
     */
    private List loadConsolidationCircles() {
        LegalConsolidationServlet servlet;
        try {
            servlet = ServletAccess
                    .get(LegalConsolidationServlet.class);
            return servlet.readConsolidationCircles();
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(context, e);
        }
        return Collections.emptyList();
    }

    /**
     * The selection is the overlap of the time level's range with the stored "monthrange", bounded
     * by the time level's full range. The periodicity is months, matching the wrapped period
     * model.
     */
    private void updatePeriodRangeState() {
        periodRangeModel.setPeriodRangeChooserState(new PeriodRangeChooserModelState(
                getTimeLevelMonthRange(), getTimeLevelMonthRange().getInterSection(getMonthRange()),
                Month.periodicity));
    }

    /**
     * A period model wrapper that delegates to the wrapped model but only
     * offers the monthly periodicity.
     */
    private static class PeriodModelWrapper implements PeriodModel {

        /**
         * Holds the application's period model. Every call except getActivatedPeriodicities is
         * passed straight to it.
         */
        PeriodModel wrappedModel;

        PeriodModelWrapper(PeriodModel delegate) {
            wrappedModel = delegate;
        }

        @Override
        public DeviantYear[] getDeviantYears() {
            return wrappedModel.getDeviantYears();
        }

        @Override
        public Periodicity[] getActivatedPeriodicities(DeviantYear year) {
            // The year is ignored, and a new one-element array holding the month periodicity is
            // returned on every call.
            return new Periodicity[] { Month.periodicity };
        }

        @Override
        public PropertyChangeFacade getPropertyChangeFacade() {
            return wrappedModel.getPropertyChangeFacade();
        }

        @Override
        public String getDeviantYearMnemonic(DeviantYear year) {
            return wrappedModel.getDeviantYearMnemonic(year);
        }
    }

    /**
     * The validator for the consolidation circle selection field.
     */
    private class ImportCircleValidator implements SelectionFieldValidator {

        @Override
        public void checkSelection(Object object) throws SelectionException {
            // Null passes so that validateConfig can report a missing circle. The field's root
            // entry is refused with a prompt to pick a real circle.
            if (object != null) {
                if (circleField.isRoot(object)) {
                    throw new SelectionException(
                            UIText.DE("Bitte w\u00e4hlen Sie einen Konsolidierungskreis aus!"));
                }
            }
        }

    }

}
