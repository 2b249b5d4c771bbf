package com.calnolio.adam.client.sections.rfc;

import com.calnolio.lisa.widgets.sheet.ColumnWidthController;

/**
 * Implementation of a {@link ColumnWidthController} for two columns that start with a width of 50 px and only ever
 * grow to the widest width set for them.
 *
 */
public class ParticipantsTableColumnWidthController implements ColumnWidthController
{
   private static final int DEFAULT_WIDTH = 50;
   /**
    * Exactly two columns are tracked. A column index other than 0 or 1 throws
    * ArrayIndexOutOfBoundsException in both the getter and the setter.
    */
   private final int[] columnWidths = new int[2];

   public ParticipantsTableColumnWidthController()
   {
      for (int i = 0; i < columnWidths.length; i++)
      {
         columnWidths[i] = DEFAULT_WIDTH;
      }
   }

   @Override
   public int getColumnWidth(int col)
   {
      return columnWidths[col];
   }

   @Override
   public double getColumnAdjustingWeight(int col)
   {
      return 0;
   }

   @Override
   public int getRowLabelWidth(int row)
   {
      return 0;
   }

   @Override
   public double getRowLabelAdjustingWeight(int row)
   {
      return 0;
   }

   @Override
   public boolean setColumnWidth(int col, int width)
   {
      // Widths only grow. A width at or below the current one is ignored and reported as false, so
      // setting 40 after the default 50 keeps 50.
      if (width > columnWidths[col])
      {
         columnWidths[col] = width;
         return true;
      }
      return false;
   }

   @Override
   public boolean setColumnAdjustingWeight(int col, double weight)
   {
      return false;
   }

   @Override
   public boolean setRowLabelWidth(int row, int width)
   {
      return false;
   }
}
