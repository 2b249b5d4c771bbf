package ln.imdb.veto;

/**
 * An object that can't be killed while a killing vetoer refers to it.
 */
public interface KillingVetoable {
}
