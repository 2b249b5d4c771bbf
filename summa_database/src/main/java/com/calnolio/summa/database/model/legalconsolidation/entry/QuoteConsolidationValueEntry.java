/*
 * Consolidation value entry that carries a double quote next to its inherited values. The quote is
 * set from a container, copied from another entry or read from the XML attribute "quote", and it
 * is written back into containers and XML. It is stored as a persistent field reached through the
 * transaction's change manager. The _ln_ methods pass indices below 6 to the superclass and handle
 * the quote themselves.
 */
package com.calnolio.summa.database.model.legalconsolidation.entry;

import com.calnolio.lisa.time.Period;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.QuoteConsolidationValueEntryContainer;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Extended value entry that adds a double quote, stored as absolute field 6 after the six
 * inherited fields.
 */
public class QuoteConsolidationValueEntry extends ExtendedConsolidationValueEntry implements
DefaultObjectGraphMember
{
	private double quote;

	/**
	 * Lets the superclass store the inherited values first, then stores the container's quote,
	 * boxed as a Double.
	 */
	public QuoteConsolidationValueEntry(QuoteConsolidationValueEntryContainer lce)
	{
		super(lce);
		final Transaction transaction = Transaction.current();
		this.writeQuoteField(Double.valueOf(lce.getQuote()), quoteIndex, transaction);
	}

	/**
	 * Reads the other entry's quote in the current transaction and stores it as a new Double.
	 */
	QuoteConsolidationValueEntry(QuoteConsolidationValueEntry other)
	{
		super(other);
		final Transaction transaction = Transaction.current();
		this.writeQuoteField(Double.valueOf(((Double) other.readQuoteField(quoteIndex, transaction)).doubleValue()),
				quoteIndex, transaction);
	}

	/**
	 * restoreQuoteFromXML reads the quote attribute without checking that it is present.
	 */
	public QuoteConsolidationValueEntry(LNElement entryElement)
	{
		super(entryElement);
		this.restoreQuoteFromXML(entryElement);
	}

	/**
	 * Unboxes the Double read through the change manager.
	 */
	public double getQuote()
	{
		final Transaction transaction = Transaction.current();
		return (Double) this.readQuoteField(quoteIndex, transaction);
	}

	/**
	 * The cast needs super.createContainer to return a QuoteConsolidationValueEntryContainer, the
	 * type doCreateContainer produces below; the quote is added on top of the inherited values.
	 */
	@Override
	public QuoteConsolidationValueEntryContainer createContainer(Period[] periods)
	{
		QuoteConsolidationValueEntryContainer c = (QuoteConsolidationValueEntryContainer) super
				.createContainer(periods);
		c.setQuote(this.getQuote());
		return c;
	}

	@Override
	protected QuoteConsolidationValueEntryContainer doCreateContainer()
	{
		return new QuoteConsolidationValueEntryContainer();
	}

	/**
	 * Copies through the copy constructor, so the result keeps both the inherited values and the
	 * quote.
	 */
	QuoteConsolidationValueEntry duplicate()
	{
		return new QuoteConsolidationValueEntry(this);
	}

	private void restoreQuoteFromXML(LNElement entryElement)
	{
		final Transaction transaction = Transaction.current();
		final double quoteValue = XMLUtil.getDouble(entryElement, "quote");
		this.writeQuoteField(Double.valueOf(quoteValue), quoteIndex, transaction);
	}

	/**
	 * Adds a quote attribute to the superclass element; restoreQuoteFromXML reads the same
	 * attribute back.
	 */
	@Override
	public LNElement getXMLElement(String name)
	{
		final Transaction transaction = Transaction.current();
		final LNElement entryElem = super.getXMLElement(name);

		entryElem.setAttribute("quote",
				XMLUtil.toString(((Double) this.readQuoteField(quoteIndex, transaction)).doubleValue()));
		return entryElem;
	}

	/**
	 * Both copy hooks return a QuoteConsolidationValueEntry, so copying as extended or as default
	 * keeps the subtype and its quote.
	 */
	@Override
	ExtendedConsolidationValueEntry copyAsExtended()
	{
		return duplicate();
	}

	@Override
	DefaultConsolidationValueEntry copyAsDefault()
	{
		return duplicate();
	}

	// index of the quote field relative to the fields of the superclass
	private static int quoteIndex = 0;

	/**
	 * 6 inherited fields plus this 1 gives the 7 that _ln_getFieldCount returns.
	 */
	private static int ownFieldCount = 1;

	/**
	 * The 6 is the inherited field count, written as a literal. It must stay equal to fieldCount
	 * in the _ln_ methods. The swapped variants use super._ln_getFieldCount() instead.
	 */
	private void writeQuoteField(final Object value, final int index, final Transaction transaction)
	{
		this._ln_getChangeManager(transaction).setFieldValue(this, index + 6, value, transaction);
	}

	/**
	 * Uses the same offset 6 as writeQuoteField, so quoteIndex 0 reaches field 6.
	 */
	private Object readQuoteField(final int index, final Transaction transaction)
	{
		return this._ln_getChangeManager(transaction).getFieldValue(this, index + 6, transaction);
	}

	private void writeQuoteSwappedField(final Object value, final int index, final Transaction transaction)
	{
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	private Object readQuoteSwappedField(final int index, final Transaction transaction)
	{
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}

	@Override
	public Object _ln_getFieldValue(final int j)
	{
		try
		{
			// Indices below 6 belong to the superclass. Index 6 is the quote, and anything higher
			// throws.
			final int fieldCount = 6;
			if (j < fieldCount)
				return super._ln_getFieldValue(j);
			else
			{
				switch (j - fieldCount)
				{
					case 0 :
						return Double.valueOf(this.quote);
					default :
						throw new IllegalStateException("wrong index: " + j);
				}
			}
		}
		catch (IllegalStateException ex)
		{
			throw ex;
		}
	}

	/**
	 * Index 6 unboxes value into the primitive quote field, so a null or non-Double value throws.
	 */
	@Override
	public void _ln_setFieldValue(final int j, final Object value)
	{
		try
		{
			final int fieldCount = 6;
			if (j < fieldCount)
				super._ln_setFieldValue(j, value);
			else
			{
				switch (j - fieldCount)
				{
					case 0 :
						this.quote = ((Double) value).doubleValue();
						break;
					default :
						throw new IllegalStateException("wrong index: " + j);
				}
			}
		}
		catch (IllegalStateException ex)
		{
			throw ex;
		}
	}

	/**
	 * Must equal the 6 inherited fields plus ownFieldCount; changing one without the others breaks
	 * the index split in the surrounding methods.
	 */
	@Override
	public int _ln_getFieldCount()
	{
		return 7;
	}

	/**
	 * Index 6 is named "quote"; any higher index throws.
	 */
	@Override
	public String _ln_getFieldName(final int j)
	{
		try
		{
			final int fieldCount = 6;
			if (j < fieldCount)
				return super._ln_getFieldName(j);
			else
			{
				switch (j - fieldCount)
				{
					case 0 :
						return "quote";
					default :
						throw new IllegalStateException("wrong index: " + j);
				}
			}
		}
		catch (IllegalStateException ex)
		{
			throw ex;
		}
	}

	/**
	 * The quote is never swapped, so only superclass indices can report a swapped field.
	 */
	@Override
	public boolean _ln_isSwappedField(final int j)
	{
		try
		{
			final int fieldCount = 6;
			if (j < fieldCount)
				return super._ln_isSwappedField(j);
			else
			{
				switch (j - fieldCount)
				{
					case 0 :
						return false;
					default :
						throw new IllegalStateException("wrong index: " + j);
				}
			}
		}
		catch (IllegalStateException ex)
		{
			throw ex;
		}
	}

	/**
	 * Only the superclass constructor runs; no quote is written here.
	 */
	public QuoteConsolidationValueEntry(final LogConstructorElement elementData)
	{
		super(elementData);
	}

	public QuoteConsolidationValueEntry(final InstanceConstructorElement elementData)
	{
		super(elementData);
	}
}
