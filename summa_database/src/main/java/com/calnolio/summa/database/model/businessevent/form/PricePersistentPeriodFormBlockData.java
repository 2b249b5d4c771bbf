/*
 * Persists a price-times-quantity block of a period form and turns it into bookings. Three parts
 * are held: a quantity row and a price row of monthly long values, each optionally tied to an
 * account, and a result parameter naming the account that receives quantity times price. Every
 * read and write of those parts goes through getBlockField and setBlockField, which route the call
 * through the current transaction's change manager at the block index plus one, matching the _ln_
 * accessor dispatch. The block can be built from its transient counterpart or from XML, converted
 * back by fillBlockData, written by fillXMLElement, and asked by account-maintenance callers to
 * report or swap the accounts and profit centers it uses.
 */
package com.calnolio.summa.database.model.businessevent.form;

import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PricePeriodFormBlockData;

import java.util.Objects;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UIUnicodeData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

public class PricePersistentPeriodFormBlockData extends AbstractPersistentPeriodFormBlockData
        implements DefaultObjectGraphMember {

    /**
     * Block-relative positions of the parts. getBlockField adds one, so quantity lives at
     * persistent field 1, price at 2 and the result at 3, the same numbering _ln_getFieldValue
     * decodes after handing index 0 to the superclass.
     */
    private static int QUANTITY_INDEX = 0;
    private static int PRICE_INDEX = 1;

    
    /**
     * Backing storage for the rows. The block code reads them only through getBlockField under a
     * transaction, while the _ln_ accessors touch these fields directly.
     */
    private DefaultLongRowData<LegalEntityPartnerItem> quantityRowData;
    private DefaultLongRowData<LegalEntityPartnerItem> priceRowData;
    // Booking side
    private DefaultParameterData<LegalEntityPartnerItem> resultData;
    private static int RESULT_INDEX = 2;
    private static int EXTRA_INDEX = 3;
    
    /**
     * Wraps each part of the transient block in a new persistent object and stores it through the
     * current transaction, so a transaction must be active when this runs.
     */
    public PricePersistentPeriodFormBlockData(PricePeriodFormBlockData blockData) {
    	super(blockData);
    	Transaction txn = Transaction.current();
    	setBlockField(new DefaultLongRowData<>(blockData.getQuantityRowData()), QUANTITY_INDEX, txn);
    	setBlockField(new DefaultLongRowData<>(blockData.getPriceRowData()), PRICE_INDEX, txn);
    	setBlockField(new DefaultParameterData<>(blockData.getResultData()), RESULT_INDEX, txn);
    }

    /**
     * The superclass reads its own part of the element first, then loadFromXML6 fills the three
     * block fields.
     */
    public PricePersistentPeriodFormBlockData(LNElement xmlElemet) {
        super(xmlElemet);
        loadFromXML6(xmlElemet);
    }

    /**
     * Posts bookings month by month. For each month the raw quantity and price are booked to their
     * own accounts when they are non-zero and an account is set. They are then turned into doubles
     * and multiplied, and the product is converted back to a long in the result account's units
     * and booked to the result account.
     */
    @Override
    public void createBookings(FormBookingHandler bookingHandler, FormValueContext formValueContext,
            PersistentPeriodFormParameter parameter) {
    	Transaction txn = Transaction.current();
    	BookableAccount resultAccount = ((DefaultParameterData<LegalEntityPartnerItem>)getBlockField(RESULT_INDEX, txn)).getBookableValueHolder();
    	// Without a result account nothing is booked at all, not even quantity or price; the
    	// handler is only told that the account is missing.
    	if (resultAccount == null) {
    		bookingHandler.addMissingProperty((UIUnicodeData) UIText.DE("Kein Konto angegeben."));
    		return;
    	}
        BookableAccount quantityAccount = ((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(QUANTITY_INDEX, txn)).getBookableValueHolder();
        BookableAccount priceAccount = ((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(PRICE_INDEX, txn)).getBookableValueHolder();
        ProfitCenter quantityProfitCenter = (ProfitCenter) getProfitCenter(((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(QUANTITY_INDEX, txn)).getProfitCenter(), parameter); //quantityRowData
        ProfitCenter priceProfitCenter = (ProfitCenter) getProfitCenter(((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(PRICE_INDEX, txn)).getProfitCenter(), parameter); //priceRowData
        ProfitCenter resultProfitCenter = (ProfitCenter) getProfitCenter(((DefaultParameterData<LegalEntityPartnerItem>)getBlockField(RESULT_INDEX, txn)).getProfitCenter(), parameter); //resultData
        // Whether each account books automatically is decided once before the loop. The price and
        // quantity flags stay false when no account is set, so isAutoBooking is never called with
        // null.
        boolean resultAutoBooking = isAutoBooking(resultAccount);

        boolean priceAutoBooking = priceAccount != null && isAutoBooking(priceAccount);
        boolean quantityAutoBooking = quantityAccount != null && isAutoBooking(quantityAccount);
        ((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(QUANTITY_INDEX, txn)).getParameterData().register(bookingHandler);
        ((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(PRICE_INDEX, txn)).getParameterData().register(bookingHandler);
        ((DefaultParameterData<LegalEntityPartnerItem>)getBlockField(RESULT_INDEX, txn)).register(bookingHandler);

        // Each month in the context's range is handled on its own, and every booking is dated on
        // the first day of that month.
        for (Month period : formValueContext.getTimeLevelMonthRange().toArray()) {
        	double quantity;
        	double price;
            long quantityValue = ((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(QUANTITY_INDEX, txn)).getValue(period.toPersistent());
            // A zero value or a row without an account produces no quantity booking, but the value
            // still feeds the result below.
            if (quantityValue != 0L && quantityAccount != null) {
                if (quantityAutoBooking) {
                    bookingHandler.addAutoBooking(quantityAccount, quantityProfitCenter,
                    		((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(QUANTITY_INDEX, txn)).getTransactionTypeToBook(), ((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(QUANTITY_INDEX, txn)).getLegalEntityPartner(),
                            LisaTimeUtil.toDate(period.getFirstDay()), quantityValue);
                } else {
                    bookingHandler.addBooking(quantityAccount, quantityProfitCenter,
                    		((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(QUANTITY_INDEX, txn)).getTransactionTypeToBook(), ((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(QUANTITY_INDEX, txn)).getLegalEntityPartner(),
                            LisaTimeUtil.toDate(period.getFirstDay()), quantityValue);
                }
            }
            // Without an account the long is read as fixed-point with the currency's decimal
            // digits, so with 2 digits a stored 250 gives a quantity of 2.5. With an account,
            // AccountUtil converts according to its account type instead.
            if (quantityAccount == null) {
            	quantity = 1.0 * quantityValue / Math.pow(10.0, formValueContext.getCurrencyDecimalDigits());
            } else {
            	AccountType accountType = quantityAccount.getAccountType();
            	assert accountType != null : "snh: accounts accountType is null";
            	quantity = AccountUtil.toDoubleValue(quantityValue, accountType, formValueContext.getCurrencyDecimalDigits());
            }
            long priceValue = ((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(PRICE_INDEX, txn)).getValue(period.toPersistent());
            // Price follows the same rules as quantity: it is booked only when non-zero and tied
            // to an account.
            if (priceValue != 0L && priceAccount != null) {
                if (priceAutoBooking) {
                    bookingHandler.addAutoBooking(priceAccount, priceProfitCenter,
                    		((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(PRICE_INDEX, txn)).getTransactionTypeToBook(), ((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(PRICE_INDEX, txn)).getLegalEntityPartner(),
                            LisaTimeUtil.toDate(period.getFirstDay()), priceValue);
                } else {
                    bookingHandler.addBooking(priceAccount, priceProfitCenter,
                    		((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(PRICE_INDEX, txn)).getTransactionTypeToBook(), ((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(PRICE_INDEX, txn)).getLegalEntityPartner(),
                            LisaTimeUtil.toDate(period.getFirstDay()), priceValue);
                }
            }
            // Same conversion as for quantity. For example, 1000 with 2 digits gives a price of
            // 10.0, so with the quantity above the product is 25.0.
            if (priceAccount == null) {
            	price = 1.0 * priceValue / Math.pow(10, formValueContext.getCurrencyDecimalDigits());
            } else {
            	AccountType accountType = priceAccount.getAccountType();
            	assert accountType != null : "snh: accounts accountType is null";
            	price = AccountUtil.toDoubleValue(priceValue, accountType, formValueContext.getCurrencyDecimalDigits());
            }
            AccountType accountType = resultAccount.getAccountType();
        	assert accountType != null : "snh: accounts accountType is null";
            // The double product is converted back to the long representation of the result
            // account's type, using the currency's digit count.
            long resultValue = AccountUtil.toLongValue(quantity * price, accountType, formValueContext.getCurrencyDecimalDigits());
            // Months whose converted result is zero add no result booking.
            if(resultValue == 0) continue;
            
            long bookingValue = resultValue;
    		// Only the result booking is negated for accounts with inverted values; quantity and
    		// price bookings keep their sign.
    		if (AccountValueAccessBridge.hasInvertedValues(resultAccount)) {
    			bookingValue = -bookingValue;
    		}
    		// Auto bookings and regular bookings take the same arguments. Only the handler method
    		// differs, chosen by the flag computed before the loop.
    		if (resultAutoBooking) {
                bookingHandler.addAutoBooking(resultAccount, resultProfitCenter,
                		((DefaultParameterData<LegalEntityPartnerItem>)getBlockField(RESULT_INDEX, txn)).getTransactionTypeToBook(), (LegalEntityPartnerItem) ((DefaultParameterData<LegalEntityPartnerItem>)getBlockField(RESULT_INDEX, txn)).getLegalEntityPartner(),
                        LisaTimeUtil.toDate(period.getFirstDay()), bookingValue);
            } else {
                bookingHandler.addBooking(resultAccount, resultProfitCenter,
                		((DefaultParameterData<LegalEntityPartnerItem>)getBlockField(RESULT_INDEX, txn)).getTransactionTypeToBook(), (LegalEntityPartnerItem) ((DefaultParameterData<LegalEntityPartnerItem>)getBlockField(RESULT_INDEX, txn)).getLegalEntityPartner(),
                        LisaTimeUtil.toDate(period.getFirstDay()), bookingValue);
            }
        }
    }

    /**
     * Finds the month of the booking entry's day and asks the quantity row for a description,
     * passing that month's value. It falls back to the price row when the quantity row returns
     * null, and the result part is never consulted. requireNonNull throws if the day cannot be
     * converted.
     */
    @Override
    @Nullable
    public String getDescription(BookingEntry be) {
    	Transaction txn = Transaction.current();
    	Month period = Objects.requireNonNull(LisaTimeUtil.dateToLisaDay(be.getDay())).toMonth();
    	String desc = ((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(QUANTITY_INDEX, txn)).getDescription(be, period, ((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(QUANTITY_INDEX, txn)).getValue(period.toPersistent()));
    	return desc != null ? desc : ((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(PRICE_INDEX, txn)).getDescription(be, period, ((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(PRICE_INDEX, txn)).getValue(period.toPersistent()));
    }

    /**
     * Adds to the set each of the three accounts that is set and books automatically; parts
     * without an account or with regular booking are left out.
     */
    @Override
    public void fillMasterAccounts(Set masters) {
    	Transaction txn = Transaction.current();
    	if (((DefaultParameterData<LegalEntityPartnerItem>)getBlockField(RESULT_INDEX, txn)).getBookableValueHolder() != null && isAutoBooking(((DefaultParameterData<LegalEntityPartnerItem>)getBlockField(RESULT_INDEX, txn)).getBookableValueHolder()))
    		masters.add(((DefaultParameterData<LegalEntityPartnerItem>)getBlockField(RESULT_INDEX, txn)).getBookableValueHolder());
    	if (((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(QUANTITY_INDEX, txn)).getBookableValueHolder() != null && isAutoBooking(((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(QUANTITY_INDEX, txn)).getBookableValueHolder()))
    		masters.add(((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(QUANTITY_INDEX, txn)).getBookableValueHolder());
    	if (((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(PRICE_INDEX, txn)).getBookableValueHolder() != null && isAutoBooking(((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(PRICE_INDEX, txn)).getBookableValueHolder()))
    		masters.add(((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(PRICE_INDEX, txn)).getBookableValueHolder());
    }
    
  /**
   * supportedSets, oldDigits and newDigits are parallel arrays indexed alike. For each row, the
   * first set containing that row's account supplies the old and new digit counts passed to the
   * row, and the price outcome is OR-ed with the quantity one. If any set contains the result
   * account, the method returns true regardless of the rows.
   */
  @Override
    public boolean decimalDigitsChanged(Set[] supportedSets, int[] oldDigits, int[] newDigits) {
	    Transaction txn = Transaction.current();
  		boolean ret = false;
  		for(int i=0; i<supportedSets.length; i++) {
  			if(supportedSets[i].contains(((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(QUANTITY_INDEX, txn)).getBookableValueHolder())) {
  				// Plain assignment is enough here, since ret is still false before this loop.
  				ret = ((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(QUANTITY_INDEX, txn)).decimalDigitsChanged(oldDigits[i], newDigits[i]);
  				break;
  			}
  		}
  		for(int i=0; i<supportedSets.length; i++) {
  			if(supportedSets[i].contains(((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(PRICE_INDEX, txn)).getBookableValueHolder())) {
  				// The row call sits before || so it runs even when ret is already true.
  				ret = ((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(PRICE_INDEX, txn)).decimalDigitsChanged(oldDigits[i], newDigits[i]) || ret; 
  				break;
  			}
  		}
  		for(int i=0; i<supportedSets.length; i++) {
  			if(supportedSets[i].contains(((DefaultParameterData<LegalEntityPartnerItem>)getBlockField(RESULT_INDEX, txn)).getBookableValueHolder())) {
  				return true;
  			}
  		}
  		return ret;
  	}

    /**
     * Lets each of the three parts swap any account in masters for replacement and reports whether
     * at least one changed. Writing the call before || changed keeps a later part's replacement
     * from being skipped once an earlier part reported a change.
     */
    @Override
    public boolean replaceAccounts(Set masters, Account replacement) {
    	Transaction txn = Transaction.current();
    	boolean changed = false;
    	changed = ((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(QUANTITY_INDEX, txn)).getParameterData().replaceAccounts(masters, replacement) || changed;
        changed = ((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(PRICE_INDEX, txn)).getParameterData().replaceAccounts(masters, replacement) || changed;
        changed = ((DefaultParameterData<LegalEntityPartnerItem>)getBlockField(RESULT_INDEX, txn)).replaceAccounts(masters, replacement) || changed;
        return changed;
    }

    /**
     * Same pattern as replaceAccounts, applied to the profit centers of all three parts.
     */
    @Override
    public boolean replaceProfitCenters(Set<ProfitCenter> masters, ProfitCenter replacement) {
    	Transaction txn = Transaction.current();
    	boolean changed = false;
        changed = ((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(QUANTITY_INDEX, txn)).getParameterData().replaceProfitCenters(masters, replacement) || changed;
        changed = ((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(PRICE_INDEX, txn)).getParameterData().replaceProfitCenters(masters, replacement) || changed;
        changed = ((DefaultParameterData<LegalEntityPartnerItem>)getBlockField(RESULT_INDEX, txn)).replaceProfitCenters(masters, replacement) || changed;
        return changed;
    }

    /**
     * Reports true when the account of any of the three parts is among masters; each check runs
     * regardless of earlier results.
     */
    @Override
    public boolean invertViewValuesChanged(Set<Account> masters) {
    	Transaction txn = Transaction.current();
    	boolean changed = false;
    	changed = masters.contains(((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(QUANTITY_INDEX, txn)).getBookableValueHolder()) || changed;
        changed = masters.contains(((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(PRICE_INDEX, txn)).getBookableValueHolder()) || changed;
        changed = masters.contains(((DefaultParameterData<LegalEntityPartnerItem>)getBlockField(RESULT_INDEX, txn)).getBookableValueHolder()) || changed;
        return changed;
    }

    /**
     * Hands the veto set to each part's parameter data in turn so each can add its own subjects.
     */
    @Override
    public void fillKillingVetoerSubjects(KillingVetoableSet set) {
    	Transaction txn = Transaction.current();
    	((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(QUANTITY_INDEX, txn)).getParameterData().fillKillingVetoerSubjects(set);
        ((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(PRICE_INDEX, txn)).getParameterData().fillKillingVetoerSubjects(set);
        ((DefaultParameterData<LegalEntityPartnerItem>)getBlockField(RESULT_INDEX, txn)).fillKillingVetoerSubjects(set);
    }

    
	/**
	 * Supplies the empty transient block that fillBlockData then populates.
	 */
	@Override
	protected AbstractPeriodFormBlockData createInstance() {
		return new PricePeriodFormBlockData();
	}

	/**
	 * Copies the persistent result, quantity and price parts into the transient block created by
	 * createInstance. The rows are filled together with the form data, while the result part is
	 * filled without it.
	 */
	@Override
	protected void fillBlockData(PeriodFormData data, AbstractPeriodFormBlockData instance) {
    	Transaction txn = Transaction.current();
		PricePeriodFormBlockData pricePersistentPeriodFormBlockData = (PricePeriodFormBlockData) instance;
		((DefaultParameterData<LegalEntityPartnerItem>)getBlockField(RESULT_INDEX, txn)).fill(pricePersistentPeriodFormBlockData.getResultData());
		AbstractPeriodFormBlockData.DefaultLongRowData quantity = pricePersistentPeriodFormBlockData.getQuantityRowData();

		((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(QUANTITY_INDEX, txn)).fill(data, quantity);
		AbstractPeriodFormBlockData.DefaultLongRowData price = pricePersistentPeriodFormBlockData.getPriceRowData();
		((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(PRICE_INDEX, txn)).fill(data, price);
		
		
	}

	
    /**
     * Reads the three parts from child elements named ResultData, PriceRowData and
     * QuantityRowData, the same names fillXMLElement writes, and stores them through the current
     * transaction.
     */
    private void loadFromXML6(LNElement xml) {
    	Transaction txn = Transaction.current();
        LNElement resultXml = xml.getChild("ResultData");
        // When no ResultData child exists, one is built from accountOID and profitCenterOID
        // attributes on the block element itself, so such XML still yields a result account and
        // profit center.
        if (resultXml == null) {
        	resultXml = new LNElement("ResultData");
        	resultXml.setAttribute("valueHolderOID", XMLUtil.toString(XMLUtil.getLong(xml, "accountOID")));
        	resultXml.setAttribute("profitCenterOID", XMLUtil.toString(XMLUtil.getLong(xml, "profitCenterOID")));
        }
        setBlockField(new DefaultParameterData<>(resultXml), RESULT_INDEX, txn);
        setBlockField(new DefaultLongRowData<>(xml.getChild("PriceRowData")), PRICE_INDEX, txn);
        setBlockField(new DefaultLongRowData<>(xml.getChild("QuantityRowData")), QUANTITY_INDEX, txn);

    }

    /**
     * Writes the parts as children under the names loadFromXML6 looks up, so the two methods must
     * keep those names in step.
     */
    @Override
    protected void fillXMLElement(LNElement formElement) {
    	Transaction txn = Transaction.current();
        formElement.addChild(((DefaultParameterData<LegalEntityPartnerItem>)getBlockField(RESULT_INDEX, txn)).getXMLElement("ResultData"));
        formElement.addChild(((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(PRICE_INDEX, txn)).getXMLElement("PriceRowData"));
        formElement.addChild(((DefaultLongRowData<LegalEntityPartnerItem>)getBlockField(QUANTITY_INDEX, txn)).getXMLElement("QuantityRowData"));
    
    }

    /**
     * Only the superclass constructor runs here; no block fields are set by this class.
     */
    public PricePersistentPeriodFormBlockData(LogConstructorElement instance) {
        super(instance);
    }

    public PricePersistentPeriodFormBlockData(InstanceConstructorElement instance) {
        super(instance);
    }




    /**
     * Indices below 1 belong to the superclass, and 1 to 3 map to quantity, price and result,
     * matching getBlockField's offset of one.
     */
    @Override
    public Object _ln_getFieldValue(final int index) {
        if(index < 1) return super._ln_getFieldValue(index);
        switch(index - 1) {
        case 0:
            return quantityRowData;
        case 1:
            return priceRowData;
        case 2:
            return resultData;
        default:
            throw new IllegalStateException("wrong index: " + index);        
        }
    }

    /**
     * Stores the raw value into the matching field without going through a transaction; any index
     * past the three parts throws.
     */
    @Override
    public void _ln_setFieldValue(final int index, final Object value) {
        if(index < 1) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch(index - 1) {
        case 0:
            quantityRowData = (DefaultLongRowData) value;
            return;
        case 1:
            priceRowData = (DefaultLongRowData) value;
            return;
        case 2:
            resultData = (DefaultParameterData) value;
            return;
        default:
            throw new IllegalStateException("wrong index: " + index);        
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Four slots: index 0, which the accessors hand to the superclass, and the three parts at
        // 1 to 3.
        return 4;
    }

    @Override
    public String _ln_getFieldName(final int index) {
        if(index < 1) return super._ln_getFieldName(index);
        switch(index - 1) {
        case 0:
            return "quantityRowData";
        case 1:
            return "priceRowData";
        case 2:
            return "resultData";
        default:
            throw new IllegalStateException("wrong index: " + index);        
        }
    }

    /**
     * None of the three parts is stored as swap data.
     */
    @Override
    public boolean _ln_isSwappedField(final int index) {
        if(index < 1) return super._ln_isSwappedField(index);
        switch(index - 1) {
        case 0:
            return false;
        case 1:
            return false;
        case 2:
            return false;
        default:
            throw new IllegalStateException("wrong index: " + index);        
        }
    }

    /**
     * Translates a block-relative index to the persistent field index and reads the value as seen
     * by the given transaction.
     */
    private Object getBlockField(int index, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 1, transaction);
    }

    /**
     * Writes through the change manager so the change is recorded in the transaction instead of
     * being assigned to the field directly.
     */
    private void setBlockField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 1, value, transaction);
    }

    /**
     * Swap slots are numbered after the superclass's field count, not offset by one as
     * getBlockField does.
     */
    private Object readSwapField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }
}
