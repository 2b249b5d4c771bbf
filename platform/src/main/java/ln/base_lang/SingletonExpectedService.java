/*
 * An empty marker interface with no methods; implementing it only adds the type.
 */
package ln.base_lang;

public interface SingletonExpectedService {
}
