/*
 * Collects the settings of a contact search filter and renders them as a readable German summary.
 * Each criterion has an on/off flag plus its values, and the setters store values exactly as
 * given. Within this class only createText, and toString through it, combines the flags, appending
 * one segment per active criterion. Flag nodes live in one map whose Boolean marks a node as
 * selected (false) or negated (true), so the two flag setters overwrite each other. The memo,
 * action and error collections are mutable fields whose getters hand out the live objects.
 */
package com.calnolio.adam.shared;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

public class ContactFilterData implements Serializable {

    /**
     * Filter Persons / Companies
     */
    private boolean filterCompanies = true;               // true/false - true = companies

    /**
     * Filter Sales
     */
    private boolean filterSales = false; // Opening true/false: Use range from fromSales to toSales
    /**
     * Sales bounds, like the employee and zip bounds below, are stored as given and default to 0.
     * createText prints them only when their flag is on.
     */
    private int fromSales;
    private int toSales;

    /**
     * Filter Employees
     */
    private boolean filterEmployees = false; // Opening true/false: Use range from countFrom to countTo
    private int fromEmployees;
    private int toEmployees;

    /**
     * Filter Zip
     */
    private boolean filterZip = false; // Opening true/false: Use range from fromZip to toZip
    private int fromZip;
    private int toZip;

    /**
     * Filter Country
     */
    private boolean filterCountry = false;
    /**
     * Written only by setFilterCountryCode and null until then.
     */
    private String filteredCountry;

    /**
     * Filter LastCheck
     */
    private boolean filterLastCheck = false; // Opening true/false: Check from dateFrom to dateTo
    /**
     * Last-check range. Both ends start at Date.NIL and must stay non-null.
     */
    @NotNull
    private Date fromLastCheck = Date.NIL;
    @NotNull
    private Date toLastCheck = Date.NIL;

    /**
     * Filter Check-Status not given
     **/
    private boolean filterNoCheck = false;

    /**
     * Filter Flag
     */
    private boolean filterFlags = false;
    /**
     * Read and written only through its accessors; createText does not print it.
     */
    private boolean useLogicalAnd = true;

    /**
     * A node that is absent is not used, false means selected, and true means negated, which is
     * printed with NICHT. A node holds at most one of the two states because both setters write
     * the same key.
     */
    private Map<FlagTreeDataNode, Boolean> flagMap = new HashMap<>();

    /**
     * Filter Memos
     */
    private boolean filterMemos = false;
    private boolean containsMemo = true;

    /**
     * A list, so setSelectedMemoType can store the same type more than once. createText prints the
     * types in insertion order.
     */
    private List<MemoType> memoTypeList = new ArrayList<>();

    /**
     * With allUsers false, createText names user in the memo segment.
     */
    private boolean allUsers = false;
    /**
     * With ignoreTime false, createText prints the period from fromTime to toTime.
     */
    private boolean ignoreTime = true;

    @NotNull
    private Date fromTime = Date.NIL;
    @NotNull
    private Date toTime = Date.NIL;
    /**
     * Given to the constructor and replaceable. Its name is read whenever memo text is built with
     * allUsers false, so it must be non-null at that point.
     */
    private IdentifiableView user;

    /**
     * Filter Actions
     */
    private boolean filterActions = false;
    /**
     * A HashSet, so duplicates collapse according to IdentifiableView equality and the printed
     * order is not fixed.
     */
    private Set<IdentifiableView> contactActionSet = new HashSet<>();

    /**
     * Filled only by addError. The errors are appended to the end of createText without
     * separators, in insertion order.
     */
    private List<Data> errors = new ArrayList<>();

    /**
     * The user given here is the one named in the memo text unless allUsers is set.
     */
    public ContactFilterData(IdentifiableView user) {
        this.user = user;
    }

    /**
     * Only a stored false counts as selected; absent or negated nodes give false.
     */
    public boolean isSelected(FlagTreeDataNode node) {
        final Boolean isNegated = flagMap.get(node);
        return isNegated != null && !isNegated;
    }

    public boolean isNegated(FlagTreeDataNode node) {
        final Boolean isNegated = flagMap.get(node);
        return isNegated != null && isNegated;
    }

