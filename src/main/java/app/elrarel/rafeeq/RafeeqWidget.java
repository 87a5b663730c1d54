/*
 * Renders the eSIM widget from values another part of the app writes into SharedPreferences, so
 * nothing here fetches data. onUpdate builds one RemoteViews per widget ID and picks the mode from
 * w_count, falling back to w_state. It calls buildRemainingText, toLocalDigits and
 * getLongPreference to format expiry, counts and timestamps at render time. onEnabled runs
 * separately: it drops past times from the scheduled-update list in InternalHomeWidgetPreferences
 * and hands the rest to WidgetUpdateScheduler. The Arabic layout and wording are the default, and
 * English is used only when w_lang is "en".
 */
package app.elrarel.rafeeq;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import unnamed.WidgetUpdateScheduler;

/**
 * Home-screen widget listing the user's eSIMs. It reads pre-built localized
 * strings from home_widget's "HomeWidgetPreferences" and renders one of
 * three modes:
 *   - 0 eSIMs: call-to-action card.
 *   - 1 eSIM: single card with title, remaining data, progress bar and days.
 *   - 2+: up to three compact rows, plus a "+ N more" line for the rest.
 * "Updated X min ago" is derived at every refresh from the w_updated
 * timestamp. Tapping anywhere opens the app (rafeeq://widget/esims).
 */
public final class RafeeqWidget extends AppWidgetProvider {

    // Status / expiry label for one eSIM; `detailed` selects the sentence form
    // used by the single-eSIM card.
    public static final String buildRemainingText(long nowMillis, boolean isAr, long expMillis, boolean notActive, boolean ended, boolean detailed) {
        // Checks run in a fixed order: not-activated wins over ended, and both win over any expiry
        // time. An expiry of 0 or less, as from a missing w_exp, yields an empty string rather
        // than an expiry label.
        if (notActive) {
            String text = detailed ? (isAr ? "\u0644\u0645 \u062a\u064f\u0641\u0639\u0651\u0644 \u0628\u0639\u062f" : "Not activated yet") : (isAr ? "\u0644\u0645 \u062a\u064f\u0641\u0639\u0651\u0644" : "Not active");
            return text;
        } else if (ended) {
            String text = detailed ? (isAr ? "انتهت الباقة · اضغط للشحن" : "Plan ended · tap to top up") : (isAr ? "انتهت" : "Ended");
            return text;
        } else if (expMillis <= 0L) {
            String text = "";
            return text;
        } else if (expMillis <= nowMillis) {
            String text = isAr ? "انتهت الصلاحية" : "Expired";
            return text;
        } else {
            // Partial days round up: 36 hours left gives 1.5, so days is 2, and anything from 1 ms
            // to exactly 24 h left counts as 1.
            int days = (int)Math.ceil((double)(expMillis - nowMillis) / DateUtils.DAY_IN_MILLIS);
            String dayWord;
            // Arabic needs a different word form by count: dedicated words for 1 and 2, one plural
            // form with the number for 3 to 10, and another form with the number for 11 and up.
            if (days == 1) {
                dayWord = "يوم واحد";
            } else if (days == 2) {
                dayWord = "يومين";
            } else if (3 <= days && days < 11) {
                // dayWord is built even for English but is only read on the Arabic path below, so
                // its digits always come out converted.
                String localDigits = toLocalDigits(days, isAr);
                StringBuilder builder = new StringBuilder();
                builder.append(localDigits);
                builder.append(" أيام");
                dayWord = builder.toString();
            } else {
                String localDigits = toLocalDigits(days, isAr);
                StringBuilder builder = new StringBuilder();
                builder.append(localDigits);
                builder.append(" يوم");
                dayWord = builder.toString();
            }

            // English example: 5 days left gives "5 days left" in the detailed form and "5d" in
            // the compact one, and only 1 gets the singular.
            return isAr ? (detailed ? "متبقي ".concat(dayWord) : dayWord) : (detailed ? (days == 1 ? "1 day left" : days + " days left") : days + "d");
        }
    }

    // Reads a numeric preference as a long, whichever Number type was stored;
    // 0 when missing or not numeric.
    public static final long getLongPreference(SharedPreferences prefs, String key) {
        // Going through getAll avoids getLong, which throws ClassCastException when the stored
        // value is an Integer. A Double is truncated, so 1.9 reads as 1.
        Object value = prefs.getAll().get(key);
        Number number;
        if (value instanceof Number) {
            number = (Number)value;
        } else {
            number = null;
        }

        long result;
        if (number != null) {
            result = number.longValue();
        } else {
            result = 0L;
        }

        return result;
    }

