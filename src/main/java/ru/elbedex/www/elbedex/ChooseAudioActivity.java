/*
 * Lets the user pick an audio/mpeg file with the system document picker, checks its size, previews
 * it with a MediaPlayer and returns its Uri as the activity result. onCreate opens the picker at
 * once. The launcher callback takes a persistable permission, reads the size from
 * OpenableColumns.SIZE, and either starts play() or shows a size warning. updateAttaches then
 * shows submit only while mUri is set. A picker result other than RESULT_OK finishes the activity.
 * mPlayer is shared by play, its button listeners, the progress runnable, submit and the lifecycle
 * methods.
 */
package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;

public class ChooseAudioActivity extends AppActivity {
    private Uri mUri;
	private MediaPlayer mPlayer = null;
	/**
	 * 30 * 1024 * 1024 = 31,457,280 bytes. It is compared against the picked file's size, and a
	 * file of exactly that size is accepted.
	 */
	private static final int MAX_FILESIZE = 30 * 1024 * 1024;
	
	private View mWarningSize;
	
	private View mAudioCont, mAudioPlayBtn, mAudioPauseBtn;
    private ProgressBar mAudioProgressBar;
	/**
	 * Created during construction on the main thread, so the progress runnable that it reposts
	 * runs on the UI thread.
	 */
	private final Handler mHandler = new Handler();
	
