/*
 * Detail-panel section for a dashboard node that shows one of three panels: the running dashboard,
 * a design form with the general script panel and description tabs, or a license error. All three
 * share one grid cell, and setPanelState decides which one is visible. activate registers
 * listeners for "checkSum" and "navigationURL", clears the view and asks ResourceManager to load
 * the dashboard asynchronously. The load callback applies the result only if the explorer still
 * shows the requested node, and applyDashboard picks design mode from the loaded root. deactivate
 * removes the listeners and releases the dashboard and its preview binding.
 */
package com.calnolio.summa.client.sections.dashboard;

import com.calnolio.common.dom.dashboard.elements.AbstractUIRootNode;
import com.calnolio.common.dom.dashboard.elements.Dashboard;
import com.calnolio.common.dom.dashboard.widgets.DashboardUtil;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNToggleButton;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.summa.client.sections.script.panels.ScriptGeneralPanel;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DashboardNodeDPSection
    extends NonScrollingDPSection {

  /**
   * Running view of the dashboard; it is hidden in design mode and whenever the node is
   * unlicensed.
   */
  private final DashboardSectionPanel nodeStatePanel = new DashboardSectionPanel();

  private final InnerFormPanel detailForm = new InnerFormPanel();

  private final InnerFormPanel errorPanel = new InnerFormPanel();

  /**
   * The same handler is passed to the general panel and rebound to the current node in
   * applyDashboard, so the preview always follows the node being shown.
   */
  private final DashboardPreviewDatabaseHandler previewHandler = new DashboardPreviewDatabaseHandler();

  private final ScriptGeneralPanel generalPanel = new DashboardScriptGeneralPanel(previewHandler);

  /**
   * One description tab built on the "mediaDocument" and "name" fields, with no further tabs.
   */
  private final DPSectionTabManager descriptionTabs = new DPSectionTabManager(
      new DescriptionDPSectionTab("mediaDocument", "name"), new DPSectionTab[0]);

  private final DesignModeToggleButton designModeButton = new DesignModeToggleButton();

  /**
   * Reset to true at the start of every load and set to false by the licensing-failure callback;
   * while false, setPanelState shows only errorPanel.
   */
  private boolean licensed = true;

  /**
   * Constructs an instance of <code>DashboardNodeDPSection</code>.
   */
  public DashboardNodeDPSection() {
    super();
    initLayout();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class getDPSectionModelClass() {
    return DashboardNodeDPSectionModel.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Data getTitle() {
    return (Data) UIText.DE("Anwendung");
  }

  @NotNull
  public Symbol getSymbol() {
    return Symbol.DOCUMENT_16;
  }

  @Override
  public void setUsableComponents(boolean usable) {
    super.setUsableComponents(usable);
    generalPanel.setUsable(usable);
    descriptionTabs.setUsable(usable);
  }

  @Override
  public void initDPSection() {
    super.initDPSection();
    // The state panel is bound to this section before the general panel receives the model and the
    // description tabs are initialised.
    nodeStatePanel.bindSection(this);
    generalPanel.initGeneralPanel(model);
    descriptionTabs.initDPSection(this);
  }

  @Override
  public void activate() {
    // The checksum listener is added before loading starts, so a checksum change that arrives
    // while the asynchronous load is running still reaches modelChangeListener.
    getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener(
        "checkSum", modelChangeListener);

    // loadDashboard returns false, so the title components stay hidden until the load callback
    // decides design mode.
    final boolean l = loadDashboard();
    // Deferred to the Swing event thread after the current event, so the title bar has been set up
    // by the time visibility is changed.
    SwingUtilities.invokeLater(() -> setTitleComponentsVisible(l));
    super.activate();
    descriptionTabs.activate();
    getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener("navigationURL",
        modelChangeListener);
  }

  @Override
  public void deactivate() {
    // Undoes activate: the tabs are deactivated, then the preview binding and the loaded dashboard
    // are released, so nothing of the node stays live while the section is hidden.
    super.deactivate();
    descriptionTabs.deactivate();
    previewHandler.unbind();
    nodeStatePanel.unloadDashboard();
    getDPSectionModel().getPropertyChangeFacade().removePropertyChangeListener(
        "checkSum", modelChangeListener);
    getDPSectionModel().getPropertyChangeFacade().removePropertyChangeListener("navigationURL",
        modelChangeListener);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DetailPanelTitleComponent[] getTitleComponents() {
    return new DetailPanelTitleComponent[] { designModeButton };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DashboardNodeDPSectionModel getDPSectionModel() {
    return (DashboardNodeDPSectionModel) super.getDPSectionModel();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean refreshPerDPSectionModelOnly() {
    // The section refreshes only through its own model.
    return true;
  }

  private void initLayout() {
    descriptionTabs.initUI();

    VerticalFormFlowLayout fl = VerticalFormFlowLayout.createForDetailPanel(detailForm);
    fl.addRow(generalPanel);
    fl.addRow(descriptionTabs.getUIComponent());

    // The error panel holds just the license error message, stretched across its width.
    FormLayout.createEmbeddedDefault(errorPanel)
        .add(0, 0, new LNLabel((Data) LicenseException.ERROR_MESSAGE), FormAlignment.HORIZONTAL_FILL);

    FormLayout layout = FormLayout.createEmbeddedDefault(this);
    // All three panels occupy cell (0,0) and fill it in both directions, so only their visibility
    // decides which one is seen.
    layout.add(0, 0, nodeStatePanel, FormAlignment.BOTH_FILL);
    layout.add(0, 0, detailForm, FormAlignment.BOTH_FILL);
    layout.add(0, 0, errorPanel, FormAlignment.BOTH_FILL);
    layout.addColumnToFillIfSpaceAvailable(0);
    layout.addRowToFillIfSpaceAvailable(0);

    // Toggling the title-bar button switches between design mode and the running dashboard.
    designModeButton.addItemListener(e -> setPanelState(e.getStateChange() == ItemEvent.SELECTED));
  }

  /**
   * Exactly one panel ends up visible. For example, designMode=true with licensed=true shows
   * detailForm, designMode=false with licensed=true shows nodeStatePanel, and any call with
   * licensed=false deselects the button and shows only errorPanel.
   */
  private void setPanelState(final boolean designMode) {
    designModeButton.setSelected(designMode && licensed);
    nodeStatePanel.setVisible(!designMode && licensed);
    detailForm.setVisible(designMode && licensed);
    errorPanel.setVisible(!licensed);
    setTitleComponentsVisible(designMode);
    // Stores design mode in the model, where isOKEnterEditMode exposes it.
    getDPSectionModel().setOKEnterEditMode(designMode);
  }

  private void setTitleComponentsVisible(boolean visible) {
    // Applies to every title component of the detail panel's state controller, not only
    // designModeButton.
    DetailPanelTitleComponent[] titleComponents =
        getDPSectionModel().getContext().getDetailPanel().getPanelStateController().getTitleComponents();
    for (DetailPanelTitleComponent c : titleComponents) {
      c.getJComponent().setVisible(visible);
    }
  }

  private boolean loadDashboard() {
    // Cleared at each load so that an earlier licensing failure does not keep the error panel up.
    licensed = true;
    String checkSum = (String) getDPSectionModel().get("checkSum");

    ResourceManager.getInstance();
    final IdentifiableView scriptNode = getCurrentNode();

    // Empties the view and rebinds the preview before the load starts; with a null root,
    // applyDashboard leaves design mode off.
    applyDashboard(null, null);

    // The node and its current checksum are handed to ResourceManager, and the result arrives
    // later in dashboardLoadCallback.
    ResourceManager.getInstance().getOrLoadResourceAsynchronous(context, scriptNode, checkSum,
        ResourceManager.DASHBOARD_RESOURCE_CREATOR, dashboardLoadCallback);
    return false;
  }

  private IdentifiableView getCurrentNode() {
    return DefaultDPSectionModel.getCurrentExplorerNode((IdentifiableView) context.getCurrentExplorerNode());
  }

  private final ResourceManager.ResourceLoaderCallback<Dashboard> dashboardLoadCallback =
      new ResourceManager.ResourceLoaderCallback<Dashboard>() {

        @Override
        public void resourceLoaded(final IdentifiableView displayNode, final Dashboard sc) {
          // Drops results for a node the user has navigated away from since this load started.
          if (Util.equals(getCurrentNode(), displayNode)) {
            // The pending navigation URL is taken and cleared here, so it is applied to this one
            // loaded dashboard only.
            boolean l = applyDashboard(sc, getDPSectionModel().takePendingNavigationURL());
            // The title components become visible only when applyDashboard chose design mode.
            SwingUtilities.invokeLater(() -> setTitleComponentsVisible(l));
          }
        }

        @Override
        public void resourceLoadingFailed(final IdentifiableView node, final ExecutionException ex) {
          // Shows the load failure with its exception in an error dialog.
          LNExceptionDialogCreator.newDialog(context).withTitle(UIText.DE("Dashboard laden"))
              .withMessage(UIText.DE("Das Dashboard konnte nicht geladen werden!")).withThrowable(ex).show();
        }

        @Override
        public void licensingFailed(IdentifiableView displayNode) {
          // The flag takes effect at the next setPanelState call, for example when the design-mode
          // button is toggled.
          licensed = false;
          LNOptionPane.showErrorMessage(context.getXWindow(), (Data) UIText.DE("Dashboard laden"),
              (Data) LicenseException.ERROR_MESSAGE);
        }
      };

  private final PropertyChangeListener modelChangeListener = e -> {
    if (e.getPropertyName().equals("checkSum")) {
      // Reloads only when lastUpdateUserOID equals the current user's object ID, so a change saved
      // by another user does not replace the open dashboard.
      if (Util.equals(getAccessBridge().getUser().getObjectID(),
          getDPSectionModel().get("lastUpdateUserOID"))) {// $NON-NLS$
        // reloaded if update user is current user
        loadDashboard();
      }
    } else if (e.getPropertyName().equals("navigationURL")) {
      // A new navigation URL is applied to the running view from the model values without
      // reloading the dashboard.
      nodeStatePanel.applyModelValues(getDPSectionModel());
    }
  };

  /**
   * Loads newRoot into the view, rebinds the preview and sets the panel state, then returns
   * whether design mode was chosen.
   */
  private boolean applyDashboard(final @Nullable AbstractUIRootNode newRoot, final @Nullable InternalURL navigationURL) {
    nodeStatePanel.loadDashboard(newRoot, getDPSectionModel(), navigationURL);
    previewHandler.bind(getCurrentNode(), context);
    // Design mode is chosen only for a loaded root without a dashboard panel. A null root, as used
    // when clearing, gives false, and a root whose getFirstDashboardPanel returns a panel also
    // gives false, so the running view is shown.
    boolean b = newRoot != null && DashboardUtil.getFirstDashboardPanel(newRoot) == null;
    setPanelState(b);
    return b;
  }

  private static SarahAccessBridge getAccessBridge() {
    // The bridge is fetched inside AccessController.doPrivileged, so the lookup runs with this
    // class's own permissions.
    return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
  }

  /**
   * Small 16x16 toggle shown in the detail panel title bar that switches design mode.
   */
  private static class DesignModeToggleButton extends LNToggleButton implements DetailPanelTitleComponent {

    private DesignModeToggleButton() {
      super();
      setSmallButton(true);
      setIcon(Symbol.DESIGNMODE_16);
      setToolTipText((Data) UIText.DE("Designmodus aktivieren"));
      setOriginalSize(new Dimension(16, 16));
    }

    @Override
    public String getSortKey() {
      // A fixed key that places this button among the other title components.
      return "DesignModeDetailPanelTitleComponentSortKey";
    }

    @Override
    public JComponent getJComponent() {
      return this;
    }

    @Override
    public void activate() {
    }

    @Override
    public void deactivate() {
    }

    @Override
    public void usabilityChanged(boolean usable) {
      setUsable(!usable);
    }

    @Override
    public void refresh() {
    }

  }

}
