/*
 * Builds a two-column table whose first row holds Unknown.NIL in its second column, followed by a
 * complete row, wraps it in a ScriptTableContainer and expects asking for the XML element to throw
 * IllegalStateException.
 */
package com.calnolio.summa.shared.etl.fsa;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.datawrapper.data.ScriptTable;

import java.util.List;

import ln.base_data.other.Unknown;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.VarChar;

import org.junit.jupiter.api.Test;

class ScriptTableContainerTest {

	/** A row that lost its Unknown value can't be written by position, and the XML isn't handed out without it and the rows after it. */
	@Test
	void aRowWithoutAValueForEachColumnFailsTheXML() {
		ScriptTable table = new ScriptTable(new DataRowMetaData(List.of(new DataColumn("Konto", UserDefinedDataType.valueOf(VarChar.TYPE)),
				new DataColumn("Name", UserDefinedDataType.valueOf(VarChar.TYPE)))));
		MutableInputDataRow row = new MutableInputDataRow(table.getMetaData());
		row.set(0, VarChar.valueOf("4711"));
		// Unknown.NIL marks the missing value here; every other cell in the table is a VarChar.
		row.set(1, Unknown.NIL);
		table.add(row);
		// A complete row after the bad one shows the failure isn't limited to the table's last
		// row.
		MutableInputDataRow later = new MutableInputDataRow(table.getMetaData());
		later.set(0, VarChar.valueOf("4712"));
		later.set(1, VarChar.valueOf("Kasse"));
		table.add(later);
		ScriptTableContainer container = new ScriptTableContainer(table);
		assertThrows(IllegalStateException.class, () -> container.getXMLElement("Table"));
	}
}
