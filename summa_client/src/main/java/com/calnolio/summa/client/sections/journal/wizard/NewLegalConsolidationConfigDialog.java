/*
 * Modal OK/Cancel dialog that asks for a month range and a consolidation configuration before a
 * legal consolidation is created. showDialog builds the instance from the creation context, and
 * the constructor creates the period chooser, lays out the form and preselects defaults.
 * showDialog then wires three callbacks into the dialog builder, shows the dialog and reads the
 * chosen period and configuration into a result object. The period chooser is activated on show
 * and deactivated on close, and commit is refused with an error message while no configuration is
 * selected.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.HelpIDHolder;
import com.calnolio.lisa.help.HelpManager;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodModel;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.periodrangechooser.DefaultPeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.sections.BookingUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.Dimension;

import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog to create new Legal Consolidation.
 * Asks for the period range and the configuration to be used.
 */
final class NewLegalConsolidationConfigDialog implements HelpIDHolder {
    // ======================================== static ========================================
    private static final LNLabel accountingAreaLabel = LNLabel.createCaption(AccountingAreaElementMetaData.ACCOUNTING_AREA.getLabelNameWithColon());

    /**
     * Static caption shared by every dialog instance; buildForm adds this same label object to
     * each new form.
     */
    private static final LNLabel dataLevelLabel = LNLabel.createCaption(UIText.DE("Datenebene:"));

    // ======================================== instance variables ========================================

    private final FormPanel form = new FormPanel(true);

    /**
     * Taken from the creation context and used for the dialog builder, the help button and reading
     * the choosable configurations.
     */
    private final UIContext uiContext;

    /**
     * Its model is filled in applyDefaults, and its selected item is cast to IdentifiableView when
     * read.
     */
    private final ListSelectionField configurationSelector = new ListSelectionField();

    private final PeriodRangeChooser periodRangeChooser;

    /**
     * Business entity whose object ID selects the choosable configurations and whose name is shown
     * in the accounting area row.
     */
    private final IdentifiableView entity;

    /**
     * Declared as IdentifiableView but cast to TimeLevelTreeDataNode in applyDefaults to get the
     * month range, so the context must supply that type or a ClassCastException follows.
     */
    private final IdentifiableView timeLevelNode;

    // ======================================== show dialog ========================================

    /**
     * Shows the Dialog.
     *
     * @param owner frame to be used as parent window for the dialog
     * @param creationContext context in which the consolidation is going to be created.
     *
     * @return Dialog result.
     */
    @NotNull
    static NewLegalConsolidationConfigDialogResult showDialog(
            final @NotNull XWindow owner,
            final @NotNull ConsolidationBusinessEventCreationContext creationContext) {
        // get dialog and result
        final NewLegalConsolidationConfigDialog dialog = new NewLegalConsolidationConfigDialog(creationContext);
        // The builder hands each callback a Runnable for its own commit or show step, and the
        // callback runs it only when it decides to proceed.
        XOKCancelDialog xDialog = DialogBuilder.forOKCancel(dialog.uiContext)
                .owner(owner)

                .content(dialog.form)
                .title(UIText.DE("Konsolidierungsassistenten anlegen"))

                .onCommit(dialog::runIfConfigured)
                .onShow(dialog::activateAndRun)
                .onClose(dialog::deactivatePeriodChooser)

                .create();
        // minimum width is only applied while packing
        dialog.form.setMinimumSize(new Dimension(315, xDialog.getMinimumSize().height));
        // Packs with a 315-pixel minimum width on the form, then resets the minimum size to null
        // so the fixed value does not stay on the form after layout.
        xDialog.pack();
        dialog.form.setMinimumSize(null);
        // The result is read right after show and records the canceled flag together with whatever
        // period and configuration are selected at that point, so callers should check the flag
        // before using the other two values.
        xDialog.show();
        return new NewLegalConsolidationConfigDialogResult(
                xDialog.isCanceled(),
                dialog.getSelectedPeriod(),
                dialog.getSelectedConfiguration());
    }

    // ======================================== constructor ========================================

    /**
     * Constructor (private since 'showDialog' is preferred way of instantiation)
     */
    private NewLegalConsolidationConfigDialog(final @NotNull ConsolidationBusinessEventCreationContext creationContext) {
        uiContext = creationContext.getUIContext();
        entity = creationContext.getBusinessEntity();
        timeLevelNode = creationContext.getTimeLevel();

        // the chooser offers all months, restricted to month periodicity
        periodRangeChooser = new PeriodRangeChooser(
                new ActivatedMonthPeriodModel(DimensionAccess.getInstance().getPeriodModel()),
                new DefaultPeriodRangeChooserModel(DimensionAccess.getInstance().getPeriodModel()),
                PeriodRangeChooserConfig.createPeriodCountRestriction(
                        -1,
                        Month.periodicity,
                        (byte) 2));

        // Runs last because buildForm and the default selection use the chooser, uiContext, entity
        // and timeLevelNode assigned above; a null period from the context selects a default
        // derived from the current month.
        applyDefaults(creationContext.getPeriod(), creationContext.getConsolidationType());
    }

    // ======================================== implements HelpIDHolder ========================================

