/*
 * Composite key of eight long OIDs and one array of transaction type OIDs, used where keys are
 * compared by equals and hashCode. Keys are built from a reusable ParameterHolder through create,
 * or derived from an existing key through the cloneKey variants. Each variant copies every field
 * except the ones it is given. All fields are transient and are written and read by hand with
 * HessianCompression in one fixed order, so writeObject and readObject must stay in step.
 * AccountValueKeyRecorder writes the same fields in its own order.
 */
package com.calnolio.summa.shared;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

import ln.base_util.HessianCompression;

/**
 * If this class changes, please refactor AccountValueKeyRecorder and its usage in order to record and fill our caches
 * properly!
 */
public class AccountValueKey implements Serializable
{
	/**
	 * Every field is transient, so default serialization writes none of them; writeObject and
	 * readObject carry them instead.
	 */
	private transient long valueHolderOID;

	private transient long consolidatableOID;

	private transient long timeLevelOID;

	private transient long valuationLevelOID;

	private transient long transactionCurrencyOID;

	private transient long displayCurrencyOID;

	/**
	 * Stored and returned without copying. The array must not be changed after a key is built,
	 * because hashCode and equals read its contents.
	 */
	private transient long[] transactionTypeOIDs;

	private transient long yearToDateOID;

	private transient long legalEntityPartnerValueProviderOID;

	public static AccountValueKey create(ParameterHolder holder)
	{
		// Reads the holder's private fields directly. The holder and the new key share the array
		// reference, so a reused holder must be given a new array rather than have this one
		// altered.
		return new AccountValueKey(holder.valueHolderOID, holder.consolidatableOID, holder.timeLevelOID,
				holder.valuationLevelOID, holder.transactionTypeOIDs, holder.transactionCurrencyOID,
				holder.displayCurrencyOID, holder.yearToDateOID, holder.legalEntityPartnerValueProviderOID);
	}

	private AccountValueKey(long valueHolderOID, long consolidatableOID, long timeLevelOID, long valuationLevelOID,
			long[] transactionTypeOIDs, long transactionCurrencyOID, long displayCurrencyOID, long yearToDateOID,
			long legalEntityPartnerValueProviderOID)
	{
		this.valueHolderOID = valueHolderOID;
		this.consolidatableOID = consolidatableOID;
		this.timeLevelOID = timeLevelOID;
		this.valuationLevelOID = valuationLevelOID;
		this.transactionCurrencyOID = transactionCurrencyOID;
		this.displayCurrencyOID = displayCurrencyOID;
		this.yearToDateOID = yearToDateOID;
		this.transactionTypeOIDs = transactionTypeOIDs;
		this.legalEntityPartnerValueProviderOID = legalEntityPartnerValueProviderOID;
	}

	public long getValueHolderOID()
	{
		return valueHolderOID;
	}

	public long getConsolidatableOID()
	{
		return consolidatableOID;
	}

	public long getTimeLevelOID()
	{
		return timeLevelOID;
	}

	public long getValuationLevelOID()
	{
		return valuationLevelOID;
	}

	public long getTransactionCurrencyOID()
	{
		return transactionCurrencyOID;
	}

	public long getDisplayCurrencyOID()
	{
		return displayCurrencyOID;
	}

	public long getYearToDateOID()
	{
		return yearToDateOID;
	}

	public long[] getTransactionTypeOIDs()
	{
		return transactionTypeOIDs;
	}

	public long getLegalEntityPartnerValueProviderOID()
	{
		return legalEntityPartnerValueProviderOID;
	}