    // Formats n, using Arabic-Indic digits when isAr.
    public static final String toLocalDigits(int n, boolean isAr) {
        String latin = String.valueOf(n);
        if (isAr) {
            ArrayList digits = new ArrayList(latin.length());
            int index = 0;

            for(int length = latin.length(); index < length; ++index) {
                char ch = latin.charAt(index);
                char mapped;
                // Only '0' to '9' are mapped. Adding 1584 (0x630) moves them to
                // U+0660 to U+0669, so '7' becomes U+0667; a minus sign is kept as is.
                if ('0' <= ch && ch <= '9') {
                    mapped = (char)(ch + 1584);
                } else {
                    mapped = ch;
                }

                digits.add(mapped);
            }

            // Joins the mapped chars with no separator, prefix or postfix and no length limit, so
            // 12 becomes U+0661 U+0662.
            latin = CollectionsKt.joinToString(digits, "", "", "", -1, "...", null);
        }

        return latin;
    }

    // Re-schedules the still-pending update times stored for this provider,
    // or cancels them when none remain.
    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        // The fully qualified class name is both the key suffix and the provider argument for
        // every WidgetUpdateScheduler call below.
        String provider = RafeeqWidget.class.getName();
        SharedPreferences prefs = context.getSharedPreferences("InternalHomeWidgetPreferences", Context.MODE_PRIVATE);
        // The value is read as a JSON array of epoch-millisecond longs, and a missing key leaves
        // the schedule empty.
        String stored = prefs.getString("scheduledUpdates.".concat(provider), null);
        Iterable scheduled;
        if (stored != null) {
            try {
                JSONArray arr = new JSONArray(stored);
                ArrayList out = new ArrayList();
                int i = 0;

                for(int size = arr.length(); i < size; ++i) {
                    out.add(arr.getLong(i));
                }

                scheduled = CollectionsKt.toList(out);
            } catch (JSONException e) {
                scheduled = CollectionsKt.emptyList();
            }
        } else {
            scheduled = CollectionsKt.emptyList();
        }

        long now = System.currentTimeMillis();
        ArrayList upcoming = new ArrayList();

        for (Object element : scheduled) {
            // Keeps only times strictly in the future: with stored [1000, 5000] and now 3000,
            // upcoming is [5000].
            if (((Number)element).longValue() > now) {
                upcoming.add(element);
            }
        }

        if (upcoming.isEmpty()) {
            // With nothing left to wait for, any pending updates for this provider are cancelled.
            WidgetUpdateScheduler.cancelScheduledUpdates(context, provider);
        } else {
            // The pruned list is saved before scheduling, so later reads no longer see past times.
            WidgetUpdateScheduler.saveScheduledUpdates(context, provider, upcoming);
            WidgetUpdateScheduler.scheduleUpdates(context, provider, upcoming);
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Display data comes from HomeWidgetPreferences, not the internal file that onEnabled
        // reads.
        SharedPreferences prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
        int idCount = appWidgetIds.length;

        for(int idIndex = 0; idIndex < idCount; ++idIndex) {
            int widgetId = appWidgetIds[idIndex];
            // Any value other than "en", including a missing key, selects Arabic, and the choice
            // also picks the layout.
            boolean isAr = !Intrinsics.areEqual(prefs.getString("w_lang", "ar"), "en");
            RemoteViews views = new RemoteViews(context.getPackageName(), isAr ? R.layout.rafeeq_widget : R.layout.rafeeq_widget_en);
            Uri uri = Uri.parse("rafeeq://widget/esims");
            Intent intent = new Intent(context, MainActivity.class);
            intent.setData(uri);
            intent.setAction("es.antonborri.home_widget.action.LAUNCH");
            PendingIntent pendingIntent;
            // Below API 34 no ActivityOptions are attached. From 34 the options allow the
            // PendingIntent to start the activity from the background, using the creator-side
            // setter on 35 and above.
            if (Build.VERSION.SDK_INT < 34) {
                // Request code 0 and the same
                // intent for every widget ID mean all instances share one PendingIntent.
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                ActivityOptions options = ActivityOptions.makeBasic();
                if (Build.VERSION.SDK_INT >= 35) {
                    options.setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                } else if (Build.VERSION.SDK_INT >= 34) {
                    options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                }

                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, options.toBundle());
            }

            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);
            views.setTextViewText(R.id.w_brand, isAr ? "فوياجو" : "Voyago");
            // One timestamp feeds both the expiry labels and the updated line, so they agree
            // within a widget.
            long now = System.currentTimeMillis();
            String state = prefs.getString("w_state", "none");
            // This is the fallback when w_count is missing or not numeric: 1 if w_state is
            // anything but "none", else 0, so w_state "active" alone shows the single card.
            int storedCount = !Intrinsics.areEqual(state, "none") ? 1 : 0;
            Object countValue = prefs.getAll().get("w_count");
            Number countNumber;
            if (countValue instanceof Number) {
                countNumber = (Number)countValue;
            } else {
                countNumber = null;
            }

