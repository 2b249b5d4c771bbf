/*
 * Evaluates the second argument once for each tuple of the first set, with that tuple made the
 * interpreter's context. String and number results, and string measures, are joined into one
 * string, while any other result is converted to a set and merged. If any text was collected the
 * joined string is returned, otherwise the merged set.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureStringValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.member.XMLAStringMeasure;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Implementation of MDX function <code>GENERATE</code>.
 */
class Generate implements MDXFunction {

	@Override
	public String getLowerCaseName() {
		return "generate";
	}

	@Override
	public MDXResultCapable execute(MDXInterpreter interpreter, CallNode call, MDXCube cube) throws LNXMLAException {
		List<ParseTreeNode> args = call.getArgList();
		XMLASet set1 = MDXInterpreter.convertToSet(interpreter.handleNode(
				args.get(0), cube));
		
		String separator = "";
		Collection<Tuple> tempSet;
		try {
			// A literal ALL as the third argument chooses an XMLASet collector; otherwise a
			// LinkedHashSet drops repeated tuples, and any other third argument is evaluated as
			// the separator text, which must be a string or a number.
			if (args.size() == 3 && args.get(2).toString().equalsIgnoreCase("all")) {
				tempSet = new XMLASet();
			}
			else {
				tempSet = new LinkedHashSet<>();
							
				if (args.size() == 3) {
					MDXResultCapable param3 = interpreter.handleNode(args.get(2), cube);
					switch (param3.getResultType()) {
					case MDXString:
					case MDXNumber:
						separator = param3.toString();
						break;
					default:
						throw new LNXMLAMDXException("invalid call of function 'build'!", (byte) 4, "0xE0000007", call);
					}
				}
			}	
		}
		catch (LNXMLAException e) {
			throw unwrapException(e);
		}
		
		StringBuilder sep = new StringBuilder();
		for (Tuple tuple : set1) {
			interpreter.setContext(tuple);
			
			MDXResultCapable result = interpreter.handleNode(args.get(1), cube);
			
			try {
				switch (result.getResultType()) {
				case MDXString:
				case MDXNumber:
					// The separator goes only between pieces, never before the first: results a,
					// b, c with separator ; give a;b;c. An empty piece adds nothing and so also
					// holds back the next separator.
					if (separator.length() > 0 && sep.length() > 0) {
						sep.append(separator);
					}
					sep.append(result.toString());
					break;
				default:
					if (result instanceof XMLAStringMeasure) {
						if (separator.length() > 0 && sep.length() > 0) {
							sep.append(separator);
						}
						sep.append(((XMLAStringMeasure) result).getValue());
						break;
					}
					else {
						tempSet.addAll(MDXInterpreter.convertToSet(result));
					}
				}
			}
			catch (LNXMLAException e) {
				throw unwrapException(e);
			}
			
			// The context is cleared after each tuple so the next evaluation sees only its own
			// tuple.
			interpreter.clearContext(tuple);
		}
		
		// If both text and sets were produced, the text wins and the collected tuples are
		// discarded.
		if (sep.length() == 0) {
			return new XMLASet(tempSet);
		}
		return new MeasureStringValue(sep.toString());
	}

	/**
	 * Returns the given exception unchanged so that it can be rethrown.
	 */
	private static LNXMLAException unwrapException(LNXMLAException e) {
		return e;
	}

}
