/*
 * A titled, togglable form panel that lays out a list of row objects, one layout row each, and
 * hands lifecycle and usability decisions on to them. init must run first: it stores the model,
 * the context and the rows, makes itself each row's holder (which runs that row's init) and then
 * lets each row add its widgets at its list index. activate, deactivate and shouldSetUsable loop
 * over the rows in list order. Rows call back through the holder interface for the model, the
 * context, editability and lookup of sibling rows.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.base;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public final class GeneralPanel extends FormPanel implements Usable.Callback, AbstractGeneralPanelRow.GeneralPanelHolder {
    private DPSectionModel model;
    private DetailPanelContext detailPanelContext;
    private List<AbstractGeneralPanelRow> rows;
    private boolean editable;

    public GeneralPanel() {
        super((Data) UIText.DE("Allgemein"), true);
        this.setUsableCallback(this);
        this.enableToggling("ConsolidatableGeneralPanel");
    }

    public void init(DPSectionModel model, DetailPanelContext detailPanelContext, List<AbstractGeneralPanelRow> rows) {
        this.model = model;
        this.detailPanelContext = detailPanelContext;
        this.rows = rows;
        // Holders are set before addRows because rows create their widgets in init; FormatRow, for
        // example, builds its chooser there and adds it in addRow.
        for (AbstractGeneralPanelRow row : rows) {
            row.setHolder(this);
        }
        addRows(getFormLayout());
    }

    /**
     * Depends on init having run, since rows is null before that.
     */
    public void activate() {
        for (AbstractGeneralPanelRow row : rows) {
            row.activate();
        }
    }

    public void deactivate() {
        for (AbstractGeneralPanelRow row : rows) {
            row.deactivate();
        }
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean usable1) {
        for (AbstractGeneralPanelRow row : rows) {
            usable1 = row.shouldSetUsable(usable, usable1);
        }
        return usable1;
    }

    @Override
    public void setUsable(boolean usable) {
        // Recorded so that rows can read the panel's editability through isEditable.
        this.editable = usable;
        super.setUsable(usable);
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public DPSectionModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends AbstractGeneralPanelRow> T getConsolidationRow(Class<T> rowType) {
        // Returns the first row, in list order, whose class is rowType or a subclass of it, or
        // null if there is none.
        for (AbstractGeneralPanelRow row : rows) {
            Class<? extends AbstractGeneralPanelRow> rowClass = row.getClass();
            if (rowType.isAssignableFrom(rowClass)) {
                return (T) row;
            }
        }
        return null;
    }

    @Override
    public DetailPanelContext getDetailPanelContext() {
        return detailPanelContext;
    }

    private void addRows(FormLayout layout) {
        for (int r = 0; r < rows.size(); r++) {
            AbstractGeneralPanelRow row = rows.get(r);
            row.addRow(layout, r);
        }
        // Column 2 takes any spare width; FormatRow and IconRow put an inner panel there.
        layout.addColumnToFillIfSpaceAvailable(2);
    }
}
