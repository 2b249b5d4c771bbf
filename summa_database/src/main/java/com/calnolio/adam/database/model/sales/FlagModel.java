/*
 * Holds the ordered, persistent list of flags and performs every change to it. Flag adds or
 * removes itself through the package-private addFlag and removeFlag, callers reorder the list with
 * sort, and importXML fills it from a file written by exportXML. Each access reads the list
 * through the current transaction's change manager at slot 3, above three inherited slots. Outside
 * code gets only an unmodifiable view.
 */
package com.calnolio.adam.database.model.sales;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.StringUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class FlagModel extends DefaultIdentifiable implements DefaultObjectGraphMember {
    /**
     * exportXML writes this version, and importXML rejects any file whose version differs from it.
     */
    private static String formatVersion = "1.0";
    public static String PRESS_NEWSLETTER_FLAG_NAME = "Presseverteiler";
    private static String newsletterFlagName = "Newsletter";

    public FlagModel(long objectID) {
        super(objectID, (NameData) Name.valueOf("FlagModel"));
        // A model built by this constructor starts with its own empty list, so addFlag and the
        // getters always find one.
        this.writeField(new PersistentArrayList(), flagListIndex, Transaction.current());
    }
    public List<Flag> getFlagList() {
        // Read-only wrapper over the transactional list; changes go through addFlag, removeFlag,
        // sort or importXML.
        return CollectionUtil.unmodifiableList((PersistentList)(readField(flagListIndex, Transaction.current())));
    }
    public void sort(List<Flag> sortedFlags) {
        {
            // Compares as sets, so order and repeated entries are not checked. For example,
            // current [A, B] with sortedFlags [B, A] passes, and the list is cleared and refilled
            // as [B, A]. A flag missing on either side throws before the list is touched.
            if(!(new HashSet((PersistentList)(readField(flagListIndex, Transaction.current())))).equals(new HashSet((Collection)sortedFlags)))
                throw new RuntimeException("List-Members unequal!");
            ((PersistentList)(readField(flagListIndex, Transaction.current()))).clear();
            ((PersistentList)(readField(flagListIndex, Transaction.current()))).addAll((Collection)sortedFlags);
        }
    }
    /**
     * Appends without a duplicate check; called from the name-based Flag constructor.
     */
    void addFlag(Flag flag) {
        ((PersistentList)(readField(flagListIndex, Transaction.current()))).add(flag);
    }
    /**
     * Called from Flag.doKill.
     */
    void removeFlag(Flag flag) {
        ((PersistentList)(readField(flagListIndex, Transaction.current()))).remove(flag);
    }
    public Flag getNewsletterFlag(byte mediaTypeID) {
        // Only mediaTypeID 1 has a newsletter flag, and any other id returns null. For id 1 the
        // first flag whose name matches newsletterFlagName ignoring case is returned, for example
        // one named NEWSLETTER. If none matches, IllegalStateException is thrown.
        switch(mediaTypeID) {
        case 1:
            Iterator flagIterator = ((PersistentList)(readField(flagListIndex, Transaction.current()))).iterator();
            while(flagIterator.hasNext()) {
                Flag flag = (Flag)flagIterator.next();
                if(StringUtil.equalsIgnoreCase(flag.getNameAsString(), newsletterFlagName)) return flag;
            }
            throw new IllegalStateException("No Flag named 'Newsletter' found!");

        default:
            return null;
        }
    }
    private static Set<Permission> writeAccessPermissions = Set.of(SummaPermissions.EDIT_FLAGS_PERMISSION);
    public @NotNull Set<Permission> getWriteAccessPermissions() {
        return writeAccessPermissions;
    }

    /**
     * Adds no reasons, so the model itself never blocks a kill.
     */
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> killRejectingReasonsCollector) {}

    /**
     * Writes flags in list order, each as a Flag element without capsulated content and tagged
     * with its runtime class name.
     */
    public void exportXML(XMLFileWriter xml) {
        xml.setVersionID(formatVersion);
        LNElement root = xml.getRootElement();
        Iterator iterator = ((PersistentList)(readField(flagListIndex, Transaction.current()))).iterator();
        while(iterator.hasNext()) {
            Flag flag = (Flag)iterator.next();
            LNElement flagElement = flag.getLNXMLElement("Flag", false);
            flagElement.setAttribute("className", XMLUtil.toString(flag.getClass().getName()));
            root.addChild(flagElement);
        }
    }

    /**
     * Checks the version first, then appends a new Flag for each Flag child in document order. The
     * className attribute is not read, and entries already in the list are kept.
     */
    public void importXML(XMLFileReader xml) {
        if(!xml.getVersionID().equals(formatVersion)) throw new IllegalArgumentException("unsupported versionID = " + xml.getVersionID());
        Iterator flagIterator = xml.getRootElement().getChildren("Flag").iterator();
        while(flagIterator.hasNext()) {
            LNElement flagElement = (LNElement)flagIterator.next();
            ((PersistentList)(readField(flagListIndex, Transaction.current()))).add(new Flag(flagElement));
        }
    }

    public FlagModel(LogConstructorElement _ln_logInfo) {
        super(_ln_logInfo);
    }

    public FlagModel(InstanceConstructorElement _ln_copyInfo) {
        super(_ln_copyInfo);
    }

    /**
     * Slots 0 to 2 go to the superclass; slot 3 is flagList, and any higher index throws
     * IllegalStateException.
     */
    public Object _ln_getFieldValue(int field) {
        if(field < 3) {
            return super._ln_getFieldValue(field);
        } else {
            switch(field - 3) {
            case 0:
                return flagList;
            default:
                throw new IllegalStateException("wrong index: " + field);
            }
        }
    }

    public void _ln_setFieldValue(int field, Object value) {
        if(field < 3) {
            super._ln_setFieldValue(field, value);
        } else {
            switch(field - 3) {
            case 0:
                // The value must be a PersistentList, or the cast throws.
                flagList = (PersistentList)value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + field);
            }
        }
    }

    public int _ln_getFieldCount() {
        return 4;
    }

    public String _ln_getFieldName(int index) {
        if(index < 3) {
            return super._ln_getFieldName(index);
        } else {
            switch(index - 3) {
            case 0:
                return "flagList";
            default:
                throw new IllegalStateException("wrong index: " + index);
            }
        }
    }

    public boolean _ln_isSwappedField(int index) {
        if(index < 3) {
            return super._ln_isSwappedField(index);
        } else {
            switch(index - 3) {
            case 0:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
            }
        }
    }

    private Object readField(int index, Transaction txn) {
        // Adds 3 so that flagListIndex 0 reaches slot 3, where _ln_getFieldValue keeps flagList.
        return _ln_getChangeManager(txn).getFieldValue(this, index + 3, txn);
    }

    private void writeField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 3, value, txn);
    }

    private Object readSwapField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
    }

    private PersistentList<Flag> flagList;
    private static int flagListIndex = 0;
    private static int unusedIndex = 1;
}
