package ln.modeling.cube;

/**
 * A hierarchy of elements of a dimension.
 */
public interface Hierarchy {

	Dimension getDimension();
}
