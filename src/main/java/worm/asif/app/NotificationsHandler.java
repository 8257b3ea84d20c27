/*
 * Shows a notification with a title, text and start date.
 */
package worm.asif.app;

import java.util.Date;

public interface NotificationsHandler {
    public void showNotification(String title, String text, Date startDate);
}
