package ln.base_binding.nullsafe;

public class ObservableNullsafe<T> {
}
