/*
 * Holds one source text together with its translations, keyed by UI language key, and the places
 * where it occurs: help topics, feature nodes, JiraIssue entries, release keys and modules, the
 * last two each paired with a date. Fields are read and written through readField and writeField
 * against the current Transaction's change manager, using slot numbers offset past the
 * superclass's three fields; the _ln_ methods expose the same slots to the persistence layer. Most
 * mutators schedule a TranslationModelEditEvent, and changes to the translation-necessary flag or
 * to a text also notify every linked help topic. addReleaseKey and addModule clear the feature and
 * issue entries, and addFeatureNode and addJiraIssue return false while any release or module is
 * recorded. An instance is built either from a plain string or from an XML element, and
 * toLNElement writes the same data back as XML.
 */
package com.calnolio.adam.database.model.translation;

import com.calnolio.adam.database.model.feature.FeatureNode;
import com.calnolio.adam.database.model.help.HelpTopicNode;
import com.calnolio.adam.database.model.translation.rql.TranslationEntryRQLCapable;
import com.calnolio.adam.database.model.translation.rql.TranslationRQLManager;
import com.calnolio.adam.database.notification.TranslationModelEditEvent;
import com.calnolio.adam.database.notification.TranslationModelPutEvent;
import com.calnolio.adam.database.notification.TranslationModelRemoveEvent;
import com.calnolio.adam.shared.SourceCodeStringContainer;
import com.calnolio.adam.shared.TranslationContainer;
import com.calnolio.adam.shared.TranslationFilterType;
import com.calnolio.adam.shared.feature.FeatureState;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.translation.MediaDocumentTranslater;
import com.calnolio.lisa.doc.html.translation.MediaDocumentTranslationException;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.locale.UIStringValidater;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.translation.ModuleMetaInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.InputMismatchException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.time.point.Date;
import ln.base_encode.Encodings;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.imdb.Persistent;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.string.WrongCharacterException;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Persistent
public class SourceCodeString extends DefaultIdentifiable implements TranslationEntryRQLCapable, DefaultObjectGraphMember {
    /**
     * One class-based key shared by every instance; getNotificationKey returns it whatever the
     * object's state.
     */
    public static NotificationKey SOURCE_CODE_NOTIFICATION_KEY;

    static {
        SOURCE_CODE_NOTIFICATION_KEY = new ClassNotificationKey(SourceCodeString.class.getName());
    }

    /**
     * German label placed in the occurrence column of each TranslationColumnValue that
     * getColumnValues builds.
     */
    private static UIText occurrencesLabel;

    static {
        occurrencesLabel = UIText.DE("Vorkommnisse");
    }

    /**
     * Backing fields are touched only by the _ln_ accessors; everything else goes through
     * readField and writeField with the slot constants below.
     */
    private TranslationRQLManager translationRQLManager;
    private String originalText;
    private boolean translationNecessary;
    private boolean hasDeviantGermanText;
    private boolean applyDeviantTextToSourceCode;
    private PersistentSet<HelpTopicNode> helpTopicSet;
    private PersistentSet<FeatureNode> featureNodeSet;
    private PersistentSet<JiraIssue> jiraIssueSet;
    /**
     * Each release key maps to the date it was recorded: Date.today() from addReleaseKey or a
     * JavaClassNames element, or the decoded date of an IntegrationDate element.
     */
    private PersistentMap<ReleaseKey, Date> releaseDateMap;
    private PersistentMap<PersistentModule, Date> moduleDateMap;
    /**
     * Keyed by UI language key, for example the value of UILocale.German.getKey();
     * getOrCreateTranslation and loadFromXML fill it.
     */
    private PersistentMap<String, Translation> translations;
    private PersistentMediaDocument description;

    /**
     * Passes straight to the superclass; unlike the XML and string constructors it creates no
     * collections and writes no slots.
     */
    public SourceCodeString(LogConstructorElement logelement) {
        super(logelement);
    }

    public SourceCodeString(InstanceConstructorElement instanceelement) {
        super(instanceelement);
    }

    private static int emptyIndex;

    static {
        emptyIndex = 0;
    }

    /**
     * Slot numbers are relative to this class: readField adds 3, so originalTextIndex 1 reaches
     * overall field 4, which _ln_getFieldValue maps through case 1 to originalText.
     */
    private static int originalTextIndex;

    static {
        originalTextIndex = 1;
    }

    private static int translationNecessaryIndex;

    static {
        translationNecessaryIndex = 2;
    }

    private static int hasDeviantGermanTextIndex;

    static {
        hasDeviantGermanTextIndex = 3;
    }

    private static int applyDeviantTextIndex;

    static {
        applyDeviantTextIndex = 4;
    }

    private static int helpTopicSetIndex;

    static {
        helpTopicSetIndex = 5;
    }

    private static int featureNodeSetIndex;

    static {
        featureNodeSetIndex = 6;
    }

    private static int jiraIssueSetIndex;

    static {
        jiraIssueSetIndex = 7;
    }

    private static int releaseDateMapIndex;

    static {
        releaseDateMapIndex = 8;
    }

    private static int moduleDateMapIndex;

    static {
        moduleDateMapIndex = 9;
    }

    private static int translationsIndex;

    static {
        translationsIndex = 10;
    }

    private static int descriptionIndex;

    static {
        descriptionIndex = 11;
    }

    private static int unusedIndex;

    static {
        unusedIndex = 12;
    }

    /**
     * Empty collections and the description must be written before loadFromXML, because that
     * method adds into the sets and maps it reads back through readField; without them those reads
     * would yield nothing to add into.
     */
    SourceCodeString(LNElement lnelement) {
        super(lnelement);
        Transaction transaction = Transaction.current();
        // Assigned directly to the backing field, not through writeField.
        translationRQLManager = new TranslationRQLManager(this);
        writeField(new PersistentHashSet<HelpTopicNode>(), helpTopicSetIndex, transaction);
        writeField(new PersistentHashSet<FeatureNode>(), featureNodeSetIndex, transaction);
        writeField(new PersistentHashSet<JiraIssue>(), jiraIssueSetIndex, transaction);
        writeField(new PersistentHashMap<ReleaseKey, Date>(), releaseDateMapIndex, transaction);
        writeField(new PersistentHashMap<PersistentModule, Date>(), moduleDateMapIndex, transaction);
        writeField(new PersistentHashMap<String, Translation>(), translationsIndex, transaction);
        writeField(new PersistentMediaDocument(), descriptionIndex, transaction);
        loadFromXML(lnelement);
        handleDomainID();
    }

