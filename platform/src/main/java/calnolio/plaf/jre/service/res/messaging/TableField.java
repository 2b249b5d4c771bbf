package calnolio.plaf.jre.service.res.messaging;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A column holding a nested table; its rows are numbered by the index field.
 */
public class TableField extends Field<Object> {

	private final IndexField indexField;
	private final Field<?>[] content;

	public TableField(String name, IndexField indexField, Field... content) {
		super(name, true);
		this.indexField = indexField;
		this.content = content.clone();
	}

	public IndexField getIndexField() {
		return indexField;
	}

	/** The fields of the content, in order; the list can't be changed. */
	public List<Field<?>> getContent() {
		return Collections.unmodifiableList(Arrays.asList(content));
	}
}
