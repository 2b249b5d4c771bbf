package com.calnolio.lisa.locale;

import com.calnolio.lisa.locale.spi.UITranslationService;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.locale.LanguageTag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the user interface language: one for the application, which a thread may override
 * (a server thread working for a user). Registered Localizables are told when the
 * application's language changes; they are held weakly.
 */
public final class UILocaleManager {

	private static final UILocaleManager INSTANCE = new UILocaleManager();
	private static final ThreadLocal<UILocale> THREAD_LOCALE = new ThreadLocal<>();
	private static final ThreadLocal<UIDateFormat> THREAD_DATE_FORMAT = new ThreadLocal<>();
	private static final ThreadLocal<ln.base_locale.UINumberFormat> THREAD_NUMBER_FORMAT = new ThreadLocal<>();
	private static final ThreadLocal<ln.base_locale.UINegativeNumberFormat> THREAD_NEGATIVE_NUMBER_FORMAT = new ThreadLocal<>();

	private volatile UILocale uiLocale = UILocale.German;
	private final List<WeakReference<Localizable>> localizables = new ArrayList<>();

	private UILocaleManager() {
	}

	@NotNull
	public static UILocaleManager getInstance() {
		return INSTANCE;
	}

	/** The language of the current thread, else the application's. */
	@NotNull
	public static UILocale getUILocale() {
		UILocale threadLocale = THREAD_LOCALE.get();
		return threadLocale != null ? threadLocale : INSTANCE.uiLocale;
	}

	/** The debit and credit codes of the current language. */
	@NotNull
	public static UIDebitCreditCode getUIDebitCreditCode() {
		return UIDebitCreditCode.of(getUILocale());
	}

