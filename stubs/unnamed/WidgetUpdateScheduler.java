// Stand-in for the outside widget-update scheduler: stores a provider's update times and sets an
// AlarmManager alarm for each, which sends APPWIDGET_UPDATE to all of the provider's widgets.
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;

public final class WidgetUpdateScheduler {
    private static final String PREFS = "InternalHomeWidgetPreferences";

    private WidgetUpdateScheduler() {
    }

    // Stores the times (epoch ms) as a JSON array under "scheduledUpdates." + provider.
    public static void saveScheduledUpdates(Context context, String provider, Iterable<?> times) {
        JSONArray array = new JSONArray();
        for (Object time : times) {
            array.put(((Number) time).longValue());
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key(provider), array.toString()).apply();
    }

    // Replaces the provider's alarms with one alarm per time; alarm i has request code i.
    public static void scheduleUpdates(Context context, String provider, Iterable<?> times) {
        cancelAlarms(context, provider);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        int[] ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context.getPackageName(), provider));
        int code = 0;
        for (Object time : times) {
            Intent intent = updateIntent(context, provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            PendingIntent operation = PendingIntent.getBroadcast(context, code++, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarms.set(AlarmManager.RTC, ((Number) time).longValue(), operation);
        }
    }

    // Cancels the provider's alarms and removes its stored times.
    public static void cancelScheduledUpdates(Context context, String provider) {
        cancelAlarms(context, provider);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(key(provider)).apply();
    }

    private static void cancelAlarms(Context context, String provider) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        for (int code = 0; ; code++) {
            PendingIntent operation = PendingIntent.getBroadcast(context, code, updateIntent(context, provider),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (operation == null) {
                return;
            }
            alarms.cancel(operation);
            operation.cancel();
        }
    }

    private static Intent updateIntent(Context context, String provider) {
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClassName(context, provider);
    }

    private static String key(String provider) {
        return "scheduledUpdates." + provider;
    }
}
