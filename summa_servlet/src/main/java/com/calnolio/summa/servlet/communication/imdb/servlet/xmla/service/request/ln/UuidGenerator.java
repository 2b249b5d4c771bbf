/*
 * Prints a random upper-case UUID in the same form as the getUUID strings.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln;

import java.util.UUID;

class UuidGenerator {

	public static void main(String[] args) {
		System.out.println(UUID.randomUUID().toString().toUpperCase());
	}
}