    /**
     * Persons and companies share the filterCompanies flag, so this returns its inverse and
     * setFilterPersons(true) clears it.
     */
    public boolean isFilterPersons() {
        return !filterCompanies;
    }

    public boolean isFilterCompanies() {
        return filterCompanies;
    }

    public boolean isFilterSales() {
        return filterSales;
    }

    public int getFromSales() {
        return fromSales;
    }

    public int getToSales() {
        return toSales;
    }

    public boolean isFilterEmployees() {
        return filterEmployees;
    }

    public int getFromEmployees() {
        return fromEmployees;
    }

    public int getToEmployees() {
        return toEmployees;
    }

    public boolean isFilterZip() {
        return filterZip;
    }

    public int getFromZip() {
        return fromZip;
    }

    public boolean isFilterCountry() {
        return filterCountry;
    }

    public String getFilteredCountry() {
        return filteredCountry;
    }

    public int getToZip() {
        return toZip;
    }

    public boolean isFilterLastCheck() {
        return filterLastCheck;
    }

    @NotNull
    public Date getFromLastCheck() {
        return fromLastCheck;
    }

    @NotNull
    public Date getToLastCheck() {
        return toLastCheck;
    }

    public boolean isFilterFlags() {
        return filterFlags;
    }

    /**
     * Returns the live map, so changes made through it alter this filter, including the flag text.
     */
    public Map<FlagTreeDataNode, Boolean> getFlagMap() {
        return flagMap;
    }

    /**
     * Keeps the keys mapped to false: for {A=false, B=true} the result is [A]. The order follows
     * HashSet iteration and is not stable.
     */
    public FlagTreeDataNode[] getSelectedFlags() {
        Set<FlagTreeDataNode> flagTreeDataNodeSet = new HashSet<>();
        for (FlagTreeDataNode node : flagMap.keySet()) {
            if (isSelected(node)) {
                flagTreeDataNodeSet.add(node);
            }
        }

        return flagTreeDataNodeSet.toArray(new FlagTreeDataNode[flagTreeDataNodeSet.size()]);
    }

    public boolean isUseLogicalAnd() {
        return useLogicalAnd;
    }

    public void setUseLogicalAnd(boolean useLogicalAnd) {
        this.useLogicalAnd = useLogicalAnd;
    }

    public void setFilterPersons(boolean filterPersons) {
        this.filterCompanies = !filterPersons;
    }

    public void setFilterCompanies(boolean filterCompanies) {
        this.filterCompanies = filterCompanies;
    }

    public void setFilterSales(boolean filterSales) {
        this.filterSales = filterSales;
    }

    public void setFromSales(int fromSales) {
        this.fromSales = fromSales;
    }

    public void setToSales(int toSales) {
        this.toSales = toSales;
    }

    public void setFilterEmployees(boolean filterEmployees) {
        this.filterEmployees = filterEmployees;
    }

    public void setFromEmployees(int countFrom) {
        this.fromEmployees = countFrom;
    }

    public void setToEmployees(int countTo) {
        this.toEmployees = countTo;
    }

    public void setFilterZip(boolean filterZip) {
        this.filterZip = filterZip;
    }

    public void setFromZip(int fromZip) {
        this.fromZip = fromZip;
    }

    public void setToZip(int toZip) {
        this.toZip = toZip;
    }

    public void setFilterCountry(boolean filterCountry) {
        this.filterCountry = filterCountry;
    }

    public void setFilterCountryCode(String filteredCountry) {
        this.filteredCountry = filteredCountry;
    }

    public void setFilterLastCheck(boolean filterLastCheck) {
        this.filterLastCheck = filterLastCheck;
    }

    public void setFromLastCheck(@NotNull Date fromLastCheck) {
        this.fromLastCheck = fromLastCheck;
    }

    public void setToLastCheck(@NotNull Date toLastCheck) {
        this.toLastCheck = toLastCheck;
    }

    public void setFilterFlags(boolean filterFlags) {
        this.filterFlags = filterFlags;
    }

