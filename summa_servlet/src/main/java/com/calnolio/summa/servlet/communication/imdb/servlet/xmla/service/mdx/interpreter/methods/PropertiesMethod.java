/*
 * Evaluates the first call argument and reads the second as a literal property name, then
 * dispatches on that name without regard to case. Caption names and HIERARCHY_UNIQUE_NAME are
 * answered for dimensions, hierarchies, levels and members, while any other name is treated as a
 * member attribute. Errors are reported as info exceptions.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.LiteralNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureStringValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLADimension;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.member.XMLACurrentMemberMeasure;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.member.XMLACurrentPropertyMeasure;

/**
 * Resolves a named property (caption, hierarchy unique name or member attribute) of the first argument.
 */
class PropertiesMethod implements MDXMethod {

	@Override
	public String getLowerCaseName() {
		return "properties";
	}

	@Override
	public MDXResultCapable execute(final MDXInterpreter interpreter, 
									final CallNode node, 
									final MDXCube cube) throws LNXMLAException {
		//evaluate first argument
		final MDXResultCapable firstArg = interpreter.handleNode((ParseTreeNode) node.getArgList().get(0), cube);
		
		//retrieve property name
		final String propertyName = ((LiteralNode)node.getArgList().get(1)).getValueAsString();
		// Both spellings give the object's plain name, matching MemberCaptionProperty.
		if (propertyName.equalsIgnoreCase("caption") || propertyName.equalsIgnoreCase("member_caption")) {
			switch (firstArg.getResultType()) {
				case XMLADimension:
					return new MeasureStringValue(((XMLADimension)firstArg).getName());
				case XMLAHierarchy:
					return new MeasureStringValue(((XMLAHierarchy)firstArg).getName());
				case XMLALevel:
					return new MeasureStringValue(((XMLALevel)firstArg).getName());
				case XMLAMember:
					return new MeasureStringValue(((XMLAMember)firstArg).getName());
				default:
					throw new LNXMLAInfoException("method 'caption' not applicable!", (byte)4, "0xE0000007");
			}
		} else if (propertyName.equalsIgnoreCase("HIERARCHY_UNIQUE_NAME")) {
			switch (firstArg.getResultType()) {
				case XMLADimension: 
				{
					XMLADimension dim = (XMLADimension)firstArg;
					// A dimension has no hierarchy unique name of its own, so the cube's
					// hierarchies are scanned and the first whose dimension equals this one wins;
					// the iteration order of getHierarchies decides when several match.
					for (XMLAHierarchy hierarchy : cube.getHierarchies()) {
						if (hierarchy.getDimension().equals(dim)) {
							return new MeasureStringValue(hierarchy.getUniqueName());
						}
					}
					throw new LNXMLAInfoException("hierarchy for dimension '" +
							dim.getUniqueName() + "' not found", (byte)4, "0xE0000007");
				}
				case XMLAHierarchy:
					return new MeasureStringValue(((XMLAHierarchy)firstArg).getUniqueName());
				case XMLALevel:
					// Levels and members map to the unique name of their owning hierarchy.
					return new MeasureStringValue(((XMLALevel)firstArg).getHierarchy().getUniqueName());
				case XMLAMember:
					return new MeasureStringValue(((XMLAMember)firstArg).getHierarchy().getUniqueName());
				default:
					throw new LNXMLAInfoException("method 'HIERARCHY_UNIQUE_NAME' not applicable!", (byte)4, "0xE0000007");
			}
		} else {
			// Any other property name is resolved only when the result type is XMLAMember; every
			// other type reports an unknown property.
			if (firstArg.getResultType() == MDXResultType.XMLAMember) {
				if (firstArg instanceof XMLACurrentMemberMeasure) {
					XMLACurrentMemberMeasure curMember = (XMLACurrentMemberMeasure)firstArg;
					// A current-member measure gets no attribute lookup here; its name and
					// hierarchy, the cube's measure hierarchy and the property name are wrapped
					// into an XMLACurrentPropertyMeasure.
					return new XMLACurrentPropertyMeasure(cube.getMeasureHierarchy(), curMember.getName(), 
							propertyName, curMember.getHierarchy());
				} else if (firstArg instanceof XMLAMember) {
					XMLAMember member = (XMLAMember)firstArg;
					String attr = member.getAttribute(propertyName);
					// A null attribute means the member has no such property and raises the
					// unknown-property error.
					if (attr == null) {
						throw new LNXMLAInfoException("unknown property: " + propertyName + "!", (byte)4, "0xE0000007");
					}
					return new MeasureStringValue(attr);
				} else {
					// A result that reports type XMLAMember but is neither of the checked classes
					// is passed back unchanged, and the property name is ignored.
					return firstArg;
				}
			} else {
				throw new LNXMLAInfoException("unknown property: " + propertyName + "!", (byte)4, "0xE0000007");
			}
		}
	}
	
}
