/*
 * Shows one program element as a stand-alone section whose whole area is a single detail panel.
 * The constructor takes key, name, symbol and the program element view from the section class,
 * builds a UI context and a navigation controller, then gives the panel the detail panel section
 * classes chosen for that view. The inner context class gives the detail panel what it needs: a
 * list holding one script section, the view as the current node, and calls routed back to the
 * detail panel or to the UI context. The selected flag is read by the navigation controller, and
 * the veto listener is registered only while the section is selected.
 */
package com.calnolio.summa.client.sections.module;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.DefaultDetailPanelController;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.navigation.NavigationController;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPCommitListener;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.applicationframe.toolbar.DimensionGrid;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.ui.DefaultUIContext;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.menu.LNMenuController;
import com.calnolio.sarah.client.tree.TreeSectionDetailPanelController;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.AppSectionClass;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.ScriptProgramElementDPSection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;

public class ProgramElementSection extends Section {

    private final String key;
    private final NameData sectionName;
    private final Symbol symbol;
    private final UIContext uiContext;
    private final NavigationController navigationController;
    private final SectionGeneratorConfig sectionGeneratorConfig;
    private boolean selected;
    /**
     * Registered with the section manager's vetoable change facade only between selected and
     * deselected; during that time each vetoable change tells the detail panel that the current
     * node is about to change. It reads detailPanel only when called, so it works even though that
     * field is assigned in the constructor body, after this initializer has run.
     */
    private final VetoableChangeListener vetoListener = new VetoableChangeListener() {

        @Override
        public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
            detailPanel.explorerNodeWillChange();
        }
    };

    /**
     * Assigned in the constructor; selected, deselected and destroy skip their work when it is
     * null.
     */
    private DetailPanel detailPanel;
    /**
     * The program element view shown by this section; the constructor uses it to pick the detail
     * panel section classes, and the context returns it as the current explorer node.
     */
    private IdentifiableView identifiableView;

    public ProgramElementSection(SectionGeneratorConfig sectionGeneratorConfig, AppSectionClass sectionClass)
            throws ServerAccessException, LicenseException {
        key = sectionClass.getKey();
        identifiableView = sectionClass.getProgramElementIdentifiableView();
        sectionName = sectionClass.getName();
        symbol = sectionClass.getSymbol();
        // Built from the generator config's window and container; the inner context routes its
        // window, container and navigation calls through it.
        uiContext = new DefaultUIContext(sectionGeneratorConfig.getXWindow(), sectionGeneratorConfig.getUiContainer());
        navigationController = new ProgramElementSectionNavigationController(this);
        this.sectionGeneratorConfig = sectionGeneratorConfig;
        // The context is created before detailPanel is assigned, but its methods read the field
        // only when called, so nothing touches it during construction. The close button is hidden
        // right after, so the panel shows no way to close itself inside this section.
        detailPanel = new DetailPanel(getUIContext().getXWindow(), new ProgramElementDetailContext(), true);
        detailPanel.setCloseButtonVisible(false);

        // The detail panel fills cell (0,0), and column 0 and row 0 take any spare space, so the
        // panel grows with the section.
        FormLayout layout = FormLayout.create(this, FormGap.DEFAULT_GAP, true);
        layout.add(0, 0, detailPanel, FormAlignment.BOTH_FILL);
        layout.addColumnToFillIfSpaceAvailable(0);
        layout.addRowToFillIfSpaceAvailable(0);

        // CHECKSTYLE:OFF
        List currentDPSectionClassList = new TreeSectionDetailPanelController(-1L).getCurrentDPSectionClassList(identifiableView);
        // The section classes come from a tree controller built with -1L for the program element
        // view; the raw list is copied into a Class array for the default controller.
        // explorerNodeChanged is called only once that controller is in place.
        detailPanel.setDetailPanelController(new DefaultDetailPanelController((Class[]) currentDPSectionClassList.toArray(new Class[currentDPSectionClassList.size()])));
        detailPanel.explorerNodeChanged();
        // CHECKSTYLE:ON
    }

    public boolean isRemovable() {
        return true;
    }

    public LNMenuController getEditMenuController() {
        return null;
    }

    @Override
    public NavigationController getNavigationController() {
        return navigationController;
    }

    public LNPanel getPanel() {
        return this;
    }

    public DimensionGrid getDimensionGrid() {
        return null;
    }

    @Override
    public UIContext getUIContext() {
        return uiContext;
    }

    public HelpID getHelpID() {
        return null;
    }

    @Override
    @NotNull
    public NameData getSectionName() {
        return sectionName;
    }

    /**
     * The frame title reuses the section name, so the two always match.
     */
    @NotNull
    public Data getApplicationFrameTitle() {
        return getSectionName();
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    @NotNull
    public Symbol getSymbol() {
        return symbol;
    }

    public String getMnemonic() {
        return null;
    }

    /**
     * Does nothing; detail panel refreshes go through the inner context's refreshDetailPanel.
     */
    public void refresh() {

    }

    /**
     * The order is fixed: the panel is told first, then the veto listener is registered, and only
     * then is the flag set that makes getCurrentNavigationPoint return a point. If the detail
     * panel is null nothing happens and the section is not marked selected. An
     * UnsupportedOperationException goes through unwrap and is rethrown.
     */
    public void selected() {
        try {
            if (this.detailPanel != null) {
                this.detailPanel.sectionSelected();
                sectionGeneratorConfig.getUiContainer().getSectionManager().getVetoableChangeFacade().addVetoableChangeListener(vetoListener);
                this.selected = true;
            }
        } catch (UnsupportedOperationException ex) {
            throw unwrap(ex);
        }
    }

    /**
     * Returns its argument unchanged; the callers throw the result.
     */
    private static UnsupportedOperationException unwrap(UnsupportedOperationException ex) {
        return ex;
    }

    /**
     * Mirrors selected: tells the panel, removes the veto listener added there and clears the
     * flag, so the navigation controller then reports no current point.
     */
    public void deselected() {
        try {
            if (this.detailPanel != null) {
                this.detailPanel.sectionDeselected();
                sectionGeneratorConfig.getUiContainer().getSectionManager().getVetoableChangeFacade().removeVetoableChangeListener(vetoListener);
                this.selected = false;
            }
        } catch (UnsupportedOperationException ex) {
            throw unwrap(ex);
        }
    }

    /**
     * Destroys the detail panel only when it is present; removing the veto listener is left to
     * deselected.
     */
    public void destroy() {
        try {
            if (this.detailPanel != null) {
                this.detailPanel.destroy();
            }
        } catch (UnsupportedOperationException ex) {
            throw unwrap(ex);
        }
    }

    public void storePropertiesInViewConfiguration() {

    }

    public void loadPropertiesFromViewConfiguration() {

    }

    /**
     * Returns false, while getPrintableComponent and getHeader throw
     * UnsupportedOperationException, so callers must check this first.
     */
    public boolean isPrintable() {
        return false;
    }

    public PrintableComponent getPrintableComponent() {
        throw new UnsupportedOperationException("not printable");
    }

    public HeaderFooter getHeader() {
        throw new UnsupportedOperationException("not printable");
    }

    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Context handed to the detail panel. It offers one fixed section list and sends commits,
     * commit listeners and refreshes to the outer detail panel, and window, container and
     * navigation calls to the outer UI context.
     */
    private class ProgramElementDetailContext implements DetailPanelContext {

        private final List<DPSection> currentDPSections;

        private ProgramElementDetailContext() {
            // Sized for the single script program element section; getCurrentDPSections returns
            // this same list.
            currentDPSections = new ArrayList<>(1);
            currentDPSections.add(new ScriptProgramElementDPSection());
        }

        @Override
        public void refreshDetailPanel() {
            detailPanel.refreshDetailPanel();
        }

        @Override
        public List getCurrentDPSections() {
            return currentDPSections;
        }

        @Override
        public void setCurrentDPSection(DPSection dpSection) {
            // not used in this context
        }

        @Override
        public void commitChanges() {
            detailPanel.getPanelStateController().commitChanges();
        }

        @Override
        public Object getCurrentExplorerNode() {
            // The current node is always the program element view taken from the section class.
            return identifiableView;
        }

        @Override
        public AppFrameViewConfig getAppFrameViewConfig() {
            return getUIContext().getAppFrameViewConfig();
        }

        @Override
        public DetailPanel getDetailPanel() {
            return detailPanel;
        }

        @Override
        public void addDPCommitListener(DPCommitListener listener) {
            detailPanel.getPanelStateController().addDPCommitListener(listener);
        }

        @Override
        public void removeDPCommitListener(DPCommitListener listener) {
            detailPanel.getPanelStateController().removeDPCommitListener(listener);
        }

        @Override
        public UIContainer getUiContainer() {
            return uiContext.getUiContainer();
        }

        @Override
        public void navigateTo(NavigationPoint navigationPoint) {
            uiContext.navigateTo(navigationPoint);
        }

        @Override
        public XWindow getXWindow() {
            return uiContext.getXWindow();
        }
    }
}
