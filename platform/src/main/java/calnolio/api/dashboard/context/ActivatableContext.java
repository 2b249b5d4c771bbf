package calnolio.api.dashboard.context;

public class ActivatableContext {
}
