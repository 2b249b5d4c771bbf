/*
 * Stores one filled-in criterion of a form: a link to an EmployeeFormEntry, an employee rating and
 * a team-leader rating (NO_RATING, -1, when unset), and two optional comment documents. Every read
 * and write goes through readField/writeField and the current Transaction's change manager,
 * indexed by the *_FIELD constants, instead of touching the Java fields directly. Data arrives
 * from XML restore, from a UI model map whose keys come from buildKey, or by copying another
 * entry. It leaves as a model map, XML, statistics, and per-getter reads used by RQL. Every method
 * calls Transaction.current(), so a transaction must be active.
 */
package com.calnolio.adam.database.model.employee;

import com.calnolio.adam.shared.employee.CategoryRatingStatistics;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.FormularRatingStatistics;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;

import java.util.Map;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

@Persistent
public class FilledFormEntry extends DefaultPersistentObject implements DefaultObjectGraphMember
{
    /**
     * Written as the "version" attribute by toXMLElement; when the XML constructor finds any
     * version attribute it skips normalizeRating.
     */
    private static String VERSION = "version1";
    
    /**
     * Highest rating on the current scale; in updateByAndCheck a rating equal to it needs no
     * justifying comment.
     */
    private static int MAX_RATING = 2;
    /**
     * Marks a rating as not yet given; hasFilledEmployeeData and the RQL reader both treat -1 as
     * unset.
     */
    private static int NO_RATING = -1;
    
    /**
     * Backing storage filled by _ln_setFieldValue; methods of this class read the values through
     * readField rather than these fields.
     */
    private EmployeeFormEntry formEntry;

    private int employeeRating;
    
    private int teamLeaderRating;
    
    private PersistentMediaDocument employeeComment;
    
    private PersistentMediaDocument teamLeaderComment;

    /**
     * These indices must stay in step with the case order in _ln_getFieldName, _ln_getFieldValue,
     * _ln_setFieldValue and _ln_isSwappedField.
     */
    private static int FORM_ENTRY_FIELD = 0;

    private static int EMPLOYEE_RATING_FIELD = 1;

    private static int TEAM_LEADER_RATING_FIELD = 2;

    private static int EMPLOYEE_COMMENT_FIELD = 3;

    private static int TEAM_LEADER_COMMENT_FIELD = 4;

    private static int FIELD_COUNT = 5;

    /**
     * Both ratings start as NO_RATING and both comment fields are left unwritten.
     */
    public FilledFormEntry(
        EmployeeFormEntry employeeFormEntry)
    {
        Transaction txn = Transaction.current();
        writeField(employeeFormEntry, FORM_ENTRY_FIELD, txn);
        writeField(NO_RATING, EMPLOYEE_RATING_FIELD, txn);
        writeField(NO_RATING, TEAM_LEADER_RATING_FIELD, txn);
    }
    
    public FilledFormEntry(
        Identifiable filledForm,
        LNElement element)
    {
        super();
        Transaction txn = Transaction.current();
        // Resolves the form entry from the "formEntryOID" attribute that toXMLElement writes.
        EmployeeFormEntry employeeFormEntry = (EmployeeFormEntry)XMLRestoreContext.getIdentifiableThrowRuntimeException(
            element,
            "formEntryOID");
        writeField(employeeFormEntry, FORM_ENTRY_FIELD, txn);
        writeField(
            XMLUtil.getInteger(element, "employeeRating"),
            EMPLOYEE_RATING_FIELD,
            txn);
        writeField(
            XMLUtil.getInteger(element, "teamLeaderRating"),
            TEAM_LEADER_RATING_FIELD,
            txn);
        // Both comment documents are restored under the object ID of the owning filled form.
        writeField(
            PersistentMediaDocument.fromXMLElement(
                element,
                "employeeComment",
                null,
                filledForm.getObjectID()),
            EMPLOYEE_COMMENT_FIELD,
            txn);
        writeField(
            PersistentMediaDocument.fromXMLElement(
                element,
                "teamLeaderComment",
                null,
                filledForm.getObjectID()),
            TEAM_LEADER_COMMENT_FIELD,
            txn);
        // A missing version attribute marks data on the older scale, so the raw ratings just
        // written are read back and re-mapped; for example a stored 5 becomes 3.
        String version = XMLUtil.getStringOrNull(element, "version");
        if(version == null)
        {
            writeField(
                normalizeRating((Integer)readField(EMPLOYEE_RATING_FIELD, txn)),
                EMPLOYEE_RATING_FIELD,
                txn);
            writeField(
                normalizeRating((Integer)readField(TEAM_LEADER_RATING_FIELD, txn)),
                TEAM_LEADER_RATING_FIELD,
                txn);
        }
    }

