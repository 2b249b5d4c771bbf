package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.PersistentAttribute;
import com.calnolio.sarah.shared.datamodel.attribute.ReservedAttribute;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.biintegration.ElementConfigurationContainer;
import com.calnolio.summa.shared.biintegration.ElementHierarchyType;
import com.calnolio.user.database.model.ModelLocaleHolder;
import com.calnolio.user.database.model.UserModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.imdb.DatabaseAccess;
import ln.imdb.PostDatabaseAccessRunner;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * H&auml;lt f&uuml;r ein spezifisches Element eine Liste von Konfigurationsmodi.
 */
@SuppressWarnings({"PMD.AvoidDuplicateLiterals"})
public abstract class IdentifiableDimensionSubset<T1 extends Identifiable, T2> extends FinancialDimensionSubset implements KillingVetoer,
        DefaultObjectGraphMember {
    /** Die Listung der verschiedenen Konfigurationsmodi. */
    private PersistentList<PersistentElementConfiguration<T1>> elementConfigurations;

    /** Konstruktor ohne Parameter. */
    @SuppressWarnings({"PMD.ConstructorCallsOverridableMethod"})
    protected IdentifiableDimensionSubset(Name name) {
        // The constructors call overridable notification methods. Subclass fields are not yet
        // assigned while this runs, so overrides must not depend on them.
        super(name);

        elementConfigurations = new PersistentArrayList<>();
    }

    /**
     * Konstruktor, um aus dem String das Element zu setzen.
     * @param xml LNXML Objekt
     */
    @SuppressWarnings({"PMD.ConstructorCallsOverridableMethod"})
    public IdentifiableDimensionSubset(LNElement xml) {
        // The superclass reads its own part of the XML first. The list must exist before
        // loadElementConfigurations fills it.
        super(xml);

        elementConfigurations = new PersistentArrayList<>();
        loadElementConfigurations(xml);
    }

    /**
     * Konstruktor zum Kopieren.
     * @param other Das zu kopierende Objekt.
     */
    protected IdentifiableDimensionSubset(IdentifiableDimensionSubset<T1, T2> other) {
        super(other);

        elementConfigurations = new PersistentArrayList<>();

        // Entries are collected in a separate list and not added to the field directly.
        // replaceElementConfigurations clears its target first and then fires the listener and
        // vetoer notifications.
        List<PersistentElementConfiguration<T1>> newElementConfigurations = new ArrayList<>();

        for (PersistentElementConfiguration<T1> persistentElementConfiguration : other.elementConfigurations) {
            // Each entry goes through createCopy instead of being shared by reference with the
            // source subset.
            newElementConfigurations.add(persistentElementConfiguration.createCopy());
        }

        replaceElementConfigurations(newElementConfigurations);
    }

    /**
     * Liefert alle konfigurierten Elemente.
     * @return Liste
     */
    public List<PersistentElementConfiguration<T1>> getElementConfiguration() {
        // This is a read-only view of the live list, so later replacements show through it.
        // Changes must go through replaceElementConfigurations so that listeners and kill vetoes
        // are refreshed.
        return Collections.unmodifiableList(elementConfigurations);
    }

    /**
     * Liefert das korrigierte Element zur objectID.
     * @param objectID die ObjectID des zu exportierenden POs
     * @return Name
     */
    abstract String getChangedElementID(T2 objectID);

    /**
     * Liefert den Namen des Elementes, der beim Export verwendet wird, fuer das angegebene Identifiable.
     * @param identifiable Das Element.
     * @return Der Name.
     */
    public final String getElementName(final T1 identifiable) {
        // The attribute key chooses the export name. OID gives the object ID as text (ID 4711
        // becomes "4711"). NAME gives the object's name. USER_DEPENDENT_MODEL_LOCALE uses the
        // current user's locale key as the attribute key. Any other key is looked up as an
        // attribute.
        String key = getElementNameAttribute().getKey();

        if (key.equals(ReservedAttribute.OID.getKey())) {
            return Long.toString(identifiable.getObjectID());
        } else if (key.equals(ReservedAttribute.NAME.getKey())) {
            return identifiable.getNameAsString();
        } else if (key.equals(ReservedAttribute.USER_DEPENDENT_MODEL_LOCALE.getKey())) {
            ModelLocaleHolder holder = UserModel.currentUser().getModelLocale();

            // Without a locale holder, the plain name is used instead of an attribute lookup.
            if (holder == null) {
                // Prüfung könnte (bzw. sollte) theoretisch nicht nötig sein. Theroretisch ;)
                return identifiable.getNameAsString();
            }

            // UserModel.getModelLocale().getKey() enthält unter Umständen den fremdsprachigen oder den
            // deutschen String. Kann leider nichts gemacht werden, da die AttributeValue-Lookups nun
            // mal stark an Strings hängen (CM.current().getAttributeValue(ModelObject, Attribute))
            return resolveAttributeName(getAttributable(identifiable), holder.getKey());
        }

        return resolveAttributeName(getAttributable(identifiable), key);
    }

    /**
     * Stellt die Daten f&uuml;r das Panel bereit.
     *
     * @return Map mit den Daten.
     */
    @Override
    @NotNull
    public Map<String, Object> getPanelData() {

        // Daten von der Superklasse holen
        Map<String, Object> data = super.getPanelData();

        // This key must match the one read in setPanelData.
        data.put("elementConfiguration", getElementConfigurationContainers());

        return data;
    }

    /**
     * Verarbeitet die Daten der &Uuml;bernahmeseite.
     *
     * @param data map mit den Inhalten des Formulars
     */
    @Override
    public void setPanelData(Map<String, Object> data) {

        // Daten in die Superklasse hochreichen
        super.setPanelData(data);

        // Elementkonfiguration abrufen
        List<ElementConfigurationContainer> elementConfigurationContainers = (List<ElementConfigurationContainer>) data
                .get("elementConfiguration");

        // Neue Elementkonfigurationsliste aufbauen.
        List<PersistentElementConfiguration<T1>> elementConfigurations = new ArrayList<>();

        // The map must hold this key, or iterating null throws. An empty list clears the
        // configuration. If one object ID cannot be resolved, the method throws before anything is
        // replaced.
        for (ElementConfigurationContainer elementConfigurationContainer : elementConfigurationContainers) {
            Identifiable identifiable = IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                    elementConfigurationContainer.getIdentifiableView().getObjectID());

            // The cast to T1 is unchecked, so an identifiable of the wrong type is not rejected
            // here.
            elementConfigurations.add(new PersistentElementConfiguration<>((T1) identifiable, elementConfigurationContainer
                    .getHierarchyType()));
        }

        // Validation runs before the replace, so input that throws here leaves the current
        // configuration unchanged. Subclasses may update their own state inside this call.
        validateElementConfiguration(elementConfigurations);

        replaceElementConfigurations(elementConfigurations);
    }

    @Override
    public void register(ListenerRegistrationHelper listenerRegistrationHelper) {
        super.register(listenerRegistrationHelper);

        // Only elements that are listener subjects are registered. These are the ones whose
        // deletion can reach subjectKilled.
        for (PersistentElementConfiguration<T1> elementConfiguration : elementConfigurations) {
            if (elementConfiguration.getElement() instanceof PersistentListenerSubject) {
                listenerRegistrationHelper.register((PersistentListenerSubject) elementConfiguration.getElement());
            }
        }
    }

    @Override
    public void fillKillingVetos(KillingVetoableSet killingVetoableSet) {
        // Every element whose hierarchy type is neither NEXT nor ALL_NEXT blocks its own deletion.
        for (PersistentElementConfiguration<T1> elementConfiguration : elementConfigurations) {
            ElementHierarchyType hierarchyType = elementConfiguration.getHierarchyType();

            if (hierarchyType == ElementHierarchyType.NEXT) {
                // Bei den Elementtypen NEXT darf das konfigurierte Element gelöscht werden.
                continue;
            }

            if (hierarchyType == ElementHierarchyType.ALL_NEXT) {
                // Analog zu 'ElementHierarchyType.NEXT'
                continue;
            }

            // Alle anderen Hierarchietypen werden vor dem Löschen geschützt.
            killingVetoableSet.add(elementConfiguration.getElement());
        }
    }

    @Override
    public void subjectKilled(PersistentListenerSubject persistentListenerSubject) {
        super.subjectKilled(persistentListenerSubject);

        // Entries are removed through the iterator so the loop can drop them while walking the
        // list.
        for (Iterator<PersistentElementConfiguration<T1>> iter = elementConfigurations.iterator(); iter.hasNext(); ) {
            PersistentElementConfiguration<T1> elementConfiguration = iter.next();

            if (elementConfiguration.shouldRemove(persistentListenerSubject)) {
                iter.remove();
            }
        }
    }

    /**
     * Liefert den HierarchyCreator f&uuml;r diesen Subtyp.
     * @return Der spezielle HierarchyCreator.
     */
    @Override
    public abstract AbstractIdentifiableHierarchyCreator<T2, T1, ?, ?> getHierarchyCreator();

    /**
     * F&uuml;gt einen PostDatabaseAccessRunner
     * hinzu, der die Elementkonfiguration sowie deren Hierarchien pr&uuml;ft.
     * @param name der Name des Runnables
     */
    protected final void addPostDatabaseAccessRunner(String name) {
        DatabaseAccess databaseAccess = DatabaseAccess.current();

        // A runner is added only once per name. Later calls with the same name keep the first
        // runner.
        PostDatabaseAccessRunner postDatabaseAccessRunner = databaseAccess.getPostDatabaseAccessRunner(name);
        if (postDatabaseAccessRunner == null) {
            databaseAccess.addPostDatabaseAccessRunner(name, () -> {
                // The lambda reads the configuration when it runs, not when it is registered. A
                // validation IllegalArgumentException becomes a user-facing error naming this
                // dimension.
                try {
                    /* Nutze den HierarchyCreator, da ist nämlich die Validierung drin. */
                    getHierarchyCreator().validateElementConfiguration(getElementConfiguration());
                } catch (IllegalArgumentException e) {
                    throw new IllegalUserActionException(UIText.textDE(
                            "Der Vorgang ist nicht zulässig, da die Konfiguration der Elemente in der Dimension '%1' der BI-Integration invalide werden würde!").param("%1",
                            (Data) getName()).build());
                }
            });
        }
    }

    /**
     * Liefert das Attributable-Objekt zum jeweiligen Objekt.
     * @param identifiable Das zugehörige PO.
     * @return Das AttributableObject.
     */
    protected Attributable getAttributable(final T1 identifiable) {
        // Returns null for non-Attributable objects, which resolveAttributeName turns into
        // "#NOT_DEFINED#".
        return identifiable instanceof Attributable ? (Attributable) identifiable : null;
    }

    /**
     * Prüft die übergebene Elementkonfiguration.
     * @param elementConfigurations Die übergebene Elementkonfiguration.
     */
    protected abstract void validateElementConfiguration(List<PersistentElementConfiguration<T1>> elementConfigurations);

    /**
     * L&ouml;st das angegebene Attribut am Attributable auf.
     * @param attributable Das zu analysierende Attributable.
     * @param attributeKey Key, des zu interpretierenden Attributable.
     * @return Das gefundene Attribut bzw. der Name des Attributables.
     */
    private static String resolveAttributeName(Attributable attributable, String attributeKey) {
        // Only keys of attributes assigned to the attributable's dimension are resolved. An
        // assigned attribute without a value falls back to the object's name.
        if (attributable != null) {
            for (PersistentAttribute attribute : (List<PersistentAttribute>) (List) SummaRoot.current().getAttributeModel().getAllAttributesAssignedToAttributableDimension(
                    attributable.getAttributableDimensionType())) {
                if (attribute.getKey().equals(attributeKey)) {
                    Object value = SummaRoot.current().getAttributeValueModel().getAttributeValue(attributable, attributeKey);

                    return value == null ? attributable.getNameAsString() : value.toString();
                }
            }
        }

        // Used when the object is not Attributable or the key matches no assigned attribute.
        return "#NOT_DEFINED#";
    }

    /**
     * Ersetzt die aktuelle Konfigurationsliste.
     * @param newElementConfigurations Die neu zu setzende Konfigurationsliste.
     */
    private void replaceElementConfigurations(List<PersistentElementConfiguration<T1>> newElementConfigurations) {
        // The argument must not be this field itself, because clear would empty it before addAll.
        // Order is kept. Both notifications follow so listener registration and kill vetoes match
        // the new list.
        elementConfigurations.clear();
        elementConfigurations.addAll(newElementConfigurations);

        fireListenerModified();
        fireVetoerModified();
    }

    /**
     * Liefert alle ElementConfigurationContainer.
     *
     * @return Liste von ElementConfigurationContainer.
     */
    private List<ElementConfigurationContainer> getElementConfigurationContainers() {
        List<ElementConfigurationContainer> result = new ArrayList<>();

        for (PersistentElementConfiguration<T1> elementConfiguration : elementConfigurations) {
            result.add(elementConfiguration.createContainer());
        }

        return result;
    }

    /**
     * L&auml;dt die Elementkonfigurationen.
     * @param xml LNElement
     */
    private void loadElementConfigurations(LNElement xml) {
        // Without matching children the configuration becomes empty. Entries keep their XML order.
        List<LNElement> elementConfigurationElements = xml.getChildren("ElementConfiguration");

        List<PersistentElementConfiguration<T1>> newElementConfigurations = new ArrayList<>();

        for (LNElement elementConfigurationElement : elementConfigurationElements) {
            newElementConfigurations.add(new PersistentElementConfiguration<T1>(elementConfigurationElement));
        }

        replaceElementConfigurations(newElementConfigurations);
    }

    /**
     * Erzeugt das XML Element des Objektes.
     * @param tagName String
     * @return LNElement
     */
    @Override
    public LNElement getLNXMLElement(String tagName) {
        LNElement result = super.getLNXMLElement(tagName);

        for (PersistentElementConfiguration<T1> elementConfiguration : elementConfigurations) {
            // This tag name must match the one read in loadElementConfigurations.
            result.addChild(elementConfiguration.getXMLElement("ElementConfiguration"));
        }

        return result;
    }

    private static int STATE_NONE = 0;

    private static int STATE_SET = 1;
    /**
     * {@inheritDoc}
     */
    @Override
    public Object _ln_getFieldValue(final int index) {
		// Indices 0 to 8 belong to the superclass, and index 9 is elementConfigurations. The
		// offset must track the superclass field count.
		if (index < 9) {
			return super._ln_getFieldValue(index);
		}

        switch (index - 9) {
			case 0 :
				return this.elementConfigurations;
        }

        throw new IllegalStateException("wrong index: " + index);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void _ln_setFieldValue(final int index, final Object value) {
		if (index < 9) {
			super._ln_setFieldValue(index, value);
			return;
		}

        switch (index - 9) {
			case 0 :
				this.elementConfigurations = (PersistentList<PersistentElementConfiguration<T1>>) value;
				return;
        }

        throw new IllegalStateException("wrong index: " + index);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public int _ln_getFieldCount() {
        // 9 inherited fields plus elementConfigurations.
        return 10;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public String _ln_getFieldName(final int index) {
		if (index < 9) {
			return super._ln_getFieldName(index);
		}

        switch (index - 9) {
			case 0 :
				return "elementConfiguration";
        }

        throw new IllegalStateException("wrong index: " + index);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean _ln_isSwappedField(final int index) {
		if (index < 9) {
			return super._ln_isSwappedField(index);
		}

        switch (index - 9) {
			case 0 :
            	return false;
        }

        throw new IllegalStateException("wrong index: " + index);
    }

    private Object getFieldValueInTransaction(final int index, final Transaction tx) {
        return this._ln_getChangeManager(tx).getFieldValue(this, index + 9, tx);
	}

    private void setFieldValueInTransaction(final Object value, final int index, final Transaction tx) {
        this._ln_getChangeManager(tx).setFieldValue(this, index + 9, value, tx);
    }

    private Object readSwapField(final int index, final Transaction tx) {
        return tx.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(final Object value, final int index, final Transaction tx) {
        tx.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
    }

    // These constructors do not create the list. The field stays null until set through
    // _ln_setFieldValue with index 9.
    public IdentifiableDimensionSubset(final LogConstructorElement el) {
        super(el);
    }

    public IdentifiableDimensionSubset(final InstanceConstructorElement el) {
        super(el);
    }
}
