/*
 * Persistent part of form data holding one field, formContextMap, the form view context map. It is
 * built either from client FormData, where the map is made persistent and written in the current
 * transaction, or from XML, where the first child of FormContextMap is configured into a map.
 * getXMLElement writes the map back, and init copies a serializable version into outgoing
 * FormData. Reads and writes go through the change manager of Transaction.current(), not the field
 * itself. The _ln_ methods expose it as field 0, which subclasses extend from index 1.
 */
package com.calnolio.summa.database.model.businessevent.form;

import com.calnolio.identifiable.database.model.util.SimplePersistentObject;
import com.calnolio.sarah.database.modelaccess.PersistenceManager;
import com.calnolio.summa.shared.container.businessevent.formbe.FormData;

import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

/**
 * Separate the persistent data from the data objects sent to the client.
 */
public abstract class AbstractPersistentFormData extends DefaultPersistentObject implements PersistentFormData, DefaultObjectGraphMember
{

	//=============================================================================================
	// PersistentObject constants
	//=============================================================================================
	private static int baseFieldIndex = 0;

	private static int ownFieldIndex = 1;
		
	//=============================================================================================
	// persistent fields and getters / setters
	//=============================================================================================
	
	private PersistentMap<SimplePersistentObject, SimplePersistentObject> formContextMap;
	

	//=============================================================================================
	// construction
	//=============================================================================================

	//---------------------------------------------------------------------------------------------
	public AbstractPersistentFormData(final LNElement element)
	{
		// Needs a current transaction and PersistenceManager, since loadFromXml writes through
		// them.
		this.loadFromXml(element);
	}
		
	//---------------------------------------------------------------------------------------------
	public AbstractPersistentFormData(final FormData formData)
	{
		super();
		final Transaction tx = Transaction.current();
		final PersistenceManager persistenceManager = PersistenceManager.current();
		// The client's context map is converted to a persistent map and stored as field 0 within
		// the current transaction.
		this.setFieldValueInTxn(persistenceManager.makePersistent(formData.getFormViewContextData()), baseFieldIndex, tx);
	}

	//=============================================================================================
	// public methods
	//=============================================================================================

	/** {@inheritDoc} */
	@Override
	public LNElement getXMLElement(final String elementName)
	{
		final Transaction tx = Transaction.current();
		final LNElement element = new LNElement(elementName);
		final LNElement contextData = new LNElement("FormContextMap");
		final PersistenceManager.XMLSupport xmlSupport = PersistenceManager.current().getXMLSupport();
		// The map is read through the transaction and converted to XML; a null element leaves
		// FormContextMap empty.
		final LNElement mapElement = xmlSupport.getXMLElement((PersistentMap) this.getFieldValueInTxn(baseFieldIndex, tx));
		if (mapElement != null)
		{
			contextData.addChild(mapElement);
		}
		// The FormContextMap element is always added, even when empty, so loadFromXml can find it
		// again.
		element.addChild(contextData);
		return element;
	}

	
	//=============================================================================================
	// protected methods
	//=============================================================================================
	protected void init(final FormData result)
	{
		final Transaction tx = Transaction.current();
		final PersistenceManager persistenceManager = PersistenceManager.current();
		// The persistent map is converted back to a serializable form before going to the client
		// object.
		result.setFormViewContextData((Map) persistenceManager.makeSerializable((PersistentMap) this.getFieldValueInTxn(baseFieldIndex, tx)));
	}

	
	//=============================================================================================
	// private methods
	//=============================================================================================
	private void loadFromXml(final LNElement element)
	{
		final Transaction tx = Transaction.current();
		// The element must have a FormContextMap child, which getXMLElement always writes; an
		// empty child leaves the field unset.
		final List childNodes = element.getChild("FormContextMap").getChildren();

		if (!childNodes.isEmpty())
		{
			// Only the first child is read as the map definition.
			final LNElement configurationMapChild = (LNElement) childNodes.get(0);
			final PersistenceManager.XMLSupport xmlSupport = PersistenceManager.current().getXMLSupport();

			this.setFieldValueInTxn(PersistenceManager.current().makePersistent(xmlSupport.configureMapByXMLElement(configurationMapChild)), baseFieldIndex, tx);
		}
	}

	public Object _ln_getFieldValue(final int field)
	{
		switch (field)
		{
			case 0:
				return this.formContextMap;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + field);
	}

	public void _ln_setFieldValue(final int field, final Object value)
	{
		switch (field)
		{
			case 0:
				this.formContextMap = (PersistentMap) value;
				return;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + field);
	}

	@Override
	public int _ln_getFieldCount()
	{
		// One own field; subclasses add theirs after this count.
		return 1;
	}

	public String _ln_getFieldName(final int field)
	{
		switch (field)
		{
			case 0:
				return "formContextMap";
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + field);
	}

	public boolean _ln_isSwappedField(final int field)
	{
		switch (field)
		{
			case 0:
				return false;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + field);
	}

	private Object getFieldValueInTxn(final int localIndex, final Transaction transaction)
	{
		// The offset is 0 because this class's fields start at the first global index; subclasses
		// use their own offset.
		return _ln_getChangeManager(transaction).getFieldValue(this, localIndex + 0, transaction);
	}

	private void setFieldValueInTxn(final Object value, final int localIndex, final Transaction transaction)
	{
		_ln_getChangeManager(transaction).setFieldValue(this, localIndex + 0, value, transaction);
	}

	private Object readSwappedField(final int localIndex, final Transaction transaction)
	{
		// Swap data is addressed after the superclass field count.
		return transaction.readSwapData(this, localIndex + super._ln_getFieldCount());
	}

	private void writeSwappedField(final Object value, final int localIndex, final Transaction transaction)
	{
		transaction.writeSwapData(this, localIndex + super._ln_getFieldCount(), (Data) value);
	}

	public AbstractPersistentFormData(LogConstructorElement log)
	{
		// Passes straight to the parent without touching formContextMap.
		super(log);
	}

	public AbstractPersistentFormData(InstanceConstructorElement instanceData)
	{
		super(instanceData);
	}
	
}
