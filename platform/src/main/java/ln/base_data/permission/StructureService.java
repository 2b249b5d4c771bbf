package ln.base_data.permission;

/**
 * Answers questions about the structure (trees) permissions are granted on.
 */
public interface StructureService {

	/**
	 * Whether the element possibleChildOid lies at or below possibleParentOid in the tree of the
	 * permission type with the given name.
	 */
	boolean isChild(long possibleParentOid, long possibleChildOid, String typeName);
}
