package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

/**
 * Abstrakte Basisklasse für double-wertige Requests, die entspr. ihres Typs zusätzl.
 * eine Formatierung vornimmt 
 */
public abstract class DoubleValueRequest extends EdgarRequest{

  private String decimalSeparator;
  private int valueType;

  
  public DoubleValueRequest(String decimalSeparator) {
    this.decimalSeparator = decimalSeparator;
  }
  
  
  public void setValueType(int valueType){
    this.valueType = valueType;
  }
  
  abstract double computeValue(); 

  
  @Override
  String getResult() {
    
    double value = computeValue();

    // division by 100 if percent
    if (valueType == 3) {
      value /= 100;
    }
    return enhanceUnlimitedValue(value);
  }

  protected String enhanceUnlimitedValue(double amount) {
    // Double.toString may switch to exponent form. For example, 1.0E10 becomes "1,0E10" with a
    // comma separator.
    return Double.toString(amount).replace(".", this.decimalSeparator); 
  }
}
