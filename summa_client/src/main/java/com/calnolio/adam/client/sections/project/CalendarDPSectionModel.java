/*
 * Section model that, when properties arrive, first copies the calendar month and the column and
 * row lists from the incoming map into itself.
 */
package com.calnolio.adam.client.sections.project;

import com.calnolio.sarah.client.view.DefaultDPSectionModel;

import java.util.Map;

public class CalendarDPSectionModel extends DefaultDPSectionModel
{
   private static final String KEY_MONTH = "calendar_month";
   private static final String KEY_COLUMN_LIST = "calendar_columnList";
   private static final String KEY_ROW_LIST = "calendar_rowList";

   /**
    * Keys absent from props are stored as null, since Map.get returns null for them.
    */
   protected void setPropertiesFirst(Map<String , Object> props)
   {
      set(KEY_MONTH , props.get(KEY_MONTH));
      set(KEY_COLUMN_LIST , props.get(KEY_COLUMN_LIST));
      set(KEY_ROW_LIST , props.get(KEY_ROW_LIST));
   }

}
