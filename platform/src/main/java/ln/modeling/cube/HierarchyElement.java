package ln.modeling.cube;

import com.calnolio.binding.collection.list.R_ObservableList;

/**
 * An element of a hierarchy of a cube dimension, with its child elements.
 */
public interface HierarchyElement {

	Hierarchy getHierarchy();

	R_ObservableList<? extends HierarchyElement> propChildren();
}
