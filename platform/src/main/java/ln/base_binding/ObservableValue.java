package ln.base_binding;

public class ObservableValue<T> {
}
