/*
 * Builds the currency tree for the GUI from the current Currency2Model: one fixed root node with
 * three subtrees for transaction currencies, display currencies and currency conversions. Each
 * generation also pushes converted copies of the first two subtrees to the session's
 * CurrencyAccess, so that access reflects the last built tree. The filter from getDataModelFilter
 * hides technical transaction currencies, and createFilteredModel wraps whatever root the caller
 * supplies in a new CurrencyTreeDataModel. The root OID 1302 is shared with getAdditionalPathOIDs.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_currency2.gui;

import com.calnolio.fi_api.FiBasisActorApi;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.actor.StageApplicationComponent;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractFolderElementDMG;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.DataModelFilter;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.FilteringDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversionFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.Currency2Model;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.SummaAccessActor;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.currencies.CurrencyAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.currencies.CurrencyConverter;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeDataModelGenerator;
import com.calnolio.summa.shared.fi.fi_currency2.datamodel.CurrencyTreeDataModel;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

/**
 * Generates the currency tree data models.
 * 
 */
public class Currency2TreeDataModelGeneratorImpl
        extends AbstractFolderElementDMG<CurrencyTreeDataModel>
        implements Currency2TreeDataModelGenerator, FilteringDataModelGenerator<CurrencyTreeDataModel> {

    /**
     * Covers display currencies, currency conversions and transaction currencies together with
     * their folders, each wrapped as a ClassNotificationKey built from that class's
     * NOTIFICATION_KEY string.
     */
    @Override
    public NotificationKey[] getNotificationKeys() {

        return new NotificationKey[]{
                new ClassNotificationKey(DisplayCurrency.NOTIFICATION_KEY.toString()),
                new ClassNotificationKey(DisplayCurrencyFolder.NOTIFICATION_KEY.toString()),
                new ClassNotificationKey(CurrencyConversionFolder.NOTIFICATION_KEY.toString()),
                new ClassNotificationKey(CurrencyConversion.NOTIFICATION_KEY.toString()),
                new ClassNotificationKey(TransactionCurrency.NOTIFICATION_KEY.toString()),
                new ClassNotificationKey(TransactionCurrencyFolder.NOTIFICATION_KEY.toString())};
    }

    /* (non-Javadoc)
     * @see com.calnolio.sarah.servlet.communication.imdb.datamodel.FilteringDataModelGenerator#getDataModelFilter()
     */
    @Override
    public DataModelFilter getDataModelFilter() {
        // A new filter is returned on each call; the filter holds no fields, so instances are
        // interchangeable.
        return new Currency2TreeDataModelFilter();
    }

    @Override
    public CurrencyTreeDataModel createOriginalModel() {
        // Delegates to generateDataModel, so building the unfiltered model also refreshes the
        // trees held by CurrencyAccess.
        return generateDataModel();
    }

    @Override
    public TreeDataModel createFilteredModel(DataModelGeneratorParameter dataModelGeneratorParameter, TreeDataNode rootNode) {
        // Wraps the supplied root with this generator's parameter; the node is neither checked nor
        // copied here.
        return new CurrencyTreeDataModel(dataModelGeneratorParameter, rootNode);
    }

    @Override
    protected CurrencyTreeDataModel generateDataModel() {
        // get root element from model
        Currency2Model model = Currency2Model.getCurrent();

        // create root node and root data model
        TreeDataNode rootNode = new TreeDataNode(1302L, (NameData) UIName.DE("W\u00e4hrungsumrechnung"), null, URIPath.NIL);
        // Synthetic root with fixed OID 1302 and an empty URI path; getAdditionalPathOIDs returns
        // the same OID, so the two must change together.
        rootNode.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
        rootNode.setSymbol(Symbol.FOLDER_ROOT_16);

        // add child root nodes
        rootNode.addChild(buildTree(model.getTransactionCurrencyRoot()));
        // Insertion order fixes the child indexes: transaction currencies are child 0, display
        // currencies child 1 and conversions child 2, and the index reads below depend on it.
        rootNode.addChild(buildTree(model.getDisplayCurrencyRoot()));
        rootNode.addChild(buildTree(model.getCurrencyConversionRoot()));

        // set the transaction and reporting currency trees on the SummaAccess
        getCurrencyAccess().setTransactionCurrencyTreeRoot(
                CurrencyConverter.convertTreeDataNode(rootNode.getChild(0), CurrencyConverter::convertToNamedRef));
        // Child 0 has just been set as the transaction currency tree; child 1, the display
        // currency subtree, becomes the reporting currency tree. Each is converted node by node
        // with convertToNamedRef, and this happens on every generation.
        getCurrencyAccess().setReportingCurrencyTreeRoot(
                CurrencyConverter.convertTreeDataNode(rootNode.getChild(1), CurrencyConverter::convertToNamedRef));

        // returns the data model with the root node 
        return new CurrencyTreeDataModel(dataModelGeneratorParameter, rootNode);
    }

    @Override
    protected long[] getAdditionalPathOIDs(FolderElement folderElement) {
        // Every folder element gets the root OID 1302 as its extra path entry, matching the root
        // node built in generateDataModel.
        return new long[]{1302L};
    }

    private CurrencyAccess getCurrencyAccess() {
        // Looks up the actor registered at FiBasisActorApi.ADDRESS and asks it for the currency
        // API of the current session.
        SummaAccessActor actor = (SummaAccessActor) StageApplicationComponent.getInstance().getActor(FiBasisActorApi.ADDRESS);
        assert actor != null;
        return (CurrencyAccess) actor.currencyApi(getSession().getSessionID());
    }
}