    /**
     * Returns the default help id for this holder.
     *
     * @return help id or <code>null</code>
     */
    @Override
    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("NewLegalConsolidationConfigDialog");
    }

    private void runIfConfigured(final Runnable onCommit) {
        // With no configuration selected, the error is shown against the enclosing dialog and
        // onCommit is not run.
        if (getSelectedConfiguration() == null) {
            XDialog dialog = LNSwingUtilities.getXDialogAncestor(form);
            LNOptionPane.showErrorMessage(dialog, dialog.getTitleData(), UIText.DE("Bitte w\u00e4hlen Sie eine Konfiguration!"));
            return;
        }
        onCommit.run();
    }

    private void applyDefaults(final @Nullable Period period, final ConsolidationMainType type) {
        buildForm();

        Month bookingMonth;
        // compute the default month for first/last period choose field
        if (period == null) {
            // Defaults to the month before the current one, e.g. March gives February; if that
            // month lies outside the time level's month range, null is passed as the selection
            // instead.
            bookingMonth = (LisaTimeLegacyUtil.dataMonthToLisaMonth(ln.base_data.time.point.Month.current().previous()));
            // handling out-of-bounds
            if (!((TimeLevelTreeDataNode) timeLevelNode).getTimeLevelMonthRange().contains(bookingMonth)) {
                bookingMonth = null;
            }
        } else {
            // With a given period, its last month is preselected without checking it against the
            // time level's range.
            bookingMonth = period.getLastMonth();
        }
        // 'select' the default values in the given fields
        periodRangeChooser.getPeriodRangeChooserModel().setPeriodRangeChooserState(new PeriodRangeChooserModelState(
                ((TimeLevelTreeDataNode) timeLevelNode).getTimeLevelMonthRange(),
                bookingMonth,
                Month.periodicity));

        // update combo box model
        final DefaultLNComboBoxModel model = new DefaultLNComboBoxModel(BookingUtil.readChoosableConfigurations(uiContext, entity.getObjectID(), type, null));
        // Configurations are read for the entity's object ID and the consolidation type passed in
        // from the context.
        configurationSelector.setLNComboBoxModel(model);
    }

    private void activateAndRun(final Runnable onShow) {
        // Activation happens before onShow runs and is undone in the close callback, so it spans
        // the time the dialog is visible.
        periodRangeChooser.activate();
        onShow.run();
    }

    private void deactivatePeriodChooser() {
        periodRangeChooser.deactivate();
    }

    private void buildForm() {
        // Two-column grid of label and field in rows 0 to 3: period, configuration, accounting
        // area and data level, where the last two rows only display names.
        form.add(0, 0, LNLabel.createCaption(UIText.DE("Zeitraum:")), FormPanel.LABEL_WEST);
        form.add(1, 0, periodRangeChooser, FormPanel.HORIZONTAL_FILL);
        // The help button goes in column 2 of row 0, next to the period chooser.
        HelpManager.addNewElementHelpButton(this, uiContext, form.getFormLayout(), form, 2, 0);

        form.add(0, 1, LNLabel.createCaption(UIText.DE("Konfiguration:")), FormPanel.LABEL_WEST);
        form.add(1, 1, configurationSelector, FormPanel.HORIZONTAL_FILL);

        final LNLabel accountingAreaName = LNLabel.createOuterHeadline(entity.getNameData());
        form.add(0, 2, accountingAreaLabel, FormPanel.LABEL_WEST);
        form.add(1, 2, accountingAreaName, FormPanel.HORIZONTAL_FILL);

        final LNLabel dataLevelName = LNLabel.createOuterHeadline(timeLevelNode.getNameData());
        form.add(0, 3, dataLevelLabel, FormPanel.LABEL_WEST);
        form.add(1, 3, dataLevelName, FormPanel.HORIZONTAL_FILL);
    }

    // ======================================== result item ========================================

    private Period getSelectedPeriod() {
        // Returns the range currently selected in the chooser model; showDialog reads it once show
        // has returned.
        return periodRangeChooser.getPeriodRangeChooserModel().getSelectedMonthRange();
    }

    private IdentifiableView getSelectedConfiguration() {
        return (IdentifiableView) configurationSelector.getSelectedItem();
    }

    // ======================================== helpers ========================================

    /**
     * This model delegates all calls to a delegate model except getActivatedPeriodicities, which will
     * always return the month periodicity only.
     */
    private static class ActivatedMonthPeriodModel implements PeriodModel {

        private final PeriodModel delegate;

        ActivatedMonthPeriodModel(final PeriodModel delegate) {
            this.delegate = delegate;
        }

        @Override
        public DeviantYear[] getDeviantYears() {
            return delegate.getDeviantYears();
        }

        /**
         * @return the month periodicity, regardless of the given deviant year.
         */
        @Override
        public Periodicity[] getActivatedPeriodicities(final DeviantYear deviantYear) {
            // Every deviant year reports month as the only active periodicity, which keeps the
            // chooser to monthly periods while year data and mnemonics still come from the
            // delegate.
            return new Periodicity[] { Month.periodicity };
        }

        @Override
        public PropertyChangeFacade getPropertyChangeFacade() {
            return delegate.getPropertyChangeFacade();
        }

        @Override
        public String getDeviantYearMnemonic(final DeviantYear deviantYear) {
            return delegate.getDeviantYearMnemonic(deviantYear);
        }
    }
}
