package calnolio.plaf.jre.service.res.messaging;

/**
 * A column holding a nested record of fields.
 */
public class DataStructureField extends Field {

	private final Field[] content;

	public DataStructureField(String name, Field... content) {
		super(name, true);
		this.content = content.clone();
	}

	public Field[] getContent() {
		return content.clone();
	}
}
