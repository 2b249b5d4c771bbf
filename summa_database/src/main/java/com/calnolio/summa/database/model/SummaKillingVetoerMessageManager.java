/*
 * Builds the message shown when removing an object is vetoed, working from the vetoer's URI. Three
 * providers are tried in a fixed order, and the first non-null message is returned. The first two
 * match the URI query string against a pattern and fetch objects by numeric id through
 * IdentifiableManager. The last resolves the URI itself to an Identifiable and renders either a
 * custom message, a hyperlink or its name. The provider list is static and shared by every
 * instance. The constructors that take log or instance elements only pass them on to
 * DefaultPersistentObject.
 */
package com.calnolio.summa.database.model;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.database.model.listener.KillingVetoerMessageManager;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.util.ElementFormattable;
import com.calnolio.sarah.database.model.NotIdentifiableKillingVetoer;
import com.calnolio.sarah.database.model.listener.SarahCustomKillingVetoerMessage;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner;
import com.calnolio.summa.database.model.automaticbooking.JournalCounterBookingHandlerUtil;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.ReferenceChildManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ln.base_data.uri.URI;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.veto.CustomKillingVetoerMessage;
import ln.imdb.veto.KillingVetoable;

import org.jetbrains.annotations.Nullable;

public class SummaKillingVetoerMessageManager extends DefaultPersistentObject implements KillingVetoerMessageManager, DefaultObjectGraphMember {



    /**
     * Returning null signals that this provider does not apply, which lets getVetoerMessageOrNull
     * move on to the next provider.
     */
    private interface VetoerMessageProvider {
        @Nullable
        MediaContent getVetoerMessageOrNull(KillingVetoable killingVetoable, URI uri);
    }


    /**
     * Subclasses supply a pattern and a builder. doGetMessage is only reached once the whole query
     * string matched the pattern.
     */
    private abstract static class AbstractVetoerMessageProvider implements VetoerMessageProvider {

        protected abstract Pattern getPattern();


        protected abstract MediaContent doGetMessage(KillingVetoable killingVetoable, Matcher matcher);

        /**
         * Uses matches(), so the entire query must fit. For example, "owner=7" is handled by the
         * reference-child provider, while "owner=7&x=1" matches neither pattern and falls through.
         */
        @Override
        public final MediaContent getVetoerMessageOrNull(KillingVetoable killingVetoable, URI uri) {
            Matcher matcher = getPattern().matcher(uri.getQuery().stringValue());
            return matcher.matches() ? doGetMessage(killingVetoable, matcher) : null;
        }

    }

    private static class CounterBookingVetoerMessageProvider extends AbstractVetoerMessageProvider {

        /**
         * The parameters must appear in exactly this order. Groups 1 to 3 must be unsigned digits,
         * and group 4 may also carry a minus sign.
         */
        private static final Pattern pattern = Pattern.compile("owner=(\\d+)&timeLevel=(\\d+)&financialArea=(\\d+)&identifier=(-?\\d+)");

        @Override
        protected Pattern getPattern() {
            return pattern;
        }

        @Override
        protected MediaContent doGetMessage(KillingVetoable killingVetoable, Matcher matcher) {
            // The pattern does not limit how many digits there are, so an id beyond the long
            // range, such as 20 nines, makes parseLong throw NumberFormatException.
            long counterBookingOwnerId = Long.parseLong(matcher.group(1));
            long timeLevelId = Long.parseLong(matcher.group(2));
            long financialAreaId = Long.parseLong(matcher.group(3));


            IdentifiableManager identifiableManager = IdentifiableManager.current();

            // If an id names an object of another type, the cast throws ClassCastException. That
            // exception leaves the manager instead of falling through to the next provider.
            FinancialArea financialArea = (FinancialArea)identifiableManager.getIdentifiableThrowRuntimeException(financialAreaId);
            TimeLevel timeLevel = (TimeLevel)IdentifiableManager.current().getIdentifiableThrowRuntimeException(timeLevelId);
            CounterBookingOwner counterBookingOwner = ((CounterBookingOwner) identifiableManager.getIdentifiableThrowRuntimeException(counterBookingOwnerId));

            // Walks from the journal of the financial area at this time level, to its
            // counter-booking handler, to the owner's counter booking, and then to the data for
            // the owner's container value type. That data produces the message.
            return timeLevel.getJournal(financialArea).
                    getJournalCounterBookingHandler().getCounterBooking(counterBookingOwner).
                    getData(JournalCounterBookingHandlerUtil.getContainerValueType(counterBookingOwner))
                    .getCustomKillingVetoerMessage(killingVetoable);

        }

    }