	@Override
	public int hashCode()
	{
		// Each long is folded to an int by XOR of its upper and lower 32 bits and mixed in with
		// factor 31. A null type array adds 0. Arrays.hashCode keeps arrays with equal contents on
		// the same hash, as equals requires.
		int result = (int) (valueHolderOID ^ (valueHolderOID >>> 32));
		result = 31 * result + (int) (consolidatableOID ^ (consolidatableOID >>> 32));
		result = 31 * result + (int) (timeLevelOID ^ (timeLevelOID >>> 32));
		result = 31 * result + (int) (valuationLevelOID ^ (valuationLevelOID >>> 32));
		result = 31 * result + (int) (transactionCurrencyOID ^ (transactionCurrencyOID >>> 32));
		result = 31 * result + (int) (displayCurrencyOID ^ (displayCurrencyOID >>> 32));
		result = 31 * result + (int) (yearToDateOID ^ (yearToDateOID >>> 32));
		result = 31 * result + (transactionTypeOIDs != null ? Arrays.hashCode(transactionTypeOIDs) : 0);
		result = 31 * result + (int) (legalEntityPartnerValueProviderOID ^ (legalEntityPartnerValueProviderOID >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		AccountValueKey that = (AccountValueKey) o;

		// All nine fields are compared, matching hashCode. Arrays.equals compares contents and
		// treats two null arrays as equal.
		return consolidatableOID == that.consolidatableOID && transactionCurrencyOID == that.transactionCurrencyOID
				&& displayCurrencyOID == that.displayCurrencyOID && yearToDateOID == that.yearToDateOID
				&& timeLevelOID == that.timeLevelOID && valuationLevelOID == that.valuationLevelOID
				&& valueHolderOID == that.valueHolderOID
				&& legalEntityPartnerValueProviderOID == that.legalEntityPartnerValueProviderOID
				&& Arrays.equals(transactionTypeOIDs, that.transactionTypeOIDs);

	}

	@Override
	public final String toString()
	{
		// Final, so every subclass prints the same fields. Arrays.toString prints the type array
		// by content, or "null" when it is missing.
		return new StringBuilder().append("ValueHolderOID [").append(getValueHolderOID()).append("] ")
				.append("ConsolidatableOID [").append(getConsolidatableOID()).append("] ").append("TimeLevelOID [")
				.append(getTimeLevelOID()).append("] ").append("ValuationLevelOID [")
				.append(getValuationLevelOID()).append("] ").append("TransactionCurrencyOID [")
				.append(getTransactionCurrencyOID()).append("] ").append("DisplayCurrencyOID [")
				.append(getDisplayCurrencyOID()).append("] ").append("TransactionTypeOIDs [")
				.append(Arrays.toString(getTransactionTypeOIDs())).append("] ").append("yeartoDateOID [")
				.append(getYearToDateOID()).append("] ").append("legalEntityPartnerOID [")
				.append(getLegalEntityPartnerValueProviderOID()).append("] ").toString();
	}

	/**
	 * Every cloneKey overload returns a new key. The fields it is given are replaced, and all
	 * others are taken from this key, including the type array reference.
	 */
	public AccountValueKey cloneKey(long newYTD)
	{
		return new AccountValueKey(getValueHolderOID(), getConsolidatableOID(), getTimeLevelOID(),
				getValuationLevelOID(), getTransactionTypeOIDs(), getTransactionCurrencyOID(), getDisplayCurrencyOID(),
				newYTD, getLegalEntityPartnerValueProviderOID());
	}

	public AccountValueKey cloneKey(long newValueHolderOID, long newConsolidatableOID)
	{
		return new AccountValueKey(newValueHolderOID, newConsolidatableOID, getTimeLevelOID(),
				getValuationLevelOID(), getTransactionTypeOIDs(), getTransactionCurrencyOID(), getDisplayCurrencyOID(),
				getYearToDateOID(), getLegalEntityPartnerValueProviderOID());
	}

	public AccountValueKey cloneKey(long newValueHolderOID, long newConsolidatableOID, long[] newTransactionTypes)
	{
		return new AccountValueKey(newValueHolderOID, newConsolidatableOID, getTimeLevelOID(),
				getValuationLevelOID(), newTransactionTypes, getTransactionCurrencyOID(), getDisplayCurrencyOID(),
				getYearToDateOID(), getLegalEntityPartnerValueProviderOID());
	}

	/**
	 * Takes a single transaction type and wraps it in a new one-element array. In the three-long
	 * overload below, the third argument is instead the year-to-date OID.
	 */
	public AccountValueKey cloneKey(long newValueHolderOID, long newConsolidatableOID, long newYTD,
			long newTransactionTypes)
	{
		return new AccountValueKey(newValueHolderOID, newConsolidatableOID, getTimeLevelOID(),
				getValuationLevelOID(), new long[] { newTransactionTypes }, getTransactionCurrencyOID(),
				getDisplayCurrencyOID(), newYTD, getLegalEntityPartnerValueProviderOID());
	}

	/**
	 * The three longs are the value holder, consolidatable and year-to-date OIDs; the type array
	 * is kept.
	 */
	public AccountValueKey cloneKey(long newValueHolderOID, long newConsolidatableOID, long newYTD)
	{
		return new AccountValueKey(newValueHolderOID, newConsolidatableOID, getTimeLevelOID(),
				getValuationLevelOID(), getTransactionTypeOIDs(), getTransactionCurrencyOID(), getDisplayCurrencyOID(),
				newYTD, getLegalEntityPartnerValueProviderOID());

	}

	public AccountValueKey cloneKey(long newValueHolderOID, long newConsolidatableOID, long newYTD,
			long[] newTransactionTypes)
	{
		return new AccountValueKey(newValueHolderOID, newConsolidatableOID, getTimeLevelOID(),
				getValuationLevelOID(), newTransactionTypes, getTransactionCurrencyOID(), getDisplayCurrencyOID(),
				newYTD, getLegalEntityPartnerValueProviderOID());

	}

	public AccountValueKey cloneKey(long[] newTransactionTypes)
	{
		return new AccountValueKey(getValueHolderOID(), getConsolidatableOID(), getTimeLevelOID(),
				getValuationLevelOID(), newTransactionTypes, getTransactionCurrencyOID(), getDisplayCurrencyOID(),
				getYearToDateOID(), getLegalEntityPartnerValueProviderOID());

	}

	public AccountValueKey cloneKeySetValueHolderOID(long newVHOID)
	{
		return new AccountValueKey(newVHOID, getConsolidatableOID(), getTimeLevelOID(), getValuationLevelOID(),
				getTransactionTypeOIDs(), getTransactionCurrencyOID(), getDisplayCurrencyOID(), getYearToDateOID(),
				getLegalEntityPartnerValueProviderOID());
	}

	/**
	 * Valid only when every OID is positive, with -123 also accepted for display currency, and the
	 * type array is present and non-empty. A key built from a holder where only the type array was
	 * set still fails, because the other fields stay at 0.
	 */
	public boolean isValid()
	{
		return getConsolidatableOID() > 0 && getTransactionCurrencyOID() > 0
				&& (getDisplayCurrencyOID() > 0 || getDisplayCurrencyOID() == -123)
				&& getLegalEntityPartnerValueProviderOID() > 0 && getTransactionTypeOIDs() != null
				&& getTransactionTypeOIDs().length > 0 && getYearToDateOID() > 0 && getTimeLevelOID() > 0
				&& getValuationLevelOID() > 0 && getValueHolderOID() > 0;
	}

	@SuppressWarnings("unused")
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Writes no field data, since all fields are transient, but keeps the stream in the form
		// that defaultReadObject expects.
		out.defaultWriteObject();
		// The nine values follow in a fixed order that readObject reads back one for one. Adding,
		// removing or reordering a field in one method but not the other shifts every later value.
		HessianCompression.writeLong(out, valueHolderOID);
		HessianCompression.writeLong(out, consolidatableOID);
		HessianCompression.writeLong(out, timeLevelOID);
		HessianCompression.writeLong(out, valuationLevelOID);
		HessianCompression.writeLong(out, transactionCurrencyOID);
		HessianCompression.writeLong(out, displayCurrencyOID);
		HessianCompression.writeLongArray(out, transactionTypeOIDs);
		HessianCompression.writeLong(out, yearToDateOID);
		HessianCompression.writeLong(out, legalEntityPartnerValueProviderOID);
	}

	@SuppressWarnings("unused")
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
	{
		in.defaultReadObject();
		valueHolderOID = HessianCompression.readNextLong(in);
		consolidatableOID = HessianCompression.readNextLong(in);
		timeLevelOID = HessianCompression.readNextLong(in);
		valuationLevelOID = HessianCompression.readNextLong(in);
		transactionCurrencyOID = HessianCompression.readNextLong(in);
		displayCurrencyOID = HessianCompression.readNextLong(in);
		transactionTypeOIDs = HessianCompression.readLongArray(in);
		yearToDateOID = HessianCompression.readNextLong(in);
		legalEntityPartnerValueProviderOID = HessianCompression.readNextLong(in);
	}

	/**
	 * Mutable builder for create whose setters return this for chaining. It can be reused across
	 * keys after resetFields.
	 */
	public final static class ParameterHolder implements Serializable
	{
		private long valueHolderOID;

		private long consolidatableOID;

		private long timeLevelOID;

		private long valuationLevelOID;

		private long transactionCurrencyOID;

		private long displayCurrencyOID;

		private long[] transactionTypeOIDs;

		/**
		 * Default year-to-date OID, also restored by resetFields, so a key built without setting
		 * it still gets a positive value here.
		 */
		private long yearToDateOID = 4001L;

		private long legalEntityPartnerValueProviderOID;

		public ParameterHolder setValueHolderOID(long valueHolderOID)
		{
			this.valueHolderOID = valueHolderOID;
			return this;
		}

		public ParameterHolder setConsolidatableOID(long consolidatableOID)
		{
			this.consolidatableOID = consolidatableOID;
			return this;
		}

		public ParameterHolder setTimeLevelOID(long timeLevelOID)
		{
			this.timeLevelOID = timeLevelOID;
			return this;
		}

		public ParameterHolder setValuationLevelOID(long valuationLevelOID)
		{
			this.valuationLevelOID = valuationLevelOID;
			return this;
		}

		public ParameterHolder setTransactionCurrencyOID(long transactionCurrencyOID)
		{
			this.transactionCurrencyOID = transactionCurrencyOID;
			return this;
		}

		public ParameterHolder setDisplayCurrencyOID(long displayCurrencyOID)
		{
			this.displayCurrencyOID = displayCurrencyOID;
			return this;
		}

		/**
		 * Varargs, so calling it with no arguments stores an empty array, which isValid rejects.
		 * The array passed in is kept as is.
		 */
		public ParameterHolder setTransactionTypeOIDs(long... transactionTypeOIDs)
		{
			this.transactionTypeOIDs = transactionTypeOIDs;
			return this;
		}

		public ParameterHolder setYearToDateOID(long yearToDateOID)
		{
			this.yearToDateOID = yearToDateOID;
			return this;
		}

		public ParameterHolder setLegalEntityPartnerValueProviderOID(long legalEntityPartnerValueProviderOID)
		{
			this.legalEntityPartnerValueProviderOID = legalEntityPartnerValueProviderOID;
			return this;
		}

		/**
		 * Returns every field to its initial state, including the 4001 year-to-date default, so
		 * values from one key do not carry over into the next.
		 */
		public void resetFields()
		{
			this.valueHolderOID = 0;
			this.consolidatableOID = 0;
			this.timeLevelOID = 0;
			this.valuationLevelOID = 0;
			this.transactionCurrencyOID = 0;
			this.displayCurrencyOID = 0;
			this.transactionTypeOIDs = null;
			this.yearToDateOID = 4001L;
			this.legalEntityPartnerValueProviderOID = 0;
		}
	}

}
