/*
 * Shows a credit line interest summary report in a detail panel tab, and can show a second copy of
 * it in a non-modal window. When the section is attached, initDPSection stores the section, its
 * context and its model, then hands the model and the change listener to the report builder.
 * activate and deactivate add and remove that listener for the transactionCurrency property, and
 * deactivate also closes the window. Each refresh reads the calculation result, time level,
 * decimal digits, invalid months and booking text from the model, rebuilds the table and links
 * each month to an interest detail dialog. The window copy is a second tab instance whose fields
 * are set directly, and whose context forwards everything to the parent except the window.
 */
package com.calnolio.summa.client.sections.journal.creditlineinterest;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPCommitListener;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.AbstractUIContext;
import com.calnolio.lisa.useraction.LisaUserActions;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNAction;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNDialogPanel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.summa.client.sections.AbstractBEDPSection;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation.CreditLineInterestBECalculationResult;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation.InterestCalculationDetailWrapper;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Set;

import javax.swing.border.EmptyBorder;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.ui_data.ColorStore;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XDialog;

/**
 * A tab displaying a report concerning the credit line interest business event. Two separate GUI components are used:
 * one displaying the report itself and another one displayed in an optional separate dialog.
 */
class CreditLineInterestSummaryTab extends DPSectionTab {

    /**
     * Shows the table produced by reportBuilder; refreshReport replaces both its content and its
     * hyperlink handler on every run.
     */
    private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();
    private final CreditLineInterestSummaryReportBuilder reportBuilder = new CreditLineInterestSummaryReportBuilder();
    private final LNButton printButton = LNButton.createToolbarButton(Symbol.PRINT_16, new PrintAction());
    /**
     * Only placed in the layout of the panel tab; the window copy is built without it, so the
     * window can only be opened from the panel.
     */
    private final LNButton openWindowButton = LNButton.createToolbarButton(Symbol.NEWWINDOW_16, new OpenWindowAction());
    /**
     * Handed to reportBuilder in initReport and registered on the model in activate; every firing
     * rebuilds the whole report.
     */
    private final PropertyChangeListener propertyListener = evt -> refreshReport();

    /**
     * Set by initDPSection for the panel tab, or directly by SummaryDialog.buildContent for the
     * window copy; refreshReport and both actions need all three before they run.
     */
    private DetailPanelContext context;
    private DPSectionModel model;
    private AbstractBEDPSection section;

    /**
     * Created on the first open-window click and dropped in deactivate, so a later click builds a
     * fresh dialog for the current model.
     */
    private XDialog dialog = null;

    /**
     * Used for the tab in the detail panel; the title goes to the superclass and the layout comes
     * from initUI.
     */
    CreditLineInterestSummaryTab() {
        super(UIName.DE("Zusammenfassung"));
    }

    /**
     * Builds an empty tab, which is later (as part of a Summary dialog) initialized with respective data.
     */
    private CreditLineInterestSummaryTab(boolean dialogVisible) {
        // Left inset of 6 pixels; the layout is built at once, without the open-window button when
        // dialogVisible is true.
        super(new EmptyBorder(0, 6, 0, 0));
        buildLayout(dialogVisible);
    }

    @Override
    public boolean shouldSetUsable(Usable component, boolean onlyEnableComponent) {
        // Answers true for the print and open-window buttons whatever the superclass decides;
        // every other component gets the superclass answer.
        return component == openWindowButton || component == printButton || super.shouldSetUsable(component, onlyEnableComponent);
    }

    @Override
    protected void initDPSection(DPSection section) {
        // The cast requires an AbstractBEDPSection, any other type throws ClassCastException;
        // initReport must follow because it reads both model and section.
        this.section = (AbstractBEDPSection) section;
        this.context = this.section.getContext();
        this.model = this.section.getModel();
        initReport();
    }

    @Override
    protected void activate() {
        // Only transactionCurrency changes trigger a refresh from here; deactivate removes the
        // listener again so an inactive tab does not rebuild its report.
        model.getPropertyChangeFacade().addPropertyChangeListener("transactionCurrency", propertyListener);
    }

    @Override
    protected void deactivate() {
        model.getPropertyChangeFacade().removePropertyChangeListener("transactionCurrency", propertyListener);
        // A visible window is cancelled before the reference is dropped; a hidden one is simply
        // discarded.
        if (dialog != null) {
            if (dialog.isVisible())
                dialog.cancel();
            dialog = null;
        }
    }

