package ln.imdb;

/**
 * The class that roots the schema of a module database, handed to its builder.
 */
public interface MainClass {
}
