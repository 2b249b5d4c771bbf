/*
 * Stores, for each legal-entity partner item, a map from an integer month key (Month.toPersistent)
 * to a long value. Loading from a ValueDataContainer drops null and zero values, and drops any
 * partner left with none. toContainer, bookKeyIterator and getTotalValue also skip null and zero
 * values when reading. XML output writes every stored entry, and XML input restores them without
 * filtering. The owning business event uses the partner keys for veto sets and entry update
 * registration.
 */
package com.calnolio.summa.database.model.businessevent.balanceleadover;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.ValueDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.eclipse.collections.impl.list.mutable.FastList;

/**
 * Field index 0 is values; the class is not final and its container and XML constructors are
 * protected.
 */
@Persistent
public class PersistentValueData extends DefaultPersistentObject implements DefaultObjectGraphMember {

	/**
	 * Inner keys come from Month.toPersistent and are turned back into months with
	 * MonthFactory.createMonth.
	 */
	private PersistentMap<LegalEntityPartnerItem, PersistentMap<Integer, Long>> values;

	/**
	 * The map is created before loading, because loadFromContainer clears it and fills it.
	 */
	protected PersistentValueData(ValueDataContainer valueDataContainer) {
		values = new PersistentHashMap();
		loadFromContainer(valueDataContainer);
	}

	protected PersistentValueData(LNElement element) {
		values = new PersistentHashMap();
		loadFromXML(element);
	}

	/**
	 * Only the partner items are added; months and amounts are plain values.
	 */
	void addVetoableKeys(KillingVetoableSet vetoableSet) {
		vetoableSet.addAll(values.keySet());
	}

	/**
	 * Registers each stored partner, whether or not its month values are zero.
	 */
	void registerEntryUpdates(BalanceLeadOverBE be, EntryUpdateHandler entryUpdateHandler) {
		for (LegalEntityPartnerItem leptd : values.keySet()) {
			entryUpdateHandler.registerLegalEntityPartnerValueProvider(be, leptd);
		}
	}

	/**
	 * Example: partner P with {m1: 5, m2: 0} puts only (P, m1, 5) into the container; a partner
	 * with a null or empty inner map adds nothing.
	 */
	final ValueDataContainer toContainer() {
		ValueDataContainer valueDataContainer = new ValueDataContainer();
		for (Map.Entry<LegalEntityPartnerItem, PersistentMap<Integer, Long>> entry : this.values.entrySet()) {
			LegalEntityPartnerItemTreeDataNode leptd = entry.getKey().createIdentifiableView();
			Map<Integer, Long> monthValues = entry.getValue();
			if (monthValues == null || monthValues.isEmpty()) {
				continue;
			}
			for (Map.Entry<Integer, Long> monthValueEntry : monthValues.entrySet()) {
				Month month = MonthFactory.createMonth(monthValueEntry.getKey());
				Long value = monthValueEntry.getValue();
				if (value == null || value == 0) continue;
				valueDataContainer.setValue(leptd, month, value);
			}
		}
		return valueDataContainer;
	}

	/**
	 * Example: P with {Jan: 0, Feb: 7} is stored as {Feb key: 7}, while P with {Jan: 0} alone is
	 * not stored at all. This keeps the rule that every partner loaded this way has at least one
	 * non-zero value.
	 */
	final void loadFromContainer(ValueDataContainer valueDataContainer) {
		values.clear();

		for (Map.Entry<LegalEntityPartnerItemTreeDataNode, Map<Month, Long>> valueEntry : valueDataContainer.copyValues().entrySet()) {
			LegalEntityPartnerItem leptd = (LegalEntityPartnerItem) SarahServerUtil.getIdentifiableOrNull(valueEntry.getKey());
			Map<Month, Long> monthValues = valueEntry.getValue();
			if (monthValues.isEmpty()) {
				continue;
			}
			PersistentMap<Integer, Long> pValuesMap = new PersistentHashMap();
			for (Map.Entry<Month, Long> monthValueEntry : monthValues.entrySet()) {
				Long value = monthValueEntry.getValue();
				if (value == null || value == 0) continue;
				pValuesMap.put(monthValueEntry.getKey().toPersistent(), value);
			}
			if (!pValuesMap.isEmpty()) {
				values.put(leptd, pValuesMap);
			}
		}
	}

