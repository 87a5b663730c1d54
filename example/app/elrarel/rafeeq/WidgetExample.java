/*
 * Runs RafeeqWidget under Robolectric from a plain key=value file. Each line becomes a typed entry
 * in the shared preferences, which are committed before a widget is created, because creating it
 * has the provider render the data. The rendered view tree is then walked and printed. Finally the
 * tap is replayed: clicking the root records an activity intent, whose component class is built
 * and started with that same intent, and the intent the running activity ends up with is printed.
 */
package app.elrarel.rafeeq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Does the launcher's part: writes the widget data from the file named by -Ddata into
 * HomeWidgetPreferences, places the widget, prints what it shows, then taps it and starts the
 * activity that the tap asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit();
        // Reads the whole file as lines. If -Ddata is not set, the path is null and Paths.get
        // throws, so the run fails before anything is written.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("data")))) {
            // Lines without '=' are skipped. The split is at the first '=', so a value may hold
            // more '=' signs: "w_of=of 10 GB=x" gives key w_of and value "of 10 GB=x".
            if (!line.contains("=")) {
                continue;
            }
            String key = line.substring(0, line.indexOf('='));
            String value = line.substring(line.indexOf('=') + 1);
            // The type is chosen from the text. An optional minus followed by digits is stored
            // with putLong, never putInt, so w_count=2 becomes a long, and a number too large for
            // long makes parseLong throw. Only the exact words true and false become booleans,
            // while "True" or "1.5" stay strings.
            if (value.matches("-?\\d+")) {
                editor.putLong(key, Long.parseLong(value));
            } else if (value.equals("true") || value.equals("false")) {
                editor.putBoolean(key, Boolean.parseBoolean(value));
            } else {
                editor.putString(key, value);
            }
        }
        // commit writes synchronously, so the values are in place before createWidget below
        // triggers the provider's render.
        editor.commit();

        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(context));
        // createWidget makes a widget of this provider and layout and returns its id. getViewFor
        // gives the view that was rendered for that id.
        View widget = launcher.getViewFor(launcher.createWidget(RafeeqWidget.class, R.layout.rafeeq_widget));
        print(widget);

        // The click goes to the root view. The activity it starts is recorded by the shadow
        // application rather than run, so it is read back next. If nothing was started, tap is
        // null and the following lines throw.
        widget.findViewById(R.id.widget_root).performClick();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The recorded intent only names the component, so the class is loaded by name. asSubclass
        // throws ClassCastException if that class is not an Activity.
        Class<? extends Activity> type = Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through its normal start-up with the tap intent. Its intent is
        // read afterwards, so any change the activity made to it during start-up shows in the
        // output.
        Intent started = Robolectric.buildActivity(type, tap).setup().get().getIntent();
        System.out.println("tap started " + type.getName() + ", action " + started.getAction() + ", data " + started.getData());
    }

    // Prints each visible view's id and what it shows; hidden containers are named as hidden.
    private static void print(View view) {
        // A view without an id is not printed itself, but its children still are. A hidden view
        // that has an id returns early, so none of its subtree is printed.
        if (view.getId() != View.NO_ID) {
            String name = view.getResources().getResourceEntryName(view.getId());
            if (view.getVisibility() != View.VISIBLE) {
                System.out.println(name + ": hidden");
                return;
            }
            // TextView is tested before ProgressBar, so any TextView subclass, such as a Button,
            // prints its text.
            if (view instanceof TextView) {
                System.out.println(name + ": " + ((TextView) view).getText());
            } else if (view instanceof ProgressBar) {
                System.out.println(name + ": " + ((ProgressBar) view).getProgress() + " of " + ((ProgressBar) view).getMax());
            } else {
                System.out.println(name + ": shown");
            }
        }
        // Recurses depth-first in child order, so the printout follows the order of the layout.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
