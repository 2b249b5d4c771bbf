package calnolio.api.dashboard.fidataaccess;

/**
 * How a program identifies dimension elements in its fields.
 */
public enum IdentifierFieldDataType {
	/** by object id */
	OID,
	/** by URI path */
	URI
}
