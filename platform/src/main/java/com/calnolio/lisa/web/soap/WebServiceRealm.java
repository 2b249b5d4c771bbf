package com.calnolio.lisa.web.soap;

/**
 * The realm a web service answers requests for, given by its name.
 */
@FunctionalInterface
public interface WebServiceRealm {

	String getName();
}
