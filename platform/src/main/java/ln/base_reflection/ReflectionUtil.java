/*
 * Builds objects reflectively. A class name is resolved to a class, then its public constructors
 * are scanned for the first whose parameters accept the arguments by count and runtime type, and
 * that constructor is called. Every failure, including an exception thrown by the constructor
 * itself, surfaces as IllegalArgumentException.
 */
package ln.base_reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.NotNull;

/**
 * Creates objects of classes known by name at run time.
 */
public final class ReflectionUtil {

	private ReflectionUtil() {
	}

	/**
	 * A new instance of the named class, made with the public constructor that takes the arguments.
	 *
	 * @throws IllegalArgumentException if the class or a fitting constructor isn't there, or
	 *             creating fails
	 */
	@NotNull
	@SuppressWarnings("unchecked")
	public static <T> T newInstanceForClassName(@NotNull String className, Object... arguments) {
		try {
			// Class.forName loads and initialises the named class before any constructor is tried.
			return (T) newInstanceForClass(Class.forName(className), arguments);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("no class " + className, e);
		}
	}

	@NotNull
	public static <T> T newInstanceForClass(@NotNull Class<T> type, Object... arguments) {
		// A null varargs array is treated as no arguments, so only a no-argument constructor fits.
		Object[] args = arguments == null ? new Object[0] : arguments;
		// Only public constructors are seen, and the first fitting one is used. Where several fit,
		// the one chosen follows the order getConstructors returns.
		for (Constructor<?> constructor : type.getConstructors()) {
			if (fits(constructor.getParameterTypes(), args)) {
				try {
					return type.cast(constructor.newInstance(args));
				} catch (InstantiationException | IllegalAccessException e) {
					throw new IllegalArgumentException("can't create " + type.getName(), e);
				} catch (InvocationTargetException e) {
					// The constructor's own exception is passed on as the cause instead of the
					// reflective wrapper.
					throw new IllegalArgumentException("creating " + type.getName() + " failed", e.getCause());
				}
			}
		}
		throw new IllegalArgumentException("no public constructor of " + type.getName() + " fits " + args.length + " arguments");
	}

	private static boolean fits(Class<?>[] parameterTypes, Object[] args) {
		if (parameterTypes.length != args.length) {
			return false;
		}
		for (int i = 0; i < args.length; i++) {
			Class<?> p = parameterTypes[i];
			// A null argument fits any non-primitive parameter. Otherwise the type must match
			// exactly after boxing, so Integer 5 fits int but not long, because there is no
			// widening.
			if (args[i] == null ? p.isPrimitive() : !box(p).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> box(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == int.class) {
			return Integer.class;
		}
		if (type == long.class) {
			return Long.class;
		}
		if (type == boolean.class) {
			return Boolean.class;
		}
		if (type == double.class) {
			return Double.class;
		}
		if (type == float.class) {
			return Float.class;
		}
		if (type == short.class) {
			return Short.class;
		}
		if (type == byte.class) {
			return Byte.class;
		}
		// The only primitive left for a parameter is char.
		return Character.class;
	}
}
