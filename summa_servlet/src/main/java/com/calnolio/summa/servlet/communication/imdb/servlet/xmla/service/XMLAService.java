/*
 * Resolves the user's name to an object ID in one read access on the model's database, fetches
 * that user's OLAP cache for the model, and then runs the abstract per-cache executeRequest in a
 * second read access on the same executor. Database access failures and timeouts become fatal XMLA
 * exceptions, but an XMLA exception raised inside the access is unwrapped and rethrown unchanged.
 * Static helpers pick the catalog and cube that a request names out of the cache, removing MDX
 * brackets from the names first.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service;

import com.calnolio.lisa.olap.xmla.XMLARequest;
import com.calnolio.lisa.olap.xmla.XMLAResponse;
import com.calnolio.lisa.web.shared.HTTPExecutionContext;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAFatalException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.summa.database.model.biintegration.caching.OLAPCacheController;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;
import com.calnolio.summa.database.model.biintegration.caching.structure.OLAPInterface;
import com.calnolio.summa.database.model.biintegration.caching.structure.XMLALNCache;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.XMLACube;
import com.calnolio.user.database.model.User;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import ln.base_data.text.Name;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;
import ln.modeling.cube.Catalog;
import ln.modeling.cube.Cube;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Answers XMLA requests of a user of a model from the user's OLAP cache of the model.
 */
public abstract class XMLAService {

	/**
	 * Answers the request from the OLAP cache.
	 */
	public abstract XMLAResponse executeRequest(XMLARequest request, LNOLAPCache cache, HTTPExecutionContext context)
			throws LNXMLAException;

	/**
	 * Answers the request of the user of the model, in a read access to the model: the cache's
	 * catalogs and cubes read it. What the answer throws as an XMLA exception reaches the caller as
	 * such.
	 */
	public XMLAResponse executeRequest(@NotNull ModelKey modelKey, @NotNull Name user, @NotNull XMLARequest request,
			@NotNull HTTPExecutionContext context) throws LNXMLAException, DatabaseException {
		// The user ID has to be known before the cache lookup, because the cache controller is
		// asked for a cache by model key and user ID.
		long userId = findUserId(modelKey, user);
		LNOLAPCache cache = (LNOLAPCache) OLAPCacheController.getInstance().getOLAPCache(modelKey, userId);
		// An anonymous user ID from the context, when present, names the read access instead of
		// the user; the cache stays the one of the named user.
		String accessUser = context.getAnonymousUserId() != null ? context.getAnonymousUserId() : user.stringValue();
		SarahReadAccess access = SarahReadAccess.createSarahReadAccess(accessUser, getClass().getSimpleName() + ".executeRequest",
				(Callable<Object>) () -> executeRequest(request, cache, context));
		try {
			// The executor runs the lambda, which calls the abstract overload with the cache; its
			// result is cast back to XMLAResponse.
			return (XMLAResponse) IMDBManager.instance().getBaseIMDB(modelKey).getDatabaseAccessExecutor().execute(access);
		} catch (DatabaseAccessException e) {
			// Walks the whole cause chain of the target exception, so an XMLA exception thrown
			// inside the lambda reaches the caller with its own code even when wrapped several
			// times; anything else becomes a fatal error.
			for (Throwable cause = e.getTargetException(); cause != null; cause = cause.getCause()) {
				if (cause instanceof LNXMLAException) {
					throw (LNXMLAException) cause;
				}
			}
			throw new LNXMLAFatalException(e, (byte) 3);
		} catch (TimeoutException e) {
			throw new LNXMLAFatalException(e, (byte) 3);
		}
	}

