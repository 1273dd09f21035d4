/*
 * Inflates every layout resource of the app once, with an ImprintActivity as the themed context.
 * The names come from the files in src/main/res/layout, read relative to the working directory,
 * and from the layout aliases in values/layouts.xml.
 */
package de.fensavia.daisyapp.ui;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import de.fensavia.daisyapp.AppTestCase;
import de.fensavia.daisyapp.ui.activity.ImprintActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LayoutsTest extends AppTestCase {

    /** Every layout of the app, and every layout alias, inflates with the app's theme. */
    @Test
    public void everyLayoutInflates() throws Exception {
        List<String> names = new ArrayList<>();
        for (String file : new File("src/main/res/layout").list()) {
            names.add(file.replace(".xml", ""));
        }
        // Only matches an alias whose name attribute is followed directly by type="layout"; any
        // other attribute order is skipped.
        Matcher aliases = Pattern.compile("name=\"(\\w+)\" type=\"layout\"")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/res/values/layouts.xml")), "UTF-8"));
        while (aliases.find()) {
            names.add(aliases.group(1));
        }

        ImprintActivity activity = Robolectric.buildActivity(ImprintActivity.class).setup().get();
        LayoutInflater inflater = activity.getLayoutInflater();
        for (String name : names) {
            int id = activity.getResources().getIdentifier(name, "layout", activity.getPackageName());
            // getIdentifier returns 0 when no such resource exists, and the name serves as the
            // failure message.
            assertNotEquals(name, 0, id);
            FrameLayout parent = new FrameLayout(activity);
            // A fresh parent with attachToRoot true lets layouts with a merge root inflate too.
            // The child count proves something was added.
            inflater.inflate(id, parent, true);
            assertTrue(name, parent.getChildCount() > 0);
        }
    }
}
