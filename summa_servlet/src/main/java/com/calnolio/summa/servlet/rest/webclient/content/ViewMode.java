/*
 * Two view modes, each carrying the byte get type used when account values are processed.
 */
package com.calnolio.summa.servlet.rest.webclient.content;

public enum ViewMode {
  transactionfigures((byte) 23), endvalues(
      (byte) 25);

  private final byte getType;

  ViewMode(byte getType) {
    this.getType = getType;
  }

  public byte getGetType() {
    return getType;
  }
}
