/*
 * Detail panel controller for the financial chart. For any object it offers only
 * FinancialChartDPSection, and it hands the chart model and view config context to that section's
 * MyModel when the framework configures it.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.widgets.financialchart.FinancialChartModel;

import java.util.Collections;
import java.util.List;

public class FinancialPositionDetailPanelController extends AbstractDetailPanelController {
    
    private List<Class> sectionClasses;
    private FinancialChartModel chartModel;
    private FinancialViewConfigContext viewConfigContext;

    public FinancialPositionDetailPanelController(FinancialChartModel aChartModel, FinancialViewConfigContext viewConfigContext) {
        this.chartModel = aChartModel;
        this.viewConfigContext = viewConfigContext;

        // A fixed single-entry list, returned unchanged for every object id.
        this.sectionClasses = Collections.singletonList(FinancialChartDPSection.class);
    }

    @Override
    public List getCurrentDPSectionClassList(Object objectID) {
        return this.sectionClasses;
    }

    /**
     * The cast holds because the only section offered uses MyModel; forMass is ignored.
     */
    @Override
    public void configureDPSectionModel(DPSectionModel aSectionModel, boolean forMass) {
        ((FinancialChartDPSection.MyModel)aSectionModel).setChartModel(chartModel);
        ((FinancialChartDPSection.MyModel)aSectionModel).setViewConfigContext(viewConfigContext);
    }
}
