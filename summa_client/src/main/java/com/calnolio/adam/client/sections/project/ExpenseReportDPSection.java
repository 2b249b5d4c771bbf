/*
 * Shows one month's expense report: a general form with employee, month and a print button, above
 * a tabbed pane that holds two ExpenseReportSheetPanel sheets, one for privately paid rows and one
 * for credit card rows. The constructor only builds the layout. initDPSection binds the labels and
 * sheets to keys of the inherited model. activate listens to the expense category master data
 * model, brings the model's category lists up to date and hands the open projects to both sheets;
 * deactivate removes that listener. The header creator and every PrintableComponent method forward
 * to whichever tab is selected at the time of the call.
 */
package com.calnolio.adam.client.sections.project;

import com.calnolio.adam.shared.communication.datamodel.ExpenseCategoryDataModelGenerator;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.PrintableDPSection;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.util.print.AbstractAppFrameViewConfigScalablePrintHandler;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.PrintContext;
import com.calnolio.lisa.util.print.PrintService;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.ListDataModel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.SwingConstants;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * An expense report detail panel section that represents one month. It shows a
 * {@link ExpenseReportSheetPanel} for expenses paid privately and another for
 * expenses paid with company credit card.
 * <p>
 * The detailed panel represents one expense report to modify
 * and holds the following data:
 * <ul>
 * <li>Current User of the expense report - in the general panel</li>
 * <li>Month which is covered by this expense report - in the general panel</li>
 * <li>List of all open projects which may get booked in this
 * expense report - used for all associated expense sheets</li>
 * <li>expense sheet entries for expenses paid privately ("privateRows")</li>
 * <li>expense sheet entries for expenses paid with company credit card
 * ("creditCardRows")</li>
 * </ul>
 */
@SuppressWarnings({
        "squid:S1192" /* Define a constant instead of duplicating this literal "privateExpenseCategories 3 times. */ })
