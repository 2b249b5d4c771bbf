package com.calnolio.summa.shared.biintegration;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Dimension subset definition with a set of owner ids. oid -1 marks a placeholder.
 */
public class FinancialDimensionSubsetContainer implements Serializable {

  private NameData name;
  private long oid;
  private DimensionType dimensionType;
  private Set<Long> owners;
  private boolean editable;
  private String description;


  public FinancialDimensionSubsetContainer(@NotNull NameData name, long oid, DimensionType dimensionType, String description, boolean editable) {
    this.name = name;
    this.oid = oid;
    this.dimensionType = dimensionType;
    this.editable = editable;
    this.description = description;
    this.owners = new HashSet<>();
  }

  public FinancialDimensionSubsetContainer(@NotNull NameData name, long oid, long ownerID, DimensionType dimensionType, String description, boolean editable) {
    this(name, oid, dimensionType, description, editable);
    addOwner(ownerID);
  }

  public FinancialDimensionSubsetContainer() {
    // Placeholder: oid -1 makes it invalid, and the null dimensionType makes
    // createEmptySliceContainer throw NullPointerException.
    this((NameData) Name.NIL, -1, null, null, false);
  }

  public void addOwner(final long ownerID) {
    // Owners are a set, so adding the same id twice keeps one entry.
    owners.add(ownerID);
  }

  public void removeOwner(final long ownerID) {
    owners.remove(ownerID);
  }

  public Set<Long> getOwners() {
    // Read-only view that still reflects later addOwner and removeOwner calls.
    return Collections.unmodifiableSet(owners);
  }



  @NotNull
  public NameData getName() {
    return name;
  }

  public boolean isValid() {
    return (oid != -1);
  }

  public boolean isOwnedByCube() {
    // True as soon as at least one owner id is registered.
    return this.owners.size()!=0;
  }

  public long getOID() {
    return oid;
  }

  public DimensionType getDimensionType() {
    return dimensionType;
  }

  public String getDescription() { return description; }

  public boolean isEditable() {
    return editable;
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
  }

  /**
   * Owners are left unchanged because the tree node carries none.
   */
  public void updateBy(final FinancialDimensionSubsetTreeDataNode node) {
    this.name = node.getNameData();
    this.oid = node.getObjectID();
    this.dimensionType = node.getType();
    this.editable = node.isEditable();
    this.description = node.getDescription();
  }

  public void updateBy(final FinancialDimensionSubsetContainer container) {
    this.name = container.getName();
    this.oid = container.getOID();
    this.dimensionType = container.getDimensionType();
    this.editable = container.isEditable();
    this.description = container.getDescription();
    // Copies the owner set so the two containers do not share it.
    this.owners = new HashSet<>(container.getOwners());
  }

  @Override
  public String toString() {
    return DisplayDataFormatContextManager.toDisplayString(getName());
  }

  /**
   * Creates an empty {@code SliceElementContainer} that matches this
   * {@code FinancialDimensionSubsetContainer}'s dimension type ({@link DimensionType}).
   * The creation is based on a switch statement that handles all possible
   * {@code DimensionType}s. For someone adding a new {@code DimensionType}, this
   * method has to be adjusted as well.
   * @return An empty {@code SliceElementContainer} object of adequate type.
   */
  public SliceElementContainer createEmptySliceContainer() {
    final SliceElementContainer returnObj;

    // Simply add every dimensionType you create here to the corresponding case block.
    switch (this.dimensionType) {
      case ACCOUNT:
      case ADJUSTMENTLEVEL:
      case CONSOLIDATIONUNIT:
      case DISPLAYCURRENCY:
      case DATALEVEL:
      case TRANSACTIONTYPE:
      case YEARTODATE:
      case LEGALENTITYPARTNER:
        /*
         * An identifiable element type dimension's slice element container is of type
         * {@link IdentifiableSliceElementContainer}. This expects the element type for these
         * dimensions to only be valid elements of an identifiable dimension with data.
         */
        returnObj = new IdentifiableSliceElementContainer(this.dimensionType, null);
        break;

      case PERIOD:
        returnObj = new PeriodSliceElementContainer(null);
        break;

      /* A newly added DimensionType needs its own case block above. */
      default:
        // Reached only for a constant not listed in the cases above.
        throw new IllegalStateException("snh: unknown dimension type!");
    }

    return returnObj;
  }


}
