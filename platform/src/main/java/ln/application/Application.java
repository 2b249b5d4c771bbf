package ln.application;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ln.application.cache.ApplicationCache;

/**
 * Process-wide services of the running application.
 */
public final class Application
{
	private static final ApplicationCache APPLICATION_CACHE = new ApplicationCache();

	/** The system property that marks a run started by {@link #restart()}. */
	private static final String RESTARTED_PROPERTY = "ln.application.restarted";

	/** The application components by their id. */
	private static final Map<String, Object> APPLICATION_COMPONENTS = new ConcurrentHashMap<>();


	/** Until set, temporary files go to the system's temporary directory. */
	private static volatile ApplicationPaths applicationPaths = () -> {
		File dir = new File(System.getProperty("java.io.tmpdir"));
		dir.mkdirs();
		return dir;
	};


	private Application()
	{
	}


	/** The states the application is in beyond running, e.g. that it is restarting. */
	private static final java.util.Set<Enum<?>> EXTENDED_STATES = java.util.concurrent.ConcurrentHashMap.newKeySet();


	public static void extendApplicationStateWith(Enum<?> state)
	{
		EXTENDED_STATES.add(state);
	}


	public static boolean isInExtendedState(Enum<?> state)
	{
		return EXTENDED_STATES.contains(state);
	}


	/**
	 * Starts the program again as it was started: the same Java, options, class path (or jar), main class and
	 * arguments, marked as a restart ({@link #isRestarted()}); then ends this run.
	 *
	 * @throws IllegalStateException when the new process can't be started
	 */
	public static void restart()
	{
		java.util.List<String> commandLine = new java.util.ArrayList<>();
		commandLine.add(ProcessHandle.current().info().command()
			.orElse(new File(new File(System.getProperty("java.home"), "bin"), "java").getPath()));
		for (String option : java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments())
		{
			if (!option.startsWith("-D" + RESTARTED_PROPERTY + "="))
			{
				commandLine.add(option);
			}
		}
		commandLine.add("-D" + RESTARTED_PROPERTY + "=true");
		// the main class (or jar) and its arguments, as the launcher keeps them
		java.util.List<String> command = java.util.Arrays.asList(System.getProperty("sun.java.command", "").split(" "));
		if (command.get(0).endsWith(".jar"))
		{
			commandLine.add("-jar");
		}
		else
		{
			commandLine.add("-cp");
			commandLine.add(System.getProperty("java.class.path"));
		}
		commandLine.addAll(command);
		try
		{
			new ProcessBuilder(commandLine).inheritIO().start();
		}
		catch (java.io.IOException e)
		{
			throw new IllegalStateException("the program can't be started again", e);
		}
		systemExitOK();
	}


	/** Whether this run was started by {@link #restart()}. */
	public static boolean isRestarted()
	{
		return Boolean.getBoolean(RESTARTED_PROPERTY);
	}


	/** Ends the application with the exit code of success. */
	public static void systemExitOK()
	{
		System.exit(0);
	}


	public static ApplicationPaths getApplicationPaths()
	{
		return applicationPaths;
	}


	public static void setApplicationPaths(ApplicationPaths paths)
	{
		applicationPaths = paths;
	}


	public static ApplicationCache getApplicationCache()
	{
		return APPLICATION_CACHE;
	}

	/**
	 * Registers the application component under its id (replacing one registered before).
	 */
	public static void registerApplicationComponent(String id, Object component)
	{
		APPLICATION_COMPONENTS.put(id, component);
	}

	/**
	 * The application component registered under the id.
	 *
	 * @throws IllegalStateException if none is registered
	 */
	private static final Map<String, ln.application.spi.ApplicationComponentBuilder> BUILDERS = new ConcurrentHashMap<>();


	/**
	 * Registers the builder of a component; an eager component is created and started at once,
	 * any other on its first look-up.
	 */
	public static void registerApplicationComponentBuilder(ln.application.spi.ApplicationComponentBuilder builder)
	{
		String id = builder.getApplicationComponentID().getID();
		BUILDERS.put(id, builder);
		if (builder.isStartEager())
		{
			getApplicationComponent(builder.getApplicationComponentID());
		}
	}


	/**
	 * The component with the ID; one registered by a builder is created and started on first use.
	 */
	public static ApplicationComponent getApplicationComponent(ApplicationComponentID id)
	{
		String key = id.getID();
		Object component = APPLICATION_COMPONENTS.get(key);
		if (component == null)
		{
			synchronized (BUILDERS)
			{
				component = APPLICATION_COMPONENTS.get(key);
				if (component == null)
				{
					ln.application.spi.ApplicationComponentBuilder builder = BUILDERS.get(key);
					if (builder == null)
					{
						throw new IllegalStateException("no application component " + key);
					}
					ApplicationComponent created = builder.createApplicationComponentInstance();
					APPLICATION_COMPONENTS.put(key, created);
					if (created instanceof AbstractApplicationComponent)
					{
						((AbstractApplicationComponent) created).start();
					}
					component = created;
				}
			}
		}
		return (ApplicationComponent) component;
	}


	public static Object getApplicationComponent(String id)
	{
		Object component = APPLICATION_COMPONENTS.get(id);
		if (component == null)
		{
			throw new IllegalStateException("no application component " + id);
		}
		return component;
	}
}
