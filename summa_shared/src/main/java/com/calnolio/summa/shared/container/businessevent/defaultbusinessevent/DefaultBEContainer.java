/*
 * Carries the editable state of a default business event: valuation level, cancel option,
 * transaction currency, type, an additional name and a list of block containers, with name, time
 * level and financial area passed to the base class. The base class drives a panel round trip:
 * fillPanelDataMap puts the current values into a map under fixed string keys, and doUpdateBy
 * reads the same keys back after editing. The type decides the type name, the owner label and
 * whether the event may be edited, while validate always returns true.
 */
package com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DefaultBEContainer extends BusinessEventDataContainer {
  private DefaultBEType beType;
  private String additionalName;

  /**
   * This list instance is never replaced; doUpdateBy refills it in place, so a list obtained from
   * getBlockContainers reflects later updates.
   */
  private List<BlockContainer> blockContainers = new ArrayList<>();
  private IdentifiableView valuationLevel;
  private CancelBookingOption cancelBookingOption;
  private ObjectIDNavigationPoint navigationPoint;
  private TransactionCurrencyTreeDataNode transactionCurrency;
  /**
   * Stays -1 until setOwnerOID is called.
   */
  private long ownerOID = -1L;
  private TreeDataNode parent;

  public DefaultBEContainer(
      Name name,
      FinancialAreaTreeDataNode financialAreaNode,
      TimeLevelTreeDataNode timeLevelNode,
      IdentifiableView valuationLevel,
      CancelBookingOption cancelBookingOption,
      DefaultBEType beType,
      TransactionCurrencyTreeDataNode transactionCurrency) {
    // Time level, financial area and name are stored by the base class through setBasicData, not
    // in fields of this class.
    setBasicData(timeLevelNode, financialAreaNode, name);
    this.valuationLevel = valuationLevel;
    this.cancelBookingOption = cancelBookingOption;
    this.beType = beType;
    this.transactionCurrency = transactionCurrency;
  }

  public TreeDataNode getParent() {
    return parent;
  }

  public void setParent(TreeDataNode parent) {
    this.parent = parent;
  }

  public void setOwnerOID(long ownerOID) {
    this.ownerOID = ownerOID;
  }

  public long getOwnerOID() {
    return ownerOID;
  }

  public TransactionCurrencyTreeDataNode getTransactionCurrency() {
    return transactionCurrency;
  }

  public void setTransactionCurrency(TransactionCurrencyTreeDataNode transactionCurrency) {
    this.transactionCurrency = transactionCurrency;
  }

  public void setNavigationPoint(ObjectIDNavigationPoint navigationPoint) {
    this.navigationPoint = navigationPoint;
  }

  public ObjectIDNavigationPoint getNavigationPoint() {
    return navigationPoint;
  }

  public String getAdditionalName() {
    return additionalName;
  }

  public void setAdditionalName(String additionalName) {
    this.additionalName = additionalName;
  }

  public DefaultBEType getDefaultBEType() {
    return beType;
  }

  public void setDefaultBEType(DefaultBEType beType) {
    this.beType = beType;
  }

  public UIText getTypeName() {
    // A null type makes this switch throw NullPointerException, and a constant added later without
    // a case here ends in IllegalArgumentException. For EXCEL_PLANNNING the additional name fills
    // the %1 placeholder: an additional name "Q1" gives "Buchung - Q1".
    switch (beType) {
      case MANUAL:
        return UIText.DE("Buchung");
      case SUSA_IMPORT:
        return UIText.DE("Datenimport");
      case EXCEL_PLANNNING:
        return (UIText)
            UIText.textDE("Buchung - %1").param("%1", Text.valueOf(getAdditionalName())).build();
      case SLAVE:
        return UIText.DE("Buchung - App");
      default:
        throw new IllegalArgumentException("snh - unknown defaultBEType " + beType);
    }
  }

  @Override
  @NotNull
  public BusinessEventType getBusinessEventType() {
    return BusinessEventType.DEFAULT_BE;
  }

  public @NotNull UIText getOwnerLabel() {
    // Without a navigation point the label is empty whatever the type; with one, only SUSA_IMPORT
    // and SLAVE get a label.
    if (getNavigationPoint() == null) {
      return UIText.NIL;
    }
    switch (beType) {
      case SUSA_IMPORT:
        return UIText.DE("Datenimport:");
      case SLAVE:
        return UIText.DE("App:");
      default:
        return UIText.NIL;
    }
  }

  @Override
  public boolean validate(UIContext context) {
    return true;
  }

  @Override
  public boolean isEditable() {
    // Delegates to the type, where only MANUAL and EXCEL_PLANNNING return true; a null type throws
    // here.
    return beType.isEditable();
  }

  public List<BlockContainer> getBlockContainers() {
    return blockContainers;
  }

  public void addBlockContainer(BlockContainer blockContainer) {
    blockContainers.add(blockContainer);
  }

  @Override
  protected void doUpdateBy(Map<String, Object> panelData) {
    // Reads the keys written by fillPanelDataMap. The "blocks" entry must be a non-null list,
    // because addAll on null would throw after the list has already been cleared.
    valuationLevel = (IdentifiableView) panelData.get("valuationLevel");
    List<BlockContainer> newBlockContainers =
        (List<BlockContainer>) panelData.get("blocks");
    // Clearing and refilling keeps this container's own list instead of adopting the list from the
    // map, so the two are not shared.
    blockContainers.clear();
    blockContainers.addAll(newBlockContainers);
    transactionCurrency = (TransactionCurrencyTreeDataNode) panelData.get("transactionCurrency");
  }

  @Override
  protected void fillPanelDataMap(Map<String, Object> panelData) {
    panelData.put("valuationLevel", valuationLevel);
    // The valuation level is stored a second time under "oldValuationLevel", so the map keeps the
    // value from before editing next to the one that may change; doUpdateBy does not read this key
    // back.
    panelData.put("oldValuationLevel", valuationLevel);
    // Hands out a copy, so editing the list in the map does not change this container's blocks
    // before doUpdateBy runs.
    panelData.put("blocks", new ArrayList<>(blockContainers));
    panelData.put("transactionCurrency", transactionCurrency);
  }

  public CancelBookingOption getCancelBookingOption() {
    return cancelBookingOption;
  }

  public void setCancelBookingOption(@Nullable CancelBookingOption cancelBookingOption) {
    this.cancelBookingOption = cancelBookingOption;
  }

  public IdentifiableView getValuationLevelDelta() {
    return valuationLevel;
  }
}