    /**
     * Creates a new string with translationNecessary set to true and applyDeviantTextToSourceCode
     * set to false; unlike the XML path, the text is stored as given, without
     * SourceCodeStringManager.normalizeOriginalText.
     */
    public SourceCodeString(String s) {
        super();
        Transaction transaction = Transaction.current();
        translationRQLManager = new TranslationRQLManager(this);
        writeField(new PersistentHashSet<HelpTopicNode>(), helpTopicSetIndex, transaction);
        writeField(new PersistentHashSet<FeatureNode>(), featureNodeSetIndex, transaction);
        writeField(new PersistentHashSet<JiraIssue>(), jiraIssueSetIndex, transaction);
        writeField(new PersistentHashMap<ReleaseKey, Date>(), releaseDateMapIndex, transaction);
        writeField(new PersistentHashMap<PersistentModule, Date>(), moduleDateMapIndex, transaction);
        writeField(new PersistentHashMap<String, Translation>(), translationsIndex, transaction);
        writeField(new PersistentMediaDocument(), descriptionIndex, transaction);
        writeField(s, originalTextIndex, transaction);
        writeField(Boolean.valueOf(true), translationNecessaryIndex, transaction);
        writeField(Boolean.valueOf(false), applyDeviantTextIndex, transaction);
        handleDomainID();
    }

    public final TranslationRQLManager getTranslationRQLManager() {
        return translationRQLManager;
    }

    /**
     * Builds a transport copy with one TranslationContainer per stored translation, the flags, the
     * occurrence count from totalEntrySize and the description converted back to a MediaDocument.
     */
    public SourceCodeStringContainer createSourceCodeStringContainer() {
        Transaction transaction = Transaction.current();
        // The array is sized from the map's current size, so the loop below fills exactly one slot
        // per translation, in the map's iteration order.
        TranslationContainer[] translationContainers = new TranslationContainer[((PersistentMap)readField(translationsIndex, transaction)).size()];
        int i = 0;
        Iterator<Translation> iterator = ((PersistentMap)readField(translationsIndex, transaction)).values().iterator();

        while (iterator.hasNext()) {
            Translation translationT = iterator.next();
            translationContainers[i] = translationT.toContainer();
            ++i;
        }

        return new SourceCodeStringContainer((String)readField(originalTextIndex, transaction), ((Boolean)readField(translationNecessaryIndex,
                    transaction)).booleanValue(), ((Boolean)readField(hasDeviantGermanTextIndex, transaction)).booleanValue(),
                ((Boolean)readField(applyDeviantTextIndex, transaction)).booleanValue(), totalEntrySize(), translationContainers,
                PersistentMediaDocument.toMediaDocument((PersistentMediaDocument)readField(descriptionIndex,
                    transaction)));
    }

    /**
     * Writes the flag without comparing it to the stored value, so an edit event for this string
     * and one for every linked help topic are scheduled even when nothing changed.
     */
    public void setTranslationNecessary(boolean flag) {
        Transaction transaction = Transaction.current();
        writeField(Boolean.valueOf(flag), translationNecessaryIndex, transaction);

        scheduleEditEvent();
        for (Iterator<HelpTopicNode> iterator = ((PersistentSet)readField(helpTopicSetIndex, transaction)).iterator();
                iterator.hasNext();) {
            HelpTopicNode helptopicnodeT = iterator.next();
            helptopicnodeT.scheduleModelEditEvent();
        }

    }

    /**
     * Turning the deviant German text off also forces applyDeviantTextToSourceCode to false;
     * turning it on leaves that flag as it was. The edit event is scheduled in both cases.
     */
    public void setHasDeviantGermanText(boolean flag) {
        Transaction transaction = Transaction.current();
        writeField(Boolean.valueOf(flag), hasDeviantGermanTextIndex, transaction);

        if (!flag) {
            writeField(Boolean.valueOf(false), applyDeviantTextIndex, transaction);
        }

        scheduleEditEvent();
    }

    public void setApplyDeviantTextToSourceCode(boolean flag) {
        Transaction transaction = Transaction.current();
        // Only a real change is written and announced: calling with true twice schedules one
        // event. hasDeviantGermanText is not checked here.
        if (((Boolean)readField(applyDeviantTextIndex, transaction)).booleanValue() != flag)  {
            writeField(Boolean.valueOf(flag), applyDeviantTextIndex, transaction);

            scheduleEditEvent();
        }

    }

    public boolean isTranslationNecessary() {
        Transaction transaction = Transaction.current();
        return ((Boolean)readField(translationNecessaryIndex, transaction)).booleanValue();
    }

