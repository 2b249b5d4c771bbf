/*
 * Pairs a rule name with one TransformationConfiguration that holds the rule's settings and logic.
 * A new named container defaults to an empty ADJUST_BOOKINGLINE configuration. copy() deep-copies
 * the configuration through its own copy(), while the name string is shared.
 */
package com.calnolio.summa.shared.etl.fsa.transformation;

import java.io.Serializable;

/**
 * container for Financial Warehouse transformation rules
 */
public class FinancialWarehouseTransformationContainer implements Serializable {

    private String name;
    // The transformation configuration Delegate
    private TransformationConfiguration configuration;



    public FinancialWarehouseTransformationContainer(String name) {
    	this.name = name;
    	this.configuration = TransformationConfigType.ADJUST_BOOKINGLINE.createNewContainer();
    }

    public FinancialWarehouseTransformationContainer(String name, TransformationConfiguration configurationDelegate) {
    	this.name = name;
    	this.configuration = configurationDelegate;
    }

    private FinancialWarehouseTransformationContainer(FinancialWarehouseTransformationContainer m) {
    	this.name = m.name;
        // Uses configuration.copy(), so the copy's filters and settings can change without
        // touching this container.
        this.configuration = m.configuration.copy();
    }

    public FinancialWarehouseTransformationContainer copy() {
        return new FinancialWarehouseTransformationContainer(this);
    }
    
    // *********************************************************************
    // ************************   geter/seter   ****************************
    // *********************************************************************

    public TransformationConfigType getTransformationConfigType() {
        return configuration.getTransformationConfigType();
    }

    public void setTransformationConfigType(TransformationConfigType transformationConfigType) {
        // A fresh, empty configuration replaces the old one only when the type actually changes.
        // All previous settings, filters included, are then lost; setting the same type keeps
        // them.
        if (getTransformationConfigType() != transformationConfigType)
            configuration = transformationConfigType.createNewContainer();
    }
    
    public void setTransformationConfigurationContainer(TransformationConfiguration container) {
    	// Unlike the two-argument constructor, this setter refuses null, so the getters never hit
    	// a missing configuration after it.
    	if (container == null) {
    		throw new NullPointerException("snh: empty configuration delegate");
    	}
    	
    	this.configuration = container;
    }

    public TransformationConfiguration getTransformationConfiguration() {
    	return configuration;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
}
