package calnolio.plaf.jre.service.res.messaging;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A column holding a nested record of fields.
 */
public class DataStructureField extends Field<Object> {

	private final Field<?>[] content;

	public DataStructureField(String name, Field... content) {
		super(name, true);
		this.content = content.clone();
	}

	/** The fields of the content, in order; the list can't be changed. */
	public List<Field<?>> getContent() {
		return Collections.unmodifiableList(Arrays.asList(content));
	}
}
