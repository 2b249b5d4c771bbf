package calnolio.api.dashboard.fidataaccess.engines;

public class ExecutionEngine {
}
