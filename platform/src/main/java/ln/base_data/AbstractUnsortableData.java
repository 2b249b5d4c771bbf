/*
 * Base for values without a natural order; it only passes the NIL choice on.
 */
package ln.base_data;

public abstract class AbstractUnsortableData<T extends Data> extends AbstractData<T> implements UnsortableData<T> {

	private static final long serialVersionUID = 1L;

	protected AbstractUnsortableData() {
	}

	protected AbstractUnsortableData(ValueType valueType) {
		super(valueType);
	}
}
