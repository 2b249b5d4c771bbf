/*
 * main loads the settings, calls start, registers a shutdown hook that calls stop and then blocks
 * on Jetty. start works in a fixed order: it prepares the data folder and server config, opens the
 * model and its first user, loads the class-path services (application component builders before
 * Providers and the actors), mounts every servlet and filter on one context, and only then starts
 * Jetty and the delayed execution job. An instance keeps the four things stop must undo. stop
 * stops the job and Jetty in a try and does the rest in finally, so the model is written back even
 * when stopping Jetty throws.
 */
package com.calnolio.sarah.server.start;

import com.calnolio.app_api_base.AccessProviderService;
import com.calnolio.healthcheck.plugins.HealthCheckPlugin;
import com.calnolio.http_server.HttpRequest;
import com.calnolio.http_server.authentication.Authenticator;
import com.calnolio.actor.ActorAddress;
import com.calnolio.lisa.actor.StageApplicationComponent;
import com.calnolio.lisa.actor.spi.ActorProviderService;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.server.config.port.PortsConfig;
import com.calnolio.sarah.server.config.server.ServerConfig;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.server.misc.SarahPathes;
import com.calnolio.sarah.server.service.servlet.HttpServletAppender;
import com.calnolio.sarah.server.service.servlet.HttpServletsProviderService;
import com.calnolio.sarah.server.session.DatabaseUserSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.server.webservice.WebService;
import com.calnolio.sarah.servlet.rest.RestApiProviderService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.ServiceLoader;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ln.application.Application;
import ln.application.spi.ApplicationComponentProviderService;
import ln.base_lang.ServiceProvider;
import ln.mail.MailAccountConfig;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;
import org.jetbrains.annotations.NotNull;

/**
 * Starts the server: opens the model from the data folder (creating it and its first user on
 * first start), finds the parts' services on the class path and serves them on 127.0.0.1 with an
 * embedded Jetty: /login and /servlet (the communication framework), /health, /fileshare (the
 * files the FileShareManager shares), the HTTP servlets under their names and the licensed REST
 * APIs under /rest/NAME/vVERSION. On shutdown the model is written back to the data folder.
 * Settings: see {@link ServerSettings}.
 */
public final class SummaServer {

	/**
	 * These four fields are what stop shuts down or writes back; actors holds only the addresses
	 * startActors started, so stop touches no other actor.
	 */
	private final Server server;
	private final ModelStore model;
	private final List<ActorAddress> actors;
	private final DelayedExecutionJob job;

	private SummaServer(@NotNull Server server, @NotNull ModelStore model, @NotNull List<ActorAddress> actors, @NotNull DelayedExecutionJob job) {
		this.server = server;
		this.model = model;
		this.actors = actors;
		this.job = job;
	}

	public static void main(String[] args) throws Exception {
		SummaServer running = start(ServerSettings.load());
		// Exceptions from stop are printed inside the hook thread, so the hook ends normally.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				running.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "server shutdown"));
		// join keeps the main thread alive until Jetty's threads end, which after start only the
		// shutdown hook brings about.
		running.server.join();
	}

