/*
 * Extracts about three seconds of consecutive frames from a video, starting at a time passed in
 * the launching intent, and lets the user page through them and copy one to a gallery folder.
 * onCreate clears the working image folder, shows a spinner and starts an AsyncTask that decodes
 * frames with FFmpegFrameGrabber, writes each as <frameNumber>.jpg and appends its number to a
 * synchronized list. The background thread signals the UI thread through mHandler: "0" once the
 * first frame exists, "-1" if none was saved. Buttons and swipes move mPicIndex within that list,
 * a long press or the save button copies the current JPEG and registers it with MediaStore, and
 * onDestroy cancels the task and empties the working folder.
 */
package zenlatec.frameextractorex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapButton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.opencv.helper.opencv_imgcodecs;
import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.OpenCVFrameConverter;

public class PhotoViewActivity extends Activity implements  GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	/**
	 * Static, so it counts onCreate calls across every instance in the process and survives
	 * activity recreation.
	 */
	static int mExecCnt=0;
	private GestureDetector gd;
	private final String TAG="sampletag";
	/**
	 * Working folder for extracted frames, taken from MainActivity in onCreate; every file in it
	 * is deleted on create and on destroy.
	 */
	File mPhotoDirFile=null;
	File mSavedPhotoDirFile=null;
	File mMovieFile=null;
	/**
	 * Seconds of video to extract; with the rounded frame rate it sets the frame cap, e.g. 30 fps
	 * gives 90 frames.
	 */
	final int CutSec=3;
    BootstrapButton mNextButton,mBackButton,mSaveButton;
	ProgressDialog mProgressDialog;

	int mFrameRate=0;
	/**
	 * Index into mFrameNumberList, not a frame number.
	 */
	int mPicIndex=0;
	/**
	 * Written by the background thread, first as the cap and later as the number of frames
	 * actually saved.
	 */
	int mTotalPicCount=0;
	/**
	 * Synchronized because the background thread appends while the UI thread reads it.
	 */
	List<Integer> mFrameNumberList=null;

	ImageView mImageView;
	TextView mCreatingTextView;
	boolean mShowIntAdFlag = false;
	private final int M_SHOW_AD_PERCENT = 3;
	private final int M_SHOW_MIDDLE_AD_PERCENT = 5 ;//1/5 見せる
	private int mShowMiddleAdCnt=2147483547;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		++mExecCnt;
		Log.d(TAG, "onCreate PhotoViewActivity : " + mExecCnt);

		mAdHandler = new Handler()
		{
			@Override
			public void handleMessage(Message message)
			{
			}
		};

		mShowIntAdFlag = false;
		if(mExecCnt==3){
			mShowIntAdFlag = true;
		}
		else if(mExecCnt>=3){
			Random rnd = new Random();
			int test = rnd.nextInt();
			Log.d(TAG, "Random test : " + test);
			if(test % M_SHOW_AD_PERCENT == 0){
				mShowIntAdFlag=true;
			}
			else if(test % M_SHOW_MIDDLE_AD_PERCENT == 0){
				int cnt = (Math.abs(rnd.nextInt()) % 20) + 10;
				mShowMiddleAdCnt = cnt;
				Log.d(TAG, "######## mShowMiddleAdCnt ######## : " + mShowMiddleAdCnt);
			}
		}

		Log.d(TAG, "showAdFlag : " + mShowIntAdFlag);

		if(mShowIntAdFlag) {
			Message msg=Message.obtain();
			msg.obj= Integer.toString(0);
			mAdHandler.sendMessage(msg);
		}
		setContentView(R.layout.activity_photo_view);
		// These static fields must be set before this activity starts, because every frame path
		// here is built from them.
		mPhotoDirFile =MainActivity.mPhotoDirFile;
		mSavedPhotoDirFile=MainActivity.mSavedPhotoDirFile;

		gd=new GestureDetector(this,this);

		mImageView=(ImageView)findViewById(R.id.imageView1);
		mCreatingTextView=(TextView)findViewById(R.id.createImagesTtextView);
		mFrameNumberList=Collections.synchronizedList(new ArrayList<Integer>());

		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		mNextButton=(BootstrapButton)findViewById(R.id.nextButton);
		mBackButton=(BootstrapButton)findViewById(R.id.backButton);
		mSaveButton=(BootstrapButton)findViewById(R.id.saveButton);
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNext();
			}
		});
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrevious();
			}
		});
		mSaveButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showSaveDialog();
			}
		});


		//handler between thread
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message message)
			{
				// The handler was created on the UI thread, so this runs there although
				// doInBackground sends the messages. The obj value is a list index as a string,
				// and a negative value means no frame could be saved.
				try {
					String mes=(String)message.obj;
					Log.d(TAG, "inHandler : " + mes);
					int index = Integer.parseInt(mes);
					// Dismissed on either outcome; it was assigned before the task started, so it
					// is never null here.
					mProgressDialog.dismiss();
					if(index<0){
						alertDialogBuilder.setTitle("Failure");
						alertDialogBuilder.setMessage("Please set another start time.");
						mCreatingTextView.setText("");
						alertDialogBuilder.show();
					}
					else {
						// Index 0 shows the first frame while extraction is still running.
						setImageToImageView(index);
					}
				}
				catch (Exception ex){
					Log.d(TAG, "error in hadleMessage : " + ex.getMessage());
				}

			}
		};


		try{


			deleteImageFiles();//delete old files.

			//get intent extra data
			Intent intent = getIntent();
			String fileName = intent.getStringExtra("fileName");
			// The start is read as an int number of seconds, with 0 when the extra is absent.
			long startSec = intent.getIntExtra("startSec",0);

			mMovieFile = new File(fileName);

			Log.d(TAG, "before FFmpegFrameGrabber");
			FFmpegFrameGrabber g = new FFmpegFrameGrabber(mMovieFile.getAbsolutePath());

			Log.d(TAG, "after FFmpegFrameGrabber");

			// Grabber timestamps are in microseconds, so 5 becomes 5,000,000, while 0 becomes
			// 100000, which is 0.1 s.
			if (startSec == 0) {
				startSec=100000;
			} else {
				startSec = startSec * 1000*1000;//start is micro sec.
			}

			Log.d(TAG, "before g.start()");

			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle("Processing");
			mProgressDialog.setMessage("Please wait");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.show();

			// Cancelling the dialog, for example with the back key, reaches the task's onCancel.
			// The start time is passed as a string because the task's parameters are Strings.
			mTask = new AsyncAppTask(this);
			mProgressDialog.setOnCancelListener(mTask);
			mTask.execute(Long.toString(startSec));
		}
		catch(Exception ex){
			ex.printStackTrace();
			Log.e(TAG,ex.getMessage());
		}

	}

	private void saveIplImageToJpgFile(IplImage img, int frameNumber) throws IOException {

		// The name is the frame number, so setImageToImageView and the save dialog rebuild the
		// same path from a list entry.
		String filePath = mPhotoDirFile.getAbsolutePath() + File.separator+frameNumber+".jpg";
		Log.d(TAG,"filePath : " + filePath);
		opencv_imgcodecs.cvSaveImage(filePath,img);

	}

	private void saveBitmapToJpgFile(Bitmap bitmap,int frameNumber) throws IOException{
		File jpegFile = new File(mPhotoDirFile.getAbsolutePath() + File.separator+frameNumber+".jpg");
		FileOutputStream fos = new FileOutputStream(jpegFile);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		fos.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			if(mTask!=null) {
				// cancel(true) interrupts the worker and makes isCancelled() true, which ends the
				// extraction loop at its next check.
				mTask.cancel(true);//for thread cancel
			}
		}
		catch(Exception ex){
		}
		if(mProgressDialog!=null) mProgressDialog.dismiss();


		deleteImageFiles();
  Log.d(TAG,"onDestroy");
	}


	/**
	 * Inserts a MediaStore row pointing at the file's path so gallery apps list it; the file must
	 * already exist.
	 */
	private void registJpegFile(File file){
		ContentValues contentValues = new ContentValues();
		ContentResolver contentResolver = getContentResolver();
		contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				contentValues);
		Log.d(TAG,"filePath : " + file.getAbsolutePath());
	}

	private void deleteImageFiles(){
		try{
			// listFiles returns null when the folder does not exist; the resulting exception is
			// caught and logged, and nothing is deleted.
			for(File f : mPhotoDirFile.listFiles()) {
				f.delete();
			}
		}
		catch(Exception ex){
			Log.e(TAG,ex.getMessage());
		}
	}

	private Handler mHandler,mAdHandler;
	AsyncAppTask mTask;
	/**
	 * A bad index or a missing or unreadable file is caught and logged, leaving the previous image
	 * on screen.
	 */
	private void setImageToImageView(int imageIdx){
		try {
			Log.d(TAG,"setImageToImageView" );
			int frameNumber = mFrameNumberList.get(imageIdx);
			File imageFile = new File(mPhotoDirFile.getAbsolutePath() + File.separator + frameNumber + ".jpg");
			InputStream is = new FileInputStream(imageFile);
			Bitmap bmp = BitmapFactory.decodeStream(is);
			mImageView.setImageBitmap(bmp);
			is.close();
		}
		catch (Exception ex){
			Log.e(TAG,ex.getMessage());
		}
	}

	private void showNext(){
		// The bound is the list size rather than mTotalPicCount, so during extraction the user can
		// only reach frames already written. The text is 1-based: index 0 of 90 shows "1/90".
		if(mPicIndex<mFrameNumberList.size()-1) {
			++mPicIndex;
			setImageToImageView(mPicIndex);
			mCreatingTextView.setText((mPicIndex+1) + "/" + mTotalPicCount);
			Log.d(TAG,"showNext");

			--mShowMiddleAdCnt;
			if(mShowMiddleAdCnt==0){
			}
		}
	}

	private void showPrevious(){
		if(mPicIndex>0) {
			--mPicIndex;
			setImageToImageView(mPicIndex);
			mCreatingTextView.setText((mPicIndex+1) + "/" + mTotalPicCount);
			Log.d(TAG,"showPrevious");

			--mShowMiddleAdCnt;
			if(mShowMiddleAdCnt==0){
			}
		}
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2,
						   float velocityX, float velocityY) {
		// A negative X velocity is a right-to-left swipe, which advances; any other fling,
		// including zero, goes back.
		if (velocityX < 0) {
			showNext();
		} else {
			showPrevious();
		}
		return true;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
		return false;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Touches go to the gesture detector first; only events it does not consume fall through.
		if (gd.onTouchEvent(event)) return true;
		else return super.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}



	/**
	 * Decodes frames off the UI thread and writes the activity's mFrameRate, mTotalPicCount and
	 * mFrameNumberList.
	 */
	class AsyncAppTask extends AsyncTask<String, Integer,Long> implements DialogInterface.OnCancelListener
	{
		Context context;

		public  AsyncAppTask(Context context) {

			this.context = context;

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Long doInBackground(String ... params) {

			long startSec=Long.parseLong(params[0]);

			try {

				Log.d(TAG, "before FFmpegFrameGrabber");

				// A grabber of its own, opened, read and stopped on this thread.
				FFmpegFrameGrabber g = new FFmpegFrameGrabber(mMovieFile.getAbsolutePath());
				g.start();
				double rate = g.getFrameRate();
				mFrameRate = (int) Math.round(rate);
				// For example, 29.97 fps rounds to 30, giving a cap of 90 frames.
				mTotalPicCount = mFrameRate * CutSec;
				AndroidFrameConverter converterToBitmap = new AndroidFrameConverter();
				Log.d(TAG, "AndroidFrameConverter");

				Log.d(TAG, "start : " + startSec);
				g.setTimestamp(startSec);
				int cnt = 0;

				Log.d(TAG, "before OpenCVFrameConverter");
				OpenCVFrameConverter.ToIplImage converterToIplImage = new OpenCVFrameConverter.ToIplImage();

				Log.d(TAG, "before first image");
				// Neither counter is ever reset, so these limits are totals over the whole run:
				// more than 50 null grabs or more than 1000 non-advancing grabs end the loop.
				int nullcnt = 0;
				int sameFrameCnt = 0;

				try {
					while (isCancelled() == false) {

						int frameNumber = g.getFrameNumber();
						Frame f = g.grab();
						if (f == null) {
							Log.d(TAG, "f is null");
							++nullcnt;
							if (nullcnt > 50) {
								break;
							}
							// The start moves forward only while nothing has been saved. After the
							// first save, a null grab just retries until the null limit.
							if (cnt == 0) {
								// no frame yet: move the start forward in 0.1 s steps
								startSec = startSec + 100000;
								//max is 1 seconds.
								if (startSec > 1000000) {
									break;
								} else {
									g.setTimestamp(startSec);
									continue;
								}
							}
							continue;
						}

						// A grab that does not advance the frame counter is treated as a repeat
						// and is not saved.
						if (g.getFrameNumber() <= frameNumber) {
							++sameFrameCnt;
							if (sameFrameCnt > 1000) {
								break;
							}
							continue;
						}

						IplImage img = converterToIplImage.convert(f);
						// If the counter reads 120 before the grab and 121 after, the frame is
						// saved as 120.jpg. If it jumps to 123, an error is logged and the frame
						// is saved as 122.jpg.
						int secondFrameNumber = g.getFrameNumber();
						if (secondFrameNumber != frameNumber + 1) {
							Log.e(TAG, "can't get frame : " + frameNumber);
						}
						frameNumber = secondFrameNumber - 1;
						saveIplImageToJpgFile(img, frameNumber);
						mFrameNumberList.add(frameNumber);

						// After the first frame only, this tells the UI to drop the spinner and
						// show index 0 while extraction continues.
						if (cnt == 0) {
							Message msg = Message.obtain();
							msg.obj = Integer.toString(0);
							mHandler.sendMessage(msg);
						}

						++cnt;
						if (cnt >= mTotalPicCount) {
							break;
						}

					}
				}
				catch(Exception ex){
					Log.d(TAG, "Error in while : " + ex.getMessage());
				}

				Log.d(TAG, "finished create images and before message");

				// Pages viewed before this point still show the cap in their counter text.
				mTotalPicCount = mFrameNumberList.size();//if failed to get finished bitmap, then count is reduced.

				g.stop();


			}
			catch(Exception ex){
				Log.e(TAG,"error in doinbackground : " + ex.getMessage());
		}

			// No frame saved, whether none was found or the video could not be opened or read, sends
			// "-1" once, which the handler shows as the failure dialog.
			if (mFrameNumberList.isEmpty()) {
				Message msg = Message.obtain();
				msg.obj = Integer.toString(-1);
				mHandler.sendMessage(msg);
			}


			Log.d(TAG,"finished doInBackground");
		// The returned value is ignored by onPostExecute.
		return  123L;
		}

		@Override
		protected void onPostExecute(Long result) {

			// Clearing the field lets onDestroy skip cancelling a task that has finished.
			mTask = null;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			Log.d(TAG,"Dialog onCancell... calling cancel(true)");
			this.cancel(true);
		}
	}

	/**
	 * Copies src byte for byte and then registers the destination. It returns true only when both
	 * finish, and false after any exception, which is logged.
	 */
	boolean copyFileAndRegist(File src,File destination){


		BufferedInputStream bin=null;
		BufferedOutputStream bout=null;
		try{


			bin=new BufferedInputStream(new FileInputStream(src));
			bout=new BufferedOutputStream(new FileOutputStream(destination));
			// Each read writes exactly the number of bytes it returned, so a short last chunk is
			// copied correctly.
			byte[] buf=new byte[100000];

			while(true)
			{
				int size=bin.read(buf);
				if(size==-1)
				{
					break;
				}
				Log.d(TAG,"size : " + size);
				bout.write(buf,0,size);
			}

			// Closing before registering flushes the buffered bytes so the registered file is
			// complete. Setting the field to null keeps finally from closing it again.
			bout.close();
			bout=null;//for finally

			//regist
			registJpegFile(destination);
			return true;

		}
		catch(Exception ex){

			Log.e(TAG,"error in copying file : "+ex.getMessage());
		}
		finally
		{
			try{if(bout!=null)bout.close();}catch(Exception e){}
			try{if(bin!=null)bin.close();}catch(Exception e){}
		}

		return false;
	}

	private void showSaveDialog(){
		// No frame has been saved yet, or none could be: there is nothing to offer.
		if(mFrameNumberList.isEmpty()) return;
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.save_dialog_title))
				.setMessage(getString(R.string.save_dialog_message))
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Saves the frame shown when OK is pressed, looked up through mPicIndex.
						int frameNumber = mFrameNumberList.get(mPicIndex);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

						File imageFile = new File(mPhotoDirFile.getAbsolutePath() + File.separator + frameNumber + ".jpg");

						// The name is the current time to the second. If that name is taken,
						// "_smpl" is added to a freshly formatted time.
						String dstName = sdf.format(new Date()) + ".jpg";
						File savedFile = new File(mSavedPhotoDirFile.getAbsolutePath() + File.separator + dstName);
						if (savedFile.exists()) {
							dstName = sdf.format(new Date()) + "_smpl.jpg";
							savedFile = new File(mSavedPhotoDirFile.getAbsolutePath() + File.separator + dstName);
						}
						Log.d(TAG, "saved file : " + savedFile.getAbsolutePath());

						// A failed copy or registration shows the storage error dialog.
						if (copyFileAndRegist(imageFile, savedFile) == false) {
							Log.e(TAG, "failed to save a file.");
							showSaveErrorDialog(imageFile);
						}
					}

				})
				.setNegativeButton("Cancel",null)
				.show();

	}

	private void showSaveErrorDialog(File fileToSave){

		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.sdcard_error_message))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();

	}

	@Override
	public void onLongPress(MotionEvent e) {
		// A long press offers the same save dialog as the save button.
		showSaveDialog();
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	/**
	 * Returning false leaves these gestures unhandled, so they fall through to the activity.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
}
