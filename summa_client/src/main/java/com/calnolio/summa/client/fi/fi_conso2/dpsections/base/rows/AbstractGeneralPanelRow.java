/*
 * Base class for one row of the general panel. A subclass creates its widgets in init, places them
 * in addRow and shows or hides them in setVisible. setHolder must come before any accessor,
 * because the model, the context, editability and sibling lookup all go through the holder.
 * setHolder also runs init, so subclass widgets exist only after it. By default activate shows the
 * row unless a visibility controller says otherwise, and shouldSetUsable returns the incoming
 * decision unchanged.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;

public abstract class AbstractGeneralPanelRow {
    private GeneralPanelHolder holder;
    /**
     * Optional; when null, activate always makes the row visible.
     */
    private VisibilityRowController visibilityRowController;

    protected abstract void init();

    protected abstract void setVisible(boolean visible);

    public abstract void addRow(FormLayout layout, int rowIndex);

    public void activate() {
        // to be overridden by implementing subclasses
        setVisible(visibilityRowController == null || visibilityRowController.isRowVisible());
    }

    public void deactivate() {
        // to be overridden by implementing subclasses
    }

    public boolean shouldSetUsable(Usable usable, boolean usable1) {
        // to be overridden by implementing subclasses
        return usable1;
    }

    /**
     * Returns this so the call can be chained right after construction.
     */
    public final AbstractGeneralPanelRow setVisibilityRowController(VisibilityRowController visibilityRowController) {
        this.visibilityRowController = visibilityRowController;
        return this;
    }

    public final void setHolder(GeneralPanelHolder holder) {
        this.holder = holder;
        // init runs only after the holder is set, so subclasses can call getModel and
        // getDetailPanelContext inside init.
        init();
    }

    public final PanelModel getModel() {
        return holder.getModel();
    }

    public final boolean isEditable() {
        return holder.isEditable();
    }

    public final DetailPanelContext getDetailPanelContext() {
        return holder.getDetailPanelContext();
    }

    public final <T extends AbstractGeneralPanelRow> T getConsolidationRow(Class<T> rowType) {
        return holder.getConsolidationRow(rowType);
    }

    /**
     * Builds a navigation point from the view's name data and object ID for the given section
     * type, and passes it to the detail panel context.
     */
    protected final void navigateTo(IdentifiableView identifiableView, String sectionTypeKey) {
        ObjectIDNavigationPoint newPoint = new ObjectIDNavigationPoint(sectionTypeKey, identifiableView.getNameData(),
                identifiableView.getObjectID());
        getDetailPanelContext().navigateTo(newPoint);
    }

    /**
     * Implemented by GeneralPanel, which passes itself to each row.
     */
    public interface GeneralPanelHolder {
        boolean isEditable();

        PanelModel getModel();

        <T extends AbstractGeneralPanelRow> T getConsolidationRow(Class<T> rowType);

        DetailPanelContext getDetailPanelContext();
    }
}
