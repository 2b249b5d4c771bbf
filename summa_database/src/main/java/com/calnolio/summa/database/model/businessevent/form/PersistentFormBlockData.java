package com.calnolio.summa.database.model.businessevent.form;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormData;

import java.util.Set;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Defines the form BE block data and implements general parts of the data that you can enter on a
 * BE form.
 */
@Persistent
public interface PersistentFormBlockData {

  /** Adds all accounts that have to be booked on the master journal into the passed set. */
  public void fillMasterAccounts(Set accounts);

  /** Adds all journals that this form booking depends on into the set. */
  public void fillSourceJournals(Journal masterJournal, Set<Journal> journals);

  /**
   * Replaces the accounts in the form block data object by other accounts.
   *
   * @return true iff any account was replaced
   */
  public boolean replaceAccounts(Set valueHolders, Account account);

  /**
   * Replaces the profit centers in the form block data object by another profit center.
   *
   * @return true iff any profit center was replaced
   */
  public boolean replaceProfitCenters(Set<ProfitCenter> profitCenters, ProfitCenter pc);

  /**
   * Checks if the form block data takes an attribute from the accounts, and checks on changes.
   *
   * @return true iff the attribute of any of the passed accounts has changed
   */
  public boolean decimalDigitsChanged(Set[] accounts, int[] newDigits, int[] oldDigits);

  /**
   * Checks if the form block data takes an attribute from the accounts, and checks on changes.
   *
   * @return true iff the attribute of any of the passed accounts has changed
   */
  public boolean invertViewValuesChanged(Set<Account> accounts);

  /**
   * Checks if the form block data takes an attribute from the transaction categories, and checks on
   * changes.
   *
   * @return true iff the attribute of any of the passed transaction categories has changed
   */
  public boolean transactionCategoryChanged(Set[] usages,
                                            TransactionCategory[] oldCategories,
                                            TransactionCategory newCategory);

  /** Fills the watched subjects for the passed killing vetoable set. */
  public void fillKillingVetoerSubjects(KillingVetoableSet set);

  /**
   * Registers any account listened to by this parameter data with the associated journal listener.
   */
  public void registerOnlyDeltaOrBalanceAccounts(ListenerRegistrationHelper registrationHelper);

  /**
   * Checks with the helper if the parameter data contains a delta or balance account that is listed
   * for the journal when moving the provided account.
   */
  public void checkDeltaOrBalanceAccountMoving(AccountUtil.UserMoveAccountHelper moveAccountHelper);

  /**
   * Generates the non-persistent form block data.
   *
   * @param formData that is required for calculations
   * @return the FormBlockData object
   */
  public FormBlockData generateBlockData(FormData formData);

  /**
   * Creates an XMLElement with the given name and ID of the object, including any subobjects.
   *
   * @param tag the name of the XMLElement to be created
   * @return associated XMLElement
   */
  public LNElement getXMLElement(final String tag);

  /**
   * By default a block gives no description for a booking entry.
   */
  @Nullable
  default String getDescription(BookingEntry bookingEntry) {
    return null;
  }

