/*
 * Implements the group-module creation calls of GroupServlet. Each method passes its parent id,
 * value map and isCopy flag unchanged to createElement of the matching
 * ConsolidationAreaElementType constant, so all lookup, casting and factory work happens in that
 * enum. Because createElement is package-private, this class must stay in the enum's package. No
 * method catches anything, so bad casts or missing map entries raised in the enum reach the
 * servlet framework unchanged.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.fi.fi_conso2.group_module;

import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class GroupServletImpl extends AbstractIMDBServlet implements GroupServlet {

  /**
   * The parent id must name a PersistentGroupFolder here and for createGroup, while most other
   * methods accept any ConsolidationAreaElement parent.
   */
  @Override
    public void createGroupFolder(long parentId, @NotNull Map<String, Object> valueMap, boolean isCopy) {
      ConsolidationAreaElementType.GROUP_FOLDER.createElement(parentId, valueMap, isCopy);
    }

  @Override
  public void createConsolidationDimensionFolder(long parentId, @NotNull Map<String, Object> valueMap, boolean isCopy) {
    ConsolidationAreaElementType.CONSOLIDATION_DIMENSION_FOLDER.createElement(parentId, valueMap, isCopy);
  }

  @Override
  public void createGroup(long parentId, @NotNull Map<String, Object> valueMap, boolean isCopy) {
    ConsolidationAreaElementType.GROUP.createElement(parentId, valueMap, isCopy);
  }

  @Override
  public void createConsolidationDimension(long parentId, @NotNull Map<String, Object> valueMap, boolean isCopy) {
    // "name" must be a list of strings here, and one dimension is created for each entry.
    ConsolidationAreaElementType.CONSOLIDATION_DIMENSION.createElement(parentId, valueMap, isCopy);
  }

  @Override
  public void createConsolidationArea(long parentId, @NotNull Map<String, Object> valueMap, boolean isCopy) {
    // The map must hold "firstMonthOfFinancialYear" in addition to the name, currency, ledger and
    // dimension element entries.
    ConsolidationAreaElementType.CONSOLIDATION_AREA.createElement(parentId, valueMap, isCopy);
  }

  @Override
  public void createConsolidationUnit(long parentId, @NotNull Map<String, Object> valueMap, boolean isCopy) {
    // "name" must be a list of tree data nodes that point at existing dimension elements.
    ConsolidationAreaElementType.CONSOLIDATION_UNIT.createElement(parentId, valueMap, isCopy);
  }

  @Override
  public void createConsolidationUnitSubTotal(long parentId, @NotNull Map<String, Object> valueMap, boolean isCopy) {
    // Besides "name", the map must carry "attributeValueMap" for the new subtotal.
    ConsolidationAreaElementType.CONSOLIDATION_UNIT_SUBTOTAL.createElement(parentId, valueMap, isCopy);
  }

  @Override
  public void createConsolidationUnitGroup(long parentId, @NotNull Map<String, Object> valueMap, boolean isCopy) {
    ConsolidationAreaElementType.CONSOLIDATION_UNIT_GROUP.createElement(parentId, valueMap, isCopy);
  }

  @Override
  public void createConsolidationDimensionElementFolder(long parentId, @NotNull Map<String, Object> valueMap, boolean isCopy) {
    ConsolidationAreaElementType.CONSOLIDATION_DIMENSION_ELEMENT_FOLDER.createElement(parentId, valueMap, isCopy);
  }

  @Override
  public void createConsolidationDimensionElement(long parentId, @NotNull Map<String, Object> valueMap, boolean isCopy) {
    ConsolidationAreaElementType.CONSOLIDATION_DIMENSION_ELEMENT.createElement(parentId, valueMap, isCopy);
  }

  @Override
  public void createConsolidationAreaFolder(long parentId, @NotNull Map<String, Object> valueMap, boolean isCopy) {
    ConsolidationAreaElementType.CONSOLIDATION_AREA_FOLDER.createElement(parentId, valueMap, isCopy);
  }

}
