/*
 * Exercises PhotoViewActivity, the frame screen. open() reaches it as the app does, through the
 * intent MainActivity's Get frame button starts. extracted() waits for its AsyncTask to end before
 * frames written to the static MainActivity.mPhotoDirFile are checked. The tests cover how many
 * frames come from the chosen start, the failure dialog when none do, and browsing with buttons
 * and flings. They also cover saving the shown frame into mSavedPhotoDirFile and the media store,
 * and cancelling or deleting when the screen goes away. The shared video is 5 seconds at 10 frames
 * a second, so frame counts follow from the start second.
 */
package zenlatec.frameextractorex;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import zenlatec.frameextractorex.stubs.MediaStoreStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewActivityTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MediaStoreStandIn store;
    private File movie;

    @Before
    public void setUp() throws Exception
    {
        // Saving inserts into the media store, so the provider keeps each inserted row in
        // insertedRows for the save test to read.
        store = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        store.externalDir = folder.newFolder("videos");
        // 5 s at 10 frames a second: 50 frames, each a different grey.
        movie = TestVideos.make(store.externalDir, "a.mp4", 5, 10);
    }

    /** Picks the video and start second on the list screen and opens the frame screen as Get frame does. */
    private ActivityController<PhotoViewActivity> open(int startSec) throws Exception
    {
        // Launching MainActivity first also prepares the static folders the frame screen writes
        // to; noFrameSavedShowsFailureDialog relies on the same step.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.movieListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ((NumberPicker) main.findViewById(R.id.minutePicker)).setValue(0);
        ((NumberPicker) main.findViewById(R.id.secondPicker)).setValue(startSec);
        main.findViewById(R.id.getFrameButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Robolectric records the started intent without launching it, so it is replayed here by
        // hand.
        return Robolectric.buildActivity(PhotoViewActivity.class, intent).setup();
    }

    /** Waits for the extraction to end (tasks run one after another), then runs what it posted to the UI. */
    private PhotoViewActivity extracted(ActivityController<PhotoViewActivity> controller) throws Exception
    {
        // SERIAL_EXECUTOR runs tasks one at a time in the order given, so once this empty task has
        // finished, every task queued before it, the extraction included, has ended.
        FutureTask<Void> after = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
        // Runs the UI work the finished task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private String counter(PhotoViewActivity activity)
    {
        return ((TextView) activity.findViewById(R.id.createImagesTtextView)).getText().toString();
    }

    private File shownFrame(PhotoViewActivity activity)
    {
        // Frames are stored as <frame number>.jpg; mFrameNumberList maps each list index to that
        // number, and mPicIndex is the index on screen.
        return new File(MainActivity.mPhotoDirFile, activity.mFrameNumberList.get(activity.mPicIndex) + ".jpg");
    }

    private AlertDialog latestDialog()
    {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int button)
    {
        // A button click may queue more work on the main looper; idling runs it before the next
        // check.
        latestDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogText(int id)
    {
        return ((TextView) latestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void extractsThreeSecondsOfFramesAndShowsTheFirst() throws Exception
    {
        // Start at 1 s of 5: three seconds at 10 frames a second gives 30 frames.
        PhotoViewActivity activity = extracted(open(1));

        String[] frames = MainActivity.mPhotoDirFile.list();
        assertEquals(30, frames.length);
        for (int number : activity.mFrameNumberList) assertTrue(Arrays.asList(frames).contains(number + ".jpg"));
        assertFalse(activity.mProgressDialog.isShowing());
        ImageView image = activity.findViewById(R.id.imageView1);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void noFrameSavedShowsFailureDialog() throws Exception
    {
        File broken = new File(store.externalDir, "broken.mp4");
        // Plain text bytes, which cannot be opened as a video.
        Files.write(broken.toPath(), "not a video".getBytes());
        Robolectric.buildActivity(MainActivity.class).setup();
        // A start past the end, and a file that can't be opened.
        for (File file : Arrays.asList(movie, broken))
        {
            // Built directly with the same extras Get frame sends, but a start of 30 s, past the 5
            // s video.
            Intent intent = new Intent().putExtra("fileName", file.getPath()).putExtra("startSec", 30);
            PhotoViewActivity activity = extracted(Robolectric.buildActivity(PhotoViewActivity.class, intent).setup());

            // No frame was saved, so the frame folder is empty for both files.
            assertEquals(0, MainActivity.mPhotoDirFile.list().length);
            assertFalse(activity.mProgressDialog.isShowing());
            assertEquals("Failure", dialogText(android.support.v7.appcompat.R.id.alertTitle));
            assertEquals("Please set another start time.", dialogText(android.R.id.message));
            // With no frame, Save offers nothing.
            activity.findViewById(R.id.saveButton).performClick();
            assertEquals("Failure", dialogText(android.support.v7.appcompat.R.id.alertTitle));
        }
    }

    @Test
    public void nextBackAndFlingsBrowseWithinBounds() throws Exception
    {
        // Three seconds before the end: fewer frames than frame rate x 3.
        PhotoViewActivity activity = extracted(open(3));
        // Start 3 s of 5 leaves about 2 s of video, so the count is read from the folder rather
        // than fixed.
        int total = MainActivity.mPhotoDirFile.list().length;
        assertTrue(total < 30);

        // Back at the first frame has no effect: the index stays 0.
        activity.findViewById(R.id.backButton).performClick();
        assertEquals(0, activity.mPicIndex);
        activity.findViewById(R.id.nextButton).performClick();
        // The counter is 1-based: index 1 shows as 2/total.
        assertEquals("2/" + total, counter(activity));
        activity.findViewById(R.id.backButton).performClick();
        assertEquals("1/" + total, counter(activity));

        // A leftward swipe (x 200 to 100, y unchanged) moves forward; the rightward one after it
        // moves back.
        fling(activity, 200, 100, 0, 0);
        assertEquals("2/" + total, counter(activity));
        fling(activity, 100, 200, 0, 0);
        assertEquals("1/" + total, counter(activity));
        // A downward drag made at the first frame leaves the counter at 1, so the next left fling
        // reaches 2.
        fling(activity, 100, 100, 100, 300);
        fling(activity, 200, 100, 0, 0);
        assertEquals("2/" + total, counter(activity));
        // An upward drag with no x movement (y 300 to 100) steps back, from 2 to 1.
        fling(activity, 100, 100, 300, 100);
        assertEquals("1/" + total, counter(activity));

        // Five presses beyond the end still stop at the last frame.
        for (int i = 0; i < total + 5; i++) activity.findViewById(R.id.nextButton).performClick();
        assertEquals(total + "/" + total, counter(activity));
    }

    private void fling(PhotoViewActivity activity, float fromX, float toX, float fromY, float toY)
    {
        long down = SystemClock.uptimeMillis();
        // Down, a move halfway and up, 10 ms apart, so the gesture detector sees a fast swipe.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void saveCopiesTheShownFrameIntoPicturesAndTheMediaStore() throws Exception
    {
        // Start at 0 s, then one step forward: the second frame is the one saved.
        PhotoViewActivity activity = extracted(open(0));
        activity.findViewById(R.id.nextButton).performClick();
        File saved = MainActivity.mSavedPhotoDirFile;
        // Both saves fall in one second.
        while (System.currentTimeMillis() % 1000 > 300) Thread.sleep(10);

        activity.findViewById(R.id.saveButton).performClick();
        assertEquals(activity.getString(R.string.save_dialog_title), dialogText(android.support.v7.appcompat.R.id.alertTitle));
        assertEquals(activity.getString(R.string.save_dialog_message), dialogText(android.R.id.message));
        // The first confirmation; the dialog it leads to is the one checked after the touch.
        press(DialogInterface.BUTTON_POSITIVE);
        long down = SystemClock.uptimeMillis();
        // A touch and a second of looper time must not close the dialog before its button is
        // pressed.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(latestDialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);

        String[] names = saved.list();
        Arrays.sort(names);
        assertEquals(2, names.length);
        // The saved name is 14 digits; the second file shares it with _smpl added, which holds
        // only because both saves fell in one second.
        assertTrue(names[0].matches("\\d{14}\\.jpg"));
        assertEquals(names[0].replace(".jpg", "_smpl.jpg"), names[1]);
        // The first file is a byte-for-byte copy of the frame on screen.
        assertArrayEquals(Files.readAllBytes(shownFrame(activity).toPath()), Files.readAllBytes(new File(saved, names[0]).toPath()));
        assertEquals(2, store.insertedRows.size());
        // The first media store row records the absolute path under _data, with the JPEG type.
        assertEquals(new File(saved, names[0]).getAbsolutePath(), store.insertedRows.get(0).getAsString("_data"));
        assertEquals("image/jpeg", store.insertedRows.get(0).getAsString("mime_type"));
    }

    @Test
    public void saveCancelledOrFailing() throws Exception
    {
        PhotoViewActivity activity = extracted(open(0));
        File saved = MainActivity.mSavedPhotoDirFile;

        activity.findViewById(R.id.saveButton).performClick();
        // Cancelling saves nothing.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, saved.list().length);

        // A plain file where the folder should be: the copy fails.
        saved.delete();
        saved.createNewFile();
        activity.findViewById(R.id.saveButton).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The failed copy shows the storage error message and inserts no row.
        assertEquals(activity.getString(R.string.sdcard_error_message), dialogText(android.R.id.message));
        assertEquals(0, store.insertedRows.size());
        saved.delete();
    }

    @Test
    public void leavingOrCancellingStopsExtractionAndLeavingDeletesFrames() throws Exception
    {
        ActivityController<PhotoViewActivity> done = open(0);
        extracted(done);
        assertTrue(MainActivity.mPhotoDirFile.list().length > 0);
        // Destroying the screen after extraction deletes its frames.
        done.pause().stop().destroy();
        assertEquals(0, MainActivity.mPhotoDirFile.list().length);

        // An extraction still waiting to run is cancelled.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { busy.await(); } catch (InterruptedException ex) { }
        });
        ActivityController<PhotoViewActivity> running = open(0);
        // The task is read before destroy so its cancellation can be checked afterwards.
        PhotoViewActivity.AsyncAppTask task = running.get().mTask;
        running.pause().stop().destroy();
        assertTrue(task.isCancelled());

        // So is one whose progress dialog is cancelled.
        PhotoViewActivity waiting = open(0).get();
        waiting.mProgressDialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Released only after the cancel, so the task is cancelled before it ever runs.
        busy.countDown();
        assertTrue(waiting.mTask.isCancelled());
    }
}