public class ExpenseReportDPSection extends NonScrollingDPSection
        implements PrintableDPSection, Usable.Callback {

    // Model key of the privately paid rows; ExpenseReportDPSectionModel reads the same literal
    // when it validates before commit, so the two must stay equal.
    private static final String privateRowsKey = "privateRows";
    // Model key of the credit card rows, also read under the same literal by
    // ExpenseReportDPSectionModel's validation.
    private static final String creditCardRowsKey = "creditCardRows";
    // Identifier handed to the scalable print handler created in showPrintPreview.
    private static final String printingKey = "ExpenseReportPrintingKey";

    // This section is passed as the panel's Usable.Callback, so shouldSetUsable is asked about
    // this panel's children, which include the print button.
    private FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true, this);
    // Created without a callback, so the tabbed pane and sheets simply follow the requested usable
    // state.
    private FormPanel reportPanel = new FormPanel(UIText.DE("Spesenabrechnung"), true);

    private DefaultLNTabbedPaneModel tabModel = new DefaultLNTabbedPaneModel();
    private LNTabbedPane tabbedPane = LNTabbedPane.createEmbedded(tabModel);

    private LNButton printButton = new LNButton(UIText.DE("Drucken"));
    private LNLabel employeeLabel = LNLabel.createCaption(UIText.DE("Mitarbeiter:"));
    private LNLabel monthLabel = LNLabel.createCaption(UIText.DE("Monat:"));
    private PanelLabel userValueLabel = new PanelLabel();
    private PanelLabel monthValueLabel = new PanelLabel();

    // Added as the first tab and bound to privateRowsKey in initDPSection.
    private ExpenseReportSheetPanel privateSheetPanel = new ExpenseReportSheetPanel();
    // Added as the second tab and bound to creditCardRowsKey in initDPSection.
    private ExpenseReportSheetPanel creditCardSheetPanel = new ExpenseReportSheetPanel();

    /**
     * Creates a new project expense report detail panel section.
     */
    public ExpenseReportDPSection() {
        // Only builds widgets here; binding to model keys waits for initDPSection, which reads the
        // inherited model and context fields.
        buildLayout();
    }

    // The model class returned here checks, before committing, that every row of both lists has a
    // project.
    public Class getDPSectionModelClass() {
        return ExpenseReportDPSectionModel.class;
    }

    @Override
    @NotNull
    public Data getTitle() {
        return UIText.DE("Spesenabrechnung");
    }

    @Override
    public void setUsableComponents(boolean usable) {
        // Forwards to both form panels and both sheets so the whole section switches together.
        generalPanel.setUsable(usable);
        reportPanel.setUsable(usable);
        privateSheetPanel.setUsableComponents(usable);
        creditCardSheetPanel.setUsableComponents(usable);
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean enabled) {
        // Inverts the state for the print button only: when the section is made unusable (enabled
        // false) the button becomes usable, and vice versa; every other component gets the
        // requested state unchanged.
        if (usable == printButton) {
            return !enabled;
        }
        return enabled;
    }

    @Override
    public void initDPSection() {
        // The labels show the model's "user" and "month" values.
        userValueLabel.setModelAndKey(model, "user");
        monthValueLabel.setModelAndKey(model, "month");

        // Each sheet gets its own rows key plus the key of its category list; refreshCategories
        // rewrites those same two lists in place.
        privateSheetPanel.setModelAndKey(model, privateRowsKey, context, "privateExpenseCategories");
        creditCardSheetPanel.setModelAndKey(model, creditCardRowsKey, context, "creditCardExpenseCategories");
    }

    public Explorer.HeaderCreator getHeaderCreator() {
        // Both tabs are ExpenseReportSheetPanel instances, so the cast holds for whichever tab is
        // selected.
        return ((ExpenseReportSheetPanel) tabbedPane.getCurrentTab()).getHeaderCreator();
    }

    @Override
    public void setDPSectionModel(DPSectionModel dpSectionModel) {
        super.setDPSectionModel(dpSectionModel);
    }

    @Override
    public void activate() {
        // Registers before refreshing so no change to the master categories is missed between the
        // refresh and the listener taking effect.
        DataModelAccess.addDataModelListener(DataModelAccess.get(ExpenseCategoryDataModelGenerator.class),
                expenseCategoryListener);
        // Reconciles the category lists before the sheets are activated, so they start from
        // current master data.
        refreshCategories();

        // Both sheets receive the same list instance of open projects read from the model.
        List openProjects = (List) model.get("openProjects");
        privateSheetPanel.activate(openProjects);
        creditCardSheetPanel.activate(openProjects);
    }

    @Override
    public void deactivate() {
        // Must remove the same listener instance that activate registered; every activate adds it
        // again.
        DataModelAccess.removeDataModelListener(DataModelAccess.get(ExpenseCategoryDataModelGenerator.class),
                expenseCategoryListener);
    }

    public DetailPanelTitleComponent[] getTitleComponents() {
        // The task component gets a supplier rather than the model itself, so it reads the model
        // field at the time it needs it.
        return new DetailPanelTitleComponent[] { new TaskableDetailPanelTitleComponent(context, () -> model),
                                                 new ChangeEventDetailPanelTitleComponent(context)};
    }

    private void buildLayout() {
        printButton.setFocusable(false);
        printButton.addActionListener(printActionListener);

        // Row 0 of the form holds, left to right: employee caption, employee value, month caption,
        // month value, print button.
        generalPanel.add(0, 0, employeeLabel);
        generalPanel.add(1, 0, userValueLabel, FormAlignment.HORIZONTAL_FILL);
        generalPanel.add(2, 0, monthLabel);
        generalPanel.add(3, 0, monthValueLabel, FormAlignment.HORIZONTAL_FILL);
        generalPanel.add(4, 0, printButton);
        // Spare width goes only to the two value labels; captions and button keep their preferred
        // width.
        generalPanel.addColToFillIfSpaceAvailable(userValueLabel);
        generalPanel.addColToFillIfSpaceAvailable(monthValueLabel);

        tabbedPane.setFocusable(false);
        // Tab order matters: privateSheetPanel is first, and the tab titles match the ones the
        // model's error message names.
        tabModel.addTab(privateSheetPanel, UIText.DE("privat bezahlt"));
        tabModel.addTab(creditCardSheetPanel, UIText.DE("Firmen-EuroCard"));
        tabbedPane.setTabPlacement(SwingConstants.TOP);

        // The tabbed pane is the only cell of the report panel and fills it in both directions.
        reportPanel.add(0, 0, tabbedPane, FormAlignment.BOTH_FILL);
        reportPanel.addColToFillIfSpaceAvailable(tabbedPane);
        reportPanel.addRowToFillIfSpaceAvailable(tabbedPane);

        // The general panel keeps its natural height; the report panel takes the remaining
        // vertical space.
        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(this);
        layout.addRow(generalPanel);
        layout.addFillableRow(reportPanel);
    }

    // Any change in the expense category master data reruns refreshCategories.
    private DataModelListener expenseCategoryListener = new DataModelListener() {
        @SuppressWarnings("unused")
        @Override
        public void dataModelChanged(final DataModelEvent event) {
            refreshCategories();
        }
    };

    // Replaces each category with the current instance from the master data model and drops categories
    // that no longer exist there.
    private void refreshCategories() {
        final ListDataModel master = (ListDataModel) DataModelAccess.get(ExpenseCategoryDataModelGenerator.class);
        List creditCardCategories = (List) model.get("creditCardExpenseCategories");

        // Walks from the end so remove(i) only shifts elements already visited; for example with
        // [A, B, C] and B missing from the master, C is replaced at i=2, B removed at i=1, then A
        // is replaced at i=0.
        for (int i = creditCardCategories.size() - 1; i >= 0; i--) {
            IdentifiableView masterCategory =
                    (IdentifiableView) master.getItemForObjectID(((IdentifiableView) creditCardCategories.get(i)).getObjectID());
            if (masterCategory == null) {
                creditCardCategories.remove(i);
            } else {
                creditCardCategories.set(i, masterCategory);
            }
        }

        // Same reconciliation for the private list; both lists are changed in place, so they must
        // be modifiable.
        List privateCategories = (List) model.get("privateExpenseCategories");

        for (int i = privateCategories.size() - 1; i >= 0; i--) {
            IdentifiableView masterCategory =
                    (IdentifiableView) master.getItemForObjectID(((IdentifiableView) privateCategories.get(i)).getObjectID());
            if (masterCategory == null) {
                privateCategories.remove(i);
            } else {
                privateCategories.set(i, masterCategory);
            }
        }

        // Fired after both lists are updated, so listeners bound to these keys see the finished
        // state.
        model.firePropertyChange("creditCardExpenseCategories");
        model.firePropertyChange("privateExpenseCategories");
    }

    private ActionListener printActionListener = new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e) {
            if (e.getSource() == printButton) {
                showPrintPreview();
            }
        }
    };

    private void showPrintPreview() {
        // The header creator is taken once, from the tab selected when printing starts, while the
        // printable methods below look up the selected tab on every call.
        final Explorer.HeaderCreator creator = getHeaderCreator();

        AbstractAppFrameViewConfigScalablePrintHandler printHandler =
        new AbstractAppFrameViewConfigScalablePrintHandler(
                printingKey, context.getAppFrameViewConfig()) {
            @Override
            public PrintableComponent getPrintableComponent() {
                // The section itself is printed; its PrintableComponent methods forward to the
                // selected sheet.
                return ExpenseReportDPSection.this;
            }

            @Override
            public HeaderFooter getHeader() {
                return creator.createHeader();
            }
        };

        PrintService.showPrintPreviewDialog(context.getXWindow(), context, printHandler);
    }

    // This and each print method below forward to the printable component of the tab selected at
    // the time of the call, so only that sheet is printed.
    @Override
    public Dimension getPrintSize() {
        return ((ExpenseReportSheetPanel) tabbedPane.getCurrentTab()).getPrintableComponent().getPrintSize();
    }

    @Override
    public void print(PrintContext context) {
        ((ExpenseReportSheetPanel) tabbedPane.getCurrentTab()).getPrintableComponent().print(context);
    }

    @Override
    public void preparePrinting() {
        ((ExpenseReportSheetPanel) tabbedPane.getCurrentTab()).getPrintableComponent().preparePrinting();
    }

    @Override
    public int[] getPreferredVerticalPageBreaks() {
        return ((ExpenseReportSheetPanel) tabbedPane.getCurrentTab()).getPrintableComponent()
                .getPreferredVerticalPageBreaks();
    }

    @Override
    public int[] getPreferredHorizontalPageBreaks() {
        return ((ExpenseReportSheetPanel) tabbedPane.getCurrentTab()).getPrintableComponent()
                .getPreferredHorizontalPageBreaks();
    }

    @Override
    public int getHorizontalRepeatingWidth() {
        return ((ExpenseReportSheetPanel) tabbedPane.getCurrentTab()).getPrintableComponent()
                .getHorizontalRepeatingWidth();
    }

    @Override
    public int getVerticalRepeatingHeight() {
        return ((ExpenseReportSheetPanel) tabbedPane.getCurrentTab()).getPrintableComponent()
                .getVerticalRepeatingHeight();
    }
}
