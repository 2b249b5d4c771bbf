/*
 * An empty class that declares no fields or methods.
 */
package calnolio.api.dashboard.fidataaccess;

public class ExternalParameterHandler {
}
