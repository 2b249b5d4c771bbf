package calnolio.plaf.jre.service.res.messaging;

import ln.base_data.num.Int32;

/**
 * The column that numbers the rows of a table.
 */
public class IndexField extends DataField<Int32> {

	public IndexField(String name) {
		this(name, true);
	}

	public IndexField(String name, boolean optional) {
		super(name, Int32.TYPE, optional);
	}
}
