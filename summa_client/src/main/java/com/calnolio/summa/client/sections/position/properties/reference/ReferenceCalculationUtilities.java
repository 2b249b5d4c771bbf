/*
 * Resolves which transaction types and which value-holder nodes a reference position draws on, and
 * provides a panel model for per-object display overrides. Both static lookups read the node's
 * ReferencePositionContainer and look the value holder up first among accounts through
 * AccountManager, then in the reference position model's tree. IndividualSettingsPanelModel sits
 * in front of an outer PanelModel that holds the IndividualSettings object under
 * "individualSettings". It reads and writes the entry of the currently selected object and passes
 * every other key to the outer model. setSelectedObject must be called first, because set does
 * nothing and get returns null while no object is selected.
 */
package com.calnolio.summa.client.sections.position.properties.reference;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.panelwidgets.AbstractPanelModel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeHandler;
import com.calnolio.summa.shared.container.referencePosition.ReferencePositionContainer;
import com.calnolio.summa.shared.container.referencePosition.ReferencePositionContainer.IndividualSetting;
import com.calnolio.summa.shared.container.referencePosition.ReferencePositionContainer.IndividualSettings;
import com.calnolio.summa.shared.datamodel.TransactionTypeDimObject;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.ReferencePositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.TransactionCategoryOwner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.Util;

public class ReferenceCalculationUtilities {

    /**
     * Keys the inner panel model answers itself: the four value keys address the override values,
     * and the checkbox keys address the flags that say whether each override is active.
     */
    protected static final String NAME = "individualName";
    protected static final String SYMBOL = "individualSymbol";
    protected static final String FORMAT = "individualFormat";
    protected static final String COLOR = "individualColor";
    protected static final String individualColorCheckBoxKey = "individualColorCheckbox";
    protected static final String individualNameCheckBoxKey = "individualNameCheckbox";
    protected static final String individualIconCheckBoxKey = "individualIconCheckbox";
    protected static final String individualFormatCheckBoxKey = "individualFormatCheckbox";
    /**
     * Color code written when the color override is switched off; get(COLOR) also returns it
     * whenever the flag is off.
     */
    protected static final Byte COLOR_DEFAULT = (byte)1;
    protected static final Byte COLOR_GRAY = (byte) 3;
    protected static final Byte COLOR_RED = (byte) 2;

    /**
     * Builds the transaction type selection for a reference position. In individual mode the
     * stored OIDs are used as they are. Otherwise they act as exclusions from the types found
     * under the value holder's transaction category.
     */
    public static TransactionTypeDimObject getReferencedTransactionType(ReferencePositionTreeDataNode node) {

        ReferencePositionContainer referencePositionContainer = node.getContainer();
        boolean individualTTs = referencePositionContainer.isIndividualTTs();
        List transactionTypeOIDs = referencePositionContainer.getTransactionTypeOIDs();
        long valueHolderOID = referencePositionContainer.getValueHolderOID();
        long modelOid = referencePositionContainer.getReferencePositionModelOID();


        if (individualTTs) {
            return new TransactionTypeDimObject.Multiple(transactionTypeOIDs);
        }

        // An empty stored list returns allTypes directly, without looking up the category.
        if (transactionTypeOIDs.isEmpty()) {
            return TransactionTypeDimObject.allTypes;
        }

        // Get transaction type from dimension model
        long ttOID = 0;
        // Accounts are checked first; only when no account has this OID is the reference position
        // model's tree searched.
        AccountTreeDataNode accountTreeDataNode = AccountManager.getInstance().getAccount(valueHolderOID);
        TreeDataNode treeDataNode;
        // search account or position
        if (accountTreeDataNode != null) {
            ttOID = accountTreeDataNode.getTransactionCategory().getObjectID();
        } else {
            treeDataNode = StatisticsUtil.getPositionModel(modelOid).getRoot().searchFirstRepresentant(valueHolderOID);
            if (treeDataNode instanceof TransactionCategoryOwner) {
                ttOID = ((TransactionCategoryOwner) treeDataNode).getTransactionCategory().getObjectID();
            } else {
                // A node that owns no transaction category gives all types. This includes a failed
                // search, since instanceof is false for null.
                return TransactionTypeDimObject.allTypes;
            }
        }

        // Lists the types of the category with the flag true; each type's OID is then tested
        // against the stored list.
        List transactionTypeList = TransactionTypeHandler.getInstance().getTransactionTypes(ttOID, true);

        List newTransactionTypeList = new ArrayList();

        // Example: category types with OIDs 10, 11 and 12 and stored OIDs [11] give Multiple([10,
        // 12]).
        for (int i = 0; i < transactionTypeList.size(); i++) {

           Long ttChild =  ((IdentifiableView) transactionTypeList.get(i)).getObjectID();
            if (!transactionTypeOIDs.contains(ttChild)) {
                newTransactionTypeList.add(ttChild);
            }
        }
        return new TransactionTypeDimObject.Multiple(newTransactionTypeList);
    }

