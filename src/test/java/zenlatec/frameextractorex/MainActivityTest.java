/*
 * Drives MainActivity under Robolectric against MediaStoreStandIn, whose two folders act as the
 * external and internal volumes, filled with real MPEG4 files made by TestVideos. Each test
 * creates videos with chosen lengths and last-modified times and launches the activity. It then
 * waits for the thumbnail thread through the static thumbnailNameMap and checks the list rows,
 * config.txt, toasts and the intents the buttons start. setUp must run first: it fixes the time
 * zone so the row dates match on any machine, and it registers the provider under authority media
 * before any activity queries it.
 */
package zenlatec.frameextractorex;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import zenlatec.frameextractorex.stubs.MediaStoreStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Gives each test fresh folders, removed afterwards, so video files from one test never reach
     * another test's store.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reassigned in videosWithoutDateAreListedLastWithNoDate to a subclass registered under the
     * same authority.
     */
    private MediaStoreStandIn store;
    /**
     * The app's files directory, where the code under test keeps tmp, thumbnail and config.txt.
     */
    private File files;

    @Before
    public void setUp() throws Exception
    {
        // UTC makes 1700000000 seconds render as 2023.11.14 22:13, the text the expected rows
        // hold, whatever the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Registered before any activity is built; the folders can be set afterwards because the
        // provider's query reads them on every call.
        store = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        store.externalDir = folder.newFolder("external");
        store.internalDir = folder.newFolder("internal");
        files = RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * Ten frames a second. The last-modified time becomes the provider's date added (millis /
     * 1000), so for example 1700000000 becomes 1700000000000 ms and comes back as 1700000000.
     */
    private File video(File dir, String name, int seconds, long dateAddedSeconds) throws Exception
    {
        File file = TestVideos.make(dir, name, seconds, 10);
        file.setLastModified(dateAddedSeconds * 1000);
        return file;
    }

    /** Waits for the background thread to write every listed thumbnail, then runs the UI. */
    private void waitForThumbnails() throws Exception
    {
        // The map holds the path each thumbnail will get. Each file is polled up to 300 times 100
        // ms, about 30 s, and a file that never appears only costs the wait, not a failure here.
        for (String thumbPath : MainActivity.thumbnailNameMap.values())
        {
            for (int i = 0; i < 300 && !new File(thumbPath).exists(); i++) Thread.sleep(100);
        }
        // Runs the tasks queued on the main looper so that UI work handed over by the background
        // thread takes effect before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> config() throws Exception
    {
        return Files.readAllLines(new File(files, "config.txt").toPath());
    }

    private ListView list(Activity activity)
    {
        return activity.findViewById(R.id.movieListView);
    }

    private void clickRow(Activity activity, int position)
    {
        ListView list = list(activity);
        // performItemClick needs a row view, so one made by the adapter for that position is
        // passed, with the position also used as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private View getFrameButton(Activity activity)
    {
        return activity.findViewById(R.id.getFrameButton);
    }

    private void setStart(Activity activity, int h, int m, int s)
    {
        ((NumberPicker) activity.findViewById(R.id.hourPicker)).setValue(h);
        ((NumberPicker) activity.findViewById(R.id.minutePicker)).setValue(m);
        ((NumberPicker) activity.findViewById(R.id.secondPicker)).setValue(s);
    }

    @Test
    public void launchMakesFoldersAndListsBothVolumesNewestFirst() throws Exception
    {
        // A file left in tmp as if from an earlier run; the launch must delete it.
        File leftover = new File(files, "tmp/7.jpg");
        leftover.getParentFile().mkdirs();
        leftover.createNewFile();
        video(store.externalDir, "old.mp4", 2, 1600000000L);
        video(store.internalDir, "middle.mp4", 2, 1650000000L);
        video(store.externalDir, "new.mp4", 2, 1700000000L);

        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForThumbnails();

        assertTrue(new File(files, "thumbnail").isDirectory());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FrameExtractorEX").isDirectory());
        assertFalse(leftover.exists());
        // Every video here is 2 seconds, under an hour, so the hour picker and its label stay
        // hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.hourPicker).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.hourtextView).getVisibility());
        ListAdapter adapter = list(activity).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            IconTextArrayItem item = (IconTextArrayItem) adapter.getItem(i);
            rows.add(new File(item.getMoviePath()).getName() + " " + item.getText());
        }
        // Rows from both volumes are merged and ordered by date added, newest first, e.g. the
        // internal 1650000000 lands between the two external dates.
        assertEquals(Arrays.asList("new.mp4 2023.11.14 22:13", "middle.mp4 2022.04.15 05:20", "old.mp4 2020.09.13 12:26"), rows);
    }

    /** A media store that has no date added for internal videos. */
    public static class UndatedInternalStore extends MediaStoreStandIn
    {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            Cursor rows = super.query(uri, projection, selection, selectionArgs, sortOrder);
            // The first path segment is the volume name, the same test the parent query uses to
            // choose its folder.
            if (!"internal".equals(uri.getPathSegments().get(0))) return rows;
            MatrixCursor undated = new MatrixCursor(rows.getColumnNames());
            while (rows.moveToNext()) undated.addRow(new Object[]{rows.getString(0), rows.getString(1), rows.getString(2), null});
            return undated;
        }
    }

    @Test
    public void videosWithoutDateAreListedLastWithNoDate() throws Exception
    {
        store = Robolectric.setupContentProvider(UndatedInternalStore.class, "media");
        store.externalDir = folder.newFolder("dated");
        store.internalDir = folder.newFolder("undated");
        // The undated file is newer on disk, yet it must come last: a missing date sorts after any
        // real date and shows as empty text.
        video(store.internalDir, "undated.mp4", 1, 1700000000L);
        video(store.externalDir, "dated.mp4", 1, 1600000000L);

        ListAdapter adapter = list(Robolectric.buildActivity(MainActivity.class).setup().get()).getAdapter();

        assertEquals(2, adapter.getCount());
        assertEquals("2020.09.13 12:26", ((IconTextArrayItem) adapter.getItem(0)).getText());
        assertEquals("", ((IconTextArrayItem) adapter.getItem(1)).getText());
    }

    @Test
    public void launchWithoutFoldersShowsToastAndNoList() throws Exception
    {
        // A plain file where the files directory should be: nothing can be made under it.
        for (File file : files.listFiles()) file.delete();
        // files becomes a plain file, so no folder can be created under it.
        files.delete();
        files.createNewFile();
        video(store.externalDir, "a.mp4", 2, 1700000000L);

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to create app directory"));
        // With no folders the list is never set up, so its adapter stays null.
        assertNull(list(activity).getAdapter());
        // Removes the plain file this test put in place of the directory.
        files.delete();
    }

    @Test
    public void thumbnailsAreWrittenAndRecorded() throws Exception
    {
        // Dates one second apart give a fixed order: v0 newest, v4 oldest.
        for (int i = 0; i < 5; i++) video(store.externalDir, "v" + i + ".mp4", 1, 1700000000L - i);

        Robolectric.buildActivity(MainActivity.class).setup();
        // The first four rows get their thumbnails before the list is shown.
        for (int i = 0; i < 4; i++)
        {
            assertTrue(new File(MainActivity.thumbnailNameMap.get(new File(store.externalDir, "v" + i + ".mp4").getPath())).exists());
        }
        waitForThumbnails();

        List<String> lines = config();
        assertEquals(5, lines.size());
        for (int i = 0; i < 5; i++)
        {
            String path = new File(store.externalDir, "v" + i + ".mp4").getPath();
            String thumbPath = MainActivity.thumbnailNameMap.get(path);
            // Each config.txt line is the video path, @@@, the date added, @@@, a third field that
            // is 1 for these one-second videos, a tab, then the thumbnail path.
            assertTrue(lines.contains(path + "@@@" + (1700000000L - i) + "@@@1\t" + thumbPath));
            assertTrue(new File(thumbPath).length() > 0);
        }
    }

    @Test
    public void thumbnailCacheIsReusedAndCleanedUp() throws Exception
    {
        File kept = video(store.externalDir, "kept.mp4", 1, 1700000000L);
        File gone = video(store.externalDir, "gone.mp4", 1, 1600000000L);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForThumbnails();
        String keptThumb = MainActivity.thumbnailNameMap.get(kept.getPath());
        String goneThumb = MainActivity.thumbnailNameMap.get(gone.getPath());

        // A later launch reuses the recorded thumbnail and makes no new file.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForThumbnails();
        assertEquals(keptThumb, MainActivity.thumbnailNameMap.get(kept.getPath()));
        // Two videos and two files: a thumbnail made again on relaunch would raise this count.
        assertEquals(2, new File(files, "thumbnail").list().length);

        // The thumbnail of a video that is gone is deleted and config.txt is rewritten without it.
        gone.delete();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Deletion and the rewrite happen off the main thread, so each is polled, up to about 30
        // s, instead of waiting through the map.
        for (int i = 0; i < 300 && new File(goneThumb).exists(); i++) Thread.sleep(100);
        for (int i = 0; i < 300 && config().size() != 1; i++) Thread.sleep(100);
        assertFalse(new File(goneThumb).exists());
        // Only the kept video's line remains, still pointing at its first thumbnail.
        assertEquals(Arrays.asList(kept.getPath() + "@@@1700000000@@@1\t" + keptThumb), config());

        // A line without a tab stops the reading: later lines are not reused.
        File later = new File(files, "thumbnail/later.jpg");
        // later.jpg is a real image already inside the thumbnail folder, so only the stop at the
        // tab-less line keeps it from being reused.
        Files.copy(new File(keptThumb).toPath(), later.toPath());
        File other = video(store.externalDir, "other.mp4", 1, 1500000000L);
        Files.write(new File(files, "config.txt").toPath(), Arrays.asList(kept.getPath() + "@@@1700000000@@@1\t" + keptThumb,
                "no tab here", other.getPath() + "@@@1500000000@@@1\t" + later.getPath()));
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForThumbnails();
        assertEquals(keptThumb, MainActivity.thumbnailNameMap.get(kept.getPath()));
        assertNotEquals(later.getPath(), MainActivity.thumbnailNameMap.get(other.getPath()));
    }

    @Test
    public void getFrameOpensPhotoViewAtTheChosenSecond() throws Exception
    {
        File movie = video(store.externalDir, "a.mp4", 4, 1700000000L);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing is selected yet, so the button starts disabled.
        assertFalse(getFrameButton(activity).isEnabled());

        clickRow(activity, 0);
        assertTrue(getFrameButton(activity).isEnabled());
        // 0 h 0 min 3 s in a 4-second video, within the allowed 0 to length - 1.
        setStart(activity, 0, 0, 3);
        getFrameButton(activity).performClick();

        // Get frame uses startActivityForResult; the extras carry the video path and the start in
        // seconds.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PhotoViewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(movie.getPath(), started.intent.getStringExtra("fileName"));
        assertEquals(3, started.intent.getIntExtra("startSec", -1));
    }

    @Test
    public void startTimeRules() throws Exception
    {
        // 3601 s at 1 frame a second passes the one-hour mark while keeping the file small.
        TestVideos.make(store.externalDir, "long.mp4", 3601, 1).setLastModified(1700000000L * 1000);
        // An empty file: the provider cannot read it as a video, so its duration column is null.
        File probed = new File(store.externalDir, "probed.mp4");
        probed.createNewFile();
        probed.setLastModified(1600000000L * 1000);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A video of an hour or more shows the hour picker.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hourPicker).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hourtextView).getVisibility());

        // Past length - 1: a toast and nothing opened.
        clickRow(activity, 0);
        // 1:00:01 is 3601 s, past 3600, which is length - 1 for the 3601 s video (row 0, the newer
        // date).
        setStart(activity, 1, 0, 1);
        getFrameButton(activity).performClick();
        assertEquals("Invalid start time", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The store has no duration for this one: MediaPlayer gives it (2 hours here).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2 * 3600 * 1000, 0));
        clickRow(activity, 1);
        setStart(activity, 1, 2, 3);
        getFrameButton(activity).performClick();
        // 1 h 2 min 3 s is 3600 + 120 + 3 = 3723, below the 7199 allowed for a 2-hour video.
        assertEquals(3723, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("startSec", -1));
    }

    @Test
    public void selectionIsKeptOnlyWhileItsVideoIsListed() throws Exception
    {
        File first = video(store.externalDir, "first.mp4", 1, 1700000000L);
        video(store.externalDir, "second.mp4", 1, 1600000000L);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        clickRow(controller.get(), 0);

        // Resume reads the store again; the selected video is still listed, so the button stays
        // enabled.
        controller.pause().resume();
        assertTrue(getFrameButton(controller.get()).isEnabled());

        first.delete();
        // The selected file is gone from the folder, so after resume the selection is dropped and
        // the button disabled.
        controller.pause().resume();
        assertFalse(getFrameButton(controller.get()).isEnabled());
    }

    @Test
    public void playButtonOpensOutsidePlayerAndTheListIsKeptOnReturn() throws Exception
    {
        File movie = video(store.externalDir, "a.mp4", 1, 1700000000L);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = list(controller.get());
        ListAdapter adapter = list.getAdapter();

        // Each row has its own play button, tagged viewbtn.
        adapter.getView(0, null, list).findViewWithTag("viewbtn").performClick();
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals(Uri.fromFile(movie), started.intent.getData());
        assertEquals("video/mp4", started.intent.getType());
        assertEquals(MainActivity.MY_INTENT_VIEWMV, started.requestCode);

        controller.pause();
        // Delivers onActivityResult for that request while paused, as returning from the outside
        // player would.
        shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        controller.resume();
        // assertSame, not assertEquals: the same adapter object, so coming back from the player
        // did not rebuild the list.
        assertSame(adapter, list.getAdapter());
    }
}
