/*
 * Stores an organisation element's consolidation quote, a fraction from 0 to 1 where 1 means 100%,
 * together with its owning reference, in two transaction-tracked fields. Every read and write goes
 * through getTrackedField or setTrackedField with Transaction.current(), so callers need an active
 * transaction. The XML constructor, applyXmlQuote and setPanelData all change the quote through
 * setQuote, so the range check, the editability rule and change notifications apply to each.
 * isQuoteEditable walks the owner's parent chain to decide whether values other than 100% are
 * allowed. getXMLElement and applyXmlQuote write and read the same quote attribute.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.quotesupport;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.accountvalue.changeactions.ProfitCenterEnableQuoteAction;
import com.calnolio.summa.database.accountvalue.changeactions.ProfitCenterReferenceDisableQuoteChangeAction;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.QuoteConsolidationUpdateEnhancer;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;

import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public class FinancialUnitOrGroupQuoteSupport extends DefaultPersistentObject implements QuoteSupport,
        DefaultObjectGraphMember {

    /* Fields */
    // persistent
    private double quote;

    /* Constructors */
    public FinancialUnitOrGroupQuoteSupport(OrganisationElementReference referredByReference) {
        // The quote starts at 1 (100%) and the owner is fixed here; no notification is sent
        // because setQuote is bypassed.
        Transaction transaction = Transaction.current();
        this.setTrackedField(1D /* initial value */, quoteFieldIndex, transaction);
        this.setTrackedField(referredByReference, ownerFieldIndex, transaction);
    }

    public FinancialUnitOrGroupQuoteSupport(LNElement ownerXMLElement, OrganisationElementReference referredByReference) {
        // set defaults before reading the XML representation
        Transaction transaction = Transaction.current();
        // setQuote reads both the current quote and the owner, so these defaults must be stored
        // before applyXmlQuote runs. For example, an XML quote of 0.5 then moves 1 to 0.5 and, if
        // the model is initialized, sends the enable action.
        this.setTrackedField(1D /* initial value */, quoteFieldIndex, transaction);
        this.setTrackedField(referredByReference, ownerFieldIndex, transaction);

        //read XML quotes
        this.applyXmlQuote(ownerXMLElement);
    }

    /* Getters and Setters */
    @Override
    public double getQuote() {
        Transaction transaction = Transaction.current();
        // The tracked value is a boxed Double; both public constructors store it before any getter
        // can run.
        return ((Double) this.getTrackedField(quoteFieldIndex, transaction)).doubleValue();
    }

    @Override
    public void setQuote(final double quote) {
        Transaction transaction = Transaction.current();
        // An unchanged value returns before validation and notification, so repeating a set sends
        // no action, even on a non-editable owner.
        if (((Double) this.getTrackedField(quoteFieldIndex, transaction)).doubleValue() == quote) {
            // nothing to do
            return;
        }
        // validate quote
        if (quote > 1 || quote < 0) {
            // The range is inclusive: 0 and 1 pass, while 1.2 or -0.1 raise this user-facing
            // error.
            throw new IllegalUserActionException((Data) UIText.DE("Die Konsolidierungsquote muss zwischen '0,0' und '1,0' liegen!"));
        }
        // only a 100% quote is allowed when the quote is not editable
        if (quote != 1 && !this.isQuoteEditable()) {
            // On a non-editable owner only 1 passes; any other in-range value raises this
            // exception, naming the owner.
            throw new IllegalStateException("snh: changing quote on "
                    + ((OrganisationElementReference) this.getTrackedField(ownerFieldIndex, transaction)).getName().stringValue()
                    + " is not permitted!");
        }
        // The branch below compares the newly stored value with oldQuote to pick one of three
        // notifications.
        double oldQuote = ((Double) this.getTrackedField(quoteFieldIndex, transaction)).doubleValue();
        this.setTrackedField(quote, quoteFieldIndex, transaction);
        // notify only while the model is initialized
        if (((Double) this.getTrackedField(quoteFieldIndex, transaction)).doubleValue() == 1) {
            // disable
            if (ModelRoot.isModelInitialized()) {
                // Moving to 100%, e.g. 0.6 to 1, sends the disable action. In all three branches
                // the value is still stored when the model is not initialized, but nothing is
                // sent.
                LNValueStorage.current().accountValueChange(
                        new ProfitCenterReferenceDisableQuoteChangeAction(
                                (OrganisationElementReference) this.getTrackedField(ownerFieldIndex, transaction)));
            }
        } else if (oldQuote == 1) {
            // re-enable
            if (ModelRoot.isModelInitialized()) {
                // Leaving 100%, e.g. 1 to 0.6, sends the enable action instead of a consolidation
                // update.
                LNValueStorage.current().accountValueChange(
                        new ProfitCenterEnableQuoteAction(
                                (OrganisationElementReference) this.getTrackedField(ownerFieldIndex, transaction)));
            }
        } else {
            // trigger consolidation
            if (ModelRoot.isModelInitialized()) {
                // Between two partial quotes, e.g. 0.6 to 0.4, a quote-change consolidation
                // enhancer runs for the owner.
                AccountValueStoringEngine.executeEnhancer(QuoteConsolidationUpdateEnhancer
                        .createQuoteChangeEnhancer((OrganisationElementReference) this.getTrackedField(ownerFieldIndex,
                                transaction)));
            }
        }
    }

    /* panel data */
    public void fillPanelData(Map<String, Object> map) {
        Transaction transaction = Transaction.current();
        // The panel gets the quote wrapped as a PercentageNumber, plus the editability flag that
        // setQuote enforces.
        map.put("quote", new PercentageNumber(((Double) this.getTrackedField(quoteFieldIndex, transaction)).doubleValue(), 7, true));
        map.put("quoteEditable", this.isQuoteEditable());
    }

    @Override
    public boolean isQuoted() {
        Transaction transaction = Transaction.current();
        // Any value other than exactly 1 counts as quoted, including 0.
        return ((Double) this.getTrackedField(quoteFieldIndex, transaction)).doubleValue() != 1D;
    }

    public void setPanelData(Map<String, Object> map) {
        // Going through setQuote means panel input is validated and notifies like any other
        // change. The map must hold a PercentageNumber under "quote", otherwise the cast or the
        // doubleValue call fails.
        this.setQuote(((PercentageNumber) (map.get("quote"))).doubleValue());
    }

    /**
     * Returns an XML representation of this object holding its quote.
     * 
     * @param rootNodeName
     *            the name to use for the root node
     * @return the XML representation
     */
    @Override
    public LNElement getXMLElement(final String rootNodeName) {
        // Only the quote attribute is written; the owner is supplied by the constructor when
        // reading. A written quote of 0 is read back by applyXmlQuote as 1.
        Transaction transaction = Transaction.current();
        LNElement result = new LNElement(rootNodeName);
        // quote attribute
        result.setAttribute("quote", XMLUtil.toString(((Double) this.getTrackedField(quoteFieldIndex, transaction)).doubleValue()));
        return result;
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation returns <code>false</code> if any element in the parental hierarchy is
     * either a {@link FinancialAreaReference} or a {@link BusinessUnitGroupReference}, otherwise <code>true</code>.
     */
    @Override
    public boolean isQuoteEditable() {
        Transaction transaction = Transaction.current();
        // The walk starts at the owner's parent, not the owner itself, and climbs until getParent
        // returns null.
        for (OrganisationElement currentElement = (OrganisationElement) ((OrganisationElementReference) this.getTrackedField(ownerFieldIndex,
                transaction)).getChildParentSupport().getParent(); currentElement != null; currentElement = currentElement
                .getChildParentSupport().getParent()) {
            // A matching ancestor at any level ends the walk; e.g. an owner whose grandparent is a
            // BusinessUnitGroupReference gets false.
            if (currentElement instanceof FinancialAreaReference || currentElement instanceof BusinessUnitGroupReference) {
                return false;
            }
        }
        return true;
    }

    /* internal methods */
    private void applyXmlQuote(LNElement ownerXMLElement) {
        // quote attribute
        if (XMLUtil.containsAttribute(ownerXMLElement, "quote")) {
            // The attribute value still passes through setQuote, so a value outside 0..1 throws
            // during construction.
            double rawQuote = XMLUtil.getDouble(ownerXMLElement, "quote");
            // a stored quote of 0 means 100%
            this.setQuote(rawQuote == 0 ? 1 : rawQuote);
        } else {
            // default to 100% quote
            this.setQuote(1D);
        }
    }

    /* pervasive */
    private static int quoteFieldIndex = 0;
    /**
     * These indices must match the literal cases in the _ln_ switch methods: 0 is quote and 1 is
     * owner.
     */
    private static int ownerFieldIndex = 1;
    /**
     * This value is also returned as the field count by _ln_getFieldCount, covering the two fields
     * above.
     */
    private static int reservedFieldIndex = 2;

    // immutable
    private OrganisationElementReference owner;

    /**
     * Raw field access by index, bypassing the change manager; any index other than 0 or 1 throws.
     */
    public Object _ln_getFieldValue(int fieldIndex) {
        switch (fieldIndex) {
        case 0:
            return quote;
        case 1:
            return owner;
        default:
            throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    public void _ln_setFieldValue(int fieldIndex, Object value) {
        switch (fieldIndex) {
        case 0:
            // The unboxing cast throws ClassCastException for a non-Double value and
            // NullPointerException for null.
            quote = (Double) value;
            break;
        case 1:
            owner = (OrganisationElementReference) value;
            break;
        default:
            throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return reservedFieldIndex;
    }

    public String _ln_getFieldName(int fieldIndex) {
        switch (fieldIndex) {
        case 0:
            return "quote";
        case 1:
            return "owner";
        default:
            throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    public boolean _ln_isSwappedField(int fieldIndex) {
        switch (fieldIndex) {
        case 0:
            return false;
        case 1:
            return false;
        default:
            throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    private Object getTrackedField(int fieldIndex, Transaction tx) {
        // Tracked fields use the local index unchanged (offset 0), unlike the swap helpers, which
        // add the superclass field count.
        return _ln_getChangeManager(tx).getFieldValue(this, fieldIndex + 0, tx);
    }

    private void setTrackedField(Object value, int fieldIndex, Transaction tx) {
        _ln_getChangeManager(tx).setFieldValue(this, fieldIndex + 0, value, tx);
    }

    private Object getSwapField(int fieldIndex, Transaction tx) {
        return tx.readSwapData(this, fieldIndex + super._ln_getFieldCount());
    }

    private void setSwapField(Object value, int fieldIndex, Transaction tx) {
        tx.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);
    }

    /* INTERNAL CONSTRUCTORS */
    public FinancialUnitOrGroupQuoteSupport(LogConstructorElement el) {
        super(el);
    }

    public FinancialUnitOrGroupQuoteSupport(InstanceConstructorElement el) {
        super(el);
    }
}
