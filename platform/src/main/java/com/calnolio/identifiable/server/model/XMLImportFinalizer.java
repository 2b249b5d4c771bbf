package com.calnolio.identifiable.server.model;

import java.util.ArrayList;
import java.util.List;

import ln.imdb.txn.Transaction;

/**
 * Work that an XML import defers until all objects are read (e.g. setting references), collected
 * under a name for the current transaction. A new finalizer replaces one of the same name.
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
		Transaction.current().setContext(XMLImportFinalizer.class, name, this);
	}

	/** The finalizer of the name in the current transaction. */
	public static XMLImportFinalizer current(String name) {
		XMLImportFinalizer finalizer = (XMLImportFinalizer) Transaction.current().getContext(XMLImportFinalizer.class,
			name, null);
		if (finalizer == null) {
			throw new IllegalStateException("no XML import finalizer " + name);
		}
		return finalizer;
	}

	public static boolean existsFinalizer(String name) {
		return Transaction.current().getContext(XMLImportFinalizer.class, name, null) != null;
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
		Transaction transaction = Transaction.current();
		if (transaction.getContext(XMLImportFinalizer.class, name, null) == this) {
			transaction.removeContext(XMLImportFinalizer.class, name);
		}
	}
}
