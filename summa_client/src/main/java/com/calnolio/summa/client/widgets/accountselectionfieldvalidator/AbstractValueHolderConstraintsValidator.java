/*
 * Holds the shared selection checks for tree nodes: an optional booking permission check plus
 * unit-type and value-type constraints, all set through a builder. A subclass's builder extends
 * AbstractBuilder, whose fields default to ValueType.ALL, UnitType.ALL and no permission check.
 * The protected constructor copies those three settings into final fields. checkSelection runs the
 * permission check first, then the unit check, then the value check, and the first failure ends
 * it. Each failure is a SelectionException carrying a German UI text. equals and hashCode are
 * based on the same three settings.
 */
package com.calnolio.summa.client.widgets.accountselectionfieldvalidator;

import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

abstract class AbstractValueHolderConstraintsValidator {

  /**
   * T lets build return the concrete validator type; each subclass supplies its own builder.
   */
  public static abstract class AbstractBuilder<T extends AbstractValueHolderConstraintsValidator> {
    protected ValueType valueType = ValueType.ALL;
    protected UnitType unitType = UnitType.ALL;
    protected boolean shouldCheckPermissions = false;

    /**
     * This and the other shared setters return AbstractBuilder<T>. Subclass-specific setters must
     * therefore be chained before them, since they are not visible on the returned type.
     */
    public AbstractBuilder<T> setValueType(ValueType valueType) {
      this.valueType = valueType;
      return this;
    }

    public AbstractBuilder<T> setUnitType(UnitType unitType) {
      this.unitType = unitType;
      return this;
    }

    /**
     * Permission checks are off unless this is called; the builder offers no way to turn them off
     * again.
     */
    public AbstractBuilder<T> enableCheckPermissions() {
      this.shouldCheckPermissions = true;
      return this;
    }

    public abstract T build();
  }

  /**
   * Each constant checks the node type's value-type code against its own fixed code.
   */
  public enum ValueType {
    DELTA {
      @Override
      public void checkSelection(TypeOwnerTreeDataNode typeOwnerTreeDataNode)
          throws SelectionException {
        // On a mismatch only account and position nodes throw, each with a message naming the
        // period type that is required.
        if (typeOwnerTreeDataNode.getType().getValueType() != 1) {
          if (typeOwnerTreeDataNode instanceof AccountTreeDataNode) {
            throw new SelectionException(
                (Data) UIText.DE("Bitte wählen Sie ein Konto mit dem Periodentyp 'Verkehrszahl'!"));
          } else if (typeOwnerTreeDataNode instanceof PositionTreeDataNode) {
            throw new SelectionException(
                (Data) UIText.DE("Bitte wählen Sie eine Position mit dem Periodentyp 'Verkehrszahl'!"));
          }
        }
      }
    },
    SALDO {
      @Override
      public void checkSelection(TypeOwnerTreeDataNode typeOwnerTreeDataNode)
          throws SelectionException {
        if (typeOwnerTreeDataNode.getType().getValueType() != 3) {
          if (typeOwnerTreeDataNode instanceof AccountTreeDataNode) {
            throw new SelectionException(
                (Data) UIText.DE("Bitte wählen Sie ein Konto mit dem Periodentyp 'Saldo'!"));
          } else if (typeOwnerTreeDataNode instanceof PositionTreeDataNode) {
            throw new SelectionException(
                (Data) UIText.DE("Bitte wählen Sie eine Position mit dem Periodentyp 'Saldo'!"));
          }
        }
      }
    },
    SALDO_PERIODIC_UPDATE {
      @Override
      public void checkSelection(TypeOwnerTreeDataNode typeOwnerTreeDataNode)
          throws SelectionException {
        if (typeOwnerTreeDataNode.getType().getValueType() != 2) {
          if (typeOwnerTreeDataNode instanceof AccountTreeDataNode) {
            throw new SelectionException(
                (Data) UIText.DE("Bitte wählen Sie ein Konto mit dem Periodentyp 'Saldo mit Periodenübertrag'!"));
          } else if (typeOwnerTreeDataNode instanceof PositionTreeDataNode) {
            throw new SelectionException(
                (Data) UIText.DE("Bitte wählen Sie eine Position mit dem Periodentyp 'Saldo mit Periodenübertrag'!"));
          }
        }
      }
    },
    /**
     * ALL, the builder default, accepts every node.
     */
    ALL {
      @Override
      public void checkSelection(final TypeOwnerTreeDataNode typeOwnerTreeDataNode) {
      }
    };

    abstract void checkSelection(TypeOwnerTreeDataNode typeOwnerTreeDataNode)
        throws SelectionException;
  }


