package com.calnolio.sarah.server.modelaccess;

public class ObjectNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;
}
