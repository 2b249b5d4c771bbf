package com.calnolio.summa.database.model.businessevent.creditlineinterestcalc;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.subcontainer.InterestRateConfigurationContainer;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.subcontainer.InterestRateContainer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * This class represents the persistent interest rate configuration of a credit line. It consists of
 * a list of {@link InterestRateLine} instances.
 */
@Persistent
public final class InterestRateConfiguration extends DefaultPersistentObject implements DefaultObjectGraphMember {

	/**
	 * Marker stored as the end month of a line that has no end month; createContainer turns it
	 * back into null.
	 */
	private static int unsetValue = -1;
	/** list of interest rate lines included in the interest rate configuration */
	private PersistentList<InterestRateLine> interestRateLines;

	/**
	 * creates a new interest rate configuration based on xml input
	 * @param element <code>LNElement</code> containing the child lines to be included
	 */
	InterestRateConfiguration(LNElement element) {
		super();
		
		interestRateLines = new PersistentArrayList<InterestRateLine>();
		
		readLines(element);
	}
	/**
	 * constructs an {@link InterestRateConfiguration} object from a corresponding 
	 * {@link InterestRateConfigurationContainer} instance and encapsulates the rate lines included into
	 * persistent {@link InterestRateLine} objects
	 * @param container {@link InterestRateConfigurationContainer} containing the configuration lines to be included
	 */
	public InterestRateConfiguration(InterestRateConfigurationContainer container) {
		interestRateLines = new PersistentArrayList<InterestRateLine>();
		
		// Lines are added in the order the container returns them.
		for(InterestRateContainer rateContainer : container.getAllInterestRateContainers()) {
			interestRateLines.add(new InterestRateLine(rateContainer));
		}

	}
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InterestRateConfiguration that = (InterestRateConfiguration) o;

        if (interestRateLines != null ? !interestRateLines.equals(that.interestRateLines) : that.interestRateLines != null) return false;

