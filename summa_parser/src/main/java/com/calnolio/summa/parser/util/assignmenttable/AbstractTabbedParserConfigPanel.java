/*
 * Base for parser configuration panels that show their content in a tabbed pane filling the whole
 * panel. Subclasses add and remove tabs through protected helpers that all go through one tab
 * model. Adding a tab re-applies the stored usable flag, so new tabs take on the panel's current
 * state. requestFocus walks up from a component to find the tab that contains it, switches to that
 * tab and then focuses the component. activate, deactivate and initModel do nothing here.
 */
package com.calnolio.summa.parser.util.assignmenttable;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.sections.importconfiguration.ParserConfigPanel;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * abstract base class for configuration panels with multiple tabs
 */
public abstract class AbstractTabbedParserConfigPanel
    extends InnerFormPanel
    implements ParserConfigPanel
{
    private DetailPanelContext detailContext;
    private DefaultLNTabbedPaneModel tabModel = new DefaultLNTabbedPaneModel();
    private LNTabbedPane tabbedPane =
        LNTabbedPane.createEmbedded(tabModel);
    /**
     * Starts false; setUsable writes it and addTab reads it back through isUsable.
     */
    private boolean usable = false;

    protected AbstractTabbedParserConfigPanel(DetailPanelContext detailContext){
        this.detailContext = detailContext;

        VerticalFormFlowLayout vfl = VerticalFormFlowLayout.createEmbeddedDefault(this);
        // The weight of 1.0 together with BOTH_FILL makes the tabbed pane take all the space in
        // both directions.
        vfl.addFillableRow(tabbedPane, 1.0, VerticalFormFlowLayout.BOTH_FILL);
        
        tabbedPane.setTabPlacement(SwingConstants.TOP);
    }

    public DetailPanelContext getUIContext() {
        return detailContext;
    }

    public void requestFocus(final JComponent component) {
        // If the component is in no tab, findTabComponent throws before the component gets focus.
        tabbedPane.setCurrentTab(findTabComponent(component));
        component.requestFocus();
    }

    public void setUsable(boolean usable) {
        // The state is applied to the components first and then stored, so later addTab calls
        // apply the same state.
        LNSwingUtilities.updateUsability(this, null, usable);
        this.usable = usable;
    }

    public boolean isUsable() {
        return usable;
    }

    public final Component getComponent() {
        return this;
    }

    public void activate() {
    }

    public void deactivate() {
    }

    public void initModel(DPSectionModel sectionModel) {
    }

    protected final void addTab(FormPanel panel, @NotNull Data name) {
        tabModel.addTab(panel, name);
        // This is repeated on each addition so that a tab added after setUsable matches the rest
        // of the panel; removing a tab does not need it.
        LNSwingUtilities.updateUsability(this, null, isUsable());
    }

    protected final void addTab(JComponent component, @NotNull Data name) {
        tabModel.addTab(component, name);
        LNSwingUtilities.updateUsability(this, null, isUsable());
    }

    protected final void removeTab(JComponent component) {
        tabModel.removeTab(component);
    }

    protected final void removeAllTabs() {
        tabModel.removeAllTabs();
    }

    protected final int getCurrentTabIndex() {
        return tabModel.getCurrentTabIndex();
    }

    protected final int getTabCount() {
        return tabModel.getTabCount();
    }

    protected final void setCurrentTab(int tabIndex) {
        // The model selects by tab object, so the index is first turned into a tab with getTabAt.
        tabModel.setCurrentTab(tabModel.getTabAt(tabIndex));
    }

    protected final int indexOfTab(JComponent component) {
        return tabModel.indexOf(component);
    }

    private Container findTabComponent(Container component) {
        // Checks the component itself, then each parent in turn, and returns the first one that is
        // itself a tab; for a field inside a panel added as a tab, that panel is returned.
        for (; component != null; component = component.getParent()) {
            if (tabModel.indexOf(component) != -1) return component;
        }
        throw new IllegalArgumentException("tab not found");
    }

}
