// Stand-in for the androidx.core library, which isn't available here.
package androidx.core.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {

    /**
     * Hands on to the framework's Notification.Builder (API 26 and above, where the callers use it).
     */
    public static class Builder {

        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
