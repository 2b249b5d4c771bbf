package com.calnolio.summa.shared.biintegration;

import com.calnolio.lisa.resources.SymbolOwner;
import com.calnolio.sarah.shared.datamodel.attribute.ReservedAttribute;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.modeling.cube.DimensionAttribute;

import org.jetbrains.annotations.NotNull;

/**
 * Dimension attribute with a display symbol that may wrap a reserved attribute. The symbol takes
 * no part in equality or hashing.
 */
public class DimensionAttributeContainer extends DimensionAttribute implements SymbolOwner {

  private final ReservedAttribute reservedAttribute;
  private final Symbol symbol;

  public DimensionAttributeContainer(final @NotNull NameData name,
                                     final @NotNull Symbol symbol,
                                     final String key,
                                     final byte type,
                                     final boolean allowedAsElementName) {
    super(name, key, type, allowedAsElementName);
    this.symbol = symbol;
    // This container wraps no reserved attribute, so isReservedAttribute returns false.
    this.reservedAttribute = null;
  }

  public DimensionAttributeContainer(final ReservedAttribute reserved) {
    // Name, key, type and element-name flag come from the reserved attribute. The symbol is always
    // CONFIG_16.
    super((NameData) reserved.getName(), reserved.getKey(), reserved.getType(), reserved.isAllowedAsElementName());
    this.symbol = Symbol.CONFIG_16;
    this.reservedAttribute = reserved;
  }

  @NotNull
  @Override
  public Symbol getSymbol() {
    return symbol;
  }

  /**
   * Returns the reserved Sarah Attribute that this container wraps. May return null if this dimension attribute
   * container does not wrap a reserved attribute. See {@link #isReservedAttribute()}.
   *
   * @return The reserved sarah attribute.
   */
  public ReservedAttribute getReservedAttribute() {
    return reservedAttribute;
  }

  /**
   * If this container object wraps a reserved attribute, i. e. is a representation of one,
   * then this call returns <code>true</code>.
   *
   * @return <code>true</code> if this container wraps a {@link ReservedAttribute}.
   */
  public boolean isReservedAttribute() {
    return reservedAttribute != null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof DimensionAttributeContainer)) return false;
    if (!super.equals(o)) return false;

    DimensionAttributeContainer container = (DimensionAttributeContainer) o;

    // Reserved attributes are compared by identity here, while hashCode uses their hashCode. Two
    // containers without one are equal when the superclass state matches.
    return reservedAttribute == container.reservedAttribute;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (reservedAttribute != null ? reservedAttribute.hashCode() : 0);
    return result;
  }
}