    @Override
    protected void initUI() {
        buildLayout(false);
    }

    /**
     * Row 0 of the content panel holds the toolbar, with print at column 0 and, for the panel tab
     * only, the open-window button at column 1; row 1 holds the report, which fills spare space in
     * both directions and may shrink when space is short.
     */
    private void buildLayout(boolean dialogVisible) {
        InnerFormPanel panel = new InnerFormPanel();
        FormLayout layout = FormLayout.createEmbeddedDefault(panel);
        layout.add(0, 0, printButton);

        if (!dialogVisible) {
            openWindowButton.setToolTipText(UIText.DE("Zusammenfassung in eigenem Fenster"));
            layout.add(1, 0, openWindowButton);
            layout.setHorizontalGapBefore(openWindowButton, FormGap.GAP_BETWEEN_TOOL_BAR_BUTTONS);
        }

        FormLayout contentPanelLayout = getContentPanelLayout();
        contentPanelLayout.add(0, 0, panel);
        contentPanelLayout.add(0, 1, reportViewer, FormAlignment.BOTH_FILL);

        contentPanelLayout.setRowToCrunchIfNecessary(reportViewer, 25);
        contentPanelLayout.addRowToFillIfSpaceAvailable(reportViewer);

        contentPanelLayout.setColumnToCrunchIfNecessary(reportViewer, 0);
        contentPanelLayout.addColumnToFillIfSpaceAvailable(reportViewer);
    }

    private void refreshReport() {
        // Without a calculation result there is nothing to show, and the current table stays as it
        // is.
        if (model.get("creditLineCalculationResult") == null)
            return;

        // Month range of the time level selected in the model, fetched by the node's object ID;
        // timeLevel must hold a TimeLevelTreeDataNode.
        MonthRange timeLevelMonthRange = DimensionAccess.getInstance().getTimeLevel(((TimeLevelTreeDataNode) model.get("timeLevel")).getObjectID())
                .getTimeLevelMonthRange();
        // Unboxing cast: decimalDigit must hold an Integer, and a null value would throw
        // NullPointerException.
        int decimalDigits = (int) model.get("decimalDigit");

        Set<Month> invalidMonths = (Set<Month>) model.get("invalidMonths");
        CreditLineInterestBECalculationResult computedRates = (CreditLineInterestBECalculationResult) model.get("creditLineCalculationResult");
        Object bookingTextProperty = model.get("name");
        // A Data value is used as is, null becomes Text.NIL and anything else goes through its
        // toString, so a String name becomes a Text of that string.
        Data bookingText = bookingTextProperty instanceof Data ? (Data) bookingTextProperty :
                bookingTextProperty == null ? (Data) Text.NIL : (Data) Text.safeValueOf(bookingTextProperty.toString());

        reportViewer.setSimpleTable(reportBuilder.updateReport(bookingText, computedRates, timeLevelMonthRange, decimalDigits, invalidMonths));
        // Each month link carries a month string that MonthFactory turns back into a Month; the
        // detail dialog then gets that month's wrapper from the same result and the same decimal
        // digits this table was built with.
        reportViewer.setHyperlinkHandler((month) -> {
            Month monthObj = MonthFactory.createMonth(month);
            InterestCalculationDetailWrapper wrapper = computedRates.getInterestWrapper(monthObj);
            InterestCalculationDialog.show(context, monthObj, wrapper, decimalDigits);
        });
    }

    private void initReport() {
        // Gives the builder the model, this tab's own listener and the section's view config; for
        // the window copy this runs before its first refreshReport.
        reportBuilder.init(model, propertyListener, section.getViewConfig());
    }

