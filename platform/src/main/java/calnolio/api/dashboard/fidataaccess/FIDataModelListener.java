package calnolio.api.dashboard.fidataaccess;

/**
 * Hears that the model data of a category changed.
 */
public interface FIDataModelListener {

	void fiDataModelChanged();
}
