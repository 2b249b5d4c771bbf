package ln.modeling.cube;

import ln.base_binding.object.ObjectProperty;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

/**
 * A named set of elements of a cube, defined by a formula.
 */
public interface Set {

	ObjectProperty<Name> propName();

	ObjectProperty<Text> propID();

	ObjectProperty<Text> propFormula();
}
