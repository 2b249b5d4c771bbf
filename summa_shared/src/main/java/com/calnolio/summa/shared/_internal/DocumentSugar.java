/*
 * Turns a Symbol into an Image icon by checking which kind of symbol information it carries.
 * Simple entries load a named SVG resource. Cascading and multi entries stack the icons of their
 * child symbols. File entries build an icon from a file extension, and disabled entries resolve
 * their icon ID again and mark the result disabled. createIconSource and createIconSources call
 * each other, so nested symbol lists are resolved depth-first, and a NIL symbol or any other kind
 * of information falls back to one shared empty icon.
 */
package com.calnolio.summa.shared._internal;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.io.Uri;
import com.calnolio.base.string.Text;
import com.calnolio.document.attribute.IconSize;
import com.calnolio.document.attribute.Image;

import ln.base_data.other.Symbol;
import ln.base_data.other.symbol.CascadingSymbolInformation;
import ln.base_data.other.symbol.DisabledSymbolInformation;
import ln.base_data.other.symbol.FileSymbolInformation;
import ln.base_data.other.symbol.MultiSymbolInformation;
import ln.base_data.other.symbol.SimpleSymbolInformation;

import org.jetbrains.annotations.NotNull;

public final class DocumentSugar {

  private static final String DOCUMENT_RESOURCE_PACKAGE = "com.calnolio.document_resource";
  private static final String EMPTY_ICON_FILE = "empty.svg";
  private static final String SVG_SUFFIX = ".svg";

  private DocumentSugar() {
  }

  public static final int DEFAULT_ROW_FORMAT = 21;

  /**
   * Built once when the class loads and returned for every NIL or unhandled symbol, so those
   * callers all get this same instance.
   */
  private static final Image EMPTY_ICON = Image.ofIcon(Uri.ofResource(DOCUMENT_RESOURCE_PACKAGE, EMPTY_ICON_FILE), IconSize.XS);

  public static Image createIconSource(Symbol symbol) {
    if(!symbol.isNIL()) {
      Symbol.SymbolInformation symbolInformation = symbol.getSymbolInformation();
      if(symbolInformation instanceof SimpleSymbolInformation) {
        // The resource name is the symbol's file name plus the SVG suffix, for example a file name
        // "folder" resolves to "folder.svg" in the resource package, always at extra-small size.
        return Image.ofIcon(Uri.ofResource(DOCUMENT_RESOURCE_PACKAGE, ((SimpleSymbolInformation)symbolInformation).getFileName().stringValue() + SVG_SUFFIX), IconSize.XS);
      } else if(symbolInformation instanceof CascadingSymbolInformation) {
        // The stacked layers keep the order of the child symbol list, because createIconSources
        // adds images in iteration order.
        return Image.ofStacked(IList.ofAll(createIconSources(((CascadingSymbolInformation) symbolInformation).getSymbolList())));
      } else if(symbolInformation instanceof MultiSymbolInformation) {
        return Image.ofStacked(IList.ofAll(createIconSources(((MultiSymbolInformation) symbolInformation).getSymbolList())));
      } else if(symbolInformation instanceof FileSymbolInformation) {
        return Image.ofFileExtension(Text.of(((FileSymbolInformation) symbolInformation).getFileExtension()));
      } else if(symbolInformation instanceof DisabledSymbolInformation) {
        // The icon ID is turned back into a Symbol and resolved from the start, so a disabled
        // entry can wrap any other kind; if that symbol is NIL, the disabled variant of the empty
        // icon is returned.
        return DocumentSugar.createIconSource(Symbol.valueOf(symbolInformation.getIconID())).disabled();
      }
    }
    // NIL or unknown symbol information
    return EMPTY_ICON;
  }

  @NotNull
  private static WList<Image> createIconSources(Iterable<Symbol> list) {
    WList<Image> result = WList.of();
    for(Symbol symbol : list) {
      result.inject(createIconSource(symbol));
    }
    return result;
  }
}
