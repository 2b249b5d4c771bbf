package com.calnolio.lisa.doc.html;

/**
 * Visits the parts of a media document depth first (see {@link MediaDocument#browse}). check tells
 * how to go on: {@link #CONTINUE} into the part's children, {@link #SKIP_CHILDREN} to its next
 * sibling, {@link #STOP} to end the browsing.
 */
@FunctionalInterface
public interface MediaPartBrowser {

	byte STOP = 0;
	byte CONTINUE = 1;
	byte SKIP_CHILDREN = 2;

	byte check(MediaPartPath path);
}