        return true;
	}
	@Override
	public int hashCode() {
		return interestRateLines != null ? interestRateLines.hashCode() : 0;
	}

	public InterestRateConfigurationContainer createContainer() {
		InterestRateConfigurationContainer container = InterestRateConfigurationContainer.createUninitializedInterestRateConfigurationContainer();
		
		for(InterestRateLine line : interestRateLines) {
			container.addInterestRateContainer(line.createContainer());
		}
		return container;
	}
	
	/**
	 * Returns an unmodifiable list of all interest rate lines
	 * @return {@link List} of {@link InterestRateLine} instances contained in this configuration
	 */
	List<InterestRateLine> getInterestRateLines() {
		// This is a read-only view. Changes to the persistent list still show through it.
		return Collections.unmodifiableList(interestRateLines);
	}

	/**
	 * serialization method to prepare an {@link LNElement} instance which contains the configuration information
	 * needed to re-establish an {@link InterestRateConfiguration} instance
	 * @param elementName name to be used for the generated {@link LNElement} node
	 * @return {@link LNElement} containing the object's configuration
	 */
	LNElement toXMLElement(String elementName) {
		LNElement lnElement = new LNElement(elementName);
		
		for(InterestRateLine line : interestRateLines) {
			// This child name must match the one readLines looks for, or lines are dropped when
			// the XML is read back.
			lnElement.addChild(line.getXMLElement("interestElementLineConfiguration"));
		}
		return lnElement;
	}

	/**
	 * helper method to read interest rate line information from {@link LNElement} input 
	 * @param element input {@link LNElement} to be read
	 */
	private void readLines(LNElement element) {
		// An element without matching children yields a configuration with no lines.
		for(LNElement lineElement : element.getChildren("interestElementLineConfiguration")) {
			interestRateLines.add(new InterestRateLine(lineElement));
		}
	}
	/** index of interest line list */
	private static int lineListIndex = 0;
	/** index following the last field */
	private static int unusedIndex = 1;

	/**
	 * Index 0 is interestRateLines; this must agree with lineListIndex, _ln_getFieldName and
	 * _ln_getFieldCount.
	 */
	public Object _ln_getFieldValue(int i) {
		switch (i) {
			case 0:
				return interestRateLines;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int i, Object o) {
		switch (i) {
			case 0:
				interestRateLines = (PersistentList<InterestRateLine>) o;
				return;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 1;
	}

	public String _ln_getFieldName(int i) {
		switch (i) {
			case 0:
				return "interestRateLines";
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	public boolean _ln_isSwappedField(int i) {
		switch (i) {
			case 0:
				return false;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	/** reads a persistent field through the change manager of the given transaction */
	private Object readField(int fieldIndex, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, fieldIndex, transaction);
	}

	/** writes a persistent field through the change manager of the given transaction */
	private void writeField(Object value, int fieldIndex, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, fieldIndex, value, transaction);
	}

	private Object readSwapField(int fieldIndex, Transaction transaction) {
		// Swap slots are offset by the superclass field count so they do not clash with the
		// superclass's own slots.
		return transaction.readSwapData(this, fieldIndex + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int fieldIndex, Transaction transaction) {
		transaction.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * Unlike the other constructors, this one creates no line list itself.
	 */
	public InterestRateConfiguration(LogConstructorElement element) {
		super(element);
	}

	public InterestRateConfiguration(InstanceConstructorElement element) {
		super(element);
	}

	@Persistent
	public static class InterestRateLine extends DefaultPersistentObject implements DefaultObjectGraphMember {
		private int endMonth;
		private PersistentMap<Long, Double> interestRates;
		/**
		 * These indices must match the switch cases in the _ln_ methods: 0 is endMonth, 1 is
		 * interestRates, and spareIndex is one past the last field.
		 */
		private static int endMonthIndex = 0;
		private static int interestRatesIndex = endMonthIndex + 1;
		private static int spareIndex = interestRatesIndex + 1;
		
		protected InterestRateLine(LNElement element) {
			super();
			
			this.interestRates = new PersistentHashMap<Long, Double>();
			
			readEntries(element);
		}


		protected InterestRateLine(InterestRateContainer container) {
			super();
			Transaction transaction = Transaction.current();
			this.interestRates = new PersistentHashMap<Long, Double>();
			
			// A missing end month is stored as unsetValue (-1), never as null, so the Integer
			// unboxing in equals, hashCode and getXMLElement always finds a value. The write goes
			// through the change manager, so a transaction must be current.
			writeField(container.getEndMonth() != null ? container.getEndMonth().toPersistent() : unsetValue, endMonthIndex, transaction);
			interestRates.putAll(container.getAllInterestRates());

		}
		private void readEntries(LNElement element) {
			Transaction transaction = Transaction.current();
			
			// "InterestEntry" and its "key"/"value" attributes must match what getXMLElement
			// writes.
			for(LNElement entryElement : element.getChildren("InterestEntry")) {
				
				long key = XMLUtil.getLong(entryElement, "key");
				double value = XMLUtil.getDouble(entryElement, "value");
				this.interestRates.put(key, value);
			}
			// Read as an attribute of the line element, matching the "endMonth" attribute written
			// by getXMLElement. It is written after the entries, through the current transaction.
			writeField(XMLUtil.getInteger(element, "endMonth"), endMonthIndex, transaction);
		}
		
		@Override
		public LNElement getXMLElement(String elementName) {
			Transaction transaction = Transaction.current();
			LNElement lnElement = new LNElement(elementName);
			// An unset end month is written out as -1, so reading the XML back keeps it unset.
			lnElement.setAttribute("endMonth", XMLUtil.toString((int) (Integer) readField(endMonthIndex, transaction)));
			for(Map.Entry<Long, Double> entry : interestRates.entrySet()) {
				LNElement entryElement = new LNElement("InterestEntry");
				entryElement.setAttribute("key", XMLUtil.toString((long) entry.getKey()));
				entryElement.setAttribute("value", XMLUtil.toString((double) entry.getValue()));
				lnElement.addChild(entryElement);
			}
			return lnElement;
		}

		public InterestRateContainer createContainer() {
			Transaction transaction = Transaction.current();
			
			// Only the exact value -1 maps back to a null month; any other stored value is handed
			// to MonthFactory.
			Month endMonth = (Integer) readField(endMonthIndex, transaction) == unsetValue ? null : MonthFactory.createMonth((Integer) readField(endMonthIndex, transaction));
			
			// The rates are copied into a plain HashMap, so the container does not share the
			// persistent map.
			return InterestRateContainer.createNewContainerForCopy(endMonth, new HashMap<Long, Double>(interestRates));
		}
		public Map<Long, Double> getInterestElements() {
			return Collections.unmodifiableMap(interestRates);
		}
		@Override
		public boolean equals(Object o) {
			Transaction transaction = Transaction.current();
			
			if (this == o) return true;
	        if (o == null || getClass() != o.getClass()) return false;

	        InterestRateLine that = (InterestRateLine) o;

	        // Both end months are read through the current transaction, so equality reflects that
	        // transaction's view of the fields.
	        if (((Integer) readField(endMonthIndex, transaction)).intValue() != ((Integer) that.readField(endMonthIndex, transaction)).intValue()) return false;
	        if (interestRates != null ? !interestRates.equals(that.interestRates) : that.interestRates != null) return false;

	        return true;
		}
		@Override
		public int hashCode() {
			Transaction transaction = Transaction.current();
			
			// The end month seeds the hash. For example, end month -1 with a map hash of 0 gives
			// 31 * -1 + 0 = -31.
			int result = (Integer) readField(endMonthIndex, transaction);
	        result = 31 * result + (interestRates != null ? interestRates .hashCode() : 0);
	        return result;
		}

		public Object _ln_getFieldValue(int i) {
			switch (i) {
				case 0:
					// Returns the raw field, not going through the change manager as readField
					// does.
					return this.endMonth;
				case 1:
					return interestRates;
				default:
					throw new IllegalStateException("wrong index: " + i);
			}
		}

		@SuppressWarnings("unchecked")
		public void _ln_setFieldValue(int i, Object o) {
			switch (i) {
				case 0:
					this.endMonth = (Integer) o;
					return;
				case 1:
					interestRates = (PersistentMap<Long, Double>) o;
					return;
				default:
					throw new IllegalStateException("wrong index: " + i);
			}
		}

		@Override
		public int _ln_getFieldCount() {
			return 2;
		}

		public String _ln_getFieldName(int i) {
			switch (i) {
				case 0:
					return "endMonth";
				case 1:
					return "interestRates";
				default:
					throw new IllegalStateException("wrong index: " + i);
			}
		}

		public boolean _ln_isSwappedField(int i) {
			switch (i) {
				case 0:
					return false;
				case 1:
					return false;
				default:
					throw new IllegalStateException("wrong index: " + i);
			}
		}

		/** reads a persistent field through the change manager of the given transaction */
		private Object readField(int fieldIndex, Transaction transaction) {
			return _ln_getChangeManager(transaction).getFieldValue(this, fieldIndex, transaction);
		}

		/** writes a persistent field through the change manager of the given transaction */
		private void writeField(Object value, int fieldIndex, Transaction transaction) {
			_ln_getChangeManager(transaction).setFieldValue(this, fieldIndex, value, transaction);
		}

		private Object readSwapField(int fieldIndex, Transaction transaction) {
			return transaction.readSwapData(this, fieldIndex + super._ln_getFieldCount());
		}

		private void writeSwapField(Object value, int fieldIndex, Transaction transaction) {
			transaction.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);
		}

		public InterestRateLine(LogConstructorElement element) {
			super(element);
		}

		public InterestRateLine(InstanceConstructorElement element) {
			super(element);
		}
	}

}
