package com.calnolio.identifiable.server.model;

import java.util.ArrayList;
import java.util.List;

import com.calnolio.sarah.database.model.xml.XMLRestoreContext;

import ln.imdb.txn.Transaction;

/**
 * Work that an XML import defers until all objects are read (e.g. setting references), collected
 * under a name for the running restore (whose steps run in transactions of their own), else for the
 * current transaction. A new finalizer replaces one of the same name.
 */
public class XMLImportFinalizer {

	/** One piece of deferred work. */
	public interface Finalizer {

		void execute();
	}

	private static final String GLOBAL_NAME = XMLImportFinalizer.class.getName() + ".global";

	private final String name;
	private final List<Finalizer> finalizers = new ArrayList<>();

	public XMLImportFinalizer(String name) {
		this.name = name;
		if (XMLRestoreContext.exists()) {
			XMLRestoreContext.putImportObject(key(name), this);
		} else {
			Transaction.current().setContext(XMLImportFinalizer.class, name, this);
		}
	}

	private static Object key(String name) {
		return List.of(XMLImportFinalizer.class, name);
	}

	private static XMLImportFinalizer find(String name) {
		return (XMLImportFinalizer) (XMLRestoreContext.exists() ? XMLRestoreContext.getImportObjectFor(key(name))
			: Transaction.current().getContext(XMLImportFinalizer.class, name, null));
	}

	/** The finalizer of the name in the current transaction. */
	public static XMLImportFinalizer current(String name) {
		XMLImportFinalizer finalizer = find(name);
		if (finalizer == null) {
			throw new IllegalStateException("no XML import finalizer " + name);
		}
		return finalizer;
	}

	public static boolean existsFinalizer(String name) {
		return find(name) != null;
	}

	/** The finalizer run at the end of the whole import; created on first use. */
	public static XMLImportFinalizer getGlobalXMLImportFinalizer() {
		return existsFinalizer(GLOBAL_NAME) ? current(GLOBAL_NAME) : new XMLImportFinalizer(GLOBAL_NAME);
	}

	public void addFinalizer(Finalizer finalizer) {
		finalizers.add(finalizer);
	}

	public List<Finalizer> getFinalizers() {
		return new ArrayList<>(finalizers);
	}

	public <T> List<T> getFinalizers(Class<T> type) {
		List<T> result = new ArrayList<>();
		for (Finalizer finalizer : finalizers) {
			if (type.isInstance(finalizer)) {
				result.add(type.cast(finalizer));
			}
		}
		return result;
	}

	/** Runs the finalizers in order, also those added meanwhile, and then drops this finalizer. */
	public void executeAllFinalizer() {
		for (int i = 0; i < finalizers.size(); i++) {
			finalizers.get(i).execute();
		}
		finalizers.clear();
		if (find(name) == this) {
			if (XMLRestoreContext.exists()) {
				XMLRestoreContext.putImportObject(key(name), null);
			} else {
				Transaction.current().removeContext(XMLImportFinalizer.class, name);
			}
		}
	}
}
