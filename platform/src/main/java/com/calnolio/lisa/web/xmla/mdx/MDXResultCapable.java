package com.calnolio.lisa.web.xmla.mdx;

import com.calnolio.lisa.web.xmla.LNXMLAException;

/**
 * A value an MDX expression evaluates to.
 */
public interface MDXResultCapable {

	/**
	 * @throws LNXMLAException where the value can't be evaluated
	 */
	MDXResultType getResultType() throws LNXMLAException;
}