    /**
     * Deselecting removes the node even when it is negated, and selecting replaces a negated mark
     * with false.
     */
    public void setSelected(FlagTreeDataNode node, boolean isSelected) {
        if (!isSelected) {
            flagMap.remove(node);
        } else {
            flagMap.put(node, false);
        }
    }

    /**
     * Mirrors setSelected: negating replaces a selection with true, and un-negating removes the
     * node whatever its state.
     */
    public void setNegated(FlagTreeDataNode node, boolean isNegated) {
        if (!isNegated) {
            flagMap.remove(node);
        } else {
            flagMap.put(node, true);
        }
    }

    /**
     * Starts with Unternehmen or Personen. Then, for each active criterion, it appends a comma and
     * that criterion's segment in a fixed order: sales, employees, zip, country, last check,
     * flags, memos (with actions inside), errors. Example: companies with filterSales on, a range
     * of 1000 to 5000 and everything else off gives Unternehmen followed by the sales phrase, with
     * %1 bound to 1000 and %2 to 5000.
     */
    @NotNull
    public UITextBlock createText() {
        UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
        if (filterCompanies) {
            builder.append(UIText.DE("Unternehmen"));
        } else {
            builder.append(UIText.DE("Personen"));
        }

        if (filterSales) {
            builder.append(", ");
            builder.append(UIText.textDE("Umsatz von %1 bis %2")
                    .param("%1", this.fromSales)
                    .param("%2", this.toSales)
                    .build());
        }

        if (filterEmployees) {
            builder.append(", ");
            builder.append(UIText.textDE("Mitarbeiter von %1 bis %2")
                    .param("%1", this.fromEmployees)
                    .param("%2", this.toEmployees)
                    .build());
        }

        if (filterZip) {
            builder.append(", ");
            builder.append(UIText.textDE("Postleitzahl von %1 bis %2")
                    .param("%1", this.fromZip)
                    .param("%2", this.toZip)
                    .build());
        }

        if (filterCountry) {
            builder.append(", ");
            builder.append(UIText.textDE("Land: %1").param("%1", Text.safeValueOf(filteredCountry)).build());
        }

        // Last check wins: the unchecked-address phrase appears only when filterLastCheck is off
        // and filterNoCheck is on.
        if (filterLastCheck) {
            builder.append(", ");
            builder.append(UIText.textDE("Letzte Pr\u00fcfung von %1 bis %2")
                    .param("%1", this.fromLastCheck)
                    .param("%2", this.toLastCheck)
                    .build());
        } else if (filterNoCheck) {
            builder.append(", ");
            builder.append(UIText.DE("Adresse nicht gepr\u00fcft"));
        }

        if (filterFlags) {
            builder.append(", ");
            builder.append(UIText.DE("Flag(s):"));
            builder.appendSpace();
            // Entries come in HashMap order, and the lookahead hasNext keeps a comma off the last
            // flag. An empty map leaves the text ending in Flag(s): and a space.
            Iterator it = flagMap.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<FlagTreeDataNode, Boolean> entry = (Map.Entry<FlagTreeDataNode, Boolean>) it.next();
                Boolean hasFlag = entry.getValue();

                // A true value marks a negated flag, so NICHT and a space come before its name.
                if (hasFlag) {
                    builder.append(UIText.DE("NICHT"));
                    builder.appendSpace();
                }

                builder.append(entry.getKey().getNameData());

                if (it.hasNext()) {
                    builder.append(", ");
                }
            }
        }

