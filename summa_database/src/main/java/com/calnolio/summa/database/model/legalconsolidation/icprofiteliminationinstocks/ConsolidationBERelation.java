/*
 * Persists a consolidation relation between two consolidatable units that carries a quote, a list
 * of profit-addition value entries and an optional description media document. It is filled either
 * from a container (updateFromContainer) or from XML (readFromXMLElement, which accepts two entry
 * layouts). It is written back through createContainer and getXMLElement. bookRelation feeds the
 * entries, the quote and the configured values to the booker objects in a fixed order. The quote
 * and the media document are read and written through the current transaction's change manager at
 * slot plus 6, because persistent fields 0 to 5 belong to the superclass. The entries list is used
 * directly.
 */
package com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.AdditionalBookingData;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle;
import com.calnolio.summa.database.model.legalconsolidation.SchukoWizardBookingHandler;
import com.calnolio.summa.database.model.legalconsolidation.entry.DefaultConsolidationValueEntry;
import com.calnolio.summa.database.model.legalconsolidation.entry.XMLValueEntryFactory;
import com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.booker.RelationBalanceTargetBooker;
import com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.booker.RelationDeferredTaxesBooker;
import com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.booker.RelationProfitAdditionsMaterialCostsBooker;
import com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.booker.RelationRegroupGuVBooker;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.DefaultConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ConsolidationBERelationContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public final class ConsolidationBERelation 
	extends ConsolidationConfigRelation implements MediaDocumentProvider, DefaultObjectGraphMember {
	
	/**
	 * Slot numbers are relative to this class. getSlotValue and setSlotValue add 6, so the quote
	 * is field 6, the entries are 7 and the media document is 8, matching the switch cases in the
	 * _ln_ field methods.
	 */
	private static int quoteSlot = 0;
	private static int entriesSlot = quoteSlot + 1;
	private static int mediaDocumentSlot = entriesSlot + 1;
	private static int reservedSlot = mediaDocumentSlot + 1;

	private double quote;
	private PersistentList<DefaultConsolidationValueEntry> profitAdditionsEntries;
	private PersistentMediaDocument mediaDocument;

	/**
	 * The entries list must exist before updateFromContainer runs, because that method clears and
	 * refills it.
	 */
	ConsolidationBERelation(ConsolidationBERelationContainer container, long xmlChangeNumber) {
		super(container);
		profitAdditionsEntries = new PersistentArrayList<>();
		updateFromContainer(container, xmlChangeNumber);
	}

	public ConsolidationBERelation(LNElement xmlElement, long xmlChangeNumber, ConsolidationCircle circle) {
		super(xmlElement, circle);
		profitAdditionsEntries = new PersistentArrayList<>();
		readFromXMLElement(xmlElement, xmlChangeNumber);
	}

	/**
	 * Like the constructor above, but without a consolidation circle. The list is created first
	 * because readFromXMLElement appends to it.
	 */
	public ConsolidationBERelation(LNElement xmlElement, long xmlChangeNumber) {
		super(xmlElement);
		profitAdditionsEntries = new PersistentArrayList<>();
		readFromXMLElement(xmlElement, xmlChangeNumber);
	}

	public Iterator<DefaultConsolidationValueEntry> getProfitAdditionsAccountEntriesIterator() {
		return profitAdditionsEntries.iterator();
	}

	@Override
	public MediaDocument getMediaDocument() {
		Transaction txn = Transaction.current();
		// Converts the stored persistent document into the MediaDocument that
		// MediaDocumentProvider callers expect.
		return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) getSlotValue(mediaDocumentSlot, txn));
	}

	void updateMediaDocument(MediaDocument mediaDocument, long xmlChangeNumber) {
		Transaction txn = Transaction.current();
		// updateBy gets the stored document, the new one and the change number, and its result
		// replaces the slot value.
		setSlotValue(PersistentMediaDocument.updateBy((PersistentMediaDocument) getSlotValue(mediaDocumentSlot, txn), mediaDocument, xmlChangeNumber), mediaDocumentSlot, txn);
	}

	void deleteMediaDocument() {
		Transaction txn = Transaction.current();
		setSlotValue(PersistentMediaDocument.delete((PersistentMediaDocument) getSlotValue(mediaDocumentSlot, txn)), mediaDocumentSlot, txn);
	}
	/**
	 * The value is boxed because slots hold objects, and readers cast it back to Double.
	 */
	void setQuote(double quote) {
		Transaction txn = Transaction.current();
		setSlotValue(Double.valueOf(quote), quoteSlot, txn);
	}

	ConsolidationBERelationContainer createContainer(Period[] periods) {
		Transaction txn = Transaction.current();
		ConsolidationBERelationContainer container = 
			new ConsolidationBERelationContainer(
					getFinancialConsolidatable1().createIdentifiableView(), 
					getFinancialConsolidatable2().createIdentifiableView(),
					(Double) getSlotValue(ConsolidationBERelation.quoteSlot, txn),
					getProfitAdditionsValue(), 
					getTaxRateValue(), 
					getRegroupGuVValue(), 
					getRegroupBalanceValue());
		for (DefaultConsolidationValueEntry entry: profitAdditionsEntries) {
			container.addProfitAdditionsValueEntryContainer(entry.createContainer(periods));
		}
		// The media document is copied into the container only when one is stored.
		if ((PersistentMediaDocument) getSlotValue(ConsolidationBERelation.mediaDocumentSlot, txn) != null)
			container.setMediaDocument(((PersistentMediaDocument) getSlotValue(ConsolidationBERelation.mediaDocumentSlot, txn)).createMediaDocument());
		
		return container;
	}

	boolean replaceAccount(Set<Account> accounts, Account newAccount) {
		boolean result = false;
		// The non-short-circuit |= lets every entry do its replacement even after one has reported
		// a change. The result is true if any entry changed.
		for (DefaultConsolidationValueEntry accountEntry: profitAdditionsEntries)
			result |= accountEntry.replaceAccount(accounts, newAccount);
		return result;
	}

	void bookRelation(SchukoWizardBookingHandler bookingHandler, Month month, AdditionalBookingData additionalBookingData,
			ICProfitEliminationInStocksBE usingBusinessEvent,
			RelationProfitAdditionsMaterialCostsBooker profitAdditionsMaterialCostsBooker,
			RelationDeferredTaxesBooker deferredTaxesBooker, 
			RelationBalanceTargetBooker balanceTargetBooker,
			RelationRegroupGuVBooker regroupGuVBooker, 
			boolean restoreMode) {
		Transaction txn = Transaction.current();
		// Bookings run in a fixed order. First each entry is updated with the profit additions
		// value, then the material cost booker runs, which is always called. The deferred taxes,
		// GuV regroup and balance target bookers follow only when they are non-null. Every call
		// reads the quote from the current transaction.
		for (DefaultConsolidationValueEntry entry: profitAdditionsEntries) {
			entry.updateLiabilitiesConsolidation(bookingHandler, month, additionalBookingData, true, usingBusinessEvent, (Double) getSlotValue(ConsolidationBERelation.quoteSlot, txn), getProfitAdditionsValue(), null, restoreMode);
		}
		profitAdditionsMaterialCostsBooker.book(month, this, additionalBookingData, (Double) getSlotValue(ConsolidationBERelation.quoteSlot, txn), getProfitAdditionsValue(), restoreMode);
		if (deferredTaxesBooker != null)
			deferredTaxesBooker.book(month, null, this, additionalBookingData, (Double) getSlotValue(ConsolidationBERelation.quoteSlot, txn), restoreMode);
		if (regroupGuVBooker != null)
			regroupGuVBooker.book(month, this, additionalBookingData, (Double) getSlotValue(ConsolidationBERelation.quoteSlot, txn), getRegroupGuVValue(), restoreMode);
		// For the balance target, each entry is updated a second time with the regroup balance
		// value instead of the profit additions value, and then the balance target booker runs.
		if (balanceTargetBooker != null) {
			for (DefaultConsolidationValueEntry entry: profitAdditionsEntries) {
				entry.updateLiabilitiesConsolidation(bookingHandler, month, additionalBookingData, true, usingBusinessEvent, (Double) getSlotValue(ConsolidationBERelation.quoteSlot, txn), getRegroupBalanceValue(), null, restoreMode);
			}
			balanceTargetBooker.book(month, this, additionalBookingData, (Double) getSlotValue(ConsolidationBERelation.quoteSlot, txn), getRegroupBalanceValue(), restoreMode);
		}
	}
	
	void updateFromContainer(ConsolidationBERelationContainer container, long xmlChangeNumber) {
		// The superclass data and the quote are applied first. The entries are then cleared and
		// rebuilt from the container's entry containers.
		super.restoreFromContainer(container);
		setQuote(container.getQuote());
		profitAdditionsEntries.clear();
		// The units are compared by object ID in each position, so a container with the two units
		// swapped is also rejected.
		if (container.getConsolidationUnit1().getObjectID() != getFinancialConsolidatable1().getObjectID() ||
			container.getConsolidationUnit2().getObjectID() != getFinancialConsolidatable2().getObjectID())
			throw new IllegalStateException("snh: consolidation units not match:\n"+container.getConsolidationUnit1()+"/"+container.getConsolidationUnit2()+"\n"+getFinancialConsolidatable1()+"/"+getFinancialConsolidatable2());
		for (DefaultConsolidationValueEntryContainer accContainer: container.getProfitAdditionsValueEntries()) {
			profitAdditionsEntries.add(new DefaultConsolidationValueEntry(accContainer));
		}
		// An absent or empty media document in the container is passed on as null.
		updateMediaDocument((container.getMediaDocument() != null && !container.getMediaDocument().isEmpty()) ? container.getMediaDocument() : null, xmlChangeNumber);
	}

	void removeEntriesWithoutValue(Period[] periods) {
		List<DefaultConsolidationValueEntry> entriesToRemove = new ArrayList<>();
		// An entry survives when at least one given period has a non-null value. With periods
		// January and February, an entry valued only in March is removed, and an empty periods
		// array removes every entry. Removal waits until after the loop so the list is not changed
		// while it is being iterated.
		for (DefaultConsolidationValueEntry entry: profitAdditionsEntries) {
			boolean valueSet = false;
			for (Period period: periods)
				if (entry.getValue(period) != null) {
					valueSet = true;
					break;
				}
			if (!valueSet)
				entriesToRemove.add(entry);
		}
		profitAdditionsEntries.removeAll(entriesToRemove);
	}

	@SuppressWarnings("unchecked")
	private void readFromXMLElement(LNElement xmlElement, long xmlChangeNumber) {
		Transaction txn = Transaction.current();
		setSlotValue(Double.valueOf(XMLUtil.getDouble(xmlElement, "quote")), quoteSlot, txn);
		// Two XML layouts are read: a "profitAdditionsAccountEntries" list of "AccountEntry"
		// children, or the "profitAdditionsValueEntries" list of "ValueEntry" children that
		// getXMLElement writes.
		if (xmlElement.getChild("profitAdditionsAccountEntries") != null) {
			for (LNElement accEntryXML: (List<LNElement>) xmlElement.getChild("profitAdditionsAccountEntries").getChildren("AccountEntry")) {
				// A saldo-switch master entry can become two entries. With firstAccountIsPositive
				// false, the original keeps the positive values and the copy on the paired account
				// keeps the negative ones.
				if (XMLValueEntryFactory.isMasterSaldoSwitchLegacyCase(accEntryXML)) {
					profitAdditionsEntries.addAll(XMLValueEntryFactory.legacyCreate(accEntryXML, DefaultConsolidationValueEntry.class, false));
				} else {
					profitAdditionsEntries.add(new DefaultConsolidationValueEntry(accEntryXML));
				}
			}
		} else {
			final List<LNElement> entries = xmlElement.getChild("profitAdditionsValueEntries").getChildren("ValueEntry");
			for (LNElement accEntryXML: entries) {
				if (XMLValueEntryFactory.isMasterSaldoSwitchLegacyCase(accEntryXML)) {
					profitAdditionsEntries.addAll(XMLValueEntryFactory.legacyCreate(accEntryXML, DefaultConsolidationValueEntry.class, false));
				} else {
					profitAdditionsEntries.add(new DefaultConsolidationValueEntry(accEntryXML));
				}
			}
		}
		// The document is read under the same "DescriptionMediaDocument" tag that getXMLElement
		// passes to fillXMLElement.
		setSlotValue(PersistentMediaDocument.fromXMLElement(xmlElement, "DescriptionMediaDocument", "description", xmlChangeNumber), mediaDocumentSlot, txn);
	}

	@Override
	public LNElement getXMLElement(String tag) {
		Transaction txn = Transaction.current();
		LNElement result = super.getXMLElement(tag);
		// The quote is unboxed from its slot and written as an attribute, so it must be set before
		// XML is produced.
		result.setAttribute("quote", XMLUtil.toString(((Double) getSlotValue(ConsolidationBERelation.quoteSlot, txn)).doubleValue()));
		LNElement entries = new LNElement("profitAdditionsValueEntries");
		result.addChild(entries);
		for (DefaultConsolidationValueEntry entry: profitAdditionsEntries) {
			entries.addChild(entry.getXMLElement("ValueEntry"));
		}
		PersistentMediaDocument.fillXMLElement(result, (PersistentMediaDocument) getSlotValue(ConsolidationBERelation.mediaDocumentSlot, txn), "DescriptionMediaDocument");
		return result;
	}

	/**
	 * These two constructors only delegate to the superclass and do not create the entries list.
	 */
	public ConsolidationBERelation(LogConstructorElement lce) {
		super(lce);
	}

	public ConsolidationBERelation(InstanceConstructorElement ice) {
		super(ice);
	}
	
	@Override
	public Object _ln_getFieldValue(int fieldIndex) {
		// Indices below 6 go to the superclass, and 6 to 8 map to the quote, the entries and the
		// media document. Any other index throws IllegalStateException.
		if (fieldIndex < 6) 
			return super._ln_getFieldValue(fieldIndex);
		switch (fieldIndex-6) {
		case 0:
			return quote;
		case 1:
			return profitAdditionsEntries;
		case 2:
			return mediaDocument;
		default:
			break;
		}
		throw new IllegalStateException("wrong index: "+fieldIndex);
	}
	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int fieldIndex, Object value) {
		if (fieldIndex < 6) {
			super._ln_setFieldValue(fieldIndex, value);
			return;
		}
		switch (fieldIndex-6) {
		case 0:
			// The boxed Double is unboxed into the primitive field.
			quote = (Double) value;
			return;
		case 1:
			profitAdditionsEntries = (PersistentList<DefaultConsolidationValueEntry>) value;
			return;
		case 2:
			mediaDocument = (PersistentMediaDocument) value;
			return;
		default:
			break;
		}
		throw new IllegalStateException("wrong index: "+fieldIndex);
	}

	@Override
	public int _ln_getFieldCount() {
		// Six superclass fields plus the three declared here.
		return 9;
	}

	@Override
	public String _ln_getFieldName(int fieldIndex) {
		if (fieldIndex < 6) 
			return super._ln_getFieldName(fieldIndex);
		switch (fieldIndex-6) {
		case 0:
			return "quote";
		case 1:
			// The reported names differ from the Java field names for the entries and the media
			// document.
			return "profitAdditionsValueEntries";
		case 2:
			return "persistentMediaDocument";
		default:
			break;
		}
		throw new IllegalStateException("wrong index: "+fieldIndex);
	}
	
	@Override
	public boolean _ln_isSwappedField(int fieldIndex) {
		// None of the three fields added here is marked as swapped.
		if (fieldIndex < 6)
			return super._ln_isSwappedField(fieldIndex);
		switch (fieldIndex-6) {
		case 0:
			return false;
		case 1:
			return false;
		case 2:
			return false;
		default:
			break;
		}
		throw new IllegalStateException("wrong index: "+fieldIndex);
	}


	private Object getSlotValue(int fieldSlot, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, fieldSlot+6, txn);
	}

	private void setSlotValue(Object value, int fieldSlot, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, fieldSlot+6, value, txn);
	}

	private Object getSwapValue(int fieldSlot, Transaction txn) {
		// Swap data is addressed at the slot plus the superclass field count, not at the fixed
		// offset of 6 used by the slot accessors.
		return txn.readSwapData(this, fieldSlot+super._ln_getFieldCount());
	}

	private void setSwapValue(Object data, int fieldSlot, Transaction txn) {
		txn.writeSwapData(this, fieldSlot+super._ln_getFieldCount(), (Data) data);
	}
}
