/*
 * Journal state for the BusinessEventConfigurationInvalid state type, whose tree lists the invalid
 * listeners held by the time level model's value-dependent handler.
 */
package com.calnolio.summa.database.model.businessevent.listener;

import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.StateType;

import java.util.Iterator;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

public class BusinessEventStateConfigurationInvalid extends AbstractJournalState implements DefaultObjectGraphMember {
	
	private static int version2 = 0;
	
	public BusinessEventStateConfigurationInvalid(){}
	
	protected StateType getStateType() {
		return StateType.BusinessEventConfigurationInvalid;
	}

	/**
	 * The iterator is fetched from the current root on every call, so each tree built reflects the
	 * handler's invalid listeners at that moment.
	 */
	protected Iterator<ValueDependentBE> getValueListenerIterator() {
		return SummaRoot.current().getTimeLevelModel().getValueDependentBEHandler().getInvalidListeners();
	}
	
	/**
	 * returns XML representation of this object
	 * 
	 * @return XML representation
	 */
	public LNElement getLNXMLElement(String sElementName) {

		// The XML form holds only the element name, since the object has no fields to write or
		// read back.
		return new LNElement(sElementName);
	}
	
	/**
	 * initializes the object by the XML representation
	 * 
	 * @param element
	 *            XML representation
	 */
	public void initByXMLElement(LNElement element) {
	}

	/**
	 * Both constructors only pass their element to the parent.
	 */
	public BusinessEventStateConfigurationInvalid(LogConstructorElement constructorElement) {
		super(constructorElement);
	}

	public BusinessEventStateConfigurationInvalid(InstanceConstructorElement constructorElement) {
		super(constructorElement);
	}

}