    /**
     * Adds nothing unless the employee has rated. Otherwise it adds the employee rating and
     * comment to the category statistics under a key such as prefix "employee_" plus the entry OID
     * plus ".category_rating_statistics_", which is the same key the RQL reader builds.
     */
    void addToStatistics(
        @NotNull
        String employeeRatingManyPrefix,
        FormularRatingStatistics formularRatingStatistics)
    {
        Transaction txn = Transaction.current();
        if(!hasFilledEmployeeData())
        {
            return;
        }
        
        CategoryRatingStatistics categoryRatingStatistics =
            formularRatingStatistics.getOrCreateCategoryRatingStatistics(
                buildKey(
                    employeeRatingManyPrefix,
                    "category_rating_statistics_"));
        categoryRatingStatistics.add(
            (Integer)readField(EMPLOYEE_RATING_FIELD, txn),
            (
                (PersistentMediaDocument)readField(EMPLOYEE_COMMENT_FIELD, txn) == null? null
                    :
                    ((PersistentMediaDocument)readField(EMPLOYEE_COMMENT_FIELD, txn)).createMediaDocument()));
    }

    /**
     * Writes six values under buildKey(modelPrefix, ...) keys. A missing comment or missing entry
     * description is put as an empty MediaDocument, so the map never holds null for those keys.
     */
    public void fillPanelData(
        @NotNull
        String modelPrefix,
        Map<String, Object> modelObjects)
    {
        Transaction txn = Transaction.current();
        modelObjects.put(
            buildKey(modelPrefix, "employeeRating"),
            ((Integer)readField(EMPLOYEE_RATING_FIELD, txn)).intValue());
        modelObjects.put(
            buildKey(modelPrefix, "teamLeaderRating"),
            ((Integer)readField(TEAM_LEADER_RATING_FIELD, txn)).intValue());
        modelObjects.put(
            buildKey(modelPrefix, "employeeComment"),
            getEmployeeCommentDocument());
        modelObjects.put(
            buildKey(modelPrefix, "teamLeaderComment"),
            getTeamLeaderCommentDocument());
        modelObjects.put(
            buildKey(modelPrefix, "formEntryTitle"),
            ((EmployeeFormEntry)readField(FORM_ENTRY_FIELD, txn))
                .getNameData());
        PersistentMediaDocument des =
            ((EmployeeFormEntry)readField(FORM_ENTRY_FIELD, txn))
                .getPersistentDocument();
        modelObjects.put(
            buildKey(modelPrefix, "formEntryDescription"),
            des == null? new MediaDocument() : des.createMediaDocument());
    }

    /**
     * Reverse of fillPanelData on the same keys. The two rating keys must hold Integer values,
     * since unboxing a null value throws NullPointerException. Each comment is merged into the
     * existing persistent document by PersistentMediaDocument.updateBy.
     */
    public void updateBy(
        Identifiable filledFormEntry,
        @NotNull
        String modelPrefix,
        Map<String, Object> modelObjects)
    {
        Transaction txn = Transaction.current();
        MediaDocument employeeComment = (MediaDocument)modelObjects
            .get(buildKey(modelPrefix, "employeeComment"));
        MediaDocument teamLeaderComment = (MediaDocument)modelObjects
            .get(buildKey(modelPrefix, "teamLeaderComment"));
        
        writeField(
            ((Integer)modelObjects.get(buildKey(modelPrefix, "employeeRating"))).intValue(),
            EMPLOYEE_RATING_FIELD,
            txn);
        
        writeField(
            ((Integer)modelObjects.get(buildKey(modelPrefix, "teamLeaderRating"))).intValue(),
            TEAM_LEADER_RATING_FIELD,
            txn);
        
        writeField(
            PersistentMediaDocument.updateBy(
                (PersistentMediaDocument)readField(EMPLOYEE_COMMENT_FIELD, txn),
                employeeComment,
                filledFormEntry.getObjectID()),
            EMPLOYEE_COMMENT_FIELD,
            txn);
        
        writeField(
            PersistentMediaDocument.updateBy(
                (PersistentMediaDocument)readField(TEAM_LEADER_COMMENT_FIELD, txn),
                teamLeaderComment,
                filledFormEntry.getObjectID()),
            TEAM_LEADER_COMMENT_FIELD,
            txn);
    }

