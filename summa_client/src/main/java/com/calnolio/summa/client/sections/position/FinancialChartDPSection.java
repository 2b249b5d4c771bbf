/*
 * Shows a financial chart panel in a non-scrolling detail-panel section and passes activation and
 * printing through to it. MyModel loads nothing itself. The detail panel controller fills it with
 * the chart model and view config context, and initDPSection then copies both, together with the
 * panel context, into the chart panel. The header creator is built on its first request, when that
 * context is already set.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.PrintableDPSection;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.util.print.PrintContext;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.summa.client.misc.SectionGenerators;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.financialchart.FinancialChartModel;
import com.calnolio.summa.client.widgets.financialchart.FinancialChartPanel;

import java.awt.Dimension;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.util.LockingException;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.Nullable;

/**
 * FinancialChartDPSection is a {@link NonScrollingDPSection} containing a {@link FinancialChartPanel}
 * to display the financial data in a chart.
 */
public class FinancialChartDPSection extends NonScrollingDPSection implements PrintableDPSection {

    /**
     * A single panel per section; the constructor adds it to the layout before any model is set.
     */
    private FinancialChartPanel chartPanel = new FinancialChartPanel(true);

    //create of headerCreator deferred to postpone it until viewConfigContext is present
    private Explorer.HeaderCreator headerCreator = null;

    public FinancialChartDPSection() {
        buildLayout();
    }

    @Override
    public void initDPSection() {
        // Both casts require the model to be a MyModel whose chart model and context were filled
        // in before this call.
        FinancialChartModel model = ((MyModel)this.model).getChartModel();
        chartPanel.setChartModel(model);
        chartPanel.setFinancialViewConfigContext(((MyModel)this.model).getViewConfigContext());
        chartPanel.setDetailPanelContext(context);
        // Inside a dialog window the close button is hidden; the null check covers a section that
        // has no context yet.
        if (context != null && context.getXWindow() instanceof XDialog) {
            chartPanel.setCloseButtonVisible(false);
        }
    }

    @Override
    public void activate() {
        chartPanel.activate();
    }

    @Override
    public void deactivate() {
        chartPanel.deactivate();
    }

    @Override
    public Class getDPSectionModelClass() {
        return MyModel.class;
    }

    @Override
    public Data getTitle() {
        return (Data) UIText.DE("Diagramm");
    }

    @Override
    public boolean showTitleBar() {
        return false;
    }

    @Nullable
    @Override
    public HelpID getHelpID() {
        // The help id is built from the simple class name, "FinancialChartDPSection".
        return HelpID.create(FinancialChartDPSection.class.getSimpleName());
    }

    @Override
    public Explorer.HeaderCreator getHeaderCreator() {
        // The header creator is built once, so a view config context changed later is not
        // reflected. The local variable context shadows the field, which is why the panel context
        // is read through this.context.
        if(this.headerCreator == null){
            FinancialViewConfigContext context = ((MyModel) model).getViewConfigContext();
            this.headerCreator = new SectionGenerators.FinancialSectionHeaderCreator((ClarkAppFrameViewConfig) this.context.getAppFrameViewConfig(), true, context);
        }
        return headerCreator;
    }

    @Override
    public Dimension getPrintSize() {
        // Print size and printing both come from the chart panel, so this section adds no content
        // of its own to the printout.
        return chartPanel.getPrintSize();
    }

    @Override
    public void preparePrinting() {
        // Empty
    }

    @Override
    public void print(PrintContext aContext) {
        chartPanel.print(aContext);
    }

    @Override
    public int[] getPreferredVerticalPageBreaks() {
        // An empty array requests no preferred page breaks, and the two getters below report no
        // repeated width or height.
        return new int[0];
    }

    @Override
    public int[] getPreferredHorizontalPageBreaks() {
        return new int[0];
    }

    @Override
    public int getHorizontalRepeatingWidth() {
        return 0;
    }

    @Override
    public int getVerticalRepeatingHeight() {
        return 0;
    }

    private void buildLayout() {
        // The panel starts unusable, and nothing in this class switches it back on.
        chartPanel.setUsable(false);
        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(chartPanel);
    }

    /**
     *
     * MyModel is a simple dummy model used only to store the model set in the {@link
     * FinancialPositionDetailPanelController} and send it to the {@link FinancialChartPanel} in
     * {@code initDPSection()}.
     *
     */
    public static class MyModel extends AbstractDPSectionModel {
        /**
         * Both fields are written by the detail panel controller and read once in initDPSection.
         */
        private FinancialChartModel chartModel;
        private FinancialViewConfigContext viewConfigContext;

        @Override
        public void loadData() throws LoadDataException {
            // Do nothing
        }

        @Override
        public void activate() {
            // Do nothing
        }

        @Override
        public void deactivate() {
            // Do nothing
        }

        @Override
        public void lockPanelData() throws LockingException {
            // Do nothing
        }

        @Override
        protected boolean doCommitChanges() {
            // Do nothing
            return false;
        }

        @Override
        protected void doAbortChanges() {
            // Do nothing
        }

        void setChartModel(FinancialChartModel aChartModel) {
            this.chartModel = aChartModel;
        }

        FinancialChartModel getChartModel() {
            return chartModel;
        }

        FinancialViewConfigContext getViewConfigContext() {
            return viewConfigContext;
        }

        void setViewConfigContext(FinancialViewConfigContext aViewConfigContext) {
            this.viewConfigContext = aViewConfigContext;
        }

        @Override
        public DPSectionModel.DPSectionMode getDPSectionMode() {
            // The section is read-only in every case, whatever the controller's permissions are.
            return DPSectionModel.DPSectionMode.READ_ACCESS;
        }
        
    }
}