  /**
   * A persistent form parameter with four slots: a label, a value holder (an account or a
   * position), and an optional transaction type and legal entity partner.
   */
  @SuppressWarnings("RedundantThrows")
  @Persistent
  public abstract static class ParameterData extends DefaultPersistentObject
      implements DefaultObjectGraphMember {

    /** The label of the parameter. */
    private String label;

    /** The value holder of the parameter, e.g. the affected account or position. */
    private ValueHolder valueHolder;

    /** The transaction type to book. It is an optional field, therefore it might be null. */
    private TransactionType transactionType;

    /** The legal entity partner. It is an optional field, therefore it might be null. */
    private LegalEntityPartner legalEntityPartner;

    // persistent field indices
    private static int labelIndex = 0;
    /**
     * These indices must match the switch cases in _ln_getFieldValue, _ln_setFieldValue,
     * _ln_getFieldName and _ln_isSwappedField. endIndex equals the count returned by
     * _ln_getFieldCount, which is 4.
     */
    private static int valueHolderIndex = 1;
    private static int transactionTypeIndex = 2;
    private static int legalEntityPartnerIndex = 3;
    private static int endIndex = 4;

    // constructor ///////////////////////////////////////////////////////////

    /** Creates a parameter data object based on its data. */
    public ParameterData(FormBlockData.ParameterData data) {
      super();

      // All field access goes through the change manager of the current transaction, never through
      // the Java fields directly.
      Transaction txn = Transaction.current();
      // View objects from the non-persistent data are resolved to persistent objects by their
      // object ID. Null parts leave the field unset, so it stays null.
      if (data.getValueHolder() != null) {
        writeField(
            (ValueHolder) IdentifiableManager.current()
                .getIdentifiableThrowRuntimeException(data.getValueHolder().getObjectID()),
            valueHolderIndex,
            txn);
      }
      if (data.getLabel() != null) {
        writeField(data.getLabel(), labelIndex, txn);
      }
      if (data.getTransactionType() != null) {
        writeField(
            (TransactionType) IdentifiableManager.current()
                .getIdentifiableThrowRuntimeException(data.getTransactionType().getObjectID()),
            transactionTypeIndex,
            txn);
      }
      if (data.getLegalEntityPartner() != null) {
        writeField(
            (LegalEntityPartner) IdentifiableManager.current()
                .getIdentifiableThrowRuntimeException(data.getLegalEntityPartner().getObjectID()),
            legalEntityPartnerIndex,
            txn);
      }
    }

    /**
     * Creates a new parameter data object from an XML element.
     *
     * @param element - the XMLElement that contains the persistent data
     */
    public ParameterData(final LNElement element) {
      readFromXML(element);
    }

    // general purpose java methods //////////////////////////////////////////

    /** Called to fill all data in the passed FormBlockData.ParameterData. */
    public void fill(FormBlockData.ParameterData data) {
      Transaction txn = Transaction.current();

      // Only non-null fields are copied, so the target keeps whatever it already held for absent
      // ones.
      if ((ValueHolder)readField(valueHolderIndex, txn) != null) {
        data.setValueHolder(((ValueHolder)readField(valueHolderIndex, txn)).createIdentifiableView());
      }
      if ((TransactionType)readField(transactionTypeIndex, txn) != null) {
        data.setTransactionType(((TransactionType)readField(transactionTypeIndex, txn)).createIdentifiableView());
      }
      if ((LegalEntityPartner)readField(legalEntityPartnerIndex, txn) != null) {
        data.setLegalEntityPartner(((LegalEntityPartner)readField(legalEntityPartnerIndex, txn)).createIdentifiableView());
      }
      if ((String)readField(labelIndex, txn) != null) {
        data.setLabel((String)readField(labelIndex, txn));
      }
    }

    /**
     * Gets the label of this parameter.
     *
     * @return the label; may be null
     */
    public String getLabel() {
      Transaction txn = Transaction.current();

      return (java.lang.String)readField(labelIndex, txn);
    }

    /** Returns the ValueHolder for the transaction */
    public ValueHolder getValueHolder() {
      Transaction txn = Transaction.current();

      return (com.calnolio.summa.database.model.financial.ValueHolder)readField(valueHolderIndex, txn);
    }

    /**
     * Returns the BookableAccount for the transaction. If the valueHolder is a position, it returns
     * the position's account.
     */
    public BookableAccount getBookableValueHolder() {
      Transaction txn = Transaction.current();

      ValueHolder valueHolder = (ValueHolder)readField(valueHolderIndex, txn);
      // A parameter without a value holder yields null instead of an exception.
      if (valueHolder == null) {
        return null;
      }

      if (valueHolder instanceof BookableAccount) {
        return (BookableAccount)valueHolder;

      } else if (valueHolder instanceof FinancialPosition) {
        // The position's account is fetched, or created if it does not exist, so a position-backed
        // parameter always yields an account here.
        return ((FinancialPosition)valueHolder).getOrCreatePositionAccount();

      } else {
        // Any value holder that is neither a bookable account nor a financial position is rejected
        // with an exception rather than null.
        throw new ClassCastException(
            "Not a Bookable Object: "
                + valueHolder
                + ", Class: "
                + valueHolder.getClass().getName());
      }
    }

    /** Returns the TransactionType; return may be null */
    public TransactionType getTransactionType() {
      Transaction txn = Transaction.current();

      return (com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType)readField(transactionTypeIndex, txn);
    }

    /** Returns the LegalEntityPartner; return may be null */
    public LegalEntityPartner getLegalEntityPartner() {
      Transaction txn = Transaction.current();

      return (com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner)readField(legalEntityPartnerIndex, txn);
    }

    /**
     * If the form parameter has a valueHolder, returns the transactionType associated with the
     * parameter.
     */
    public TransactionType getTransactionTypeToBook() {
      Transaction txn = Transaction.current();

      // A stored transaction type is only booked together with a value holder. Without one, null
      // is returned even if a type is set.
      if ((ValueHolder)readField(valueHolderIndex, txn) != null) {
        return getTransactionType();
      }
      return null;
    }

    /**
     * Registers the account, the legal entity partner (or the default one) and the transaction type
     * of the parameter data with the registration class.
     */
    public void register(FormBookingHandler registration) {
      Transaction txn = Transaction.current();

      BookableAccount account = null;
      if ((ValueHolder)readField(valueHolderIndex, txn) instanceof BookableAccount) {
        account = (BookableAccount)(ValueHolder)readField(valueHolderIndex, txn);
      } else if ((ValueHolder)readField(valueHolderIndex, txn) instanceof FinancialPosition) {
        // This uses getPositionAccount, not getOrCreatePositionAccount as getBookableValueHolder
        // does. If a position has no account yet, no account is registered.
        account = ((FinancialPosition)(ValueHolder)readField(valueHolderIndex, txn)).getPositionAccount();
      }
      if (account != null) {
        registration.registerAccount(account);
      }

      LegalEntityPartner lep = (LegalEntityPartner)readField(legalEntityPartnerIndex, txn);
      // When the parameter has no partner, the default partner from the facade is registered
      // instead.
      if (lep == null) {
        lep = SummaRoot.current().getLegalEntityPartnerFacade().getDefaultLegalEntityPartner();
      }
      // Only LegalEntityPartnerItem instances are registered; any other kind of partner, including
      // the default, is skipped.
      if (lep instanceof LegalEntityPartnerItem) {
        registration.registerLegalEntityPartner((LegalEntityPartnerItem)lep);
      }

      if ((TransactionType)readField(transactionTypeIndex, txn) != null) {
        registration.registerTransactionType((TransactionType)readField(transactionTypeIndex, txn));
      }
    }

    /**
     * Fills the watched subjects for the passed killing vetoable set: the transaction type, the
     * legal entity partner and, unless it is an account, the value holder.
     */
    public void fillKillingVetoerSubjects(KillingVetoableSet watchedSubjects) {
      Transaction txn = Transaction.current();

      // The transaction type and partner are added exactly as read, including when they are null.
      watchedSubjects.add((TransactionType)readField(transactionTypeIndex, txn));
      watchedSubjects.add((LegalEntityPartner)readField(legalEntityPartnerIndex, txn));
      // Accounts are deliberately kept out of the watched subjects. Positions and other value
      // holders are added.
      if (!((ValueHolder)readField(valueHolderIndex, txn) instanceof Account)) {
        watchedSubjects.add((ValueHolder)readField(valueHolderIndex, txn));
      }
    }

    /**
     * Replaces the value holder by the target account if it, or the account of its position, is in
     * the "original" set.<br>
     * If the target supports the current transaction type, it is kept, otherwise the transaction
     * type is set to null.
     *
     * @return true iff any account was replaced
     */
    public boolean replaceAccounts(Set originals, Account target) {
      Transaction txn = Transaction.current();
      // A parameter without a value holder is never changed, and its transaction type is left as
      // is.
      if ((ValueHolder)readField(valueHolderIndex, txn) == null) {
        return false;
      }
      // A direct match on the value holder swaps it for the target account. The transaction type
      // is then kept or cleared according to the target's category.
      if (originals.contains((ValueHolder)readField(valueHolderIndex, txn))) {
        writeField(target, valueHolderIndex, txn);
        // new transaction type check
        if ((TransactionType)readField(transactionTypeIndex, txn)
            == null) // let's assume this entry does not contain any transaction type
        return true;
        else if (target.getTransactionCategory().containsTransactionType((TransactionType)readField(transactionTypeIndex, txn)))
          return true; // target supports old transaction type, keep old transaction type
        else {
          // The old type is not in the target's transaction category, so it is cleared rather than
          // leaving a type the new account cannot book.
          writeField(null, transactionTypeIndex, txn); // target doesn't support old transaction
          // type, reset transaction type
          return true;
        }

      } else if ((ValueHolder)readField(valueHolderIndex, txn) instanceof FinancialPosition) {
        FinancialPosition oldPosition = (FinancialPosition)(ValueHolder)readField(valueHolderIndex, txn);
        // A position whose account is not among the originals is left unchanged.
        if (!originals.contains(oldPosition.getPositionAccount())) return false;
        writeField(target, valueHolderIndex, txn);
        // new transaction type check
        if ((TransactionType)readField(transactionTypeIndex, txn)
            == null) // let's assume this entry does not contain any transaction type
        return true;
        else if (target.getTransactionCategory().containsTransactionType((TransactionType)readField(transactionTypeIndex, txn)))
          return true; // target supports old transaction type, keep old transaction type
        else {
          writeField(null, transactionTypeIndex, txn); // target doesn't support old transaction
          // type, reset transaction type
          return true;
        }
      } else return false;
    }

    /**
     * Creates the XMLElement representation of this instance.
     *
     * @param name of the XMLElement to create
     */
    public LNElement getXMLElement(final String name) {
      Transaction txn = Transaction.current();

      LNElement elem = new LNElement(name);
      // These attribute names must match the ones read in readFromXML. Null fields write no
      // attribute, and on reading they come back as null.
      if ((String)readField(labelIndex, txn) != null) {
        elem.setAttribute("label", XMLUtil.toString((String)readField(labelIndex, txn)));
      }
      // References are stored by object ID only and must be resolvable again when the element is
      // read back.
      if ((ValueHolder)readField(valueHolderIndex, txn) != null) {
        elem.setAttribute("valueHolderOID",
            XMLUtil.toString(((ValueHolder)readField(valueHolderIndex, txn)).getObjectID()));
      }
      if ((TransactionType)readField(transactionTypeIndex, txn) != null) {
        elem.setAttribute(
            "transactionTypeOID",
            XMLUtil.toString(((TransactionType)readField(transactionTypeIndex, txn)).getObjectID()));
      }
      if ((LegalEntityPartner)readField(legalEntityPartnerIndex, txn) != null) {
        elem.setAttribute(
            "legalEntityPartnerOID",
            XMLUtil.toString(((LegalEntityPartner)readField(legalEntityPartnerIndex, txn)).getObjectID()));
      }
      return elem;
    }

    /**
     * Reads the parameter data from an XMLElement.
     *
     * @param elem is an XMLElement that contains the parameter data
     */
    private void readFromXML(final LNElement elem) {
      Transaction txn = Transaction.current();

      if (XMLUtil.containsAttribute(elem, "label")) {
        writeField(XMLUtil.getString(elem, "label"), labelIndex, txn);
      }
      // Only positive object IDs are restored; a value of zero or below leaves the field null. The
      // value holder is resolved through the legacy import mapping, unlike the other references.
      if (XMLUtil.getLong(elem, "valueHolderOID") > 0) {
        writeField(
            (ValueHolder) XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(
                XMLUtil.getLong(elem, "valueHolderOID")),
            valueHolderIndex,
            txn);
      }
      // The transaction type and partner are resolved from the element's own attribute. This uses
      // the "ThrowRuntimeException" lookup variant, unlike the legacy import mapping used for the
      // value holder.
      if (XMLUtil.getLong(elem, "transactionTypeOID") > 0) {
        writeField(
            (TransactionType) XMLRestoreContext.getIdentifiableThrowRuntimeException(elem, "transactionTypeOID"),
            transactionTypeIndex,
            txn);
      }
      if (XMLUtil.getLong(elem, "legalEntityPartnerOID") > 0) {
        writeField(
            (LegalEntityPartner) XMLRestoreContext.getIdentifiableThrowRuntimeException(elem, "legalEntityPartnerOID"),
            legalEntityPartnerIndex,
            txn);
      }
    }

    /**
     * Sets the value holder.
     *
     * @param valueHolder - ValueHolder to set
     */
    protected void legacySetValueHolder(ValueHolder valueHolder) {
      Transaction txn = Transaction.current();

      // This writes the value holder directly, without the transaction type check done by
      // replaceAccounts.
      writeField(valueHolder, valueHolderIndex, txn);
    }

    /** {@inheritDoc} */
    public Object _ln_getFieldValue(int index) {
      switch (index) {
        case 0:
          return this.label;
        case 1:
          return this.valueHolder;
        case 2:
          return this.transactionType;
        case 3:
          return this.legalEntityPartner;
        default:
          throw new IllegalStateException("wrong index: " + index);
      }
    }

    /** {@inheritDoc} */
    public void _ln_setFieldValue(int index, Object data) {
      switch (index) {
        case 0:
          this.label = (java.lang.String)data;
          return;
        case 1:
          this.valueHolder = (com.calnolio.summa.database.model.financial.ValueHolder)data;
          return;
        case 2:
          this.transactionType = (com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType)data;
          return;
        case 3:
          this.legalEntityPartner = (com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner)data;
          return;
        default:
          throw new IllegalStateException("wrong index: " + index);
      }
    }

    /** {@inheritDoc} */
    public int _ln_getFieldCount() {
      // This must equal endIndex and the number of cases below. DefaultParameterData relies on it
      // to place its own field at slot 4.
      return 4;
    }

    /** {@inheritDoc} */
    public String _ln_getFieldName(int index) {
      switch (index) {
        case 0:
          return "label";
        case 1:
          return "valueHolder";
        case 2:
          return "transactionType";
        case 3:
          return "legalEntityPartner";
        default:
          throw new IllegalStateException("wrong index: " + index);
      }
    }

    /** {@inheritDoc} */
    public boolean _ln_isSwappedField(int index) {
      // None of the four fields is swapped, so all of them are handled by the change manager
      // rather than through swap data.
      switch (index) {
        case 0:
          return false;
        case 1:
          return false;
        case 2:
          return false;
        case 3:
          return false;
        default:
          throw new IllegalStateException("wrong index: " + index);
      }
    }

    /** Reads a persistent field of this class through the change manager. */
    private Object readField(int index, Transaction txn) {
      // An offset of 0 puts label, valueHolder, transactionType and legalEntityPartner in slots 0
      // to 3, as the _ln_ switches expect.
      return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
    }

    /** Writes a persistent field of this class through the change manager. */
    private void writeField(Object value, int index, Transaction txn) {
      _ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
    }

    private Object readSwapData(int index, Transaction txn) {
      return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapData(Object value, int index, Transaction txn) {
      txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Initialization intended for loading from persistent store and transient swapping.
     *
     * @param element the log constructor element
     */
    public ParameterData(LogConstructorElement element) {
      super(element);
    }

    /**
     * Initialization intended for new instances.
     *
     * @param element the instance constructor element
     */
    public ParameterData(InstanceConstructorElement element) {
      super(element);
    }
  }

  /**
   * Extends ParameterData with a profit center stored in a fifth persistent slot. The type
   * parameter E is not used by the shown code.
   */
  @SuppressWarnings("RedundantThrows")
  @Persistent
  public static class DefaultParameterData<E extends LegalEntityPartner> extends ParameterData
      implements DefaultObjectGraphMember {

    /** Saves the profit center affected by the parameter. */
    private ProfitCenter profitCenter;

    // persistent field indices, relative to the super class fields
    private static int profitCenterIndex = 0;
    private static int endIndex = 1;

    /** Creates a parameter data object based on its data. */
    public DefaultParameterData(FormBlockData.ParameterData data) {
      super(data);

      Transaction txn = Transaction.current();
      // The base fields are written by super(data) first, then the profit center is written if it
      // is set.
      if (data.getProfitCenter() != null) {
        writeProfitCenterField(
            (ProfitCenter) IdentifiableManager.current()
                .getIdentifiableThrowRuntimeException(data.getProfitCenter().getObjectID()),
            profitCenterIndex,
            txn);
      }
    }

    /**
     * Creates a new parameter data object from an XML element.
     *
     * @param element - the XMLElement that contains the persistent data
     */
    public DefaultParameterData(final LNElement element) {
      // The base constructor restores the four base attributes first, and only then is the profit
      // center read from the same element.
      super(element);
      readProfitCenterFromXML(element);
    }

    // general purpose java methods //////////////////////////////////////////

    /** {@inheritDoc} */
    public void fill(FormBlockData.ParameterData data) {
      Transaction txn = Transaction.current();

      super.fill(data);
      if ((ProfitCenter)readProfitCenterField(profitCenterIndex, txn) != null) {
        data.setProfitCenter(((ProfitCenter)readProfitCenterField(profitCenterIndex, txn)).createIdentifiableView());
      }
    }

    /** Gets the profit center affected by the form parameter. */
    public ProfitCenter getProfitCenter() {
      Transaction txn = Transaction.current();

      return (com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter)readProfitCenterField(profitCenterIndex, txn);
    }

    /**
     * Replaces the profit centers in the "original" set by the given target profit center.<br>
     * Will not replace -- if any -- an existing value holder!
     *
     * @return true iff any profit center was replaced
     */
    public boolean replaceProfitCenters(Set<ProfitCenter> originals, ProfitCenter target) {
      Transaction txn = Transaction.current();

      // A missing profit center is never replaced. The value holder is not touched here in any
      // case.
      if ((ProfitCenter)readProfitCenterField(profitCenterIndex, txn) == null) {
        return false;
      }
      if (originals.contains((ProfitCenter)readProfitCenterField(profitCenterIndex, txn))) {
        writeProfitCenterField(target, profitCenterIndex, txn);
        return true;
      } else {
        return false;
      }
    }

    /**
     * Registers all required objects of the parameter data, including the profit center, with the
     * registration class.
     */
    @Override
    public void register(FormBookingHandler registration) {
      Transaction txn = Transaction.current();

      // The base objects are registered first, and then the profit center if one is set.
      super.register(registration);
      if ((ProfitCenter)readProfitCenterField(profitCenterIndex, txn) != null) {
        registration.registerProfitCenter((ProfitCenter)readProfitCenterField(profitCenterIndex, txn));
      }
    }

    /** Sets the profit center. */
    protected void legacySetProfitCenter(ProfitCenter pc) {
      Transaction txn = Transaction.current();

      writeProfitCenterField(pc, profitCenterIndex, txn);
    }

    public LNElement getXMLElement(final String name) {
      Transaction txn = Transaction.current();

      // This extends the base element with profitCenterOID; readProfitCenterFromXML reads it back
      // under the same name.
      LNElement elem = super.getXMLElement(name);
      if ((ProfitCenter)readProfitCenterField(profitCenterIndex, txn) != null) {
        elem.setAttribute("profitCenterOID",
            XMLUtil.toString(((ProfitCenter)readProfitCenterField(profitCenterIndex, txn)).getObjectID()));
      }
      return elem;
    }

    private void readProfitCenterFromXML(final LNElement elem) {
      Transaction txn = Transaction.current();

      // As with the base fields, only a positive ID restores the profit center; otherwise it stays
      // null.
      if (XMLUtil.getLong(elem, "profitCenterOID") > 0) {
        writeProfitCenterField(
            (ProfitCenter) XMLRestoreContext.getIdentifiableThrowRuntimeException(elem, "profitCenterOID"),
            profitCenterIndex,
            txn);
      }
    }

    /** {@inheritDoc} */
    @Override
    public Object _ln_getFieldValue(int index) {
      // Slots 0 to 3 belong to ParameterData and are delegated to it; slot 4 (index - 4 == 0) is
      // the profit center. Any index of 5 or more throws.
      if (index < 4) {
        return super._ln_getFieldValue(index);
      }
      switch (index - 4) {
        case 0:
          return this.profitCenter;
        default:
          throw new IllegalStateException("wrong index: " + index);
      }
    }

    /** {@inheritDoc} */
    @Override
    public void _ln_setFieldValue(int index, Object data) {
      if (index < 4) {
        super._ln_setFieldValue(index, data);
        return;
      }
      switch (index - 4) {
        case 0:
          this.profitCenter = (ProfitCenter)data;
          return;
        default:
          throw new IllegalStateException("wrong index: " + index);
      }
    }

    /** {@inheritDoc} */
    @Override
    public int _ln_getFieldCount() {
      // Four inherited slots plus the profit center. This must stay equal to 4 + endIndex, and the
      // bound in the _ln_ methods must stay in step.
      return 5;
    }

    /** {@inheritDoc} */
    @Override
    public String _ln_getFieldName(int index) {
      if (index < 4) {
        return super._ln_getFieldName(index);
      }
      switch (index - 4) {
        case 0:
          return "profitCenter";
        default:
          throw new IllegalStateException("wrong index: " + index);
      }
    }

    /** {@inheritDoc} */
    @Override
    public boolean _ln_isSwappedField(int index) {
      if (index < 4) {
        return super._ln_isSwappedField(index);
      }
      switch (index - 4) {
        case 0:
          return false;
        default:
          throw new IllegalStateException("wrong index: " + index);
      }
    }

    /** Reads a persistent field of this class, placed after the four fields of the super class. */
    private Object readProfitCenterField(int index, Transaction txn) {
      // Profit center field indices are relative, so profitCenterIndex 0 maps to absolute slot 4,
      // right after the four ParameterData slots 0 to 3. This offset must agree with the "index -
      // 4" in the _ln_ accessors below.
      return _ln_getChangeManager(txn).getFieldValue(this, index + 4, txn);
    }

    /** Writes a persistent field of this class, placed after the four fields of the super class. */
    private void writeProfitCenterField(Object value, int index, Transaction txn) {
      _ln_getChangeManager(txn).setFieldValue(this, index + 4, value, txn);
    }

    private Object readProfitCenterSwapData(int index, Transaction txn) {
      return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeProfitCenterSwapData(Object value, int index, Transaction txn) {
      txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Initialization intended for loading from persistent store and transient swapping.
     *
     * @param element the log constructor element
     */
    public DefaultParameterData(LogConstructorElement element) {
      super(element);
    }

    /**
     * Initialization intended for new instances.
     *
     * @param element the instance constructor element
     */
    public DefaultParameterData(InstanceConstructorElement element) {
      super(element);
    }
  }
}
