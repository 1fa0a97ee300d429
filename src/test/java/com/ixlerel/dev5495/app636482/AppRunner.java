/*
 * Drives the app through an AppHost, so that the screens' service bindings and started services
 * run as they would on a device, and prints each screen's view tree to standard output. The run
 * goes from Main to the list picked by its index in activity_000_classes, and then on to the first
 * episode if one was asked for. Each later Activity is built from the intent that the previous
 * screen started, so the click has to happen before the next screen is built. The host is shut
 * down on every path.
 */
package com.ixlerel.dev5495.app636482;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

/**
 * Starts the app under Robolectric: prints what Main shows, then opens the screen that
 * -Dscreen names (a podcast's list, or "<list>_Episode" for its first episode) and prints it.
 * The feeds must be served on localhost:8000 (see README). Not part of `mvn test`; run it with
 * `mvn -q test -Dtest=AppRunner -Dscreen=...`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source a MediaPlayer is given is reported as 1000 ms long with no preparation
        // delay, so no source has to be registered one by one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Created before any Activity, so the bind intents of both services are registered by the
        // time a screen binds.
        final AppHost host = new AppHost();
        try {
            final Activity main = Robolectric.buildActivity(Main.class).setup().get();
            print(main);

            final String screen = System.getProperty("screen", "");
            final boolean episode = screen.endsWith("_Episode");
            // "_Episode" is 8 characters long, so "Foo_Episode" gives the list name "Foo", while
            // "Foo" stays "Foo".
            final String listName = episode ? screen.substring(0, screen.length() - 8) : screen;
            // The name's position in activity_000_classes is used as the row to click in Main's
            // list; an unknown name gives -1.
            final int index = Arrays.asList(main.getResources()
                    .getStringArray(R.array.activity_000_classes)).indexOf(listName);
            if (index < 0) {
                System.out.println("No screen named '" + screen + "'.");
                return;
            }

            // Main's first content child is taken to be the ListView of titles.
            final ListView titles = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
            // The click makes Main start the list Activity, and that intent is read back to build
            // the screen.
            titles.performItemClick(null, index, index);
            final Activity list = Robolectric.buildActivity(activity(listName),
                    shadowOf(main).getNextStartedActivity()).setup().get();
            // Pumps services and the main looper until a forced layout yields at least one row,
            // which means the feed has loaded.
            host.await("the episodes (is the feed served on localhost:8000?)", () -> layOut(list) > 0);
            if (!episode) {
                print(list);
                return;
            }

            ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0).performClick();
            // Clicking the first row started the episode screen; its intent carries the episode.
            final Intent intent = shadowOf(list).getNextStartedActivity();
            // The episode Activity class is looked up by the full screen name, for example
            // "Foo_Episode".
            final Activity shown = Robolectric.buildActivity(activity(screen), intent).setup().get();
            host.pump();
            print(shown);
        } finally {
            // Runs even after an early return or a failure, so no service reaches the next test.
            host.shutDown();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activity(final String simpleName) {
        try {
            // Resolves a simple class name inside Main's package.
            return (Class<? extends Activity>) Class.forName(Main.class.getPackage().getName() + "." + simpleName);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static int layOut(final Activity list) {
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // A RecyclerView creates no children until it is measured and laid out. The exact
        // 1080x1920 size means the count is the number of rows that fit, not the number of items.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler.getChildCount();
    }

    private static void print(final Activity activity) {
        System.out.println("== " + activity.getTitle());
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(final View view, final String indent) {
        // Hidden and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ListView) {
            final ListView list = (ListView) view;
            // A ListView's rows come from its adapter items rather than its child views, so rows
            // that are off screen are printed too.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "- " + list.getAdapter().getItem(i));
            }
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            // Each RecyclerView child is printed under a "-" line and indented two more spaces.
            final String inner = view instanceof RecyclerView ? indent + "  " : indent;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (view instanceof RecyclerView) {
                    System.out.println(indent + "-");
                }
                print(group.getChildAt(i), inner);
            }
        }
    }
}
