/*
 * Caches Identifiable lookups by name, type and namespace, and passes first-time loads to the
 * callback given at construction. Each key's outcome is kept. A successful load goes into one map,
 * and a NameNotUniqueException or ObjectNotFoundException goes into the other. Later calls with an
 * equal key return the stored object or rethrow the same exception instance without calling the
 * callback again. Neither map is ever cleared, so entries last as long as the cache instance.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.sarah.server.modelaccess.ObjectNotFoundException;

import java.util.HashMap;
import java.util.Map;

public class ExcelIdentifiableCache {
    /**
     * Equality uses all three fields, so the same name under a different type or namespace is a
     * separate entry. A null name or namespace makes equals and hashCode throw.
     */
    private static class CacheKey {
        private final String name;

        private final Class type;

        private final String namespace;

        private CacheKey(String name, Class type, String namespace) {
            this.name = name;
            this.type = type;
            this.namespace = namespace;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            CacheKey cacheKey = (CacheKey)o;

            if (!name.equals(cacheKey.name)) {
                return false;
            }

            if (!namespace.equals(cacheKey.namespace)) {
                return false;
            }
            if (!type.equals(cacheKey.type)) {
                return false;
            }

            return true;
        }


        @Override
        public int hashCode() {
            // Combines the same three fields that equals compares, so keys that are equal always
            // hash alike.
            int result = name.hashCode();
            result = 31 * result + type.hashCode();
            result = 31 * result + namespace.hashCode();
            return result;
        }
    }

    private final Map<CacheKey, Identifiable> identifiableCache = new HashMap<>();

    private final Map<CacheKey, Exception> failureCache = new HashMap<>();

    private final ExcelIdentifiableCacheCallback callback;

    public interface ExcelIdentifiableCacheCallback {
        <T extends Identifiable> T loadIdentifiable(String identifierName, Class<T> identifiableType, String identifiableNamespace) throws NameNotUniqueException, ObjectNotFoundException;
    }

    public ExcelIdentifiableCache(ExcelIdentifiableCacheCallback callback) {
        this.callback = callback;
    }

    @SuppressWarnings("unchecked")
    public <T extends Identifiable> T getIdentifiable(String identifierName, Class<T> identifiableType, String identifiableNamespace) throws NameNotUniqueException, ObjectNotFoundException {
        CacheKey key = new CacheKey(identifierName, identifiableType, identifiableNamespace);
        // containsKey is used rather than a null check on get, so a null returned by the callback
        // is also cached and returned on later calls.
        if (identifiableCache.containsKey(key)) {
            return (T)identifiableCache.get(key);
        }
        else if (failureCache.containsKey(key)) {
            Exception exception = failureCache.get(key);
            if (exception instanceof NameNotUniqueException) {
                // The stored instance is rethrown, so every caller sees the exception object from
                // the first failed load.
                throw (NameNotUniqueException)exception;
            }
            else if (exception instanceof ObjectNotFoundException) {
                throw (ObjectNotFoundException)exception;
            }
            else {
                throw new RuntimeException(exception);
            }
        }
        else {
            try {
                // Only the two checked lookup exceptions are cached. Runtime exceptions from the
                // callback pass through without being stored, so the next call for the same key
                // tries the load again.
                Identifiable identifiable = callback.loadIdentifiable(identifierName, identifiableType, identifiableNamespace);
                identifiableCache.put(key, identifiable);
                return (T)identifiable;
            }
            catch (NameNotUniqueException nameNotUniqueException) {
                failureCache.put(key, nameNotUniqueException);
                throw nameNotUniqueException;
            }
            catch (ObjectNotFoundException objectNotFoundException) {
                failureCache.put(key, objectNotFoundException);
                throw objectNotFoundException;
            }
        }
    }
}
