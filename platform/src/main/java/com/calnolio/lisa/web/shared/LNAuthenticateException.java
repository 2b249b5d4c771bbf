package com.calnolio.lisa.web.shared;

public class LNAuthenticateException extends Exception {

	private static final long serialVersionUID = 1L;
}