	private Button mSubmitBtn;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_audio);
		
		Button choose_btn = (Button) this.findViewById(R.id.btn_change);
		mSubmitBtn = (Button) this.findViewById(R.id.btn_submit);
		
		mWarningSize = findViewById(R.id.warning_size);			


        mAudioCont = findViewById(R.id.audio_cont);
        mAudioPlayBtn = findViewById(R.id.audio_play_btn);
        mAudioPauseBtn = findViewById(R.id.audio_pause_btn);
        mAudioProgressBar = findViewById(R.id.progress_bar);
		
		mAudioPauseBtn.setVisibility(View.GONE);
		mAudioPlayBtn.setVisibility(View.VISIBLE);
		
		// Stops and releases the preview before leaving, so playback does not continue after
		// finish. The Uri travels as the intent's data; the bundle added is empty.
		mSubmitBtn.setOnClickListener(v -> {
			try {
                if (mPlayer != null) {
                    if (mPlayer.isPlaying())
                        mPlayer.pause();

                    mPlayer.release();
                }
			} catch (IllegalStateException e) {

			}
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            intent.setData(mUri);
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
		
		
		choose_btn.setOnClickListener(v -> {
			chooseAudio();
		});
		Button cancel = findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(v -> {
			finish();
        });

		setTitle(getString(R.string.title_choose_photo));
		
		Toolbar myToolbar = findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(myToolbar);if (getSupportActionBar()!=null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		chooseAudio();
		
    }
	
	/**
	 * Registered as a field initializer, so registration happens before the activity starts, as
	 * the Activity Result API requires.
	 */
	ActivityResultLauncher<Intent> someActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(final ActivityResult result) {
			if(result.getResultCode() == Activity.RESULT_OK) {
				Intent data = result.getData();
			
				// Cleared first so that a failure below leaves no selection, and updateAttaches
				// then hides submit.
				mUri = null;
			
				try {
					mWarningSize.setVisibility(View.GONE);
					
					mUri = data.getData();
					getContentResolver().takePersistableUriPermission(mUri,
									Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					
					// A null data intent or a null cursor raises NullPointerException, which the
					// empty catch ignores.
					Cursor cursor = getContentResolver().query(mUri,null,null,null,null);
					cursor.moveToFirst();
					long fsize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
					cursor.close();
					
					// A file of 31,457,281 bytes exceeds the limit: mUri is reset, the warning is
					// shown and updateAttaches hides submit, so the user must pick again.
					if (fsize<=MAX_FILESIZE) {
						play();
					} else {
						mUri = null;
						mWarningSize.setVisibility(View.VISIBLE);
					}
				} catch (SecurityException e) {
					Toast toast = Toast.makeText(getApplicationContext(), R.string.alert_error_not_availible_text, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);		
						toast.show();
					
				} catch (NullPointerException e) {			
				}
				updateAttaches();
			} else {
				finish();
			}
		}
	});
	
	
	@Override
	public void onDestroy() {
		try {
			if (mPlayer!=null) {
				
				mPlayer.release();
			}
		} catch (NullPointerException | IllegalStateException e) {
			
		}
		super.onDestroy();
	}

	@Override
	public void onStop() {
		// Only pauses and resets the buttons so the play button shows on return. The player keeps
		// its prepared file, and play can resume it.
		try {
			if (mPlayer!=null) {
				
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
					mAudioPauseBtn.setVisibility(View.GONE);
					mAudioPlayBtn.setVisibility(View.VISIBLE);
				}
			}
		} catch (IllegalStateException e) {
			
		}
		super.onStop();	
	}
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
		getMenuInflater().inflate(R.menu.menu_empty, menu);
        
		return true;
    }
	
	
  @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Up navigation finishes without setting a result, the same as the cancel button.
		switch (item.getItemId()) {
			//Вернуться обратно
			case android.R.id.home:
				finish();
				return true;
				
		}
		return super.onOptionsItemSelected(item);
	}
	

 	/**
 	 * ACTION_OPEN_DOCUMENT together with the persistable-grant flag is what lets the result
 	 * callback call takePersistableUriPermission on the returned Uri.
 	 */
 	private void chooseAudio() {
		mUri = null;
		
		Intent intent = new Intent();
        intent.setType("audio/mpeg");
		intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
		intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        someActivityResultLauncher.launch(Intent.createChooser(intent, "Выберите аудио"));

	}
	
	
	private void updateAttaches() {
		
		if (mUri!=null) {
			mSubmitBtn.setVisibility(View.VISIBLE);
		} else {
			mSubmitBtn.setVisibility(View.GONE);
		}
	}

    /**
     * prepare() is synchronous, so the file is loaded on the UI thread before start(). The player
     * of an earlier pick is released first.
     */
    private void play() {
        if (mPlayer != null) mPlayer.release();
        mPlayer = new MediaPlayer();
		
		// If setDataSource or prepare throws, the exception is ignored and the play and pause
		// controls stay as they were.
		try {

			mPlayer.setDataSource(getApplicationContext(), mUri);
			
			mPlayer.prepare();
			mPlayer.start();
			mAudioPauseBtn.setVisibility(View.VISIBLE);
			mAudioPlayBtn.setVisibility(View.GONE);
			// Duration and getCurrentPosition are both in milliseconds, so the bar's progress maps
			// directly. For example, 90,000 ms maximum and 45,000 ms progress shows half.
			mAudioProgressBar.setMax(mPlayer.getDuration());
			
			mAudioCont.setVisibility(View.VISIBLE);
			
			// The listeners read the mPlayer field rather than a captured player, so after a later
			// pick they act on the new instance.
			mAudioPlayBtn.setOnClickListener(v -> {
				try {
					if (mPlayer!=null)
						if (!mPlayer.isPlaying()) {
							mAudioPauseBtn.setVisibility(View.VISIBLE);
							mAudioPlayBtn.setVisibility(View.GONE);
							mPlayer.start();
						}
					
				} catch (NullPointerException | IllegalStateException e) {
				}
					
			});
			
			mAudioPauseBtn.setOnClickListener(v -> {
				try {
					if (mPlayer!=null)
						if (mPlayer.isPlaying()) {
							mAudioPauseBtn.setVisibility(View.GONE);
							mAudioPlayBtn.setVisibility(View.VISIBLE);
							mPlayer.pause();
						}
					
				} catch (NullPointerException | IllegalStateException e) {
				}
					
			});
			
			// Called on the UI thread, so the runnable runs immediately. It then reposts itself
			// through mHandler every 1000 ms while mPlayer is non-null. If a player call throws,
			// the repost is skipped and the loop ends.
			runOnUiThread(new Runnable() {
                @Override
                public void run() {
					try {
						if (mPlayer!=null) {
							int mCurrentPosition = mPlayer.getCurrentPosition();
							mAudioProgressBar.setProgress(mCurrentPosition);

							mHandler.postDelayed(this, 1000);
						}
					} catch (IllegalStateException | NullPointerException e) {}                    

                }
            });
			
		} catch (IOException | NullPointerException e) {

		}
	}
}