    /**
     * Returns the nodes a reference position aggregates. A direct reference gives the value holder
     * alone. Otherwise it gives the holder's direct children and, for a position, its accounts,
     * minus the exception OIDs.
     */
    public static List<TreeDataNode> getValueHolders(ReferencePositionTreeDataNode node) {
        ReferencePositionContainer referencePositionContainer = node.getContainer();
        long vhOID = referencePositionContainer.getValueHolderOID();
        long modelOid = referencePositionContainer.getReferencePositionModelOID();
        boolean isDirectReference = referencePositionContainer.isDirectReference();
        List<Long> positionExceptionOIDs = referencePositionContainer.getPositionExceptionOIDs();
        TreeDataNode vh = AccountManager.getInstance().getAccount(vhOID);

        if (vh == null) {
            vh = StatisticsUtil.getPositionModel(modelOid).getRoot().searchFirstRepresentant(vhOID);
        }

        // A direct reference ignores the exception list entirely.
        if (isDirectReference) {
            return Collections.<TreeDataNode>singletonList(vh);
        }


        // The exceptions are copied into a HashSet so each membership test below is a hash lookup
        // rather than a list scan.
        Set<Long> exeptions = new HashSet<Long>(positionExceptionOIDs);
        List<TreeDataNode> validChildren = new ArrayList<TreeDataNode>();

        TreeDataNode tree = vh;

        // Only direct children are taken, not deeper descendants. Example: children A (OID 1) and
        // B (OID 2) with exceptions [2] give [A].
        for (int i = 0; i < tree.getChildCount(); i++) {

            TreeDataNode node1 = tree.getChild(i);

            if (!exeptions.contains(node1.getObjectID())) {
                validChildren.add(node1);
            }
        }

        // If vh is a position, also add its accounts
        if (vh instanceof PositionTreeDataNode) {
            // Accounts are appended after the children, so without sorting the result lists
            // children first, then accounts.
            List<AccountTreeDataNode> accounts = AccountManager.getInstance().getAccounts((PositionTreeDataNode) vh);
            for (AccountTreeDataNode account : accounts) {
                if (!exeptions.contains(account.getObjectID())) {
                    validChildren.add(account);
                }
            }
        }

        // When the value holder asks for sorted children, the combined list of children and
        // accounts is sorted as one with multiDimViewModelComparator.
        if (vh.sortChildren()) {
            Collections.sort(validChildren, AccountManager.multiDimViewModelComparator);
        }
        return validChildren;
    }

