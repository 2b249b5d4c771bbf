package ln.base_lang;

/**
 * Marks a service interface of which any number of implementations may be registered (and are
 * all used), unlike a service that expects exactly one.
 */
public interface MultipleInstancesAllowedService {
}
