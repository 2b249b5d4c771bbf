/*
 * Supplies cell types and renderers for a table report of development entries, taking the types
 * from the ListColumn list it is given. The column key "checkBoxKey" is drawn with the renderer of
 * a disabled check box, and every other key gets no renderer from this handler.
 */
package com.calnolio.adam.client.sections.develop;

import com.calnolio.adam.client.sections.develop.ColumnCatalog.ListColumn;
import com.calnolio.lisa.report.AbstractSimpleTableReportCellHandler;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellRenderer;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.util.ArrayList;
import java.util.List;

import ln.base_util.Util;

public class DevSimpleTableReportCellHandler extends AbstractSimpleTableReportCellHandler {

   /**
    * One disabled check box serves every cell; only its renderer is used.
    */
   private final LNCheckBox checkBox = new LNCheckBox();
   
   /**
    * Filled by addAll in the constructor, so later changes to the caller's list do not affect
    * lookups.
    */
   private final List<ListColumn> columns = new ArrayList<ColumnCatalog.ListColumn>();
   
   public DevSimpleTableReportCellHandler(List<ListColumn> columns) {
      checkBox.setUsable(false);
      this.columns.addAll(columns);
   }
   
   /**
    * Row, column and cell data are ignored, and the renderer depends only on the column key. Every
    * key except "checkBoxKey" sets null.
    */
   public void enhanceFormat(int row, int column, LNCellFormat format, Object reportCellData, Object columnKey) {
      format.setCellRenderer(resolveRenderer(columnKey));
   }

   /**
    * Linear scan in which the first column with an equal key wins. A key that matches no column
    * returns null.
    */
   public LNTableCellType getCellType(Object reportCellData, Object columnKey) {
      for (ListColumn column : columns) {
         if (Util.equals(columnKey, column.getColumnKey())) {
            return column.getCellType();
         }
      }
      return null;
   }

   private LNCellRenderer resolveRenderer(Object columnKey) {
      if (Util.equals(columnKey, "checkBoxKey"))
         return checkBox.getCellRenderer();
      
      return null;
   }

}
