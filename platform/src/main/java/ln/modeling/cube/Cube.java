package ln.modeling.cube;

import java.util.Date;
import java.util.List;

import com.calnolio.base.collection.list.RList;
import com.calnolio.binding.collection.list.R_ObservableList;

import ln.base_binding.object.ObjectProperty;
import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

/**
 * A cube: the hierarchies its cells are addressed by, and the values of its cells.
 */
public interface Cube {

	long getObjectID();

	String getDescription();

	ObjectProperty<Name> propName();

	ObjectProperty<Text> propID();

	Date getLastChangeTime();

	Set addSet(Name name, Text formula);

	boolean removeSet(Name setName);

	RList<? extends Set> getSets();

	Measure addMeasure(Name name, Text formula);

	boolean removeMeasure(Name measureName);

	/** The measures; typed by the caller. */
	<M extends Measure> RList<M> getMeasures();

	/** Drops the sets and measures the session added. */
	void clearSession();

	R_ObservableList<? extends Hierarchy> getHierarchies();

	/** The value of the cell the tuple addresses. */
	Data getValue(ElementTuple tuple);

	/** The values of the cells the tuples address, in their order. */
	List<Data> getValues(List<? extends ElementTuple> tuples);
}
