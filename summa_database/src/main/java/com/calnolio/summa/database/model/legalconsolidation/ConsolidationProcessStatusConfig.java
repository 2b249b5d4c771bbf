/*
 * Persists an ordered list of consolidation process status config elements of two kinds,
 * individual-accounts and position elements, and converts it to and from shared containers and
 * XML. The list is a PersistentList exposed to the persistence layer as slot 0 through the _ln_
 * methods, while the other methods use the field directly. updateByContainer kills and drops the
 * old elements before building new ones of the matching kind. XML export tags each element with a
 * type attribute that import switches on to rebuild the same subclass.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationProcessStatusConfigContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationProcessStatusConfigElementContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.IndividualAccountsConsolidationProcessStatusConfigElementContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.PositionConsolidationProcessStatusConfigElementContainer;

import java.util.Collections;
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

@Persistent
public class ConsolidationProcessStatusConfig extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /**
     * Slot 0, persisted under the name elementList; created by the two constructors that take no
     * persistence element and replaced through _ln_setFieldValue.
     */
    private PersistentList<ConsolidationProcessStatusConfigElement> elements;
    // indices of the persistent fields
    private static int elementsIndex = 0;
    /**
     * Matches the literal 1 returned by _ln_getFieldCount.
     */
    private static int fieldCount = 1;

    public ConsolidationProcessStatusConfig() {
        this.elements = new PersistentArrayList<>();
    }

    /**
     * The list has to exist before initByXMLElement starts appending to it.
     */
    public ConsolidationProcessStatusConfig(LNElement lnElement) {
        this.elements = new PersistentArrayList<>();
        initByXMLElement(lnElement);
    }

    /**
     * Elements are converted in list order, so the container keeps their order.
     */
    public ConsolidationProcessStatusConfigContainer createContainer() {
        ConsolidationProcessStatusConfigContainer container = new ConsolidationProcessStatusConfigContainer();

        ConsolidationProcessStatusConfigElementContainer containerElement = null;
        for (ConsolidationProcessStatusConfigElement element : this.elements) {
            containerElement = element.createContainer();
            container.addElement(containerElement);
        }
        return container;
    }

    /**
     * The container element's class picks the subclass; an unknown class throws
     * IllegalArgumentException after the old elements are already killed and the list cleared,
     * leaving only the elements built so far.
     */
    public void updateByContainer(ConsolidationProcessStatusConfigContainer container) {
        // Kill all the existing elements
        for (ConsolidationProcessStatusConfigElement element : this.elements) {
            element.kill();
        }

        // Without clearing, the killed elements would stay in the list ahead of the new ones.
        this.elements.clear();
        for (int i = 0; i < container.getElementCount(); i++) {
            ConsolidationProcessStatusConfigElementContainer elementContainer
                    = container.getElement(i);
            ConsolidationProcessStatusConfigElement newElement;
            // Create new element based on the container class
            if (elementContainer instanceof IndividualAccountsConsolidationProcessStatusConfigElementContainer) {
                newElement = new IndividualAccountsConsolidationProcessStatusConfigElement();
            } else if (elementContainer instanceof PositionConsolidationProcessStatusConfigElementContainer) {
                newElement = new PositionConsolidationProcessStatusConfigElement();
            } else {
                throw new IllegalArgumentException("Unknown Container found: " + elementContainer);
            }
            // The new element fills itself from its container before it is appended.
            newElement.updateByContainer(elementContainer);
            this.elements.add(newElement);
        }
    }

    public List<ConsolidationProcessStatusConfigElement> getElementList() {
        // Read-only view over the live list: later changes show through, but callers cannot add or
        // remove elements.
        return Collections.unmodifiableList(this.elements);
    }

    public boolean isEmpty() {
        return this.elements.size() == 0;
    }

    /**
     * Returns the {@link LNElement} representation of the ConsolidationProcessStatusConfig.
     *
     * @param name the name for the returned {@link LNElement}
     * @return the LNELement
     */
    public LNElement getLNXMLElement(String name) {
        LNElement elementsList = new LNElement(name);
        for (ConsolidationProcessStatusConfigElement element : this.elements) {
            // Each element is written under the name ConfigElement, which initByXMLElement looks
            // for; the type attribute set next decides which subclass import creates.
            LNElement lnxmlElement = element.getLNXMLElement("ConfigElement");
            // Position is tested before IndividualAccounts; an element of any other class aborts
            // the export with IllegalArgumentException.
            if (element instanceof PositionConsolidationProcessStatusConfigElement) {
                lnxmlElement.setAttribute("configElementType", "PositionConsolidationProcessStatusConfigElement");
            } else if (element instanceof IndividualAccountsConsolidationProcessStatusConfigElement) {
                lnxmlElement.setAttribute("configElementType", "IndividualAccountsConsolidationProcessStatusConfigElement");
            } else {
                throw new IllegalArgumentException("XMLExport: invalid ConsolidationProcessStatusConfigElement found: " + element);
            }
            elementsList.addChild(lnxmlElement);
        }
        return elementsList;
    }

    /**
     * Kills this ConsolidationProcessStatusConfig's elements
     */
    void killElements() {
        // Kills each element but leaves them in the list; unlike updateByContainer, nothing is
        // cleared here.
        for (ConsolidationProcessStatusConfigElement element : this.elements) {
            element.kill();
        }
    }

    /**
     * Reads the ConsolidationProcessStatusConfig XML elements from the given {@link LNElement}.
     *
     * @param lnElement the {@link LNElement} which holds the XML representation
     */
    protected void initByXMLElement(LNElement lnElement) {
        @SuppressWarnings("unchecked")
        List<LNElement> xmlList = lnElement.getChildren("ConfigElement");
        for (LNElement xmlElement : xmlList) {
            // If this yields null for a missing attribute, the String switch throws
            // NullPointerException.
            String configElementType = XMLUtil.getString(xmlElement, "configElementType");
            switch (configElementType) {
                case "IndividualAccountsConsolidationProcessStatusConfigElement":
                    // Such a dropped element is also absent from any later export, so an import
                    // followed by an export does not reproduce the input.
                    IndividualAccountsConsolidationProcessStatusConfigElement element
                            = new IndividualAccountsConsolidationProcessStatusConfigElement(xmlElement);
                    // elements without accounts are skipped
                    if (!element.getAccountList().isEmpty()) {
                        this.elements.add(element);
                    }
                    break;
                case "PositionConsolidationProcessStatusConfigElement":
                    this.elements.add(new PositionConsolidationProcessStatusConfigElement(xmlElement));
                    break;
                default:
                    // An unknown type name stops the import; elements added before it stay in the
                    // list.
                    throw new IllegalArgumentException("XMLImport: invalid ConsolidationProcessStatusConfigElement found: " + configElementType);
            }
        }
    }

    /**
     * Slot 0 is the list object itself, returned as is.
     */
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return this.elements;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                // Raw cast: the element type of the list is not checked here, and a value that is
                // not a PersistentList throws ClassCastException.
                this.elements = (PersistentList) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 1;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                // The persisted name differs from the Java field name elements.
                return "elementList";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    // field access through the change manager of the transaction
    private Object readField(int index, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
    }

    private Object readSwappedField(int index, Transaction transaction) {
        // Swap data would be addressed after the superclass's fields; the only slot here is
        // reported as not swapped.
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Persistence constructors hand over to the superclass and do not create the list themselves.
     */
    public ConsolidationProcessStatusConfig(LogConstructorElement element) {
        super(element);
    }

    public ConsolidationProcessStatusConfig(InstanceConstructorElement element) {
        super(element);
    }

}
