/*
 * An app workspace that holds one ScriptProgramNode and stores it in XML as a scriptInstance
 * child, with the node's object ID in a scriptInstanceOID attribute. Both the creating constructor
 * and loadProgramInstance link the node back to this workspace through setWorkspace, which lets
 * the node report the workspace's OID and write access.
 */
package com.calnolio.summa.database.apps;

import com.calnolio.common.ide.nodes.mainclasses.ProgramType;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.sarah.database.apps.AbstractAppWorkspace;

import java.util.List;
import java.util.Map;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class ScriptAppWorkspace extends AbstractAppWorkspace<ScriptProgramNode> implements DefaultObjectGraphMember {

	private static String[] dpSectionClasses = new String[] {
			"com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.ScriptProgramElementDPSection"
	};
	private static int instanceCounter = 0;

	/**
	 * Registers this workspace as the node's owner before the domain ID is handled.
	 */
	public ScriptAppWorkspace(String title, Map<String,Object> appContext, ScriptProgramNode appInstance) {
		super(title, appContext, appInstance);
		appInstance.setWorkspace(this);
		handleDomainID();
	}

	public ScriptAppWorkspace(LNElement xElement) {
		super(xElement);
		handleDomainID();
	}

	@Override
	protected ScriptProgramNode loadProgramInstance(LNElement xElement) {
		// The node's XML holds no owner, so the rebuilt node is reattached here.
		ScriptProgramNode ret = new ScriptProgramNode(xElement.getChild("scriptInstance"));
		ret.setWorkspace(this);
		return ret;
	}

	@Override
	protected void fillXMLElement(LNElement ret, ScriptProgramNode programInstance) {
		ret.addChild(programInstance.getLNXMLElement("scriptInstance"));
		ret.setAttribute("scriptInstanceOID", XMLUtil.toString(programInstance.getObjectID()));
	}

	/**
	 * This ProgramType is the IDE enum, not ProgramNode.ProgramType.
	 */
	protected ProgramType getProgramType() {
		return ProgramType.SCRIPT;
	}

	/**
	 * Adds no reasons, so this workspace never blocks a kill on its own account.
	 */
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> resultHolder) {
		// ScriptProgramElems can always be killed
	}

	protected String[] getDPSectionClasses() {
		return dpSectionClasses;
	}

	public ScriptAppWorkspace(LogConstructorElement elem) {
		super(elem);
	}

	public ScriptAppWorkspace(InstanceConstructorElement elem) {
		super(elem);
	}
}