    /**
     * s is the source passed to the validators, s1 the language key and s2 the new text.
     * Validation runs only for non-empty text and throws before anything is written, so a rejected
     * text leaves the stored translation unchanged.
     */
    public void setTranslatedText(String s, String s1, String s2) throws WrongCharacterException, MediaDocumentTranslationException {
        Transaction transaction = Transaction.current();
        if (!StringUtil.isEmpty(s2)) {
            // Strings without any occurrence are validated in both ways.
            boolean noOccurrences = ((PersistentSet)readField(helpTopicSetIndex, transaction)).isEmpty() &&
                ((PersistentSet)readField(featureNodeSetIndex, transaction)).isEmpty() &&
                ((PersistentMap)readField(releaseDateMapIndex, transaction)).isEmpty() &&
                ((PersistentMap)readField(moduleDateMapIndex, transaction)).isEmpty() &&
                ((PersistentSet)readField(jiraIssueSetIndex, transaction)).isEmpty();
            // Help topics call for media-document validation; issues, features, releases and
            // modules call for UI-string validation. For example, one help topic plus one release
            // runs both validators, a single feature runs only the UI-string check, and no
            // occurrences at all runs both.
            boolean validateAsMediaDocument = !((PersistentSet)readField(helpTopicSetIndex, transaction)).isEmpty() ||
                noOccurrences;
            boolean validateAsUIString = !((PersistentSet)readField(jiraIssueSetIndex, transaction)).isEmpty() ||
                !((PersistentSet)readField(featureNodeSetIndex, transaction)).isEmpty() ||
                !((PersistentMap)readField(releaseDateMapIndex, transaction)).isEmpty() ||
                !((PersistentMap)readField(moduleDateMapIndex, transaction)).isEmpty() ||
                noOccurrences;
            if (validateAsMediaDocument) {
                MediaDocumentTranslater.validate(s, s2);
            }
            if (validateAsUIString) {
                UIStringValidater.validateTranslation(s, s2);
            }
        }

        // Becomes true when either the deviant-German flag or the stored text changes; only then
        // are events scheduled.
        boolean flag2 = false;
        // The entry is fetched or created before the texts are compared, so a call for a new
        // language key leaves a stored entry even when no event follows.
        Translation nTranslationT = getOrCreateTranslation(s1);
        // For German the deviant flag tracks whether the new text is non-empty: storing "" clears
        // it, any other text sets it, and a flip of the flag counts as a change.
        if (s1.equals((UILocale.German).getKey())) {
            boolean flag3 = ((Boolean)readField(hasDeviantGermanTextIndex, transaction)).booleanValue();
            boolean flag4 = !StringUtil.isEmpty(s2);
            writeField(Boolean.valueOf(flag4), hasDeviantGermanTextIndex, transaction);
            if (flag3 != ((Boolean)readField(hasDeviantGermanTextIndex,
                          transaction)).booleanValue()) {
                flag2 = true;
            }
        }
        // Only a differing text is written.
        if (!Util.equals(nTranslationT.getTranslatedText(), s2)) {
            nTranslationT.setTranslatedText(s2);
            flag2 = true;
        }

        // Same notifications as setTranslationNecessary: this string plus every linked help topic.
        if (flag2) {
            scheduleEditEvent();
            for (Iterator<HelpTopicNode> iterator = ((PersistentSet)readField(helpTopicSetIndex, transaction)).iterator();
                    iterator.hasNext();) {
                HelpTopicNode helptopicnodeT = iterator.next();
                helptopicnodeT.scheduleModelEditEvent();
            }

        }
    }

    /**
     * Removes the entry for the key and schedules no event.
     */
    public void removeTranslation(String s) {
        Transaction transaction = Transaction.current();
        ((PersistentMap)readField(translationsIndex, transaction)).remove(s);
    }

    /**
     * Returns "" instead of null when the key has no entry or the entry holds no text.
     */
    public String getTranslatedText(String s) {
        Transaction transaction = Transaction.current();
        Translation nTranslationT = (Translation)((PersistentMap)readField(translationsIndex,
                    transaction)).get(s);
        return (nTranslationT == null) || (nTranslationT.getTranslatedText() == null)
            ? ""
            : nTranslationT.getTranslatedText();
    }

    /**
     * updateBy merges the new document into the stored one under this object's id, and its result
     * is written back into the slot so the returned instance is what gets stored.
     */
    public void setDescription(MediaDocument mediadocument) {
        Transaction transaction = Transaction.current();
        PersistentMediaDocument persistentmediadocument = (PersistentMediaDocument)readField(descriptionIndex,
                transaction);
        persistentmediadocument = (PersistentMediaDocument)PersistentMediaDocument.updateBy(persistentmediadocument,
                mediadocument, getObjectID());
        writeField(persistentmediadocument, descriptionIndex, transaction);

        scheduleEditEvent();
    }

