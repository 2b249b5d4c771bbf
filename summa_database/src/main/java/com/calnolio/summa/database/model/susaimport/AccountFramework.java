package com.calnolio.summa.database.model.susaimport;

import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.locale.legacy.GermanStringToDataLegacy;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.misc.SarahPathes;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.PositionModelUtil;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.accountframework.NumberRangeContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_encode.Encodings;
import ln.base_io_old.util.filehandling.FileSupport;
import ln.base_util.Util;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Enthaelt Nummernkreise fuer die positionsbuchungen und statistischen Buchungen
 */
public class AccountFramework extends AbstractImportConfiguration
        implements PersistentListener, PersistentListenerSubject, ChangeEventOwner, MediaDocumentProvider, KillingVetoer, PanelDataCapable, PanelDataProvider, DefaultObjectGraphMember {


    /**
     * Der Kontenrahmen enthaelt ein Zahlenbereich fuer die zugewiesenen Zahlenbereiche und nicht zugewiesenen
     * Zahlenbereiche.
     * Es sind beides hierarchische Strukturen.
     * Zahlenbereiche, die zugewiesen werden sollen, beinhalten eine Referenz auf ihre Zielposition.
     */
    @Persistent
    public static class NumberRange extends DefaultPersistentObject implements DefaultObjectGraphMember {

        private NameData name;
        private long firstRangeIndex;
        private PersistentList<NumberRange> children;

        private FinancialPosition assignedPosition;

        //Root Constructor: ein Wurzelbereich hat keinen eigenen ersten Index (-1)
        private NumberRange(@NotNull NameData name) {
            Transaction txn = Transaction.current();
            children = new PersistentArrayList<>();
            this.writeField(name, nameFieldIndex, txn);
            this.writeField(-1L, firstRangeFieldIndex, txn);
        }

        private NumberRange(NumberRangeContainer numberRangeContainer) {
            Transaction txn = Transaction.current();
            children = new PersistentArrayList<>();
            this.writeField(numberRangeContainer.getName(), nameFieldIndex, txn);
            this.writeField(numberRangeContainer.getFirstRangeIndex(), firstRangeFieldIndex, txn);

            if (numberRangeContainer.getAssignedPosition() != null) {
                this.writeField((FinancialPosition) IdentifiableManager.current().getIdentifiableThrowRuntimeException(numberRangeContainer.getAssignedPosition().getObjectID()), assignedPositionFieldIndex, txn);
            }

            for (int i = 0; i < numberRangeContainer.getChildCount(); ++i) {
                NumberRangeContainer container = numberRangeContainer.getChild(i);
                children.add(new NumberRange(container));
            }
        }

        private NumberRange(LNElement rangeXML, NumberRangeAssignedPositionFinder positionFinder, boolean deepCopy) {
            this.children = new PersistentArrayList<>();
            this.fillFromXML(rangeXML, positionFinder, deepCopy);
        }

        private NumberRangeContainer toContainer(boolean assigned, boolean isParent) {
            Transaction txn = Transaction.current();
            NameData newName = (NameData) readField(nameFieldIndex, txn);
            if (isParent) {
                if (assigned) {
                    newName = (NameData) UIName.DE("Nummernkreise, die zugeordnet werden sollen:");
                } else {
                    newName = (NameData) UIName.DE("Nummernkreise, die nicht zugeordnet werden sollen:");
                }
            }

            NumberRangeContainer container = new NumberRangeContainer(newName, (Long) readField(firstRangeFieldIndex, txn), assigned);
            if ((FinancialPosition) readField(assignedPositionFieldIndex, txn) != null) {
                container.setAssignedPosition(((FinancialPosition) readField(assignedPositionFieldIndex, txn)).createTreeDataNode(((FinancialPosition) readField(assignedPositionFieldIndex, txn)).getSymbol(), ((FinancialPosition) readField(assignedPositionFieldIndex, txn)).getRowFormatID()));
            }

            for (NumberRange child : children) {
                child.toContainer(assigned, false).setParent(container);
            }

            return container;
        }

        private NumberRangeContainer.PositionPropertiesContainer createFreeRangeContainer(SortedSet<Long> allRangeFirstIndices, long lastSusaAccountIndex) {
            Transaction txn = Transaction.current();
            //Finde aktuelles firstIndex wieder
            SortedSet<Long> greaterValues = new TreeSet<>(allRangeFirstIndices.tailSet((Long) readField(firstRangeFieldIndex, txn)));
            //Itertiere bis zum welchen gehen wir maximal.
            greaterValues.remove(greaterValues.first()); //current first num range. ist enthalten
            long lastPossible = lastSusaAccountIndex;
            if (!greaterValues.isEmpty()) {
                Long firstFollowing = greaterValues.first();
                lastPossible = firstFollowing - 1;
            }
            return new NumberRangeContainer.PositionPropertiesContainer((Long) readField(firstRangeFieldIndex, txn), lastPossible, (NameData) readField(nameFieldIndex, txn));
        }

        private boolean validateRanges(Set<Long> validFirstIndex, NumberRange parent, boolean requirePosition) {
            Transaction txn = Transaction.current();
            //Rekursiv den Bereich validieren
            if (children.size() == 0) {
                //Blatt
                //Ein Blatt liegt valide, wenn:
                //  - Es eine Nummer hat (ohne Nummer ist nur ein Wurzelbereich ohne Kinder valide)
                //  - Die erste Nummer nicht bereits in der Liste drinn ist
                //  - Sofern eine Position notwendig ist, muss das Blatt eine Position haben
                if ((Long) readField(firstRangeFieldIndex, txn) == -1L) {
                    return parent == null;
                }
                if (validFirstIndex.contains(readField(firstRangeFieldIndex, txn))) {//Muss jeder sein. niemals den selben Zahlenbereich
                    return false;
                }
                validFirstIndex.add((Long) readField(firstRangeFieldIndex, txn));
                if (requirePosition && (FinancialPosition) readField(assignedPositionFieldIndex, txn) == null) {
                    return false;
                }

            } else {
                for (NumberRange child : children) {
                    if (!child.validateRanges(validFirstIndex,this,requirePosition)) {
                        return false;
                    }
                }
            }
            return true;
        }

        private void registerListeners(ListenerRegistrationHelper registrar) {
            Transaction txn = Transaction.current();
            registrar.register((FinancialPosition) readField(assignedPositionFieldIndex, txn));
            for (NumberRange child : children) {
                child.registerListeners(registrar);
            }
        }

        private void clearKilledPosition(PersistentListenerSubject killedSubject) {
            Transaction txn = Transaction.current();
            if (Util.equals(killedSubject, (FinancialPosition) readField(assignedPositionFieldIndex, txn))) {
                writeField(null, assignedPositionFieldIndex, txn);
            }
            for (NumberRange child : children) {
                child.clearKilledPosition(killedSubject);
            }

        }

        private LNElement toXMLElement(String elementName, boolean copy) {
            Transaction txn = Transaction.current();
            LNElement ret = new LNElement(elementName);
            ret.setAttribute("nameData", Encodings.encodeToXML((NameData) readField(nameFieldIndex, txn)));
            if ((Long) readField(firstRangeFieldIndex, txn) >= 0) {
                ret.setAttribute("firstRangeIndex", XMLUtil.toString(((Long) readField(firstRangeFieldIndex, txn)).longValue()));
            }
            if ((FinancialPosition) readField(assignedPositionFieldIndex, txn) != null) {
                if (copy) {
                    ret.setAttribute("assignedPositionOID", XMLUtil.toString(((FinancialPosition) readField(assignedPositionFieldIndex, txn)).getObjectID()));
                } else {
                    ret.setAttribute("positionName", XMLUtil.toString(((FinancialPosition) readField(assignedPositionFieldIndex, txn)).getNameAsString()));
                    ret.setAttribute("positionType", XMLUtil.toString(NumberRangeAssignedPositionFinder.getPositionType((FinancialPosition) readField(assignedPositionFieldIndex, txn))));
                }
            }
            for (NumberRange child : children) {
                ret.addChild(child.toXMLElement("NumberRange", copy));
            }

            return ret;
        }

        private void fillFromXML(LNElement element, NumberRangeAssignedPositionFinder positionFinder, boolean copy) {
            Transaction txn = Transaction.current();
            if (XMLUtil.containsAttribute(element, "name")) {
                writeField(GermanStringToDataLegacy.getUINameByImport(element, "name"), nameFieldIndex, txn);
            } else {
                NameData nameData = (NameData) Encodings.decodeFromXML(XMLUtil.getString(element, "nameData"));
                writeField(nameData, nameFieldIndex, txn);
            }
            long firstIndex = -1;
            if (XMLUtil.containsAttribute(element, "firstRangeIndex")) {
                firstIndex = XMLUtil.getLong(element, "firstRangeIndex");
            }
            writeField(firstIndex, firstRangeFieldIndex, txn);

            if (copy) {
                if (XMLUtil.containsAttribute(element, "assignedPositionOID")) {
                    FinancialPosition position = (FinancialPosition) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "assignedPositionOID");
                    writeField(position, assignedPositionFieldIndex, txn);
                }
            } else {
                //Must check for assigned position
                byte positionType = XMLUtil.getByte(element, "positionType");
                String posName = XMLUtil.getString(element, "positionName");
                FinancialPosition position = posName == null ? null : positionFinder.findPosition(posName, positionType);
                writeField(position, assignedPositionFieldIndex, txn);
            }

            for (Object child : element.getChildren("NumberRange")) {
                LNElement childElement = (LNElement) child;
                children.add(new NumberRange(childElement, positionFinder, copy));
            }
        }

        private void collectRangesForPosition(FinancialPosition position, List<NumberRange> rangesForPosition, SortedSet<Long> takenValues) {
            Transaction txn = Transaction.current();
            if ((Long) readField(firstRangeFieldIndex, txn) >= 0) {
                takenValues.add((Long) readField(firstRangeFieldIndex, txn));
            }
            if (Util.equals(position, (FinancialPosition) readField(assignedPositionFieldIndex, txn)) && (Long) readField(firstRangeFieldIndex, txn) >= 0) {
                //taken values beschreibt den Zahlenbereich, der auf echten Werten liegt, nicht den eigentlichen Bereich
                rangesForPosition.add(this);
                return;
            }
            for (NumberRange child : children) {
                child.collectRangesForPosition(position, rangesForPosition, takenValues);
            }
        }

        /*  pseudogenerated code. do not edit below this line ****************************************/

        private static int nameFieldIndex = 0;
        private static int firstRangeFieldIndex = 1;
        private static int childrenFieldIndex = 2;
        private static int assignedPositionFieldIndex = 3;

        private static int reservedFieldIndex = 4;

        public NumberRange(LogConstructorElement cElement) {
            super(cElement);
        }

        public NumberRange(InstanceConstructorElement cElement) {
            super(cElement);
        }

        @Override
        public Object _ln_getFieldValue(int fieldIndex) {
            switch(fieldIndex) {
                case 0:
                    return name;
                case 1:
                    return firstRangeIndex;
                case 2:
                    return children;
                case 3:
                    return assignedPosition;
                default:
                    throw new IllegalStateException("wrong index: "+fieldIndex);
            }
        }

        @Override
        public void _ln_setFieldValue(int fieldIndex, Object value) {
            switch(fieldIndex) {
                case 0:
                    name = (NameData) value;
                    break;
                case 1:
                    firstRangeIndex = (Long) value;
                    break;
                case 2:
                    children = (PersistentList) value;
                    break;
                case 3:
                    assignedPosition = (FinancialPosition) value;
                    break;
                default:
                    throw new IllegalStateException("wrong index: "+fieldIndex);
            }
        }

        @Override
        public int _ln_getFieldCount() {
            return 4;
        }

        @Override
        public String _ln_getFieldName(int index) {
            switch(index) {
                case 0:
                    return "name";
                case 1:
                    return "firstRangeIndex";
                case 2:
                    return "children";
                case 3:
                    return "assignedPosition";
                default:
                    throw new IllegalStateException("wrong index: "+index);
            }
        }

        @Override
        public boolean _ln_isSwappedField(int index) {
            switch (index) {
                case 0:
                    return false;
                case 1:
                    return false;
                case 2:
                    return false;
                case 3:
                    return false;
                default:
                    throw new IllegalStateException("wrong index: "+index);
            }
        }

        /*  pseudogenerated code. do not edit below this line ****************************************/
        @SuppressWarnings({"unused", "SameParameterValue"})
        private Object readField(int fieldIndex, Transaction txn) {
            return _ln_getChangeManager(txn).getFieldValue(this, fieldIndex, txn);
        }

        @SuppressWarnings({"unused", "SameParameterValue"})
        private void writeField(Object value, int fieldIndex, Transaction txn) {
            _ln_getChangeManager(txn).setFieldValue(this, fieldIndex, value, txn);
        }

        @SuppressWarnings("SameParameterValue")
        private Object readSwapField(int fieldIndex, Transaction txn) {
            return txn.readSwapData(this, fieldIndex + super._ln_getFieldCount());
        }
        private void writeSwapField(Object data, int fieldIndex, Transaction txn) {
            txn.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) data);
        }
        /*  end of pseudogenerated code **************************************************************/
    }

    private static final class NumberRangeAssignedPositionFinder {

        private static final byte LEDGER_TYPE = 0x00;
        private static final byte STATISTIC_TYPE = 0x01;
        private final FinancialPositionModel model;
        private final Map<Byte, List<? extends FinancialPositionModel>> modelCache = new HashMap<>(2);

        private NumberRangeAssignedPositionFinder(FinancialPositionModel model) {
            this.model = model;
        }

        private static byte getPositionType(FinancialPosition position) {
            FinancialPositionModel positionModel = position.getPositionModel();
            return PositionModelUtil.isStatisticBookOrStatisticModel(positionModel) ? STATISTIC_TYPE : LEDGER_TYPE;
        }

        private FinancialPosition findPosition(String name, byte type) {
            List<? extends FinancialPositionModel> models = getModels(type);
            List<FinancialPosition> allPositions = new ArrayList<>();
            for (FinancialPositionModel financialPositionModel : models) {
                collectPositions(financialPositionModel.getRoot_2(), allPositions);
            }
            for (PositionFilter positionFilter : PositionFilter.values()) {
                List<FinancialPosition> filteredPositions = filterByName(allPositions, name, positionFilter);
                if(filteredPositions.size() == 1) {
                    return filteredPositions.get(0);
                } else if(filteredPositions.size() > 1) {
                   return null;
                }
            }
            return null;
        }

        private void collectPositions(Position position, List<FinancialPosition> collector) {
            if (position instanceof FinancialPosition) {
                collector.add((FinancialPosition) position);
            }
            for (Position child : position.getChildren()) {
                collectPositions(child, collector);
            }
        }

        private List<FinancialPosition> filterByName(List<FinancialPosition> list, String name, PositionFilter filter) {
            return list.stream().filter(it -> filter.matches(it, name)).collect(Collectors.toList());
        }

        private List<? extends FinancialPositionModel> getModels(byte type) {
            switch (type) {
                case LEDGER_TYPE:
                    List<? extends FinancialPositionModel> ledgerModels = modelCache.get(LEDGER_TYPE);
                    if (ledgerModels == null) {
                        ledgerModels = PositionModelUtil.retrieveSurroundingLedgerModels(model.getObjectID());
                        modelCache.put(LEDGER_TYPE, ledgerModels);
                    }
                    return ledgerModels;
                case STATISTIC_TYPE:
                    List<? extends FinancialPositionModel> statisticModels = modelCache.get(STATISTIC_TYPE);
                    if (statisticModels == null) {
                        statisticModels = PositionModelUtil.retrieveAllStatisticBookModels();
                        modelCache.put(STATISTIC_TYPE, statisticModels);
                    }
                    return statisticModels;
                default:
                    throw new IllegalArgumentException("snh: Unknown Position Type --> " + type);
            }
        }

        private enum PositionFilter {
            EXCAT_CASE_SENS {
                @Override
                public boolean matches(FinancialPosition position, String name) {
                    return position.getNameAsString().equals(name);
                }
            },
            EXCAT_CASE_INSENS {
                @Override
                public boolean matches(FinancialPosition position, String name) {
                    return position.getNameAsString().toLowerCase().equals(name.toLowerCase());
                }
            },
            NEARLY {
                @Override
                public boolean matches(FinancialPosition position, String name) {
                    return normalizeName(position.getNameAsString()).equals(normalizeName(name));
                }

                private String normalizeName(String s) {
                    return s.toLowerCase().replaceAll("[^a-z0-9\u00e4\u00f6\u00fc\u00df]", "");
                }
            },;

            abstract boolean matches(FinancialPosition position, String name);

        }
    }

    private static String VERSION = "1.0";
    private static Set<Permission> writeAccessPermissions = Set.of(SummaPermissions.ImportPermissions.EDIT_ACCOUNT_FRAMEWORK);

    public static void importAccountFramework(LNElement accountFrameworkTree, AbstractFolder targetFolder, FinancialPositionModel assignedPositionModel, Name name) {
        //Zunaechstmal KeyInfo lesen
        //Store accountFramework
        String versionID = XMLUtil.getString(accountFrameworkTree, "versionID");
        if (!Util.equals(versionID, VERSION)) {
            throw new IllegalUserActionException(UIText.textDE("Die Versionsnummer '%1' wird nicht unterst\u00fctzt!").param("%1", (Data) Text.safeValueOf(versionID)).build());
        }
        AccountFramework newAccountFramework = new AccountFramework(assignedPositionModel);
        newAccountFramework.readXML(accountFrameworkTree,false);
        newAccountFramework.setParent(targetFolder);
        newAccountFramework.setName((NameData) name);
    }

    /*  pseudogenerated code. do not edit below this line ****************************************/

    private PersistentMediaDocument descriptionDocument;
    private long firstRangeIndex;
    private long lastRangeIndex;
    private NumberRange assignedRootNumberRange;
    private NumberRange nonAssignedRootNumberRange;
    private FinancialPositionModel assignedPositionModel;
    private static int descriptionFieldIndex = 0;
    private static int firstRangeFieldIndex = 1;
    private static int lastRangeFieldIndex = 2;
    private static int assignedRangeFieldIndex = 3;
    private static int nonAssignedRangeFieldIndex = 4;
    private static int positionModelFieldIndex = 5;

    private static int reservedFieldIndex = 6;

    public AccountFramework(LogConstructorElement cElement) {
        super(cElement);
    }

    public AccountFramework(InstanceConstructorElement cElement) {
        super(cElement);
    }

    // Die ersten vier Felder gehoeren der Oberklasse
    @Override
    public Object _ln_getFieldValue(int fieldIndex) {
        if (fieldIndex < 4) {
            return super._ln_getFieldValue(fieldIndex);
        }
        switch(fieldIndex - 4) {
            case 0:
                return descriptionDocument;
            case 1:
                return firstRangeIndex;
            case 2:
                return lastRangeIndex;
            case 3:
                return assignedRootNumberRange;
            case 4:
                return nonAssignedRootNumberRange;
            case 5:
                return assignedPositionModel;
            default:
                throw new IllegalStateException("wrong index: "+fieldIndex);
        }
    }

    @Override
    public void _ln_setFieldValue(int fieldIndex, Object value) {
        if (fieldIndex < 4) {
            super._ln_setFieldValue(fieldIndex, value);
            return;
        }
        switch(fieldIndex - 4) {
            case 0:
                descriptionDocument = (PersistentMediaDocument) value;
                break;
            case 1:
                firstRangeIndex = (Long) value;
                break;
            case 2:
                lastRangeIndex = (Long) value;
                break;
            case 3:
                assignedRootNumberRange = (NumberRange) value;
                break;
            case 4:
                nonAssignedRootNumberRange = (NumberRange) value;
                break;
            case 5:
                assignedPositionModel = (FinancialPositionModel) value;
                break;
            default:
                throw new IllegalStateException("wrong index: "+fieldIndex);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 10;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 4) {
            return super._ln_getFieldName(index);
        }
        switch(index - 4) {
            case 0:
                return "description";
            case 1:
                return "firstRangeIndex";
            case 2:
                return "lastRangeIndex";
            case 3:
                return "assignedRootNumberRange";
            case 4:
                return "nonAssignedRootNumberRange";
            case 5:
                return "assignedFinancialPositionModel";
            default:
                throw new IllegalStateException("wrong index: "+index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 4) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 4) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return false;
            case 5:
                return false;
            default:
                throw new IllegalStateException("wrong index: "+index);
        }
    }

    /*  pseudogenerated code. do not edit below this line ****************************************/
    @SuppressWarnings({"unused", "SameParameterValue"})
    private Object readField(int fieldIndex, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, fieldIndex + 4, txn);
    }

    @SuppressWarnings({"unused", "SameParameterValue"})
    private void writeField(Object value, int fieldIndex, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, fieldIndex + 4, value, txn);
    }

    @SuppressWarnings("SameParameterValue")
    private Object readSwapField(int fieldIndex, Transaction txn) {
        return txn.readSwapData(this, fieldIndex + super._ln_getFieldCount());
    }
    private void writeSwapField(Object data, int fieldIndex, Transaction txn) {
        txn.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) data);
    }
    /*  end of pseudogenerated code **************************************************************/


    /**
     * Default, Leerer Importbereich
     */
    public AccountFramework(FinancialPositionModel assignedPositionModel) {
      this(0,9999,assignedPositionModel);
    }


    public AccountFramework(long from, long to, FinancialPositionModel assignedPositionModel) {
        Transaction txn = Transaction.current();
        writeField(new NumberRange((NameData) UIName.DE("Nummernkreise, die nicht zugeordnet werden sollen:")), nonAssignedRangeFieldIndex, txn);
        writeField(new NumberRange((NameData) UIName.DE("Nummernkreise, die zugeordnet werden sollen:")), assignedRangeFieldIndex, txn);
        writeField(assignedPositionModel, positionModelFieldIndex, txn);
        writeField(from,firstRangeFieldIndex, txn);
        writeField(to,lastRangeFieldIndex, txn);

        ChangeEventService.get().create(this, 1005);
    }

    public AccountFramework(LNElement template) {
        super(template);
        readXML(template, true);
    }

    @NotNull
    @Override
    public Map<String,Object> getPanelData() {
        Transaction txn = Transaction.current();
        Map<String,Object> data = new HashMap<>();
        data.put("name", getNameData());
        data.put("oid", Long.valueOf(this.getObjectID()));
        data.put("key_type", UIText.DE("Kontenrahmen"));
        data.put("descriptionMediaDocument", PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(descriptionFieldIndex, txn)));
        data.put("keyFirstRangeIndex", ((Long) readField(firstRangeFieldIndex, txn)).longValue());
        data.put("keyLastRangeIndex", ((Long) readField(lastRangeFieldIndex, txn)).longValue());
        data.put("keyAssignedNumberRanges", ((NumberRange) readField(assignedRangeFieldIndex, txn)).toContainer(true,true));
        data.put("keyNotAssignedNumberRanges", ((NumberRange) readField(nonAssignedRangeFieldIndex, txn)).toContainer(false,true));
        data.put("keyIsValid", Boolean.valueOf(isValid()));
        data.put("financialPositionModel", ((FinancialPositionModel)readField(positionModelFieldIndex,txn)).createIdentifiableView());
        return data;
    }

    @Override
    public void setPanelData(Map data) {
        Transaction txn = Transaction.current();
        setName((NameData) data.get("name"));

        PersistentMediaDocument currentDescription = (PersistentMediaDocument) readField(descriptionFieldIndex, txn);
        MediaDocument newD = (MediaDocument) data.get("descriptionMediaDocument");

        currentDescription = PersistentMediaDocument.updateBy(currentDescription,newD, getObjectID());

        writeField(currentDescription,descriptionFieldIndex,txn);
        writeField(((Long) data.get("keyFirstRangeIndex")).longValue(), firstRangeFieldIndex, txn);
        writeField(((Long) data.get("keyLastRangeIndex")).longValue(), lastRangeFieldIndex, txn);
        setNumberRanges((NumberRangeContainer) data.get("keyAssignedNumberRanges"), true);
        setNumberRanges((NumberRangeContainer) data.get("keyNotAssignedNumberRanges"), false);
        ChangeEventService.get().create(this, 1007);
        this.scheduleModelEditEvent();
    }

    @Override
    public TreeDataNode createTreeDataNode() {
        Symbol symbol;
        int formatID;
        if (isValid()) {
            formatID = Resources.FORMAT_CONTENT_BLUE;
            symbol = Symbol.ACCOUNT_FRAMEWORK_16;
        } else {
            formatID = Resources.FORMAT_CONTENT_RED;
            symbol = Symbol.createCascadingSymbol(Symbol.ACCOUNT_FRAMEWORK_16, Symbol.SMALL_WARNING_16);
        }
        TreeDataNode treeNode = super.createTreeDataNode(symbol, formatID);

        treeNode.setShowChangeEventProtocolEnabled();
        treeNode.setUserObject("defaultUserObject", getImportConfigurationType());
        return treeNode;
    }

    @Override
    public SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType getImportConfigurationType() {
        return SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.AccountFramework;
    }

    @Override
    public void checkLicenced(License license) {
        if(!license.isFIBasis()){
            throw new IllegalUserActionException((Data) UIText.DE("Ihre Lizenz l\u00e4sst das Einspielen dieser Datensicherung nicht zu (Kontenrahmen)!"));
        }
    }

    @Override
    public void register(ListenerRegistrationHelper registrar) {
        Transaction txn = Transaction.current();
        ((NumberRange) readField(assignedRangeFieldIndex, txn)).registerListeners(registrar);
    }

    @Override
    public void subjectKilled(PersistentListenerSubject subject) {
        Transaction txn = Transaction.current();
        ((NumberRange) readField(assignedRangeFieldIndex, txn)).clearKilledPosition(subject);
        this.scheduleModelEditEvent();
    }

    @Override
    public TreeDataNode createIdentifiableView() {
        return this.createTreeDataNode();
    }

    @Override
    public short getChangeEventCategoryID() {
        return 111;
    }

    @Override
    public boolean setName(NameData name, boolean controlRecursion) {
        if (Util.equals(getNameData(), name)) {
            return false;
        }
        ChangeEventService.get().create(this, 1007, new NameParameter(name));
        return super.setName(name, controlRecursion);
    }

    @Override
    public FolderElement createCopy() {
        Transaction txn = Transaction.current();
        AccountFramework copy = new AccountFramework(((Long) readField(firstRangeFieldIndex, txn)).longValue(), ((Long) readField(lastRangeFieldIndex, txn)).longValue(), (FinancialPositionModel) readField(positionModelFieldIndex, txn));

        //Assigned
        NumberRange root = (NumberRange) readField(assignedRangeFieldIndex, txn);
        NumberRangeContainer container = root.toContainer(true,true);
        copy.setNumberRanges(container,true);

        //Not Assigned
        root = (NumberRange) readField(nonAssignedRangeFieldIndex, txn);
        container = root.toContainer(false,true);
        copy.setNumberRanges(container,false);

        PersistentMediaDocument copyDoc = PersistentMediaDocument.createCopy((PersistentMediaDocument) readField(descriptionFieldIndex, txn), copy.getObjectID());
        copy.writeField(copyDoc,descriptionFieldIndex,txn);

        copy.setName((NameData) getNameData());
        return copy;
    }

    @Override
    public MediaDocument getMediaDocument() {
        Transaction txn = Transaction.current();
        return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(descriptionFieldIndex, txn));
    }
    @Override
    public void fillKillingVetos(KillingVetoableSet available) {
        Transaction txn = Transaction.current();
        available.add((FinancialPositionModel) readField(positionModelFieldIndex, txn));
    }

    /**
     * Gibt den download Hash zum Anstossen des xml Downloads der Zahlenkreise und des Kontenrahmens aus.
     *
     * @return Download Hash
     */
    public String createXMLFile() {
        try {
            String fileName = FileSupport.enhanceFileName(getNameAsString());
            File tempDir = SarahPathes.getInstance().getTempDir();
            //Kurze Namen werden nur fuer die Temp-Datei verlaengert
            String tempFileName = fileName.length() < 3 ? fileName + "temp" : fileName;
            //Kontenrahmen File erzeugen und befuellen
            File xmlFile = FileSupport.newTempFile(tempDir, tempFileName, ".xml");

            LNElement accountFramework = new LNElement("AccountFramework");
            accountFramework.setAttribute("versionID", XMLUtil.toString(VERSION));
            writeXML(accountFramework,false);
            XMLUtil.flushDocument(accountFramework, new FileOutputStream(xmlFile), true);
            String downloadHash = "download_" + System.currentTimeMillis();

            LNFCSession session = (LNFCSession) SessionManager.currentSession();
            session.getDownloadManager().createDownload(downloadHash, xmlFile, fileName + ".xml", true);
            return downloadHash;
        } catch (IOException e) {
            throw new RuntimeException("XML-tempfile could not be created, IOException: " + e.toString());
        }

    }

    /**
     * Erzeugt einen Spaltencontainer mit freien Zahlenbereichen fuer die uebergebene Position.
     *
     * @param position Position
     * @return die freien Zahlenbereiche, oder null wenn kein Bereich der Position zugeordnet ist
     */
    public NumberRangeContainer.PositionPropertiesContainer createDataContainerForPosition(FinancialPosition position) {
        Transaction txn = Transaction.current();
        List<NumberRange> ranges = new ArrayList<>();
        SortedSet<Long> takenValues = new TreeSet<>();

        //Hauptsache erstmal gesammelt, dann kann man schauen, welcher Bereich dazu passt und abschneiden
        ((NumberRange) readField(nonAssignedRangeFieldIndex, txn)).collectRangesForPosition(position, ranges, takenValues);
        ((NumberRange) readField(assignedRangeFieldIndex, txn)).collectRangesForPosition(position, ranges, takenValues);

        if(ranges.isEmpty()){
            return null;
        }

        NumberRangeContainer.PositionPropertiesContainer container = new NumberRangeContainer.PositionPropertiesContainer(-1, -1, getNameData());
        for (NumberRange range : ranges) {
            range.createFreeRangeContainer(takenValues,(Long) readField(lastRangeFieldIndex, txn)).setParent(container);
        }
        return container;
    }

    public void clone(String name) {
        Transaction txn = Transaction.current();

        AccountFramework copy = new AccountFramework(((Long) readField(firstRangeFieldIndex, txn)).longValue(), ((Long) readField(lastRangeFieldIndex, txn)).longValue(), (FinancialPositionModel) readField(positionModelFieldIndex, txn));

        //Assigned
        NumberRange root = (NumberRange) readField(assignedRangeFieldIndex, txn);
        NumberRangeContainer container = root.toContainer(true,true);
        copy.setNumberRanges(container,true);

        //Not Assigned
        root = (NumberRange) readField(nonAssignedRangeFieldIndex, txn);
        container = root.toContainer(false,true);
        copy.setNumberRanges(container,false);

        PersistentMediaDocument copyDoc = PersistentMediaDocument.createCopy((PersistentMediaDocument) readField(descriptionFieldIndex, txn), copy.getObjectID());
        copy.writeField(copyDoc,descriptionFieldIndex,txn);
        copy.setName((NameData) Name.safeValueOf(name));
    }

    /**
     * Liefert die Objekt-ID der Buchhaltungsanbindung fuer den Kontenrahmen zurueck
     * @return  Objekt-ID der Buchhaltungsanbindung fuer den Kontenrahmen
     */
    public long getFinancialPositionModelOID(){
        Transaction txn = Transaction.current();
        return ((FinancialPositionModel)readField(positionModelFieldIndex, txn)).getObjectID();
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> hints) {
        Transaction txn = Transaction.current();
        PersistentMediaDocument.delete((PersistentMediaDocument) readField(descriptionFieldIndex, txn));
        ChangeEventService.get().create(this,1008,new HiddenNameParameter(getNameData()));
    }

    /**
     *
     * Wird ein Zahlenbereich gefunden, in dem ein ungueltiger Zahlenbereich (Wert oder hinterlegte Position) liegt, so ist der Bereich ungueltig.
     * Ausserdem muss der erste Index des Kontenrahmens unter den gueltigen Zahlenbereichen sein.
     * @return ob der Kontenrahmen valide ist
     */
    private boolean isValid() {
        Transaction txn = Transaction.current();
        Set<Long> validValues = new HashSet<>();
        if(!((NumberRange) readField(assignedRangeFieldIndex, txn)).validateRanges(validValues, null, true)){
            return false;
        }
        if(!((NumberRange) readField(nonAssignedRangeFieldIndex, txn)).validateRanges(validValues, null, false)){
            return false;
        }
        if(validValues.isEmpty()){
            return false;
        }
        if(!validValues.contains(readField(firstRangeFieldIndex, txn))){
            return false;
        }
        return true;
    }

    private void setNumberRanges(NumberRangeContainer numberRangeContainer, boolean assignedPos) {
        Transaction txn = Transaction.current();
        if (assignedPos) {
            writeField(new NumberRange(numberRangeContainer), assignedRangeFieldIndex, txn);
        } else {
            writeField(new NumberRange(numberRangeContainer), nonAssignedRangeFieldIndex, txn);
        }
        fireListenerModified();
    }

    @NotNull
    @Override
    public Set<Permission> getWriteAccessPermissions() {
        return writeAccessPermissions;
    }

    public LNElement getLNXMLElement(String namespace) {
        LNElement element = super.getLNXMLElement(namespace, false);
        writeXML(element,true);
        return element;
    }

    private void writeXML(LNElement element, boolean flatToCopy) {
        Transaction txn = Transaction.current();
        if(!flatToCopy) {
            String name = Encodings.encodeToXML( getNameData());
            element.setAttribute("nameData", name);
        }
        PersistentMediaDocument.fillXMLElement(element, (PersistentMediaDocument) readField(descriptionFieldIndex, txn), "Description");
        element.setAttribute("firstRangeIndex", XMLUtil.toString(((Long) readField(firstRangeFieldIndex, txn)).longValue()));
        element.setAttribute("lastRangeIndex", XMLUtil.toString(((Long) readField(lastRangeFieldIndex, txn)).longValue()));
        element.setAttribute("financialPositionModelOID", XMLUtil.toString(((FinancialPositionModel)readField(positionModelFieldIndex, txn)).getObjectID()));
        element.addChild(((NumberRange) readField(assignedRangeFieldIndex, txn)).toXMLElement("AssignedRootNumberRange",flatToCopy));
        element.addChild(((NumberRange) readField(nonAssignedRangeFieldIndex, txn)).toXMLElement("NonAssignedRootNumberRange",flatToCopy));

    }

    private void readXML(LNElement element, boolean copy){
        Transaction txn = Transaction.current();
        if(!copy){
            NameData nameData = extractNameData(element);
            setNameWithoutFiring(nameData);
        }else{
            FinancialPositionModel positionModel = lookupPositionModel(element);
            writeField(positionModel,positionModelFieldIndex,txn);
        }

        PersistentMediaDocument doc = PersistentMediaDocument.fromXMLElement(element, "Description", "description", getObjectID());
        writeField(doc,descriptionFieldIndex,txn);
        writeField(XMLUtil.getLong(element, "firstRangeIndex"), firstRangeFieldIndex,txn);
        writeField(XMLUtil.getLong(element, "lastRangeIndex"), lastRangeFieldIndex, txn);
        writeField(new NumberRange(element.getChild("AssignedRootNumberRange"), new NumberRangeAssignedPositionFinder((FinancialPositionModel) readField(positionModelFieldIndex, txn)),copy), assignedRangeFieldIndex, txn);
        writeField(new NumberRange(element.getChild("NonAssignedRootNumberRange"), new NumberRangeAssignedPositionFinder((FinancialPositionModel) readField(positionModelFieldIndex, txn)), copy), nonAssignedRangeFieldIndex, txn);
        fireListenerModified();
    }

    private FinancialPositionModel lookupPositionModel(LNElement element) {
        if (XMLUtil.containsAttribute(element, "financialPositionModelOID")) {
            long oid = XMLUtil.getLong(element, "financialPositionModelOID");
            return (FinancialPositionModel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid);
        } else {
            //Not given. Fall back to the fixed default model
            return (FinancialPositionModel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1700L);
        }
    }
}
