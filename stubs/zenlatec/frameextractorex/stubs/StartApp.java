package zenlatec.frameextractorex.stubs;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import zenlatec.frameextractorex.IconTextArrayItem;
import zenlatec.frameextractorex.MainActivity;
import zenlatec.frameextractorex.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the phone does, with Robolectric as its host, on the videos of the folder named
 * by -Dvideos, and prints what the list screen shows. Not a test: the README's start command selects
 * it by name, and the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        store.externalDir = new File(System.getProperty("videos", "."));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The background thread is done when every listed movie has its thumbnail file.
        for (String thumbPath : MainActivity.thumbnailNameMap.values())
        {
            for (int i = 0; i < 600 && !new File(thumbPath).exists(); i++) Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.movieListView);
        ListAdapter adapter = list.getAdapter();
        System.out.println("Videos in " + store.externalDir.getAbsolutePath() + ": " + adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++)
        {
            View row = adapter.getView(i, null, list);
            Drawable picture = ((ImageView) row.findViewWithTag("icon")).getDrawable();
            boolean thumbnail = picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap() != null;
            System.out.println(((TextView) row.findViewWithTag("text")).getText()
                    + "  thumbnail: " + (thumbnail ? "set" : "none")
                    + "  " + ((IconTextArrayItem) adapter.getItem(i)).getMoviePath());
        }
    }
}
