/*
 * Holds a thread setting as two persistent slots: whether individual threads are used and how many
 * threads there are. The values are read from attributes of one XML element and written back to
 * one. loadFromXML and getXMLElement use the same attribute names, so a written element can be
 * read back. Every access goes through getSlot and setSlot with Transaction.current(), so callers
 * need a current transaction.
 */
package com.calnolio.summa.database.etl.fsa;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

@Persistent
public class PersistentThreadConfiguration extends DefaultPersistentObject implements DefaultObjectGraphMember
{
	private boolean individual;

	private int threadsCount;

	/**
	 * Only the thread count slot is set, to 1, the same default loadFromXML uses; the individual
	 * slot is not set here.
	 */
	public PersistentThreadConfiguration()
	{
		Transaction transaction = Transaction.current();
		setSlot(Integer.valueOf(1), threadsCountIndex, transaction);
	}

	/**
	 * Passes false and 1 to XMLUtil as the defaults for the two attributes; the element is
	 * annotated as nullable.
	 */
	void loadFromXML(@Nullable LNElement element)
	{
		Transaction transaction = Transaction.current();
		setSlot(Boolean.valueOf(XMLUtil.getBoolean(element, individualThreadsConfigurationAttribute, false)), individualIndex, transaction);
		setSlot(Integer.valueOf(XMLUtil.getInteger(element, individualThreadsCountAttribute, 1)), threadsCountIndex, transaction);
	}

	/**
	 * Reads the slot, not the field, so the result is whatever the current transaction's change
	 * manager returns.
	 */
	boolean isIndividualThreads()
	{
		Transaction transaction = Transaction.current();
		return (Boolean) getSlot(individualIndex, transaction);
	}

	void setIndividualThreads(boolean value)
	{
		Transaction transaction = Transaction.current();
		setSlot(Boolean.valueOf(value), individualIndex, transaction);
	}

	int getThreadsCount()
	{
		Transaction transaction = Transaction.current();
		return (Integer) getSlot(threadsCountIndex, transaction);
	}

	void setThreadsCount(int value)
	{
		Transaction transaction = Transaction.current();
		setSlot(Integer.valueOf(value), threadsCountIndex, transaction);
	}

	/**
	 * Writes both slots as attributes of a new element with the given name, in the form
	 * loadFromXML reads.
	 */
	@Override
	public LNElement getXMLElement(String name)
	{
		Transaction transaction = Transaction.current();
		LNElement result = new LNElement(name);
		result.setAttribute(individualThreadsConfigurationAttribute, XMLUtil.toString(((Boolean) getSlot(individualIndex, transaction)).booleanValue()));
		result.setAttribute(individualThreadsCountAttribute, XMLUtil.toString(((Integer) getSlot(threadsCountIndex, transaction)).intValue()));
		return result;
	}

	/**
	 * Boxes the primitive fields; the cases must match individualIndex and threadsCountIndex.
	 */
	public Object _ln_getFieldValue(int i)
	{
		switch (i)
		{
			case 0:
				return individual;
			case 1:
				return threadsCount;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	/**
	 * Unboxes the incoming object, so index 0 needs a Boolean and index 1 an Integer.
	 */
	public void _ln_setFieldValue(int i, Object o)
	{
		switch (i)
		{
			case 0:
				individual = (Boolean) o;
				return;
			case 1:
				threadsCount = (Integer) o;
				return;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public int _ln_getFieldCount()
	{
		return 2;
	}

	public String _ln_getFieldName(int i)
	{
		switch (i)
		{
			case 0:
				return "individual";
			case 1:
				return "threadsCount";
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	public boolean _ln_isSwappedField(int i)
	{
		switch (i)
		{
			case 0:
				return false;
			case 1:
				return false;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	private Object getSlot(int index, Transaction transaction)
	{
		return _ln_getChangeManager(transaction).getFieldValue(this, index, transaction);
	}

	private void setSlot(Object value, int index, Transaction transaction)
	{
		_ln_getChangeManager(transaction).setFieldValue(this, index, value, transaction);
	}

	public PersistentThreadConfiguration(LogConstructorElement element)
	{
		super(element);
	}

	public PersistentThreadConfiguration(InstanceConstructorElement element)
	{
		super(element);
	}

	/**
	 * Attribute names shared by loadFromXML and getXMLElement; changing one changes the XML format
	 * for both reading and writing.
	 */
	private static String individualThreadsConfigurationAttribute = "individualThreadsConfiguration";
	private static String individualThreadsCountAttribute = "individualThreadsCount";

	private static int individualIndex = 0;
	private static int threadsCountIndex = 1;
	private static int reservedIndex = 2;
}