    /**
     * Always applies updateBy first, then checks the result, so changes are stored even when false
     * is returned. False means only that a required comment is missing. From phase TALK onward no
     * check is made. Roles other than EMPLOYEE and SUPERVISOR always pass.
     */
    public boolean updateByAndCheck(
        Identifiable filledFormEntry,
        EmployeeRole role,
        Phase phase,
        @NotNull
        String modelPrefix,
        Map<String, Object> modelObjects)
    {
        Transaction txn = Transaction.current();
        updateBy(filledFormEntry, modelPrefix, modelObjects);

        if(phase.isEqualOrLater(Phase.TALK))
        {
            return true;
        }
        
        MediaDocument employeeComment = (MediaDocument)modelObjects
            .get(buildKey(modelPrefix, "employeeComment"));
        MediaDocument teamLeaderComment = (MediaDocument)modelObjects
            .get(buildKey(modelPrefix, "teamLeaderComment"));

        if(role == EmployeeRole.EMPLOYEE)
        {
            // An employee rating below MAX_RATING requires a comment. For example, rating 1 with
            // an empty comment returns false, while rating 2 or -1 passes.
            if((Integer)readField(EMPLOYEE_RATING_FIELD, txn) != MAX_RATING
                && (Integer)readField(EMPLOYEE_RATING_FIELD, txn) != NO_RATING)
            {
                if(employeeComment == null || employeeComment.isEmpty())
                {
                    return false;
                }
            }
        }

        // The supervisor needs a comment only when the team-leader rating is set, below
        // MAX_RATING, and differs from the employee rating. For example, employee 1 and team
        // leader 0 without a comment returns false.
        if(role == EmployeeRole.SUPERVISOR)
        {
            if((Integer)readField(TEAM_LEADER_RATING_FIELD, txn) == MAX_RATING
                || (Integer)readField(TEAM_LEADER_RATING_FIELD, txn) == NO_RATING)
            {
                return true;
            }
            
            if(((Integer)readField(TEAM_LEADER_RATING_FIELD, txn)).intValue() == ((Integer)readField(EMPLOYEE_RATING_FIELD, txn)).intValue())
            {
                return true;
            }
            
            if(teamLeaderComment == null || teamLeaderComment.isEmpty())
            {
                return false;
            }
            
            return true;
        }

        return true;
    }

    /**
     * True once any employee rating other than NO_RATING has been written.
     */
    public boolean hasFilledEmployeeData()
    {
        Transaction txn = Transaction.current();
        return (Integer)readField(EMPLOYEE_RATING_FIELD, txn) != NO_RATING;
    }

    /**
     * Stores whatever PersistentMediaDocument.delete returns for each comment, so the fields
     * reflect the result of the deletion.
     */
    public void clearPersistentMediaDocuments()
    {
        Transaction txn = Transaction.current();
        
        writeField(
            PersistentMediaDocument.delete((PersistentMediaDocument)readField(EMPLOYEE_COMMENT_FIELD, txn)),
            EMPLOYEE_COMMENT_FIELD,
            txn);
        writeField(
            PersistentMediaDocument.delete((PersistentMediaDocument)readField(TEAM_LEADER_COMMENT_FIELD, txn)),
            TEAM_LEADER_COMMENT_FIELD,
            txn);
    }
    
    EmployeeFormEntry getFormEntry()
    {
        Transaction txn = Transaction.current();
        return (EmployeeFormEntry)readField(FORM_ENTRY_FIELD, txn);
    }
    
