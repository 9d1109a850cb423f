/*
 * Lists every video in the MediaStore's external and internal collections, newest first, with
 * cached thumbnails, and lets the user pick one and a start time in hours, minutes and seconds.
 * The Get Frame button sends the path and start second to PhotoViewActivity. onResume rebuilds the
 * list and thumbnail index each time, except right after onActivityResult, which sets a one-shot
 * skip flag. Thumbnails live in an app-private directory and are indexed by config.txt, one
 * "key<TAB>path" line per movie. The first few are made on the UI thread, and a background thread
 * makes the rest, deletes unused ones and rewrites the index. The static thumbnailNameMap is
 * shared with IconTextArrayAdapter.
 */
package zenlatec.frameextractorex;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class MainActivity extends Activity
{
    /**
     * Number of list entries whose thumbnails are made synchronously in onResume; the background
     * thread starts at this index.
     */
    private final int CREATE_THUMBNAIL_INITIAL_NUM = 4;
    private final int AD_VIEW_INTERVAL = 6;
    private final String MySeparator = "@@@";
    /**
     * One-shot flag: set by onActivityResult and cleared by the next onResume, which then skips
     * its reload.
     */
    boolean mSkipCreateThumb = false;

    public static final String TAG = "rogerfgmtag";
    private static final String ProjectDir = "FrameExtractorEX";

    ListView mMovieListView;
    List<MovieData> mMovieList;
    int mSelectedIndex = -1;


    /**
     * Movie path to absolute thumbnail file path, rebuilt on each full onResume and read by
     * IconTextArrayAdapter.getView.
     */
    public static Map<String,String> thumbnailNameMap;

    BootstrapButton mGetFrameButton;
    NumberPicker mHourPicker;
    TextView mHourtextView;
    NumberPicker mMinutePicker;
    NumberPicker mSecondPicker;

    /**
     * Static, so the chosen start time outlives this activity instance within the process;
     * onCreate restores the pickers from these.
     */
    static int mStartHour = 0;
    static int mStartMin = 0;
    static int mStartSec = 0;

    /**
     * Currently selected movie, or null when none; onResume swaps it for the freshly loaded entry
     * with the same path.
     */
    MovieData mMovieData;
    static long mLastAdView = -1;

    /**
     * Storage locations assigned by setUpDirectory in onCreate; they stay null until it runs.
     */
    public static File mProjectDirFile = null;
    public static File mConfigFile = null;
    public static File mPhotoDirFile = null;
    public static File mTmpThumbnailDirFile = null;
    public static File mSavedPhotoDirFile = null;

    /**
     * Request codes for startActivityForResult; onActivityResult reacts to every result the same
     * way, whatever the code.
     */
    public static final int ACTIVITY_PHOTOVIEW = 50;
    public static final int MY_INTENT_VIEWMV = 40;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");



        Log.d(TAG, "getFilesDir(): " + getFilesDir());
        Log.d(TAG, "getExternalStorageDirectory(): " + Environment.getExternalStorageDirectory());
        Log.d(TAG, "getExternalStoragePublicDirectory(): " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));



        setContentView(R.layout.activity_main);

        Log.d(TAG, "Build Version : " + android.os.Build.VERSION.SDK_INT);
        Log.d(TAG, "LOLLIPOP_MR1 : " + Build.VERSION_CODES.LOLLIPOP_MR1);

        Log.d(TAG, "before setup directory");
        // On failure the method returns before any view is looked up, which leaves mMovieListView
        // null for onResume's early return.
        if(!setUpDirectory())
        {
            Toast.makeText(MainActivity.this, "Failed to create app directory. You may need to reboot your device.", Toast.LENGTH_LONG).show();
            return;
        }
        Log.d(TAG, "after setup directory");

        // Delete tmp image file just in case
        if(mPhotoDirFile != null && mPhotoDirFile.exists())
        {
            // Frame images left in tmp by an earlier run are removed before the screen is used.
            int fileCount = mPhotoDirFile.listFiles().length;
            Log.d(TAG, "photoDirFile size : " + fileCount);

            if( fileCount > 0)
            {
                deleteImageFiles();
            }
        }

        mMovieListView = (ListView)findViewById(R.id.movieListView);
        mGetFrameButton = (BootstrapButton)findViewById(R.id.getFrameButton);
        mHourPicker = (NumberPicker)findViewById(R.id.hourPicker);
        mHourtextView = (TextView)findViewById(R.id.hourtextView);
        mMinutePicker = (NumberPicker)findViewById(R.id.minutePicker);
        mSecondPicker = (NumberPicker)findViewById(R.id.secondPicker);

        // The pickers' minimum stays 0, so hours range 0 to 5 and minutes and seconds 0 to 59.
        mHourPicker.setMaxValue(5);
        mMinutePicker.setMaxValue(59);
        mSecondPicker.setMaxValue(59);

        mHourPicker.setValue(mStartHour);
        mMinutePicker.setValue(mStartMin);
        mSecondPicker.setValue(mStartSec);

        // Enabled again only by a list click or by onResume when the previous selection is still
        // listed.
        mGetFrameButton.setEnabled(false);

        mMovieListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent,final View view,int position,long id)
            {
                view.setSelected(true);
                mGetFrameButton.setEnabled(true);
                mHourPicker.setEnabled(true);
                mMinutePicker.setEnabled(true);
                mSecondPicker.setEnabled(true);

                // The position indexes mMovieList, which onResume fills in the same order as the
                // adapter items, so it names the clicked movie.
                mMovieData = mMovieList.get(position);
            }
        });

        mGetFrameButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                createImageAndMoveToPhotoView();
            }
        });

        mHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker,int oldVal,int newVal)
            {
                // These listeners keep the static fields in step so the values survive recreation;
                // createImageAndMoveToPhotoView reads the pickers directly.
                mStartHour = newVal;
            }
        });
        mMinutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker,int oldVal,int newVal)
            {
                mStartMin = newVal;
            }
        });
        mSecondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker,int oldVal,int newVal)
            {
                mStartSec = newVal;
            }
        });
    }

    /**
     * Loads config lines "key<TAB>thumbnailPath" into map; a later duplicate key overwrites an
     * earlier one. A missing file leaves map empty, and any exception, such as a line without a
     * tab, silently stops reading while keeping the entries read so far.
     */
    private void readConfigFile(Map<String, String> map)
    {
        try
        {
            if(mConfigFile.exists())
            {
                BufferedReader br = new BufferedReader(new FileReader(mConfigFile));
                String s;


                while((s = br.readLine()) != null)
                {
                    String[] sp = s.split("\\t");
                    map.put(sp[0], sp[1]);
                }
                br.close();
            }
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Appends one index line without rewriting the file; it is used for each newly created
     * thumbnail on both the UI thread and the background thread.
     */
    private void addToConfigFile(String key, String thumbName)
    {
        FileWriter fw;
        try
        {
            fw = new FileWriter(mConfigFile, true);
            fw.write(key + "\t" + thumbName + "\n");
            fw.close();
        }
        catch(Exception ex)
        {
            Log.e(TAG, "error in writing config file : " + ex.getMessage());
        }
    }

    /**
     * Because the date and length are part of the key, a changed file stops matching its old entry
     * and gets a new thumbnail; length is -1 when the duration was unknown.
     */
    private String getMovieKeyStr(MovieData data)
    {
        return data.path + MySeparator + data.date + MySeparator + data.length;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume " + mSkipCreateThumb);

        // onCreate set up no views when the directories could not be made.
        if(mMovieListView == null) return;

        // This flag is used to skip onResume process when called from onActivityResult.
        if(mSkipCreateThumb)
        {
            mSkipCreateThumb = false;
            return;
        }

        // Thumbnails recorded in earlier runs; entries are reused below, and the background thread
        // deletes the files of those no longer in use.
        Map<String, String> map = new HashMap<String,String>();

        readConfigFile(map);


        // Load movie
        mMovieList = new ArrayList<MovieData>();
        Cursor cursor=null;
        // Becomes true only if the selected path appears in this scan, so a deleted video clears
        // the selection.
        boolean keepSelection = false;
        final List<MovieData> movieList = new ArrayList<MovieData>();
        // Becomes true when any video runs for at least 3600 seconds, which shows the hour picker.
        boolean longFlag = false;

        thumbnailNameMap = new HashMap<String,String>();


        ContentResolver contentResolver = getContentResolver(); // DB
        // External videos are read by position, ordered by date added, newest first.
        cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC"); // Get the data in DESC order

        for (int i = 0; i < cursor.getCount(); i++)
        {
            cursor.moveToPosition(i);
            String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
            String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
            String date = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
            MovieData data = new MovieData();

            data.path=filePath;
            if (duration != null)
            {
                try
                {
                    // The duration is in milliseconds, and integer division gives whole seconds,
                    // e.g. "90500" gives 90; a parse failure leaves length at -1.
                    data.length = Integer.parseInt(duration) / 1000;

                    if (data.length >= 60*60) longFlag = true;
                }
                catch(Exception ex)
                {
                    Log.e(TAG, "error in len" + ex.getMessage());
                }
            }
            data.date = date;

            movieList.add(data);

            // The selection is carried over to the new object for the same path, so later reads
            // see current date and length values.
            if (mMovieData != null && (data.path.equals(mMovieData.path)))
            {
                keepSelection = true;
                mMovieData = data;
            }
        }
        cursor.close();



        // Internal-storage videos are read the same way and added to the same list.
        cursor = contentResolver.query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");

        for (int i = 0; i < cursor.getCount(); i++)
        {
            cursor.moveToPosition(i);
            String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
            String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
            String date = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
            MovieData data = new MovieData();

            data.path=filePath;
            if (duration != null)
            {
                try
                {
                    data.length = Integer.parseInt(duration) / 1000;
                    if (data.length >= 60*60) longFlag = true;
                }
                catch(Exception ex)
                {
                    Log.e(TAG, "error in len" + ex.getMessage());
                }
            }
            data.date = date;
            movieList.add(data);

            if (mMovieData != null && (data.path.equals(mMovieData.path)))
            {
                keepSelection = true;
                mMovieData = data;
            }
        }
        cursor.close();





        // The merged list is reordered by comparing the date strings, largest first, with null
        // dates placed last.
        Collections.sort(movieList , new Comparator<MovieData>()
        {
            @Override
            public int compare(MovieData s1, MovieData s2)
            {
                if (s1.date == null && s2.date == null) return 0;
                if (s1.date == null) return 1;
                if (s2.date == null) return -1;
                return s2.date.compareTo(s1.date);
            }
        });


        if (keepSelection) mGetFrameButton.setEnabled(true);
        else
        {
            mMovieData = null;
            mGetFrameButton.setEnabled(false);
        }

        // Hours are shown only when some video reaches an hour.
        if (!longFlag)
        {
            mHourPicker.setVisibility(View.GONE);
            mHourtextView.setVisibility(View.GONE);
        }
        else
        {
            mHourPicker.setVisibility(View.VISIBLE);
            mHourtextView.setVisibility(View.VISIBLE);
        }


        List<IconTextArrayItem> items = new ArrayList<IconTextArrayItem>();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");

        int idx = 0;
        for (MovieData data : movieList)
        {
            // sec *1000 = msec
            long datelong = data.date == null ? 0 : Long.parseLong(data.date) * 1000;
            String formatDate = data.date == null ? "" : sdf.format(datelong);

            items.add(new IconTextArrayItem(data.path, formatDate));


            // mMovieList is filled in the sorted order used for the adapter items, so list
            // positions match.
            mMovieList.add(data);


            String movieKey = getMovieKeyStr(data);

            File thumbnailFile = null;

            // A recorded thumbnail is reused only when the movie's full key matches and its file
            // still exists; otherwise a new random name is chosen.
            if(map.containsKey(movieKey))
            {
                String ss = map.get(movieKey);

                File file = new File(ss);
                if(file.exists()) thumbnailFile = file;
            }

            // Only an unused file name is picked here; the file itself is written later, here or
            // in the background thread.
            if(thumbnailFile == null) thumbnailFile = createThumbnailFile();

            thumbnailNameMap.put(data.path, thumbnailFile.getAbsolutePath());

            // The first CREATE_THUMBNAIL_INITIAL_NUM rows, e.g. indexes 0 to 3, get their images
            // before the adapter is attached.
            if(idx < CREATE_THUMBNAIL_INITIAL_NUM)
            {
                if(!thumbnailFile.exists())
                {
                    Log.d(TAG, "creating thumbnail " + idx + " for : " + thumbnailFile.getAbsolutePath());
                    Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(data.path, MediaStore.Images.Thumbnails.MICRO_KIND);
                    try
                    {
                        FileOutputStream fos = new FileOutputStream(thumbnailFile);
                        // When no frame can be read, createVideoThumbnail returns null, so
                        // compress throws and is logged, and no index line is appended.
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();

                        addToConfigFile(movieKey, thumbnailFile.getAbsolutePath());
                    }
                    catch(Exception ex)
                    {
                        Log.e(TAG, "" + ex.toString());
                    }
                }
            }

            idx++;
        }
        // The adapter is created only after thumbnailNameMap holds a path for every item.
        IconTextArrayAdapter adapter = new IconTextArrayAdapter(this, R.layout.listview, items);
        adapter.setMainActivity(this);
        mMovieListView.setAdapter(adapter);


        // The thread keeps this map: a later onResume replaces thumbnailNameMap while it runs.
        final Map<String,String> nameMap = thumbnailNameMap;

        // Create the remaining thumbnails and remove unused ones in the background
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Continues from the first index that the UI thread did not handle, using the same
                // create-then-append steps.
                for(int i = CREATE_THUMBNAIL_INITIAL_NUM; i < movieList.size(); i++)
                {
                    MovieData data = movieList.get(i);

                    String fileName = nameMap.get(data.path);
                    File thumbFile = new File(fileName);

                    if(!thumbFile.exists())
                    {
                        Log.d(TAG, "creating thumbnail " + i + " for : " + thumbFile.getAbsolutePath());
                        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(data.path, MediaStore.Images.Thumbnails.MICRO_KIND);
                        try
                        {
                            FileOutputStream fos = new FileOutputStream(thumbFile);
                            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.close();

                            addToConfigFile(getMovieKeyStr(data), thumbFile.getAbsolutePath());
                        }
                        catch(Exception ex)
                        {
                            Log.e(TAG, "" + ex.toString());
                        }
                    }
                }

                // Every thumbnail path assigned in this run, used to find recorded files no longer
                // in use.
                Set<String> set = new HashSet<String>();

                for(String thumbPath : nameMap.values()) set.add(thumbPath);

                boolean writeFlag = false;

                // A recorded thumbnail is deleted when no current movie uses it, whether its video
                // vanished or its key changed; any deletion triggers a rewrite.
                for(String thumbPath : map.values())
                {
                    if(!set.contains(thumbPath))
                    {
                        writeFlag = true;

                        File thumbFile = new File(thumbPath);
                        Log.d(TAG, "delete unused thumb file : " + thumbFile.getAbsolutePath());
                        thumbFile.delete();
                    }
                }




                // The file is overwritten with exactly one line per listed movie, dropping stale
                // entries. Lines are written even for movies whose thumbnail could not be created.
                if(writeFlag)
                {
                    Log.d(TAG, "rewrite config file");

                    BufferedWriter bw;
                    try
                    {
                        bw = new BufferedWriter(new FileWriter(mConfigFile));

                        for(MovieData data : movieList)
                        {
                            String movieKey = getMovieKeyStr(data);

                            String thumbName = nameMap.get(data.path);
                            bw.write(movieKey + "\t" + thumbName + "\n");
                        }

                        bw.close();
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, "" + e.toString());
                    }



                    Log.d(TAG, "rewrite config file finished");
                }

            }
        }).start();
    }

    /**
     * One video's path, DATE_ADDED string in seconds since the epoch, and length in whole seconds,
     * where -1 means unknown.
     */
    private class MovieData
    {
        String path;
        String date;
        int length = -1;
    }

    /**
     * Draws random non-negative numbers until "<n>.jpg" does not exist in the thumbnail directory,
     * and returns that path without creating the file.
     */
    private File createThumbnailFile()
    {
        Random rnd = new Random();

        while(true)
        {
            int num = Math.abs(rnd.nextInt());

            File file = new File(mTmpThumbnailDirFile + File.separator + num + ".jpg");
            if(!file.exists()) return file;
        }
    }

    /**
     * Opens the file with MediaPlayer and converts the duration from milliseconds to seconds, e.g.
     * 125000 gives 125; any failure returns 0.
     */
    private int getMovieLength(String path)
    {
        int len = 0;

        FileInputStream fs = null;
        try
        {
            fs = new FileInputStream(path);
            FileDescriptor fd = fs.getFD();
            MediaPlayer mp=new MediaPlayer();
            mp.setDataSource(fd);
            mp.prepare();
            len = mp.getDuration();
            mp.release();

            len = len /1000;
        }
        catch(Exception ex){}
        finally
        {
            try{if(fs != null) fs.close();}catch(Exception ex){}
        }

        return len;
    }

    /**
     * Android delivers this before onResume when an activity returns, so the flag stops onResume
     * from reloading and keeps the list and selection.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult : " + resultCode + " : " + requestCode);

        // Further onResume process is skipped
        Log.d(TAG, "mSkipCreateThumb true");
        mSkipCreateThumb = true;
    }

    /**
     * Runs only while a movie is selected, since the button is enabled only then. An unknown
     * length is measured first. The start time must be at most length minus 1, e.g. 0:01:29 (89 s)
     * is accepted for a 90 s video, and any start is rejected when the measured length is 0.
     */
    private void createImageAndMoveToPhotoView()
    {
        Log.d(TAG, "createImageAndMoveToPhotoView");

        // Recreates the tmp and saved-photo directories in case they were removed since onCreate.
        createDirectoriesForExecute();
        if(mMovieData.length < 0)
        {
            mMovieData.length = getMovieLength(mMovieData.path);
        }

        int h = mHourPicker.getValue();
        int m = mMinutePicker.getValue();
        int s = mSecondPicker.getValue();

        int seconds = h*60*60 + m*60 + s;

        if(seconds > (mMovieData.length -1))
        {
            Toast.makeText(MainActivity.this, "Invalid start time", Toast.LENGTH_LONG).show();
        }
        else
        {
            Intent intent = new Intent(MainActivity.this, PhotoViewActivity.class);
            intent.putExtra("fileName", mMovieData.path);
            intent.putExtra("startSec", seconds);
            Log.d(TAG, "before startActivity");
            // The result comes back through onActivityResult, which keeps the current list when
            // this activity resumes.
            startActivityForResult(intent, ACTIVITY_PHOTOVIEW);
        }
    }

    /**
     * Checks tmp first and checks the saved-photo directory only if tmp exists or was made; it
     * returns true only when both exist.
     */
    private boolean createDirectoriesForExecute()
    {
        if (!mPhotoDirFile.exists() && !mPhotoDirFile.mkdirs())
        {
            Log.d(TAG, "failed to create tmp photo directory");
        }
        else if (!mSavedPhotoDirFile.exists() && !mSavedPhotoDirFile.mkdirs())
        {
            Log.e(TAG, "failed to create sdcard root directory : " + mSavedPhotoDirFile.getAbsolutePath());
        }
        else
        {
            return true;
        }

        return false;
    }

    /**
     * Puts config.txt, tmp and thumbnail under the app's files directory and saved photos under
     * Pictures/FrameExtractorEX. It returns false only when tmp or thumbnail cannot be made; a
     * failed saved-photo directory falls back to Pictures itself.
     */
    private boolean setUpDirectory()
    {
        mProjectDirFile = getFilesDir(); // app-private files directory


        mConfigFile = new File(mProjectDirFile + File.separator + "config.txt");
        mPhotoDirFile = new File(mProjectDirFile.getAbsolutePath() , "tmp");
        mTmpThumbnailDirFile = new File(mProjectDirFile.getAbsolutePath(), "thumbnail");
        File sdcardRootFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        mSavedPhotoDirFile = new File(sdcardRootFile, ProjectDir);

        Log.d(TAG, "sdcardRootFile ; " + sdcardRootFile.getAbsolutePath());



        if (!mPhotoDirFile.exists() && !mPhotoDirFile.mkdirs())
        {
            Log.d(TAG, "failed to create tmp photo directory");
        }
        else if (!mTmpThumbnailDirFile.exists() && !mTmpThumbnailDirFile.mkdirs())
        {
            Log.d(TAG, "failed to create thumbnail directory");
        }
        else
        {
            if(!mSavedPhotoDirFile.exists() && !mSavedPhotoDirFile.mkdirs())
            {
                Log.e(TAG, "failed to create saved photo directory : " + mSavedPhotoDirFile.getAbsolutePath());

                // Fall back to the public Pictures directory
                mSavedPhotoDirFile = sdcardRootFile;
            }

            Log.d(TAG, "file count : " + mPhotoDirFile.listFiles().length);
            Log.d(TAG, "mPhotoDirFile : " + mPhotoDirFile.getAbsolutePath());

            return true;
        }

        return false;
    }

    /**
     * Deletes the direct entries of tmp; subdirectories are not emptied first, and errors are only
     * logged.
     */
    private void deleteImageFiles()
    {
        try
        {
            if(mPhotoDirFile != null && mPhotoDirFile.exists())
            {
                for(File file : mPhotoDirFile.listFiles()) file.delete();
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Extracted frame images in tmp are removed whenever this activity is destroyed.
        deleteImageFiles();
    }
}
