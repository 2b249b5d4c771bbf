package com.calnolio.summa.database.model.financial.viewconfig;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractDiffFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;

import java.util.List;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * see AbstractDiffFinancialViewColumnConfig
 */
public abstract class
	AbstractPersistentDiffFinancialViewColumnConfig
	extends AbstractPersistentFinancialViewColumnConfig
	implements DefaultObjectGraphMember
{
	// fields ///////////////////////////////////////////////////////////////////////////////////////////////////////
	private int refValueColumnConfigIndex;
	private int compValueColumnConfigIndex;

	/**
	 * Slot numbers are relative to this class; readValueSlot and writeValueSlot add 2, so
	 * REF_VALUE_SLOT is field offset 2 and COMP_VALUE_SLOT is offset 3.
	 */
	private static int REF_VALUE_SLOT	 = 0;
	private static int COMP_VALUE_SLOT	 = 1;

	// constructor //////////////////////////////////////////////////////////////////////////////////////////////////

	protected AbstractPersistentDiffFinancialViewColumnConfig(AbstractFinancialViewColumnConfig container, List<AbstractFinancialViewColumnConfig> refOfColumnConfigs) {
		super(container);
		Transaction txn = Transaction.current();
		// Throws ClassCastException unless the container is an
		// AbstractDiffFinancialViewColumnConfig. Only the list position is stored, not the
		// reference. If the reference is absent, indexOf stores -1, and get(-1) in
		// fillContainerByPersistent then throws.
		writeValueSlot(refOfColumnConfigs.indexOf(((AbstractDiffFinancialViewColumnConfig)container).getRefValueColumnConfig()),REF_VALUE_SLOT,txn);
		writeValueSlot(refOfColumnConfigs.indexOf(((AbstractDiffFinancialViewColumnConfig)container).getCompValueColumnConfig()),COMP_VALUE_SLOT,txn);
	}

	/**
	 * This constructor is used by the treebase. Do not use it explicitly.
	 *
	 * @param xmlElement The XML element with all data to initialize the
	 *                   object or holds the definition for the parameters
	 *                   in url form.
	 */
	protected AbstractPersistentDiffFinancialViewColumnConfig(LNElement xmlElement) {
		super(xmlElement);

		// Runs after super(xmlElement) has loaded the base fields, so only the two index
		// attributes are read here.
		loadFromXml2( xmlElement );
	}

	// container/persistent ///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void fillContainerByPersistent(AbstractFinancialViewColumnConfig container, List<AbstractFinancialViewColumnConfig> refOfColumnConfig) {
		Transaction txn = Transaction.current();
		// Base fields are filled first. The stored indexes must still be valid positions in this
		// list, holding ValueFinancialViewColumnConfig entries. Otherwise get or the cast throws.
		super.fillContainerByPersistent(container, refOfColumnConfig);
		((AbstractDiffFinancialViewColumnConfig)container).setRefValueColumnConfig((ValueFinancialViewColumnConfig)refOfColumnConfig.get((Integer)readValueSlot(REF_VALUE_SLOT, txn)));
		((AbstractDiffFinancialViewColumnConfig)container).setCompValueColumnConfig((ValueFinancialViewColumnConfig)refOfColumnConfig.get((Integer)readValueSlot(COMP_VALUE_SLOT, txn)));
	}

	// methods ///////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
     *
	 * This method should register listeners
 */
	@Override
	final void register(ListenerRegistrationHelper helper)
	{
	}

	/**
	 * This method is used by the tree base to initialize the object from a xml element.
 	*
	 * @param element element The element with the object specification
	 */
	private void loadFromXml2( LNElement element ) {
		Transaction txn = Transaction.current();
		        writeValueSlot(XMLUtil.getInteger(element,"refValueColumnConfigIndex") ,REF_VALUE_SLOT, txn);
		writeValueSlot(XMLUtil.getInteger(element,"compValueColumnConfigIndex") ,COMP_VALUE_SLOT, txn);
	
	}
	
	
					/**
	 * This method is used (indirectly) by the tree base to save the object data as xml
	 *
	 * @param elementName A name that you can use for the xml element.
	 *                    It can be overwritten by the tree base.
	 * @return The xml element with all data to initialize the object in this tree base
	 */
	@Override
	public LNElement getXMLElement(String elementName) {
		Transaction txn     = Transaction.current();
		LNElement    element = super.getXMLElement(elementName);

				    // The Integer cast and intValue assume both index slots were written by a
				    // constructor; a null slot would throw NullPointerException here.
				    element.setAttribute("refValueColumnConfigIndex", XMLUtil.toString(((Integer)readValueSlot(REF_VALUE_SLOT, txn)).intValue()));
	      element.setAttribute("compValueColumnConfigIndex", XMLUtil.toString(((Integer)readValueSlot(COMP_VALUE_SLOT, txn)).intValue()));
	  
					
		return element;
	}
	
	public Object _ln_getFieldValue(int offset)
	{
		try
		{
			// Offsets 0 and 1 belong to the base class's two fields; this class owns offsets 2 and
			// 3.
			if (offset < 2)
				return super._ln_getFieldValue(offset);

			switch (offset - 2)
			{
				case 0: return refValueColumnConfigIndex;
				case 1: return compValueColumnConfigIndex;
				default: throw new IllegalStateException("wrong index: " + offset);
			}
		}
		catch (IllegalStateException rethrow){throw rethrowState(rethrow);}
	}
	public void _ln_setFieldValue(int offset, Object value)
	{
		try
		{
			if (offset < 2)
			{
				super._ln_setFieldValue(offset, value);
				return;
			}

			switch (offset - 2)
			{
				case 0: refValueColumnConfigIndex = (Integer)value; return;
				case 1: compValueColumnConfigIndex = (Integer)value; return;
				default: throw new IllegalStateException("wrong index: " + offset);
			}
		}
		catch (IllegalStateException rethrow){throw rethrowState(rethrow);}
	}

	/**
	 * 2 inherited fields plus 2 own fields. This must match the offset ranges handled in the
	 * switches and the +2 used by the slot helpers.
	 */
	@Override public int _ln_getFieldCount()
	{
		return 4;
	}
	public String _ln_getFieldName(int offset)
	{
		try
		{
			if (offset < 2)
				return super._ln_getFieldName(offset);

			switch (offset - 2)
			{
				case 0: return "refValueColumnConfigIndex";
				case 1: return "compValueColumnConfigIndex";
				default: throw new IllegalStateException("wrong index: " + offset);
			}
		}
		catch (IllegalStateException rethrow){throw rethrowState(rethrow);}
	}
	/**
	 * Neither index field is kept in swap data.
	 */
	public boolean _ln_isSwappedField(int offset)
	{
		try
		{
			if (offset < 2)
				return super._ln_isSwappedField(offset);

			switch (offset - 2)
			{
				case 0: return false;
				case 1: return false;
				default: throw new IllegalStateException("wrong index: " + offset);
			}
		}
		catch (IllegalStateException rethrow){throw rethrowState(rethrow);}
	}


	private Object readValueSlot(int offset, Transaction txn)
	{
		// The fixed 2 must equal the base class's field count; if the base gains a field, this
		// offset and the switches shift.
		return _ln_getChangeManager(txn).getFieldValue(this, 2 + offset, txn);
	}
	private void writeValueSlot(Object value, int offset, Transaction txn)
	{
		_ln_getChangeManager(txn).setFieldValue(this, 2 + offset, value, txn);
	}
	private Object readSwapSlot(int offset, Transaction txn)
	{
		return txn.readSwapData(this, super._ln_getFieldCount() + offset);
	}
	private void writeSwapSlot(Object value, int offset, Transaction txn)
	{
		txn.writeSwapData(this, super._ln_getFieldCount() + offset, (Data)value);
	}
	private static int UNUSED_DIFF_SLOT	 = 2;

	/**
	 * This constructor is used by LogRecords to reconstruct the transient fields of an object that was read from
	 * the log. Do not use this or write your own implementation.
	 * @param element The transient construction element created during log recovery.
	 */
	public AbstractPersistentDiffFinancialViewColumnConfig(LogConstructorElement element)
	{
		// Writes no slots, unlike the container and XML constructors.
		super(element);
	}

	/**
	 * This constructor is used by a snapshot client to reconstruct the transient fields of an object that was read
	 * from a snapshot. Do not use this or write your own implementation.
	 * @param element The transient construction element created during snapshot recovery.
	 */
	public AbstractPersistentDiffFinancialViewColumnConfig(InstanceConstructorElement element)
	{
		super(element);
	}

	/**
	 * Returns the cause unchanged, so each catch block rethrows the same IllegalStateException.
	 */
	@SuppressWarnings({ "ProhibitedExceptionDeclared", "TypeMayBeWeakened" })
private static IllegalStateException rethrowState(IllegalStateException cause) {
        return cause;
    }
}