        if (filterMemos) {
            // containsMemo picks the MIT or the OHNE header; both add a comma first and a space
            // after.
            if (containsMemo) {
                builder.append(", ");
                builder.append(UIText.DE("MIT Memo(s):"));
                builder.appendSpace();
            } else {
                builder.append(", ");
                builder.append(UIText.DE("OHNE Memo(s):"));
                builder.appendSpace();
            }

            // The period and user phrases are each wrapped in appendSpace calls, so neighbouring
            // parts get extra spacing. These dates go through toString, unlike the last-check
            // dates, which are passed as Date.
            if (!ignoreTime) {
                builder.appendSpace();
                builder.append(
                        UIText.textDE("im Zeitraum von %1 bis %2")
                                .param("%1", Text.safeValueOf(fromTime.toString()))
                                .param("%2", Text.safeValueOf(toTime.toString()))
                                .build());
                builder.appendSpace();
            }

            // Reads user.getNameData(), so user must be set here.
            if (!allUsers) {
                builder.appendSpace();
                builder.append(
                        UIText.textDE("von Benutzer %1")
                                .param("%1", user.getNameData())
                                .build());
                builder.appendSpace();
            }

            // Memo types are joined with commas in list order, using their toString.
            for (Iterator it = memoTypeList.iterator(); it.hasNext(); ) {
                MemoType memoType = (MemoType) it.next();
                builder.append(memoType.toString());

                if (it.hasNext()) {
                    builder.append(", ");
                }
            }

            // Nested inside the memo branch, so actions are printed only when filterMemos is also
            // on.
            if (filterActions) {
                builder.append(", ");
                builder.append(UIText.DE("MIT Aktion(en):"));
                builder.appendSpace();
                Iterator it = contactActionSet.iterator();
                while (it.hasNext()) {
                    IdentifiableView ca = (IdentifiableView) it.next();
                    builder.append(ca.getNameData());
                    if (it.hasNext()) {
                        builder.append(", ");
                    }
                }
            }
        }

        if (!errors.isEmpty()) {
            for (Data errorText : errors) {
                builder.append(errorText);
            }
        }

        return builder.toUITextBlock();
    }


    /**
     * Rebuilds the summary on every call, so the string always matches the current settings.
     */
    @Override
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString(createText());
    }

    public void setFilterNoCheck(boolean filterNoCheck) {
        this.filterNoCheck = filterNoCheck;
    }

    public boolean isFilterNoCheck() {
        return filterNoCheck;
    }

    public boolean isFilterMemos() {
        return filterMemos;
    }

    public boolean isContainsMemo() {
        return containsMemo;
    }

    /**
     * Live list: edits made through it change the filter directly.
     */
    public List<MemoType> getMemoTypeList() {
        return memoTypeList;
    }

    public void setFilterMemos(boolean filterMemos) {
        this.filterMemos = filterMemos;
    }

    public void setContainsMemo(boolean containsMemo) {
        this.containsMemo = containsMemo;
    }

    public boolean isSelectedMemoType(MemoType memoType) {
        return memoTypeList.contains(memoType);
    }

    /**
     * Selecting appends without a contains check, so repeated calls store duplicates. Deselecting
     * removes one occurrence per call.
     */
    public void setSelectedMemoType(MemoType memoType, boolean selected) {
        if (!selected) {
            memoTypeList.remove(memoType);
        } else {
            memoTypeList.add(memoType);
        }
    }

    public boolean isFilterActions() {
        return filterActions;
    }

    public void setFilterActions(boolean filterActions) {
        this.filterActions = filterActions;
    }

    public void addContactAction(IdentifiableView contactAction) {
        contactActionSet.add(contactAction);
    }

    /**
     * Live set, filled by addContactAction and shrunk by removeContactData.
     */
    public Set<IdentifiableView> getContactActionSet() {
        return contactActionSet;
    }

    public void removeContactData(IdentifiableView contactAction) {
        contactActionSet.remove(contactAction);
    }

    /**
     * Errors only accumulate; nothing in this class clears them, so each one stays in every later
     * summary.
     */
    public void addError(@NotNull Data error) {
        this.errors.add(error);
    }

    @NotNull
    public Date getToTime() {
        return toTime;
    }

    public void setToTime(@NotNull Date toTime) {
        this.toTime = toTime;
    }

    @NotNull
    public Date getFromTime() {
        return fromTime;
    }

    public void setFromTime(@NotNull Date fromTime) {
        this.fromTime = fromTime;
    }

    public boolean isIgnoreTime() {
        return ignoreTime;
    }

    public void setIgnoreTime(boolean ignoreTime) {
        this.ignoreTime = ignoreTime;
    }

    public IdentifiableView getUser() {
        return user;
    }

    public void setUser(IdentifiableView user) {
        this.user = user;
    }

    public boolean isAllUsers() {
        return allUsers;
    }

    public void setAllUsers(boolean allUsers) {
        this.allUsers = allUsers;
    }

}
