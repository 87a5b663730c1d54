package app.elrarel.rafeeq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class RafeeqWidgetTest {
    private static final long MINUTE = 60000L;
    private static final long DAY = 86400000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences data = context.getSharedPreferences("HomeWidgetPreferences", 0);
    private final SharedPreferences internal = context.getSharedPreferences("InternalHomeWidgetPreferences", 0);
    private final String key = "scheduledUpdates." + RafeeqWidget.class.getName();

    // Places a widget as the launcher does; its onUpdate renders the stored data.
    private View place() {
        int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(RafeeqWidget.class, R.layout.rafeeq_widget);
        return shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static int shown(View widget, int id) {
        return widget.findViewById(id).getVisibility();
    }

    private static int progress(View widget, int id) {
        return ((ProgressBar) widget.findViewById(id)).getProgress();
    }

    @Test
    public void emptyWidgetShowsTheCallToAction() {
        data.edit().putString("w_lang", "en").putString("w_state", "none").putLong("w_updated", System.currentTimeMillis()).commit();
        View widget = place();
        assertEquals("Voyago", text(widget, R.id.w_brand));
        assertEquals("No active eSIM", text(widget, R.id.w_remaining));
        assertEquals("Tap to get an eSIM for your trip", text(widget, R.id.w_days));
        assertEquals(View.GONE, shown(widget, R.id.w_bar));
        assertEquals(View.GONE, shown(widget, R.id.w_of));
        assertEquals(View.GONE, shown(widget, R.id.w_multi));
        assertEquals("", text(widget, R.id.w_updated));
    }

    @Test
    public void oneEsimShowsTheSingleCard() {
        data.edit().putString("w_lang", "en").putInt("w_count", 1).putString("w_title", "Turkey")
                .putString("w_remaining", "3 GB").putInt("w_pct", 30).putString("w_of", "of 10 GB")
                .putLong("w_exp", System.currentTimeMillis() + DAY + DAY / 2)
                .putLong("w_updated", System.currentTimeMillis() - 5 * MINUTE).commit();
        View widget = place();
        assertEquals(View.VISIBLE, shown(widget, R.id.w_single));
        assertEquals(View.GONE, shown(widget, R.id.w_multi));
        assertEquals("Turkey", text(widget, R.id.w_title));
        assertEquals("3 GB", text(widget, R.id.w_remaining));
        assertEquals(24f * context.getResources().getDisplayMetrics().scaledDensity,
                ((TextView) widget.findViewById(R.id.w_remaining)).getTextSize(), 0.01f);
        assertEquals(30, progress(widget, R.id.w_bar));
        assertEquals("of 10 GB", text(widget, R.id.w_of));
        assertEquals("2 days left", text(widget, R.id.w_days));
        assertEquals("Updated 5 min ago", text(widget, R.id.w_updated));
    }

    @Test
    public void severalEsimsShowRowsAndTheRest() {
        data.edit().putString("w_lang", "en").putLong("w_count", 2).putLong("w_more", 3)
                .putString("w0_title", "Japan").putString("w0_remaining", "1 GB").putLong("w0_pct", 10)
                .putBoolean("w0_na", true).putString("w1_title", "Peru").putBoolean("w1_ended", true)
                .putLong("w_updated", System.currentTimeMillis()).commit();
        View widget = place();
        assertEquals(View.GONE, shown(widget, R.id.w_single));
        assertEquals("Your eSIMs (5)", text(widget, R.id.w_title));
        assertEquals("Japan", text(widget, R.id.r0_title));
        assertEquals("1 GB", text(widget, R.id.r0_remaining));
        assertEquals(10, progress(widget, R.id.r0_bar));
        assertEquals("Not active", text(widget, R.id.r0_days));
        assertEquals("Peru", text(widget, R.id.r1_title));
        assertEquals("Ended", text(widget, R.id.r1_days));
        assertEquals(View.VISIBLE, shown(widget, R.id.r1));
        assertEquals(View.GONE, shown(widget, R.id.r2));
        assertEquals("+ 3 more · tap to see all", text(widget, R.id.w_more));
        assertEquals("Updated just now", text(widget, R.id.w_updated));
    }

    @Test
    public void anyLanguageButEnglishGivesTheArabicLayout() {
        data.edit().putString("w_lang", "fr").putLong("w_count", 3).putLong("w_more", 9).commit();
        View widget = place();
        assertEquals(View.LAYOUT_DIRECTION_RTL, widget.getRawLayoutDirection());
        assertEquals("شرائحك (١٢)", text(widget, R.id.w_title));
        assertEquals("+ ٩ شرائح أخرى · اضغط للعرض", text(widget, R.id.w_more));
        data.edit().putString("w_lang", "en").commit();
        assertEquals(View.LAYOUT_DIRECTION_LTR, place().getRawLayoutDirection());
    }

    @Test
    public void tapOpensTheLauncherActivity() {
        place().findViewById(R.id.widget_root).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("rafeeq://widget/esims", started.getDataString());
        assertEquals("es.antonborri.home_widget.action.LAUNCH", started.getAction());
        assertEquals(MainActivity.class.getName(), context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());
    }

    @Test
    public void enablingReschedulesTheFutureUpdates() throws Exception {
        View widget = place();
        long now = System.currentTimeMillis();
        internal.edit().putString(key, "[" + (now - MINUTE) + "," + (now + MINUTE) + "," + (now + 2 * MINUTE) + "]").commit();
        enable();
        assertEquals("[" + (now + MINUTE) + "," + (now + 2 * MINUTE) + "]", internal.getString(key, null));
        List<ScheduledAlarm> alarms = shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(2, alarms.size());

        data.edit().putLong("w_count", 1).putString("w_title", "Chile").commit();
        alarms.get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Chile", text(widget, R.id.w_title));
    }

    @Test
    public void enablingWithNothingPendingCancelsTheUpdates() {
        place();
        long now = System.currentTimeMillis();
        internal.edit().putString(key, "[" + (now + MINUTE) + "]").commit();
        enable();
        internal.edit().putString(key, "[" + (now - MINUTE) + "]").commit();
        enable();
        assertEquals(0, shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertEquals(false, internal.contains(key));

        internal.edit().putString(key, "[" + (now + MINUTE) + "]").commit();
        enable();
        internal.edit().putString(key, "not json").commit();
        enable();
        assertEquals(0, shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertEquals(false, internal.contains(key));
    }

    // The system hands APPWIDGET_ENABLED to the provider by its class, whatever its intent filter.
    private void enable() {
        new RafeeqWidget().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(context, RafeeqWidget.class));
    }

    @Test
    public void publicHelpers() {
        long now = 1000L * DAY;
        assertEquals("3 days left", RafeeqWidget.buildRemainingText(now, false, now + 3 * DAY, false, false, true));
        assertEquals("3d", RafeeqWidget.buildRemainingText(now, false, now + 3 * DAY, false, false, false));
        assertEquals("متبقي ٣ أيام", RafeeqWidget.buildRemainingText(now, true, now + 3 * DAY, false, false, true));
        assertEquals("٣ أيام", RafeeqWidget.buildRemainingText(now, true, now + 3 * DAY, false, false, false));
        assertEquals("-١٠٧", RafeeqWidget.toLocalDigits(-107, true));
        assertEquals("107", RafeeqWidget.toLocalDigits(107, false));
        data.edit().putInt("int", 7).putLong("long", 8L).putFloat("float", 9.5f).putString("text", "10").commit();
        assertEquals(7L, RafeeqWidget.getLongPreference(data, "int"));
        assertEquals(8L, RafeeqWidget.getLongPreference(data, "long"));
        assertEquals(9L, RafeeqWidget.getLongPreference(data, "float"));
        assertEquals(0L, RafeeqWidget.getLongPreference(data, "text"));
        assertEquals(0L, RafeeqWidget.getLongPreference(data, "missing"));
    }

    @Test
    public void remainingTextBranches() {
        long now = 1000L * DAY;
        assertEquals("Not activated yet", RafeeqWidget.buildRemainingText(now, false, now + DAY, true, true, true));
        assertEquals("Plan ended · tap to top up", RafeeqWidget.buildRemainingText(now, false, now + DAY, false, true, true));
        assertEquals("", RafeeqWidget.buildRemainingText(now, false, 0L, false, false, true));
        assertEquals("Expired", RafeeqWidget.buildRemainingText(now, false, now, false, false, true));
        assertEquals("1 day left", RafeeqWidget.buildRemainingText(now, false, now + 1, false, false, true));
        assertEquals("يوم واحد", RafeeqWidget.buildRemainingText(now, true, now + DAY, false, false, false));
        assertEquals("يومين", RafeeqWidget.buildRemainingText(now, true, now + DAY + 1, false, false, false));
        assertEquals("١٠ أيام", RafeeqWidget.buildRemainingText(now, true, now + 10 * DAY, false, false, false));
        assertEquals("١١ يوم", RafeeqWidget.buildRemainingText(now, true, now + 11 * DAY, false, false, false));
    }

    @Test
    public void updateTimeText() {
        long now = System.currentTimeMillis();
        data.edit().putString("w_lang", "en").putString("w_state", "active").commit();
        assertEquals("", text(place(), R.id.w_updated));
        data.edit().putLong("w_updated", now - MINUTE).commit();
        assertEquals("Updated just now", text(place(), R.id.w_updated));
        data.edit().putLong("w_updated", now - 150 * MINUTE).commit();
        assertEquals("Updated 2 h ago", text(place(), R.id.w_updated));
        data.edit().putLong("w_updated", now - DAY).commit();
        assertEquals("Open the app to refresh", text(place(), R.id.w_updated));
        data.edit().putString("w_lang", "ar").putLong("w_updated", now - 12 * MINUTE).commit();
        assertEquals("آخر تحديث منذ ١٢ دقيقة", text(place(), R.id.w_updated));
    }

    @Test
    public void numericCountOverridesTheState() {
        data.edit().putString("w_state", "active").commit();
        assertEquals(View.VISIBLE, shown(place(), R.id.w_bar));
        data.edit().putLong("w_count", 0).commit();
        assertEquals(View.GONE, shown(place(), R.id.w_bar));
        data.edit().putString("w_state", "none").putString("w_count", "2").commit();
        assertEquals(View.GONE, shown(place(), R.id.w_bar));
    }
}
