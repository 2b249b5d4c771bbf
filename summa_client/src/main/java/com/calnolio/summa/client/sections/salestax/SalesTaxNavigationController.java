/*
 * Navigates the sales tax section to a stored point. It first writes the point's journal, meaning
 * its consolidatable path and time level, into the shared view config. It then loads the journal
 * tree, and only after a successful load does it let the superclass select the element. Points
 * made from a selection record the current journal from the same view config, so a point can
 * restore it later. Load failures go straight to the caller's observer.
 */
package com.calnolio.summa.client.sections.salestax;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.NavigationObserver;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.journal.JournalTreeViewModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SalesTaxNavigationPoint;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

final class SalesTaxNavigationController extends ObjectIDNavigationController {

  private final ClarkAppFrameViewConfig viewConfig;
  private final JournalTreeViewModel treeViewModel;

  SalesTaxNavigationController(SalesTaxSection section,
                               ClarkAppFrameViewConfig viewConfig,
                               JournalTreeViewModel treeViewModel) {
    super(section);
    this.viewConfig = viewConfig;
    this.treeViewModel = treeViewModel;
  }

  @Override
  public void navigateTo(InternalNavigationPoint navPoint, NavigationObserver observer) {
    // Only SalesTaxNavigationPoint instances are expected; any other type fails this cast.
    SalesTaxNavigationPoint slnp = (SalesTaxNavigationPoint) navPoint;

    // The view config must name the target journal before the tree loads; otherwise the load uses
    // whatever journal the view config held before.
    applyJournalPath(slnp);
    loadThenNavigate(slnp, observer);
  }

  @Override
  protected InternalNavigationPoint createInternalNavigationPoint(IdentifiableView selectedIdentifiable) {
    long consolidatableOID = viewConfig.getJournalConsolidatable().getObjectID();
    long timeLevelOID = viewConfig.getJournalTimeLevel().getObjectID();
    TreeDataNode[] consolidatablePath = viewConfig.getJournalConsolidatablePath();
    return new SalesTaxNavigationPoint(consolidatableOID, timeLevelOID, consolidatablePath, selectedIdentifiable);
  }

  /**
   * The path and time level are written separately, and the time level is looked up by its object
   * ID.
   */
  private void applyJournalPath(SalesTaxNavigationPoint slnp) {
    TreeDataNode[] path = resolveJournalPath(slnp);
    viewConfig.setJournalConsolidatablePath(path);
    viewConfig.setJournalTimeLevel(DimensionAccess.getInstance().getTimeLevel(slnp.getTimeLevelOID()));
  }

  private TreeDataNode[] resolveJournalPath(SalesTaxNavigationPoint slnp) {
    // Prefers the path stored in the point. When that is null, it uses the financial area
    // element's path to root, and yields null if that element can't be resolved; the null is then
    // written to the view config as is.
    TreeDataNode[] path = slnp.getJournalConsolidatablePath();
    if (path == null) {
      ConsolidatableElementTreeDataNode node = ConsolidatableElementClientUtil.getConsolidatableElement(slnp.getFinancialAreaOID());
      return (node == null) ? null : node.getPathToRoot();
    } else {
      return path;
    }
  }

  private void loadThenNavigate(final SalesTaxNavigationPoint navPoint,
                                final NavigationObserver callback) {
    treeViewModel.load(new JournalTreeViewModel.LoadingObserver(navPoint) {
      @Override
      public void succeeded() { // load succeeded --> select the element and navigate to tab
        // Calls the superclass navigateTo, not this override, so the journal is not reapplied and
        // no second load starts.
        SalesTaxNavigationController.super.navigateTo(navPoint, callback);
      }

      @Override
      public void navigationExceptionOccurred(NavigationException exception) {
        callback.navigationExceptionOccurred(exception);
      }
    });
  }
}
