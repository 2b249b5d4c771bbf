/*
 * Contract for form data that writes itself to XML and copies its values to and from a panel map.
 */
package com.calnolio.adam.database.model.employee.formdata;

import java.util.Map;

import ln.imdb.Persistent;
import ln.xml.LNElement;

@Persistent
public interface XMLAndPanelData {

    LNElement getXMLElement(String name);

    void fillPanelData(Map<String, Object> data);

    void updateByPanelData(Map<String, Object> data);
}
