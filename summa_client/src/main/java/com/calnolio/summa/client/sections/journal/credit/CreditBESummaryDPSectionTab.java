/*
 * Shows a credit calculation result as a summary table, built by SummaryReportBuilder and
 * displayed in a SimpleTableReportViewer. initDPSection stores the model, context and section,
 * creates the print button and registers reportListener with the builder, so watched model
 * property changes rebuild the table on the Swing thread through updateReportTable. The "Spalten
 * konfigurieren" link opens a popup of checkbox actions, one per block type; each flips that
 * block's bit in the view config and rebuilds the table. The new-window button opens a non-modal
 * dialog holding a second, embedded instance of this tab that shares the model and section.
 * deactivate cancels and drops that dialog.
 */
package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPCommitListener;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.ui.AbstractUIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNAction;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNDialogPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNButtonFactory;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.summa.client.sections.AbstractBEDPSection;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBECalculationResult;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.border.EmptyBorder;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.ui_data.ColorStore;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XDialog;

public class CreditBESummaryDPSectionTab extends DPSectionTab {

    /**
     * Model key for the CreditBECalculationResult; updateReportTable skips the rebuild while
     * nothing is stored under it.
     */
    private final static String CALCULATION_RESULT_KEY = "calculationResult";

    /**
     * Created lazily by ShowWindowAction and reused while it exists; deactivate resets it to null,
     * so the next click builds a fresh dialog with a fresh embedded tab.
     */
    private XDialog dialog = null;

    /**
     * Anzeigekomponente, die sich aber nicht mit den Daten befasst.
     */
    private final LNHyperlink columnsLink = new LNHyperlink(UIText.DE("Spalten konfigurieren"));

    /**
     * Checkbox menu entry for one block bit. Its checked state is taken once, at construction.
     * popupListener creates new instances each time the popup opens, so the marks match the
     * current view config.
     */
    private class BlockToggleAction extends ClientUserAction {
        private final byte blockType;

        BlockToggleAction(byte blockType) {
            // Runs only from popupListener, which is attached in initDPSection, so context and the
            // builder's model are set by then; getName also reads the credit type from the model.
            super(context, reportBuilder.getName(blockType));
            setCheckBox(true);
            setSelected(reportBuilder.isEnabled(blockType));
            this.blockType = blockType;
        }

        @Override
        protected void doExecute(ActionEvent e) {
            // Toggles the stored bit itself instead of reading the checkbox, so the action always
            // inverts the current config.
            reportBuilder.setEnabled(blockType, !reportBuilder.isEnabled(blockType));
            // The view-config bit is not among the properties reportListener is registered for, so
            // the table is rebuilt here directly.
            updateReportTable();
        }

    }
    
    /**
     * Properties changes listener for the model
     */
    private final PropertyChangeListener reportListener = event -> {
        // property change events can be sent by non-GUI threads
        LNSwingUtilities.invokeLater(this::updateReportTable);
    };

    /**
     * The entries appear in this fixed order, and the popup opens just below the link (y offset =
     * link height).
     */
    private final ActionListener popupListener = e -> {
        UserActionList userActionList = new UserActionList();
        userActionList.add(new BlockToggleAction(SummaryReportBuilder.CREDIT));
        userActionList.add(new BlockToggleAction(SummaryReportBuilder.PAYMENT));
        userActionList.add(new BlockToggleAction(SummaryReportBuilder.RunningRate));
        userActionList.add(new BlockToggleAction(SummaryReportBuilder.GuV));
        userActionList.add(new BlockToggleAction(SummaryReportBuilder.DebitRates));
        PopupManager.showPopup(userActionList, columnsLink, 0, columnsLink.getHeight(), false);
    };

    private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();

    private DetailPanelContext context;

    /**
     * Referenz auf Model, das beobachtet wird
     */
    private DPSectionModel model;

    private final SummaryReportBuilder reportBuilder = new SummaryReportBuilder();

    // Button öffnet das Fenster
    private final LNButton newWindowButton = LNButton
            .createToolbarButton(Symbol.NEWWINDOW_16, new ShowWindowAction());

    /**
     * Entgegenommene Section
     */
    private AbstractBEDPSection section;

