/*
 * Notification key identified by a single category, which is compared by reference and hashed with
 * its own hash code.
 */
package com.calnolio.summa.shared.notification;

import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.identifiable.shared.notification.NotificationKey;

public class SimpleCategoryNotificationKey extends NotificationKey {

    private SimpleCategories category;

    public SimpleCategoryNotificationKey(SimpleCategories category) {
        this.category = category;
    }

    @Override
    public boolean equals(Object o) {
        // Also accepts subclasses; a null argument fails this check and yields false.
        if (!(o instanceof SimpleCategoryNotificationKey)) return false;
        SimpleCategoryNotificationKey scnk = (SimpleCategoryNotificationKey) o;
        return this.category == scnk.category;
    }

    @Override
    public int hashCode() {
        // Throws a NullPointerException if the key was built with a null category.
        return this.category.hashCode();
    }

    public SimpleCategories getCategory() {
        return category;
    }
}
