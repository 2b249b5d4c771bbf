package calnolio.plaf.jre.service.res.messaging;

/**
 * A column holding a nested table; its rows are numbered by the index field.
 */
public class TableField extends Field {

	private final IndexField indexField;
	private final Field[] content;

	public TableField(String name, IndexField indexField, Field... content) {
		super(name, true);
		this.indexField = indexField;
		this.content = content.clone();
	}

	public IndexField getIndexField() {
		return indexField;
	}

	public Field[] getContent() {
		return content.clone();
	}
}
