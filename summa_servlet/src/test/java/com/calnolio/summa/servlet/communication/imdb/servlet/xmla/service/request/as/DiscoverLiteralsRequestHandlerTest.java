/*
 * Calls the DISCOVER_LITERALS handler directly and finds the row for DBLITERAL_COLUMN_NAME. It
 * reads that row's maximum length from its fifth column and checks that the rowset's own longest
 * column name fits within it.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;

import ln.xml.LNElement;

class DiscoverLiteralsRequestHandlerTest {

	@Test
	void theColumnNamesOfTheRowsetFitTheMaximumLengthItReportsForAColumnName() throws Exception {
		LNElement root = new DiscoverLiteralsRequestHandler().executeRequest(new XMLADiscoverRequest("DISCOVER_LITERALS"), null)
				.getSoapBody().getXMLElement().getChild("DiscoverResponse", XMLAConstants.XMLA_NAMESPACE)
				.getChild("return", XMLAConstants.XMLA_NAMESPACE).getChildren().get(0);
		// Only elements with children and a matching first column qualify; orElseThrow fails the
		// test if the row is missing.
		LNElement columnName = root.getChildren().stream()
				.filter(row -> row.getChildren().size() > 0 && "DBLITERAL_COLUMN_NAME".equals(row.getChildren().get(0).getText()))
				.findFirst().orElseThrow();
		int maxLength = Integer.parseInt(columnName.getChildren().get(4).getText());
		// the rowset's own longest column name, as a client that checks names against the reported length meets it
		assertTrue("LiteralInvalidStartingChars".length() <= maxLength, "max length " + maxLength);
	}
}
