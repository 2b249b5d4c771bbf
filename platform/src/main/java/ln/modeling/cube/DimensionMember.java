package ln.modeling.cube;

/**
 * A member of a dimension found by its identifier.
 */
public interface DimensionMember {
}
