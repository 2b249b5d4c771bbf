package com.calnolio.sarah.database.model.workspace.elements;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Skin;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIScheme;
import ln.base_data.text.VarChar;
import ln.base_data.uri.URI;
import ln.base_data.uri.URIAuthority;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * The workspace where the users and user groups of the model are managed; open to every user (what
 * each one may change there is decided per user).
 */
public class UserAndUserGroupsWorkspaceElement extends AbstractWorkspaceElement implements DefaultObjectGraphMember {

	public static final String SECTION_KEY = "userSection_";

	public UserAndUserGroupsWorkspaceElement(@NotNull NameData name) {
		super(name);
	}

	/** Reads the element written by getLNXMLElement. */
	public UserAndUserGroupsWorkspaceElement(@NotNull LNElement element) {
		super(element);
	}

	public UserAndUserGroupsWorkspaceElement(LogConstructorElement element) {
		super(element);
	}

	public UserAndUserGroupsWorkspaceElement(InstanceConstructorElement element) {
		super(element);
	}

	@NotNull
	@Override
	public UIName getLegacyName() {
		return UIName.DE("Benutzer und Benutzergruppen");
	}

	@Override
	public ModelLocaleAdminSectionClass getSectionClass() {
		return new ModelLocaleAdminSectionClass(SECTION_KEY, getNameData(),
				getMediaDocument().isEmpty() ? null : UIName.DE(getMediaDocument().getText()), getSymbol(),
				"com.calnolio.summa.client.sections.user.UserSectionGenerator", true, true, getObjectID());
	}

	/** The URI naming the workspace: its resource path in the "ln" scheme. */
	@NotNull
	public URI getIdentifier() {
		return URI.valueOf(URIScheme.LN, URIAuthority.NIL, IdentifiableUtil.getURIPath(this), VarChar.NIL, VarChar.NIL);
	}

	@NotNull
	public Skin getSkin() {
		return Skin.valueOf(getNameData());
	}

	@NotNull
	public Name getName() {
		return getNameData().getGlobalName();
	}

	/** Workspaces are named in several languages. */
	@NotNull
	public NameData.NameDataType getNameDataType() {
		return UIName.TYPE;
	}
}
