/*
 * Returns every value unchanged, so the output keeps its type and may be null.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

/**
 * Default-Implementation der Formatter-Schnittstelle.
 */
public class DefaultFormatter implements ReturnValueFormatter {

  public DefaultFormatter() {}
  
  
  @Override
  public Object formatValue(Object value) {
    return value;
  }
}
