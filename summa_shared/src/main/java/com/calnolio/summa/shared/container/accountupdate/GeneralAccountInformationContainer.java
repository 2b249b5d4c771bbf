/*
 * Immutable, serializable value holding an account's display name, a colour byte and whether both
 * may be edited; equals and hashCode compare all three fields.
 */
package com.calnolio.summa.shared.container.accountupdate;

import java.io.Serializable;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public class GeneralAccountInformationContainer implements Serializable{

    @NotNull
    private final NameData accountName;
    private final byte color;

    private final boolean nameAndColorEditable;

    /**
     * The colour arrives boxed and is unboxed into the primitive field, so passing a null Byte
     * throws NullPointerException here.
     */
    public GeneralAccountInformationContainer(@NotNull NameData accountName, Byte color, boolean nameAndColorEditable) {
        this.accountName = accountName;
        this.color = color;
        this.nameAndColorEditable = nameAndColorEditable;
    }

    @NotNull
    public NameData getAccountName() {
        return accountName;
    }

    public byte getColor() {
        return color;
    }

    public boolean isNameAndColorEditable() {
        return nameAndColorEditable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeneralAccountInformationContainer that = (GeneralAccountInformationContainer) o;

        if (!accountName.equals(that.accountName)) return false;
        if (color != that.color) return false;
        return nameAndColorEditable == that.nameAndColorEditable;
    }

    @Override
    public int hashCode() {
        int result = accountName.hashCode();
        // The byte is added as a signed value, so a colour of (byte) -1 subtracts 1 from the
        // running hash instead of adding 255.
        result = 31 * result + color;
        result = 31 * result + (nameAndColorEditable ? 1 : 0);
        return result;
    }
}
