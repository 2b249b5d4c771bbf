/*
 * Keeps four static registries that map a facts category name to extra executors for changing,
 * deleting, writing and reading facts. The static initialiser fills them once. It first adds the
 * built-in "Comment" read executor, then the executors of every
 * AdditionalFactsExecutorProviderService that ServiceProvider yields from a ServiceLoader. Each
 * package-private getter looks up one category and returns null when none is registered, so
 * callers must read null as "no extra executor for this category".
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.summa.servlet.model.structureio.read.ReadFactsHandler;
import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Supplier;

import ln.base_lang.ServiceProvider;
import ln.imdb.locking.LockOwner;

import org.jetbrains.annotations.Nullable;

public class FactsExecutorManager {

	public interface AdditionalChangeFactsExecutor {
		void changeFacts(Map<String, List<String>> input,
				boolean failOnUnchanged, InputStream cubeJsonInput,
				InputStream jexlJsonInput, ChangeFactsExecutor executor, String encoding,
				String baseURLProperties, LockOwner owner, String username) throws LNActionException;
	}

	public interface AdditionalDeleteFactsExecutor {

		/**
		 * Turns the given groups into a scope string, which is later passed to
		 * getFactsColumnHandlerList as fieldGroupScope.
		 */
		String calculateFieldGroupScope(Map<String, List<String>> groups);

		List<AbstractColumnHandler<? extends FactsHandler<?>>> getFactsColumnHandlerList(
				String category, List<String> allColumnIds, String fieldGroupScope)
				throws LNActionException;
	}

	public interface AdditionalWriteFactsExecutor {
		List<AbstractColumnHandler<? extends FactsHandler<?>>> getFactsColumnHandlerList(
				List<String> allColumnIds, String category) throws LNActionException;
	}

	public interface AdditionalReadFactsExecutor {
		ReadFactsHandler createReadFactsHandler(String category, Set<String> allColumnIds,
				ActionAccessRequest request) throws LNActionException;

		Map<String, DataType> createOutput(String category, Set<String> allColumnIds,
				ActionAccessRequest request) throws LNActionException;
	}

	/**
	 * The maps are private and are filled only by the static initialiser. Class initialisation
	 * completes before any thread can call the getters, so later lookups see every registration.
	 */
	private static final Map<String, AdditionalChangeFactsExecutor> changeExecutors = new HashMap<>();
	private static final Map<String, AdditionalDeleteFactsExecutor> deleteExecutors = new HashMap<>();
	private static final Map<String, AdditionalWriteFactsExecutor> writeExecutors = new HashMap<>();
	private static final Map<String, AdditionalReadFactsExecutor> readExecutors = new HashMap<>();

	static {
		// Built-ins are registered first. A service that also registers a read executor for
		// "Comment" therefore hits the duplicate check below and aborts class initialisation.
		registerBuiltInExecutors();

		loadServiceExecutors();
	}

	@Nullable
	static AdditionalChangeFactsExecutor getAdditionalChangeFactsExecutor(String category) {
		return changeExecutors.get(category);
	}

	@Nullable
	static AdditionalDeleteFactsExecutor findAdditionalExecutor(String category) {
		return deleteExecutors.get(category);
	}

	@Nullable
	static AdditionalWriteFactsExecutor getAdditionalWriteFactsExecutor(String category) {
		return writeExecutors.get(category);
	}

	@Nullable
	static AdditionalReadFactsExecutor getAdditionalExecutor(String category) {
		return readExecutors.get(category);
	}

	private static void registerBuiltInExecutors() {
		readExecutors.put("Comment", new CommentFactsExecutor());
	}

	private static void loadServiceExecutors() {
		// The ServiceLoader uses this class's own class loader. It is wrapped in a Supplier and
		// handed to ServiceProvider together with the service type, and ServiceProvider produces
		// the iterator walked below.
		Supplier<Iterable<AdditionalFactsExecutorProviderService>> factory = () -> ServiceLoader
				.load(AdditionalFactsExecutorProviderService.class,
						FactsExecutorManager.class.getClassLoader());
		Iterator<AdditionalFactsExecutorProviderService> it = ServiceProvider
				.getServiceIterator(AdditionalFactsExecutorProviderService.class, factory);
		while (it.hasNext()) {
			AdditionalFactsExecutorProviderService service = it.next();
			service.getChangeExecutor().forEach((key, value) -> {
				// put returns the previous value, so a non-null result means the key was already
				// taken by an earlier service or a built-in. The exception names the later service
				// and the key, and thrown from the static initialiser it makes the class unusable.
				if (changeExecutors.put(key, value) != null) {
					throw new IllegalStateException(
							String.format(
									"%s tries to register element handler for key '%s' but was already registered",
									service.getClass().getName(), key));
				}
			});
			service.getDeleteExecutor().forEach((key, value) -> {
				if (deleteExecutors.put(key, value) != null) {
					throw new IllegalStateException(
							String.format(
									"%s tries to register element handler for key '%s' but was already registered",
									service.getClass().getName(), key));
				}
			});
			service.getWriteExecutor().forEach((key, value) -> {
				if (writeExecutors.put(key, value) != null) {
					throw new IllegalStateException(
							String.format(
									"%s tries to register element handler for key '%s' but was already registered",
									service.getClass().getName(), key));
				}
			});
			service.getReadExecutors().forEach((key, value) -> {
				if (readExecutors.put(key, value) != null) {
					throw new IllegalStateException(
							String.format(
									"%s tries to register element handler for key '%s' but was already registered",
									service.getClass().getName(), key));
				}
			});
		}
	}

	/**
	 * Serves the "Comment" category by delegating to CommentFactsHandler. Both methods validate
	 * the request with checkParameter first, and both ignore the category and column ids passed
	 * in.
	 */
	private static class CommentFactsExecutor implements AdditionalReadFactsExecutor {

		@Override
		public ReadFactsHandler createReadFactsHandler(String category, Set<String> allColumnIds,
				ActionAccessRequest request) throws LNActionException {
			CommentFactsHandler.checkParameter(request);
			return new CommentFactsHandler(request);
		}

		@Override
		public Map<String, DataType> createOutput(String category, Set<String> allColumnIds,
				ActionAccessRequest request) throws LNActionException {
			CommentFactsHandler.checkParameter(request);
			// Returns the shared constant column map itself for every request.
			return CommentFactsHandler.OUTPUT_COLUMN_MAP;
		}

	}
}