	/** The width in pixels of a column showing the debit and credit codes of the current language. */
	public int calcActualDebitCreditWidth() {
		UIDebitCreditCode codes = getUIDebitCreditCode();
		java.awt.Graphics2D g = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB).createGraphics();
		try {
			java.awt.FontMetrics metrics = g.getFontMetrics(com.calnolio.lisa.util.LookAndFeel.FONT_STANDARD);
			return Math.max(metrics.stringWidth(codes.getDebitCode()), metrics.stringWidth(codes.getCreditCode())) + 12;
		} finally {
			g.dispose();
		}
	}

	@NotNull
	public static UITranslationService getTranslationService() {
		return getUILocale();
	}

	/** The translation service of the language, null where the interface has no such language. */
	@Nullable
	public static UITranslationService getTranslationService(@NotNull LanguageTag languageTag) {
		return UILocale.getUILocale(languageTag);
	}

	/** Sets the current thread's language; null goes back to the application's. */
	public static void setThreadUILanguage(@Nullable UILocale locale) {
		setThreadValue(THREAD_LOCALE, locale);
	}

	/** Sets the current thread's language to the user interface language. */
	public static void setThreadUILanguage(@NotNull UILanguageTag language) {
		setThreadUILanguage(language.getUILocale());
	}

	@NotNull
	public DataFormatContext getDataFormatContext() {
		return getUILocale().getDataFormatContext();
	}

	/** Changes the application's language and tells the registered Localizables. */
	public void setUILocale(@NotNull UILocale locale) {
		if (locale.equals(uiLocale)) {
			return;
		}
		uiLocale = locale;
		updateDisplayDataFormatContext();
		for (Localizable l : liveLocalizables()) {
			l.localeChanged();
		}
	}

	/** Changes the application's language to the one with the key (see UILocale.getUILocale). */
	public void updateBy(@NotNull String languageKey) {
		UILocale locale = UILocale.getUILocale(languageKey);
		if (locale == null) {
			throw new IllegalArgumentException("Unknown user interface language: " + languageKey);
		}
		setUILocale(locale);
	}

	private volatile UIDateFormat uiDateFormat = UIDateFormat.values()[0];
	private volatile ln.base_locale.UINumberFormat uiNumberFormat =
			ln.base_locale.UINumberFormat.DOT_GROUPING_SEPARATOR_WITH_COMMA_DECIMAL_SEPARATOR;
	private volatile ln.base_locale.UINegativeNumberFormat uiNegativeNumberFormat =
			ln.base_locale.UINegativeNumberFormat.MINUS_SIGN;
	private volatile int uiZoomPercent = 100;

	/** How the user wants dates written. */
	@NotNull
	public static UIDateFormat getUIDateFormat() {
		UIDateFormat threadFormat = THREAD_DATE_FORMAT.get();
		return threadFormat != null ? threadFormat : INSTANCE.uiDateFormat;
	}

	public void setUIDateFormat(@NotNull UIDateFormat uiDateFormat) {
		this.uiDateFormat = uiDateFormat;
		updateDisplayDataFormatContext();
	}

	/** How the user wants numbers written. */
	@NotNull
	public static ln.base_locale.UINumberFormat getUINumberFormat() {
		ln.base_locale.UINumberFormat threadFormat = THREAD_NUMBER_FORMAT.get();
		return threadFormat != null ? threadFormat : INSTANCE.uiNumberFormat;
	}

	public void setUINumberFormat(@NotNull ln.base_locale.UINumberFormat uiNumberFormat) {
		this.uiNumberFormat = uiNumberFormat;
		updateDisplayDataFormatContext();
	}

	/** How the user wants negative numbers written. */
	@NotNull
	public static ln.base_locale.UINegativeNumberFormat getUINegativeNumberFormat() {
		ln.base_locale.UINegativeNumberFormat threadFormat = THREAD_NEGATIVE_NUMBER_FORMAT.get();
		return threadFormat != null ? threadFormat : INSTANCE.uiNegativeNumberFormat;
	}

	/** Sets the current thread's date format (the application's stays); null goes back to it. */
	public static void setThreadUIDateFormat(@Nullable UIDateFormat format) {
		setThreadValue(THREAD_DATE_FORMAT, format);
	}

	/** Sets the current thread's number format; null goes back to the application's. */
	public static void setThreadUINumberFormat(@Nullable ln.base_locale.UINumberFormat format) {
		setThreadValue(THREAD_NUMBER_FORMAT, format);
	}

	/** Sets the current thread's format of negative numbers; null goes back to the application's. */
	public static void setThreadUINegativeNumberFormat(@Nullable ln.base_locale.UINegativeNumberFormat format) {
		setThreadValue(THREAD_NEGATIVE_NUMBER_FORMAT, format);
	}

	private static <T> void setThreadValue(ThreadLocal<T> threadLocal, @Nullable T value) {
		if (value == null) {
			threadLocal.remove();
		} else {
			threadLocal.set(value);
		}
		updateThreadDisplayDataFormatContext();
	}

	public void setUINegativeNumberFormat(@NotNull ln.base_locale.UINegativeNumberFormat uiNegativeNumberFormat) {
		this.uiNegativeNumberFormat = uiNegativeNumberFormat;
		updateDisplayDataFormatContext();
	}

	/** Shows data in the application's language, date, number and negative number format from now on. */
	private void updateDisplayDataFormatContext() {
		DisplayDataFormatContextManager.setDisplayDataFormatContext(dataFormatContext(uiLocale, uiDateFormat, uiNumberFormat, uiNegativeNumberFormat));
	}

	/** Shows data on the current thread in its own language and formats while it has one of them, else in the application's. */
	private static void updateThreadDisplayDataFormatContext() {
		boolean own = THREAD_LOCALE.get() != null || THREAD_DATE_FORMAT.get() != null || THREAD_NUMBER_FORMAT.get() != null
				|| THREAD_NEGATIVE_NUMBER_FORMAT.get() != null;
		DisplayDataFormatContextManager.setThreadDisplayDataFormatContext(
				own ? dataFormatContext(getUILocale(), getUIDateFormat(), getUINumberFormat(), getUINegativeNumberFormat()) : null);
	}

	@NotNull
	private static DataFormatContext dataFormatContext(@NotNull UILocale locale, @NotNull UIDateFormat dateFormat,
			@NotNull ln.base_locale.UINumberFormat numberFormat, @NotNull ln.base_locale.UINegativeNumberFormat negativeNumberFormat) {
		LanguageTag languageTag = locale.getLanguageTag();
		String datePattern = dateFormat.toString();
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale.getLocale());
		symbols.setGroupingSeparator(numberFormat.getGroupingSeparator());
		symbols.setDecimalSeparator(numberFormat.getDecimalSeperator());
		boolean bracketed = negativeNumberFormat == ln.base_locale.UINegativeNumberFormat.BRACKETED;
		return new DataFormatContext() {
			@NotNull
			@Override
			public LanguageTag getLanguageTag() {
				return languageTag;
			}

			@NotNull
			@Override
			public String getDatePattern() {
				return datePattern;
			}

			@NotNull
			@Override
			public DecimalFormat getNumberFormat() {
				DecimalFormat format = new DecimalFormat("#,##0.###", symbols);
				if (bracketed) {
					format.setNegativePrefix("(");
					format.setNegativeSuffix(")");
				}
				return format;
			}
		};
	}

	/** The zoom of the user interface the user chose with the language and formats, in percent. */
	public int getUIZoomPercent() {
		return uiZoomPercent;
	}

	public void setUIZoomPercent(int uiZoomPercent) {
		if (uiZoomPercent < 50 || uiZoomPercent > 400) {
			throw new IllegalArgumentException("zoom out of range: " + uiZoomPercent);
		}
		this.uiZoomPercent = uiZoomPercent;
	}

	public void addLocalizableWeakReference(@NotNull Localizable localizable) {
		synchronized (localizables) {
			localizables.add(new WeakReference<>(localizable));
		}
	}

	public void removeLocalizable(@NotNull Localizable localizable) {
		synchronized (localizables) {
			localizables.removeIf(r -> r.get() == null || r.get() == localizable);
		}
	}

	/** The registered Localizables still alive; forgets the others. */
	@NotNull
	private List<Localizable> liveLocalizables() {
		List<Localizable> result = new ArrayList<>();
		synchronized (localizables) {
			for (Iterator<WeakReference<Localizable>> it = localizables.iterator(); it.hasNext(); ) {
				Localizable l = it.next().get();
				if (l == null) {
					it.remove();
				} else {
					result.add(l);
				}
			}
		}
		return result;
	}
}
