package com.calnolio.summa.database.model.financial.viewconfig;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Persistent fields are accessed through the _ln_ offset methods, which the subclass extends from
 * offset 2.
 */
@Persistent
@SuppressWarnings({ "SerializableHasSerializationMethods", "SerializableHasSerializationMethods" })
public abstract class
	AbstractPersistentFinancialViewColumnConfig
	extends DefaultPersistentObject
	implements DefaultObjectGraphMember
{
	// fields ///////////////////////////////////////////////////////////////////////////////////////////////////////
	private String manualHeadline;
	private boolean columnVisible;

	// Slot numbers equal the field offsets used by _ln_getFieldValue, because readOwnSlot and
	// writeOwnSlot add 0.
	private static int MANUAL_HEADLINE_SLOT = 0;
	private static int COLUMN_VISIBLE_SLOT	= 1;

	// constructor //////////////////////////////////////////////////////////////////////////////////////////////////

	protected AbstractPersistentFinancialViewColumnConfig(AbstractFinancialViewColumnConfig container) {
		Transaction txn = Transaction.current();
		writeOwnSlot(true, COLUMN_VISIBLE_SLOT, txn);
		// A headline is stored only when enabled. A null slot encodes "disabled", and
		// fillContainerByPersistent relies on that.
		writeOwnSlot((container.isManualHeadlineEnabled() ? container.getManualHeadline() : null), MANUAL_HEADLINE_SLOT, txn);
        writeOwnSlot(container.isColumnVisible(), COLUMN_VISIBLE_SLOT, txn);
	}

	/**
	 * This constructor is used by the treebase. Do not use it explicitly.
	 *
	 * @param xmlElement The XML element with all data to initialize the
	 *                   object or holds the definition for the parameters
	 *                   in url form.
	 */
	protected AbstractPersistentFinancialViewColumnConfig(LNElement xmlElement) {
		Transaction txn = Transaction.current();
		writeOwnSlot(true, COLUMN_VISIBLE_SLOT, txn);
		loadFromXml( xmlElement );
	}

	// container/persistent ///////////////////////////////////////////////////////////////////////////////////////////////

	public void fillContainerByPersistent(AbstractFinancialViewColumnConfig container, List<AbstractFinancialViewColumnConfig> refOfColumnConfig) {
		Transaction txn = Transaction.current();
		container.setManualHeadline((String) readOwnSlot(MANUAL_HEADLINE_SLOT, txn));
		// The enabled flag is not stored; it is derived from a non-null headline. An enabled
		// container with a null headline therefore comes back disabled, while an empty string
		// comes back enabled.
		container.setManualHeadlineEnabled((String) readOwnSlot(MANUAL_HEADLINE_SLOT, txn) != null);
        container.setColumnVisible(isColumnVisible());
	}

	/**
	 * This method demands the implementation in subclasses
	 */
	public abstract AbstractFinancialViewColumnConfig createDefaultContainer();


	/**
	 * This method demands the implementation in subclasses
	 */
	public abstract byte getType();

	// methods ///////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
     *
	 * This method should register listeners
 */
	abstract void register(ListenerRegistrationHelper helper);

	/**
	 * This method indicates the listener to release references of the transiente subject (e.g. Format)
	 *
	 * @param tp
	 */
	public void subjectKilled(PersistentListenerSubject tp) {
	}

	/**
	 * This method indicates the listener the change of a property of the persistent subject
	 *
	 * @param key
	 * @param event
	 */
	public void propertyChange(PersistentNotificationKey key, PropertyChangeEvent event) {
	}

	/**
	 * checks permission has user to access this object
	 *
	 * @return never null
	 */
	@NotNull
	public UIText checkPermission() {
		// Always returns UIText.NIL; nothing here checks the user.
		return UIText.NIL;
	}


    /**
     * Returns whether this column is visible.
     * @return boolean
     */
	boolean isColumnVisible() {
		Transaction txn = Transaction.current();
		// The unboxing cast throws on a null slot. The container and XML constructors always write
		// this slot, so objects created by them never return null here.
		return (boolean)readOwnSlot(COLUMN_VISIBLE_SLOT, txn);
	}

	/**
	 * This method is used by the tree base to initialize the object from a xml element.
	 *
	 * @param element element The element with the object specification
	 */
	private void loadFromXml( LNElement element ) {
		Transaction txn = Transaction.current();
		String manualHeadline = null;
		// An absent attribute leaves the headline null, which reads back as a disabled manual
		// headline.
		if(XMLUtil.containsAttribute(element,"manualHeadline")){
            manualHeadline = XMLUtil.getString(element,"manualHeadline");
        }
        writeOwnSlot(manualHeadline, MANUAL_HEADLINE_SLOT, txn);
		//Default value in XML is set
		writeOwnSlot(XMLUtil.getBoolean(element, "columnVisible", true), COLUMN_VISIBLE_SLOT, txn);

	}
	
	
					/**
	 * This method is used (indirectly) by the tree base to save the object data as xml
	 *
	 * @param elementName A name that you can use for the xml element.
	 *                    It can be overwritten by the tree base.
	 * @return The xml element with all data to initialize the object in this tree base
	 */
	public LNElement getXMLElement(String elementName) {
		Transaction txn     = Transaction.current();
		LNElement    element = new LNElement(elementName);

			    // A null headline is left out of the element, so loadFromXml reads it back as null
			    // and the round trip keeps it disabled.
			    if((String) readOwnSlot(MANUAL_HEADLINE_SLOT, txn) != null) {
        element.setAttribute("manualHeadline", XMLUtil.toString((String) readOwnSlot(MANUAL_HEADLINE_SLOT, txn)));
    }
    //Default value is always set to the xml
    element.setAttribute("columnVisible", XMLUtil.toString((boolean)readOwnSlot(COLUMN_VISIBLE_SLOT, txn)));
  
					
		return element;
	}
	
	// Only offsets 0 and 1 are valid here; the subclass handles 2 and 3 before delegating lower
	// offsets to this method.
	public Object _ln_getFieldValue(int offset)
	{
		try
		{
			switch (offset)
			{
				case 0: return this.manualHeadline;
				case 1: return columnVisible;
				default: throw new IllegalStateException("wrong index: " + offset);
			}
		}
		catch (IllegalStateException rethrow){throw rethrowState(rethrow);}
	}
	public void _ln_setFieldValue(int offset, Object value)
	{
		try
		{
			switch (offset)
			{
				case 0: this.manualHeadline = (String)value; return;
				case 1: this.columnVisible = (Boolean)value; return;
				default: throw new IllegalStateException("wrong index: " + offset);
			}
		}
		catch (IllegalStateException rethrow){throw rethrowState(rethrow);}
	}

	// The subclass hard-codes 2 in its offsets and field count, so changing this number requires
	// changing it there too.
	@Override public int _ln_getFieldCount()
	{
		return 2;
	}
	public String _ln_getFieldName(int offset)
	{
		try
		{
			switch (offset)
			{
				case 0: return "manualHeadline";
				case 1: return "columnVisible";
				default: throw new IllegalStateException("wrong index: " + offset);
			}
		}
		catch (IllegalStateException rethrow){throw rethrowState(rethrow);}
	}
	public boolean _ln_isSwappedField(int offset)
	{
		try
		{
			switch (offset)
			{
				case 0: return false;
				case 1: return false;
				default: throw new IllegalStateException("wrong index: " + offset);
			}
		}
		catch (IllegalStateException rethrow){throw rethrowState(rethrow);}
	}


	private Object readOwnSlot(int offset, Transaction txn)
	{
		return _ln_getChangeManager(txn).getFieldValue(this, 0 + offset, txn);
	}
	private void writeOwnSlot(Object value, int offset, Transaction txn)
	{
		_ln_getChangeManager(txn).setFieldValue(this, 0 + offset, value, txn);
	}
	private Object readBaseSwapSlot(int offset, Transaction txn)
	{
		return txn.readSwapData(this, super._ln_getFieldCount() + offset);
	}
	private void writeBaseSwapSlot(Object value, int offset, Transaction txn)
	{
		txn.writeSwapData(this, super._ln_getFieldCount() + offset, (Data)value);
	}
	private static int UNUSED_BASE_SLOT	 = 2;

	/**
	 * This constructor is used by LogRecords to reconstruct the transient fields of an object that was read from
	 * the log. Do not use this or write your own implementation.
	 * @param element The transient construction element created during log recovery.
	 */
	public AbstractPersistentFinancialViewColumnConfig(LogConstructorElement element)
	{
		// Writes no slots, unlike the container and XML constructors.
		super(element);
	}

	/**
	 * This constructor is used by a snapshot client to reconstruct the transient fields of an object that was read
	 * from a snapshot. Do not use this or write your own implementation.
	 * @param element The transient construction element created during snapshot recovery.
	 */
	public AbstractPersistentFinancialViewColumnConfig(InstanceConstructorElement element)
	{
		super(element);
	}

	// Returns the cause unchanged, so each catch block rethrows the same IllegalStateException.
	@SuppressWarnings({ "ProhibitedExceptionDeclared", "TypeMayBeWeakened" })
private static IllegalStateException rethrowState(IllegalStateException cause) {
        return cause;
    }
}
