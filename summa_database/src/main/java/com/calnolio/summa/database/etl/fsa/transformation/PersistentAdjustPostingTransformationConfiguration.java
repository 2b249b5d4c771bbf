/*
 * Stores an adjust-posting transformation configuration as a persistent object whose one extra
 * field, an ordered list of header value lines, sits after the four fields the superclass owns.
 * Data comes in from a shared AdjustPostingTransformationConfiguration or from an XML element. It
 * goes out as XML through getXMLElement or as a new shared configuration through
 * buildConfiguration. The XML element and attribute names written and read match, so an exported
 * element can be read back. Each header line is a nested persistent object that holds dimension,
 * code and name as strings, read and written through the change manager of the transaction
 * returned by Transaction.current().
 */
package com.calnolio.summa.database.etl.fsa.transformation;

import com.calnolio.summa.shared.etl.fsa.transformation.AdjustPostingTransformationConfiguration;
import com.calnolio.summa.shared.etl.fsa.transformation.AdjustPostingTransformationConfiguration.HeaderValueLine;
import com.calnolio.summa.shared.etl.fsa.transformation.BundleDimensionType;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfiguration;

import java.util.List;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class PersistentAdjustPostingTransformationConfiguration extends PersistentTransformationConfiguration
        implements DefaultObjectGraphMember {
    /**
     * Header lines in the order buildConfiguration turns them into indexed lines; persisted as
     * global field 4, right after the superclass fields.
     */
    private PersistentList<PersistentHeaderValueLine> headerValueLines;

    @SuppressWarnings("javadoc")
    public PersistentAdjustPostingTransformationConfiguration(AdjustPostingTransformationConfiguration apConfig)
    {
        super(apConfig);
        // The list is assigned directly, not through writeField, and then filled with one new
        // persistent line per shared line, keeping the source order.
        headerValueLines = new PersistentArrayList<PersistentAdjustPostingTransformationConfiguration.PersistentHeaderValueLine>();
        for (HeaderValueLine headerValueLine: apConfig.getHeaderValueList())
        {
            headerValueLines.add(new PersistentHeaderValueLine(headerValueLine));
        }
    }

    @SuppressWarnings("javadoc")
    public PersistentAdjustPostingTransformationConfiguration(LNElement root)
    {
        super(root);
        // The list must exist before readHeaderValues runs, because that method clears it and then
        // appends to it.
        headerValueLines = new PersistentArrayList<PersistentAdjustPostingTransformationConfiguration.PersistentHeaderValueLine>();
        readHeaderValues(root);
    }

    @SuppressWarnings("javadoc")
    public PersistentAdjustPostingTransformationConfiguration(LogConstructorElement element)
    {
        // headerValueLines is not assigned here; within this class only _ln_setFieldValue with
        // index 4 sets it outside the other two constructors.
        super(element);
    }

    @SuppressWarnings("javadoc")
    public PersistentAdjustPostingTransformationConfiguration(InstanceConstructorElement element)
    {
        super(element);
    }

    /** {@inheritDoc} */
    @Override
    public LNElement getXMLElement(String enclosingTag)
    {
        // Starts from the superclass element, then nests one HeaderValue child per line inside a
        // single HeaderValues child, which is the shape readHeaderValues expects.
        LNElement xmlConfig = super.getXMLElement(enclosingTag);
        LNElement headerValues = new LNElement("HeaderValues");
        for (PersistentHeaderValueLine headerValue: headerValueLines)
        {
            headerValues.addChild(headerValue.toXMLElement("HeaderValue"));
        }
        xmlConfig.addChild(headerValues);
        return xmlConfig;
    }

    /** {@inheritDoc} */
    @Override
    protected TransformationConfiguration buildConfiguration()
    {
        AdjustPostingTransformationConfiguration config = new AdjustPostingTransformationConfiguration();
        PersistentHeaderValueLine currentHeaderValue;
        // The list position becomes the line index, so line order survives the conversion.
        for (int index = 0; index < headerValueLines.size(); index++)
        {
            currentHeaderValue = headerValueLines.get(index);
            // valueOf throws IllegalArgumentException for a string that is no constant name and
            // NullPointerException for null; strings stored by the HeaderValueLine constructor
            // come from name(), so those map back to their constant.
            HeaderValueLine headerValueLine = config.addHeaderValueLine(index, BundleDimensionType.valueOf(currentHeaderValue.getDimension()));
            headerValueLine.setCode(currentHeaderValue.getCode());
            headerValueLine.setName(currentHeaderValue.getName());
        }
        return config;
    }

    /**
     * Reads the values for the header table and enters them in the corresponding list.
     * 
     * @param root The XML element to read the values from.
     */
    private void readHeaderValues(LNElement root)
    {
        // Expects a HeaderValues child holding HeaderValue children; the cast to List<LNElement>
        // is unchecked.
        @SuppressWarnings("unchecked")
        List<LNElement> headerValues = (List<LNElement>) root.getChild("HeaderValues").getChildren("HeaderValue");
        // Clearing first makes the list hold exactly the lines of this element, even if it already
        // had entries.
        headerValueLines.clear();
        for (LNElement headerValue: headerValues)
        {
            headerValueLines.add(new PersistentHeaderValueLine(headerValue));
        }
    }

    /* The first four fields belong to the superclass. */
    @Override
    public Object _ln_getFieldValue(int i)
    {
        if (i < 4)
        {
            return super._ln_getFieldValue(i);
        }
        // Local index is i - 4: for i = 4 this gives 0, the header list, and any i of 5 or more
        // reaches the throw.
        switch (i - 4)
        {
            case 0:
                return headerValueLines;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @SuppressWarnings("unchecked")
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
                headerValueLines = (PersistentList<PersistentHeaderValueLine>) value;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public int _ln_getFieldCount()
    {
        // Four superclass fields plus headerValueLines; this must stay in step with the i - 4
        // switches and the + 4 in readField and writeField.
        return 5;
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
                // The persisted name differs from the Java field name headerValueLines.
                return "headerValueList";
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
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    private Object readField(int index, Transaction txn)
    {
        // Maps a local index to a global one: local 0 reads global field 4, the slot
        // _ln_getFieldValue serves from headerValueLines.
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
     * Inner class to hold the values for the header table.
     */
    @Persistent
    public static class PersistentHeaderValueLine extends DefaultPersistentObject implements DefaultObjectGraphMember {
        /**
         * Holds the dimension as an enum constant name, set from name() or from the XML dimension
         * attribute.
         */
        private String dimension;

        private String code;

        private String name;

        @SuppressWarnings("javadoc")
        public PersistentHeaderValueLine(HeaderValueLine hvl)
        {
            Transaction txn = Transaction.current();
            // Every value goes through writeField, so the current transaction's change manager
            // records it; a null dimension on hvl throws NullPointerException at name().
            this.writeField(hvl.getDimension().name(), PersistentHeaderValueLine.dimensionIndex, txn);
            this.writeField(hvl.getCode(), PersistentHeaderValueLine.codeIndex, txn);
            this.writeField(hvl.getName(), PersistentHeaderValueLine.nameIndex, txn);
        }

        @SuppressWarnings("javadoc")
        public PersistentHeaderValueLine(LNElement root)
        {
            Transaction txn = Transaction.current();
            // Uses the same attribute names toXMLElement writes, so a line exported there can be
            // read back here.
            this.writeField(XMLUtil.getString(root, "dimension"), PersistentHeaderValueLine.dimensionIndex, txn);
            this.writeField(XMLUtil.getString(root, "code"), PersistentHeaderValueLine.codeIndex, txn);
            this.writeField(XMLUtil.getString(root, "name"), PersistentHeaderValueLine.nameIndex, txn);
        }

        @SuppressWarnings("javadoc")
        public PersistentHeaderValueLine(LogConstructorElement element)
        {
            super(element);
        }

        @SuppressWarnings("javadoc")
        public PersistentHeaderValueLine(InstanceConstructorElement element)
        {
            super(element);
        }

        /**
         * Gets the dimension key.
         * 
         * @return The Dimension key.
         */
        String getDimension()
        {
            Transaction txn = Transaction.current();
            // Reads through the change manager of the current transaction rather than the plain
            // field, as getCode and getName do too.
            return (String) this.readField(PersistentHeaderValueLine.dimensionIndex, txn);
        }

        /**
         * Gets the code of the header value.
         * 
         * @return The code.
         */
        String getCode()
        {
            Transaction txn = Transaction.current();
            return (String) this.readField(PersistentHeaderValueLine.codeIndex, txn);
        }

        /**
         * Gets the name of the header value.
         * 
         * @return The name.
         */
        String getName()
        {
            Transaction txn = Transaction.current();
            return (String) this.readField(PersistentHeaderValueLine.nameIndex, txn);
        }

        /**
         * Converts the content of this class to an XML element.
         * 
         * @param enclosingTag The tag used for the xml element that is returned.
         * @return The converted xml element.
         */
        LNElement toXMLElement(String enclosingTag)
        {
            Transaction txn = Transaction.current();
            LNElement headerValue = new LNElement(enclosingTag);
            // Each stored string is passed through XMLUtil.toString before it becomes an attribute
            // value.
            headerValue.setAttribute("dimension", XMLUtil.toString((String) this.readField(PersistentHeaderValueLine.dimensionIndex,
                txn)));
            headerValue.setAttribute("code", XMLUtil.toString((String) this.readField(PersistentHeaderValueLine.codeIndex, txn)));
            headerValue.setAttribute("name", XMLUtil.toString((String) this.readField(PersistentHeaderValueLine.nameIndex, txn)));
            return headerValue;
        }

        public Object _ln_getFieldValue(int i)
        {
            // Indices 0 to 2 map to dimension, code and name, matching dimensionIndex, codeIndex
            // and nameIndex; this nested class applies no superclass offset.
            switch (i)
            {
                case 0:
                    return this.dimension;
                case 1:
                    return this.code;
                case 2:
                    return this.name;
                default:
                    break;
            }
            throw new IllegalStateException("wrong index: " + i);
        }

        public void _ln_setFieldValue(int i, Object value)
        {
            switch (i)
            {
                case 0:
                    this.dimension = (String) value;
                    return;
                case 1:
                    this.code = (String) value;
                    return;
                case 2:
                    this.name = (String) value;
                    return;
                default:
                    break;
            }
            throw new IllegalStateException("wrong index: " + i);
        }

        @Override
        public int _ln_getFieldCount()
        {
            return 3;
        }

        public String _ln_getFieldName(int i)
        {
            switch (i)
            {
                case 0:
                    return "dimension";
                case 1:
                    return "code";
                case 2:
                    return "name";
                default:
                    break;
            }
            throw new IllegalStateException("wrong index: " + i);
        }

        public boolean _ln_isSwappedField(int i)
        {
            switch (i)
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
            // Uses the index as given, with no offset, unlike the outer class's readField, which
            // adds 4.
            return _ln_getChangeManager(txn).getFieldValue(this, index, txn);
        }

        private void writeField(Object value, int index, Transaction txn)
        {
            _ln_getChangeManager(txn).setFieldValue(this, index, value, txn);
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
        private static int dimensionIndex = 0, codeIndex = 1, nameIndex = 2, fieldCount = 3;
    }

    /**
     * Positions of the persistent attributes.
     */
    private static int fieldIndexZero = 0, fieldIndexOne = 1;
}
