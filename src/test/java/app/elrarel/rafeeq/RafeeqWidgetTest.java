/*
 * Tests RafeeqWidget by writing typed values into HomeWidgetPreferences, placing a widget (which
 * renders them) and reading the resulting views. Within a test, later put calls add to or
 * overwrite earlier values, so a second place() renders the combined data. Update scheduling is
 * tested through InternalHomeWidgetPreferences, where a JSON array of epoch times is stored under
 * a key named after the provider class. enable seeds that array, delivers APPWIDGET_ENABLED and
 * then reads the alarms from the shadow AlarmManager. All times are offsets from NOW.
 */
package app.elrarel.rafeeq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.format.DateUtils;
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
    private static final long MINUTE = DateUtils.MINUTE_IN_MILLIS;
    private static final long DAY = DateUtils.DAY_IN_MILLIS;
    /**
     * Taken once, when the class loads, so the widget's own clock reads slightly later. An offset
     * such as NOW - 5 * MINUTE is therefore a little over five minutes old at render time, and the
     * expected labels rely on that small gap not crossing a boundary.
     */
    private static final long NOW = System.currentTimeMillis();

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences data = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
    private final SharedPreferences internal = context.getSharedPreferences("InternalHomeWidgetPreferences", Context.MODE_PRIVATE);
    /**
     * This is the same key pattern the update scheduler uses for this provider's stored times, so
     * the tests can seed it and inspect it.
     */
    private final String key = "scheduledUpdates." + RafeeqWidget.class.getName();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);

    // Stores key/value pairs in HomeWidgetPreferences, each by its own type.
    private void put(Object... pairs) {
        SharedPreferences.Editor editor = data.edit();
        // Arguments alternate name and value, and an odd count makes pairs[i + 1] throw. An
        // Integer goes through putInt and a Long through putLong, so tests can give the widget
        // either type. Any other type, such as Double, fails the cast to Long.
        for (int i = 0; i < pairs.length; i += 2) {
            String name = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof String) {
                editor.putString(name, (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(name, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(name, (Integer) value);
            } else {
                editor.putLong(name, (Long) value);
            }
        }
        editor.commit();
    }

    // Places a widget as the launcher does; its onUpdate renders the stored data.
    private View place() {
        // Every call creates a new widget id, so one test can place several widgets. Each renders
        // the preferences as they stand at that moment.
        return shadowOf(manager).getViewFor(shadowOf(manager).createWidget(RafeeqWidget.class, R.layout.rafeeq_widget));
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
        // A w_state of none with no w_count gives the empty card. The bar and the "of" line are
        // GONE, and the update line stays empty even though w_updated is set.
        put("w_lang", "en", "w_state", "none", "w_updated", NOW);
        View widget = place();
        assertEquals("Voyago", text(widget, R.id.w_brand));
        assertEquals("No active eSIM", text(widget, R.id.w_remaining));
        assertEquals("Tap to get an eSIM for your trip", text(widget, R.id.w_days));
        assertEquals(View.GONE, shown(widget, R.id.w_bar));
        assertEquals(View.GONE, shown(widget, R.id.w_of));
        assertEquals("", text(widget, R.id.w_updated));
    }

    @Test
    public void oneEsimShowsTheSingleCard() {
        // w_count is an Integer here but a Long elsewhere, so both storage types must be read as
        // counts. w_exp lies a day and a half ahead and shows "2 days", so the day count rounds
        // up.
        put("w_lang", "en", "w_count", 1, "w_title", "Turkey", "w_remaining", "3 GB", "w_pct", 30,
                "w_of", "of 10 GB", "w_exp", NOW + DAY + DAY / 2, "w_updated", NOW - 5 * MINUTE);
        View widget = place();
        assertEquals("Turkey", text(widget, R.id.w_title));
        assertEquals("3 GB", text(widget, R.id.w_remaining));
        // The remaining amount is drawn at 24sp, so the expected pixel size is 24 times
        // scaledDensity, compared within 0.01.
        assertEquals(24f * context.getResources().getDisplayMetrics().scaledDensity,
                ((TextView) widget.findViewById(R.id.w_remaining)).getTextSize(), 0.01f);
        assertEquals(30, progress(widget, R.id.w_bar));
        assertEquals("of 10 GB", text(widget, R.id.w_of));
        assertEquals("2 days left", text(widget, R.id.w_days));
        assertEquals("Updated 5 min ago", text(widget, R.id.w_updated));
    }

    @Test
    public void severalEsimsShowRowsAndTheRest() {
        // Two rows plus w_more of 3 give the title count 5. w0_na marks row 0 as not active and
        // w1_ended marks row 1 as ended. Row r2 is hidden because w_count is 2.
        put("w_lang", "en", "w_count", 2L, "w_more", 3L, "w0_title", "Japan", "w0_remaining", "1 GB",
                "w0_pct", 10L, "w0_na", true, "w1_ended", true, "w_updated", NOW);
        View widget = place();
        assertEquals("Your eSIMs (5)", text(widget, R.id.w_title));
        assertEquals("Japan", text(widget, R.id.r0_title));
        assertEquals("1 GB", text(widget, R.id.r0_remaining));
        assertEquals(10, progress(widget, R.id.r0_bar));
        assertEquals("Not active", text(widget, R.id.r0_days));
        assertEquals("Ended", text(widget, R.id.r1_days));
        assertEquals(View.GONE, shown(widget, R.id.r2));
        assertEquals("+ 3 more · tap to see all", text(widget, R.id.w_more));
        assertEquals("Updated just now", text(widget, R.id.w_updated));
    }

    @Test
    public void anyLanguageButEnglishGivesTheArabicLayout() {
        // Only "en" is left-to-right. "fr" falls into the Arabic branch, which gives RTL direction
        // and Arabic-Indic digits, with a title count of 3 + 9 = 12.
        put("w_lang", "fr", "w_count", 3L, "w_more", 9L);
        View widget = place();
        assertEquals(View.LAYOUT_DIRECTION_RTL, widget.getRawLayoutDirection());
        assertEquals("شرائحك (١٢)", text(widget, R.id.w_title));
        assertEquals("+ ٩ شرائح أخرى · اضغط للعرض", text(widget, R.id.w_more));
        // Placing again after switching to en shows that the direction is decided on each render,
        // not kept from the earlier one.
        put("w_lang", "en");
        assertEquals(View.LAYOUT_DIRECTION_LTR, place().getRawLayoutDirection());
    }

    @Test
    public void tapOpensTheLauncherActivity() {
        place().findViewById(R.id.widget_root).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("rafeeq://widget/esims", started.getDataString());
        assertEquals("es.antonborri.home_widget.action.LAUNCH", started.getAction());
        // Also checks that the app's launcher activity is this same MainActivity, so the widget
        // tap and the launcher icon reach one entry point.
        assertEquals(MainActivity.class.getName(), context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());
    }

    // The system hands APPWIDGET_ENABLED to the provider by its class, whatever its intent filter.
    private List<ScheduledAlarm> enable(String stored) {
        // The times are committed synchronously before the broadcast, so the provider reads
        // exactly this value.
        internal.edit().putString(key, stored).commit();
        // onReceive is called directly on a fresh provider with an intent that carries only the
        // action, no widget ids.
        new RafeeqWidget().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void enablingReschedulesTheFutureUpdates() throws Exception {
        // The widget is created before enable because the alarm intents carry the widget ids that
        // exist when they are scheduled.
        int id = shadowOf(manager).createWidget(RafeeqWidget.class, R.layout.rafeeq_widget);
        // The time a minute in the past is dropped. The stored list is rewritten to the two future
        // times, and one alarm is set for each.
        List<ScheduledAlarm> alarms = enable("[" + (NOW - MINUTE) + "," + (NOW + MINUTE) + "," + (NOW + DAY) + "]");
        assertEquals("[" + (NOW + MINUTE) + "," + (NOW + DAY) + "]", internal.getString(key, null));
        assertEquals(2, alarms.size());

        put("w_count", 1L, "w_title", "Chile");
        // Sending the first alarm's intent broadcasts an update, and idling the main looper
        // delivers it. The widget then re-renders with the data stored just before, which shows
        // the alarm reaches this provider.
        alarms.get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Chile", text(shadowOf(manager).getViewFor(id), R.id.w_title));
    }

    @Test
    public void enablingWithNothingPendingCancelsTheUpdates() {
        // Each case first schedules a future time so there is something to cancel. A list holding
        // only past times, and text that is not JSON, both leave no alarms and remove the stored
        // key.
        enable("[" + (NOW + MINUTE) + "]");
        assertEquals(0, enable("[" + (NOW - MINUTE) + "]").size());
        assertFalse(internal.contains(key));
        enable("[" + (NOW + MINUTE) + "]");
        assertEquals(0, enable("not json").size());
        assertFalse(internal.contains(key));
    }

    private static String label(boolean isAr, long left, boolean notActive, boolean ended, boolean detailed) {
        // A left of 0 passes 0 as the expiry, which renders as empty text. Otherwise the expiry is
        // NOW plus left, so a negative left means the plan has already expired.
        return RafeeqWidget.buildRemainingText(NOW, isAr, left == 0L ? 0L : NOW + left, notActive, ended, detailed);
    }

    @Test
    public void publicHelpers() {
        // detailed true gives the full sentence and false the short form. In Arabic the digits are
        // localised as well.
        assertEquals("3 days left", label(false, 3 * DAY, false, false, true));
        assertEquals("3d", label(false, 3 * DAY, false, false, false));
        assertEquals("متبقي ٣ أيام", label(true, 3 * DAY, false, false, true));
        assertEquals("٣ أيام", label(true, 3 * DAY, false, false, false));
        // The minus sign is kept and each digit is mapped, so -107 becomes the three Arabic-Indic
        // digits after the sign.
        assertEquals("-١٠٧", RafeeqWidget.toLocalDigits(-107, true));
        // getLongPreference reads an int-stored value as a long. A numeric string is not parsed
        // and gives 0.
        put("int", 7, "text", "8");
        assertEquals(7L, RafeeqWidget.getLongPreference(data, "int"));
        assertEquals(0L, RafeeqWidget.getLongPreference(data, "text"));
    }

    @Test
    public void remainingTextBranches() {
        // notActive wins over ended, and ended wins over the day count. A single millisecond left
        // still shows "1 day", so days round up. In the Arabic short form, 1 and 2 days have their
        // own words, 10 takes أيام and 11 takes يوم.
        assertEquals("Not activated yet", label(false, DAY, true, true, true));
        assertEquals("Plan ended · tap to top up", label(false, DAY, false, true, true));
        assertEquals("", label(false, 0L, false, false, true));
        assertEquals("Expired", label(false, -1L, false, false, true));
        assertEquals("1 day left", label(false, 1L, false, false, true));
        assertEquals("يوم واحد", label(true, DAY, false, false, false));
        assertEquals("يومين", label(true, DAY + 1, false, false, false));
        assertEquals("١٠ أيام", label(true, 10 * DAY, false, false, false));
        assertEquals("١١ يوم", label(true, 11 * DAY, false, false, false));
    }

    @Test
    public void updateTimeText() {
        // With no w_updated the line is empty. One minute old counts as just now, and 150 minutes
        // shows as 2 h, so hours round down. A day old asks the user to open the app.
        put("w_lang", "en", "w_state", "active");
        assertEquals("", text(place(), R.id.w_updated));
        put("w_updated", NOW - MINUTE);
        assertEquals("Updated just now", text(place(), R.id.w_updated));
        put("w_updated", NOW - 150 * MINUTE);
        assertEquals("Updated 2 h ago", text(place(), R.id.w_updated));
        put("w_updated", NOW - DAY);
        assertEquals("Open the app to refresh", text(place(), R.id.w_updated));
        // Switching to ar also localises the digits, so 12 minutes shows as ١٢.
        put("w_lang", "ar", "w_updated", NOW - 12 * MINUTE);
        assertEquals("آخر تحديث منذ ١٢ دقيقة", text(place(), R.id.w_updated));
    }

    @Test
    public void numericCountOverridesTheState() {
        // With no w_count, w_state active shows the bar. A numeric w_count of 0 hides it even
        // though the state still says active. A count stored as the string "2" is not treated as a
        // number, so the state none decides.
        put("w_state", "active");
        assertEquals(View.VISIBLE, shown(place(), R.id.w_bar));
        put("w_count", 0L);
        assertEquals(View.GONE, shown(place(), R.id.w_bar));
        put("w_state", "none", "w_count", "2");
        assertEquals(View.GONE, shown(place(), R.id.w_bar));
    }
}
