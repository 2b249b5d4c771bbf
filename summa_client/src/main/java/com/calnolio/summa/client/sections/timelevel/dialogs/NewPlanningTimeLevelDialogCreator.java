/*
 * Builds the form for creating a planning time level: an optional template, copy options and a
 * month range, next to the element name from the base class. The entries are returned as a
 * ResultMap. The constructor lays out the form first and then fills the models. Choosing a
 * template fires selectionListener, which copies that template's month range into the range model
 * and shows the copy-option panel, while choosing the no-template entry hides the panel. A
 * vetoable listener rejects ranges that would start more than one month after the actual time
 * level ends.
 */
package com.calnolio.summa.client.sections.timelevel.dialogs;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.PeriodRangeComboBox;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.LNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.periodrange.DefaultPeriodRangeComboBoxModel;
import com.calnolio.lisa.widgets.periodrange.PeriodRangeComboBoxModel;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.sections.attribute.DialogLocalizableNameModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.sections.timelevel.dpsections.PlanningTimeLevelDPSection;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.ui_x.dialog.result.ResultMap;

/**
 * Dialog to create a new planning time level
 */
public class NewPlanningTimeLevelDialogCreator extends AbstractNewElementOKCancelDialogCreator {

    /**
     * The display string of this text is both the first template entry and the marker for it. Any
     * String selected in templateModel means no template, and every other entry is a time-level
     * node.
     */
    private static final UIText noTemplateText = UIText.DE("Keine Vorlage");

    private final TimeLevelCopyOptionPanel copyOptionPanel = new TimeLevelCopyOptionPanel();

    private final ListSelectionField templateSelector = new ListSelectionField();

    private final PeriodRangeComboBox monthRangeComboBox = new PeriodRangeComboBox();

    /**
     * This field and templateModel are assigned only in initModels, so they stay null until the
     * constructor has run buildForm and then initModels.
     */
    private PeriodRangeComboBoxModel monthRangeModel;

    private LNComboBoxModel templateModel;

    public static ResultMap<String> showDialog(UIContext uiContext) {
        return AbstractNewElementOKCancelDialogCreator.showDialog(uiContext,
                new NewPlanningTimeLevelDialogCreator(uiContext));
    }

    /**
     * The two listener fields are initialized after super(...) returns and before buildForm and
     * initModels run, so they are non-null by the time initModels registers them.
     */
    private NewPlanningTimeLevelDialogCreator(UIContext context) {
        super(context, UIText.DE("Plan-Datenebene"), Symbol.NIL, new DialogLocalizableNameModel(
                AttributableDimensionType.TIMELEVEL), () -> HelpID.create("PlanningTimeLevelDPSection"));
        buildForm();
        initModels();
    }

    @Override
    public String getName() {
        return getNewElementName().stringValue();
    }

    /**
     * Returns null for the no-template string, and otherwise the selected time-level node cast to
     * IdentifiableView.
     */
    private IdentifiableView getSelectedTemplate() {
        return (templateModel.getSelectedItem() instanceof String) ? null
                : (IdentifiableView) templateModel.getSelectedItem();
    }

    public MonthRange getMonthRange() {
        return (MonthRange) monthRangeModel.getSelectedPeriodRange();
    }

    /**
     * Adds three entries: the copy option (NONE while the copy panel is hidden), the template or
     * null, and the selected range.
     */
    @Override
    protected void updateResult(ResultMap<String> resultMap) {
        super.updateResult(resultMap);
        resultMap.set("templateOption", copyOptionPanel.getSelectedOption());
        resultMap.set("template", getSelectedTemplate());
        resultMap.set("monthRange", getMonthRange());
    }

