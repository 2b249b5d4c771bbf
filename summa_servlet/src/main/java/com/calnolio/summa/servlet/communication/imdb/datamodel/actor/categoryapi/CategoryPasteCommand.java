/*
 * Carries one paste of a category element from a source reference onto a target reference, with a
 * paste type and a set of paste error codes. execute turns each code in that set into an
 * adjustment of the default parent position change properties. It then runs the writing paste with
 * the target as the only OID and reports success, or lets a ServerAccessException pass out
 * instead. The static helpers map error code strings to PasteErrorCode values, and
 * ofErrorCodeOwner uses that mapping to build error results.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.categoryapi;

import com.calnolio.base.collection.set.ISet;
import com.calnolio.fi_api.category.paste.CategoryPasteResult;
import com.calnolio.fi_api.category.paste.PasteErrorCode;
import com.calnolio.fi_api.common.PasteType;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.FinancialPositionPopupServletImpl;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;

import java.util.Collections;
import java.util.List;

import ln.base_lang.ErrorCodeOwner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CategoryPasteCommand {
  
  private CategoryPasteCommand(@NotNull final Ref source,
                               @NotNull final Ref target,
                               @NotNull final PasteType pasteType,
                               @NotNull final ISet<PasteErrorCode> errorCodes){
    this.source = source;
    this.target = target;
    this.pasteType = pasteType;
    this.errorCodes = errorCodes;
  }

  public static CategoryPasteCommand of(@NotNull final Ref source, 
                                        @NotNull final Ref target,
                                        @NotNull final PasteType pasteType,
                                        @NotNull final ISet<PasteErrorCode> errorCodes) {
      return new CategoryPasteCommand(source, target, pasteType, errorCodes);
  }
  
  /**
   * Wraps the owner's error code, mapped through mapErrorCode, in an error result tagged with the
   * given source string.
   */
  public static CategoryPasteResult ofErrorCodeOwner(final ErrorCodeOwner errorOwner, final String source) {
    return CategoryPasteResult.ofError(mapErrorCode(errorOwner.getErrorCode()), source);
  }
  
  @NotNull
  private final Ref source;
  @NotNull
  private final Ref target;
  @NotNull
  private final PasteType pasteType;
  /**
   * Codes present here switch on matching adjustments in execute; absent ones leave the defaults
   * untouched.
   */
  @NotNull
  private final ISet<PasteErrorCode> errorCodes;
  
  @NotNull
  public CategoryPasteResult execute() throws ServerAccessException {
    final List<Long> oids = Collections.singletonList(target.oid);

    // Each matched code replaces changeProps with the adjusted value it returns, so several codes
    // stack; e.g. a set holding both the naming and account type codes adopts the account type and
    // forces the namespace change.
    ParentPositionChangeProperties changeProps = ParentPositionChangeProperties.getDefault();
    
    if (errorCodes.contains(PasteErrorCode.DIFFERING_ACCOUNT_TYPES)) {
      changeProps = changeProps.adoptAccountType();
    }
    
    if (errorCodes.contains(PasteErrorCode.NAME_ALREADY_IN_USE)) {
      changeProps = changeProps.forceNamespaceChange();
    }
    
    if (errorCodes.contains(PasteErrorCode.INVERT_VIEW_VALUES)) {
      changeProps = changeProps.invertViewValues();
    }
    
    if (errorCodes.contains(PasteErrorCode.PARENT_POSITION_TRANSACTION_CATEGORY_DIFFER)) {
      changeProps = changeProps.adoptTransactionCategory();
    }
    
  FinancialPositionPopupServletImpl.executeWritingPaste(oids, source.oid, true, changeProps, mapPasteType(pasteType));
    return CategoryPasteResult.ofSuccess();
  }

  /**
   * Matches only the exact strings below; null and any other string give NO_ERROR.
   */
  public static PasteErrorCode mapErrorCode(@Nullable final String errorCode) {
    if (errorCode == null) {
      return PasteErrorCode.NO_ERROR;
    }
    switch (errorCode) {
    case "KEY_DifferingAccountTypes:":
      return PasteErrorCode.DIFFERING_ACCOUNT_TYPES;
    case "KEY_ParentPositionChangeError":
      return PasteErrorCode.PARENT_POSITION_TRANSACTION_CATEGORY_DIFFER;
    case "KEY_InvertViewValues":
      return PasteErrorCode.INVERT_VIEW_VALUES;
    case "NameAlreadyInUse":
      return PasteErrorCode.NAME_ALREADY_IN_USE;
    }
    return PasteErrorCode.NO_ERROR;
  }
  
  /**
   * CUT becomes 2 and every other paste type 1, the byte form executeWritingPaste takes.
   */
  public byte mapPasteType(PasteType pasteType) {
    if (pasteType == PasteType.CUT) {
      return 2;
    }
    return 1;
  }

}
