package com.calnolio.lisa.beans;

import java.beans.VetoableChangeSupport;

/**
 * The vetoable change support used behind a {@link VetoableChangeFacade}.
 */
public class LNVetoableChangeSupport extends VetoableChangeSupport {

	private static final long serialVersionUID = 1L;

	public LNVetoableChangeSupport(Object sourceBean) {
		super(sourceBean);
	}
}
