package ln.modeling.cube;

import java.util.Iterator;

import com.calnolio.base.collection.list.RList;

import ln.base_binding.object.ObjectProperty;
import ln.base_data.text.Name;

/**
 * A hierarchy of elements of a dimension.
 */
public interface Hierarchy {

	Dimension getDimension();

	ObjectProperty<Name> propName();

	RList<HierarchyElement> propRoots();

	/** All elements of the hierarchy; typed by the caller. */
	<E extends HierarchyElement> Iterator<E> getElements();
}