  /**
   * Works like ValueType but compares the node type's unit-type code, and the message names the
   * required data type.
   */
  public enum UnitType {
    CURRENCY {
      @Override
      public void checkSelection(TypeOwnerTreeDataNode typeOwnerTreeDataNode)
          throws SelectionException {
        if (typeOwnerTreeDataNode.getType().getUnitType() != 11) {
          if (typeOwnerTreeDataNode instanceof AccountTreeDataNode) {
            throw new SelectionException(
                (Data) UIText.DE("Bitte wählen Sie ein Konto mit dem Datentyp 'Währungsbetrag'!"));
          } else if (typeOwnerTreeDataNode instanceof PositionTreeDataNode) {
            throw new SelectionException(
                (Data) UIText.DE("Bitte wählen Sie eine Position mit dem Datentyp 'Währungsbetrag'!"));
          }
        }
      }
    },
    QUANTITY {
      @Override
      public void checkSelection(TypeOwnerTreeDataNode typeOwnerTreeDataNode)
          throws SelectionException {
        if (typeOwnerTreeDataNode.getType().getUnitType() != 13) {
          if (typeOwnerTreeDataNode instanceof AccountTreeDataNode) {
            throw new SelectionException(
                (Data) UIText.DE("Bitte wählen Sie ein Konto mit dem Datentyp 'Dezimalzahl'!"));
          } else if (typeOwnerTreeDataNode instanceof PositionTreeDataNode) {
            throw new SelectionException(
                (Data) UIText.DE("Bitte wählen Sie eine Position mit dem Datentyp 'Dezimalzahl'!"));
          }
        }
      }
    },
    PERCENTAGE {
      @Override
      public void checkSelection(TypeOwnerTreeDataNode typeOwnerTreeDataNode)
          throws SelectionException {
        if (typeOwnerTreeDataNode.getType().getUnitType() != 12) {
          if (typeOwnerTreeDataNode instanceof AccountTreeDataNode) {
            throw new SelectionException(
                (Data) UIText.DE("Bitte wählen Sie ein Konto mit dem Datentyp 'Prozentsatz'!"));
          } else if (typeOwnerTreeDataNode instanceof PositionTreeDataNode) {
            throw new SelectionException(
                (Data) UIText.DE("Bitte wählen Sie eine Position mit dem Datentyp 'Prozentsatz'!"));
          }

        }
      }
    },
    /**
     * ALL, the builder default, accepts every node.
     */
    ALL {
      @Override
      public void checkSelection(final TypeOwnerTreeDataNode typeOwnerTreeDataNode) {
      }
    };

    public abstract void checkSelection(TypeOwnerTreeDataNode typeOwnerTreeDataNode)
        throws SelectionException;
  }


  protected final ValueType valueType;
  protected final UnitType unitType;
  protected final boolean shouldCheckPermissions;

  protected AbstractValueHolderConstraintsValidator(final AbstractBuilder builder) {
    this.valueType = builder.valueType;
    this.unitType = builder.unitType;
    this.shouldCheckPermissions = builder.shouldCheckPermissions;
  }

  public void checkSelection(final TypeOwnerTreeDataNode typeOwnerTreeDataNode)
      throws SelectionException {
    // Only when enabled, a section booking permission is built from the node's position model OID
    // and checked against the current SecurityManager.
    if (shouldCheckPermissions && !com.calnolio.permission.SecurityManager.current().hasPermission(
        SummaPermissions.HierarchyPermissions.createSectionBookingPermission(
            typeOwnerTreeDataNode.getPositionModelOID()))) {
      if (typeOwnerTreeDataNode instanceof AccountTreeDataNode) {
          throw new SelectionException((Data) UIText.DE(
              "Sie besitzen nicht die Berechtigung Buchungen für diese Kontenhierarchie zu erzeugen. " +
                  "Bitte wählen Sie ein Konto einer anderen Kontenhierarchie!"));
      } else if (typeOwnerTreeDataNode instanceof PositionTreeDataNode) {
          throw new SelectionException((Data) UIText.DE(
              "Sie besitzen nicht die Berechtigung Buchungen für diese Kontenhierarchie zu erzeugen. " +
                  "Bitte wählen Sie eine Position einer anderen Kontenhierarchie!"));
      } else {
          // A node that is neither an account nor a position gets a ClassCastException rather than
          // a SelectionException, so a caller that catches only SelectionException will not catch
          // it.
          throw new ClassCastException(
              "snh: unknown class: " + typeOwnerTreeDataNode.getClass().getName());
      }
    }
    // A node without a type skips both type checks and passes them. The enum checks call getType()
    // without a null check of their own.
    if (typeOwnerTreeDataNode.getType() != null) {
      // The unit check runs before the value check, so a node wrong on both counts reports the
      // unit message.
      unitType.checkSelection(typeOwnerTreeDataNode);
      valueType.checkSelection(typeOwnerTreeDataNode);
    }
  }

  /**
   * Compares the shared settings; subclasses add their own.
   */
  @Override
  public boolean equals(Object o) {
    // getClass is compared instead of instanceof, so validators of two different subclasses are
    // never equal even when their shared settings match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final AbstractValueHolderConstraintsValidator that = (AbstractValueHolderConstraintsValidator) o;
    return valueType == that.valueType && unitType == that.unitType
        && shouldCheckPermissions == that.shouldCheckPermissions;
  }

  @Override
  public int hashCode() {
    // Mixes the same three fields that equals compares, so equal validators hash alike.
    return 31 * (31 * valueType.hashCode() + unitType.hashCode()) + (shouldCheckPermissions ? 1 : 0);
  }
}
