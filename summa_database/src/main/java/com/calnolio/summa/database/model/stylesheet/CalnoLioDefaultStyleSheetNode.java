/*
 * Describes the built-in style sheet that ships with the application, which exists outside any
 * workspace and cannot be copied, cut, customised or deleted. Its content is never stored on the
 * node. It is read from a classpath resource each time a download is requested, and that resource
 * is copied into a temp file that the current session's download manager then serves. Panel data
 * is filled with fixed values so the client can show it like an ordinary style sheet. Like
 * editable style sheets, it registers itself in the style sheet holder index while it is indexed.
 */
package com.calnolio.summa.database.model.stylesheet;

import com.calnolio.base.io.JdkIoBridge;
import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.base.io.bytes.WByteTunnel;
import com.calnolio.common.dom.base.io.DOMVersion;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.io.temporary.DefaultTempDirManager;
import com.calnolio.lisa.io.temporary.TempFile;
import com.calnolio.lisa.widgets.password.PasswordConfiguration;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.database.model.workspace.WorkspaceElement;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.StyleSheetScope;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Built-in default style sheet node. It is valid for every workspace and can not be cut, copied or deleted.
 */
public class CalnoLioDefaultStyleSheetNode extends Node implements StyleSheetHolder, DefaultObjectGraphMember
{

    /**
     * Returned both as the version string and as the panel's checksum values, so changing it
     * changes what callers compare against.
     */
    private static String VERSION_STRING = "CalnoLioDefaultStyle_Version_1";

    private static int placeholderCounter = 0;





    /**
     * Together with isCopyable, isCustomizable and the throwing copy hooks, this keeps the node a
     * single fixed instance.
     */
    @Override
    public boolean isCuttable()
    {
        return false;
    }



    public boolean isCustomizable()
    {
        return false;
    }



    @Override
    public boolean isCopyable()
    {
        return false;
    }


    /**
     * Copying is refused here as well as by isCopyable, so any copy path that skips that check
     * still fails instead of producing a second default sheet.
     */
    protected void configureNode(@NotNull CopyContext copyContext, @NotNull Node node)
    {
        throw new UnsupportedOperationException("copy not supported");
    }


    protected HierarchyElement newInstance(CopyContext copyContext)
    {
        throw new UnsupportedOperationException("copy not supported");
    }


    /**
     * Valid for every workspace, including a null one, which matches the DATABASE scope reported
     * below.
     */
    @Override
    public boolean isValidForWorkspace(WorkspaceElement workspaceElement)
    {
        return true;
    }

    @Override
    public StyleSheetScope getStyleSheetScope()
    {
        return StyleSheetScope.DATABASE;
    }

    public String getVersionString()
    {
        return VERSION_STRING;
    }

    /**
     * Copies the bundled style resource into a fresh temp file and registers that file for
     * download in the current session. The returned ID is the key the client uses to fetch it.
     */
    @Override
    public String downloadResource() throws IOException
    {
        TempFile tmpStyle = DefaultTempDirManager.getInstance().createTempFile();
        // Both tunnels are closed by try-with-resources before the file is handed on, so the full
        // content has been written by the time the download is created.
        try (WByteTunnel writeToTmp = tmpStyle.createWritableByteTunnel(); RByteTunnel readFromStyle = JdkIoBridge.asYdkRByteTunnel(openStyleSheetStream(),""))
        {
            readFromStyle.transferRemaining(writeToTmp);
        }

        File file = JdkFileBridge.toJdkPath(tmpStyle.getFilePath()).toFile();

        // The ID is built from the current time in milliseconds, so each call normally yields a
        // new key.
        String downloadID = "style_download_"+System.currentTimeMillis();
        ((LNFCSession)SessionManager.currentSession()).getDownloadManager().createDownload(downloadID, file,file.getName(),true);

        return downloadID;
    }

