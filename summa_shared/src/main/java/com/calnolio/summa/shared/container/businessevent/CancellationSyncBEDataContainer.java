/*
 * Data container for a start-value synchronizing business event that collects registered business
 * events and defines value items that carry a booking text and the OID of the business event they
 * came from. Three kinds of instance arise: the static synchronizeContainer, value-item containers
 * from createValueItemContainer, and plain ones from the public constructor. Callers add entries
 * with addRegisteredBE, order them with sort, and read them through getSortedRegisteredBEs, which
 * shows insertion order unless sort has run.
 */
package com.calnolio.summa.shared.container.businessevent;

import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.resources.SymbolOwner;
import com.calnolio.lisa.ui.UIContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ln.base_data.other.Symbol;
import ln.base_data.text.TextData;

import org.jetbrains.annotations.NotNull;

/**This class can either exist as synchronizing business event data container, describing a
 * PlanningStartValue synchronizing business event; in this case synchronizeContainer can be used.
 * Or this class exists as value item container.*/
public final class CancellationSyncBEDataContainer extends
		PlanningStartValueSynchronizerDataContainer<CancellationSyncBEDataContainer.ValueItem> {

	/**
	 * One static, mutable instance with the synchronize flag set and the value-item flag clear;
	 * entries added to it are seen by every user of the field.
	 */
	public static CancellationSyncBEDataContainer synchronizeContainer =
			new CancellationSyncBEDataContainer( true );


	/**
	 * A registered business event entry; oid, name, symbol and existent are fixed at construction,
	 * and only stornoActivated can change.
	 */
	public static class RegisteredBE implements Serializable, SymbolOwner {
		private final long   oid;
		private final String name;
		private final Symbol symbol;
		private final boolean existent;
		private boolean stornoActivated;

		public RegisteredBE( long oid, String name, @NotNull Symbol symbol, boolean existent,
							 boolean stornoActivated) {
			this.oid = oid;
			this.name = name;
			this.symbol = symbol;
			this.existent = existent;
			this.stornoActivated = stornoActivated;
		}

		public long getOid() {
			return oid;
		}

		public String getName() {
			return name;
		}

		@Override
		public @NotNull Symbol getSymbol() {
			return symbol;
		}

		public boolean isExistent() {
			return existent;
		}

		public boolean isStornoActivated() {
			return stornoActivated;
		}

		public void setStornoActivated(boolean stornoActivated) {
			this.stornoActivated = stornoActivated;
		}
	}

	public static class ValueItem extends PlanningStartValueSynchronizerDataContainer.ValueItem {

		private final TextData bookingText;
		private final long     originalBEOID;

		public ValueItem( long accountOID, long partnerItemOID, long valuationLevelOID, long transactionTypeOID,
						  long legalEntityPartnerOID, long value, long originalBEOID, @NotNull TextData bookingText, byte transactionCurrencyByteID ) {
			// The argument order differs from this constructor: the currency byte moves ahead of
			// the value, and a fixed false is passed between them.
			super( accountOID, partnerItemOID, valuationLevelOID, transactionTypeOID, legalEntityPartnerOID, transactionCurrencyByteID, false, value );
			this.bookingText = bookingText;
			this.originalBEOID = originalBEOID;
		}

		public @NotNull TextData getBookingText() {
			return bookingText;
		}

		public long getOriginalBEOID() {
			return originalBEOID;
		}
	}


	/**
	 * Sets the value-item flag and clears the synchronize flag.
	 */
	public static CancellationSyncBEDataContainer createValueItemContainer() {
		return new CancellationSyncBEDataContainer( false, true );
	}


	private final List<RegisteredBE> registeredBEs = new ArrayList<>();
	private final boolean            valueItemContainer;


	private CancellationSyncBEDataContainer( boolean synchronizeContainer ) {
		this( synchronizeContainer, false );
	}

	private CancellationSyncBEDataContainer( boolean synchronizeContainer, boolean valueItemContainer ) {
		super( synchronizeContainer );
		this.valueItemContainer = valueItemContainer;
	}

	/**
	 * Both flags false.
	 */
	public CancellationSyncBEDataContainer() {
		this( false );
	}


	public boolean isValueItemContainer() {
		return valueItemContainer;
	}

	public void addRegisteredBE( long oid, String name, @NotNull Symbol symbol, boolean existent, boolean stornoActivated ) {
		registeredBEs.add( new RegisteredBE( oid, name, symbol, existent, stornoActivated ) );
	}

	/**
	 * Sorts in place by the translation service's collator on names, falling back to OID order.
	 * For example, two entries with equal names and OIDs 7 and 3 end up with 3 first. The identity
	 * check skips the collator when an entry is compared with itself.
	 */
	public void sort() {
		Collections.sort( registeredBEs, new Comparator<RegisteredBE>() {
			@Override
			public int compare( RegisteredBE o1, RegisteredBE o2 ) {
				if( o1 == o2 ) {
					return 0;
				}

				int result = UILocaleManager.getTranslationService().getCollator().compare( o1.getName(), o2.getName() );
				if( result == 0 ) {
					// equal names are ordered by OID
					result = o1.getOid() > o2.getOid() ? 1 : (o1.getOid() == o2.getOid() ? 0 : -1 );
				}
				return result;
			}
		} );
	}

	public boolean isEmpty() {
		return registeredBEs.isEmpty();
	}

	/**
	 * A read-only view of the live list, so later adds and a later sort show through it; it is
	 * sorted only if sort has been called.
	 */
	public List<RegisteredBE> getSortedRegisteredBEs() {
		return Collections.unmodifiableList( registeredBEs );
	}

	@Override
	public boolean validate( UIContext context ) {
		// Always valid.
		return true;
	}
}
