package ln.modeling.cube;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * The address of a cube cell: one element per dimension and the measure.
 */
public class ElementTuple {

	private final Map<Dimension, HierarchyElement> elements = new LinkedHashMap<>();
	private Measure measure;

	public ElementTuple() {
	}

	/** A copy of the tuple. */
	public ElementTuple(ElementTuple source) {
		elements.putAll(source.elements);
		measure = source.measure;
	}

	/** Adds the element; it replaces an element of the same dimension. */
	public void addElement(HierarchyElement element) {
		elements.put(element.getHierarchy().getDimension(), element);
	}

	/** The element of the dimension, null where there is none. */
	@Nullable
	public HierarchyElement getElement(Dimension dimension) {
		return elements.get(dimension);
	}

	public Collection<HierarchyElement> getElements() {
		return new ArrayList<>(elements.values());
	}

	@Nullable
	public Measure getMeasure() {
		return measure;
	}

	public void setMeasure(@Nullable Measure measure) {
		this.measure = measure;
	}

	public boolean isEmpty() {
		return elements.isEmpty() && measure == null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ElementTuple && ((ElementTuple) o).elements.equals(elements)
				&& Objects.equals(((ElementTuple) o).measure, measure);
	}

	@Override
	public int hashCode() {
		return Objects.hash(elements, measure);
	}

	@Override
	public String toString() {
		return elements.values() + (measure == null ? "" : " / " + measure);
	}
}
