package calnolio.plaf.jre.service.res.messaging;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import calnolio.api.rest.exceptions.ResourceException;

import ln.base_data.Data;

/**
 * Reads a request: rows of column values. A column of a nested table or structure holds a
 * {@code List<Map<String, Object>>} of rows; other columns hold data values or their encoded
 * strings. The getters read the current row; next moves to the following one.
 */
public class RequestReader {

	private final List<Map<String, Object>> rows;
	private int position;

	public RequestReader(List<Map<String, Object>> rows) {
		this.rows = new ArrayList<>(rows);
	}

	private Map<String, Object> currentRow() {
		return position < rows.size() ? rows.get(position) : Map.of();
	}

	/** Refuses columns that aren't among the given fields. */
	public void checkColumns(Field... fields) throws ResourceException {
		Set<String> names = new HashSet<>();
		for (Field field : fields) {
			names.add(field.getName());
		}
		for (Map<String, Object> row : rows) {
			for (String column : row.keySet()) {
				if (!names.contains(column)) {
					throw new ContractViolationException("unknown column: " + column);
				}
			}
		}
	}

	/** Refuses a request of more than one row. */
	public void checkSingleRow() throws ResourceException {
		if (rows.size() > 1) {
			throw new ContractViolationException("one row expected, got " + rows.size());
		}
	}

	/** A reader of the nested rows of the field in the current row; empty if there are none. */
	@SuppressWarnings("unchecked")
	public RequestReader getReader(Field field) throws ResourceException {
		Object value = currentRow().get(field.getName());
		if (value == null) {
			return new RequestReader(List.of());
		}
		if (!(value instanceof List)) {
			throw new ContractViolationException("nested rows expected in " + field.getName());
		}
		return new RequestReader((List<Map<String, Object>>) value);
	}

	public boolean isReaderContentEmpty() {
		for (Map<String, Object> row : rows) {
			if (!row.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public boolean next() {
		if (position < rows.size()) {
			position++;
		}
		return position < rows.size();
	}

	/**
	 * The value of the field in the current row, or the default if it has none. The default may be
	 * given as any data (generated readers pass it untyped); it must be of the field's type.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Data> T getData(DataField<T> field, Data defaultValue) throws ResourceException {
		Object value = currentRow().get(field.getName());
		return value == null ? (T) defaultValue : convert(field, value);
	}

	/** The values of the field in all rows that hold it; null if no row does. */
	public <T extends Data> Iterator<T> getDataIterator(DataField<T> field) throws ResourceException {
		List<T> values = new ArrayList<>();
		boolean found = false;
		for (Map<String, Object> row : rows) {
			if (row.containsKey(field.getName())) {
				found = true;
				Object value = row.get(field.getName());
				values.add(value == null ? field.getDataType().NIL() : convert(field, value));
			}
		}
		return found ? values.iterator() : null;
	}

	private static <T extends Data> T convert(DataField<T> field, Object value) throws ResourceException {
		try {
			if (value instanceof Data) {
				return field.getDataType().convert((Data) value);
			}
			if (value instanceof String) {
				return field.getDataType().decode((String) value);
			}
		} catch (RuntimeException | ln.base_encode.DecodingException e) {
			throw new ContractViolationException("invalid value for " + field.getName() + ": " + value);
		}
		throw new ContractViolationException("invalid value for " + field.getName() + ": " + value);
	}
}
