/*
 * Backs both new-statement dialogs: it collects a month range and, optionally, a template
 * statement filtered by a journal made of a time level and a financial element. The constructor
 * reads the view's time level and financial element ids from the server, creates the fields, wires
 * their listeners, lays them out and seeds the period range from a begin month remembered per
 * view. When the time level or financial element selection changes, the template tree is rebuilt
 * from those two ids. Ticking the checkbox shows the inner panel and resets both selections to the
 * view's values. On commit, a ticked box without a template is refused; otherwise the last chosen
 * month is stored for the next default.
 */
package com.calnolio.summa.client.fi.fi_conso2.dialogs.consolidatedstatement;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.UserViewConfig;
import com.calnolio.lisa.help.HelpIDHolder;
import com.calnolio.lisa.time.CalendarYearPeriodModel;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.combobox.TreeSelectionValidator;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.periodrangechooser.PanelPeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.shared.communication.datamodel.MultidimensionalTreeDMG;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MultidimensionalTreeServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.DimensionsDataModelGeneratorParameter;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.multidimensionalTrees.MultidimensionalTreeSelectionField;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.TimeLevelSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionFieldConfig;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class StatementDialogBase extends AbstractNewElementOKCancelDialogCreator {
    /**
     * The range model wraps the shared period model, and the chooser above it works with monthly
     * periods.
     */
    private final PanelPeriodRangeChooserModel periodRangeModel = new PanelPeriodRangeChooserModel(DimensionAccess.getInstance().getPeriodModel());
    private final PeriodRangeChooser periodRangeChooser = new PeriodRangeChooser(CalendarYearPeriodModel.monthly, periodRangeModel, PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_TOTAL);

    private final InnerFormPanel innerPanel = new InnerFormPanel();

    /**
     * This checkbox controls whether the inner journal and template panel is visible, whether a
     * template is required on commit, and whether getTemplateStatement returns anything.
     */
    private LNCheckBox useTemplateCheckBox = new LNCheckBox(UIText.DE("Vorlage verwenden"));

    /**
     * This id is passed as the generator parameter when the template tree data model is requested.
     */
    private long parentObjectId;
    /**
     * This id is the key under which the begin month is read and saved in the user view config.
     */
    private long viewObjectId;

    private final TimeLevelSelectionField timeLevelField = new TimeLevelSelectionField();
    private long timeLevelId;
    /**
     * This is the time level's month range. It bounds the period chooser and is the upper limit
     * for every clampMonth call.
     */
    private MonthRange timeLevelMonthRange;

    private final ConsolidatableElementSelectionField financialElementField;
    /**
     * This id is read from the view, and restoreSelections puts it back into the field when the
     * template box is ticked.
     */
    private long financialElementId;

    /**
     * The data model of this field is set only in updateTemplateDataModel, and only when both
     * journal selections are present.
     */
    private final MultidimensionalTreeSelectionField templateStatementField = new MultidimensionalTreeSelectionField();

    StatementDialogBase(final UIContext uiContext, final IdentifiableView view, final long parentObjectId, @NotNull final Data dialogTitle, final HelpIDHolder helpIDHolder) {
        super(uiContext, dialogTitle, Symbol.NIL, null, helpIDHolder);

        this.parentObjectId = parentObjectId;
        // These two lines make virtual calls before the subclass is constructed; the subclass
        // overrides return constants. A failed server read leaves the id at 0.
        this.timeLevelId = getDimensionElementId(view, TreeDimension.TIME_LEVEL);
        this.financialElementId = getDimensionElementId(view, getFinancialElementDimension());
        // This needs timeLevelId, so it must come after the line above.
        this.timeLevelMonthRange = DimensionAccess.getInstance().getTimeLevel(timeLevelId).getTimeLevelMonthRange();
        this.viewObjectId = view.getObjectID();

        // This virtual call also runs before the subclass is initialised, so subclass
        // implementations must not use their own fields.
        this.financialElementField = createFinancialElementSelectionField();

        timeLevelField.initSelectionField(TimeLevelSelectionFieldConfig.TIME_LEVEL_EXCLUDED_DEACTIVATED);
        timeLevelField.activate();
        financialElementField.activate();
        templateStatementField.activate();

        // Changing either journal selection rebuilds the template tree. A template selection only
        // refreshes the checkbox font.
        timeLevelField.addActionListener(event -> updateTemplateDataModel());
        financialElementField.addActionListener(event -> updateTemplateDataModel());
        templateStatementField.addActionListener(event -> updateCheckBoxFont());

        // When the box is ticked, the panel is shown and the time level and financial element are
        // reset to the values read from the view. When it is unticked, the selections are left as
        // they are.
        useTemplateCheckBox.addActionListener(event -> {
            updateTemplateVisibility();
            restoreSelections();
        });

        // The layout has to exist before the period range is initialised and activated.
        buildLayout();
        initPeriodRange();
    }

    @Override
    public final String getName() {
        return getNewElementName().stringValue();
    }

    public final MonthRange getMonthRange() {
        // This returns whatever range the chooser currently shows. It is read both by the
        // subclasses' updateResult and, indirectly, by saveBeginMonth.
        return periodRangeChooser.getPeriodRangeChooserModel().getSelectedMonthRange();
    }

    @Override
    public void onCommit(final Runnable onClose) {
        // If the box is ticked but no template is chosen, an error is shown and super.onCommit is
        // skipped, so onClose is not handed on.
        if (useTemplateCheckBox.isSelected() && templateStatementField.getSelectedItem() == null) {
            LNOptionPane.showErrorMessage(getMainPanel().getXWindow(), getTitleData(), getNoFinancialStatementSelectedErrorMessage());
        } else {
            super.onCommit(onClose);

            // The month is saved only after a commit that passed the check above.
            saveBeginMonth();
        }
    }

    @Override
    protected void onShow(@NotNull final Runnable onOpen) {
        // This syncs the panel's visibility and the font with the checkbox before the dialog
        // appears.
        updateTemplateVisibility();
        super.onShow(onOpen);
    }

    /**
     * Returns null when the box is unticked, even if a template was selected earlier.
     */
    @Nullable
    final IdentifiableView getTemplateStatement() {
        final TreeSelectionFieldTreePath selectedItem = (TreeSelectionFieldTreePath) templateStatementField.getSelectedItem();
        return (useTemplateCheckBox.isSelected() && selectedItem != null) ? (IdentifiableView) selectedItem.getTreePath().getLastPathComponent() : null;
    }

    protected abstract ConsolidatableElementSelectionField createFinancialElementSelectionField();

    @NotNull
    protected abstract Data getNoFinancialStatementSelectedErrorMessage();

    protected abstract TreeDimension getFinancialElementDimension();

    @NotNull
    protected abstract Data getTemplateLabel();

    protected abstract TreeSelectionValidator getTemplateStatementValidator();

    protected abstract IdentifiableView getFinancialElement(final long financialElementId);

    protected final SarahAccessBridge getSarahAccessBridge() {
        // Fetches the bridge instance inside a privileged action.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    private void initPeriodRange() {
        // The state combines the time level's month range with the default range from
        // computeDefaultMonthRange and a calendar-year periodicity.
        this.periodRangeModel.setPeriodRangeChooserState(new PeriodRangeChooserModelState(timeLevelMonthRange, computeDefaultMonthRange(), new Periodicity(DeviantYear.calendarYear, (byte) 2)));

        this.periodRangeModel.activate();
        this.periodRangeChooser.activate();
    }

    private void buildLayout() {
        // The period chooser and the checkbox are dialog rows. The journal and template fields sit
        // in innerPanel so they can be shown or hidden together.
        addLabelWithComponentRow(UIText.DE("Zeitraum:"), periodRangeChooser, FormAlignment.NORTHWEST, true);

        addComponentRow(1, 1, useTemplateCheckBox, FormAlignment.WEST, true);

        final FormLayout innerFormLayout = FormLayout.createEmbeddedDefault(innerPanel);

        // Row 0 holds the journal caption, the time level and the financial element, which is
        // stretched. Row 1 holds the template caption and the template field across columns 1 and
        // 2.
        innerFormLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Journal:")), FormAlignment.LABEL_WEST);
        innerFormLayout.add(1, 0, timeLevelField, FormAlignment.WEST);
        innerFormLayout.add(2, 0, financialElementField, FormAlignment.HORIZONTAL_FILL);

        innerFormLayout.add(0, 1, LNLabel.createCaption(getTemplateLabel()), FormAlignment.LABEL_WEST);
        innerFormLayout.add(1, 1, 2, 1, templateStatementField, FormAlignment.HORIZONTAL_FILL);

        addComponentRow(1, 1, innerPanel, FormAlignment.HORIZONTAL_FILL, true);

        setHideMode(FormLayout.HideMode.REMOVE_NOTHING);
    }

    private long getDimensionElementId(final IdentifiableView view, final TreeDimension dimension) {
        try {
            // Asks the multidimensional tree servlet for the view's element in the given
            // dimension.
            return ((MultidimensionalTreeServlet) ServletAccess.get(MultidimensionalTreeServlet.class)).readDimensionElement(view.getObjectID(), dimension);
        } catch (ServerAccessException e) {
            // On a server error, the message is shown, logged as fatal and 0 is returned, so the
            // constructor carries on with id 0.
            ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
            Logger.fatal(e);
        }
        return 0L;
    }

    private MonthRange computeDefaultMonthRange() {
        // The stored month is the end of the last committed range, so the default begins one month
        // later. Example: with a 12-month time level and the stored month being its 3rd month, the
        // begin is the 4th month, and the end would be 4+11=15 but is clamped to the 12th. With
        // nothing stored, the range is the 1st to the 12th month.
        final Month createConsolidatedStatementBeginMonth = getUserViewConfig2().getCreateConsolidatedStatementBeginMonth(viewObjectId);
        final Month beginMonth = (createConsolidatedStatementBeginMonth == null) ? timeLevelMonthRange.getFirstMonth() : clampMonth(createConsolidatedStatementBeginMonth, 1, timeLevelMonthRange.getLastMonth());
        return PeriodFactory.createMonthRange(beginMonth, clampMonth(beginMonth, 11, timeLevelMonthRange.getLastMonth()));
    }

    // Month shifted by the offset, but never later than the upper bound.
    private Month clampMonth(final Month beginMonth2, final int offset, final Month upperClamp) {
        // Example: a begin at the 10th month with offset 11 gives the 21st month. Because the
        // bound at the 12th minus the 21st is negative, the 12th is returned.
        final Month endMonth = beginMonth2.createPeriod(offset);
        return upperClamp.subtract(endMonth) < 0 ? upperClamp : endMonth;
    }

    @NotNull
    private ClarkUserViewConfig getUserViewConfig2() {
        final UserViewConfig userViewConfig = UIController.getInstance().getUserViewConfig();
        // When assertions are off, a different config type fails at the cast below with a
        // ClassCastException.
        assert userViewConfig instanceof ClarkUserViewConfig;
        return (ClarkUserViewConfig) userViewConfig;
    }

    private void saveBeginMonth() {
        // With offset 0, this only caps the selected last month at the time level's last month.
        // computeDefaultMonthRange adds one month when it reads the value back.
        getUserViewConfig2().setCreateConsolidatedStatementBeginMonth(viewObjectId, clampMonth(periodRangeModel.getSelectedMonthRange().getLastMonth(), 0, timeLevelMonthRange.getLastMonth()));
    }

    private void updateTemplateVisibility() {
        // Hiding the panel leaves the field selections untouched, so the earlier choices come back
        // when the box is ticked again.
        innerPanel.setVisible(useTemplateCheckBox.isSelected());
        updateCheckBoxFont();
        updateTemplateUsable();
    }

    private void updateTemplateDataModel() {
        // The parameter always carries parentObjectId. The two dimension elements are only added
        // when both selections resolve to nodes.
        final DimensionsDataModelGeneratorParameter parameter = new DimensionsDataModelGeneratorParameter(MultidimensionalTreeDMG.class, parentObjectId);

        final TreeSelectionFieldTreePath tspTimeLevel = (TreeSelectionFieldTreePath) timeLevelField.getSelectedItem();
        final TreeSelectionFieldTreePath tspFinancialElement = (TreeSelectionFieldTreePath) financialElementField.getSelectedItem();

        if (tspTimeLevel != null && tspFinancialElement != null) {
            final IdentifiableView selectedTimeLevel = (IdentifiableView) tspTimeLevel.getTreePath().getLastPathComponent();
            final IdentifiableView selectedFinancialElement = (IdentifiableView) tspFinancialElement.getTreePath().getLastPathComponent();

            if (selectedTimeLevel != null && selectedFinancialElement != null) {
                parameter.setDimensionElement(TreeDimension.TIME_LEVEL, selectedTimeLevel.getObjectID());
                parameter.setDimensionElement(getFinancialElementDimension(), selectedFinancialElement.getObjectID());

                // Each time it is called, this fetches a fresh tree data model and applies the
                // subclass's template validator.
                templateStatementField.setDataModel((TreeDataModel) DataModelAccess.get(MultidimensionalTreeDMG.class, parameter), getTemplateStatementValidator());
            }
        }

        // This runs even when the model was not replaced, so the field is disabled as soon as
        // either selection is cleared.
        updateTemplateUsable();
    }

    private void updateTemplateUsable() {
        // The template can only be picked while both journal selections are set.
        templateStatementField.setUsable(timeLevelField.getSelectedItem() != null && financialElementField.getSelectedItem() != null);
    }

    private void updateCheckBoxFont() {
        final boolean isChecked = useTemplateCheckBox.isSelected();
        // A ticked box shows in bold, and an unticked one in the standard font.
        useTemplateCheckBox.setFont(isChecked ? LookAndFeel.FONT_STANDARD_BOLD : LookAndFeel.FONT_STANDARD);
    }

    private void restoreSelections() {
        if (useTemplateCheckBox.isSelected()) {
            timeLevelField.setTimeLevel(DimensionAccess.getInstance().getTimeLevel(timeLevelId));
            // The stored id is turned into a node by the subclass lookup and then into a path in
            // the field's tree view model. The path is wrapped as the new selection with index 0.
            final TreePath treePath = financialElementField.getTreeViewModel().getPath(getFinancialElement(financialElementId));
            final TreeSelectionFieldTreePath selection = new TreeSelectionFieldTreePath(0, treePath);
            financialElementField.setSelectedItem(selection);
        }
    }
}