    public MediaDocument getDescription() {
        Transaction transaction = Transaction.current();
        return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument)readField(descriptionIndex,
                transaction));
    }

    /**
     * Read-only view of the live translation map.
     */
    public Map<String, Translation> getTranslationMap() {
        Transaction transaction = Transaction.current();
        return CollectionUtil.unmodifiableMap((PersistentMap)readField(translationsIndex, transaction));
    }

    public Set<ReleaseKey> getReleases() {
        Transaction transaction = Transaction.current();
        return Collections.unmodifiableSet(((PersistentMap)readField(releaseDateMapIndex, transaction)).keySet());
    }

    /**
     * Maps each release key to its name string in a new set; keys sharing a name collapse into one
     * element.
     */
    public Set<String> getReleaseKeyNames() {
        Transaction transaction = Transaction.current();
        return ((Set<ReleaseKey>)((PersistentMap)readField(releaseDateMapIndex, transaction)).keySet())
            .stream().map((ReleaseKey releasekey) -> releasekey.getReleaseKeyName().stringValue())
            .collect(Collectors.toSet());
    }

    public Set<PersistentModule> getModules() {
        Transaction transaction = Transaction.current();
        return Collections.unmodifiableSet(((PersistentMap)readField(moduleDateMapIndex,
                    transaction)).keySet());
    }

    Set<ModuleMetaInfo> getModuleMetaInfos() {
        Transaction transaction = Transaction.current();
        return ((Set<PersistentModule>)((PersistentMap)readField(moduleDateMapIndex, transaction)).keySet())
            .stream()
            .map(PersistentModule::toModuleMetaInfo)
            .collect(Collectors.toSet());
    }

    Set<FeatureNode> getFeatureNodes() {
        Transaction transaction = Transaction.current();
        return Collections.unmodifiableSet((PersistentSet)readField(featureNodeSetIndex, transaction));
    }

    /**
     * For each release key known to the manager, adds it when any linked feature node has the same
     * release. Example: keys A on release 1 and B on release 2, with features only on release 2,
     * give {B}; several keys sharing that release would all be added.
     */
    Set<ReleaseKey> getFeatureReleaseKeys() {
        Transaction transaction = Transaction.current();
        HashSet<ReleaseKey> hashset = new HashSet<ReleaseKey>();
        for (ReleaseKey releasekey : (SummaRoot.current().getSourceCodeStringManager()
                    .getReleaseKeys())) {
            Iterator<FeatureNode> iterator = ((PersistentSet)readField(featureNodeSetIndex, transaction)).iterator();

            while (iterator.hasNext()) {
                FeatureNode featurenodeT = iterator.next();
                if (Objects.equals(featurenodeT.getRelease(), releasekey.getRelease())) {
                    hashset.add(releasekey);
                }
            }
        }

        return hashset;
    }

    Set<JiraIssue> getJiraIssues() {
        Transaction transaction = Transaction.current();
        return Collections.unmodifiableSet((PersistentSet)readField(jiraIssueSetIndex, transaction));
    }

    public String getOriginalText() {
        Transaction transaction = Transaction.current();
        return (String)readField(originalTextIndex, transaction);
    }

    @Override
    public NotificationKey getNotificationKey() {
        return SOURCE_CODE_NOTIFICATION_KEY;
    }

    @Override
    @NotNull
    public Set<Permission> getWriteAccessPermissions() {
        return Collections.emptySet();
    }

    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> list) {}

    @Override protected void doKill(Set<OptionalStructureChangeHint> set) {
        Transaction transaction = Transaction.current();
        super.doKill(set);
        writeField(PersistentMediaDocument.delete((PersistentMediaDocument)readField(descriptionIndex,
                transaction)), descriptionIndex, transaction);
    }

    public boolean containsFeature(FeatureNode featurenode) {
        Transaction transaction = Transaction.current();
        return ((PersistentSet)readField(featureNodeSetIndex, transaction)).contains(featurenode);
    }

    /**
     * Returns the live persistent set rather than an unmodifiable view, unlike getFeatureNodes;
     * changes made through it go straight into the stored set and schedule no event.
     */
    Set<HelpTopicNode> getHelpTopics() {
        Transaction transaction = Transaction.current();
        return (PersistentSet)readField(helpTopicSetIndex, transaction);
    }

    /**
     * Returns true at the first help topic whose state is 1, and false when the set is empty or no
     * topic has that state.
     */
    boolean hasOpenHelpTopic() {
        Transaction transaction = Transaction.current();
        Iterator<HelpTopicNode> iterator = ((PersistentSet)readField(helpTopicSetIndex, transaction)).iterator();

        HelpTopicNode helptopicnodeT;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            helptopicnodeT = iterator.next();
        } while (helptopicnodeT.getState() != 1);

        return true;
    }

    /**
     * Help topic roots reached through several topics appear once, because the result is a set.
     */
    Set<IdentifiableView> getHelpTopicRootViews() {
        Transaction transaction = Transaction.current();
        return ((PersistentSet<HelpTopicNode>)readField(helpTopicSetIndex, transaction)).stream()
            .flatMap(HelpTopicNode::streamHelpTopicRoots)
            .map(HierarchyElement::createIdentifiableView)
            .collect(Collectors.toSet());
    }

    /**
     * A list, so a root reached through several help topics appears several times; only the
     * overlap test in matchesHelpTopicIds uses it.
     */
    private List<Long> collectHelpTopicRootIds() {
        Transaction transaction = Transaction.current();
        return ((PersistentSet<HelpTopicNode>)readField(helpTopicSetIndex, transaction)).stream()
            .flatMap(HelpTopicNode::streamHelpTopicRoots)
            .map(DefaultIdentifiable::getObjectID)
            .collect(Collectors.toList());
    }

    boolean matchesHelpTopicIds(List<Long> list) {
        // A null list means no help topic filter and matches everything; an empty list matches
        // nothing, since disjoint is then always true.
        return (list == null) || !Collections.disjoint(list, collectHelpTopicRootIds());
    }

    /**
     * collection holds release keys and collection1 holds module names. When either is given,
     * candidate release keys come from direct releases (RELEASES or ALL) and from feature releases
     * (FEATURES or ALL), and module names only for RELEASES or ALL. Example: the filter {R1} with
     * FEATURES, on a string linked to R1 only directly, gives an empty candidate set and returns
     * false.
     */
    boolean matchesFilter(Collection<ReleaseKey> collection, Collection<String> collection1, TranslationFilterType translationfiltertype) {
        Transaction transaction = Transaction.current();
        if (((collection != null) || (collection1 != null))) {
            Set<ReleaseKey> set = new HashSet<ReleaseKey>();
            if ((translationfiltertype == TranslationFilterType.RELEASES)  ||
                (translationfiltertype == TranslationFilterType.ALL)) {
                set.addAll(((PersistentMap)readField(releaseDateMapIndex, transaction)).keySet());
            }

            if ((translationfiltertype == TranslationFilterType.FEATURES)  ||
                (translationfiltertype == TranslationFilterType.ALL)) {
                set.addAll(getFeatureReleaseKeys());
            }

            Set<String> set1 = new HashSet<String>();
            if ((translationfiltertype == TranslationFilterType.RELEASES)  ||
                (translationfiltertype == TranslationFilterType.ALL)) {
                ((PersistentMap)readField(moduleDateMapIndex, transaction)).keySet().forEach((persistentmodule) ->
                    {
                        set1.add(persistentmodule.toString());
                    }
                );
            }

            // A null filter contributes false, so with only one filter given, that filter alone
            // decides.
            boolean flag = (collection != null)  &&
            !Collections.disjoint(collection, set);
            boolean flag1 = (collection1 != null)  &&
            !Collections.disjoint(collection1, set1);
            return flag || flag1;

        } else if (translationfiltertype == TranslationFilterType.RELEASES) {
            // With no filters, RELEASES needs at least one release or module entry, and every
            // other type accepts the string.
            return (!((PersistentMap)readField(releaseDateMapIndex, transaction)).isEmpty()  || !((PersistentMap)readField(moduleDateMapIndex, transaction)).isEmpty());

        } else {
            return true;

        }
    }

    /**
     * Any type other than FEATURES is accepted outright. FEATURES needs a feature whose release
     * matches a release key known to the manager, or at least one issue entry.
     */
    boolean hasContentFor(TranslationFilterType translationfiltertype) {
        Transaction transaction = Transaction.current();
        return (translationfiltertype != TranslationFilterType.FEATURES)  ||
        (((PersistentSet<FeatureNode>)readField(featureNodeSetIndex, transaction)).stream()
            .anyMatch((featurenode) ->
                SummaRoot.current().getSourceCodeStringManager().getReleaseKeys().stream()
                    .anyMatch((releasekey) ->
                        Objects.equals(releasekey.getRelease(), featurenode.getRelease())
                    )
            ) || !((PersistentSet)readField(jiraIssueSetIndex, transaction)).isEmpty());
    }

    boolean matchesSearchText(String s) {
        Transaction transaction = Transaction.current();
        // Case-insensitive substring test; null matches everything, and an empty search text also
        // matches because contains("") is true.
        return (s == null)  ||
        ((String)readField(originalTextIndex, transaction)).toLowerCase()
        .contains(s.toLowerCase());
    }

    /**
     * True when every listed language other than German has a non-empty translation; the German
     * key never needs an entry, and an empty collection returns true.
     */
    boolean isFullyTranslated(Collection<String> collection) {
        Transaction transaction = Transaction.current();
        String s = UILocale.German.getKey();
        for (String s1 : collection) {
            Translation nTranslationT = (Translation)
                ((PersistentMap)readField(translationsIndex, transaction)).get(s1);
            boolean flag = s1.equals(s);
            if (!flag && ((nTranslationT == null) || StringUtil.isEmpty(nTranslationT.getTranslatedText()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rows come out in a fixed order: help topics first; then, for each requested release key in
     * list order, its release entry and the features on its release; then all issue entries and
     * all modules. Releases missing from the list are left out, while issues and modules are never
     * filtered. A key listed twice yields its rows twice.
     */
    List<TranslationColumnValue> getColumnValues(List<ReleaseKey> list) {
        Transaction transaction = Transaction.current();
        List<TranslationColumnValue> list1 = new ArrayList<TranslationColumnValue>();

        for (Iterator<HelpTopicNode> iterator = ((PersistentSet)readField(helpTopicSetIndex, transaction)).iterator();
                iterator.hasNext();) {
            HelpTopicNode helptopicnodeT = iterator.next();
            list1.add(new TranslationColumnValue(TranslationType.HELP_TOPIC, null,
                    helptopicnodeT.createIdentifiableView(), (byte)1, (Data)occurrencesLabel,
                    helptopicnodeT.getSymbol(), InternalURL.create(helptopicnodeT.getObjectID()).toString()));
        }

        // Map keys are unique, so the filter lets through at most one release entry per requested
        // key.
        for (ReleaseKey releasekey : list) {
            ((PersistentMap<ReleaseKey, Date>)readField(releaseDateMapIndex, transaction)).entrySet().stream().filter((entry) ->
                    Objects.equals(entry.getKey(), releasekey)
                ).forEach((entry) ->
                    {
                        list1.add(new TranslationColumnValue(TranslationType.RELEASE, (Date)entry.getValue(), ((ReleaseKey)entry.getKey()).getReleaseKeyName(), (byte)1, (Data)occurrencesLabel));
                    }
                );
            ((PersistentSet<FeatureNode>)readField(featureNodeSetIndex, transaction)).stream().filter((featurenode) ->
                    Objects.equals(releasekey.getRelease(), featurenode.getRelease())
                ).forEach((featurenode) ->
                    {
                        list1.add(new TranslationColumnValue(TranslationType.FEATURE, null, featurenode.createIdentifiableView(), (byte)1, (Data)occurrencesLabel, featurenode.getSymbol(), InternalURL.create(featurenode.getObjectID()).toString()));
                    }
                );
        }

        ((PersistentSet<JiraIssue>)readField(jiraIssueSetIndex, transaction))
            .forEach((jiraissue) ->
                {
                    list1.add(new TranslationColumnValue(TranslationType.JIRAISSUE, null, jiraissue.toString(), (byte)1, (Data)occurrencesLabel,
                            Symbol.BULLET_BLUE_16, jiraissue.getBrowseUrl()));
                }
            );
        ((PersistentMap<PersistentModule, Date>)readField(moduleDateMapIndex, transaction)).forEach((persistentmodule, date) ->
                {
                    list1.add(new TranslationColumnValue(TranslationType.MODULE, date, persistentmodule.toString(), (byte)1, (Data)occurrencesLabel));
                }
            );

        return list1;
    }

    private void scheduleEditEvent() {
        NotificationHandler.current().schedule(new TranslationModelEditEvent(this));
    }

    void schedulePutEvent() {
        NotificationHandler.current().schedule(new TranslationModelPutEvent(this));
    }

    void scheduleRemoveEvent() {
        NotificationHandler.current().schedule(new TranslationModelRemoveEvent(this));
    }

    /**
     * A FINISHED feature throws InputMismatchException. While any release or module is recorded
     * the call returns false. Otherwise the event is scheduled and true is returned even when the
     * feature was already in the set, because the result of add is ignored.
     */
    boolean addFeatureNode(@NotNull FeatureNode featurenode) {
        Transaction transaction = Transaction.current();
        if (featurenode.getState() == FeatureState.FINISHED) {
            throw new InputMismatchException(featurenode.getElementURI() + " is already closed.");
        } else if (!((PersistentMap)readField(releaseDateMapIndex, transaction)).isEmpty()) {
            return false;
        } else if (!((PersistentMap)readField(moduleDateMapIndex, transaction)).isEmpty()) {
            return false;
        } else {
            ((PersistentSet)readField(featureNodeSetIndex, transaction)).add(featurenode);

            scheduleEditEvent();
            return true;
        }

    }

    /**
     * Returns false while a release or module is recorded, or when the issue is already present;
     * only a real addition schedules an event.
     */
    boolean addJiraIssue(@NotNull JiraIssue jiraissue) {
        Transaction transaction = Transaction.current();
        if (!((PersistentMap)readField(releaseDateMapIndex, transaction)).isEmpty()) {
            return false;
        } else if (!((PersistentMap)readField(moduleDateMapIndex, transaction)).isEmpty()) {
            return false;
        } else if (!((PersistentSet)readField(jiraIssueSetIndex, transaction)).add(jiraissue)) {
            return false;
        } else {
            scheduleEditEvent();
            return true;
        }

    }

    boolean addReleaseKey(@NotNull ReleaseKey releasekey) {
        Transaction transaction = Transaction.current();
        // A new key is dated today and clears all feature and issue entries, announced by a single
        // edit event. A key already present keeps its old date and returns false. The presence
        // test relies on the stored date being non-null.
        if (((PersistentMap)readField(releaseDateMapIndex, transaction)).get(releasekey) == null) {
            ((PersistentMap)readField(releaseDateMapIndex, transaction)).put(releasekey, Date.today());

            ((PersistentSet)readField(featureNodeSetIndex, transaction)).clear();
            ((PersistentSet)readField(jiraIssueSetIndex, transaction)).clear();

            scheduleEditEvent();
            return true;
        } else {
            return false;
        }

    }

    boolean addModule(@NotNull PersistentModule persistentmodule) {
        Transaction transaction = Transaction.current();
        // Same rules as addReleaseKey: a new module is dated today and clears features and issues,
        // and an existing module keeps its date.
        if (((PersistentMap)readField(moduleDateMapIndex, transaction)).get(persistentmodule) == null) {
            ((PersistentMap)readField(moduleDateMapIndex, transaction)).put(persistentmodule, Date.today());

            ((PersistentSet)readField(featureNodeSetIndex, transaction)).clear();
            ((PersistentSet)readField(jiraIssueSetIndex, transaction)).clear();

            scheduleEditEvent();
            return true;
        } else {
            return false;
        }

    }

    /**
     * Removes only a feature node; the event is scheduled only when it was actually present.
     */
    public boolean removeOccurrence(@NotNull FeatureNode featurenode) {
        Transaction transaction = Transaction.current();
        boolean flag = ((PersistentSet)readField(featureNodeSetIndex, transaction)).remove(featurenode);

        if (flag) {
            scheduleEditEvent();
        }

        return flag;
    }

    boolean removeJiraIssue(@NotNull JiraIssue jiraissue) {
        Transaction transaction = Transaction.current();
        boolean flag = ((PersistentSet)readField(jiraIssueSetIndex, transaction)).remove(jiraissue);

        if (flag) {
            scheduleEditEvent();
        }

        return flag;
    }

    boolean removeReleaseKey(@NotNull ReleaseKey releasekey) {
        Transaction transaction = Transaction.current();
        // Presence is judged by the removed date being non-null, the same test addReleaseKey uses.
        if (((PersistentMap)readField(releaseDateMapIndex, transaction)).remove(releasekey) != null) {
            scheduleEditEvent();
            return true;
        }

        return false;
    }

    boolean removeModule(@NotNull PersistentModule persistentmodule) {
        Transaction transaction = Transaction.current();
        if (((PersistentMap)readField(moduleDateMapIndex, transaction)).remove(persistentmodule) != null) {
            scheduleEditEvent();
            return true;
        }

        return false;
    }

    void addHelpTopic(HelpTopicNode helptopicnode) {
        Transaction transaction = Transaction.current();
        // add returns false for a topic already linked, so no event is scheduled for duplicates.
        if (((PersistentSet)readField(helpTopicSetIndex, transaction)).add(helptopicnode)) {
            scheduleEditEvent();
        }

    }

    void removeHelpTopic(HelpTopicNode helptopicnode) {
        Transaction transaction = Transaction.current();
        if (((PersistentSet)readField(helpTopicSetIndex, transaction)).remove(helptopicnode)) {
            scheduleEditEvent();
        }

    }

    /**
     * For a non-German key, or German with deviant text set: returns the translation when it is
     * non-empty, otherwise the original text when translation is not necessary. Every other case
     * returns null. Example: "en" with no entry returns null if translationNecessary is true and
     * the original text if it is false; German without deviant text always returns null.
     */
    @Nullable
    String getDisplayText(String s) {
        Transaction transaction = Transaction.current();
        boolean flag = !s.equals((UILocale.German).getKey()) ||
            ((Boolean)readField(hasDeviantGermanTextIndex, transaction)).booleanValue();
        if (flag) {
            String s1 = getTranslatedText(s);
            if (!StringUtil.isEmpty(s1)) {
                return s1;
            } else if (!isTranslationNecessary()) {
                return getOriginalText();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getOriginalText();
    }

    /**
     * Counts occurrences only, not translations or the description. Example: two help topics plus
     * one release give 3.
     */
    private int totalEntrySize() {
        Transaction transaction = Transaction.current();
        return ((PersistentSet)readField(helpTopicSetIndex, transaction)).size() + ((PersistentSet)readField(featureNodeSetIndex, transaction)).size() + ((PersistentMap)readField(releaseDateMapIndex, transaction)).size() + ((PersistentSet)readField(jiraIssueSetIndex, transaction)).size() + ((PersistentMap)readField(moduleDateMapIndex, transaction)).size();
    }

    private Translation getOrCreateTranslation(String s) {
        Transaction transaction = Transaction.current();
        Translation nTranslationT = (Translation)
            ((PersistentMap)readField(translationsIndex, transaction)).get(s);

        // A missing entry is created from the default container for the key and stored at once, so
        // later reads in setTranslatedText see it.
        if (nTranslationT == null) {
            nTranslationT = new Translation(TranslationContainer.getDefaultContainer(s), this);

            ((PersistentMap)readField(translationsIndex, transaction)).put(s, nTranslationT);
        }

        return nTranslationT;
    }

    /**
     * Child elements are written in a fixed order: Translation, IntegrationDate, FeatureNode,
     * JiraIssue output, HelpTopic, ModuleDate. Features and help topics are stored by object id
     * only, and loadFromXML resolves those ids again.
     */
    LNElement toLNElement() {
        Transaction transaction = Transaction.current();
        LNElement lnelement = super.getLNXMLElement("SourceCodeString", false);
        lnelement.setAttribute("originalText", XMLUtil.toString((String)readField(originalTextIndex, transaction)));
        lnelement.setAttribute("translationNecessary", XMLUtil.toString(((Boolean)readField(translationNecessaryIndex, transaction)).booleanValue()));

        lnelement.setAttribute("hasDeviantGermanText", XMLUtil.toString(((Boolean)readField(hasDeviantGermanTextIndex, transaction)).booleanValue()));
        lnelement.setAttribute("applyDeviantTextToSourceCode", XMLUtil.toString(((Boolean)readField(applyDeviantTextIndex, transaction)).booleanValue()));
        PersistentMediaDocument.fillXMLElement(lnelement, (PersistentMediaDocument)readField(descriptionIndex, transaction), "Description");

        Iterator<Translation> iterator = ((PersistentMap)readField(translationsIndex, transaction)).values().iterator();
        while (iterator.hasNext()) {
            Translation translationT = iterator.next();
            lnelement.addChild(translationT.toXmlElement());
        }

        Iterator<Map.Entry<ReleaseKey, Date>> iterator2 = ((PersistentMap)readField(releaseDateMapIndex, transaction)).entrySet().iterator();
        while (iterator2.hasNext()) {
            Map.Entry<ReleaseKey, Date> entry1 = iterator2.next();
            // A release entry whose date is null is left out of the XML, so it is lost on the next
            // load.
            if (entry1.getValue() != null) {
                LNElement lnelementIntegrationDate = new LNElement("IntegrationDate");
                lnelementIntegrationDate.setAttribute("releaseKey", XMLUtil.toString(entry1.getKey().getReleaseKeyName().stringValue()));
                lnelementIntegrationDate.setAttribute("date", Encodings.encodeToXML(entry1.getValue()));
                lnelement.addChild(lnelementIntegrationDate);
            }
        }

        Iterator<FeatureNode> iterator1 = ((PersistentSet)readField(featureNodeSetIndex, transaction)).iterator();
        while (iterator1.hasNext()) {
            FeatureNode featurenodeT = iterator1.next();

            LNElement lnelementFeatureNode = new LNElement("FeatureNode");
            lnelementFeatureNode.setAttribute("objectID", XMLUtil.toString(featurenodeT.getObjectID()));
            lnelement.addChild(lnelementFeatureNode);
        }

        for (Iterator<JiraIssue> iterator3 = ((PersistentSet)readField(jiraIssueSetIndex, transaction)).iterator(); iterator3.hasNext();) {
            JiraIssue jiraissueT = iterator3.next();

            lnelement.addChild(jiraissueT.toXml());
        }

        for (Iterator<HelpTopicNode> iterator4 = ((PersistentSet)readField(helpTopicSetIndex, transaction)).iterator(); iterator4.hasNext();) {
            HelpTopicNode helptopicnodeT = iterator4.next();
            LNElement lnelementHelpTopic = new LNElement("HelpTopic");
            lnelementHelpTopic.setAttribute("objectID", XMLUtil.toString(helptopicnodeT.getObjectID()));
            lnelement.addChild(lnelementHelpTopic);
        }

        Iterator<Map.Entry<PersistentModule, Date>> iterator5 = ((PersistentMap)readField(moduleDateMapIndex, transaction)).entrySet().iterator();
        while (iterator5.hasNext()) {
            Map.Entry<PersistentModule, Date> entry2 = iterator5.next();
            // As with releases, a module entry with a null date is not written.
            if (entry2.getValue() != null) {
                LNElement lnelementModuleDate = new LNElement("ModuleDate");
                lnelementModuleDate.setAttribute("module", XMLUtil.toString(entry2.getKey().toPersistent()));
                lnelementModuleDate.setAttribute("date", Encodings.encodeToXML(entry2.getValue()));
                lnelement.addChild(lnelementModuleDate);
            }
        }

        return lnelement;
    }

    /**
     * Missing attributes default to translationNecessary true and both deviant flags false.
     * Everything is written into collections the calling constructor has already created.
     */
    private void loadFromXML(LNElement lnelement) {
        Transaction transaction = Transaction.current();
        writeField(XMLUtil.getString(lnelement, "originalText"), originalTextIndex, transaction);
        writeField(Boolean.valueOf(XMLUtil.getBoolean(lnelement, "translationNecessary", true)), translationNecessaryIndex, transaction);

        writeField(Boolean.valueOf(XMLUtil.getBoolean(lnelement, "hasDeviantGermanText", false)), hasDeviantGermanTextIndex, transaction);
        writeField(Boolean.valueOf(XMLUtil.getBoolean(lnelement, "applyDeviantTextToSourceCode", false)), applyDeviantTextIndex, transaction);
        PersistentMediaDocument persistentmediadocument = PersistentMediaDocument.fromXMLElement(lnelement, "Description", "description", getObjectID());

        writeField(persistentmediadocument, descriptionIndex, transaction);
        // The raw attribute is stored first and then replaced by its normalized form, so the
        // stored text is always the normalized one.
        writeField(SourceCodeStringManager.normalizeOriginalText((String)readField(originalTextIndex, transaction)), originalTextIndex, transaction);


        // Each translation is keyed by its own language key, so a later element with the same key
        // replaces an earlier one.
        for (Iterator<LNElement> iterator = lnelement.getChildren("Translation").iterator(); iterator.hasNext();) {
            LNElement lnelement1 = iterator.next();
            Translation nTranslationT = new Translation(lnelement1, this);
            ((PersistentMap)readField(translationsIndex, transaction)).put(nTranslationT.getUiLanguageKey(), nTranslationT);
        }

        // Release names resolve only against the manager's current keys; a name with no matching
        // key is dropped, and only the first key with that name is used.
        List<ReleaseKey> releaseKeys = (SummaRoot.current().getSourceCodeStringManager().getReleaseKeys());
        // JavaClassNames elements record a release through their branchKey attribute and date it
        // today.
        for (Iterator<LNElement> it = lnelement.getChildren("JavaClassNames").iterator(); it.hasNext();) {
            LNElement helper = it.next();
            String name = XMLUtil.getString(helper, "branchKey");
            releaseKeys.stream()
                    .filter(rk -> rk.getReleaseKeyName().stringValue().equals(name))
                    .findFirst()
                    .ifPresent(rk -> {
                        Transaction innerTransaction = Transaction.current();
                        ((PersistentMap)readField(releaseDateMapIndex, innerTransaction)).put(rk, Date.today());
                    });
        }
        // IntegrationDate elements are read after JavaClassNames ones, so for the same key their
        // stored date replaces today's date.
        for (Iterator<LNElement> it = lnelement.getChildren("IntegrationDate").iterator(); it.hasNext();) {
            LNElement helper = it.next();
            String name = XMLUtil.getString(helper, "releaseKey");
            Date date = (Date)Encodings.decodeFromXML(helper.getAttribute("date"));
            releaseKeys.stream()
                    .filter(rk -> rk.getReleaseKeyName().stringValue().equals(name))
                    .findFirst()
                    .ifPresent(rk -> {
                        Transaction innerTransaction = Transaction.current();
                        ((PersistentMap)readField(releaseDateMapIndex, innerTransaction)).put(rk, date);
                    });
        }

        Iterator<LNElement> it = lnelement.getChildren("ModuleDate").iterator();
        while (it.hasNext()) {
            LNElement helper = it.next();
            String moduleStr = XMLUtil.getString(helper, "module");
            // Modules are rebuilt from their persistent string, with the date decoded from the
            // same element.
            PersistentModule mod = PersistentModule.fromPersistentString(moduleStr);
            Date date = (Date)Encodings.decodeFromXML(helper.getAttribute("date"));
            ((PersistentMap)readField(moduleDateMapIndex, transaction)).put(mod, date);
        }

        for (it = lnelement.getChildren("FeatureNode").iterator(); it.hasNext();) {
            LNElement helper = it.next();
            // Feature nodes and help topics must already be registered with the
            // IdentifiableManager under these ids; an object of a different type fails the cast
            // with ClassCastException.
            long objectID = XMLUtil.getLong(helper, "objectID");
            ((PersistentSet)readField(featureNodeSetIndex, transaction)).add((FeatureNode)IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectID));
        }

        for (it = lnelement.getChildren("JiraIssue").iterator(); it.hasNext();) {
            LNElement helper = it.next();
            ((PersistentSet)readField(jiraIssueSetIndex, transaction)).add(new JiraIssue(helper));
        }

        Iterator<LNElement> iterator1 = lnelement.getChildren("HelpTopic").iterator();
        while (iterator1.hasNext()) {
            LNElement lnelement2 = iterator1.next();
            long l = XMLUtil.getLong(lnelement2, "objectID");
            ((PersistentSet)readField(helpTopicSetIndex, transaction)).add((HelpTopicNode)IdentifiableManager.current().getIdentifiableThrowRuntimeException(l));
        }
    }

    /**
     * Indexes 0 to 2 belong to the superclass; 3 to 14 map, in the order of the slot constants, to
     * this class's fields. Example: i = 13 gives case 10, translations, matching translationsIndex
     * 10.
     */
    @Override
    public Object _ln_getFieldValue(int i) {
        if (i < 3) {
            return super._ln_getFieldValue(i);
        }
        switch (i - 3) {
        case 0: {
            return translationRQLManager;
        }
        case 1: {
            return originalText;
        }
        case 2: {
            return translationNecessary;
        }
        case 3: {
            return hasDeviantGermanText;
        }
        case 4: {
            return applyDeviantTextToSourceCode;
        }
        case 5: {
            return helpTopicSet;
        }
        case 6: {
            return featureNodeSet;
        }
        case 7: {
            return jiraIssueSet;
        }
        case 8: {
            return releaseDateMap;
        }
        case 9: {
            return moduleDateMap;
        }
        case 10: {
            return translations;
        }
        case 11: {
            return description;
        }
        }
        // Any index above 14 ends here; negative indexes are handed to the superclass.
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public void _ln_setFieldValue(int i, Object o) {
        if (i < 3) {
            super._ln_setFieldValue(i, o);
            return;
        }
        switch (i - 3) {
        case 0: {
            translationRQLManager = (TranslationRQLManager)o;
            return;
        }
        case 1: {
            originalText = (String)o;
            return;
        }
        case 2: {
            translationNecessary = (Boolean)o;
            return;
        }
        case 3: {
            hasDeviantGermanText = (Boolean)o;
            return;
        }
        case 4: {
            applyDeviantTextToSourceCode = (Boolean)o;
            return;
        }
        case 5: {
            helpTopicSet = (PersistentSet)o;
            return;
        }
        case 6: {
            featureNodeSet = (PersistentSet)o;
            return;
        }
        case 7: {
            jiraIssueSet = (PersistentSet)o;
            return;
        }
        case 8: {
            releaseDateMap = (PersistentMap)o;
            return;
        }
        case 9: {
            moduleDateMap = (PersistentMap)o;
            return;
        }
        case 10: {
            translations = (PersistentMap)o;
            return;
        }
        case 11: {
            description = (PersistentMediaDocument)o;
            return;
        }
        }
        throw new IllegalStateException("wrong index: " + i);

    }

    @Override
    public int _ln_getFieldCount() {
        // 3 inherited fields plus the 12 fields handled in the switch statements above.
        return 15;
    }

    /**
     * Uses the same index layout as _ln_getFieldValue, so each name matches the value at that
     * index.
     */
    @Override
    public String _ln_getFieldName(int i) {
        if (i < 3) {
            return super._ln_getFieldName(i);
        }
        switch (i - 3) {
        case 0: {
            return "translationRQLManager";
        }
        case 1: {
            return "originalText";
        }
        case 2: {
            return "translationNecessary";
        }
        case 3: {
            return "hasDeviantGermanText";
        }
        case 4: {
            return "applyDeviantTextToSourceCode";
        }
        case 5: {
            return "helpTopicSet";
        }
        case 6: {
            return "featureNodeSet";
        }
        case 7: {
            return "jiraIssueSet";
        }
        case 8: {
            return "releaseDateMap";
        }
        case 9: {
            return "moduleDateMap";
        }
        case 10: {
            return "translations";
        }
        case 11: {
            return "description";
        }
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public boolean _ln_isSwappedField(int i) {
        if (i < 3) {
            return super._ln_isSwappedField(i);
        }
        // None of this class's fields is marked as swapped; only indexes below 3 defer to the
        // superclass.
        switch (i - 3) {
        case 0: {
            return false;
        }
        case 1: {
            return false;
        }
        case 2: {
            return false;
        }
        case 3: {
            return false;
        }
        case 4: {
            return false;
        }
        case 5: {
            return false;
        }
        case 6: {
            return false;
        }
        case 7: {
            return false;
        }
        case 8: {
            return false;
        }
        case 9: {
            return false;
        }
        case 10: {
            return false;
        }
        case 11: {
            return false;
        }
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    // Field indexes of this class follow the three fields of the superclass.
    private Object readField(int i, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, i + 3, transaction);
    }

    /**
     * Writes go through the change manager instead of assigning the backing field, mirroring
     * readField with the same offset of 3.
     */
    private void writeField(Object o, int i, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, i + 3, o, transaction);
    }

    private Object readSwapField(int i, Transaction transaction) {
        return transaction.readSwapData(this, i + super._ln_getFieldCount());
    }

    private void writeSwapField(Object o, int i, Transaction transaction) {
        transaction.writeSwapData(this, i + super._ln_getFieldCount(), (Data)o);
    }
}
