package ln.base_data.locale;

import java.text.Collator;
import java.util.Objects;
import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.Translatable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the context in which data is shown to the user and turns data into display strings.
 */
public final class DisplayDataFormatContextManager {

	private static volatile DataFormatContext context = DataFormatContext.of(LanguageTag.de_DE);
	private static final ThreadLocal<DataFormatContext> THREAD_CONTEXT = new ThreadLocal<>();

	private DisplayDataFormatContextManager() {
	}

	/** The context of the current thread, else the application's. */
	@NotNull
	public static DataFormatContext getDisplayDataFormatContext() {
		DataFormatContext threadContext = THREAD_CONTEXT.get();
		return threadContext != null ? threadContext : context;
	}

	/** The display context for the given data format context. */
	@NotNull
	public static DisplayDataFormatContext getDisplayDataFormatContext(@NotNull DataFormatContext base) {
		return base instanceof DisplayDataFormatContext ? (DisplayDataFormatContext) base : new DisplayDataFormatContext(base);
	}

	public static void setDisplayDataFormatContext(@NotNull DataFormatContext newContext) {
		context = Objects.requireNonNull(newContext);
	}

	/** Sets the current thread's context (a server thread working for a user); null goes back to the application's. */
	public static void setThreadDisplayDataFormatContext(@Nullable DataFormatContext threadContext) {
		if (threadContext == null) {
			THREAD_CONTEXT.remove();
		} else {
			THREAD_CONTEXT.set(threadContext);
		}
	}

	/**
	 * The data as the user sees it; "" for null and NIL.
	 */
	@NotNull
	public static String toDisplayString(@Nullable Data<?> data) {
		return data == null || data.isNIL() ? "" : data.format(getDisplayDataFormatContext()).toString();
	}

	/** The data as shown in the given context; "" for null and NIL. */
	@NotNull
	public static String toDisplayString(@Nullable Data<?> data, @NotNull DataFormatContext formatContext) {
		return data == null || data.isNIL() ? "" : data.format(formatContext).toString();
	}

	@NotNull
	public static String toDisplayString(@Nullable Translatable translatable) {
		return translatable == null ? "" : toDisplayString(translatable.toData(getDisplayDataFormatContext()));
	}

	/**
	 * The data given by the supplier, shown as toDisplayString(Data) shows it.
	 */
	@NotNull
	public static String toDisplayString(@NotNull Supplier<? extends Data> supplier) {
		return toDisplayString(supplier.get());
	}

	public static boolean equalDisplayStrings(@Nullable Data<?> a, @Nullable Data<?> b) {
		return toDisplayString(a).equals(toDisplayString(b));
	}

	/** Whether the data is shown as the text. */
	public static boolean equalDisplayStrings(@Nullable Data<?> data, @Nullable String text) {
		return toDisplayString(data).equals(text);
	}

	/**
	 * Compares the display strings by the rules of the display language.
	 */
	public static int compare(@Nullable Data<?> a, @Nullable Data<?> b) {
		return Collator.getInstance(getDisplayDataFormatContext().getLocale()).compare(toDisplayString(a), toDisplayString(b));
	}

	/** Compares the display strings in the given context by the rules of its language. */
	public static int compare(@Nullable Data<?> a, @Nullable Data<?> b, @NotNull DataFormatContext formatContext) {
		return Collator.getInstance(formatContext.getLocale()).compare(toDisplayString(a, formatContext), toDisplayString(b, formatContext));
	}

	public static int length(@Nullable Data<?> data) {
		return toDisplayString(data).length();
	}
}
