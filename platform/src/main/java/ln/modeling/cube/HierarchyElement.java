package ln.modeling.cube;

import com.calnolio.binding.collection.list.R_ObservableList;

import ln.base_binding.object.ObjectProperty;
import ln.base_binding.object.ObservableObject;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

/**
 * An element of a hierarchy of a cube dimension, with its child elements.
 */
public interface HierarchyElement {

	Hierarchy getHierarchy();

	R_ObservableList<? extends HierarchyElement> propChildren();

	ObjectProperty<Name> propName();

	ObjectProperty<Text> propID();

	ObservableObject<? extends HierarchyElement> propParent();

	/** The value of the attribute with the key. */
	String getAttribute(String key);
}
