package ln.modeling.cube;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.text.Text;

/**
 * A catalog of cubes (an OLAP database).
 */
public interface Catalog {

	/** Work done within an access to the catalog. */
	@FunctionalInterface
	interface Executable {

		void execute() throws Exception;
	}

	long getObjectID();

	String getNameAsString();

	String getDescription();

	/** When the catalog's data last changed, as text. */
	String getLastTimeStamp();

	/** Drops what the session added to the cubes. */
	default void clearSession() {
		for (Cube cube : getCubes()) {
			cube.clearSession();
		}
	}

	/** The cube with the name, null where there is none. */
	Cube getCube(Text cubeName);

	List<Cube> getCubes();

	Data getValue(Cube cube, ElementTuple elements);

	List<Data> getValues(Cube cube, List<? extends ElementTuple> elements);

	/** Runs the work in an access to the cube; abortExisting cancels a running one first. */
	void executeAccess(String transactionCube, Executable executable, boolean abortExisting);

	/** Runs the work in an access to the cube, after an access already running. */
	default void executeAccess(String transactionCube, Executable executable) {
		executeAccess(transactionCube, executable, false);
	}
}
