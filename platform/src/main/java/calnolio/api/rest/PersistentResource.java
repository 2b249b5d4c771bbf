package calnolio.api.rest;

/**
 * A resource stored in the database.
 */
public interface PersistentResource extends Resource {
}
