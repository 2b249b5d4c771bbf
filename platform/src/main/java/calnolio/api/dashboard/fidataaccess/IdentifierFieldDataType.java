package calnolio.api.dashboard.fidataaccess;

public enum IdentifierFieldDataType {
}