	/** Starts the server with the settings and returns it running. */
	@NotNull
	public static SummaServer start(@NotNull ServerSettings settings) throws Exception {
		Files.createDirectories(settings.getDataDir());
		// The server directory property is set only when it was not given, so an explicit system
		// property wins over the data folder.
		if (System.getProperty(SarahPathes.SERVER_DIR_PROPERTY) == null) {
			System.setProperty(SarahPathes.SERVER_DIR_PROPERTY, settings.getDataDir().toString());
		}
		ServerConfig.install(new ServerConfig(settings.getModelName(), new PortsConfig(settings.getPort(), 0, false),
			new MailAccountConfig(false, "localhost", 25, null, null, false)));
		log("licence: " + (LicenseController.isLicenseAvailable() ? "installed" : "none, only what needs no licence is served"));

		ModelStore model = ModelStore.open(settings);
		// This is decided before anything is written: with an empty data folder hasBackup is
		// false, firstStart is true, and the new model is written at once so the next start
		// restores it.
		boolean firstStart = !model.hasBackup();
		log("model '" + model.getModelKey() + "' " + (firstStart ? "created" : "restored") + " (data folder " + settings.getDataDir() + ")");
		// Only IllegalStateException is caught: its message is logged and the server starts
		// without a first user; any other exception ends start.
		try {
			// A null result means there is nothing to log.
			String created = model.createFirstUserIfNone(settings.getFirstUserName(), settings.getFirstUserPassword());
			if (created != null) {
				log(created);
			}
		} catch (IllegalStateException e) {
			log(e.getMessage());
		}
		if (firstStart) {
			backup(model);
		}

		registerApplicationComponents();
		Providers.load();
		log(Providers.getServletCount() + " servlets, " + Providers.getGeneratorCount() + " data model generators");
		List<ActorAddress> actors = startActors();
		// The access providers are gathered into a list first, because that list is both
		// registered and counted.
		List<AccessProviderService> accessProviders = load(AccessProviderService.class);
		ServiceProvider.register(AccessProviderService.class, accessProviders);
		log(accessProviders.size() + " access provider services");
		// Web services are only logged here; one that is not allowed is still listed, with the
		// reason.
		for (WebService webService : load(WebService.class)) {
			log("web service " + webService.getRealm().getName() + (webService.isUseAllowed() ? "" : ": not allowed on this server"));
		}

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/");
		context.addServlet(new ServletHolder(new LoginServlet(model.getModelKey())), "/login");
		context.addServlet(new ServletHolder(new FrameworkServlet()), "/servlet");
		context.addServlet(new ServletHolder(new FileShareServlet()), "/fileshare/*");
		List<HealthCheckPlugin<?>> plugins = new ArrayList<>();
		// Plugins are loaded straight from ServiceLoader and each is kept, even when off, so
		// HealthServlet sees them all; the type must match an entry exactly, e.g. healthcheck "
		// SummaDatabase ,x" gives {SummaDatabase, x} and turns SummaDatabase on.
		for (HealthCheckPlugin<?> plugin : ServiceLoader.load(HealthCheckPlugin.class, SummaServer.class.getClassLoader())) {
			plugin.setIsEnabled(settings.getEnabledHealthChecks().contains(plugin.getType()));
			plugins.add(plugin);
			log("health check " + plugin.getType() + (plugin.isEnabled() ? ": on" : ": off"));
		}
		context.addServlet(new ServletHolder(new HealthServlet(model.getModelKey(), plugins)), "/health");
		addHttpServlets(context);
		addRestApis(context);

		// Binding to HOST alone keeps the port unreachable from other machines; the socket opens
		// only at server.start.
		Server server = new Server(new InetSocketAddress(ServerSettings.HOST, settings.getPort()));
		server.setHandler(context);
		server.start();
		log("listening on http://" + ServerSettings.HOST + ":" + settings.getPort() + "/");
		// The job starts only once Jetty is listening; if server.start throws, no job exists yet.
		DelayedExecutionJob job = DelayedExecutionJob.start(model.getModelKey(), settings.getDelayedExecutionInterval());
		log("delayed execution job runs every " + settings.getDelayedExecutionInterval() + " seconds");
		return new SummaServer(server, model, actors, job);
	}

	/**
	 * Stops serving, ends the model's sessions (their listeners leave the model) and stops the
	 * actors, and writes the model back to the data folder; the listeners its sessions' data models
	 * had on the model go with its notification handler.
	 */
	public void stop() throws Exception {
		try {
			job.stop();
			server.stop();
		} finally {
			// Each database user session of this model is removed through the SessionManager.
			for (DatabaseUserSession session : SessionManager.instance().getDatabaseUserSessions(model.getModelKey())) {
				SessionManager.instance().removeSession(session.getSessionID());
			}
			actors.forEach(StageApplicationComponent.getInstance()::stopActorSync);
			// backup catches its own failures, so NotificationHandler.remove still runs after a
			// failed write.
			backup(model);
			NotificationHandler.remove(model.getModelKey());
		}
	}

