/*
 * Workspace that owns exactly one AppNode program instance and links that node back to itself.
 * Creating a new workspace grants the current user, if there is one, a creation permission for it.
 * Loading from XML reads the node from an AppInstance child element, and saving writes it under
 * the same element name.
 */
package com.calnolio.summa.database.apps;

import com.calnolio.common.ide.nodes.mainclasses.ProgramType;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.sarah.database.apps.AbstractAppWorkspace;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModel;

import java.util.List;
import java.util.Map;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Workspace holding one {@link AppNode}.
 */

public class AppWorkspace extends AbstractAppWorkspace<AppNode> implements DefaultObjectGraphMember {
  private static String[] dpSectionClassNames = {"com.calnolio.summa.client.program.AppWorkspaceDPSection"};

  /**
   * Shared by loadProgramInstance and fillXMLElement, so reading and writing agree on the child
   * element name.
   */
  private static String instanceElementName = "AppInstance";

  public AppWorkspace(String name, Map<String, Object> attributes, AppNode programInstance) {
    super(name, attributes, programInstance);
    // The back link is set right after the superclass has stored the instance, before permissions
    // and the domain ID are handled.
    programInstance.setWorkspace(this);

    //grant the user the right to configure this new Node
    User user = UserModel.currentUser();

    // When there is no current user, no permission is granted.
    if (user != null) {
      user.addCreationPermission(this, SarahPermissions.TreePermissions.create(this.getObjectID(), true));
    }
    handleDomainID();
  }

  public AppWorkspace(LNElement elm) {
    super(elm);
    handleDomainID();
  }

  protected String[] getDPSectionClasses() {
    return dpSectionClassNames;
  }

  @Override
  protected AppNode loadProgramInstance(LNElement elm) {
    AppNode node = new AppNode(elm.getChild(instanceElementName));
    // A node built from XML has no workspace yet, so the link is set here.
    node.setWorkspace(this);
    return node;
  }

  @Override
  protected void fillXMLElement(LNElement element, AppNode programInstance) {
    element.addChild(programInstance.getLNXMLElement(instanceElementName));
  }

  protected ProgramType getProgramType() {
    return ProgramType.APP;
  }

  /**
   * Empty body: this workspace adds no reasons to the result list.
   */
  protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> result) {
  }

  /**
   * The log and snapshot constructors restore only through the superclass and do not call
   * handleDomainID.
   */
  public AppWorkspace(LogConstructorElement logElement) {
    super(logElement);
  }

  /**
   * Used for the objectGraph snapshot.
   */
  public AppWorkspace(InstanceConstructorElement instanceElement) {
    super(instanceElement);
  }
}