    private class PrintAction extends LNAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Prints what the viewer currently shows through this tab's context, which in the
            // window copy is the delegating one.
            new LisaUserActions.PrintUserAction(context, reportViewer.getPrintHandler(), null).executeNow(null);
        }
    }

    private class OpenWindowAction extends LNAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The cast requires a CreditLineInterestBEDPSection; repeated clicks reuse the dialog
            // and only show it again when it is hidden.
            if (dialog == null)
                dialog = SummaryDialog.createDialog(model, context, (CreditLineInterestBEDPSection) section);
            if (!dialog.isVisible()) {
                dialog.show();
            }
        }
    }

    /**
     * Class that creates a non-modal dialog which holds a separate instance of {@link CreditLineInterestSummaryTab}
     * representing the report (without the open-in-window button). That instance gets a delegating
     * {@link DetailPanelContext}, so that context-related methods run as if the parent context had invoked them,
     * except for the window, which is the dialog's own.
     */
    private static class SummaryDialog {

        private final LNPanel contentPanel = LNDialogPanel.create();

        /**
         * The builder methods return the base builder type, hence the casts back to
         * OKCancelDialogBuilder; the dialog is owned by the parent context, is not modal, hides
         * its cancel button and carries the prepared content panel.
         */
        private static XDialog createDialog(DPSectionModel model, DetailPanelContext context,
                                            CreditLineInterestBEDPSection section) {
            SummaryDialog summaryDialog = new SummaryDialog(model, context, section);

            return ((OKCancelDialogBuilder) ((OKCancelDialogBuilder) ((OKCancelDialogBuilder) ((OKCancelDialogBuilder) DialogBuilder.forOKCancel(context).owner(context))
                    .notModal()).cancelButtonHidden()
                            .content(summaryDialog.contentPanel)).title(UIText.DE("Zusammenfassung")))
                                    .create();
        }

        private SummaryDialog(DPSectionModel model, DetailPanelContext context, CreditLineInterestBEDPSection section) {
            buildContent(model, context, section);
        }

        private void buildContent(DPSectionModel model, DetailPanelContext context,
                                  CreditLineInterestBEDPSection section) {
            contentPanel.setBackground(new Color(ColorStore.ALICE_BLUE.getRGB()));

            // The copy is wired by setting its fields directly instead of through initDPSection;
            // it shares model and section with the parent tab, and only the context differs.
            CreditLineInterestSummaryTab displayedReportTab = new CreditLineInterestSummaryTab(true);
            displayedReportTab.section = section;
            displayedReportTab.context = new DelegatingDetailPanelContext(context);
            displayedReportTab.model = model;
            displayedReportTab.initReport();

            FormPanel panel = new FormPanel(true);
            // The form panel takes a row of the dialog content that fills spare height and may
            // shrink; inside it the tab sits at cell (0,0), filling and shrinkable in both
            // directions.
            VerticalFormFlowLayout.createDefault(contentPanel).addCrunchableAndFillableRow(panel, 0);
            FormLayout formLayout = panel.getFormLayout();

            formLayout.add(0, 0, displayedReportTab, FormLayout.BOTH_FILL);
            formLayout.addColumnToFillIfSpaceAvailable(0);
            formLayout.addRowToFillIfSpaceAvailable(0);

            int tabColumn = 0;
            formLayout.setColumnToCrunchIfNecessary(tabColumn, 0);
            int tabRow = 0;
            formLayout.setRowToCrunchIfNecessary(tabRow, 0);

            // Filled once here, after every field is set, since refreshReport reads the model
            // right away.
            displayedReportTab.refreshReport();
        }

        private class DelegatingDetailPanelContext extends AbstractUIContext implements DetailPanelContext {

            private DetailPanelContext delegate;

            private DelegatingDetailPanelContext(DetailPanelContext delegate) {
                this.delegate = delegate;
            }

            @Override
            public Object getCurrentExplorerNode() {
                return delegate.getCurrentExplorerNode();
            }

            @Override
            public AppFrameViewConfig getAppFrameViewConfig() {
                return delegate.getAppFrameViewConfig();
            }

            @Override
            public DetailPanel getDetailPanel() {
                return delegate.getDetailPanel();
            }

            @Override
            public XWindow getXWindow() {
                // contentPanel belongs to the enclosing SummaryDialog, so print and interest
                // detail dialogs opened from the window copy get the summary window as their
                // window.
                return contentPanel.getXWindow();
            }

            @Override
            public void refreshDetailPanel() {
                delegate.refreshDetailPanel();
            }

            @Override
            public List getCurrentDPSections() {
                return delegate.getCurrentDPSections();
            }

            @Override
            public void setCurrentDPSection(DPSection currentSection) {
                delegate.setCurrentDPSection(currentSection);
            }

            @Override
            public void commitChanges() {
                delegate.commitChanges();
            }

            @Override
            public void addDPCommitListener(DPCommitListener listener) {
                delegate.addDPCommitListener(listener);
            }

            @Override
            public void removeDPCommitListener(DPCommitListener listener) {
                delegate.removeDPCommitListener(listener);
            }

            @Override
            public UIContainer getUiContainer() {
                return delegate.getUiContainer();
            }

        }
    }
}
