/*
 * Wraps one value of any type as a SymbolOwner that always reports Symbol.NIL and never asks for
 * hyperlink styling.
 */
package com.calnolio.summa.shared.parsers.externalbooking;

import com.calnolio.lisa.resources.SymbolOwner;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Einfacher Wert (z.B. für einen Attribut- oder Tabellenwert)
 */
public class SimpleValue<T> implements SymbolOwner {
  protected T value;

  public SimpleValue(T value) {
    this.value = value;
  }

  public T getValue() {
    return value;
  }

  @NotNull
  @Override
  public Symbol getSymbol() {
    return Symbol.NIL;
  }

  @Override
  public String getHyperLinkReference() {
    return value == null ? null : value.toString();
  }

  @Override
  public boolean isUseHyperLinkStyle() {
    return false;
  }

  @Override
  public String toString() {
    // Unlike getHyperLinkReference, a null value yields an empty string here rather than null.
    return value == null ? "" : value.toString();
  }
}
