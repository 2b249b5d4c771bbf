package calnolio.plaf.jre.service.res.messaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;

/**
 * Collects a response: the columns, the values of the current row and the rows already written.
 * Nested tables are written through the table writer, which is the same object on every call.
 */
public class ResponseWriter {

	private Field[] columns = new Field[0];
	private final List<Map<String, Data>> rows = new ArrayList<>();
	private Map<String, Data> currentRow = new LinkedHashMap<>();
	private ResponseWriter tableWriter;
	private boolean complete;

	public void setColumns(Field... columns) {
		this.columns = columns.clone();
	}

	public Field[] getColumns() {
		return columns.clone();
	}

	/** Sets the value of the column in the current row. */
	public void setData(DataField<?> field, Data value) {
		currentRow.put(field.getName(), value);
	}

	public ResponseWriter getTableWriter() {
		if (tableWriter == null) {
			tableWriter = new ResponseWriter();
		}
		return tableWriter;
	}

	/** Ends the current row; hasMore tells whether further rows follow. */
	public void write(boolean hasMore) {
		rows.add(Collections.unmodifiableMap(currentRow));
		currentRow = new LinkedHashMap<>();
		complete = !hasMore;
	}

	/** Whether the last row written was marked as the last one. */
	public boolean isComplete() {
		return complete;
	}

	/** The rows written, followed by the current row if it holds values. */
	public List<Map<String, Data>> getRows() {
		List<Map<String, Data>> result = new ArrayList<>(rows);
		if (!currentRow.isEmpty()) {
			result.add(Collections.unmodifiableMap(new LinkedHashMap<>(currentRow)));
		}
		return result;
	}
}
