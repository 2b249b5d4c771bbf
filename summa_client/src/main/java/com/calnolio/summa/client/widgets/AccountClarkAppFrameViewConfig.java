/*
 * Tracks a single consolidatable element and forwards account show type and rate inversion to a
 * wrapped frame configuration. Calling activate subscribes to the frame's "accountShowType"
 * changes, and deactivate removes that subscription. While subscribed, propertyChange re-fires
 * each change under this object's name. setConsolidatable turns its input into a
 * ConsolidatableElementTreeDataNode and fires "journalConsolidatable" only when the stored element
 * actually changes.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.ViewConfig;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.EmptyClarkAppFrameViewConfig;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_util.Util;

public class AccountClarkAppFrameViewConfig extends EmptyClarkAppFrameViewConfig implements PropertyChangeListener {

  /**
   * May be null; activate, deactivate and both account show type methods check for that before
   * using it.
   */
  private ClarkAppFrameViewConfig frameViewConfig;
  /**
   * Stays null until setConsolidatable resolves an element; while it is null, getAccountShowType
   * reports 4.
   */
  private ConsolidatableElementTreeDataNode consolidatable = null;

  public AccountClarkAppFrameViewConfig(ClarkAppFrameViewConfig frameViewConfig) {
    this.frameViewConfig = frameViewConfig;
  }

  public void activate() {
    if (frameViewConfig != null) {
      frameViewConfig.getPropertyChangeFacade().addPropertyChangeListener("accountShowType", this);
    }
  }

  public void deactivate() {
    if (frameViewConfig != null) {
      frameViewConfig.getPropertyChangeFacade().removePropertyChangeListener("accountShowType", this);
    }
  }

  public void setConsolidatable(IdentifiableView consolidatable) {
    final ConsolidatableElementTreeDataNode consolidatableTree;
    // An organisation element is looked up through its financial area OID to find its
    // consolidatable element; any other type, including null, clears the selection.
    if (consolidatable instanceof OrganisationElementTreeDataNode) {
      consolidatableTree = ConsolidatableElementClientUtil.getConsolidatableElement(DimensionAccess.getInstance()
          .getFilteredOrganisationElementDataModel().findFinancialAreaOID(consolidatable.getObjectID()));
    } else if (consolidatable instanceof ConsolidatableElementTreeDataNode) {
      consolidatableTree = (ConsolidatableElementTreeDataNode) consolidatable;
    } else {
      consolidatableTree = null;
    }
    // Compared with Util.equals, so setting the same element again fires nothing.
    if (!Util.equals(this.consolidatable, consolidatableTree)) {
      ConsolidatableElementTreeDataNode oldConsolidatableTree = this.consolidatable;
      this.consolidatable = consolidatableTree;
      // Listeners receive both the previous and the new element, either of which may be null.
      firePropertyChange(new PropertyChangeEvent(this, "journalConsolidatable", oldConsolidatableTree, consolidatableTree));
    }
  }

  @Override
  public int getViewType() {
    return 3;
  }

  @Override
  public void setAccountShowType(byte type) {
    if (frameViewConfig != null) {
      frameViewConfig.setAccountShowType(type);
    }
  }

  @Override
  public byte getAccountShowType() {
    // With no frame or no consolidatable element, the frame's own setting is ignored.
    if ((frameViewConfig == null) || (this.consolidatable == null)) {
      return 4;
    }
    byte type = frameViewConfig.getAccountShowType();
    // maps the frame's account show type to this view's show type
    switch (type) {
      case 1:
        return 4;
      case 2:
        return 5;
    }
    // Only frame values 1 and 2 are mapped, to 4 and 5; any other value, such as 3, throws and
    // names that value.
    throw new IllegalStateException("wrong accountType in ClarkAppFrameViewConfig: " + type);
  }

  @Override
  public byte getRetainedEarningsPositionViewType() {
    return 3;
  }

  @Override
  public void setRetainedEarningsPositionViewType(byte type) {
    // intentionally empty
  }

  @Override
  public TreeDataNode getFirstEnabledConsolidatable() {
    // All three consolidatable getters return the same element, so the first-enabled slot and both
    // comparison slots always agree.
    return consolidatable;
  }

  @Override
  public TreeDataNode getConsolidatable1() {
    return consolidatable;
  }

  @Override
  public TreeDataNode getConsolidatable2() {
    return consolidatable;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Keeps the original property name and values but replaces the source with this object, so
    // listeners on this config see the frame's changes.
    firePropertyChange(new PropertyChangeEvent(this, evt.getPropertyName(), evt.getOldValue(), evt.getNewValue()));
  }

  @Override
  public ViewConfig createCopy() {
    // Returns the same instance, so the "copy" shares state and listeners with the original.
    return this;
  }

  @Override
  public boolean isInvertRates() {
    // Reads the frame directly without the null check the other delegating methods make.
    return frameViewConfig.isInvertRates();
  }

  @Override
  public void setInvertRates(boolean invertRates) {
    frameViewConfig.setInvertRates(invertRates);
  }

  @Override
  public IdentifiableView getFinancialViewConfig() {
    return null;
  }
}
