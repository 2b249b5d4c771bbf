/*
 * Classifies audit trail tree nodes into accounting area, consolidation area, currency conversion
 * or currency conversion folder. byNode checks the node's runtime type, and for consolidatable
 * elements also their workspace type. It throws for anything else, including consolidatable
 * elements whose workspace type is neither of the two. isAccountingArea groups both area kinds
 * together, and isCurrencyConversion groups the conversion node with its folder.
 */
package com.calnolio.summa.client.sections.audittrail.dpsectiontabs;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.CurrencyConversionTreeDataNode;

public enum AuditTrailNodeType {
  ACCOUNTING_AREA,
  CONSOLIDATION_AREA,
  CURRENCY_CONVERSION,
  CURRENCY_CONVERSION_FOLDER_TREE_NODE;
  
  /**
   * Any FolderTreeDataNode that is not matched earlier maps to the currency conversion folder
   * type. Null input fails with a NullPointerException when the exception message is built.
   */
  public static AuditTrailNodeType byNode(Object node) {
    if (node instanceof ConsolidatableElementTreeDataNode) {
      ConsolidatableElementTreeDataNode n = (ConsolidatableElementTreeDataNode) node;
      if (n.getConsolidatableWorkspaceType() == ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE) {
        return ACCOUNTING_AREA;
      }
      if (n.getConsolidatableWorkspaceType() == ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE) {
        return CONSOLIDATION_AREA;
      }
    } else if (node instanceof CurrencyConversionTreeDataNode) {
      return CURRENCY_CONVERSION;
    } else if (node instanceof FolderTreeDataNode) {
      return CURRENCY_CONVERSION_FOLDER_TREE_NODE;
    } 
    throw new IllegalStateException("snh: object of type " + node.getClass().getName() + " is not a valid type for audit trails");
  }

  boolean isAccountingArea() {
    return this == ACCOUNTING_AREA || this == CONSOLIDATION_AREA;
  }
  
  boolean isCurrencyConversion () {
    return (this == CURRENCY_CONVERSION_FOLDER_TREE_NODE || this == CURRENCY_CONVERSION);
  }
}
