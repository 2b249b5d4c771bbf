package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.propertysupport;

import com.calnolio.lisa.resources.SymbolOwner;

import ln.base_data.other.Symbol;
import ln.imdb.Persistent;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Interface for classes supplying symbol and RowFormat information to an
 * OrganisationElementReference.
 */
@Persistent
public interface ReferencePropertySupport extends SymbolOwner {

    /**
     * @return the ID of the associated row format.
     */
    public int getRowFormatID();

    /**
     * Sets the row format ID.
     */
    public void setRowFormatID(int rowFormatID);

    /**
     * Sets the symbol.
     */
    public void setSymbol(Symbol symbol);

    /**
     * @param elementName
     *            name of the created element
     * @return an XML representation of <code>this</code>.
     */
    LNElement getXMLElement(String elementName);

    /**
     * @return a copy of the current object.
     */
    public ReferencePropertySupport createCopy();

    /**
     * A factory for creating ReferencePropertySupport instances.
     */
    class Factory {

        /**
         * Don't allow objects of this class to be created.
         */
        private Factory() {
            // Factory only offers static methods.
            throw new IllegalStateException("not ment to be used");
        }

        /**
         * Creates an LNElement called <code>elementName</code> with an
         * attribute "propertyType" describing the kind of the given
         * ReferencePropertySupport instance.
         * 
         * @param elementName
         *            ReferencePropertySupport LNElement name.
         * @param propertySupport
         *            The ReferencePropertySupport instance to describe
         * @return the created LNElement instance.
         */
        protected static LNElement getLNElement(String elementName,
                ReferencePropertySupport propertySupport) {
            // The propertyType values written here are the keys createFromXMLElement tests. A new
            // implementation needs a matching entry in both methods.
            LNElement element = new LNElement(elementName);

            if (propertySupport instanceof CustomPropertySupport) {
                element.setAttribute("propertyType", "custom");
                return element;
            }
            if (propertySupport instanceof DelegatingPropertySupport) {
                element.setAttribute("propertyType", "delegate");
                return element;
            }
            if (propertySupport instanceof ConstantPropertySupport) {
                element.setAttribute("propertyType", "constant");
                return element;
            }

            // Any other implementation fails here when it is serialised.
            throw new IllegalStateException("snh: unknown propertySupportType!");
        }

        /**
         * Convert a serialised ReferencePropertySupport back into an instance.
         * @param xml
         *            The serialised ReferencePropertySupport
         * @return A newly instantiated {@link ReferencePropertySupport}
         * @exception IllegalStateException
         *                If an unknown propertySupport Type is encountered
         */
        public static ReferencePropertySupport createFromXMLElement(LNElement xml) {
            // The comparison is case-sensitive and must use exactly the strings written by
            // getLNElement.
            if (XMLUtil.getString(xml, "propertyType").equals("custom")) {
                return new CustomPropertySupport(xml);
            }
            if (XMLUtil.getString(xml, "propertyType").equals("delegate")) {
                return new DelegatingPropertySupport(xml);
            }
            if (XMLUtil.getString(xml, "propertyType").equals("constant")) {
                return new ConstantPropertySupport(xml);
            }
            // An unknown type fails at restore time rather than yielding null.
            throw new IllegalStateException("snh: unknown propertySupportType!");
        }
    }

}
