package com.calnolio.summa.database.model.biintegration;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

public class BIIntegrationUtil {

	/**
	 * Versucht einen Namen zu liefern, der innerhalb einer anderen Menge noch nicht enthalten ist.
	 * 
	 * @param elementOID Objekt-ID des aktuellen Objekts
	 * @param name Gewünschter Name
	 * @param objectIterator Iterator: auf sein Ergebnis hin wird geprüft
	 * @return Name mit angehängtem Postfix "_" und laufender Nummer
	 */
	public static <T extends DefaultIdentifiable> Name getNameWithPostfix(Long elementOID, Name name, Iterator<T> objectIterator) {
		// The suffix is always appended, even if the plain name is free. For "Cube" with "Cube_1"
		// taken, "Cube_2" is tried next and returned.
		int i = 1;
		boolean found = false;
		List<T> objects = new ArrayList<T>();
		while (objectIterator.hasNext()) {
			objects.add(objectIterator.next());
		}
		
		while (!found) {
			try {
				// Wenn der Name verwendet werden kann, wird die Schleife verlassen
				checkName(elementOID, name.concat("_" + i), objects.iterator());
				found = true;
			} catch (IllegalUserActionException ex) {
				// Wenn der Name bereits verwendet wird, sucht die Methode solange, bis der Test erfolgreich ist.
				i++;
			}
		}
		
		return name.concat("_" + i);
	}


	/**
	 * Überprüft die Zulässigkeit eines Namens:
	 * Doppelte Namen sowie leere Namen sind nicht erlaubt.
	 * 
	 * @param elementOID Objekt-ID des aktuellen Objekts
	 * @param nameToUse Gewünschter Name
	 * @param objectIterator Iterator: auf sein Ergebnis hin wird geprüft
	 */
	public static <T extends DefaultIdentifiable> void checkName(Long elementOID, Name nameToUse, Iterator<T> objectIterator) {
		// Prüfe auf unzulässigen Namen
		if (nameToUse.isNIL()) {
			// Empty names are rejected before the iterator is touched.
			throw new IllegalUserActionException(UIText.DE("Bitte geben Sie einen Namen für das Element an!"));
		}

		// Prüfe auf vorhandenen Namen
		while (objectIterator.hasNext()) {
			// The check drains the iterator, so a caller needs a fresh one for another check.
			T objectToCheck  = objectIterator.next();

			if (elementOID != objectToCheck.getObjectID() &&
				objectToCheck.getNameData().equals(nameToUse)) {
				throw new IllegalUserActionException(UIText.textDE("Es existiert bereits ein Element mit dem Namen '%1'. Bitte wählen Sie einen anderen Namen!").
					param("%1", Text.safeValueOf(nameToUse)).
					build());
			}
		}
	}

	/**
	 * Bringt einen Namen auf die gewünschte Form:
	 * <ul>
	 * <li>Ersetzen unerwünschter Zeichen durch '_'</li>
	 * <li>Entfernen führender und abschließender Leerzeichen</li>
	 * </ul>
	 * 
	 * @param nameToEnhance zu bereinigender Name
	 * @return bereinigter Name
	 */
	public static Name enhance(Name nameToEnhance) {
		// Trimming runs before replacement, so " a/b:c " becomes "a_b_c". Inner spaces stay.
		return Name.valueOf(nameToEnhance.stringValue().trim().
			replaceAll("[/?*:|<>\\\\]", "_"));
	}
}
