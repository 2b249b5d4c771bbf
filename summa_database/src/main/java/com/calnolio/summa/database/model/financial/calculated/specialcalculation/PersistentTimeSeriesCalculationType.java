package com.calnolio.summa.database.model.financial.calculated.specialcalculation;

import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.calculatedposition.TimeSeriesCalculationType;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

/**
 * Abstract base class for calculation rules for special calculation time rows
 */
@SuppressWarnings("serial")
@Persistent
public abstract class PersistentTimeSeriesCalculationType extends DefaultPersistentObject
                                                     implements DefaultObjectGraphMember   {
  private static int fieldIndexBase = 0;

  /**
   * Creates a new {@code PersistentTimeSeriesCalculationType}
   */
  public PersistentTimeSeriesCalculationType() {
    super();
  }

  /**
   * Returns the value array for this calculation
   *
   * @return the value array
   */
  public abstract ValueArray getValueArray();

  /**
   * Returns the account type for this calculation
   *
   * @return the account type
   */
  public abstract AccountType getAccountType();

  /**
   * Final so javaClassName is always written before any subclass content. Stateless subclasses
   * depend on that attribute alone to be recreated.
   */
  @Override
  public final LNElement getXMLElement(String tagName) {
    LNElement result = new LNElement(tagName);

    result.setAttribute("javaClassName", getClass().getName());
    fillXMLElement(result);
    return result;
  }

  /**
   * Returns the serializable variant of this object.
   *
   * @return a new object of class {@code TimeSeriesCalculationType}
   * containing all informations
   */
  public abstract TimeSeriesCalculationType makeSerializable();

  /**
   * Fills the given element with additional XML for the rule; the rule's javaClassName
   * is already set.
   *
   * @param element the element to fill
   */
  protected abstract void fillXMLElement(LNElement element);

  /**
   * Removes this calculation type from the corresponding index.
   */
  public abstract void removeFromIndex();

  /**
   * Check if this calculation type is user-defined
   * @return
   *   {@code true} if it's user-defined, else {@code false}
   */
  public abstract boolean isUserDefined();

  /**
   * Creates a new {@code PersistentTimeSeriesCalculationType} based on log.
   *
   * @param constructor the element with state changes
   */
  public PersistentTimeSeriesCalculationType(final LogConstructorElement constructor) {
    super(constructor);
  }

  /**
   * Creates a new {@code PersistentTimeSeriesCalculationType} based on snapshot.
   *
   * @param constructor the serialized element
   */
  public PersistentTimeSeriesCalculationType(final InstanceConstructorElement constructor) {
    super(constructor);
  }
}
