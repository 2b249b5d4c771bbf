/*
 * Gives a resource a path segment fixed at construction: the text passed in is parsed once, and
 * toString shows the class's simple name followed by that segment.
 */
package calnolio.api.rest;

import ln.base_data.text.URIPathSegment;

/**
 * A resource with a fixed path segment.
 */
public abstract class AbstractResource implements Resource {

	private final URIPathSegment pathSegment;

	protected AbstractResource(CharSequence pathSegment) {
		this.pathSegment = URIPathSegment.valueOf(pathSegment.toString());
	}

	@Override
	public URIPathSegment getPathSegment() {
		return pathSegment;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + pathSegment;
	}
}