	/**
	 * Names are compared ignoring case, and the first user in iteration order that matches wins,
	 * so "ADMIN" finds a user named "admin".
	 */
	private static long findUserId(ModelKey modelKey, Name user) throws LNXMLAException, DatabaseException {
		SarahReadAccess access = SarahReadAccess.createSarahReadAccess("XMLA", "XMLAService.findUser", (Callable<Object>) () -> {
			for (Iterator<User> it = ModelRoot.current().getUserModel().getUserIterator(); it.hasNext(); ) {
				User candidate = it.next();
				if (candidate.getNameAsString().equalsIgnoreCase(user.stringValue())) {
					return candidate.getObjectID();
				}
			}
			return null;
		});
		Object id;
		try {
			id = IMDBManager.instance().getBaseIMDB(modelKey).getDatabaseAccessExecutor().execute(access);
		} catch (DatabaseAccessException | TimeoutException e) {
			throw new LNXMLAFatalException(e, (byte) 3);
		}
		// A null result means no user name matched.
		if (id == null) {
			throw new LNXMLAInfoException("user '" + user.stringValue() + "' not found!", (byte) 4, "0xE0000002");
		}
		return (Long) id;
	}

	/**
	 * The XMLA settings (locale) of the cache.
	 */
	@NotNull
	protected static XMLALNCache getSettings(@NotNull LNOLAPCache cache) {
		return (XMLALNCache) cache.getInterfaceCache(OLAPInterface.XMLA);
	}

	/**
	 * Returns the same XMLA interface cache as getSettings.
	 */
	@NotNull
	protected static XMLALNCache getLocaleSettings(@NotNull LNOLAPCache cache) {
		return getSettings(cache);
	}

	/**
	 * The catalog named by the request: the CATALOG_NAME restriction, else the Catalog property;
	 * null if neither is given.
	 */
	@Nullable
	public static String getCatalogName(@NotNull XMLARequest request, @Nullable Map<String, String> restrictions) {
		// The restriction takes precedence over the property, and an empty restriction falls
		// through: CATALOG_NAME "" with property Catalog "Sales" gives "Sales".
		if (restrictions != null) {
			String name = restrictions.get("CATALOG_NAME");
			if (name != null && !name.isEmpty()) {
				return name;
			}
		}
		Object property = request.getProperties().get("Catalog");
		return property == null || property.toString().isEmpty() ? null : property.toString();
	}

	/**
	 * The catalog of the name; without a name the first catalog of the cache.
	 */
	@NotNull
	public static Catalog getCatalog(@Nullable String catalogName, @NotNull LNOLAPCache cache) throws LNXMLAException {
		Catalog catalog = null;
		// Without a name, the first catalog the cache's collection yields is used; a cache with no
		// catalogs leaves null, which throws below.
		if (catalogName == null || catalogName.isEmpty()) {
			Iterator<Catalog> catalogs = cache.getCatalogs().iterator();
			catalog = catalogs.hasNext() ? catalogs.next() : null;
		} else {
			catalog = cache.getCatalog(unquote(catalogName));
		}
		if (catalog == null) {
			throw new LNXMLAInfoException("catalog " + catalogName + " not found!", (byte) 4, "0xE000000D");
		}
		return catalog;
	}

	/**
	 * The cube of the name (with or without brackets) in the catalog.
	 */
	@NotNull
	public static XMLACube getCube(@Nullable String cubeName, @Nullable String catalogName, @NotNull LNOLAPCache cache) throws LNXMLAException {
		Catalog catalog = getCatalog(catalogName, cache);
		String name = cubeName == null ? null : unquote(cubeName);
		// Cube names are compared ignoring case; a null cube name leaves name null,
		// equalsIgnoreCase(null) is false for every cube, and the method ends in the not-found
		// exception.
		for (Cube cube : (List<Cube>) (List) catalog.getCubes()) {
			if (cube.propID().get().stringValue().equalsIgnoreCase(name)) {
				return new XMLACube(cube);
			}
		}
		throw new LNXMLAInfoException("cube " + cubeName + " not found!", (byte) 4, "0xE000000A");
	}

	/**
	 * Trims, strips one pair of enclosing brackets and turns each escaped "]]" into "]": "
	 * [Sales]]Q1] " becomes "Sales]Q1". A name without both brackets, or the single character "[",
	 * is returned only trimmed.
	 */
	private static String unquote(String name) {
		String trimmed = name.trim();
		return trimmed.length() >= 2 && trimmed.startsWith("[") && trimmed.endsWith("]")
				? trimmed.substring(1, trimmed.length() - 1).replace("]]", "]") : trimmed;
	}
}
