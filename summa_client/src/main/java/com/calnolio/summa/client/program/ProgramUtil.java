package com.calnolio.summa.client.program;

import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.common.ide.nodes.mainclasses.GUIRunnable;
import com.calnolio.common.ide.nodes.mainclasses.IDERunnable;
import com.calnolio.common.ide.nodes.mainclasses.ScriptMainClass;
import com.calnolio.common.ide.nodes.ui.elements.IDETheaterNode;
import com.calnolio.document.locale.Locale;
import com.calnolio.fi_app_ui.format.NegativeNumberPresentation;
import com.calnolio.fi_app_ui.format.NumberFormat;
import com.calnolio.fi_app_ui.format.NumberFormatSetting;
import com.calnolio.lisa.locale.UILocaleManager;

import java.util.Arrays;
import java.util.Optional;

import ln.base_locale.UINegativeNumberFormat;
import ln.base_locale.UINumberFormat;

import calnolio.api.dashboard.data.DashboardDataKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Util methods for {@link IDEProgram}s
 */
public final class ProgramUtil {
    /**
     * Always throws, so the class cannot be instantiated, reflection included.
     */
    public ProgramUtil() {
        throw new AssertionError();
    }

    /**
     * {@link TheaterExtractor} for the configuration theater node of a {@link ScriptMainClass}
     */
    public static final TheaterExtractor CONFIGURATION_THEATER_EXTRACTOR = ScriptMainClass::getConfigurationTheaterNodeKey;

    /**
     * {@link TheaterExtractor} for the execution theater node of a {@link ScriptMainClass}
     */
    public static final TheaterExtractor EXECUTION_THEATER_EXTRACTOR = ScriptMainClass::getExecutionTheaterNodeKey;

    /**
     * Retrieves a {@link GUIRunnable} for the {@link IDETheaterNode} of an {@link IDEProgram} selected by the extractor
     *
     * @param program   The program
     * @param extractor {@link TheaterExtractor} which extracts the key of the theater to retrieve
     * @return The runnable or {@code null} if there is no theater node
     */
    @Nullable
    public static IDERunnable unwrapTheaterRunnable(IDEProgram program, TheaterExtractor extractor) {
        // The cast assumes a ScriptMainClass. Any other main class throws ClassCastException.
        final ScriptMainClass mainClass = (ScriptMainClass) program.findMainClass();
        // The extractor may return null. That means the program has no such theater, and the
        // method returns null.
        final DashboardDataKey theaterKey = extractor.getTheaterKey(mainClass);

        // A key that the project's node resolver cannot resolve also ends in null rather than an
        // exception.
        final IDETheaterNode node = theaterKey == null ? null :
                (IDETheaterNode) program.getProjectNode().getNodeResolver()
                        .findNode(program.getProjectNode(), theaterKey);

        return node == null ? null : new GUIRunnable(program.getProjectNode(), node);
    }

    /**
     * @return get {@link NumberFormatSetting} according to the current {@link UILocaleManager}'s values
     */
    @NotNull
    public static NumberFormatSetting numberFormatSettingsByLocaleManager() {
        final UINumberFormat uiNumberFormat = UILocaleManager.getUINumberFormat();

        // Picks the first NumberFormat, in declaration order, whose decimal and grouping
        // separators both match the UI settings. The order of the constants therefore decides
        // ties.
        final Optional<NumberFormat> firstMatchingNumberFormat = Arrays.stream(NumberFormat.values())
                .filter((format) -> format.decimalSeparator() == uiNumberFormat.getDecimalSeperator())
                .filter((format) -> format.groupingSeparator() == uiNumberFormat.getGroupingSeparator()).findFirst();

        // The default setting is returned when no format matches, or when the negative format is
        // neither MINUS_SIGN nor BRACKETED. The UI separators are then ignored entirely.
        if (firstMatchingNumberFormat.isPresent()) {
            final UINegativeNumberFormat uiNegativeNumberFormat = UILocaleManager.getUINegativeNumberFormat();
            if (uiNegativeNumberFormat == UINegativeNumberFormat.MINUS_SIGN) {
                return NumberFormatSetting.of(firstMatchingNumberFormat.get(), NegativeNumberPresentation.MINUS);
            } else if (uiNegativeNumberFormat == UINegativeNumberFormat.BRACKETED){
                return NumberFormatSetting.of(firstMatchingNumberFormat.get(), NegativeNumberPresentation.BRACKETS);
            }
        }

        return NumberFormatSetting.ofDefault();
    }

    /**
     * @return The current {@link Locale}, taken from the {@link UILocaleManager}'s UI locale
     */
    public static Locale getCurrentLocale() {
        // Built from the document language tag of the UI locale, so it follows the UI locale at
        // call time.
        return Locale.of(UILocaleManager.getUILocale().getDocumentLanguageTag());
    }

    /**
     * Extractor of a {@link DashboardDataKey} from a {@link ScriptMainClass} which identifies a {@link IDETheaterNode}
     */
    @FunctionalInterface
    public interface TheaterExtractor {
        /**
         * May return null when the main class defines no such theater.
         */
        DashboardDataKey getTheaterKey(ScriptMainClass mainClass);
    }
}