    /**
     * Returns true when the list is empty or holds no Long element, and false at the first Long
     * found. Example: ["a", 5] holds an Integer, not a Long, so it gives true; [7L] gives false.
     */
    protected static boolean OIDListdoesNotContainOIDs(List list) {
        if (list.isEmpty()) return true;
        else {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof Long) {
                    return false;
                }
            }
        }
        return true;

    }

    /**
     * Panel model over one object's IndividualSetting. Each of the four values (name, icon, row
     * format, color) has a flag; when a flag is off, the object's own value is shown and kept in
     * the setting.
     */
    protected static final class IndividualSettingsPanelModel extends AbstractPanelModel {
        /**
         * Key of the IndividualSettings object in the outer model;
         * ReferencePositionPropertiesDPSectionModel.loadData stores it under the same string.
         */
        private static final String SETTINGS_KEY = "individualSettings";

        private PanelModel panelModel;
        private IdentifiableView selectedObject = null;

        public IndividualSettingsPanelModel(PanelModel panelModel) {
            this.panelModel = panelModel;
        }

        /**
         * For every field whose override flag is off, writes the selected object's own value into
         * the setting, so the stored setting matches what the panel shows. totalReset then fires
         * all eight keys so bound widgets reload.
         */
        public void setSelectedObject(IdentifiableView selectedObject) {
            this.selectedObject = selectedObject;
            IndividualSettings servletAnswer = (IndividualSettings) panelModel.get(SETTINGS_KEY);
            IndividualSetting individualSetting = servletAnswer.getIndividualSetting(selectedObject.getObjectID());

            if (!individualSetting.isIndividualName()) {
                individualSetting.setName((Name) Name.TYPE.convert(selectedObject.getNameData()));
            }

            if (!individualSetting.isIndividualColor()) {
                individualSetting.setColor(COLOR_DEFAULT);
            }

            if (!individualSetting.isIndividualFormat()) {
                individualSetting.setRowFormatID(selectedObject.getRowFormatID());
            }

            if (!individualSetting.isIndividualIcon()) {
                individualSetting.setIconID(selectedObject.getSymbol().getIconID());
            }


            totalReset();
        }

        public IdentifiableView getSelectedObject() {
            return selectedObject;
        }

        /**
         * The eight keys of this model are fired only to its own listeners. Any other key is also
         * forwarded to the outer model, so its listeners see changes routed through here.
         */
        @Override
        public void firePropertyChange(String key) {
            super.firePropertyChange(key);
            switch (key) {
                case SYMBOL:
                case NAME:
                case FORMAT:
                case COLOR:
                case individualColorCheckBoxKey:
                case individualFormatCheckBoxKey:
                case individualIconCheckBoxKey:
                case individualNameCheckBoxKey:
                    break;
                default:
                    panelModel.firePropertyChange(key);
                    break;
            }
        }

        /**
         * Returns without any effect when no object is selected or the value is null, so a null
         * value never changes a setting.
         */
        @Override
        public void set(String key, Object value) {
            if (selectedObject == null || value == null) {
                return;
            }
            IndividualSettings servletAnswer = (IndividualSettings) panelModel.get(SETTINGS_KEY);
            IndividualSetting individualSetting = servletAnswer.getIndividualSetting(selectedObject.getObjectID());
            switch (key) {
                case SYMBOL:
                    individualSetting.setIconID(((Symbol) value).getIconID());
                    break;

                case NAME:
                    individualSetting.setName(Name.safeValueOf((String) value));
                    break;

                case FORMAT:
                    individualSetting.setRowFormatID((Integer) value);
                    break;

                case COLOR:
                    individualSetting.setColor((Byte) value);
                    break;
                // Turning the color flag off resets the color and fires COLOR only if the color
                // differed. Example: a stored 2 becomes 1.
                case individualColorCheckBoxKey:
                    boolean isColor = (boolean) value;
                    individualSetting.setIndividualColor(isColor);
                    if ((!isColor) && (COLOR_DEFAULT.byteValue() != individualSetting.getColor())) {
                        individualSetting.setColor(COLOR_DEFAULT);
                        firePropertyChange(COLOR);
                    }
                    break;
                // Turning the format flag off restores the object's own row format, firing FORMAT
                // only if the format differed.
                case individualFormatCheckBoxKey:
                    boolean isFormat = (boolean) value;
                    individualSetting.setIndividualFormat(isFormat);
                    if ((!isFormat) && (selectedObject.getRowFormatID() != individualSetting.getRowFormatID())) {
                        individualSetting.setRowFormatID(selectedObject.getRowFormatID());
                        firePropertyChange(FORMAT);
                    }
                    break;

                // Unlike the other flags, the icon flag is only written when it actually changes.
                // The icon id is then reset to the object's own symbol in either direction, so
                // switching the override on starts from the current icon.
                case individualIconCheckBoxKey:
                    boolean isIcon = (boolean) value;
                    if (individualSetting.isIndividualIcon() != isIcon) {
                        individualSetting.setIndividualIcon(isIcon);
                        Symbol symbol = selectedObject.getSymbol();
                        assert symbol != Symbol.NIL;
                        int newIcon = symbol.getIconID();
                        if (newIcon != individualSetting.getIconID()) {
                            individualSetting.setIconID(newIcon);
                            firePropertyChange(SYMBOL);

                        }
                    }
                    break;

                // Turning the name flag off restores the object's display data as a Name,
                // converting it when toData yields another type.
                case individualNameCheckBoxKey:
                    boolean isName = (boolean) value;
                    individualSetting.setIndividualName(isName);
                    Data data = selectedObject.toData(BaseLocaleManager.getDataFormatContext());
                    if ((!isName && !Util.equals(data, individualSetting.getName()))) {
                        if (data instanceof Name) {
                            individualSetting.setName((Name) data);
                        } else {
                            individualSetting.setName((Name) Name.TYPE.convert(data));
                        }

                        firePropertyChange(NAME);
                    }

                    break;
                // Other keys go straight to the outer model, but the setting is still stored back
                // and SETTINGS_KEY fired below.
                default:
                    panelModel.set(key, value);
                    break;
            }
            // Storing the setting back and firing SETTINGS_KEY lets the outer model record the
            // edit. The last call refreshes this model's field, and for other keys it also reaches
            // the outer model through the override above.
            servletAnswer.setIndividualSetting(selectedObject.getObjectID(), individualSetting);

            panelModel.firePropertyChange(SETTINGS_KEY);
            firePropertyChange(key);
        }

        @Override
        public Object get(String key) {
            if (selectedObject == null) {
                return null;
            }
            IndividualSettings settings = (IndividualSettings) panelModel.get(SETTINGS_KEY);
            IndividualSetting individualSetting = settings.getIndividualSetting(selectedObject.getObjectID());
            Symbol symbol;

            switch (key) {

                // An icon override counts only when its flag is on and the stored id gives a
                // non-NIL symbol; otherwise the object's own symbol is returned.
                case SYMBOL:
                    if (individualSetting.isIndividualIcon()) {
                        symbol = Symbol.valueOf(individualSetting.getIconID());
                        return symbol.isNIL() ? selectedObject.getSymbol() : symbol;
                    } else {
                        return selectedObject.getSymbol();
                    }

                case NAME:
                    if (individualSetting.isIndividualName()) {
                        return DisplayDataFormatContextManager.toDisplayString(individualSetting.getName());
                    } else {
                        return DisplayDataFormatContextManager.toDisplayString(selectedObject.toData(BaseLocaleManager.getDataFormatContext()));
                    }


                // A stored format id of 0 counts as unset. Example: with the flag on and id 0, the
                // object's own row format is returned.
                case FORMAT:
                    if (individualSetting.isIndividualFormat()) {
                        int format = individualSetting.getRowFormatID();
                        return format == 0 ? selectedObject.getRowFormatID() : format;
                    } else {
                        return selectedObject.getRowFormatID();
                    }


                case COLOR:
                    if (individualSetting.isIndividualColor()) {
                        return individualSetting.getColor();
                    } else {
                        return COLOR_DEFAULT;
                    }


                case individualColorCheckBoxKey:
                    return individualSetting.isIndividualColor();

                case individualFormatCheckBoxKey:
                    return individualSetting.isIndividualFormat();

                case individualIconCheckBoxKey:
                    return individualSetting.isIndividualIcon();

                case individualNameCheckBoxKey:
                    return individualSetting.isIndividualName();

                default:
                    return panelModel.get(key);
            }
        }

        /**
         * Fires all eight keys; through firePropertyChange above, none of them reaches the outer
         * model.
         */
        public void totalReset() {
            firePropertyChange(individualNameCheckBoxKey);
            firePropertyChange(NAME);
            firePropertyChange(SYMBOL);
            firePropertyChange(FORMAT);
            firePropertyChange(COLOR);
            firePropertyChange(individualColorCheckBoxKey);
            firePropertyChange(individualFormatCheckBoxKey);
            firePropertyChange(individualIconCheckBoxKey);
        }

    }
}
