package calnolio.api.rest.permission;

import ln.base_data.uri.URIPath;

/**
 * Answers the permission questions of the financial REST interface for the current user.
 */
public interface FOSPermissionManager {

	/**
	 * Whether the current user may access the account or position at the path.
	 *
	 * @throws IllegalArgumentException if the path is null
	 */
	boolean hasAccountOrPositionAccessPermission(URIPath accountOrPositionURIPath) throws IllegalArgumentException;

	/** Whether the current user holds the basic permissions needed to read master data. */
	boolean hasBasicMasterDataPermissions();
}
