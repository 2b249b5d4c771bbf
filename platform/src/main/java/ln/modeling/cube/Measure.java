package ln.modeling.cube;

import ln.base_binding.object.ObjectProperty;
import ln.base_data.DataType;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

/**
 * A measure of a cube: the kind of value the cells hold, possibly computed by a formula.
 */
public interface Measure {

	ObjectProperty<Name> propName();

	ObjectProperty<Text> propID();

	/** The formula the measure is computed by; NIL for a stored measure. */
	ObjectProperty<Text> propFormula();

	DataType<?> getDataType();
}