	/** Registers the servlets of the HttpServletsProviderServices, each behind its authenticator. */
	private static void addHttpServlets(@NotNull ServletContextHandler context) {
		HttpServletAppender appender = new HttpServletAppender() {
			@NotNull
			@Override
			public HttpServletAppender addServlet(@NotNull String path, @NotNull Authenticator authenticator,
					@NotNull javax.servlet.http.HttpServlet servlet) {
				String pattern = "/" + path + "/*";
				// The filter is bound to REQUEST dispatches only, and a request it rejects never
				// reaches the servlet mapped to the same pattern.
				context.addFilter(new FilterHolder(new AuthenticatorFilter(authenticator)), pattern, EnumSet.of(DispatcherType.REQUEST));
				context.addServlet(new ServletHolder(servlet), pattern);
				log("servlet /" + path);
				return this;
			}
		};
		for (HttpServletsProviderService service : load(HttpServletsProviderService.class)) {
			service.registerHttpServlets(appender);
		}
	}

	/** Serves each REST API that says it is licensed. */
	private static void addRestApis(@NotNull ServletContextHandler context) {
		for (RestApiProviderService api : load(RestApiProviderService.class)) {
			// The path is built before the licence check so that an unlicensed API is still
			// logged; e.g. name "orders", version 2 gives "/rest/orders/v2".
			String path = "/rest/" + api.getName() + "/v" + api.getVersion();
			if (api.isLicensed()) {
				// Jersey's ServletContainer serves the API's resource config under everything
				// below its path.
				context.addServlet(new ServletHolder(new ServletContainer(api.getResourceConfig())), path + "/*");
				log("REST API " + path);
			} else {
				log("REST API " + path + ": not licensed, not served");
			}
		}
	}

	/** Registers the builders of the application components the parts on the class path provide. */
	private static void registerApplicationComponents() {
		for (ApplicationComponentProviderService provider : load(ApplicationComponentProviderService.class)) {
			provider.getApplicationComponentBuilders().forEach(Application::registerApplicationComponentBuilder);
		}
	}

	@NotNull
	private static List<ActorAddress> startActors() {
		StageApplicationComponent stage = StageApplicationComponent.getInstance();
		List<ActorAddress> started = new ArrayList<>();
		for (ActorProviderService service : load(ActorProviderService.class)) {
			// The callback both starts each actor on the stage and records its address, so stop
			// later stops exactly these.
			service.registerInitialActors(actor -> {
				stage.startActor(actor.getAddress(), actor);
				started.add(actor.getAddress());
			});
		}
		return started;
	}

	/**
	 * A write failure is logged and printed, never rethrown, so neither start nor stop fails
	 * because of it.
	 */
	private static void backup(@NotNull ModelStore model) {
		try {
			model.backup();
			log("model written to the data folder");
		} catch (Exception e) {
			log("the model could not be written to the data folder: " + e);
			e.printStackTrace();
		}
	}

	@NotNull
	private static <T> List<T> load(@NotNull Class<T> service) {
		List<T> result = new ArrayList<>();
		// Iterating the ServiceLoader creates every provider at once; the list keeps them in the
		// order they are found.
		ServiceLoader.load(service, SummaServer.class.getClassLoader()).forEach(result::add);
		return result;
	}

	private static void log(String message) {
		System.out.println("[server] " + message);
	}

	/** Passes a request on to the servlet only if the servlet's authenticator lets it through. */
	private static final class AuthenticatorFilter implements Filter {

		private final Authenticator authenticator;

		AuthenticatorFilter(@NotNull Authenticator authenticator) {
			this.authenticator = authenticator;
		}

		@Override
		public void init(FilterConfig filterConfig) {
		}

		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			// An unauthenticated request gets 401 and the chain stops there, so the servlet never
			// runs for it.
			if (authenticator.isAuthenticated(new HttpRequest((HttpServletRequest) request))) {
				chain.doFilter(request, response);
			} else {
				((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
			}
		}

		@Override
		public void destroy() {
		}
	}
}
