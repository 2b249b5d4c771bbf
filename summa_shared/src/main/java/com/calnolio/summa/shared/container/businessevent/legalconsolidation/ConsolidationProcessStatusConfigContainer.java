/*
 * Keeps an ordered, growable list of status-check elements and hands them out by index or as the
 * list itself. The list starts empty, and three byte codes name consolidation kinds for callers.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConsolidationProcessStatusConfigContainer implements Serializable {

    public static final byte CAPITAL_CONSOLIDATION = 1;
    public static final byte DEBTS_CONSOLIDATION = 2;
    public static final byte INCOME_EXPENSE_CONSOLIDATION = 3;


    private List<ConsolidationProcessStatusConfigElementContainer> elements = new ArrayList<ConsolidationProcessStatusConfigElementContainer>();


    public ConsolidationProcessStatusConfigContainer() {

    }


    public int getElementCount() {
        return elements.size();
    }

    public ConsolidationProcessStatusConfigElementContainer getElement( int _ndx ) {
        return elements.get( _ndx );
    }

    /**
     * Returns the live backing list, so adding or removing through it changes this container.
     */
    public List<ConsolidationProcessStatusConfigElementContainer> getList() {
        return elements;
    }

    public void addElement( ConsolidationProcessStatusConfigElementContainer _container ) {
        elements.add( _container );
    }
    
    /**
     * Removes by position and shifts later elements down one; an index outside 0..count-1 throws
     * IndexOutOfBoundsException, as it does in getElement.
     */
    public void removeElement( int _ndx ) {
        elements.remove( _ndx );
    }
    
    public void clearElements() {
        elements.clear();
    }

}