	/**
	 * Returns 0 for an unknown partner. Example: {m1: 5, m2: -3} sums to 2; the long addition
	 * wraps on overflow without an error.
	 */
	long getTotalValue(LegalEntityPartnerItem legalEntityPartnerItem) {
		long sum = 0;
		Map<Integer, Long> lValues = values.get(legalEntityPartnerItem);
		if (lValues == null || lValues.isEmpty()) {
			return sum;
		}
		for (Long lValue : lValues.values()) {
			if (lValue == null || lValue == 0) continue;
			sum += lValue;
		}
		return sum;
	}

	/**
	 * Flattens the map into a list of BookKey first, so the iterator walks a fixed list; its order
	 * follows the maps' iteration order.
	 */
	Iterator<BookKey> bookKeyIterator() {
		List<BookKey> bookKeys = new FastList<BookKey>();
		for (Map.Entry<LegalEntityPartnerItem, PersistentMap<Integer, Long>> entry : this.values.entrySet()) {
			LegalEntityPartnerItem leptd = entry.getKey();
			Map<Integer, Long> monthValues = entry.getValue();
			if (monthValues == null || monthValues.isEmpty()) {
				continue;
			}
			for (Map.Entry<Integer, Long> monthValueEntry : monthValues.entrySet()) {
				Month month = MonthFactory.createMonth(monthValueEntry.getKey());
				long value = monthValueEntry.getValue() == null ? 0 : monthValueEntry.getValue();
				if (value == 0) continue;
				bookKeys.add(new BookKey(leptd, month, value));
			}
		}
		return bookKeys.iterator();

	}

	/**
	 * One non-zero value of one partner in one month, as yielded by bookKeyIterator.
	 */
	static class BookKey {
		private LegalEntityPartnerItem legalEntityPartnerItem;
		private Month month;
		private long value;

		BookKey(LegalEntityPartnerItem legalEntityPartnerItem, Month month, long value) {
			this.legalEntityPartnerItem = legalEntityPartnerItem;
			this.month = month;
			this.value = value;
		}

		public LegalEntityPartnerItem getLegalEntityPartnerItem() {
			return legalEntityPartnerItem;
		}

		public Month getMonth() {
			return month;
		}

		public long getValue() {
			return value;
		}

	}

	/**
	 * Writes every stored month value, zeros included, one monthValue child under each lepValues
	 * element.
	 */
	@SuppressWarnings({"unchecked"})
	LNElement toXMLElement(String elementName) {
		LNElement element = new LNElement(elementName);

		for (Map.Entry<LegalEntityPartnerItem, PersistentMap<Integer, Long>> txAccEntry : values.entrySet()) {
			LegalEntityPartnerItem leptd = txAccEntry.getKey();
			LNElement lepElement = new LNElement("lepValues");
			lepElement.setAttribute("legalEntityPartnerOID", XMLUtil.toString(leptd.getObjectID()));
			for (Map.Entry<Integer, Long> monthValueEntry : txAccEntry.getValue().entrySet()) {
				LNElement monthValueElement = new LNElement("monthValue");
				monthValueElement.setAttribute("month", XMLUtil.toString(monthValueEntry.getKey().intValue()));
				monthValueElement.setAttribute("value", XMLUtil.toString(monthValueEntry.getValue().longValue()));
				lepElement.addChild(monthValueElement);
			}
			element.addChild(lepElement);
		}

		return element;
	}

