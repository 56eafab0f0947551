// Stand-in for android.support.v4.app.NotificationCompat (Builder and Action over android.app.Notification.Builder)
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            // Each setter goes straight to the platform builder, so it needs the API level at
            // which that platform method exists; the support library checks the level and skips or
            // emulates features that older platforms lack.
            builder = new Notification.Builder(context);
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

        @SuppressWarnings("deprecation")
        public Builder setLights(int argb, int onMs, int offMs) {
            builder.setLights(argb, onMs, offMs);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            builder.setTicker(tickerText);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setFullScreenIntent(PendingIntent intent, boolean highPriority) {
            builder.setFullScreenIntent(intent, highPriority);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setPriority(int pri) {
            builder.setPriority(pri);
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Builder addAction(Action action) {
            builder.addAction(action.action);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }

    public static class Action {
        final Notification.Action action;

        Action(Notification.Action action) {
            this.action = action;
        }

        public static final class Builder {
            private final Notification.Action.Builder builder;

            @SuppressWarnings("deprecation")
            public Builder(int icon, CharSequence title, PendingIntent intent) {
                // The platform Action.Builder exists only from API 20, while the support library's
                // Action keeps the icon, title and intent itself and also works below that.
                builder = new Notification.Action.Builder(icon, title, intent);
            }

            public Action build() {
                return new Action(builder.build());
            }
        }
    }
}
