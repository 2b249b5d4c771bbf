/*
 * Repeating health-check plugin that, after a one-minute initial delay and then every five hours,
 * collects database statistics for each base in-memory database module and returns them as a JSON
 * array. For each module it runs a read access as "Administrator" that fills a JSON object from
 * DatabaseAnalyser stats, and it wraps non-empty results together with the module name. It returns
 * an empty Optional when nothing was gathered or an exception escapes. The enabled flag stays
 * false until setIsEnabled changes it.
 */
package com.calnolio.summa.servlet.healthcheck;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calnolio.healthcheck.model.HealthCheckKeys;
import com.calnolio.healthcheck.plugins.RepeatingHealthCheckPlugin;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.sarah.server.healthcheck.plugins.ServerHealthCheckPlugin;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.DatabaseAnalyser;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collector;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Identifier;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseErrorType;
import ln.imdb.DatabaseException;
import ln.imdb.ModuleIMDB;
import ln.imdb.TimeoutException;

public class SummaHealthCheckPlugin extends RepeatingHealthCheckPlugin<JsonNode> implements ServerHealthCheckPlugin {

	/**
	 * 1 * 60 * 1000 = 60000 milliseconds, i.e. one minute, returned by getInitialDelay.
	 */
	private static final long initialDelayMillis = 1 * 60 * 1000l;
	private final JsonNodeFactory nodeFactory = JsonNodeFactory.instance;
	private boolean enabled = false;
	private final String type = "SummaDatabase";
	private final UIText displayName = UIText.DE("Datenmodell");
	private final UIText description = UIText.DE("Übertragen von Statistiken zu den genutzten Datenmodellen. "
			+ "Dazu gehören Statistiken, die uns helfen die Komplexität des Datenmodells zu verstehen, wie z. B. die Anzahl der Elemente je Dimension.");
	private final int version = 2;


	public SummaHealthCheckPlugin() {
		// A repeat interval of 5 in the unit HOURS means statistics are generated every five
		// hours.
		super(5L, HealthCheckKeys.HealthCheckDPSection.Plugins.IntervalType.HOURS);
	}

	
	@Override
	public boolean isEnabled() {
		return this.enabled;
	}

	
	@Override
	public void setIsEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	
	@Override
	public String getType() {
		return this.type;
	}

	
	@Override
	public UIText getDisplayName() {
		return this.displayName;
	}

	
	@Override
	public UIText getDescription() {
		return this.description;
	}

	
	@Override
	public int getVersion() {
		return this.version;
	}


	@Override
	public long getInitialDelay() {
		return SummaHealthCheckPlugin.initialDelayMillis;
	}


	@Override
	public Optional<JsonNode> generateHealthCheckData() {

		// Base IMDB modules
		Set<ModuleIMDB> modules;

		// Failures of a single module's access are handled inside the loop. Anything else, such as
		// an exception from getAllBaseIMDBs, reaches the outer catch, which logs it and returns
		// empty.
		try {
			modules = IMDBManager.instance().getAllBaseIMDBs(true);

			// Array of all generated statistics
			final ArrayNode allData = nodeFactory.arrayNode(modules.size());

			for (ModuleIMDB moduleImdb : modules) {

				final String imdbName = Identifier.TYPE.convert(moduleImdb.getName()).toString();

				// JSON object containing all statistics for the current IMDB
				final ObjectNode imdbData = nodeFactory.objectNode();

				// create database access to gather the statistics for the current IMDB
				SarahReadAccess databaseAccess = SarahReadAccess.createSarahReadAccess(
						"Administrator", "getDatabaseStatistics", (DatabaseAccess.Executable) () -> {
							// Each statistics entry becomes a POJO field of a fresh object node,
							// and setAll copies those fields into imdbData. The combiner only
							// keeps the left node, and it is not used because stream() is
							// sequential.
							imdbData.setAll(new DatabaseAnalyser()
									.getDatabaseStats()
									.entrySet()
									.stream()
									.collect(Collector.of(
											() -> nodeFactory.objectNode(),
											(json, entry) -> json.putPOJO(entry.getKey(), entry.getValue()),
											(left, right) -> left)));
						});

				// execute the database access
				try {
					// Errors are caught per module, so one failing database does not stop the loop
					// over the remaining modules.
					moduleImdb.getDatabaseAccessExecutor().execute(databaseAccess, false);
				} catch (DatabaseException dbe) {
					final Object errorObject = dbe.getErrorObject();
					// A blocked server or an unloaded database is logged as a warning with its
					// message data. Any other error object is logged as fatal with the whole
					// exception.
					if (LNAuthenticateException.ErrorType.SERVER_BLOCKED.equals(errorObject)
							|| DatabaseErrorType.DATABSE_NOT_LOADED.equals(errorObject)) {
						Logger.warning(dbe.getMessageData());
					} else {
						Logger.fatal(dbe);
					}
				} catch (DatabaseAccessException | TimeoutException e) {
					Logger.fatal(e);
				}

				// Modules whose access failed or produced no statistics add nothing, so
				// allData.size() counts only modules that have data.
				if (imdbData.size() > 0) {

					// only add statistics if some where gathered
					ObjectNode imdbJson = nodeFactory.objectNode();
					
					imdbJson.put("imdbModuleName", imdbName);
					imdbJson.putPOJO("data", imdbData);
					allData.add(imdbJson);
				}
			}
			
			Logger.debug(this.getClass().getName(), Text.valueOf("Number of databases analyzed: " + allData.size()), null);	

			// With two modules, one failing and one with no stats, allData is empty and the method
			// returns Optional.empty() rather than an empty array.
			if (allData.size() == 0) {
				return Optional.empty();
			}

			return Optional.of(allData);
		} catch (Exception e) {
			Logger.fatal(Text.safeValueOf(
					String.format("Exception raised during \"%s\": %s",
							this.displayName,
							e.getMessage())));

			return Optional.empty();
		}
	}

}
