/*
 * Base for the per-type editors of a calculation delegate. create maps the container's concrete
 * type to the matching tab subclass and binds it to the section's model before returning it.
 * Subclasses supply the lifecycle, refresh, editability, focus and layout behaviour through the
 * abstract hooks.
 */
package com.calnolio.summa.client.sections.position.properties.calculated;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.summa.shared.container.calculatedposition.CalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.SubTotalCalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.TimeSeriesCalculationDelegateContainer;

import java.awt.Component;

/**
 * The container is fixed at construction, while the model is only set by initDPSection, so
 * getModel returns null before that call.
 */
abstract class CalculationDelegateCell<T extends CalculationDelegateContainer> {

    /**
     * A container of any other type, or null (every instanceof test fails), raises
     * IllegalArgumentException.
     */
    static <T extends CalculationDelegateContainer> CalculationDelegateCell create(DPSection dp,
        T c) {

        CalculationDelegateCell res;

        if (c instanceof TimeSeriesCalculationDelegateContainer) {
            res = new TimeSeriesCalculationDPSectionTab((TimeSeriesCalculationDelegateContainer) c);
        } else if (c instanceof FormulaCalculationDelegateContainer) {
            res = new FormulaCalculationDPSectionTab((FormulaCalculationDelegateContainer) c);
        } else if (c instanceof SubTotalCalculationDelegateContainer) {
            res = new SubTotalCalculationDPSectionTab((SubTotalCalculationDelegateContainer) c);
        } else {
            throw new IllegalArgumentException("Unknown container type: " + c);
        }

        // Binding happens before the cell is returned, so callers always receive a cell whose
        // model is set.
        res.initDPSection(dp);

        return res;
    }

    private final T container;
    private DPSectionModel model;

    CalculationDelegateCell(T container) {
        super();
        this.container = container;
    }

    protected final T getContainer() {
        return container;
    }

    protected DPSectionModel getModel() {
        return model;
    }

    protected void initDPSection(DPSection dp) {
        this.model = dp.getDPSectionModel();
    }

    abstract void activate();

    abstract void deactivate();

    abstract void refresh();

    abstract void setEditable(boolean editable);

    abstract void requestFocus();

    abstract void addComponentIntoGeneralPanel(FormPanel panel, int row);

    abstract Component getComponent();
}
