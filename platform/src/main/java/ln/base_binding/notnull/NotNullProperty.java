package ln.base_binding.notnull;

public class NotNullProperty<T> {
}
