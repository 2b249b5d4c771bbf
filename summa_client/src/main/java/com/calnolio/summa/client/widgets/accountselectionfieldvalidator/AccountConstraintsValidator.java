/*
 * Adds two account-only rules to the shared checks: whether an account may be picked at all, and
 * whether it must be a debit or a credit account. The nested Builder adds both settings,
 * defaulting to ALL. Its build passes the builder to the private constructor, so instances are
 * created only through the builder. checkSelection runs the inherited permission, unit and value
 * checks first, then the selectable check and the debit/credit check, and stops at the first
 * SelectionException.
 */
package com.calnolio.summa.client.widgets.accountselectionfieldvalidator;

import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class AccountConstraintsValidator extends AbstractValueHolderConstraintsValidator {

  public static class Builder
      extends AbstractValueHolderConstraintsValidator.AbstractBuilder<AccountConstraintsValidator> {
    private SelectableType selectableType = SelectableType.ALL;
    private DebitCreditFlag debitCreditFlag = DebitCreditFlag.ALL;

    public Builder setSelectableType(final SelectableType selectableType) {
      this.selectableType = selectableType;
      return this;
    }

    public Builder setDebitCreditFlag(final DebitCreditFlag debitCreditFlag) {
      this.debitCreditFlag = debitCreditFlag;
      return this;
    }

    @Override
    public AccountConstraintsValidator build() {
      return new AccountConstraintsValidator(this);
    }
  }

  public enum SelectableType {
    BOOKABLE {
      @Override
      public void checkSelection(final AccountTreeDataNode accountTreeDataNode) throws
          SelectionException {
      }
    },
    /**
     * Rejects every account it is given, so any account selection fails with this setting once the
     * inherited checks have passed.
     */
    NO_ACCOUNT {
      @Override
      public void checkSelection(final AccountTreeDataNode accountTreeDataNode) throws
          SelectionException {
        throw new SelectionException((Data) UIText.DE("Sie haben ein Konto gewählt. Bitte wählen Sie eine " +
            "Position!"));
      }
    },
    ALL {
      @Override
      public void checkSelection(final AccountTreeDataNode accountTreeDataNode) throws
          SelectionException {
      }
    };

    public abstract void checkSelection(final AccountTreeDataNode accountTreeDataNode)
        throws SelectionException;
  }

  public enum DebitCreditFlag {
    DEBIT {
      @Override
      public void checkSelection(final AccountTreeDataNode accountTreeDataNode)
          throws SelectionException {
        // DEBIT requires isDebitValueHolder to be true and CREDIT requires it to be false, so for
        // a given account exactly one of the two passes.
        if (!accountTreeDataNode.isDebitValueHolder()) {
          throw new SelectionException(
              (Data) UIText.DE("Sie haben ein Haben-Konto gewählt. Bitte wählen Sie ein Soll-Konto!"));
        }
      }
    },
    CREDIT {
      @Override
      public void checkSelection(final AccountTreeDataNode accountTreeDataNode)
          throws SelectionException {
        if (accountTreeDataNode.isDebitValueHolder()) {
          throw new SelectionException(
              (Data) UIText.DE("Sie haben ein Soll-Konto gewählt. Bitte wählen Sie ein Haben-Konto!"));
        }
      }
    },
    ALL {
      @Override
      public void checkSelection(final AccountTreeDataNode accountTreeDataNode) {
      }
    };

    public abstract void checkSelection(final AccountTreeDataNode accountTreeDataNode)
        throws SelectionException;
  }

  private final SelectableType selectableType;
  private final DebitCreditFlag debitCreditFlag;

  private AccountConstraintsValidator(Builder builder) {
    super(builder);
    this.selectableType = builder.selectableType;
    this.debitCreditFlag = builder.debitCreditFlag;
  }

  /**
   * This overloads, and does not override, the base method that takes a TypeOwnerTreeDataNode. A
   * call resolved to the base signature runs only the shared checks.
   */
  public void checkSelection(final AccountTreeDataNode accountTreeDataNode)
      throws SelectionException {
    super.checkSelection(accountTreeDataNode);
    this.selectableType.checkSelection(accountTreeDataNode);
    this.debitCreditFlag.checkSelection(accountTreeDataNode);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // The base equals compares the concrete class and the three shared settings, so only the two
    // account-specific fields are left to compare here.
    if (!super.equals(o)) {
      return false;
    }

    final AccountConstraintsValidator that = (AccountConstraintsValidator) o;

    if (debitCreditFlag != that.debitCreditFlag) {
      return false;
    }
    if (selectableType != that.selectableType) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Uses the same state as equals, so validators that are equal hash alike.
    int result = super.hashCode();
    // Folds the two account fields into the base hash, applying the multiplier 31 once for each
    // field.
    result = 31 * result + selectableType.hashCode();
    result = 31 * result + debitCreditFlag.hashCode();
    return result;
  }
}