	/**
	 * Unlike loadFromContainer, nothing is filtered: zero values and partners with no monthValue
	 * children are kept, and a repeated month overwrites the earlier one.
	 */
	private void loadFromXML(LNElement element) {
		List<LNElement> lepElements = element.getChildren("lepValues");
		for (LNElement lepElement : lepElements) {
			LegalEntityPartnerItem leptd = (LegalEntityPartnerItem) XMLRestoreContext.getIdentifiableThrowRuntimeException(lepElement, "legalEntityPartnerOID");
			List<LNElement> monthValueElements = lepElement.getChildren("monthValue");
			PersistentMap<Integer, Long> monthValueMap = new PersistentHashMap();
			for (LNElement monthValueElement : monthValueElements) {
				Integer month = XMLUtil.getInteger(monthValueElement, "month");
				Long value = XMLUtil.getLong(monthValueElement, "value");
				monthValueMap.put(month, value);
			}
			values.put(leptd, monthValueMap);
		}
	}


	/**
	 * These indices match the switch cases below, and reservedIndex equals the field count of 1.
	 */
	private static int valuesIndex = 0;
	private static int reservedIndex = 1;


	/**
	 * Only index 0 is valid; any other index throws IllegalStateException.
	 */
	public Object _ln_getFieldValue(int fieldIndex) {
		try {
			switch(fieldIndex) {
				case 0: return this.values;
				default: throw new IllegalStateException("wrong index: " + fieldIndex);
			}
		} catch (IllegalStateException ise) {
			throw unwrapIllegalState(ise);
		}
	}

	/**
	 * Assigns the map for index 0 with a cast; other indices throw.
	 */
	public void _ln_setFieldValue(int fieldIndex,Object value) {
		try {
			switch(fieldIndex) {
				case 0: this.values = (PersistentMap) value; break;
				default: throw new IllegalStateException("wrong index: " + fieldIndex);
			}
		} catch (IllegalStateException ise) {
			throw unwrapIllegalState(ise);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 1;
	}

	public String _ln_getFieldName(int fieldIndex) {
		try {
			switch(fieldIndex) {
				case 0: return "values";
				default: throw new IllegalStateException("wrong index: " + fieldIndex);
			}
		} catch (IllegalStateException ise) {
			throw unwrapIllegalState(ise);
		}
	}

	/**
	 * The single field is not swapped, so the swap accessors below are not used for it.
	 */
	public boolean _ln_isSwappedField(int fieldIndex) {
		try {
			switch(fieldIndex) {
				case 0: return false;
				default: throw new IllegalStateException("wrong index: " + fieldIndex);
			}
		} catch (IllegalStateException ise) {
			throw unwrapIllegalState(ise);
		}
	}

	/**
	 * Reads through the transaction's change manager, with field indices starting at 0.
	 */
	@SuppressWarnings("unused")
	private Object readField(int fieldIndex,Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this,0 + fieldIndex,txn);
	}

	@SuppressWarnings("unused")
	private void writeField(Object value,int fieldIndex,Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, 0 + fieldIndex, value, txn);
	}

	/**
	 * Swap slots are numbered after the superclass's field count.
	 */
	@SuppressWarnings("unused")
	private Object readSwapField(int fieldIndex,Transaction txn) {
		return txn.readSwapData(this,super._ln_getFieldCount() + fieldIndex);
	}

	@SuppressWarnings("unused")
	private void writeSwapField(Object value,int fieldIndex,Transaction txn) {
		txn.writeSwapData(this,super._ln_getFieldCount() + fieldIndex,(Data) value);
	}

	/**
	 * Both constructors leave setup to the superclass and skip the map creation done by the
	 * protected constructors.
	 */
	public PersistentValueData(LogConstructorElement lcEle) { super(lcEle); }

	public PersistentValueData(InstanceConstructorElement iceEle) { super(iceEle); }

	/**
	 * Returns the exception unchanged.
	 */
	private static IllegalStateException unwrapIllegalState(IllegalStateException p_ln_ise) {
		return p_ln_ise;
	}
}
