/*
 * Converts stored legal-entity partner elements into the API's reference and value types, and maps
 * between API partner references and database object IDs. convertToRef chooses the reference class
 * from the element's runtime type. convertToNamedRef and the two convertLegalEntity methods build
 * on it, adding the display name and icon, or, for groups, the children's refs. toPartnerRef and
 * toOid are inverse mappings: two fixed IDs map to API constants in both directions, and any other
 * ID passes through unchanged.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.partner;

import com.calnolio.actor.async.Failure;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.fi_api.FiBasisActorApi;
import com.calnolio.fi_api.common.FolderRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.partner.PartnerApi;
import com.calnolio.fi_api.partner.PartnerGroup;
import com.calnolio.fi_api.partner.PartnerGroupRef;
import com.calnolio.fi_api.partner.PartnerItem;
import com.calnolio.fi_api.partner.PartnerItemRef;
import com.calnolio.fi_api.partner.PartnerRef;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.ActorErrorWrapperUtil;
import com.calnolio.summa.shared._internal.DocumentSugar;

import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

public final class PartnerConverter {
  /**
   * Throwing here, not just hiding the constructor, also stops reflective instantiation of this
   * static-only class.
   */
  private PartnerConverter() {
    throw new ShouldNeverHappenException("snh: private constructor");
  }

  /** Return a {@link NamedRef} parsed from the given {@link LegalEntityPartnerElement} */
  @NotNull
  public static NamedRef convertToNamedRef(@NotNull LegalEntityPartnerElement element) {
    // The name is rendered through DisplayDataFormatContextManager, so it follows the active
    // display formatting rather than the raw stored name data.
    final var name = DisplayDataFormatContextManager.toDisplayString(element.getNameData());
    final var icon = DocumentSugar.createIconSource(element.getSymbol());
    final var rowFormatID = element.getRowFormatID();
    return NamedRef.of(PartnerConverter.convertToRef(element), name, icon, rowFormatID);
  }

  /**
   * Return a subclass of {@link Ref} parsed from the given {@link LegalEntityPartnerElement}. The
   * return type is dependent on the type of the element.
   */
  @NotNull
  public static <T extends Ref> T convertToRef(@NotNull LegalEntityPartnerElement element) {
    // Items are checked first, then groups, and any other element becomes a FolderRef. The caller
    // chooses T, and the cast to T is erased, so a mismatched T fails with ClassCastException at
    // the caller's assignment, not in this method.
    var oid = element.getObjectID();

    if (element instanceof LegalEntityPartnerItem) {
      return (T) PartnerItemRef.of(oid);
    }

    if (element instanceof LegalEntityPartnerGroup) {
      return (T) PartnerGroupRef.of(oid);
    }

    return (T) FolderRef.of(oid);
  }

  /** Return a {@link PartnerItem} parsed from the given {@link LegalEntityPartnerItem} */
  @NotNull
  public static PartnerItem convertLegalEntityPartnerItem(@NotNull LegalEntityPartnerItem item) {
    // Query items return the shared QUERY_ALL constant and skip ref and name conversion entirely.
    if (item.isQuery()) {
      return PartnerItem.QUERY_ALL;
    }

    return ActorErrorWrapperUtil.wrapObjectCreation(
        () -> PartnerItem.of((PartnerItemRef) convertToRef(item), item.getName().stringValue()),
        Failure::badRequest);
  }

  /** Return a {@link PartnerGroup} parsed from the given {@link LegalEntityPartnerGroup} */
  @NotNull
  public static PartnerGroup convertLegalEntityPartnerGroup(
      @NotNull LegalEntityPartnerGroup group) {
    // Children are converted before the wrapped creation and keep the order of getChildren. A
    // child whose ref is not a PartnerRef fails here with ClassCastException, outside the
    // Failure::badRequest wrapping.
    var children = IListBuilder.<PartnerRef>of();
    group.getChildren().forEach(partnerElement -> children.inject((PartnerRef) convertToRef(partnerElement)));

    return ActorErrorWrapperUtil.wrapObjectCreation(
        () ->
            PartnerGroup.of(
                (PartnerGroupRef) convertToRef(group), group.getName().stringValue(), children.build()),
        Failure::badRequest);
  }

  /**
   * The IDs 4203 and 4201 return API constants without touching identifiableManager. Any other ID
   * is looked up: a group yields PartnerGroupRef and every other LegalEntityPartner yields
   * PartnerItemRef. An object that is not a LegalEntityPartner fails the cast.
   */
  public static PartnerRef toPartnerRef(IdentifiableManager identifiableManager, long oid)
      throws IdentifiableNotFoundException {
    if (oid == 4203) {
      return PartnerApi.queryAll();
    }

    if (oid == 4201) {
      return PartnerApi.partnerItemDefaultRef();
    }

    final var partnerIdentifiable =
        (LegalEntityPartner) identifiableManager.getIdentifiable(oid);

    if (partnerIdentifiable instanceof LegalEntityPartnerGroup) {
      return PartnerGroupRef.of(oid);
    }

    return PartnerItemRef.of(oid);
  }

  /**
   * This inverts toPartnerRef: toOid(PartnerApi.queryAll()) gives 4203, and toPartnerRef(m, 4203)
   * gives queryAll() back. Other refs whose oid lies below FiBasisActorApi.reserved() are rejected
   * as unknown constants. Refs at or above it return their oid as is.
   */
  public static long toOid(PartnerRef ref) {
    if (ref.equals(PartnerApi.queryAll())) {
      return 4203;
    }

    if (ref.equals(PartnerApi.partnerItemDefaultRef())) {
      return 4201;
    }

    if (ref.oid < FiBasisActorApi.reserved()) {
      throw new IllegalArgumentException(
          String.format(
              "Unknown constant of type %s with oid %d!", ref.getClass().getName(), ref.oid));
    }

    return ref.oid;
  }
}
