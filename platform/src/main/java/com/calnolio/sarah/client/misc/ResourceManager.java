package com.calnolio.sarah.client.misc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.FileTransmissionServlet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the resources built from the files of objects (programs, dashboards, style sheets ...):
 * the file is fetched from the server once and turned into the resource by a creator; a resource
 * is built again when the object's version changes.
 */
public final class ResourceManager {

	/** Turns the file of an object into a resource; creators with the same key share resources. */
	public interface ResourceCreator<R, K> {

		@NotNull
		K getKey();

		@NotNull
		R createResource(@NotNull File file) throws IOException, LicenseException;

		/** Releases what a resource holds when it is dropped. */
		void cleanupResource(@NotNull R resource);
	}

	/** A creator keyed by a name that reads the resource from the file. */
	public abstract static class AbstractFileBasedResourceCreator<R> implements ResourceCreator<R, String> {

		@NotNull
		@Override
		public final R createResource(@NotNull File file) throws IOException, LicenseException {
			return doCreateResource(file);
		}

		@NotNull
		public abstract R doCreateResource(@NotNull File file) throws IOException, LicenseException;
	}

	/** Receives the result of an asynchronous load, on the event dispatch thread. */
	public interface ResourceLoaderCallback<R> {

		void resourceLoaded(@NotNull IdentifiableView view, @NotNull R resource);

		void resourceLoadingFailed(@NotNull IdentifiableView view, @NotNull ExecutionException exception);

		/** The resource can't be used because the licence doesn't allow it; by default this counts as no further notice. */
		default void licensingFailed(@NotNull IdentifiableView view) {
		}
	}

	/** The file of the object itself, as a temporary file. */
	/** Reads a dashboard document (checking the licence). */
	public static final ResourceCreator<com.calnolio.common.dom.dashboard.elements.Dashboard, String> DASHBOARD_RESOURCE_CREATOR =
			new AbstractFileBasedResourceCreator<>() {

				@Override
				public String getKey() {
					return "DASHBOARD";
				}

				@Override
				public com.calnolio.common.dom.dashboard.elements.Dashboard doCreateResource(@NotNull File file) throws IOException, LicenseException {
					com.calnolio.common.dom.base.node.AbstractDOMRootNode root = com.calnolio.common.dom.base.node.DOMImportExportHandler
							.createHandlerForDOMExecution().load(file, new com.calnolio.common.dom.dashboard.xml.DashboardXMLStreamHandler());
					if (!(root instanceof com.calnolio.common.dom.dashboard.elements.Dashboard)) {
						throw new IOException("'" + file.getName() + "' holds no dashboard");
					}
					return (com.calnolio.common.dom.dashboard.elements.Dashboard) root;
				}

				@Override
				public void cleanupResource(@NotNull com.calnolio.common.dom.dashboard.elements.Dashboard resource) {
					// a dashboard holds nothing to release
				}
			};

	/** Reads a program from its program file (checking the licence). */
	public static final ResourceCreator<com.calnolio.common.ide.io.IDEProgram, String> IDE_PROGRAM_RESOURCE_CREATOR =
			new AbstractFileBasedResourceCreator<>() {
				@NotNull
				@Override
				public String getKey() {
					return "IDE_PROGRAM";
				}

				@NotNull
				@Override
				public com.calnolio.common.ide.io.IDEProgram doCreateResource(@NotNull File file) throws IOException, LicenseException {
					try (java.io.InputStream in = new java.io.BufferedInputStream(Files.newInputStream(file.toPath()))) {
						return com.calnolio.common.ide.io.IDESerializationUtil.readExecutable(in);
					} catch (com.calnolio.common.ide.io.IDEFileFormatException e) {
						throw new IOException("'" + file.getName() + "' holds no readable program", e);
					}
				}

				@Override
				public void cleanupResource(@NotNull com.calnolio.common.ide.io.IDEProgram resource) {
					// a program holds nothing to release
				}
			};

	/** Reads a program kept as a serialized program tree (checking the licence); kept apart from IDE_PROGRAM_RESOURCE_CREATOR. */
	public static final ResourceCreator<com.calnolio.common.ide.io.IDEProgram, String> IDE_SERIALIZED_TREE_PROGRAM_RESOURCE_CREATOR =
			new AbstractFileBasedResourceCreator<>() {
				@NotNull
				@Override
				public String getKey() {
					return "IDE_SERIALIZED_TREE_PROGRAM";
				}

				@NotNull
				@Override
				public com.calnolio.common.ide.io.IDEProgram doCreateResource(@NotNull File file) throws IOException, LicenseException {
					return IDE_PROGRAM_RESOURCE_CREATOR.createResource(file);
				}

				@Override
				public void cleanupResource(@NotNull com.calnolio.common.ide.io.IDEProgram resource) {
					// a program holds nothing to release
				}
			};

	/** Reads a style sheet document (checking the licence). */
	public static final ResourceCreator<com.calnolio.common.dom.stylesheet.elements.StyleSheet, String> STYLE_SHEET_RESOURCE_CREATOR =
			new AbstractFileBasedResourceCreator<>() {

				@Override
				public String getKey() {
					return "STYLE_SHEET";
				}

				@Override
				public com.calnolio.common.dom.stylesheet.elements.StyleSheet doCreateResource(@NotNull File file) throws IOException, LicenseException {
					com.calnolio.common.dom.base.node.AbstractDOMRootNode root = com.calnolio.common.dom.base.node.DOMImportExportHandler
							.createHandlerForDOMExecution().load(file, new com.calnolio.common.dom.stylesheet.xml.StyleSheetXMLStreamHandler());
					if (!(root instanceof com.calnolio.common.dom.stylesheet.elements.StyleSheet)) {
						throw new IOException("'" + file.getName() + "' holds no style sheet");
					}
					return (com.calnolio.common.dom.stylesheet.elements.StyleSheet) root;
				}

				@Override
				public void cleanupResource(@NotNull com.calnolio.common.dom.stylesheet.elements.StyleSheet resource) {
					// a style sheet holds nothing to release
				}
			};

