package ln.modeling.cube;

import com.calnolio.base.collection.list.RList;

import ln.base_data.text.Name;
import ln.base_data.text.Text;

/**
 * A cube of a session to which the session can add its own sets and computed measures.
 */
public interface VersatileCube {

	Set addSet(Name name, Text formula);

	boolean removeSet(Name setName);

	RList<? extends Set> getSets();

	Measure addMeasure(Name name, Text formula);

	boolean removeMeasure(Name measureName);

	RList<? extends Measure> getMeasures();

	/** Drops what the session added. */
	void clearSession();
}
