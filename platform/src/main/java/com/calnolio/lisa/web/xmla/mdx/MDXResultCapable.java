package com.calnolio.lisa.web.xmla.mdx;

/**
 * A value an MDX expression evaluates to.
 */
public interface MDXResultCapable {

	MDXResultType getResultType();
}
