/*
 * Editable memo record linked to a user and optionally a contact, company and person, with type,
 * timestamp, name and rich-text description. An OID of -1 marks a memo not yet stored. The short
 * constructor creates such a memo stamped with the current time. Each setter compares against the
 * current value and, only on a real change, sets the modified flag and returns true. hasChanged
 * reports either condition, new or modified. Memos sort by timestamp, then by name.
 */
package com.calnolio.adam.shared;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.MediaDocument;

import java.io.Serializable;

import ln.base_data.text.NameData;
import ln.base_data.time.point.UTC;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class MemoContainer implements Serializable, Comparable<MemoContainer> {

    /**
     * Set by any setter that changes a value.
     */
    private boolean modified = false; //if memoOID == -1 means new Memo
    private long memoOID;

    private IdentifiableView user;
    private IdentifiableView contact;
    private IdentifiableView company;
    private IdentifiableView person;

    private MemoType type;
    private UTC dateAndTimeUTC;
    private NameData name;
    private MediaDocument description;

    public MemoContainer(IdentifiableView ivUser, MemoType memoTyp, @NotNull NameData name, MediaDocument description) {
        // New memos start with no contact, company or person and the current time.
        this(-1, ivUser, null, null, null, memoTyp, UTC.now(), name, description);
    }

    public MemoContainer(long memoOID, IdentifiableView ivUser, IdentifiableView ivContact, IdentifiableView ivCompany, IdentifiableView ivPerson, MemoType memoTyp, @NotNull UTC dateAndTimeUTC, @NotNull NameData name, MediaDocument description) {
        this.memoOID = memoOID;
        this.user = ivUser;
        this.contact = ivContact;
        this.company = ivCompany;
        this.person = ivPerson;
        this.type = memoTyp;
        this.dateAndTimeUTC = dateAndTimeUTC;
        this.name = name;
        this.description = description;
    }

    @Override
    public int compareTo(@NotNull MemoContainer memo) {
        // Both timestamps must be non-null. Equal times fall back to comparing names with the
        // current locale's format context.
        int result = dateAndTimeUTC.compareTo(memo.dateAndTimeUTC);
        if (result != 0)
            return result;
        else
            return name.compareTo(memo.name, BaseLocaleManager.getDataFormatContext());
    }

    public boolean hasDescription() {
        return description != null && !description.isEmpty();
    }

    /**
     * Returns true when the content of this object has been modified
     *
     * @return true if this object has been changed, otherwise false
     */
    public boolean hasChanged() {
        // A new memo counts as changed even if no setter ran.
        return modified || memoOID == -1;
    }

    public boolean isNew() {
        return memoOID == -1;
    }

    public long getMemoOID() {
        return memoOID;
    }

    public IdentifiableView getUser() {
        return user;
    }

    /**
     * @param newUser the new user
     * @return true if modified
     */
    public boolean setUser(IdentifiableView newUser) {
        // The incoming user is stripped before the comparison, so the stored value is the stripped
        // view.
        if (newUser != null)
            newUser = newUser.strip();
        if (!user.equals(newUser)) {
            user = newUser;
            modified = true;
            return true;
        }
        return false;
    }

    public IdentifiableView getContact() {
        return contact;
    }

    public IdentifiableView getCompany() {
        return company;
    }

    public IdentifiableView getPerson() {
        return person;
    }

    public MemoType getType() {
        return type;
    }

    @NotNull
    public UTC getDateAndTimeUTC() {
        return dateAndTimeUTC;
    }

    public NameData getName() {
        return name;
    }

    public MediaDocument getDescription() {
        return description;
    }

    /**
     * @param newDateUTC the new date
     * @return true if modified
     */
    public boolean setDateAndTimeUtc(@NotNull UTC newDateUTC) {
        // Util.equals decides whether this is a change; setting the same value leaves modified
        // untouched and returns false.
        if (!Util.equals(dateAndTimeUTC, newDateUTC)) {
            dateAndTimeUTC = newDateUTC;
            modified = true;
            return true;
        }
        return false;
    }

    public boolean setType(MemoType newMemoType) {
        if (!Util.equals(type, newMemoType)) {
            type = newMemoType;
            modified = true;
            return true;
        }
        return false;
    }

    public boolean setName(NameData newName) {
        if (!Util.equals(name, newName)) {
            name = newName;
            modified = true;
            return true;
        }
        return false;
    }

    public boolean setDescription(MediaDocument newDescription) {
        if (!Util.equals(description, newDescription)) {
            description = newDescription;
            modified = true;
            return true;
        }
        return false;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MemoContainer that = (MemoContainer) o;

        if (memoOID != that.memoOID) return false;
        if (company != null ? !company.equals(that.company) : that.company != null) return false;
        if (contact != null ? !contact.equals(that.contact) : that.contact != null) return false;
        if (!dateAndTimeUTC.equals(that.dateAndTimeUTC)) return false;
        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        // The cast makes the call resolve to equals(Object).
        if (name != null ? !((Object) name).equals(that.name) : that.name != null) return false;
        if (person != null ? !person.equals(that.person) : that.person != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (user != null ? !user.equals(that.user) : that.user != null) return false;

        return true;
    }

    public int hashCode() {
        // Uses only the OID, which every pair of equal memos shares. For example, OID 5 hashes to
        // 5, and every new memo with OID -1 hashes to 0: -1 XOR (-1 >>> 32) is 0xFFFFFFFF00000000,
        // whose low 32 bits are 0.
        return (int) (memoOID ^ (memoOID >>> 32));
    }
}
