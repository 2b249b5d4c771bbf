/*
 * A member-less interface; implementing types are only marked by it.
 */
package com.calnolio.sarah.client.session;

public interface SessionComponent {
}