    /**
     * Receives the print button in initDPSection and is placed into the toolbar by buildLayout, so
     * either call may come first.
     */
    private final InnerFormPanel toolbarPanel = new InnerFormPanel();

    private LNButton printButton;

    /**
     * Konstruktor, Sprache setzen
     */
    public CreditBESummaryDPSectionTab() {
        // No layout is built here; initUI does that later, with the new-window button shown.
        super(UIText.DE("Zusammenfassung"));
    }

    /**
     * Konstruktor, Randeinstillungen für den Content belassen
     *
     * @param embedded wenn <code>true</code> wird kein NewWindow-Button angezeigt
     */
    private CreditBESummaryDPSectionTab(boolean embedded) {
        // evtl. den EmptyBorder durch einen externen Parameter, genauer gesagt
        // durch eine methode dieses Parameters erfragen können
        super(new EmptyBorder(0, 6, 0, 0));
        // Lays out at once without the new-window button, so the copy inside the summary dialog
        // offers no way to open further windows.
        buildLayout(embedded);
    }

    @Override
    public boolean shouldSetUsable(Usable wdg, boolean enable) {
        // Returns true for the link and both toolbar buttons whatever the enable flag is; any
        // other widget is left to the superclass.
        return wdg == columnsLink || wdg == newWindowButton || wdg == printButton
                || super.shouldSetUsable(wdg, enable);
    }

    @Override
    protected void activate() {
        // nothing to do here
    }

    @Override
    protected void deactivate() {
        // Only a visible dialog needs cancelling; nulling the field afterwards makes the next
        // ShowWindowAction build a new one.
        if (dialog != null) {
            if (dialog.isVisible()) {
                dialog.cancel();
            }
            dialog = null;
        }
    }

    /**
     * Section initialisieren. Section wird als Model und Controller benutzt.
     */
    @Override
    protected void initDPSection(DPSection section) {
        // Throws ClassCastException unless the section is an AbstractBEDPSection.
        AbstractBEDPSection s = (AbstractBEDPSection) section;
        initDPSection(s.getModel(), s.getContext(), s);
    }

    /**
     * Section initialisieren. Section wird als Model und Controller benutzt. Kann vom Creator genutzt werden
     */
    protected void initDPSection(DPSectionModel model, DetailPanelContext context, AbstractBEDPSection section) {
        this.section = section;

        this.context = context;
        this.model = model;

        // The print button prints what reportViewer currently shows.
        printButton = LNButtonFactory
            .createPrintSectionButton(context, reportViewer.getPrintHandler(), reportViewer, false);
        HorizontalFormFlowLayout.createNoGap(toolbarPanel).addColumn(printButton);

        // model must already be set (see above), because the listener's updateReportTable
        // dereferences it on the first property change.
        reportBuilder.init(model, reportListener, section.getViewConfig());
        columnsLink.addActionListener(popupListener);
    }

    @Override
    protected void initUI() {
        buildLayout(false);
    }

    /**
     * Fenster-Refresh
     */
    void refresh() {
        updateReportTable();
    }

    private void updateReportTable() {
        // With no calculation result stored, the viewer keeps whatever table it showed before.
        if (model.get(CALCULATION_RESULT_KEY) != null) {
            reportViewer.setSimpleTable(reportBuilder.updateReport(
                    (CreditBECalculationResult) model.get(CALCULATION_RESULT_KEY)));
        }
    }

    /**
     * Row 0 holds the toolbar (print button, optional new-window button, columns link); row 1
     * holds the report viewer, which fills the rest and is the part that shrinks and grows with
     * the panel.
     */
    private void buildLayout(boolean embedded) {
        final InnerFormPanel panel = new InnerFormPanel();
        final HorizontalFormFlowLayout toolbarPanelLayout = HorizontalFormFlowLayout.createForToolBarButtons(panel);
        toolbarPanelLayout.addColumn(toolbarPanel);

        if (!embedded) {
            newWindowButton.setToolTipText(UIText.DE("Zusammenfassung in eigenem Fenster"));
            toolbarPanelLayout.addColumn(newWindowButton);
        }

        toolbarPanelLayout.addColumn(columnsLink);

        final FormLayout layout = getContentPanelLayout();
        layout.add(0, 0, panel);
        layout.add(0, 1, reportViewer, FormAlignment.BOTH_FILL);
        layout.setRowToCrunchIfNecessary(reportViewer, 25);
        layout.setColumnToCrunchIfNecessary(reportViewer, 0);
        layout.addColumnToFillIfSpaceAvailable(reportViewer);
    }

