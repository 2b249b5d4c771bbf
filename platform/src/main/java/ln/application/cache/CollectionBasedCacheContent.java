package ln.application.cache;

public interface CollectionBasedCacheContent<T> {
}
