/*
 * Extends the area organizer with queries for the complete sets of accounting and consolidation
 * areas; single-kind organizers answer the other kind with an empty set.
 */
package com.calnolio.summa.client.sections.financialAreaTable;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.panelwidgets.PanelModel;

import java.util.Set;

public abstract class AbstractFinancialAreaValueOrganizer extends AreaValueOrganizer {
  protected AbstractFinancialAreaValueOrganizer(PanelModel model) {
    super(model);
  }

  public abstract Set<TreeDataNode> getAllAccountingAreas();

  public abstract Set<TreeDataNode> getAllConsolidationAreas();
}