    /**
     * Actionlistner für den ActionButton des Buttons <i>newWindow</i> im Zusammenfassungstab
     */
    private class ShowWindowAction extends LNAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Throws ClassCastException if the stored section is not a CreditBEDPSection.
            if (dialog == null) {
                dialog = SummaryDialogFactory.createDialog(model, context, (CreditBEDPSection) section);
            }

            // Clicking again while the dialog is open does nothing more.
            if (!dialog.isVisible()) {
                dialog.show();
            }
        }
    }

    /**
     * Builds the content panel for the summary dialog; the panel field is handed to DialogBuilder
     * as the dialog content.
     */
    private static class SummaryDialogFactory {
        private final LNPanel panel = LNDialogPanel.create();

        private static XDialog createDialog(DPSectionModel model, DetailPanelContext context, CreditBEDPSection section) {
            SummaryDialogFactory builder = new SummaryDialogFactory(model, context, section);
            // OK-only (cancel button hidden), non-modal dialog owned by the tab's context.
            return DialogBuilder.forOKCancel(context)
                    .owner(context)
                    .notModal()
                    .cancelButtonHidden()
                    .title(UIText.DE("Zusammenfassung"))
                    .content(builder.panel)
                    .create();
        }

        private SummaryDialogFactory(DPSectionModel model, DetailPanelContext context, CreditBEDPSection section) {
            initPanel(model, context, section);
        }

        private void initPanel(DPSectionModel model, DetailPanelContext context, CreditBEDPSection section) {

            panel.setBackground(new Color(ColorStore.ALICE_BLUE.getRGB()));

            // The embedded tab runs its own initDPSection and therefore registers its own
            // reportListener, so it follows model changes independently of the tab that opened it.
            CreditBESummaryDPSectionTab summaryTab = new CreditBESummaryDPSectionTab(true);
            // Wrapping the context makes getXWindow answer with the dialog panel's window, so the
            // embedded tab's print button, created with this context, gets that window when it
            // asks for one.
            summaryTab.initDPSection(model, new ContextDelegate(context), section);

            FormPanel formPanel = new FormPanel(true);
            VerticalFormFlowLayout.createDefault(panel).addCrunchableAndFillableRow(formPanel, 0);
            FormLayout layout = formPanel.getFormLayout();

            layout.add(0, 0, summaryTab, FormLayout.BOTH_FILL);
            layout.addColumnToFillIfSpaceAvailable(0);
            layout.addRowToFillIfSpaceAvailable(0);
            layout.setColumnToCrunchIfNecessary(0, 0);
            layout.setRowToCrunchIfNecessary(0, 0);

            // Fills the table once right away; the listener only reacts to later property changes.
            summaryTab.updateReportTable();
        }

        /**
         * Forwards every call to the wrapped context except getXWindow; it is an inner class so
         * that it can reach the factory's panel.
         */
        private class ContextDelegate extends AbstractUIContext implements DetailPanelContext {
            private DetailPanelContext delegate;

            private ContextDelegate(DetailPanelContext delegate) {
                super();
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
                // Resolves through the panel, so it only yields the dialog's window once the panel
                // sits inside the dialog.
                return panel.getXWindow();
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
            public void setCurrentDPSection(DPSection currentDPSection) {
                delegate.setCurrentDPSection(currentDPSection);
            }

            @Override
            public void commitChanges() {
                delegate.commitChanges();
            }

            @Override
            public void addDPCommitListener(DPCommitListener dpCommitListener) {
                delegate.addDPCommitListener(dpCommitListener);
            }

            @Override
            public void removeDPCommitListener(DPCommitListener dpCommitListener) {
                delegate.removeDPCommitListener(dpCommitListener);
            }

            @Override
            public UIContainer getUiContainer() {
                return delegate.getUiContainer();
            }
        }
    }
}
