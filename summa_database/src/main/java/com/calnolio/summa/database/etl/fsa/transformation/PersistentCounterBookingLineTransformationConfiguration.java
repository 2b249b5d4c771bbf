/*
 * Stores a counter-booking-line transformation configuration as a persistent object with three
 * string fields, dimension, dummy code and dummy name, placed after the four fields the superclass
 * owns. Values come in from a shared CounterBookingLineTransformationConfiguration or from XML
 * attributes. They go out as XML through getXMLElement or as a new shared configuration through
 * buildConfiguration. Each read and write goes through the change manager of the current
 * Transaction, with readField and writeField shifting local indices 0 to 2 up to global fields 4
 * to 6.
 */
package com.calnolio.summa.database.etl.fsa.transformation;

import com.calnolio.summa.shared.etl.fsa.transformation.CounterBookingLineTransformationConfiguration;
import com.calnolio.summa.shared.etl.fsa.transformation.CounterBookingLineTransformationConfiguration.DummyConfiguration;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfiguration;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class PersistentCounterBookingLineTransformationConfiguration extends PersistentTransformationConfiguration
        implements DefaultObjectGraphMember {

    /**
     * Persisted as global field 4; these three fields are set in the constructors through
     * writeField, not by assignment.
     */
    private String dimension;
	
	private String dummyCode;
	
	private String dummyName;

	@SuppressWarnings("javadoc")
	public PersistentCounterBookingLineTransformationConfiguration(CounterBookingLineTransformationConfiguration cblConfig) 
	{
	    super(cblConfig);
		// Writes go through the change manager of the current transaction, so the values land in
		// fields 4 to 6.
		Transaction txn = Transaction.current();
		this.writeField(cblConfig.getDimension(), PersistentCounterBookingLineTransformationConfiguration.dimensionIndex, txn);
		this.writeField(cblConfig.getDummyCode(), PersistentCounterBookingLineTransformationConfiguration.dummyCodeIndex, txn);
		this.writeField(cblConfig.getDummyName(), PersistentCounterBookingLineTransformationConfiguration.dummyNameIndex, txn);
	}

	@SuppressWarnings("javadoc")
	public PersistentCounterBookingLineTransformationConfiguration(LNElement root) 
	{
	    super(root);
        // Reads the dimension, dummyCode and dummyName attributes from the same element the
        // superclass constructor received.
        this.readFromXml(root);
	}

	@SuppressWarnings("javadoc")
	public PersistentCounterBookingLineTransformationConfiguration(LogConstructorElement element)
	{
	    super(element);
	}

	@SuppressWarnings("javadoc")
	public PersistentCounterBookingLineTransformationConfiguration(InstanceConstructorElement element)
	{
	    super(element);
	}

    /** {@inheritDoc} */
    @Override
    public LNElement getXMLElement(String enclosingTag)
    {
        Transaction txn = Transaction.current();
        
        LNElement xmlConfig = super.getXMLElement(enclosingTag);
        // Adds the three values as attributes on the superclass element, under the names
        // readFromXml reads back.
        xmlConfig.setAttribute("dimension", XMLUtil.toString((String) this.readField(PersistentCounterBookingLineTransformationConfiguration.dimensionIndex,
            txn)));
        xmlConfig.setAttribute("dummyCode", XMLUtil.toString((String) this.readField(PersistentCounterBookingLineTransformationConfiguration.dummyCodeIndex,
            txn)));
        xmlConfig.setAttribute("dummyName", XMLUtil.toString((String) this.readField(PersistentCounterBookingLineTransformationConfiguration.dummyNameIndex,
            txn)));
        return xmlConfig;
    }

    /** {@inheritDoc} */
    @Override
    protected TransformationConfiguration buildConfiguration()
    {
        Transaction txn = Transaction.current();
        CounterBookingLineTransformationConfiguration cblConfig = new CounterBookingLineTransformationConfiguration();
        cblConfig.setDimension((String) this.readField(PersistentCounterBookingLineTransformationConfiguration.dimensionIndex, txn));

        // A dummy configuration is added only when a dummy code is stored; with a null code any
        // stored dummy name is left out. Example: code set and name null gives one
        // DummyConfiguration whose name is null.
        if ((String) this.readField(PersistentCounterBookingLineTransformationConfiguration.dummyCodeIndex, txn) != null)
        {
            DummyConfiguration dummyConfig = new DummyConfiguration(
                (String) this.readField(PersistentCounterBookingLineTransformationConfiguration.dummyCodeIndex, txn));
            dummyConfig.setDummyName((String) this.readField(PersistentCounterBookingLineTransformationConfiguration.dummyNameIndex,
                txn));
            // Appends to the list returned by getDummyConfiguration, so this method adds at most
            // one entry.
            cblConfig.getDummyConfiguration().add(dummyConfig);
        }

        return cblConfig;
    }

    /**
     * Reads the content of this class from an xml element.
     * 
     * @param root The root tag, in which the needed content is involved.
     */
    private void readFromXml(LNElement root)
    {
        Transaction txn = Transaction.current();
        // Uses the attribute names getXMLElement writes, so an exported element can be read back.
        this.writeField(XMLUtil.getString(root, "dimension"), PersistentCounterBookingLineTransformationConfiguration.dimensionIndex,
            txn);
        this.writeField(XMLUtil.getString(root, "dummyCode"), PersistentCounterBookingLineTransformationConfiguration.dummyCodeIndex,
            txn);
        this.writeField(XMLUtil.getString(root, "dummyName"), PersistentCounterBookingLineTransformationConfiguration.dummyNameIndex,
            txn);
    }

    /* The first four fields belong to the superclass. */
    @Override
    public Object _ln_getFieldValue(int i)
    {
        if (i < 4)
        {
            return super._ln_getFieldValue(i);
        }
        // Local index i - 4: 0, 1 and 2 give dimension, dummyCode and dummyName, matching
        // dimensionIndex, dummyCodeIndex and dummyNameIndex; any i of 7 or more reaches the throw.
        switch (i - 4)
        {
            case 0:
                return dimension;
            case 1:
                return dummyCode;
            case 2:
                return dummyName;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public void _ln_setFieldValue(int i, Object value)
    {
        if (i < 4)
        {
            super._ln_setFieldValue(i, value);
            return;
        }
        switch (i - 4)
        {
            case 0:
                dimension = (String) value;
                return;
            case 1:
                dummyCode = (String) value;
                return;
            case 2:
                dummyName = (String) value;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public int _ln_getFieldCount()
    {
        // Four superclass fields plus three here; this must match the i - 4 switches and the + 4
        // in readField and writeField.
        return 7;
    }

    @Override
    public String _ln_getFieldName(int i)
    {
        if (i < 4)
        {
            return super._ln_getFieldName(i);
        }
        switch (i - 4)
        {
            case 0:
                return "dimension";
            case 1:
                return "dummyCode";
            case 2:
                return "dummyName";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public boolean _ln_isSwappedField(int i)
    {
        if (i < 4)
        {
            return super._ln_isSwappedField(i);
        }
        switch (i - 4)
        {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    private Object readField(int index, Transaction txn)
    {
        // Example: dummyCodeIndex 1 becomes global field 5, which _ln_getFieldValue serves from
        // dummyCode.
        return _ln_getChangeManager(txn).getFieldValue(this, index + 4, txn);
    }

    private void writeField(Object value, int index, Transaction txn)
    {
        _ln_getChangeManager(txn).setFieldValue(this, index + 4, value, txn);
    }

    private Object readSwapField(int index, Transaction txn)
    {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction txn)
    {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Positions of the persistent attributes.
     */
    private static int dimensionIndex = 0,
        dummyCodeIndex = 1,
        dummyNameIndex = 2,
        fieldCount = 3;
}
