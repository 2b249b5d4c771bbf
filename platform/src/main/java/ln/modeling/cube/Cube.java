package ln.modeling.cube;

import java.util.List;

import com.calnolio.binding.collection.list.R_ObservableList;

import ln.base_data.Data;

/**
 * A cube: the hierarchies its cells are addressed by, and the values of its cells.
 */
public interface Cube {

	long getObjectID();

	String getDescription();

	R_ObservableList<? extends Hierarchy> getHierarchies();

	/** The value of the cell the tuple addresses. */
	Data getValue(ElementTuple tuple);

	/** The values of the cells the tuples address, in their order. */
	List<Data> getValues(List<? extends ElementTuple> tuples);
}