    @SuppressWarnings("unchecked")
    private void initModels() {
        templateModel = new DefaultLNComboBoxModel(createTemplateList());

        templateSelector.setModel(templateModel);
        // The listener is added before the no-template string is selected, so that selection can
        // hide the copy panel and pack. That entry is a String, so the listener does not take the
        // branch that uses monthRangeModel, which is still unassigned at this point.
        templateModel.getPropertyChangeFacade().addPropertyChangeListener(selectionListener);
        templateModel.setSelectedItem(DisplayDataFormatContextManager.toDisplayString(noTemplateText));

        MonthRange maxMonthRange = PlanningTimeLevelDPSection.getMaximumMonthRange();
        Month actualTimeLevelLastMonth = DimensionAccess.getInstance().getActualTimeLevelMonthRange()
                .getLastMonth();

        // The maximum planning range is the first argument. The second is the range from that
        // range's first month to the last month of the actual time level, formed with getJoin.
        monthRangeModel = new DefaultPeriodRangeComboBoxModel(maxMonthRange, maxMonthRange
                .getFirstMonth().getJoin(actualTimeLevelLastMonth));
        // The veto listener checks only changes of the selectedPeriodRange property.
        monthRangeModel.getVetoableChangeFacade().addVetoableChangeListener("selectedPeriodRange",
                monthRangeVetoListener);
        monthRangeComboBox.setPeriodRangeComboBoxModel(monthRangeModel);
    }

    /**
     * For a template, this reads that level's range from DimensionAccess and selects it in the
     * range model, then shows the copy panel. In both branches pack() resizes the dialog after the
     * panel's visibility changes.
     */
    private final PropertyChangeListener selectionListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (templateModel.getSelectedItem() instanceof String) {
                copyOptionPanel.setVisible(false);
            }
            else {
                IdentifiableView selectedItem = (IdentifiableView) templateModel.getSelectedItem();
                MonthRange monthRange = DimensionAccess.getInstance().getTimeLevelMonthRange(
                        selectedItem);
                monthRangeModel.setSelectedPeriodRange(monthRange);
                copyOptionPanel.setVisible(true);
            }
            pack();
        }
    };

    private final VetoableChangeListener monthRangeVetoListener = new VetoableChangeListener() {
        @Override
        public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
            MonthRange selectedRange = (MonthRange) evt.getNewValue();
            Month firstMonth = selectedRange.getFirstMonth();
            Month actualLastMonth = DimensionAccess.getInstance().getActualTimeLevelMonthRange()
                    .getLastMonth();

            // Example: if the actual level ends in month M, a start of M+1 gives a difference of 1
            // and is accepted. A start of M+2 gives 2 and leaves a gap month, so the error names
            // M+1 as the latest start and the change is vetoed. Starts at or before M pass this
            // check.
            if (firstMonth.subtract(actualLastMonth) > 1) {
                LNOptionPane.showErrorMessage(getMainPanel(), Text.NIL, UITextBlock
                        .textDE("Der späteste mögliche Startmonat der Plan-Datenebene ist %1,\nda zwischen der Datenebene '%2' und der Plan-Datenebene keine Lücke entstehen darf!")
                        .param("%1", actualLastMonth.createMonth(1).toData())
                        .param("%2", DimensionAccess.getInstance().getActualTimeLevel().toData())
                        .build());
                throw new PropertyVetoException("vetoed", evt);
            }
        }
    };

    /**
     * The copy panel is built and then hidden; selectionListener makes it visible only once a
     * template is chosen. Its visibility decides whether its option or NONE reaches the result.
     */
    private void buildForm() {
        copyOptionPanel.buildPanel();
        copyOptionPanel.setVisible(false);

        addLabelWithComponentRow(UIText.DE("Vorlage:"), templateSelector, FormAlignment.HORIZONTAL_FILL,
                true);
        addComponentRow(1, 1, copyOptionPanel, FormAlignment.HORIZONTAL_FILL, true);
        addLabelWithComponentRow(UIText.DE("Zeitraum:"), monthRangeComboBox, FormAlignment.NORTHWEST, true);
    }

    /**
     * Creates the template list: the "no template" entry followed by all
     * available planning time levels.
     */
    private List createTemplateList() {
        // This raw list mixes the no-template display String at index 0 with TreeDataNode entries,
        // and getSelectedTemplate tells them apart by type.
        List combo = new ArrayList();
        combo.add(DisplayDataFormatContextManager.toDisplayString(noTemplateText));

        DimensionAccess da = DimensionAccess.getInstance();
        Iterator tlIter = da.getTimeLevelIterator(true);

        while (tlIter.hasNext()) {
            TreeDataNode timeLevel = (TreeDataNode) tlIter.next();
            // Only nodes whose delegate class name exactly equals the planning time level class
            // name are offered as templates.
            if (timeLevel.getDelegateClass().equals(
                    "com.calnolio.summa.database.model.datalevel.PlanningTimeLevel"))
                combo.add(timeLevel);
        }
        return combo;
    }
}
