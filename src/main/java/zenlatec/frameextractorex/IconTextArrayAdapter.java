/*
 * Binds each video entry to a list row that shows its cached thumbnail, its date text and a view
 * button. Thumbnail paths come from MainActivity.thumbnailNameMap, keyed by the movie path, which
 * MainActivity.onResume fills before it creates this adapter. The button opens the video in an
 * external player through MainActivity, so setMainActivity must be called before any row's button
 * is clicked.
 */
package zenlatec.frameextractorex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

public class IconTextArrayAdapter extends ArrayAdapter<IconTextArrayItem>
{
    /**
     * Activity that launches the player; it stays null until setMainActivity is called, and a
     * button click before then throws.
     */
    MainActivity mMainActivity;
    public void setMainActivity(MainActivity main){mMainActivity = main;}

    private static final String TAG = "rogerfgmtag";

    private List<IconTextArrayItem> items;
    private int textViewResourceId;

    private LayoutInflater inflater;

    /**
     * The layout id and list are kept here as well because getView inflates its own rows and reads
     * items directly rather than using the superclass's text binding.
     */
    public IconTextArrayAdapter(Context context,int textViewResourceId,
                                List<IconTextArrayItem> aItems)
    {
        super(context,textViewResourceId,aItems);

        this.textViewResourceId = textViewResourceId;
        this.items = aItems;

        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View getView(int position,View convView,ViewGroup parent)
    {
        View view;
        // A recycled row is reused as is; every field below is overwritten, so no state from its
        // previous item remains.
        if (convView != null) {
            view = convView;
        } else {
            view = inflater.inflate(textViewResourceId, null);
        }


        final IconTextArrayItem item = items.get(position);

        ImageView imageView = (ImageView)view.findViewWithTag("icon");

        try
        {
            // If the movie path has no entry, thumbPath is null and new File throws, which the
            // catch below turns into the launcher icon.
            String thumbPath = MainActivity.thumbnailNameMap.get(item.getMoviePath());
            File infile = new File(thumbPath);
            if (infile.exists())
            {
                // The whole JPEG is decoded at full size; the stream is closed only after a
                // successful decode.
                InputStream is = new FileInputStream(infile);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                imageView.setImageBitmap(bmp);
                is.close();
            }
            else
            {
                Log.d(TAG, "not exists : " + thumbPath);
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail("hoge.hogehogehoge", MediaStore.Images.Thumbnails.MICRO_KIND);
                imageView.setImageBitmap(thumbnail);
            }
        }
        catch(Exception ex)
        {
            // Any failure while loading or decoding leaves the row showing the app's launcher
            // icon.
            imageView.setImageResource(R.mipmap.ic_launcher);
        }

        final TextView textView = (TextView)view.findViewWithTag("text");
        textView.setText(item.getText());

        final BootstrapButton viewButton = (BootstrapButton)view.findViewWithTag("viewbtn");
        viewButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);

                File outputFile = new File(item.getMoviePath());
                intent.setDataAndType(Uri.fromFile(outputFile), "video/mp4");

                // The request code makes MainActivity.onActivityResult set its skip flag, so
                // returning from the player does not rebuild the list.
                mMainActivity.startActivityForResult(intent, MainActivity.MY_INTENT_VIEWMV);
            }
        });

        return view;
    }

}