    /**
     * Counterpart of the XML constructor, using the same attribute names. It writes VERSION so
     * that a later restore does not re-normalize the ratings.
     */
    LNElement toXMLElement(
        String name)
    {
        Transaction txn = Transaction.current();
        LNElement element = new LNElement(name);
        
        element.setAttribute("version", XMLUtil.toString(VERSION));

        element.setAttribute(
            "formEntryOID",
            XMLUtil.toString((
                (EmployeeFormEntry)readField(FORM_ENTRY_FIELD, txn)).getObjectID()));
        
        element.setAttribute(
            "employeeRating",
            XMLUtil.toString(((Integer)readField(EMPLOYEE_RATING_FIELD, txn)).intValue()));
        element.setAttribute(
            "teamLeaderRating",
            XMLUtil.toString(((Integer)readField(TEAM_LEADER_RATING_FIELD, txn)).intValue()));
        
        PersistentMediaDocument.fillXMLElement(
            element,
            (PersistentMediaDocument)readField(EMPLOYEE_COMMENT_FIELD, txn),
            "employeeComment");
        PersistentMediaDocument.fillXMLElement(
            element,
            (PersistentMediaDocument)readField(TEAM_LEADER_COMMENT_FIELD, txn),
            "teamLeaderComment");

        return element;
    }

    /**
     * Both entries must refer to the same form entry; the assert only runs when assertions are
     * enabled.
     */
    void copyFrom(
        Identifiable filledFormEntry,
        FilledFormEntry copiedFilledFormEntry,
        boolean copyEmployeeRatingAsDefaultIfTeamLeaderRatingNotSet)
    {
        Transaction txn = Transaction.current();
        assert(((EmployeeFormEntry)readField(FORM_ENTRY_FIELD, txn)).equals(
            (EmployeeFormEntry)copiedFilledFormEntry.readField(FORM_ENTRY_FIELD, txn)));

        writeField(
            (Integer)copiedFilledFormEntry.readField(EMPLOYEE_RATING_FIELD, txn),
            EMPLOYEE_RATING_FIELD,
            txn);
        
        // The employee rating is written above before this branch, so readField here returns the
        // copied value. For example, a source with employee 3, team leader -1 and the flag set
        // gives 3 for both.
        if(copyEmployeeRatingAsDefaultIfTeamLeaderRatingNotSet
            && (Integer)copiedFilledFormEntry.readField(TEAM_LEADER_RATING_FIELD, txn)
                == NO_RATING)
        {
            // copy employee rating as default if none is set by team leader
            writeField(
                (Integer)readField(EMPLOYEE_RATING_FIELD, txn),
                TEAM_LEADER_RATING_FIELD,
                txn);
        }
        else
        {
            writeField(
                (Integer)copiedFilledFormEntry.readField(TEAM_LEADER_RATING_FIELD, txn),
                TEAM_LEADER_RATING_FIELD,
                txn);
        }
        
        // New comment documents are created from the source's documents under the object ID of
        // filledFormEntry.
        writeField(
            PersistentMediaDocument.createCopy(
                (PersistentMediaDocument)copiedFilledFormEntry.readField(EMPLOYEE_COMMENT_FIELD, txn),
                filledFormEntry.getObjectID()),
            EMPLOYEE_COMMENT_FIELD,
            txn);
        writeField(
            PersistentMediaDocument.createCopy(
                (PersistentMediaDocument)copiedFilledFormEntry.readField(TEAM_LEADER_COMMENT_FIELD, txn),
                filledFormEntry.getObjectID()),
            TEAM_LEADER_COMMENT_FIELD,
            txn);
    }

    /**
     * Unboxes the stored Integer; returns -1 when no rating is set.
     */
    int getEmployeeRating() {
        Transaction txn = Transaction.current();
        return (Integer)readField(EMPLOYEE_RATING_FIELD, txn);
    }

    int getTeamLeaderRating() {
        Transaction txn = Transaction.current();
        return (Integer)readField(TEAM_LEADER_RATING_FIELD, txn);
    }

    /**
     * Returns an empty MediaDocument instead of null when no comment is stored; the RQL reader
     * depends on this to get text.
     */
    MediaDocument getEmployeeCommentDocument() {
        Transaction txn = Transaction.current();
        return
            (PersistentMediaDocument)readField(EMPLOYEE_COMMENT_FIELD, txn) == null ? new MediaDocument() :
                ((PersistentMediaDocument)readField(EMPLOYEE_COMMENT_FIELD, txn)).createMediaDocument();
    }