    private static class ReferenceChildVetoerMessageProvider extends AbstractVetoerMessageProvider {

        private static final Pattern pattern = Pattern.compile("owner=(\\d+)");

        @Override
        protected Pattern getPattern() {
            return pattern;
        }

        @Override
        protected MediaContent doGetMessage(KillingVetoable killingVetoable, Matcher matcher) {
            // The single owner id must name a ReferenceChildManager whose reference-child support
            // is also a NotIdentifiableKillingVetoer, otherwise a cast throws.
            long id = Long.parseLong(matcher.group(1));
            IdentifiableManager identifiableManager = IdentifiableManager.current();
            ReferenceChildManager owner = (ReferenceChildManager) identifiableManager.getIdentifiableThrowRuntimeException(id);
            return ((NotIdentifiableKillingVetoer) owner.getReferenceChildSupport()).getCustomKillingVetoerMessage(killingVetoable);
        }

    }

    /**
     * Applies no pattern, so it has to stay last in the list. A URI that does not resolve gives
     * null, and then the whole manager returns null.
     */
    private static class IdentifiableVetoerMessageProvider implements VetoerMessageProvider {

        @Override
        public MediaContent getVetoerMessageOrNull(KillingVetoable killingVetoable, URI uri) {
            IdentifiableDependencyManager dependencyManager = IdentifiableDependencyManager.current();
            Identifiable identifiable = dependencyManager.getIdentifiableOrNull(uri);
            if (identifiable == null) {

                return null;
            } else if (identifiable instanceof SarahCustomKillingVetoerMessage && killingVetoable != null) {

                return ((SarahCustomKillingVetoerMessage)identifiable).getCustomKillingVetoerMessage(killingVetoable);
            } else if (identifiable instanceof CustomKillingVetoerMessage && killingVetoable != null) {

                String message = ((CustomKillingVetoerMessage) identifiable).getCustomKillingVetoerString(killingVetoable);
                // A null string yields null here rather than dropping through to the hyperlink or
                // name branches.
                return message != null ? new TextContent(message) : null;
            } else if (identifiable instanceof Navigatable) {

                // The link text is the formatted name when the object is ElementFormattable and
                // the model locale name otherwise. The target is an internal URL built from the
                // object id.
                Navigatable navigatable = (Navigatable) identifiable;
                return new HyperlinkContent(
                        navigatable instanceof ElementFormattable ?
                                ((ElementFormattable) navigatable).getFormattedName() :
                                navigatable.getModelLocaleName(),
                        InternalURL.create(navigatable.getObjectID()).toString()
                );
            } else {

                // Final case, which shows the object's name data as plain text.
                return new TextContent(identifiable.getNameData());
            }
        }

    }




    /**
     * Order matters here: the two pattern-based providers run before the catch-all identifiable
     * lookup.
     */
    private static List<VetoerMessageProvider> providers = new ArrayList<>();
    static {
        providers.add(new CounterBookingVetoerMessageProvider());
        providers.add(new ReferenceChildVetoerMessageProvider());
        providers.add(new IdentifiableVetoerMessageProvider());
    }

    private static int counter = 0;

    public SummaKillingVetoerMessageManager() {

    }


    @Nullable
    @Override
    public MediaContent getVetoerMessageOrNull(KillingVetoable killingVetoable, URI uri) {
        for (VetoerMessageProvider provider : providers) {
            MediaContent message = provider.getVetoerMessageOrNull(killingVetoable, uri);
            if (message != null) {
                return message;
            }
        }
        return null;
    }


    /**
     * Both persistence constructors only hand their element to DefaultPersistentObject. The
     * instance has no fields of its own to restore.
     */
    public SummaKillingVetoerMessageManager(LogConstructorElement logConstructorElement) {
        super(logConstructorElement);
    }

    public SummaKillingVetoerMessageManager(InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }

}