    /**
     * Supplies the single reason shown when deletion is attempted, with the node's model-locale
     * name filled in for the %1 placeholder.
     */
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons)
    {
        reasons.add(new ParagraphBlock(new TextContent(UIText.textDE("Die Stilvorlage '%1' kann nicht gelöscht werden!").param("%1",getModelLocaleName()).build())));
    }

    private InputStream openStyleSheetStream() throws FileNotFoundException
    {
        // The path is resolved by the class loader relative to the classpath root. If nothing is
        // found there, getResourceAsStream returns null rather than throwing.
        return this.getClass().getClassLoader().getResourceAsStream("com/calnolio/lisa/default/CalnoLioStyle.lnstil");
    }

    /**
     * Starts from the inherited map and then adds the same keys an editable style sheet exposes,
     * with constant values. These are an empty description, DATABASE scope, no workspaces, no
     * update time or user, and no password or license keys. The version string fills both checksum
     * keys.
     */
    @NotNull
    @Override
    public Map<String, Object> getPanelData()
    {
        Map panelData = super.getPanelData();
        panelData.put("descriptionMediaDocument", new MediaDocument());
        panelData.put("key_type", NodeMetaInfo.getNodeMetaInfo(NodeIDs.CALNOLIO_DEFAULT_STYLE_SHEET).getTypeName());
        panelData.put("oid", getObjectID());
        panelData.put("scope", getStyleSheetScope());
        panelData.put("useForCurrentWorkspace", false);
        panelData.put("workspaces", Collections.emptyList());
        panelData.put("lastUpdate", Text.NIL);
        panelData.put("lastUpdateUserOID", 0);
        panelData.put("checkSum", getVersionString());
        panelData.put("leastAvailableVersion", DOMVersion.V2013_2);
        panelData.put("passwordConfiguration", PasswordConfiguration.NOT_WANTED);
        panelData.put("modelFileName", null);
        panelData.put("keyChecksum",getVersionString());
        panelData.put("validForLicenseKeys",Collections.emptySet());

        return panelData;
    }


    /**
     * Creates the one default node, using the type name and symbol that NodeMetaInfo holds for
     * CALNOLIO_DEFAULT_STYLE_SHEET.
     */
    public CalnoLioDefaultStyleSheetNode()
    {
        super(4552L, (NameData) NodeMetaInfo.getNodeMetaInfo(NodeIDs.CALNOLIO_DEFAULT_STYLE_SHEET).getTypeName());
        setSymbol(NodeMetaInfo.getNodeMetaInfo(NodeIDs.CALNOLIO_DEFAULT_STYLE_SHEET).getSymbol());

    }


    public CalnoLioDefaultStyleSheetNode(final LNElement csd)
    {
        super(csd);
    }


    /**
     * No fields of its own need writing, because all its content comes from the bundled resource.
     */
    protected void fillXMLElement2(LNElement element)
    {
        // do nothing
    }


    /**
     * No child nodes may be added.
     */
    protected AddableChildrenConfig getAddableChildrenConfig()
    {
        return AddableChildrenConfig.empty();
    }


    /**
     * The holder index is updated only after the base indexing, and removeFromIndex mirrors this
     * order, so lookups through the index find this node exactly while it is indexed.
     */
    @Override
    protected void addToIndex()
    {
        super.addToIndex();

        // add this node to the style sheet holder index
        SummaIndexManager.current().getStyleSheetHolderClassIndex().getOrAdd(this);
    }


    @Override
    protected void removeFromIndex()
    {
        super.removeFromIndex();

        SummaIndexManager.current().getStyleSheetHolderClassIndex().remove(this);
    }


    @Override
    public NodeID getNodeID()
    {
        return NodeIDs.CALNOLIO_DEFAULT_STYLE_SHEET;
    }


    /**
     * Reuses StyleSheetNode's section class names, so the client shows the same section for the
     * default sheet.
     */
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames()
    {
        return DPSectionJavaClassNameInfo.create(StyleSheetNode.sectionClassNames);
    }


    public CalnoLioDefaultStyleSheetNode(LogConstructorElement element)
    {
        super(element);
    }


    public CalnoLioDefaultStyleSheetNode(InstanceConstructorElement element)
    {
        super(element);
    }


}