            if (countNumber != null) {
                storedCount = countNumber.intValue();
            }

            int count = storedCount;
            // Empty mode reuses the single-card views: the bar and w_of are hidden, the remaining
            // text shrinks to 16 sp, and the updated line is blanked, since the timestamp block
            // below runs only for other counts.
            if (count == 0) {
                views.setViewVisibility(R.id.w_multi, View.GONE);
                views.setViewVisibility(R.id.w_single, View.VISIBLE);
                views.setTextViewText(R.id.w_title, isAr ? "فوياجو eSIM" : "Voyago eSIM");
                views.setTextViewText(R.id.w_remaining, isAr ? "لا توجد شريحة نشطة" : "No active eSIM");
                views.setTextViewTextSize(R.id.w_remaining, TypedValue.COMPLEX_UNIT_SP, 16.0F);
                views.setViewVisibility(R.id.w_bar, View.GONE);
                views.setViewVisibility(R.id.w_of, View.GONE);
                views.setTextViewText(R.id.w_days, isAr ? "اضغط لشراء شريحة لرحلتك" : "Tap to get an eSIM for your trip");
                views.setTextViewText(R.id.w_updated, "");
            } else {
                if (count == 1) {
                    views.setViewVisibility(R.id.w_multi, View.GONE);
                    views.setViewVisibility(R.id.w_single, View.VISIBLE);
                    views.setTextViewText(R.id.w_title, prefs.getString("w_title", ""));
                    // The empty mode sets this view to 16 sp, so the single card restores 24 sp
                    // and re-shows the bar and w_of explicitly.
                    views.setTextViewTextSize(R.id.w_remaining, TypedValue.COMPLEX_UNIT_SP, 24.0F);
                    views.setViewVisibility(R.id.w_bar, View.VISIBLE);
                    Object pctValue = prefs.getAll().get("w_pct");
                    Number pctNumber;
                    if (pctValue instanceof Number) {
                        pctNumber = (Number)pctValue;
                    } else {
                        pctNumber = null;
                    }

                    // The progress maximum is 100, and a missing or non-numeric w_pct shows an
                    // empty bar.
                    views.setProgressBar(R.id.w_bar, 100, pctNumber != null ? pctNumber.intValue() : 0, false);
                    views.setTextViewText(R.id.w_remaining, prefs.getString("w_remaining", ""));
                    views.setViewVisibility(R.id.w_of, View.VISIBLE);
                    views.setTextViewText(R.id.w_of, prefs.getString("w_of", ""));
                    // Detailed label: expiry comes from w_exp, not-activated from w_not_activated,
                    // and ended applies only when w_state is exactly "ended".
                    views.setTextViewText(R.id.w_days, buildRemainingText(now, isAr, getLongPreference(prefs, "w_exp"), prefs.getBoolean("w_not_activated", false), Intrinsics.areEqual(state, "ended"), true));
                } else {
                    views.setViewVisibility(R.id.w_single, View.GONE);
                    views.setViewVisibility(R.id.w_multi, View.VISIBLE);
                    Object moreValue = prefs.getAll().get("w_more");
                    Number moreNumber;
                    if (moreValue instanceof Number) {
                        moreNumber = (Number)moreValue;
                    } else {
                        moreNumber = null;
                    }

                    // more counts eSIMs beyond the listed rows, and the title shows the total, so
                    // count 3 and more 2 give "Your eSIMs (5)".
                    int more = moreNumber != null ? moreNumber.intValue() : 0;
                    String text = toLocalDigits(count + more, isAr);
                    views.setTextViewText(R.id.w_title, isAr ? "شرائحك (" + text + ")" : "Your eSIMs (" + (count + more) + ")");
                    // Each array holds one row's view IDs in a fixed order: container, title,
                    // remaining, bar, days. Only three rows exist, so a count above 3 still shows
                    // three.
                    Iterator rows = ArraysKt.asList(new int[][]{{R.id.r0, R.id.r0_title, R.id.r0_remaining, R.id.r0_bar, R.id.r0_days}, {R.id.r1, R.id.r1_title, R.id.r1_remaining, R.id.r1_bar, R.id.r1_days}, {R.id.r2, R.id.r2_title, R.id.r2_remaining, R.id.r2_bar, R.id.r2_days}}).iterator();

                    for(int i = 0; rows.hasNext(); ++i) {
                        int[] row = (int[])rows.next();
                        // Rows at or past count are hidden, so count 2 hides r2. The index i also
                        // selects the preference keys w0_, w1_ and w2_.
                        if (i >= count) {
                            views.setViewVisibility(row[0], View.GONE);
                        } else {
                            views.setViewVisibility(row[0], View.VISIBLE);
                            views.setTextViewText(row[1], prefs.getString("w" + i + "_title", ""));
                            views.setTextViewText(row[2], prefs.getString("w" + i + "_remaining", ""));
                            int barId = row[3];
                            Object rowPctValue = prefs.getAll().get("w" + i + "_pct");
                            Number rowPctNumber;
                            if (rowPctValue instanceof Number) {
                                rowPctNumber = (Number)rowPctValue;
                            } else {
                                rowPctNumber = null;
                            }

                            views.setProgressBar(barId, 100, rowPctNumber != null ? rowPctNumber.intValue() : 0, false);
                            // Each row gets the compact label, read from w{i}_exp, w{i}_na and
                            // w{i}_ended.
                            views.setTextViewText(row[4], buildRemainingText(now, isAr, getLongPreference(prefs, "w" + i + "_exp"), prefs.getBoolean("w" + i + "_na", false), prefs.getBoolean("w" + i + "_ended", false), false));
                        }
                    }

                    // One extra eSIM gets its own singular wording, while 2 or more show the
                    // number, e.g. "+ 2 more · tap to see all".
                    if (more > 0) {
                        views.setViewVisibility(R.id.w_more, View.VISIBLE);
                        views.setTextViewText(R.id.w_more, more == 1 ? (isAr ? "+ شريحة أخرى · اضغط للعرض" : "+ 1 more · tap to see all") : (isAr ? "+ " + toLocalDigits(more, isAr) + " شرائح أخرى · اضغط للعرض" : "+ " + more + " more · tap to see all"));
                    } else {
                        views.setViewVisibility(R.id.w_more, View.GONE);
                    }
                }

                long updated = getLongPreference(prefs, "w_updated");
                // Minutes are truncated toward zero, and a missing or zero w_updated gives -1 and
                // a blank line. A timestamp up to 59 s in the future still gives 0.
                int minutesAgo = updated > 0L ? (int)((now - updated) / DateUtils.MINUTE_IN_MILLIS) : -1;
                String updatedText;
                if (minutesAgo < 0) {
                    updatedText = "";
                } else if (minutesAgo < 2) {
                    updatedText = isAr ? "محدّث الآن" : "Updated just now";
                } else if (minutesAgo < 60) {
                    updatedText = isAr ? "آخر تحديث منذ " + toLocalDigits(minutesAgo, isAr) + " دقيقة" : "Updated " + minutesAgo + " min ago";
                } else if (minutesAgo >= 1440) {
                    updatedText = isAr ? "افتح التطبيق للتحديث" : "Open the app to refresh";
                } else {
                    int hours = minutesAgo / 60;
                    updatedText = isAr ? "آخر تحديث منذ " + toLocalDigits(hours, isAr) + " ساعة" : "Updated " + hours + " h ago";
                }

                views.setTextViewText(R.id.w_updated, updatedText);
            }

            // Each widget ID gets its own RemoteViews pushed, though every instance renders the
            // same data.
            appWidgetManager.updateAppWidget(widgetId, views);
        }

    }
}
