package ln.base_binding;

public class Property<T> {
}
