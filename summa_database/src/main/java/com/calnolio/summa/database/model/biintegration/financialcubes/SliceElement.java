/*
 * Contract for a cube slice element that fixes one dimension to one value of type T. It exposes
 * validity, a container view, XML export and vetoer subjects. IdentifiableSliceElement and
 * PeriodSliceElement implement it for Identifiable and Period values.
 */
package com.calnolio.summa.database.model.biintegration.financialcubes;

import com.calnolio.summa.shared.biintegration.DimensionType;
import com.calnolio.summa.shared.biintegration.SliceElementContainer;

import ln.imdb.Persistent;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;

@Persistent
public interface SliceElement<T> {

    public void fillKillingVetoerSubjects(KillingVetoableSet killingVetoer);

    DimensionType getDimensionType();

    T getValue();

    void setValue(T newValue, KillingVetoer killingVetoer);

    boolean isValid();

    SliceElementContainer getContainer();

    LNElement getXMLElement(String elementName);
}
