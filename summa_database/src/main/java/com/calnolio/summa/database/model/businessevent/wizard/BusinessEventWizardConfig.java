/*
 * Persistent contract for a business event wizard's configuration, which can be loaded from an XML
 * element, written back to one under a caller-chosen name, and turned into a data container for a
 * given business event.
 */
package com.calnolio.summa.database.model.businessevent.wizard;

import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.shared.container.wizard.BEWizardConfigContainer;

import ln.imdb.Persistent;
import ln.xml.LNElement;

@Persistent
public interface BusinessEventWizardConfig {

    public void initByXMLElement(LNElement e);
    public LNElement getXMLElement(String elementName);

    public BEWizardConfigContainer generateDataContainer(BusinessEvent be);

}
