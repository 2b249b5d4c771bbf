package com.calnolio.summa.shared.container;

import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.FormatableNode;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * An enumeration of the creatable workspace elements. Role in terms of "what element should be used".
 */
public enum CreatableWorkspaceElement implements FormatableNode {
    /**
     * POSITION accepts positions, accounts, calculated elements (FORMULA, TIME_LINE, SUM),
     * separator lines and references, but not folders.
     */
    POSITION (UIText.DE("Position"), "position", Symbol.BULLET_BLUE_16) {
        @Override
        public boolean supportsChild (CreatableWorkspaceElement childElement) {
            return childElement.equals(POSITION) || childElement.equals(ACCOUNT) || CreatableWorkspaceElement.isCalculated(childElement)
                    || childElement.equals(SEPARATOR_LINE) || isReference(childElement);
        }
    },
    /**
     * SUM, FORMULA and TIME_LINE accept FORMULA as their only child type.
     */
    SUM (UIText.DE("Summenzeile"), "sum", Symbol.SIGN_EQUAL_16) {
        @Override
        public boolean supportsChild (CreatableWorkspaceElement childElement) {
            return childElement.equals(FORMULA);
        }
    },
    FORMULA (UIText.DE("Formel"), "formula", Symbol.BUSINESSEVENT_FORM) {
        @Override
        public boolean supportsChild (CreatableWorkspaceElement childElement) {
            return childElement.equals(FORMULA);
        }
    },
    TIME_LINE (UIText.DE("Zeitreihe"), "timeline", Symbol.SORT_16) {
        @Override
        public boolean supportsChild (CreatableWorkspaceElement childElement) {
            return childElement.equals(FORMULA);
        }
    },
    /**
     * FOLDER accepts every element, including other folders.
     */
    FOLDER(UIText.DE("Ordner"), "folder", Symbol.FOLDER_16) {
        @Override
        public boolean supportsChild (CreatableWorkspaceElement childElement) {
            return true;
        }
    },
    /**
     * These three keep the default supportsChild and accept no children.
     */
    ACCOUNT (UIText.DE("Konto"), "account", Symbol.ACCOUNT_DIFF_16),
    SEPARATOR_LINE (UIText.DE("Trennzeile"), "separator", Symbol.SEPARATOR_16),
    REFERENCE(UIText.DE("Referenz"), "reference", Symbol.REFERENCE_16);
    
    /**
     * persistentName is what workspaces store. It must stay unique across constants, because
     * createFromPersistent returns the first match.
     */
    CreatableWorkspaceElement (@NotNull UIText nameData, String persistentName, @NotNull Symbol symbol) {
        this.nameData = nameData;
        this.persistentName = persistentName;
        this.symbol = symbol;
    }

    /**
     * Checks if childElement can be added to this element.
     * @param childElement the element to add to this element
     * @return <code>true</code> if this element accepts childElement as a child. The default implementation
     * returns <code>false</code>; constants that accept children override it.
     */
    public boolean supportsChild(CreatableWorkspaceElement childElement) {
        return false;
    }

    /**
     * Creates an element from its persistent representation
     * @param persisted The persisted string
     * @return The creatable element
     */
    public static CreatableWorkspaceElement createFromPersistent (String persisted) {
        // The match is exact and case-sensitive. A null or unknown string ends in
        // IllegalArgumentException; null is never returned.
        for (CreatableWorkspaceElement e : values()) {
            if (e.getPersistentName().equals(persisted)) {
                return e;
            }
        }
        throw new IllegalArgumentException("could not create from persistent: "+persisted);
    }

    /**
     * Checks if the workspace element is a calculated element.
     *
     * @param e the element
     * @return <code>true</code> if the element is of instance <code>FORMULA</code>, <code>TIME_LINE</code> or <code>SUM</code>;
     * <code>false</code> otherwise.
     */
    public static boolean isCalculated(CreatableWorkspaceElement e) {
        if ((e == FORMULA) || (e == TIME_LINE) || (e == SUM)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Checks if the workspace element is a reference.
     * @param e the element
     * @return <code>true</code> if the element is of instance <code>REFERENCE</code>, <code>false</code> otherwise.
     */
    public static boolean isReference(CreatableWorkspaceElement e) {
        return e == REFERENCE;
    }
    
    /**
     * Checks if the list contains an element that represents a reference <em>(instance of <code>REFERENCE</code>)</em>.
     * Can be used to check selections and tree paths.
     * 
     * @return <code>true</code> if the list contains a reference, <code>false</code> otherwise.
     */
    public static boolean containsReference(List<CreatableWorkspaceElement> elements) {
        // An empty list yields false, and null elements are skipped as non-references. A null list
        // throws NullPointerException.
        for (CreatableWorkspaceElement element : elements) {
            if (isReference(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    @NotNull
    public Symbol getSymbol() {
        return symbol;
    }
    
    /**
     * Gets the name that should be persisted - which allows to alter the name without changing the persisted state of workspaces.
     * @return The name to persist
     */
    public String getPersistentName () {
        return persistentName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Localised display text only. Use getPersistentName for anything that is stored.
        return DisplayDataFormatContextManager.toDisplayString((Data) nameData);
    }

    @NotNull
    public UIText getNameData () {
        return nameData;
    }
    
    /**
     * Every constant uses the same row format.
     */
    public int getRowFormatID() {
        return Resources.FORMAT_CONTENT_BLACK;
    }

    /**
     * the symbol representing this workspace element
     */
    private final Symbol symbol;
    /**
     * the name of this workspace element
     */
    private final UIText nameData;

    /**
     * the persisted name of this element - represents a human readable id that is used to persist workspaces. 
     */
    private final String persistentName;
}
