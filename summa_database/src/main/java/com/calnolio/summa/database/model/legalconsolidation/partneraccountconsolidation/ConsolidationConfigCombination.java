/*
 * Holds one pairing of two financial consolidation units with its own critical limit, tax rate and
 * two booking templates for differences, stored as a persistent object whose fields are read and
 * written through the current transaction's change manager. Instances come from a container (unit
 * IDs are resolved first, then values are copied), from XML in an older or newer layout, or from
 * the persistence layer's log or snapshot constructors. The limit and tax rate use -1 to mean
 * unset. createBusinessEventContainer swaps in values from a PartnerAccountConsolidationConfig for
 * those markers and for empty templates. toContainer and getXMLElement export the stored values
 * unchanged, so the -1 markers survive a round trip.
 */
package com.calnolio.summa.database.model.legalconsolidation.partneraccountconsolidation;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.businessevent.BookingDataDetail;
import com.calnolio.summa.database.model.businessevent.ExtendedBookingDataDetail;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationManager;
import com.calnolio.summa.database.model.legalconsolidation.TransactionTypeChangeHelper;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.container.ConsolidationConfigCombinationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.ConsolidationBECombinationContainer;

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

@Persistent
public class ConsolidationConfigCombination extends DefaultPersistentObject
implements DefaultObjectGraphMember {

	/**
	 * Backing storage touched only by the _ln_ accessors below; the public getters and setters go
	 * through getCachedField and setCachedField, so they work on the current transaction's view
	 * rather than on these values directly.
	 */
	private long limitValue ;
	private ExtendedBookingDataDetail templateDifferenceOrDebit  ;
	private ExtendedBookingDataDetail templateDifferenceCredit ;
	private FinancialConsolidatable financialConsolidatable1;
	private FinancialConsolidatable financialConsolidatable2 ;
	private double taxRateValue;


    /**
     * Slot numbers handed to the change manager; each must equal the case label for the same field
     * in _ln_getFieldValue, _ln_setFieldValue and _ln_getFieldName, and together they span 0 to 5
     * to match _ln_getFieldCount.
     */
    private static int financialConsolidatable1Index = 0;
    private static int financialConsolidatable2Index = 1;
    private static int limitValueIndex = 2;
    private static int templateDifferenceOrDebitIndex = 3;
    private static int templateDifferenceCreditIndex = 4;
    private static int taxRateValueIndex =5;
    
    private static int spareIndex = 6;

	// ---------------
	// Gets & Sets
	// ---------------

    public long getLimitValue(){
        // Unboxes the stored Long; -1 means no limit of its own, which
        // createBusinessEventContainer replaces with the default config's critical value.
        return ((Long) getCachedField(limitValueIndex, Transaction.current())).longValue();
    }

    public ExtendedBookingDataDetail getTemplateDifferenceOrDebit() {
        return (ExtendedBookingDataDetail) getCachedField(templateDifferenceOrDebitIndex, Transaction.current());
    }

    public ExtendedBookingDataDetail getTemplateDifferenceCredit() {
        return (ExtendedBookingDataDetail) getCachedField(templateDifferenceCreditIndex, Transaction.current());
    }

    public FinancialConsolidatable getFinancialConsolidatable1() {
        return (FinancialConsolidatable) getCachedField(financialConsolidatable1Index, Transaction.current());
    }

    public FinancialConsolidatable getFinancialConsolidatable2() {
        return (FinancialConsolidatable) getCachedField(financialConsolidatable2Index, Transaction.current());
    }

	// ===============
	// constructor & initializing methods
	// ===============
    public ConsolidationConfigCombination(ConsolidationConfigCombinationContainer container){
    	super();
    	Transaction txn = Transaction.current();
    	// Seeds both numeric slots with -1, the marker that createBusinessEventContainer reads as
    	// "use the default".
    	setCachedField(new Long(-1), limitValueIndex, txn);
    	setCachedField(new Double(-1), taxRateValueIndex, txn);
    	// The units are resolved from their object IDs through the IdentifiableManager and set
    	// before initFromContainer, because matchesUnits reads them back to compare IDs.
    	setFinancialConsolidatable1((FinancialConsolidatable) IdentifiableManager.current().getIdentifiableThrowRuntimeException(container.getConsolidationUnit1().getObjectID()));
    	setFinancialConsolidatable2((FinancialConsolidatable) IdentifiableManager.current().getIdentifiableThrowRuntimeException(container.getConsolidationUnit2().getObjectID()));
    	initFromContainer(container);
    }

    public ConsolidationConfigCombination(LNElement xmlElement, ConsolidationCircle consolidationCircle, ConsolidationMainType consolidationMainType){
        super();
        Transaction txn = Transaction.current();
        // Here -1 also stays in place when the XML lacks the limit or tax-rate attributes, because
        // initFromXML only overwrites them when they are present.
        setCachedField(new Long(-1), limitValueIndex, txn);
        setCachedField(new Double(-1), taxRateValueIndex, txn);
        initFromXML(xmlElement, consolidationCircle, consolidationMainType);
    }

    public ConsolidationConfigCombination(LNElement xmlElement, ConsolidationMainType consolidationMainType){
        super();
        Transaction txn = Transaction.current();
        setCachedField(new Long(-1), limitValueIndex, txn);
        setCachedField(new Double(-1), taxRateValueIndex, txn);
        initFromXML(xmlElement, null, consolidationMainType);
    }

    /**
     * Persistence-layer constructors: they skip the -1 seeding and leave field values to the
     * superclass handling of the element.
     */
    public ConsolidationConfigCombination(LogConstructorElement element) {
        super(element);
    }

    public ConsolidationConfigCombination(InstanceConstructorElement element) {
        super(element);
    }

    // ---------
    // gets & sets
    // ---------


    public void setLimitValue(long newValue) {
        // Accepts -1 to mark the limit unset; the long is boxed to a Long before storage, matching
        // the cast in getLimitValue.
        setCachedField(newValue, limitValueIndex, Transaction.current());
    }

    public void setTemplateDifferenceOrDebit(ExtendedBookingDataDetail newTemplateDifferenceOrDebit) {
    	setCachedField(newTemplateDifferenceOrDebit, templateDifferenceOrDebitIndex, Transaction.current());
    }

    public void setTemplateDifferenceCredit(ExtendedBookingDataDetail newTemplateDifferenceCredit) {
    	setCachedField(newTemplateDifferenceCredit, templateDifferenceCreditIndex, Transaction.current());
    }

    public void setFinancialConsolidatable1(FinancialConsolidatable newFinancialConsolidatable1) {
        setCachedField(newFinancialConsolidatable1, financialConsolidatable1Index, Transaction.current());
    }

    public void setFinancialConsolidatable2(FinancialConsolidatable newFinancialConsolidatable2) {
        setCachedField(newFinancialConsolidatable2, financialConsolidatable2Index, Transaction.current());
    }

    public double getTaxRateValue() {
        return ((Double) getCachedField(taxRateValueIndex, Transaction.current())).doubleValue();
    }

    public void setTaxRateValue(final double newTaxRateValue) {
        setCachedField(newTaxRateValue, taxRateValueIndex, Transaction.current());
    }

	/**
	 * Collects the objects whose removal this combination should veto: whatever each booking
	 * template adds for itself, plus both consolidation units.
	 */
	public void fillKillingVetoerSubjects(KillingVetoableSet killingVetoerSubjects) {
        Transaction txn = Transaction.current();
		((ExtendedBookingDataDetail) getCachedField(templateDifferenceOrDebitIndex, txn)).fillKillingVetoerSubjects(killingVetoerSubjects);
		((ExtendedBookingDataDetail) getCachedField(templateDifferenceCreditIndex, txn)).fillKillingVetoerSubjects(killingVetoerSubjects);
		killingVetoerSubjects.add((FinancialConsolidatable) getCachedField(financialConsolidatable1Index, txn));
		killingVetoerSubjects.add((FinancialConsolidatable) getCachedField(financialConsolidatable2Index, txn));
	}

	/**
	 * For each template, asks the helper whether the template's current transaction type still
	 * fits its bookable account, and writes back the helper's answer, which may be the same type
	 * or a replacement.
	 */
	public void transactionCategoryChange(TransactionTypeChangeHelper helper){
	   Transaction txn = Transaction.current();
	   // check if orig transactionTypes is still allowed with new account type, otherwise set to allowed TransactionType for booking account
	   ((ExtendedBookingDataDetail) getCachedField(templateDifferenceOrDebitIndex, txn)).setTransactionType(helper.validateTransactionType(((ExtendedBookingDataDetail) getCachedField(templateDifferenceOrDebitIndex, txn)).getBookableAccount(), ((ExtendedBookingDataDetail) getCachedField(templateDifferenceOrDebitIndex, txn)).getTransactionType()));
	   ((ExtendedBookingDataDetail) getCachedField(templateDifferenceCreditIndex, txn)).setTransactionType(helper.validateTransactionType(((ExtendedBookingDataDetail) getCachedField(templateDifferenceCreditIndex, txn)).getBookableAccount(), ((ExtendedBookingDataDetail) getCachedField(templateDifferenceCreditIndex, txn)).getTransactionType()));
	}

	// =============
	// Converter methods
	// =============

    ConsolidationConfigCombinationContainer toContainer(){
    	// Exports the stored values as they are, including -1 for an unset limit or tax rate, with
    	// views of the two units and containers for both templates; nothing is resolved against
    	// defaults here.
    	Transaction txn = Transaction.current();
        return new ConsolidationConfigCombinationContainer(
        		((FinancialConsolidatable) getCachedField(financialConsolidatable1Index, txn)).createIdentifiableView(),
        		((FinancialConsolidatable) getCachedField(financialConsolidatable2Index, txn)).createIdentifiableView(),
        		(Long) getCachedField(limitValueIndex, txn),
        		(Double) getCachedField(taxRateValueIndex, txn),
        		((ExtendedBookingDataDetail) getCachedField(templateDifferenceOrDebitIndex, txn)).createContainer(),
        		((ExtendedBookingDataDetail) getCachedField(templateDifferenceCreditIndex, txn)).createContainer());
    }

    /**
     * Builds the event container with defaults filled in: an empty template is replaced by the
     * matching default template from defaultConfig, and a -1 limit or tax rate by the default's
     * value.
     */
    ConsolidationBECombinationContainer createBusinessEventContainer(final double profitLossAmount, final PartnerAccountConsolidationConfig defaultConfig) {
        ExtendedBookingDataDetail diff;
        Transaction txn = Transaction.current();

        if (((ExtendedBookingDataDetail) getCachedField(templateDifferenceOrDebitIndex, txn)).isEmpty()) {
            diff = defaultConfig.getDefaultDifferenceOrDebit();
        } else {
            diff = (ExtendedBookingDataDetail) getCachedField(templateDifferenceOrDebitIndex, txn);
        }

        ExtendedBookingDataDetail diff2;
        if (((ExtendedBookingDataDetail) getCachedField(templateDifferenceCreditIndex, txn)).isEmpty()) {
            diff2 = defaultConfig.getDefaultDifferenceCredit();
        } else {
            diff2 = (ExtendedBookingDataDetail) getCachedField(templateDifferenceCreditIndex, txn);
        }

        // Example: a stored tax rate of -1 with a default of 19.0 gives 19.0, while a stored 7.5
        // gives 7.5 whatever the default. The limit works the same way with
        // getDefaultCriticalValue.
        final double taxRate = ((Double) getCachedField(taxRateValueIndex, txn)).doubleValue() == -1 ? defaultConfig.getTaxRateValue() : ((Double) getCachedField(taxRateValueIndex, txn)).doubleValue();
        final long criticalValue = ((Long) getCachedField(limitValueIndex, txn)).longValue() == -1 ? defaultConfig.getDefaultCriticalValue() : ((Long) getCachedField(limitValueIndex, txn)).longValue();

        return new ConsolidationBECombinationContainer(
                ((FinancialConsolidatable) getCachedField(financialConsolidatable1Index, txn)).createIdentifiableView(),
                ((FinancialConsolidatable) getCachedField(financialConsolidatable2Index, txn)).createIdentifiableView(),
                diff.createContainer(), diff2.createContainer(),
                profitLossAmount,
                criticalValue,
                taxRate
        );
    }
    
    // =====
    // internal stuff
    // ====
	void initFromContainer(final ConsolidationConfigCombinationContainer container) {
        // Only accepts a container describing the same unordered pair of units; on a mismatch it
        // throws IllegalStateException before changing any field.
        if (matchesUnits(container)){
            // A null limit or tax rate in the container becomes -1, the unset marker; the
            // templates are copied into new ExtendedBookingDataDetail objects built from the
            // container's template data.
            setLimitValue(container.getLimitValue() == null ? -1 : container.getLimitValue());
            setTaxRateValue(container.getTaxRateValue() == null ? -1 : container.getTaxRateValue());
            setTemplateDifferenceOrDebit(new ExtendedBookingDataDetail(container.getTemplateDifferenceOrDebit()));
            setTemplateDifferenceCredit(new ExtendedBookingDataDetail(container.getTemplateDifferenceCredit()));
        } else {
        	throw new IllegalStateException("snh");
        }
	}

	/**
	 * Compares object IDs in either order: units (A, B) match a container holding (A, B) or (B,
	 * A), but not one holding (A, C).
	 */
	boolean matchesUnits(ConsolidationConfigCombinationContainer container){
		if (getFinancialConsolidatable1().getObjectID() == container.getConsolidationUnit1().getObjectID() &&
			getFinancialConsolidatable2().getObjectID() == container.getConsolidationUnit2().getObjectID()){
			return true;
		} else if (getFinancialConsolidatable1().getObjectID() == container.getConsolidationUnit2().getObjectID() &&
				   getFinancialConsolidatable2().getObjectID() == container.getConsolidationUnit1().getObjectID()){
			return true;
		} else {
			return false;
		}
	}

	private void initFromXML(final LNElement parentElement, final ConsolidationCircle consolidationCircle, final ConsolidationMainType consolidationMainType) {
        // legacy XML may carry the limit as a decimal "limitValue" attribute
        if (XMLUtil.containsAttribute(parentElement, "defaultCriticalValue")){
        	setLimitValue(XMLUtil.getLong(parentElement, "defaultCriticalValue"));
        } else if (XMLUtil.containsAttribute(parentElement, "limitValue")){
        	Double limitValue = XMLUtil.getDouble(parentElement, "limitValue");
        	setLimitValue(new FormattedNumber(limitValue, 2, true).longValue());
        }

        if (XMLUtil.containsAttribute(parentElement, "taxRateValue")){
        	setTaxRateValue(XMLUtil.getDouble(parentElement, "taxRateValue"));
        }

        // A single templateDifference child is the older layout. The debit template is read from
        // it with USE_POSITIVE_FOR_MASTER_ACCOUNT and, for liabilities consolidation, the credit
        // template is read from the same child with USE_NEGATIVE_FOR_MASTER_ACCOUNT. Other main
        // types get an empty credit template, which createBusinessEventContainer later swaps for
        // the default.
        if (parentElement.getChild("templateDifference") != null){
    		setCachedField(LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(parentElement, "templateDifference", "differenceAccountOID", BookingDataDetail.USE_POSITIVE_FOR_MASTER_ACCOUNT), templateDifferenceOrDebitIndex, Transaction.current());
			if (consolidationMainType == ConsolidationMainType.LIABILITIES_CONSOLIDATION){
				setCachedField(LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(parentElement, "templateDifference", "differenceAccountOID", BookingDataDetail.USE_NEGATIVE_FOR_MASTER_ACCOUNT), templateDifferenceCreditIndex, Transaction.current());
			} else {
				setCachedField(new ExtendedBookingDataDetail(), templateDifferenceCreditIndex, Transaction.current());
			}
        } else {
			// Newer layout with separate debit and credit children, as getXMLElement writes them,
			// read with NO_LEGACY; the credit child is only read for liabilities consolidation.
			setCachedField(LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(parentElement, "templateDifferenceOrDebit", "differenceAccountOID", BookingDataDetail.NO_LEGACY), templateDifferenceOrDebitIndex, Transaction.current());
			if (consolidationMainType == ConsolidationMainType.LIABILITIES_CONSOLIDATION){
				setCachedField(LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(parentElement, "templateDifferenceCredit", "differenceAccountOID", BookingDataDetail.NO_LEGACY), templateDifferenceCreditIndex, Transaction.current());
			} else {
				setCachedField(new ExtendedBookingDataDetail(), templateDifferenceCreditIndex, Transaction.current());
			}
        }

        // Units are optional here and stay unset when the attribute is missing; a reference that
        // resolves to a QuoteDependentReferenceTarget aborts the restore with
        // UnsupportedOperationException.
        if(XMLUtil.containsAttribute(parentElement, "consolidationUnit1")) {
			Identifiable r1 = XMLRestoreContext.getIdentifiableThrowRuntimeException(parentElement, "consolidationUnit1");
			if (r1 instanceof QuoteDependentReferenceTarget){
				throw new UnsupportedOperationException("legacy not supported anymore!");
			}
			setFinancialConsolidatable1((FinancialConsolidatable) r1);
        }

        if (XMLUtil.containsAttribute(parentElement, "consolidationUnit2")) {
			Identifiable r2 = XMLRestoreContext.getIdentifiableThrowRuntimeException(parentElement, "consolidationUnit2");
			if (r2 instanceof QuoteDependentReferenceTarget){
				throw new UnsupportedOperationException("legacy not supported anymore!");
			}
			setFinancialConsolidatable2((FinancialConsolidatable) r2);
        }

		// companyBen1 or companyBen2 attributes abort the restore, but only after the fields above
		// have already been written.
		if (XMLUtil.containsAttribute(parentElement, "companyBen1")) {
			throw new UnsupportedOperationException("legacy not supported anymore!");
		}	
		if (XMLUtil.containsAttribute(parentElement, "companyBen2")) {
			throw new UnsupportedOperationException("legacy not supported anymore!");
		}	
	}
	
	@Override
	public LNElement getXMLElement(String tagName) {
        LNElement configCombinationElement = new LNElement(tagName);
        Transaction txn = Transaction.current();
        // The limit goes out under defaultCriticalValue and the templates as separate children, so
        // on reading this back initFromXML takes its first limit branch and its non-legacy
        // template branch; -1 markers are written as they are.
        configCombinationElement.setAttribute("defaultCriticalValue", XMLUtil.toString(((Long) getCachedField(limitValueIndex, txn)).longValue()));
        configCombinationElement.setAttribute("taxRateValue", XMLUtil.toString(((Double) getCachedField(taxRateValueIndex, txn)).doubleValue()));
        configCombinationElement.addChild(((ExtendedBookingDataDetail) getCachedField(templateDifferenceOrDebitIndex, txn)).getXMLElement("templateDifferenceOrDebit"));
        configCombinationElement.addChild(((ExtendedBookingDataDetail) getCachedField(templateDifferenceCreditIndex, txn)).getXMLElement("templateDifferenceCredit"));
        // Units are written only when set, matching the optional reads in initFromXML.
        if ((FinancialConsolidatable) getCachedField(financialConsolidatable1Index, txn) != null){
        	configCombinationElement.setAttribute("consolidationUnit1", XMLUtil.toString(((FinancialConsolidatable) getCachedField(financialConsolidatable1Index, txn)).getObjectID()));
        }

        if ((FinancialConsolidatable) getCachedField(financialConsolidatable2Index, txn) != null){
        	configCombinationElement.setAttribute("consolidationUnit2", XMLUtil.toString(((FinancialConsolidatable) getCachedField(financialConsolidatable2Index, txn)).getObjectID()));
        }
        
        return configCombinationElement;		
	}

	// =====
	// persistence field access
	// =====

	public Object _ln_getFieldValue(int index) {
		// Reads the raw Java field for a slot; the primitives are boxed, so slot 2 yields a Long
		// and slot 5 a Double, the types that callers of getCachedField cast to.
		switch (index) {
			case 0:
				return this.financialConsolidatable1;
			case 1:
				return this.financialConsolidatable2;
			case 2:
				return this.limitValue;
			case 3:
				return this.templateDifferenceOrDebit;
			case 4:
				return this.templateDifferenceCredit;
			case 5:
				return this.taxRateValue;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	public void _ln_setFieldValue(int index, Object value) {
		// Writes the raw field for a slot; slots 2 and 5 cast the value to Long and Double and
		// unbox it into the primitive fields.
		switch (index) {
			case 0:
				this.financialConsolidatable1 = (FinancialConsolidatable) value;
				return;
			case 1:
				this.financialConsolidatable2 = (FinancialConsolidatable) value;
				return;
			case 2:
				this.limitValue = (Long) value;
				return;
			case 3:
				this.templateDifferenceOrDebit = (ExtendedBookingDataDetail) value;
				return;
			case 4:
				this.templateDifferenceCredit = (ExtendedBookingDataDetail) value;
				return;
			case 5:
				this.taxRateValue = (Double) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Must equal the number of slots, 0 to 5, handled by the switches above.
		return 6;
	}

	public String _ln_getFieldName(int index) {
		switch (index) {
			case 0:
				return "financialConsolidatable1";
			case 1:
				return "financialConsolidatable2";
			case 2:
				return "limitValue";
			case 3:
				return "templateDifferenceOrDebit";
			case 4:
				return "templateDifferenceCredit";
			case 5:
				return "taxRateValue";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * No slot is swapped, so every field is handled through the change manager rather than through
	 * swap storage.
	 */
	public boolean _ln_isSwappedField(int index) {
		switch (index) {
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
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	private Object getCachedField(int index, Transaction txn) {
		// Every field read and write goes through the given transaction's change manager, using
		// the slot number unchanged, so the values are tied to that transaction.
		return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
	}

	private void setCachedField(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
	}

	private Object readSwapField(int index, Transaction txn) {
		// Swap slots are numbered after the superclass's fields, offset by
		// super._ln_getFieldCount(); a value written there must be a Data.
		return txn.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int index, Transaction txn) {
		txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}
}
