/*
 * Presents financial areas as a two-column tree table. Column 0 shows the node itself. Column 1
 * shows a checkbox telling whether the attached BusinessEventReportContainer includes that area.
 * Ticking or clearing a box writes straight into the container through setDataItem. Without a
 * container, boxes read as unchecked and edits are dropped. Column widths and weights live in a
 * local ColumnWidthSupport, and each setter fires a column-width-changed event only when that
 * support reports a change.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.ColumnWidthSupport;
import com.calnolio.lisa.widgets.table.DefaultColumnWidthSupport;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModelEvent;
import com.calnolio.summa.client.sections.financialAreaTable.AreaValueOrganizer;
import com.calnolio.summa.client.sections.financialAreaTable.FinancialAreaTreeTableModel;
import com.calnolio.summa.shared.container.businessevent.BusinessEventReportContainer;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Tree Table Model to show a checkbox for each financial area.
 * A checked box indicates that the financial area is contained in the business event report container.
 */
public class BusinessEventReportFinancialAreaTableModel extends FinancialAreaTreeTableModel {

  /**
   * Assigned through setContainer and null until then. Every read and write checks for null.
   */
  private BusinessEventReportContainer container;
  /**
   * Field initializers run after the super constructor but before the constructor body, so the
   * width calls in the constructor can use this.
   */
  private ColumnWidthSupport columnWidthSupport = new DefaultColumnWidthSupport();

  public BusinessEventReportFinancialAreaTableModel(@NotNull PanelModel model, @NotNull AreaValueOrganizer valueOrganizer) {
    super(model, valueOrganizer);

    // Column 0 gets adjusting weight 100 and the checkbox column a base width of 20. That width is
    // scaled on each read in getColumnWidth.
    setColumnAdjustingWeight(0, 100);
    setColumnWidth(1, 20);
  }

  @Override
  public int getColumnLabelRowHeight(int row, UIScaleContext scaleContext) {
    // Column label row height is fixed at 1 for every row and scale.
    return 1;
  }

  @Override
  public Object getDataItemOfRootNode(Object node, int col) {
    // The root row shows itself only in the label column; its checkbox cell stays empty.
    if (col == 0){
      return node;
    }
    return null;
  }

  @Override
  public Object getDataItemOfNode(Object node, int col) {
    // Column 1 yields a Boolean for the checkbox, and every other column yields the node itself.
    if (col == 1) {
      if (container != null) {
        return container.containsFinancialArea((IdentifiableView) node);
      } else {
        return false;
      }
    } else {
      return node;
    }
  }

  @Override
  public int getColumnCount() {
    return 2;
  }

  @Override
  public int getColumnWidth(int col, UIScaleContext scaleContext) {
    // Stored widths are unscaled and pass through the scale context on every read.
    return scaleContext.scaleValue(columnWidthSupport.getColumnWidth(col));
  }

  @Override
  public double getColumnAdjustingWeight(int col) {
    return columnWidthSupport.getColumnAdjustingWeight(col);
  }

  @Override
  public void setColumnAdjustingWeight(int col, double weight) {
    if (columnWidthSupport.setColumnAdjustingWeight(col, weight)) {
      fireTreeTableModelEvent(new LNTreeTableModelEvent(this, LNTreeTableModelEvent.Type.TABLE_COLUMN_WIDTH_CHANGED));
    }
  }

  @Override
  public void setColumnWidth(int col, int width) {
    if (columnWidthSupport.setColumnWidth(col, width)) {
      fireTreeTableModelEvent(new LNTreeTableModelEvent(this, LNTreeTableModelEvent.Type.TABLE_COLUMN_WIDTH_CHANGED));
    }
  }

  @Override
  public void setColumnWidth(ColumnWidthContainer[] columnWidths) {
    // Applies all given widths first and fires a single event afterwards, however many columns
    // changed.
    boolean widthChanged = false;
    for (ColumnWidthContainer cwc : columnWidths) {
      int col = cwc.getColumn();
      int width = cwc.getWidth();
      if (columnWidthSupport.setColumnWidth(col, width)) {
        widthChanged = true;
      }
    }
    if (widthChanged) {
      fireTreeTableModelEvent(new LNTreeTableModelEvent(this, LNTreeTableModelEvent.Type.TABLE_COLUMN_WIDTH_CHANGED));
    }
  }

  public void setContainer(BusinessEventReportContainer container) {
    this.container = container;
  }

  @Override
  protected LNCellFormat getNonNodeCellFormat(Object entry, int rowIdx, boolean withSubtotal) {
    // Folders and sub-roots get an empty cell, so only the other rows show the selectable cell.
    return (isFolder(entry) || isSubRoot(entry)) ? EMPTY_FORMAT : SELECT_FORMAT;
  }

  @Override
  protected LNCellFormat getNonNodeColumnLabelFormat(int colIdx, int rowIdx, boolean withSubtotal) {
    return LEFT_LABEL_COLUMN_FORMAT;
  }

  @Override
  protected Object getNonNodeColumnLabel(int colIdx, int rowIdx) {
    return Text.NIL;
  }

  @Override
  protected boolean setDataItem(Object node, int column, Object aValue) {

    // aValue must be a non-null Boolean, because the cast unboxes it. False removes the area and
    // true adds it. The method reports success even when no container is set.
    if (!(boolean)aValue && container != null) {
      container.removeFinancialArea((IdentifiableView) node);
    } else if (container != null) {
      container.addFinancialArea((IdentifiableView) node);
    }

    return true;
  }

}