    MediaDocument getTeamLeaderCommentDocument() {
        Transaction txn = Transaction.current();
        return
            (PersistentMediaDocument)readField(TEAM_LEADER_COMMENT_FIELD, txn) == null ? new MediaDocument() :
                ((PersistentMediaDocument)readField(TEAM_LEADER_COMMENT_FIELD, txn)).createMediaDocument();
    }

    /**
     * The key has the form prefix + form entry object ID + "." + key, so entries in the same map
     * stay apart by their form entry.
     */
    String buildKey(String modelPrefix, String key) {
        Transaction txn = Transaction.current();
        return
            modelPrefix
            + ((EmployeeFormEntry)readField(FORM_ENTRY_FIELD, txn)).getObjectID() + "." + key;
    }

    // maps ratings of unversioned XML data onto the current rating scale
    private static int normalizeRating(int rating)
    {
        // Old values map as follows: 0 stays 0, 1 and 2 become 1, 3 becomes 2, 4 and 5 become 3,
        // and 6 becomes 4. For example, 4 becomes 3.
        switch(rating)
        {
            case -1:
                return -1;
                
            case 0:
                return 0;
                
            case 1:
            case 2:
                return 1;
                
            case 3:
                return 2;
                
            case 4:
            case 5:
                return 3;
                
            case 6:
                return 4;
                
            // Any other value is logged and reset to NO_RATING instead of failing the restore.
            default:
                Logger.fatal((Data)Text.valueOf("FilledFormEntry: invalid rating -> reset to default"));
                return -1;
        }
    }

    /**
     * Used by the persistence framework to rebuild an instance from its log; the superclass
     * constructor handles it.
     */
    public FilledFormEntry(LogConstructorElement lce)
    {
        super(lce);
    }
    
    public FilledFormEntry(InstanceConstructorElement ice)
    {
        super(ice);
    }

    /**
     * Index 0 is reported as "employeeFormEntry", which differs from the Java field name
     * formEntry.
     */
    public String _ln_getFieldName(int idx)
    {
        switch(idx)
        {
            case 0: return "employeeFormEntry";
            case 1: return "employeeRating";
            case 2: return "teamLeaderRating";
            case 3: return "employeeComment";
            case 4: return "teamLeaderComment";
            default: throw new IllegalStateException("wrong index: " + idx);
        }
    }
    
    public Object _ln_getFieldValue(int idx)
    {
        switch(idx)
        {
            case 0: return formEntry;
            case 1: return employeeRating;
            case 2: return teamLeaderRating;
            case 3: return employeeComment;
            case 4: return teamLeaderComment;
            default: throw new IllegalStateException("wrong index: " + idx);
        }
    }
    
    public void _ln_setFieldValue(int idx, Object value)
    {
        switch(idx)
        {
            case 0: formEntry = (EmployeeFormEntry)value; break;
            case 1: employeeRating = (Integer)value; break;
            case 2: teamLeaderRating = (Integer)value; break;
            case 3: employeeComment = (PersistentMediaDocument)value; break;
            case 4: teamLeaderComment = (PersistentMediaDocument)value; break;
            default: throw new IllegalStateException("wrong index: " + idx);
        }
    }
    
    @Override
    public int _ln_getFieldCount()
    {
        // Literal count of the five indices 0 to 4 handled in the switches above.
        return 5;
    }
    
    public boolean _ln_isSwappedField(int idx)
    {
        // All five fields report not swapped, so their values go through readField and writeField.
        switch(idx)
        {
            case 0: return false;
            case 1: return false;
            case 2: return false;
            case 3: return false;
            case 4: return false;
            default: throw new IllegalStateException("wrong index: " + idx);
        }
    }

    /**
     * Field indices start at 0 for this class, so the index is passed through unchanged.
     */
    private Object readField(int idx, Transaction txn)
    {
        return _ln_getChangeManager(txn).getFieldValue(this, idx + 0, txn);
    }

    private void writeField(Object value, int idx, Transaction txn)
    {
        _ln_getChangeManager(txn).setFieldValue(this, idx + 0, value, txn);
    }

    private Object readSwapField(int idx, Transaction txn)
    {
        // Swap data indices are offset past the superclass's field count.
        return txn.readSwapData(this, idx + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int idx, Transaction txn)
    {
        txn.writeSwapData(this, idx + super._ln_getFieldCount(), (Data)value);
    }
}
