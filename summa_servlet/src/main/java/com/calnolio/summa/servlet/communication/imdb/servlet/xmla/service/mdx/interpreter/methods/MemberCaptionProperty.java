/*
 * Maps a dimension, hierarchy, level or member result to a string value holding its name, using
 * the same four-way mapping as the caption branch of PropertiesMethod.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureStringValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLADimension;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

/**
 * Returns the name of a dimension, hierarchy, level or member.
 */
class MemberCaptionProperty implements MDXProperty {

	@Override
	public String getLowerCaseName() {
		return "member_caption";
	}

	@Override
	public MDXResultCapable getProperty(final MDXResultCapable base, 
										final ParseTreeNode node) throws LNXMLAException {
		// Each case casts base straight to the class its result type names, so getResultType must
		// match the object's actual class. Any other result type raises an info exception whose
		// message quotes the node's source region, so node must not be null on that path.
		switch (base.getResultType()) {
			case XMLADimension:
				return new MeasureStringValue(((XMLADimension)base).getName());
			case XMLAHierarchy:
				return new MeasureStringValue(((XMLAHierarchy)base).getName());
			case XMLALevel:
				return new MeasureStringValue(((XMLALevel)base).getName());
			case XMLAMember:
				return new MeasureStringValue(((XMLAMember)base).getName());
			default:
				throw new LNXMLAInfoException("method 'member_caption' cannot be applied to '" +
						node.getRegion().toString() + "'!", (byte)4, "0xE0000007");
		}
	}
	
}
