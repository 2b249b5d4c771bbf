package com.calnolio.summa.shared.container;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ln.xml.LNElement;

/**
 * Technical data object for configurations. This container consists of an attribute list in
 * string format.
 *
 * Some config data need a more elaborated data structure, this will make them persistable.
 */
public class TechnicalConfig implements Serializable{

    /**
     * HashMap keeps no order, so getElement writes the attributes in hash order, not insertion
     * order.
     */
    private Map<String, String> attributes = new HashMap<>();


    public TechnicalConfig() {
    }

    /**
     * Creates a config with a copy of the given attributes.
     */
    public TechnicalConfig(Map<String, String> attributes){
        // The entries are copied, so later changes to the caller's map are not seen here. A null
        // map throws NullPointerException.
        this.attributes.putAll(attributes);
    }

    public void setAttribute(String key, String value){
        attributes.put(key, value);
    }

    public String getAttribute(String key){
        return attributes.get(key);
    }

    public boolean containsAttribute(String key) {
        return attributes.containsKey(key);
    }

    /**
     * The copy has its own map, so setAttribute on one does not affect the other.
     */
    public TechnicalConfig createCopy(){
        return new TechnicalConfig(attributes);
    }

    public LNElement getElement() {
        LNElement element = new LNElement("TechnicalConfig");
        for (Map.Entry<String, String> stringStringEntry : attributes.entrySet()) {
            element.setAttribute(stringStringEntry.getKey(), stringStringEntry.getValue());
        }
        return element;
    }

    public Map<String, String> getKeyAndValues() {
        // Callers cannot modify this view, but it reflects later setAttribute calls.
        return Collections.unmodifiableMap(attributes);
    }
}
