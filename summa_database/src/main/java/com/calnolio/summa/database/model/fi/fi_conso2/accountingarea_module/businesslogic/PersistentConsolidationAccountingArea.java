/*
 * Models an accounting area for consolidation bookings that can be linked to one consolidation
 * circle, has no partner and reports the NO_STATEMENT_CAPABLE amount status. The circle sits at
 * absolute field index 17, just past the superclass's 17 fields, and is accessed through the
 * current transaction's change manager, while the _ln_ methods expose it by absolute index. On XML
 * load the circle is not set directly: a consolidationCircleOID attribute registers a finalizer
 * with the legal consolidation manager instead. The area can also report whether any journal holds
 * consolidation wizard events, and it rejects a license without consolidation.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.license.License;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationManager;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationWizardBE;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationXMLFinalizer;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PersistentConsolidationAccountingArea extends PersistentAccountingArea implements ConsolidationAccountingArea, DefaultObjectGraphMember {

    /**
     * Raw slot for the circle; apart from the _ln_ accessors, it is accessed only through
     * readField and writeField.
     */
    private ConsolidationCircle consolidationCircle;

    // indices of the own persistent fields, relative to the fields of the superclass
    private static int CONSOLIDATION_CIRCLE_INDEX = 0;
    /**
     * Together with the superclass's 17 fields this gives the 18 that _ln_getFieldCount reports.
     */
    private static int OWN_FIELD_COUNT = 1;

    @SuppressWarnings("LeakingThisInConstructor")
    public PersistentConsolidationAccountingArea(final NameData areaName, final int displayOrderID, final TransactionCurrency areaCurrency, final GeneralLedger generalLedger, final boolean rqlCapable) {
        super(areaName, displayOrderID, areaCurrency, generalLedger, rqlCapable);
        handleDomainID();
    }

    @SuppressWarnings("LeakingThisInConstructor")
    public PersistentConsolidationAccountingArea(final LNElement el) {
        super(el);
        loadConsolidationCircle(el);
        handleDomainID();
    }

    @Override
    public Optional<LegalEntityPartnerItem> getUnambiguousPartner() {
        // no partner
        return Optional.empty();
    }

    @Override
    public ConsolidatableElementMetaData getMetaData() {
        return AccountingAreaElementMetaData.CONSOLIDATION_ACCOUNTING_AREA;
    }
    
    @Override
    @Nullable
    public ConsolidationCircle getConsolidationCircle() {
        Transaction txn = Transaction.current();
        return (ConsolidationCircle) readField(CONSOLIDATION_CIRCLE_INDEX, txn);
    }

    @Override
    public void setConsolidationCircle(@Nullable final ConsolidationCircle consolidationCircle) {
        Transaction txn = Transaction.current();
        writeField(consolidationCircle, CONSOLIDATION_CIRCLE_INDEX, txn);
    }
    
    @Override
    public final short getChangeEventCategoryID() {
        return 74;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean hasConsolidationBusinessEvents() {
        final Iterator<TimeLevel> timeLevels = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false);
        while (timeLevels.hasNext()) {
            final Journal journal = timeLevels.next().getJournal(this);
            if (journal != null) {
                final Iterator<?> bes = journal.getBusinessEvents(LegalConsolidationWizardBE.class);
                if (bes.hasNext()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void checkLicense(final License license) {
        if (!license.isFIConsolidation_1_Enabled()) {
            throw new IllegalUserActionException((Data) UIText.DE("Ihre Lizenz lässt das Einspielen dieser Datensicherung nicht zu! (Buchungskreis für Konsolidierungsbuchungen)"));
        }
    }

    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        Transaction txn = Transaction.current();
        final Map<String, Object> panelData = super.getPanelData();
        final TreeDataNode licon = (ConsolidationCircle) readField(CONSOLIDATION_CIRCLE_INDEX, txn) != null
                ? ((ConsolidationCircle) readField(CONSOLIDATION_CIRCLE_INDEX, txn)).createIdentifiableView() : null;
        panelData.put("legalConsolidationCircle", licon);
        return panelData;
    }

    @Override
    AccountingAreaAmountStatus getAmountStatus() {
        return AccountingAreaAmountStatus.NO_STATEMENT_CAPABLE;
    }

    @NotNull
    @Override
    public LNElement getLNXMLElement(@NotNull final String id) {
        Transaction txn = Transaction.current();
        final LNElement el = super.getLNXMLElement(id);
        if ((ConsolidationCircle) readField(CONSOLIDATION_CIRCLE_INDEX, txn) != null) {
            el.setAttribute("consolidationCircleOID", XMLUtil.toString(((ConsolidationCircle) readField(CONSOLIDATION_CIRCLE_INDEX, txn)).getObjectID()));
        }
        return el;
    }

    /**
     * The finalizer receives this area, the element and the attribute name, and resolving the
     * object ID is left to it.
     */
    private void loadConsolidationCircle(LNElement el) {
        if (XMLUtil.containsAttribute(el, "consolidationCircleOID")) {
            LegalConsolidationManager.getOrCreateFinalizer().addFinalizer(new LegalConsolidationXMLFinalizer.LegacyConsolidationBenSetter(this, el, "consolidationCircleOID"));
        }
    }

    // persistent field access by index; indices below 17 belong to the superclass

    @Override
    public Object _ln_getFieldValue(int index) {
        // Indices 0 to 16 belong to the superclass; index 17 gives 17 - 17 = 0, which is the
        // circle, and 18 or more throws.
        if (index < 17) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 17) {
            case 0:
                return consolidationCircle;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 17) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 17) {
            case 0:
                consolidationCircle = (ConsolidationCircle) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 18;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 17) {
            return super._ln_getFieldName(index);
        }
        switch (index - 17) {
            case 0:
                return "consolidationCircle";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // The circle is not held as swap data.
        if (index < 17) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 17) {
            case 0:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Converts the relative index to an absolute one by adding 17, so CONSOLIDATION_CIRCLE_INDEX 0
     * becomes 17.
     */
    private Object readField(int index, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, index + 17, txn);
    }

    private void writeField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 17, value, txn);
    }

    /**
     * Swap data is addressed by the relative index plus the superclass's field count.
     */
    private Object readSwapField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * The log- and instance-element constructors only delegate to the superclass and, unlike the
     * others, do not call handleDomainID.
     */
    public PersistentConsolidationAccountingArea(LogConstructorElement element) {
        super(element);
    }

    public PersistentConsolidationAccountingArea(InstanceConstructorElement element) {
        super(element);
    }

}
