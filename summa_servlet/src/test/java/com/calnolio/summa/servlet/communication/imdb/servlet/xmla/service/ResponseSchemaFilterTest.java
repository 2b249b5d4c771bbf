/*
 * Checks how ResponseSchemaFilter narrows a DISCOVER_LITERALS rowset for a $system SELECT with a
 * WHERE clause. query parses the statement, derives the column list from its axes, takes the
 * rowset straight from DiscoverLiteralsRequestHandler, and filters it with the WHERE expression,
 * those columns and a parameter map. rows flattens the result into the schema's column names
 * followed by one "name=value" line per row, so a whole answer can be compared as a single list.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.olap.xmla.XMLAUtil;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.node.SelectNode;
import com.calnolio.lisa.web.xmla.mdx.parser.MdxParserImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.DiscoverLiteralsRequestHandler;

import ln.xml.LNElement;

class ResponseSchemaFilterTest {

	/** Answers a $system query on DISCOVER_LITERALS as XMLAExecuteService does; returns the rowset root. */
	private static LNElement query(String mdx) throws Exception {
		SelectNode select = (SelectNode) new MdxParserImpl().parse(mdx);
		// Column names are lower-cased and unquoted, yet the expected output keeps the rowset's
		// own casing, so the filter has to match columns without regard to case.
		List<String> columns = select.getAxisList().stream()
				.map(axis -> XMLAUtil.unquote(axis.getExpression().toString().toLowerCase()))
				.collect(Collectors.toList());
		LNElement body = new DiscoverLiteralsRequestHandler().executeRequest(new XMLADiscoverRequest("DISCOVER_LITERALS"), null)
				.getSoapBody().getXMLElement()
				.getChild("DiscoverResponse", XMLAConstants.XMLA_NAMESPACE).getChild("return", XMLAConstants.XMLA_NAMESPACE);
		// The map binds the parameter @len to 1 for the WHERE clause.
		ResponseSchemaFilter filter = new ResponseSchemaFilter(select.getFilterAxis().getExpression(), columns, Map.of("len", 1));
		return filter.filter(body).getChildren().get(0);
	}

	/** Each row as "column=value|column=value", schema first. */
	private static List<String> rows(LNElement root) {
		// The schema comes first under the root; its last child is the row type, whose last child
		// is the sequence listing the columns. The rows follow, hence skip(1).
		LNElement schema = root.getChildren().get(0);
		LNElement rowType = schema.getChildren().get(schema.getChildren().size() - 1);
		LNElement sequence = rowType.getChildren().get(rowType.getChildren().size() - 1);
		List<String> result = sequence.getChildren().stream().map(c -> c.getAttribute("name")).collect(Collectors.toList());
		root.getChildren().stream().skip(1).map(row -> row.getChildren().stream()
				.map(c -> c.getName() + "=" + c.getText()).collect(Collectors.joining("|"))).forEach(result::add);
		return result;
	}

	@Test
	void whereKeepsMatchingRowsAndOnlyTheAskedColumnsInTheAskedOrder() throws Exception {
		// The schema lists only the two selected columns in SELECT order, and the rows are those
		// with a maximum length of 1 whose value is not '['.
		assertEquals(List.of("LiteralMaxLength", "LiteralName",
						"LiteralMaxLength=1|LiteralName=DBLITERAL_CATALOG_SEPARATOR",
						"LiteralMaxLength=1|LiteralName=DBLITERAL_QUOTE_SUFFIX"),
				rows(query("SELECT [LiteralMaxLength], [LiteralName] FROM $system.DISCOVER_LITERALS"
						+ " WHERE [LiteralMaxLength] = 1 AND NOT ([LiteralValue] = '[')")));
	}

	@Test
	void whereComparesWithParametersAndJoinsConditionsWithOr() throws Exception {
		// The rows either pass the parameter comparison or match the named literal, and each row
		// is listed once.
		assertEquals(List.of("LiteralName",
						"LiteralName=DBLITERAL_CUBE_NAME", "LiteralName=DBLITERAL_TEXT_COMMAND", "LiteralName=DBLITERAL_USER_NAME"),
				rows(query("SELECT [LiteralName] FROM $system.DISCOVER_LITERALS"
						+ " WHERE [LiteralMaxLength] < @len OR [LiteralName] = 'DBLITERAL_CUBE_NAME'")));
	}

	@Test
	void whereRefusesToCompareATextColumnWithANumber() {
		// A text column compared with a number raises LNXMLAMDXException instead of being coerced.
		assertThrows(LNXMLAMDXException.class,
				() -> query("SELECT [LiteralName] FROM $system.DISCOVER_LITERALS WHERE [LiteralName] = 1"));
	}
}
