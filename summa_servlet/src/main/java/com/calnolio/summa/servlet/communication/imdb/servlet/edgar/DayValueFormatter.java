/*
 * Formats a Date with the current UI locale's data format context. Any other value becomes its
 * string form, and null becomes an empty string.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.lisa.locale.UILocaleManager;

import ln.base_data.time.point.Date;

public class DayValueFormatter implements ReturnValueFormatter {
  
  public DayValueFormatter() { }

  
  @Override
  public Object formatValue(Object value){
    
    if ( !(value instanceof Date) ){
      
      return (value == null ? "" : value.toString());
    }
    else{
      
      return ((Date) value).format(UILocaleManager.getUILocale().getDataFormatContext());
    }
  }
}
