package ln.base_util;

import org.jetbrains.annotations.Nullable;

/**
 * Holds one object, e.g. for a lambda to hand a value out.
 */
public class ObjectHolder {

	@Nullable
	private volatile Object object;

	public ObjectHolder() {
	}

	public ObjectHolder(@Nullable Object object) {
		this.object = object;
	}

	@Nullable
	public Object getObject() {
		return object;
	}

	public void setObject(@Nullable Object object) {
		this.object = object;
	}

	@Override
	public String toString() {
		return "ObjectHolder[" + object + "]";
	}
}
