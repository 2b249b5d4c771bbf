package com.calnolio.summa.database.model.biintegration;

import java.util.List;

/**
 * Stellt den Kompositcharakter von Baumelementen dar.
 * 
 * @param <T> Objekt beliebigen Typs
 * 
 */
public interface FolderTreeElement<T> {
	  /** Kindobjekt hinzufügen */
	  public void addChild(T child);
    /** Kindobjekt entfernen */
    public void removeChild(T child);
    /** Liste der direkten Kindobjekte zurückgeben */
	  public List<T> getChildren();
}
