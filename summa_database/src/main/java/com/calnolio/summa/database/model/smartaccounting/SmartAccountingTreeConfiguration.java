/*
 * Configures the Smart Accounting multidimensional tree. It fixes two dimensions, the tree type
 * and the list of addable child types, and that list cannot be edited. Its licence check looks for
 * the FAST_CLOSE module. During auto-configuration, doCreateChild uses this check to decide which
 * XML children are built. The root folder name is copied from an existing workspace that already
 * uses this configuration, or falls back to a German display text. A static helper tells whether
 * any given tree uses this configuration.
 */
package com.calnolio.summa.database.model.smartaccounting;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.tree.multidimension.AbstractMultidimensionalTreeConfiguration;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.NodeIDs;

import java.util.Arrays;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Tree configuration for the Fast Close module
 */
public class SmartAccountingTreeConfiguration extends AbstractMultidimensionalTreeConfiguration implements DefaultObjectGraphMember
{
    @Override
    public boolean doCreateChild(final LNElement autoConfigChild)
    {
        // With the licence present, every auto-config child element is created.
        if (isLicensed())
        {
            return true;
        }

        // Without the licence, the inner tree and inner root elements are skipped by returning
        // false, and any other element name aborts with an exception; for example "InnerRoot"
        // gives false, while an element named "Folder" throws.
        if ("InnerMultiDimensionalTree".equals(autoConfigChild.getName()))
        {
            return false;
        }

        if ("InnerRoot".equals(autoConfigChild.getName()))
        {
            return false;
        }

        // The message fills its %1 parameter with the text SMART_ACCOUNTING.
        throw new IllegalUserActionException(UIText.textDE("Das benötigte Modul '%1' ist in der aktuellen Lizenz nicht enthalten!").param("%1", (Data) Text.valueOf("SMART_ACCOUNTING")).build());
    }

    /**
     * checks if the given tree is a Fast Close tree
     *
     * @return true if tree has Fast Close tree config; otherwise false
     */
    public static boolean isSmartAccountingMultidimensionalTree(@NotNull final MultidimensionalTree multidimensionalTree)
    {
        // The test uses instanceof, so subclasses of this configuration also count, and a null
        // configuration yields false.
        return multidimensionalTree.getMultidimensionaltreeConfiguration() instanceof SmartAccountingTreeConfiguration;
    }

    @Override
    public List<TreeDimension> getTreeDimensions()
    {
        // The order is fixed: time level first, then accounting area; Arrays.asList returns a
        // fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(TreeDimension.TIME_LEVEL, TreeDimension.ACCOUNTING_AREA);
    }

    @Override
    public NodeInfoContainer.TreeInfo.TreeType getTreeType()
    {
        return NodeInfoContainer.TreeInfo.TreeType.FAST_CLOSE;
    }

    @Override
    public boolean isTreeKillable()
    {
        return false;
    }

    @Override
    public UIName getTreeTypeName()
    {
        return UIName.DE("Arbeitsbereich");
    }

    @Override
    public boolean isLicensed()
    {
        // The current licence is read on every call rather than cached, so a changed licence takes
        // effect at the next check.
        return LicenseController.getInstance().getLicense().getLicenseModules().contains(LicenseModule.FAST_CLOSE);
    }

    /**
     * Adds nothing to the XML element, so nothing beyond what other code writes is persisted for
     * this class.
     */
    @Override
    protected void fillXMLElement(final LNElement parent)
    {
    }

    /**
     * No extra constraint is imposed here, so every tested node passes.
     */
    @Override
    public void checkSpecialConstraints(final InnerMultidimensionalTree innerMultidimensionalTree, final Node testNode)
    {
    }

    // Config

    @Override
    public boolean isAddableChildrenConfigEditable()
    {
        // Matches the setter below, which always throws.
        return false;
    }

    @Override
    public AddableChildrenConfig getAddableChildrenConfig()
    {
        // Financial statement nodes may be added at the tree level, alongside jobs, taskable
        // folders, text documents and files.
        return AddableChildrenConfig.of(new NodeID[]{
                                        NodeIDs.FAST_CLOSE_FINANCIAL_STATEMENT_NODE,                // Einzelabschlüsse
                                        com.calnolio.sarah.shared.workspace.NodeIDs.APP_NODE,                            // Jobs
                                        com.calnolio.sarah.shared.workspace.NodeIDs.MULTIDIMENSIONAL_TASKABLE_FOLDER,    // Aufgabenmappen
                                        com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
                                        com.calnolio.sarah.shared.workspace.NodeIDs.FILE});
    }

    @Override
    public void setAddableChildrenConfig(AddableChildrenConfig addableChildrenConfig)
    {
        throw new UnsupportedOperationException("AddableChildrenConfig can't be changed in SmartAccountingTreeConfiguration");
    }


    // Tree-Name

    @NotNull
    @Override
    public NameData getFixedRootFolderName()
    {
        // Looks through all MultidimensionalTree workspaces for one using this configuration and
        // takes its model-locale name; with several matches, findAny may return any of them. If
        // none exists, the German text "Smart Accounting" is formatted with the German data format
        // context and wrapped by Name.safeValueOf.
        return (NameData) SummaRoot.current().getWorkspaceManager().getAllWorkspaces(MultidimensionalTree.class).stream()
                .filter(SmartAccountingTreeConfiguration::isSmartAccountingMultidimensionalTree)
                .map(DefaultIdentifiable::getModelLocaleName)
                .findAny()
                .orElse(Name.safeValueOf(DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Smart Accounting"), UILocale.German.getDataFormatContext())));
    }


    // Construction

    public SmartAccountingTreeConfiguration()
    {
        // New configurations get the stopwatch symbol.
        super(Symbol.STOPWATCH_16);
    }

    public SmartAccountingTreeConfiguration(LNElement element)
    {
        super(element);
    }


    public SmartAccountingTreeConfiguration(LogConstructorElement element)
    {
        super(element);
    }

    public SmartAccountingTreeConfiguration(InstanceConstructorElement element)
    {
        super(element);
    }

    private static int reserved = 0;

}
