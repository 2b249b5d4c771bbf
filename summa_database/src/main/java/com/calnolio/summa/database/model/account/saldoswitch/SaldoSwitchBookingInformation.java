/*
 * Stores one saldo switch setup: four transaction types (debit and credit side, each for the debit
 * account and for the credit account), a debit/credit value type and a per-partner flag. Each
 * value lives in an indexed slot that is read and written through the change manager of
 * Transaction.current(), so every accessor must run inside a current transaction. The private
 * fields are touched only by the _ln_ slot methods. Values come in from an XML element, a
 * container or defaults, and go out again through createContainer and getXMLElement, whose
 * attribute names match those the XML constructor reads. updateTransactionTypes and
 * resetTransactionType change the four transaction types in place.
 */
package com.calnolio.summa.database.model.account.saldoswitch;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.DefaultTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.saldoswitch.SaldoSwitchBookingInformationContainer;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public final class SaldoSwitchBookingInformation extends DefaultPersistentObject
    implements DefaultObjectGraphMember {

  /**
   * Backing field for slot 0 (DEBIT_DEBIT_ACCOUNT_INDEX). Like the other five fields, it is
   * assigned and read only by _ln_setFieldValue and _ln_getFieldValue, while the public accessors
   * go through readField and writeField.
   */
  private TransactionType debitTransactionTypeForDebitAccount;

  /**
   * Backing field for slot 1 (CREDIT_DEBIT_ACCOUNT_INDEX).
   */
  private TransactionType creditTransactionTypeForDebitAccount;

  /**
   * Backing field for slot 2 (DEBIT_CREDIT_ACCOUNT_INDEX).
   */
  private TransactionType debitTransactionTypeForCreditAccount;

  /**
   * Backing field for slot 3 (CREDIT_CREDIT_ACCOUNT_INDEX).
   */
  private TransactionType creditTransactionTypeForCreditAccount;

  /**
   * Slot 4, written to XML by its enum name() and restored through
   * DebitCreditType.getDebitCreditTypeFor.
   */
  private DebitCreditType activationAccountValueType;

  /**
   * Slot 5 is held as a primitive here but passes through the slot methods as a Boolean: it is
   * boxed on read and unboxed on write.
   */
  private boolean saldoSwitchPerLegalEntityPartner;

  /**
   * Slot indices shared by readField, writeField and the _ln_ switch statements. The values 0 to 5
   * must stay in step with the case labels and with _ln_getFieldCount returning 6.
   */
  private static int DEBIT_DEBIT_ACCOUNT_INDEX = 0;
  private static int CREDIT_DEBIT_ACCOUNT_INDEX = 1;
  private static int DEBIT_CREDIT_ACCOUNT_INDEX = 2;
  private static int CREDIT_CREDIT_ACCOUNT_INDEX = 3;
  private static int ACTIVATION_VALUE_TYPE_INDEX = 4;
  private static int PER_PARTNER_INDEX = 5;
  /**
   * No case label in the _ln_ switches handles 6, so _ln_getFieldValue and _ln_setFieldValue throw
   * IllegalStateException for this index.
   */
  private static int RESERVED_INDEX = 6;


  /**
   * Restores from XML. Each transaction-type attribute is resolved by
   * XMLRestoreContext.getIdentifiableThrowRuntimeException and cast to TransactionType before it
   * is written into its slot.
   */
  public SaldoSwitchBookingInformation( LNElement p_element ) {
    super();
    // One transaction is fetched up front and reused for every slot write below.
    Transaction transaction = Transaction.current();

    TransactionType debitDebitAccountTransactionType =
        (TransactionType) XMLRestoreContext.getIdentifiableThrowRuntimeException( p_element,
            "debitTransactionTypeForDebitAccount" );
    writeField( debitDebitAccountTransactionType, DEBIT_DEBIT_ACCOUNT_INDEX, transaction );

    TransactionType creditDebitAccountTransactionType =
        (TransactionType) XMLRestoreContext.getIdentifiableThrowRuntimeException( p_element,
            "creditTransactionTypeForDebitAccount" );
    writeField( creditDebitAccountTransactionType, CREDIT_DEBIT_ACCOUNT_INDEX, transaction );

    TransactionType debitCreditAccountTransactionType =
        (TransactionType) XMLRestoreContext.getIdentifiableThrowRuntimeException( p_element,
            "debitTransactionTypeForCreditAccount" );
    writeField( debitCreditAccountTransactionType, DEBIT_CREDIT_ACCOUNT_INDEX, transaction );

    TransactionType creditCreditAccountTransactionType =
        (TransactionType) XMLRestoreContext.getIdentifiableThrowRuntimeException( p_element,
            "creditTransactionTypeForCreditAccount" );
    writeField( creditCreditAccountTransactionType, CREDIT_CREDIT_ACCOUNT_INDEX, transaction );

    // getXMLElement writes the enum's name() into this attribute, which is read back here through
    // getDebitCreditTypeFor.
    DebitCreditType actValueType =
        DebitCreditType.getDebitCreditTypeFor( XMLUtil.getString( p_element,
            "activationAccountValueType" ) );
    writeField( actValueType, ACTIVATION_VALUE_TYPE_INDEX, transaction );

    //this attribute is optional and defaults to true
    writeField( Boolean.valueOf( XMLUtil.getBoolean( p_element,
        "isSaldoSwitchPerLegalEntityPartner", true ) ), PER_PARTNER_INDEX, transaction );
  }

  /**
   * Default setup: all four transaction-type slots point at the one default transaction type of
   * the SummaRoot transaction type model. The value type starts as DEBIT and the per-partner flag
   * as true, which matches the flag's XML default.
   */
  public SaldoSwitchBookingInformation() {
    super();
    Transaction transaction = Transaction.current();
    DefaultTransactionType defaultTransactionType =
        SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType();

    writeField( defaultTransactionType, DEBIT_DEBIT_ACCOUNT_INDEX, transaction );
    writeField( defaultTransactionType, CREDIT_DEBIT_ACCOUNT_INDEX, transaction );
    writeField( defaultTransactionType, DEBIT_CREDIT_ACCOUNT_INDEX, transaction );
    writeField( defaultTransactionType, CREDIT_CREDIT_ACCOUNT_INDEX, transaction );
    writeField( DebitCreditType.DEBIT, ACTIVATION_VALUE_TYPE_INDEX, transaction );
    writeField( Boolean.valueOf( true ), PER_PARTNER_INDEX, transaction );
  }

  /**
   * Builds from a container, which holds views. Only the views' object IDs are used: each ID is
   * looked up in IdentifiableManager.current(), and the result is cast to TransactionType and
   * stored.
   */
  public SaldoSwitchBookingInformation( SaldoSwitchBookingInformationContainer p_container ) {
    super();
    Transaction transaction = Transaction.current();
    IdentifiableManager identifiableModel = IdentifiableManager.current();

    TransactionType debitAccountDebitTransactionType =
        (TransactionType) identifiableModel.getIdentifiableThrowRuntimeException( p_container
            .getDebitTransactionTypeForDebitAccount().getObjectID() );
    writeField( debitAccountDebitTransactionType, DEBIT_DEBIT_ACCOUNT_INDEX, transaction );

    TransactionType debitAccountCreditTransactionType =
        (TransactionType) identifiableModel.getIdentifiableThrowRuntimeException( p_container
            .getCreditTransactionTypeForDebitAccount().getObjectID() );
    writeField( debitAccountCreditTransactionType, CREDIT_DEBIT_ACCOUNT_INDEX, transaction );

    TransactionType creditAccountDebitTransactionType =
        (TransactionType) identifiableModel.getIdentifiableThrowRuntimeException( p_container
            .getDebitTransactionTypeForCreditAccount().getObjectID() );
    writeField( creditAccountDebitTransactionType, DEBIT_CREDIT_ACCOUNT_INDEX, transaction );

    TransactionType creditAccountCreditTransactionType =
        (TransactionType) identifiableModel.getIdentifiableThrowRuntimeException( p_container
            .getCreditTransactionTypeForCreditAccount().getObjectID() );
    writeField( creditAccountCreditTransactionType, CREDIT_CREDIT_ACCOUNT_INDEX, transaction );

    writeField( p_container.getActivationAccountValueType(), ACTIVATION_VALUE_TYPE_INDEX,
        transaction );
    writeField( p_container.isSaldoSwitchPerPartnerActivated(), PER_PARTNER_INDEX, transaction );
  }


  /**
   * Each getter reads one slot under the current transaction and casts it to the type that the
   * constructors and setters write into that slot.
   */
  public TransactionType getDebitTransactionTypeForDebitAccount() {
    Transaction transaction = Transaction.current();
    return (TransactionType) readField( DEBIT_DEBIT_ACCOUNT_INDEX, transaction );
  }


  public TransactionType getCreditTransactionTypeForDebitAccount() {
    Transaction transaction = Transaction.current();
    return (TransactionType) readField( CREDIT_DEBIT_ACCOUNT_INDEX, transaction );
  }


  public TransactionType getDebitTransactionTypeForCreditAccount() {
    Transaction transaction = Transaction.current();
    return (TransactionType) readField( DEBIT_CREDIT_ACCOUNT_INDEX, transaction );
  }


  public TransactionType getCreditTransactionTypeForCreditAccount() {
    Transaction transaction = Transaction.current();
    return (TransactionType) readField( CREDIT_CREDIT_ACCOUNT_INDEX, transaction );
  }


  public DebitCreditType getActivationAccountValueType() {
    Transaction transaction = Transaction.current();
    return (DebitCreditType) readField( ACTIVATION_VALUE_TYPE_INDEX, transaction );
  }


  /**
   * Unboxes slot 5, which the default and XML constructors fill with Boolean.valueOf values and
   * the container constructor fills with the container's flag.
   */
  public boolean isSaldoSwitchPerLegalEntityPartner() {
    Transaction transaction = Transaction.current();
    Boolean perLegalEnity = (Boolean) readField( PER_PARTNER_INDEX, transaction );
    return perLegalEnity.booleanValue();
  }


  /**
   * Setters write the given value into the slot of the current transaction. That same slot is what
   * getXMLElement and createContainer read later.
   */
  public void setDebitTransactionTypeForDebitAccount( TransactionType p_transactionType ) {
    Transaction transaction = Transaction.current();
    writeField( p_transactionType, DEBIT_DEBIT_ACCOUNT_INDEX, transaction );
  }


  public void setCreditTransactionTypeForDebitAccount( TransactionType p_transactionType ) {
    Transaction transaction = Transaction.current();
    writeField( p_transactionType, CREDIT_DEBIT_ACCOUNT_INDEX, transaction );
  }


  public void setDebitTransactionTypeForCreditAccount( TransactionType p_transactionType ) {
    Transaction transaction = Transaction.current();
    writeField( p_transactionType, DEBIT_CREDIT_ACCOUNT_INDEX, transaction );
  }


  public void setCreditTransactionTypeForCreditAccount( TransactionType p_transactionType ) {
    Transaction transaction = Transaction.current();
    writeField( p_transactionType, CREDIT_CREDIT_ACCOUNT_INDEX, transaction );
  }


  /**
   * Writes slot 4, the same as updateActivationValueType.
   */
  public void setActivationAccountValueType( DebitCreditType type ) {
    Transaction transaction = Transaction.current();
    writeField( type, ACTIVATION_VALUE_TYPE_INDEX, transaction );
  }


  /**
   * Boxes the flag so that slot 5 receives a Boolean, which _ln_setFieldValue casts back.
   */
  public void setSaldoSwitchPerLegalEntityPartner( boolean p_single ) {
    Transaction transaction = Transaction.current();
    writeField( Boolean.valueOf( p_single ), PER_PARTNER_INDEX, transaction );
  }


  /**
   * Copies all six slots into a detached container and turns each transaction type into its
   * identifiable view. The container constructor above reverses this by resolving the views'
   * object IDs.
   */
  public SaldoSwitchBookingInformationContainer createContainer() {
    Transaction transaction = Transaction.current();

    TransactionType debitAccountDebitTransactionType =
        (TransactionType) readField( DEBIT_DEBIT_ACCOUNT_INDEX, transaction );
    TransactionType debitAccountCreditTransactionType =
        (TransactionType) readField( CREDIT_DEBIT_ACCOUNT_INDEX, transaction );
    TransactionType creditAccountDebitTransactionType =
        (TransactionType) readField( DEBIT_CREDIT_ACCOUNT_INDEX, transaction );
    TransactionType creditAccountCreditTransactionType =
        (TransactionType) readField( CREDIT_CREDIT_ACCOUNT_INDEX, transaction );
    DebitCreditType actValueType =
        (DebitCreditType) readField( ACTIVATION_VALUE_TYPE_INDEX, transaction );
    Boolean perPartner = (Boolean) readField( PER_PARTNER_INDEX, transaction );

    return new SaldoSwitchBookingInformationContainer(
        debitAccountDebitTransactionType.createIdentifiableView(),
        debitAccountCreditTransactionType.createIdentifiableView(),
        creditAccountDebitTransactionType.createIdentifiableView(),
        creditAccountCreditTransactionType.createIdentifiableView(), actValueType,
        perPartner );
  }


  /**
   * Writes all six slots as attributes, using the names the XML constructor expects. Transaction
   * types are written by object ID, the value type by enum name and the flag through
   * XMLUtil.toString. The flag attribute is always written, even though the constructor treats it
   * as optional.
   */
  @Override
  public LNElement getXMLElement( String p_elementName ) {
    Transaction transaction = Transaction.current();
    LNElement element = new LNElement( p_elementName );

    TransactionType debitAccountDebitTransactionType =
        (TransactionType) readField( DEBIT_DEBIT_ACCOUNT_INDEX, transaction );
    element.setAttribute( "debitTransactionTypeForDebitAccount",
        XMLUtil.toString( debitAccountDebitTransactionType.getObjectID() ) );

    TransactionType debitAccountCreditTransactionType =
        (TransactionType) readField( CREDIT_DEBIT_ACCOUNT_INDEX, transaction );
    element.setAttribute( "creditTransactionTypeForDebitAccount",
        XMLUtil.toString( debitAccountCreditTransactionType.getObjectID() ) );

    TransactionType creditAccountDebitTransactionType =
        (TransactionType) readField( DEBIT_CREDIT_ACCOUNT_INDEX, transaction );
    element.setAttribute( "debitTransactionTypeForCreditAccount",
        XMLUtil.toString( creditAccountDebitTransactionType.getObjectID() ) );

    TransactionType creditAccountCreditTransactionType =
        (TransactionType) readField( CREDIT_CREDIT_ACCOUNT_INDEX, transaction );
    element.setAttribute( "creditTransactionTypeForCreditAccount",
        XMLUtil.toString( creditAccountCreditTransactionType.getObjectID() ) );

    DebitCreditType actValueType =
        (DebitCreditType) readField( ACTIVATION_VALUE_TYPE_INDEX, transaction );
    element.setAttribute( "activationAccountValueType",
        XMLUtil.toString( actValueType.name() ) );

    Boolean isOneSaldoSwitchPerPartner = (Boolean) readField( PER_PARTNER_INDEX, transaction );
    element.setAttribute( "isSaldoSwitchPerLegalEntityPartner",
        XMLUtil.toString( isOneSaldoSwitchPerPartner.booleanValue() ) );

    return element;
  }


  /**
   * Brings only the four transaction-type slots in line with a container; the value type and the
   * flag are left untouched. For each slot, the stored type's object ID is compared with the
   * container view's ID. Only when they differ is the type looked up in IdentifiableManager and
   * rewritten. Example: if only the credit account's debit type changed, one lookup and one write
   * happen and the other three slots stay as they are.
   */
  public void updateTransactionTypes( SaldoSwitchBookingInformationContainer p_container ) {
    Transaction transaction = Transaction.current();

    TransactionType debitAccountDebitTransactionType =
        (TransactionType) readField( DEBIT_DEBIT_ACCOUNT_INDEX, transaction );
    if ( debitAccountDebitTransactionType.getObjectID() != p_container
        .getDebitTransactionTypeForDebitAccount().getObjectID() ) {
      IdentifiableManager identifiableModel = IdentifiableManager.current();
      debitAccountDebitTransactionType =
          (TransactionType) identifiableModel.getIdentifiableThrowRuntimeException( p_container
              .getDebitTransactionTypeForDebitAccount().getObjectID() );
      writeField( debitAccountDebitTransactionType, DEBIT_DEBIT_ACCOUNT_INDEX, transaction );
    }


    // Slots are checked in the order 0, 2, 1, 3. Each check touches only its own slot, so the
    // order does not change the result.
    TransactionType creditAccountDebitTransactionType =
        (TransactionType) readField( DEBIT_CREDIT_ACCOUNT_INDEX, transaction );
    if ( creditAccountDebitTransactionType.getObjectID() != p_container
        .getDebitTransactionTypeForCreditAccount().getObjectID() ) {
      IdentifiableManager identifiableModel = IdentifiableManager.current();
      creditAccountDebitTransactionType =
          (TransactionType) identifiableModel.getIdentifiableThrowRuntimeException( p_container
              .getDebitTransactionTypeForCreditAccount().getObjectID() );
      writeField( creditAccountDebitTransactionType, DEBIT_CREDIT_ACCOUNT_INDEX, transaction );
    }


    TransactionType debitAccountcreditTransactionType =
        (TransactionType) readField( CREDIT_DEBIT_ACCOUNT_INDEX, transaction );
    if ( debitAccountcreditTransactionType.getObjectID() != p_container
        .getCreditTransactionTypeForDebitAccount().getObjectID() ) {
      IdentifiableManager identifiableModel = IdentifiableManager.current();
      debitAccountcreditTransactionType =
          (TransactionType) identifiableModel.getIdentifiableThrowRuntimeException( p_container
              .getCreditTransactionTypeForDebitAccount().getObjectID() );
      writeField( debitAccountcreditTransactionType, CREDIT_DEBIT_ACCOUNT_INDEX, transaction );
    }


    TransactionType creditAccountcreditTransactionType =
        (TransactionType) readField( CREDIT_CREDIT_ACCOUNT_INDEX, transaction );
    if ( creditAccountcreditTransactionType.getObjectID() != p_container
        .getCreditTransactionTypeForCreditAccount().getObjectID() ) {
      IdentifiableManager identifiableModel = IdentifiableManager.current();
      creditAccountcreditTransactionType =
          (TransactionType) identifiableModel.getIdentifiableThrowRuntimeException( p_container
              .getCreditTransactionTypeForCreditAccount().getObjectID() );
      writeField( creditAccountcreditTransactionType, CREDIT_CREDIT_ACCOUNT_INDEX, transaction );
    }
  }


  /**
   * Writes slot 4, the same as setActivationAccountValueType.
   */
  public void updateActivationValueType( DebitCreditType type ) {
    Transaction transaction = Transaction.current();
    writeField( type, ACTIVATION_VALUE_TYPE_INDEX, transaction );
  }


  /**
   * Resets one account's pair of transaction types to the default type. True resets slots 0 and 1
   * (the debit account); false resets slots 2 and 3 (the credit account). The other pair keeps its
   * values.
   */
  public void resetTransactionType( boolean isDebitAccount ) {
    Transaction transaction = Transaction.current();
    DefaultTransactionType defaultTransactionType =
        SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType();

    if ( isDebitAccount ) {
      writeField( defaultTransactionType, DEBIT_DEBIT_ACCOUNT_INDEX, transaction );
      writeField( defaultTransactionType, CREDIT_DEBIT_ACCOUNT_INDEX, transaction );
    } else {
      writeField( defaultTransactionType, DEBIT_CREDIT_ACCOUNT_INDEX, transaction );
      writeField( defaultTransactionType, CREDIT_CREDIT_ACCOUNT_INDEX, transaction );
    }
  }



  /**
   * Reads a slot through the change manager of the given transaction. Since +index + 0 adds
   * nothing, slot numbers 0 to 5 reach the change manager unchanged.
   */
  private Object readField( int index, Transaction transaction ) {
    return _ln_getChangeManager( transaction ).getFieldValue( this, +index + 0, transaction );
  }



  /**
   * Write counterpart of readField, passing the same unchanged index.
   */
  private void writeField( Object value, int index, Transaction transaction ) {
    _ln_getChangeManager( transaction ).setFieldValue( this, +index + 0, value, transaction );
  }



  /**
   * Swap slots come after the superclass's fields: index 0 maps to super._ln_getFieldCount(). For
   * example, if the superclass reports 3 fields, index 2 becomes 5.
   */
  private Object readSwapField( int index, Transaction transaction ) {
    return transaction.readSwapData( this, +index + super._ln_getFieldCount() );
  }



  /**
   * Casts the value to Data before handing it to the transaction, so a value of any other type
   * fails with ClassCastException.
   */
  private void writeSwapField( Object value, int index, Transaction transaction ) {
    transaction.writeSwapData( this, +index + super._ln_getFieldCount(), (Data) value );
  }


  /**
   * Hands the element to DefaultPersistentObject. Unlike the three constructors above, this one
   * writes no slot itself.
   */
  public SaldoSwitchBookingInformation( LogConstructorElement element ) {
    super( element );
  }

  /**
   * Same as the constructor above: the superclass receives the element and no slot is written
   * here.
   */
  public SaldoSwitchBookingInformation( InstanceConstructorElement element ) {
    super( element );
  }

  /**
   * Returns the exception unchanged, so the catch blocks below rethrow the same
   * IllegalStateException.
   */
  private static IllegalStateException wrapIllegalStateException( IllegalStateException e ) {
    return e;
  }

  /**
   * Maps a slot index to its field; case 5 boxes the primitive flag. Any index outside 0 to 5
   * falls through the switch and ends in IllegalStateException "wrong index".
   */
  @Override
  public Object _ln_getFieldValue( int index ) {
    try {
      switch ( index ) {

        case 0:
          return debitTransactionTypeForDebitAccount;

        case 1:
          return creditTransactionTypeForDebitAccount;

        case 2:
          return debitTransactionTypeForCreditAccount;

        case 3:
          return creditTransactionTypeForCreditAccount;

        case 4:
          return activationAccountValueType;

        case 5:
          return saldoSwitchPerLegalEntityPartner;

      }
    } catch ( IllegalStateException x ) {
      throw wrapIllegalStateException( x );
    }

    throw new IllegalStateException( "wrong index: " + index );
  }


  /**
   * Assigns one field by slot index, casting to that slot's type. A value of the wrong type throws
   * ClassCastException, and case 5 unboxes the Boolean.
   */
  @Override
  public void _ln_setFieldValue( int index, Object newValue ) {
    try {
      switch ( index ) {

        case 0:
          debitTransactionTypeForDebitAccount = (TransactionType) newValue;
          return;

        case 1:
          creditTransactionTypeForDebitAccount = (TransactionType) newValue;
          return;

        case 2:
          debitTransactionTypeForCreditAccount = (TransactionType) newValue;
          return;

        case 3:
          creditTransactionTypeForCreditAccount = (TransactionType) newValue;
          return;

        case 4:
          activationAccountValueType = (DebitCreditType) newValue;
          return;

        case 5:
          saldoSwitchPerLegalEntityPartner = (Boolean) newValue;
          return;

      }
    } catch ( IllegalStateException x ) {
      throw wrapIllegalStateException( x );
    }

    throw new IllegalStateException( "wrong index: " + index );
  }


  /**
   * Must equal the number of case labels in the _ln_ switches, which is six here.
   */
  @Override
  public int _ln_getFieldCount() {
    return 6;
  }

  /**
   * Slot names. Case 5 returns the XML attribute name isSaldoSwitchPerLegalEntityPartner, not the
   * field name saldoSwitchPerLegalEntityPartner.
   */
  @Override
  public String _ln_getFieldName( int index ) {
    try {
      switch ( index ) {

        case 0:
          return "debitTransactionTypeForDebitAccount";

        case 1:
          return "creditTransactionTypeForDebitAccount";

        case 2:
          return "debitTransactionTypeForCreditAccount";

        case 3:
          return "creditTransactionTypeForCreditAccount";

        case 4:
          return "activationAccountValueType";

        case 5:
          return "isSaldoSwitchPerLegalEntityPartner";

      }
    } catch ( IllegalStateException x ) {
      throw wrapIllegalStateException( x );
    }

    throw new IllegalStateException( "wrong index: " + index );
  }


  /**
   * Reports each of the six slots as not swapped. Indices outside 0 to 5 throw, as in the other
   * _ln_ methods.
   */
  @Override
  public boolean _ln_isSwappedField( int index ) {
    try {
      switch ( index ) {

        case 0:
          return false;

        case 1:
          return false;

        case 2:
          return false;

        case 3:
          return false;

        case 4:
          return false;

        case 5:
          return false;

      }
    } catch ( IllegalStateException x ) {
      throw wrapIllegalStateException( x );
    }

    throw new IllegalStateException( "wrong index: " + index );
  }

}
