/*
 * Describes an expected tree of consolidatable elements for tests and compares it with a real
 * element tree. Static factories o, with_Properties, without_Properties and include_retrograde let
 * a test nest the expected tree in one expression, and include_retrograde splices in a subtree
 * built by a Snapshot. check walks the expected and real trees in step by child index and returns
 * all mismatches as one string, empty when everything matches. Parent links set in the constructor
 * let each error message show the path from the root.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.test;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.childparentsupport.ChildParentSupport;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ln.base_locale.BaseLocaleManager;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConsolidatableSnapshotElement {

    @NotNull
    public static ConsolidatableSnapshotElement o(@NotNull ConsolidatableElementMetaData metaData, @NotNull String name, @NotNull Property[] properties, ConsolidatableSnapshotElement... children) {
        return new ConsolidatableSnapshotElement(metaData, name, properties, children);
    }

    public static Property[] with_Properties(Property... properties) {
        return properties;
    }

    public static Property[] without_Properties() {
        return new Property[]{};
    }

    public static ConsolidatableSnapshotElement include_retrograde(Snapshot snapshot) {
        return snapshot.createSnapshot();
    }

    private ConsolidatableElementMetaData metaData;
    private String name;
    @Nullable
    private ConsolidatableSnapshotElement parent;
    private List<ConsolidatableSnapshotElement> children = new ArrayList<>();
    private List<Property> properties = new ArrayList<>();

    /**
     * Each child gets this element as parent; a child passed to two constructors keeps only the
     * last parent, which changes its error path.
     */
    public ConsolidatableSnapshotElement(@NotNull ConsolidatableElementMetaData metaData, @NotNull String name, @NotNull Property[] properties, ConsolidatableSnapshotElement... children) {
        this.metaData = metaData;
        this.name = name;
        this.properties.addAll(Arrays.asList(properties));

        for (ConsolidatableSnapshotElement child : children) {
            child.parent = this;
            this.children.add(child);
        }
    }

    @NotNull
    public ConsolidatableElementMetaData getMetaData() {
        return metaData;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public ConsolidatableSnapshotElement getParent() {
        return parent;
    }

    public String check(ConsolidatableElement<?> ce) {
        StringBuilder result = new StringBuilder();
        // MetaData is compared by identity, and a mismatch returns at once, since name, children
        // and properties of a different kind of element are not worth comparing.
        if (ce.getMetaData() != metaData) {
            appendError(result, "Wrong MetaData: wanted '" + metaData + "' but found '" + ce.getMetaData() + "'!");
            return result.toString();
        }

        // The name is formatted with the current data format context before comparing, so the
        // expected name must match that formatted text.
        String name = ce.getNameData().format(BaseLocaleManager.getDataFormatContext()).stringValue();
        if (!Util.equals(this.name, name)) {
            appendError(result, "Wrong name: wanted '" + this.name + "' but found '" + name + "'!");
        }

        ChildParentSupport cps = ce.getChildParentSupport();

        for (int i = 0; i < children.size(); i++) {
            ConsolidatableSnapshotElement child = children.get(i);
            try {
                // Children are matched by position: expected child i is compared with actual child
                // i, so a reordered real tree reports errors.
                String childResult = child.check(cps.getChild(i));
                if (!StringUtil.isEmpty(childResult)) {
                    // A nested failure is prefixed with a marker and the 1-based index, e.g. the
                    // second child's errors appear after "*2".
                    result.append("*").append(i + 1).append(childResult);
                }
            } catch (IndexOutOfBoundsException e) {
                appendError(result, "Child not found: wanted type '" + child.getMetaData().toString() + "' with name '" + child.getName() + "'!");
            }
        }

        // Extra real children have no expected partner in the loop above, so only this count check
        // reveals them.
        if (children.size() != cps.getChildCount()) {
            appendError(result, "Wrong child count: wanted '" + children.size() + "' but found '" + cps.getChildCount() + "'!");
        }

        for (Property property : properties) {
            if (!property.check(ce)) {
                appendError(result, "Wrong property: " + property.getName());
            }
        }

        return result.toString();
    }

    private void appendError(StringBuilder builder, String message) {
        builder.append("* ");
        appendPath(builder);
        // For an element "B" under root "A" a line reads "* A>B - Error: <message>" followed by a
        // line break.
        builder
                .append(getName())
                .append(" - Error: ").append(message).append("\n");
    }

    private void appendPath(StringBuilder builder) {
        for (String name : ancestorNames()) {
            builder.append(name).append(">");
        }
    }

    // Names of all ancestors, ordered from the root down to the direct parent
    private List<String> ancestorNames() {
        ConsolidatableSnapshotElement current = getParent();
        List<String> names = new ArrayList<>();
        while (current != null) {
            // Inserting each name at the front turns the upward walk into root-first order.
            names.add(0, current.getName());
            current = current.getParent();
        }
        return names;
    }
}