	public static final ResourceCreator<File, String> FILE_RESOURCE_CREATOR = new AbstractFileBasedResourceCreator<>() {

		@NotNull
		@Override
		public String getKey() {
			return "FILE";
		}

		@NotNull
		@Override
		public File doCreateResource(@NotNull File file) throws IOException {
			File copy = File.createTempFile("resource", "." + extensionOf(file));
			copy.deleteOnExit();
			Files.copy(file.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			return copy;
		}

		@Override
		public void cleanupResource(@NotNull File resource) {
			resource.delete();
		}
	};

	private static final ResourceManager INSTANCE = new ResourceManager();

	private final Map<CacheKey, Entry> cache = new ConcurrentHashMap<>();

	private ResourceManager() {
	}

	@NotNull
	public static ResourceManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The resource of the object built now from the file the server holds, so that it shows what was
	 * saved or imported since it was kept; it is kept in place of the one before.
	 */
	@NotNull
	public <R> R readResource(@Nullable UIContext context, @NotNull IdentifiableView view, @NotNull ResourceCreator<R, ?> creator)
			throws ServerAccessException, IOException, LicenseException {
		try {
			return load(view, null, creator, false);
		} catch (ServerAccessException e) {
			// a file that couldn't be read, or whose content the licence doesn't allow, is told as such
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			if (e.getCause() instanceof LicenseException) {
				throw (LicenseException) e.getCause();
			}
			throw e;
		}
	}

	/**
	 * Hands the resource of the object to the callback: at once if it is kept for that version,
	 * else after it was built on a background thread.
	 */
	public <R> void getOrLoadResourceAsynchronous(@Nullable UIContext context, @NotNull IdentifiableView view, @Nullable Object version,
			@NotNull ResourceCreator<R, ?> creator, @NotNull ResourceLoaderCallback<R> callback) {
		CompletableFuture.runAsync(() -> {
			try {
				R resource = load(view, version, creator, true);
				SwingUtilities.invokeLater(() -> callback.resourceLoaded(view, resource));
			} catch (RuntimeException e) {
				SwingUtilities.invokeLater(() -> callback.resourceLoadingFailed(view, new ExecutionException(e)));
			}
		});
	}

	/** As above, with any kept version of the resource good enough. */
	public <R> void getOrLoadResourceAsynchronous(@Nullable UIContext context, @NotNull IdentifiableView view,
			@NotNull ResourceCreator<R, ?> creator, @NotNull ResourceLoaderCallback<R> callback) {
		getOrLoadResourceAsynchronous(context, view, null, creator, callback);
	}

	/** Drops the resources kept for the object. */
	@SuppressWarnings("unchecked")
	public void invalidate(long objectID) {
		cache.entrySet().removeIf(e -> {
			if (e.getKey().objectID == objectID) {
				((ResourceCreator<Object, ?>) e.getValue().creator).cleanupResource(e.getValue().resource);
				return true;
			}
			return false;
		});
	}

	@SuppressWarnings("unchecked")
	private synchronized <R> R load(IdentifiableView view, @Nullable Object version, ResourceCreator<R, ?> creator, boolean keptAllowed)
			throws ServerAccessException {
		CacheKey key = new CacheKey(creator.getKey(), view.getObjectID());
		Entry entry = cache.get(key);
		if (keptAllowed && entry != null && (version == null || Objects.equals(entry.version, version))) {
			return (R) entry.resource;
		}
		File file = null;
		try {
			byte[] content = ServletAccess.get(FileTransmissionServlet.class).readObjectFile(view.getObjectID());
			file = File.createTempFile("download", "." + extensionOf(new File(view.getName())));
			Files.write(file.toPath(), content);
			R resource = creator.createResource(file);
			Entry old = cache.put(key, new Entry(resource, version, creator));
			if (old != null) {
				((ResourceCreator<Object, ?>) old.creator).cleanupResource(old.resource);
			}
			return resource;
		} catch (IOException | LicenseException e) {
			throw new ServerAccessException(e);
		} finally {
			if (file != null) {
				file.delete();
			}
		}
	}

	private static String extensionOf(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "tmp" : name.substring(dot + 1);
	}

	private static final class CacheKey {

		private final Object creatorKey;
		private final long objectID;

		CacheKey(Object creatorKey, long objectID) {
			this.creatorKey = creatorKey;
			this.objectID = objectID;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof CacheKey && ((CacheKey) o).creatorKey.equals(creatorKey) && ((CacheKey) o).objectID == objectID;
		}

		@Override
		public int hashCode() {
			return 31 * creatorKey.hashCode() + Long.hashCode(objectID);
		}
	}

	private static final class Entry {

		private final Object resource;
		@Nullable
		private final Object version;
		private final ResourceCreator<?, ?> creator;

		Entry(Object resource, @Nullable Object version, ResourceCreator<?, ?> creator) {
			this.resource = resource;
			this.version = version;
			this.creator = creator;
		}
	}
}
