/*
 * Serializable pairing of an identifiable element with how much of its hierarchy to include. The
 * element is fixed when the object is built, but the hierarchy type can be replaced later.
 */
package com.calnolio.summa.shared.biintegration;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.io.Serializable;

public class ElementConfigurationContainer implements Serializable {

  private final IdentifiableView identifiableView;
  private ElementHierarchyType hierarchyType;


  public ElementConfigurationContainer(IdentifiableView identifiableView, ElementHierarchyType hierarchyType) {
    this.identifiableView = identifiableView;
    this.hierarchyType = hierarchyType;
  }

  public String getName() {
      // The name is the view's toString, or null when no view was given.
      return identifiableView != null ? identifiableView.toString() : null;
  }

  public ElementHierarchyType getHierarchyType() {
    return hierarchyType;
  }

  public IdentifiableView getIdentifiableView() {
    return identifiableView;
  }

  public void setHierarchyType(ElementHierarchyType hierarchyType) {
    this.hierarchyType = hierarchyType;
  }

}
