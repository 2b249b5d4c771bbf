/*
 * Gathers attribute values for each element attribute key and period, then hands them out as runs
 * of consecutive periods that share one value. Values come in either as element names through
 * addElementAttribute or as period-range records through addTemporaryElementAttributes. Both are
 * stored as single periods, and the first value stored for a period is kept.
 * getAndCleanElementAttributes folds the periods of each matching key into ranges and removes that
 * key, and hasAttributes reports whether any matching key is still held. Every method on the
 * shared map is synchronized on the handler instance.
 */
package com.calnolio.summa.shared.etl.fsa.transfer;

import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseTransferContainers.AttributeRecord;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseTransferContainers.ElementAttributeKey;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseTransferContainers.ValueType;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseTransferContainers.YearPeriod;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class ElementAttributeHandler {

	/**
	 * Maps each key to a TreeMap from period number to value. Every inner map is created here as a
	 * TreeMap, so periods are walked in ascending order during folding.
	 */
	private Map<ElementAttributeKey, Map<Integer, Attribute>> attributes = new HashMap<>();

	public synchronized void addElementAttribute(TransferBundle transferBundle, int dimensionAttributeIndex,
			String dimensionCode, String elementCode, String elementName) {
		// A null or empty name adds nothing and creates no key entry.
		if (elementName != null && elementName.length() != 0) {
			// Names are always filed under the attribute code "name", with the bundle's accounting
			// area code in the legal entity slot.
			ElementAttributeKey key = new ElementAttributeKey(dimensionCode, transferBundle.getAccountingAreaCode(),
					elementCode, "name",
					transferBundle.getFiscalYear());
			Map<Integer, Attribute> attributes = this.attributes.get(key);
			if (attributes == null) {
				attributes = new TreeMap<>();
				this.attributes.put(key, attributes);
			}
			// An existing value for this period is never replaced, so the first name stored wins.
			if (!attributes.containsKey(dimensionAttributeIndex)) {
				attributes.put(dimensionAttributeIndex, new Attribute(ValueType.STRING, elementName));
			}
		}
	}

	public synchronized void addTemporaryElementAttributes(
			Map<ElementAttributeKey, Map<YearPeriod, AttributeRecord>> temporaryAttributes) {
		for (Entry<ElementAttributeKey, Map<YearPeriod, AttributeRecord>> temporaryAttribute : temporaryAttributes
				.entrySet()) {
			ElementAttributeKey key = temporaryAttribute.getKey();
			Map<YearPeriod, AttributeRecord> temporaryValues = temporaryAttribute.getValue();
			Map<Integer, Attribute> attributes = this.attributes.get(key);
			if (attributes == null) {
				attributes = new TreeMap<>();
				this.attributes.put(key, attributes);
			}
			for (AttributeRecord temporaryValue : temporaryValues.values()) {
				// A record covering periods 2 to 4 fills periods 2, 3 and 4. If its first period
				// is above its last, nothing is added, but the key keeps an empty map.
				for (int i = temporaryValue.getFirstPeriod(); i <= temporaryValue.getLastPeriod(); ++i) {
					if (!attributes.containsKey(i)) {
						attributes.put(i, new Attribute(temporaryValue.getValueType(), temporaryValue.getValue()));
					}
				}
			}
		}
	}

	public synchronized Map<ElementAttributeKey, Map<YearPeriod, AttributeRecord>> getAndCleanElementAttributes(
			String legalEntityCode, String dimensionCode, String attributeCode) {
		Map<ElementAttributeKey, Map<YearPeriod, AttributeRecord>> result = new HashMap<>();
		Iterator<Entry<ElementAttributeKey, Map<Integer, Attribute>>> attributeIterator = this.attributes.entrySet()
				.iterator();
		while (attributeIterator.hasNext()) {
			Entry<ElementAttributeKey, Map<Integer, Attribute>> attributes = attributeIterator.next();
			ElementAttributeKey elementAttributeKey = attributes.getKey();
			if (elementAttributeKey.matches(legalEntityCode, dimensionCode, attributeCode)) {
				elementAttributeKey = attributes.getKey();
				Map<Integer, Attribute> periodValues = attributes.getValue();
				Map<YearPeriod, AttributeRecord> periodRanges = new TreeMap<>();
				Attribute last = null;
				int firstPeriod = 0;
				int lastPeriod = 0;
				// Extends the current run while the value equals the previous one and the period
				// follows directly. For example, 1→A, 2→A, 3→B, 5→B gives runs 1–2 A, 3 B and 5 B,
				// because the gap at 4 breaks the run.
				for (Entry<Integer, Attribute> entry : periodValues.entrySet()) {
					if (last == null) {
						last = entry.getValue();
						firstPeriod = entry.getKey();
						lastPeriod = entry.getKey();
						continue;
					}
					if (entry.getValue().getValue().equals(last.getValue())
							&& lastPeriod + 1 == entry.getKey().intValue()) {
						lastPeriod = entry.getKey();
						last = entry.getValue();
						continue;
					}
					// A break closes the current run as a record keyed by its YearPeriod, then
					// starts a new run at this period.
					AttributeRecord record = new AttributeRecord(elementAttributeKey.getDimensionCode(),
							elementAttributeKey.getLegalEntityCode(), elementAttributeKey.getElementCode(),
							elementAttributeKey.getAttributeCode(), elementAttributeKey.getFiscalYear(), firstPeriod,
							lastPeriod, last.getType(), last.getValue());
					periodRanges.put(record.toYearPeriod(), record);
					firstPeriod = entry.getKey();
					lastPeriod = entry.getKey();
					last = entry.getValue();
				}
				// Emits the last open run. An empty period map leaves last null, so the key is
				// returned with an empty range map.
				if (last != null) {
					AttributeRecord record = new AttributeRecord(elementAttributeKey.getDimensionCode(),
							elementAttributeKey.getLegalEntityCode(), elementAttributeKey.getElementCode(),
							elementAttributeKey.getAttributeCode(), elementAttributeKey.getFiscalYear(), firstPeriod,
							lastPeriod, last.getType(), last.getValue());
					periodRanges.put(record.toYearPeriod(), record);
				}
				result.put(elementAttributeKey, periodRanges);
				// Removing through the iterator drops the returned key while iterating. Later
				// calls with the same codes no longer see it.
				attributeIterator.remove();
			}
		}
		return result;
	}

	synchronized boolean hasAttributes(String legalEntityCode, String dimensionCode, String attributeCode) {
		for (ElementAttributeKey elementAttributeKey : this.attributes.keySet()) {
			if (elementAttributeKey.matches(legalEntityCode, dimensionCode, attributeCode))
				return true;
		}
		return false;
	}

	private static class Attribute {
		private ValueType type;
		private Object value;

		private Attribute(ValueType type, Object value) {
			this.type = type;
			this.value = value;
		}

		private ValueType getType() {
			return this.type;
		}

		private Object getValue() {
			return this.value;
		}
	}
}
