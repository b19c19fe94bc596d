/*
 * Plays a top story video stored under a content directory in landscape and shows a separate
 * portrait web page otherwise; the intent supplies that directory and a TopStory config. onCreate
 * reads the real display size first, because the scrub image, the menu size and the touch mapping
 * are all derived from it. Once the video is prepared, playback is resumed and a background
 * SyncSliderTask pushes slider updates at the story's frame rate; taps are turned into frame
 * numbers and matched against item rectangles to open overlays. videoStatus, lastVideoPosition,
 * shouldSyncSlider and the overlay fields are shared by all these paths and decide when playback
 * may resume.
 */
package de.jalnenor.magazinApp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import de.jalnenor.magazinApp.Utilities.Utilities;
import de.jalnenor.magazinApp.data.TopStory;
import de.jalnenor.magazinApp.data.TopStoryItem;
import de.jalnenor.magazinApp.io.JSIController;
import de.jalnenor.magazinApp.services.LocaleImageDownloadService;
import de.jalnenor.magazinApp.viewExtras.BayerImageView;
import de.jalnenor.magazinApp.viewExtras.BayerVideoView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class TopStoryActivity extends BayerActivity implements JSIController {
    private static final String LOGGER = TopStoryActivity.class.getSimpleName();
    public static final String CONFIG_FILE_PATH = "configFilePath";
    public static final String CONTENT_PATH = "contentPath";
    public static final String TOP_STORY = "topStory";
    private RelativeLayout topStoryLandscapeView;
    private String contentPath;
    private SeekBar slider;
    private BayerImageView sliderImages;
    private VideoStatus videoStatus;
    /**
     * Only gates the slider refresh; SyncSliderTask keeps looping while this is false, it just
     * skips publishing.
     */
    private boolean shouldSyncSlider;
    /**
     * Playback position in milliseconds that resuming seeks to; it is updated on pause and when
     * the slider is released, and saved with the instance state.
     */
    private int lastVideoPosition;
    private int displayWidth;
    private int displayHeight;
    private BayerVideoView videoView;
    /**
     * Reference frame size in which item rectangles are given; touches and overlay sizes are
     * scaled against it.
     */
    private final static Point defaultVideoSize = new Point(1024, 768);
    private WebView menuWebView;
    private WebView portraitWebView;
    /**
     * Help and turn overlays are non-null only while open; applyLayoutForOrientation will not
     * resume playback while either is set.
     */
    private FullscreenOverlay fullscreenHelpOverlay;
    private FullscreenOverlay fullscreenTurnOverlay;
    private TopStory topStory;
    /**
     * Non-null while an item overlay is pending, including while it is dismissed in portrait, so
     * landscape can show it again.
     */
    private FullscreenWebOverlay fullscreenWebOverlay;
    private final static int OVERLAY_RESULT_CODE = 1239012;
    /**
     * An AsyncTask can be executed once, so a cancelled task is dropped and a new one is created
     * by prepareSync.
     */
    private SyncSliderTask syncSliderTask;
    private Button overlayButton;
    private Uri videoTempURI;
    private static final String CURRENT_VIDEO_POSITION = "currentVideoPosition";
    private static final String CURRENT_VIDEO_STATE = "currentVideoState";
    /**
     * Set once the player has reported prepared; before that, layout changes do not try to resume.
     */
    private boolean videoPrepared;
    private Button playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top_story);
        // Fresh state: not playing and the slider is allowed to sync.
        videoStatus = VideoStatus.Stopped;
        shouldSyncSlider = true;
        videoPrepared = false;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if(extras.containsKey(CONTENT_PATH)) {
                contentPath = extras.getString(CONTENT_PATH);
                Log.d("TopStoryActivity", contentPath);
                // Everything below dereferences topStory and contentPath, so the intent must carry
                // CONTENT_PATH and TOP_STORY.
                topStory = (TopStory) extras.getSerializable(TOP_STORY);
            }
        }
        if(savedInstanceState != null) {
            lastVideoPosition = savedInstanceState.getInt(CURRENT_VIDEO_POSITION);
        }
        // Clamped to at least 1 ms, so a fresh start or a missing saved value makes the first seek
        // land at 1 rather than 0.
        if(lastVideoPosition <= 0) {
            lastVideoPosition = 1;
        }

        TopStoryWebViewClient topStoryWebViewClient = new TopStoryWebViewClient(
            new TopStoryWebViewClient.FinishWithFileUriCallback() {
                @Override
                public void onFinish(final String uri) {
                    // Posted to the UI thread because setResult and finish must run there and the
                    // callback may arrive elsewhere.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The tapped file URI goes back to the caller as the activity result,
                            // which ends the top story.
                            Intent intent = new Intent();
                            intent.putExtra(WebViewActivity.TOP_STORY_RESULT_URL, uri);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }

                @Override
                public void onLoadExternal(String path) {
                    // External links open in whatever app handles ACTION_VIEW for that URI.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                    startActivity(intent);
                }
            }) {
                // The menu and portrait pages get the native flags once loaded. The "|| {}" keeps
                // any natives object the page already has and only adds the two flags.
                @Override
                public void onPageFinished(WebView view, String url) {
                    view.loadUrl("javascript:window.natives=window.natives || {}; window.natives.isSmartphone = "+!isTablet()+"; window.natives.isInitialMagazineLoad = true;");
                }
            };

        topStoryLandscapeView = (RelativeLayout) findViewById(R.id.top_story_content);
        videoView = (BayerVideoView) findViewById(R.id.top_story_video_view);
        menuWebView = (WebView) findViewById(R.id.top_story_menu_web_view);
        // Both web views are rendered in software; their pages sit over other content and have
        // transparent backgrounds.
        menuWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        slider = (SeekBar) findViewById(R.id.top_story_slider);
        sliderImages = (BayerImageView) findViewById(R.id.top_story_slider_images);

        // Must run before the ratio below, since it fills displayWidth and displayHeight.
        prepareScreenOrientation();

        float ratio = displayWidth/(float)displayHeight;
        Log.d(LOGGER, "dislay width: " + displayWidth + " display height: " + displayHeight);

        String scrubbarFilename;
        // Exact float match against 1024/600 ≈ 1.7067: a 1024x600 screen picks the 1024 scrub
        // image, and a 1280x800 screen (ratio 1.6) picks the 1280 one.
        if(ratio == 1024f/600f){
            scrubbarFilename = topStory.getScrubBackground1024();
        } else {
            scrubbarFilename = topStory.getScrubBackground1280();
        }

        Log.d(getClass().getName(), "Scrubbar: " + scrubbarFilename);

        // Paths are built by plain concatenation, so contentPath is expected to end with a
        // separator.
        Bitmap bitmap = BitmapFactory.decodeFile(contentPath+scrubbarFilename);
        sliderImages.setImageBitmap(bitmap);
        topStoryLandscapeView.setBackgroundColor(Color.TRANSPARENT);

        playButton = (Button) findViewById(R.id.top_story_play_button);
        final GestureDetector gestureDetector = new GestureDetector(this,new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // Map the touch point onto the coordinate space of the default video size
                float scale = (float)defaultVideoSize.x/displayWidth;
                // The video view spans the whole video at the display width (on 1280x800 it is
                // 1280x960, centred), so its own coordinates only need the scale: with scale = 0.8
                // a touch at (640, 480) maps to (512, 384).
                int x = (int) (event.getX() * scale);
                int y = (int) (event.getY()* scale);
                Log.d(LOGGER, "scale: "+scale+", xOriginal: "+event.getX()+", yOriginal: "+event.getY()+", x: " + x + ", y: "+y);
                // At 2500 ms and 25 fps the frame is 2500 * 25 / 1000 = 62.
                int currentFrame = videoView.getCurrentPosition()*topStory.getConfigFps()/1000;
                for(TopStoryItem topStoryItem : topStory.getTopStoryItems()) {
                    // Both bounds are strict: an item is not hit on its exact start or end frame.
                    if (currentFrame > topStoryItem.getStartFrame() && currentFrame < topStoryItem.getEndFrame()) {
                        Rect rect = topStoryItem.rectAtFrame(currentFrame);
                        Log.d(LOGGER, "item candidate at : "+rect.left+", "+ rect.top+", x: "+x+", y: "+y);
                        // The first item whose rectangle contains the point wins; break stops
                        // later overlapping items from opening a second popup.
                        if(rect.contains(x,y)) {
                            pauseVideo();
                            createAndShowPopUp(topStoryItem);
                            break;
                        }
                    }
                }
                // Returning true from onDown lets the detector keep tracking the gesture.
                return true;
            }
        });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent eventOriginal) {
                gestureDetector.onTouchEvent(eventOriginal);
                // Returning false leaves the event to the video view's own touch handling as well.
                return false;
            }
        });
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
                // The drag has already seeked, so the current position becomes the new resume
                // point.
                lastVideoPosition = videoView.getCurrentPosition();
                // videoStatus is not changed while dragging, because the drag pauses the view
                // directly, so playback restarts only if it was playing before.
                if(VideoStatus.Playing.equals(videoStatus)) {
                    videoView.start();
                }
                startSyncingSlider();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {
                // Pausing and stopping sync prevent the background task from pulling the thumb
                // back while the user drags.
                videoView.pause();
                stopSyncingSlider();
            }

            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                // Only user moves seek; the task's own setProgress calls report fromUser false, so
                // they never loop back into a seek.
                if(fromUser) {
                    videoView.seekTo(progress);
                }
            }
        });

        overlayButton = (Button) findViewById(R.id.btn_orientation_change_overlay);
        // Phones keep the button in the layout but hidden; it still gets its drawable and click
        // handler below.
        if(!isTablet()) {
            overlayButton.setVisibility(View.INVISIBLE);
        }
        overlayButton.setBackgroundDrawable(Utilities.getFixedDrawable(getApplicationContext(), R.drawable.btn_orientation));
        menuWebView.getSettings().setJavaScriptEnabled(true);
        menuWebView.getSettings().setDomStorageEnabled(true);
        menuWebView.setBackgroundColor(Color.TRANSPARENT);

        float density = getResources().getDisplayMetrics().density;
        int menuWidth;
        int menuHeight;
        float resizeRatio;
        int menuExpandedWidth;
        int menuExpandedHeight;
        // Tablets scale the configured menu size by the aspect ratio, phones by screen density: a
        // menu width of 200 becomes 320 at 1280x800 (ratio 1.6) on a tablet, and 400 at density
        // 2.0 on a phone.
        resizeRatio = displayWidth/(float)displayHeight;

        if(isTablet()) {
            menuWidth = (int) (topStory.getConfigMenuWidth() * resizeRatio);
            menuHeight = (int) (topStory.getConfigMenuHeight() * resizeRatio);
            menuExpandedWidth =  (int) (topStory.getConfigMenuExpandedWidth() * resizeRatio);
            menuExpandedHeight = (int) (topStory.getConfigMenuExpandedHeight() * resizeRatio);
        } else {
            menuWidth = (int) (topStory.getConfigMenuWidth() * density);
            menuHeight = (int) (topStory.getConfigMenuHeight() * density);
            menuExpandedWidth =  (int) (topStory.getConfigMenuExpandedWidth() * density);
            menuExpandedHeight = (int) (topStory.getConfigMenuExpandedHeight() * density);
        }
        // One interface object serves both the menu and the portrait page, so both pages call the
        // same native methods under the name "Android".
        TopStoryMenuJSInterface jsi = new TopStoryMenuJSInterface(this, menuWebView,overlayButton, topStory.getConfigMenuLeft(),topStory.getConfigMenuTop(),menuWidth, menuHeight,menuExpandedWidth,menuExpandedHeight, videoView.getLayoutParams().width, videoView.getLayoutParams().height, contentPath);
        Log.d(getClass().getName(), "config menu width: "+menuWidth+" config menu height: "+menuHeight+" density: "+getResources().getDisplayMetrics().density);

        menuWebView.addJavascriptInterface(jsi, "Android");
        menuWebView.setWebViewClient(topStoryWebViewClient);
        // No caching, so the local menu file is read fresh on every load.
        menuWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        menuWebView.loadUrl("file://" + contentPath + topStory.getConfigMenuFile());
        // The collapsed size is used at first; the expanded size is handed to the JS interface.
        RelativeLayout.LayoutParams menuLayoutParams = new RelativeLayout.LayoutParams(menuWidth,menuHeight);
        menuLayoutParams.leftMargin = topStory.getConfigMenuLeft();
        menuLayoutParams.topMargin = topStory.getConfigMenuTop();
        menuWebView.setLayoutParams(menuLayoutParams);


        setupOverlayButtonForTurn();

        videoView.setBackgroundColor(Color.TRANSPARENT);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                int videoWidth = mp.getVideoWidth();
                int videoHeight = mp.getVideoHeight();
                // The view is given the stream's own size; the touch mapping above still assumes
                // the 1024x768 reference.
                videoView.setVideoSize(videoWidth, videoHeight);
                Log.d(getClass().getName(), "Play video with width " + videoWidth + " and height " + videoHeight+".lastposition: "+lastVideoPosition);
                videoPrepared = true;
                // Seeks to the restored or clamped position before sync starts, so the first
                // slider update shows it.
                videoView.seekTo(lastVideoPosition);
                prepareSync();
                // Playback starts automatically only while the landscape view is visible; with the
                // Stopped status set in onCreate, resumeVideo then seeks to 0 and starts.
                if(topStoryLandscapeView.getVisibility() == View.VISIBLE
                    &&
                    (videoStatus == VideoStatus.Paused || videoStatus == VideoStatus.Stopped)) {
                    Log.d(getClass().getName(), "resume video");
                    resumeVideo();
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d(getClass().getName(), "videoView failed to play with " + what + " (what) and " + extra + " (extra)");
                // Returning true marks the error handled, so the completion listener is not
                // invoked for it.
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // After the last frame the story is reset: play icon shown and position back to 1
                // ms, ready for the next start.
                videoStatus = VideoStatus.Stopped;
                setupPlayPauseButtonForPlay();
                videoView.seekTo(1);
            }
        });

        // The video is read straight from the content directory as a file URI; preparation runs
        // asynchronously and ends in onPrepared above.
        videoTempURI = Uri.parse("file://" + contentPath + topStory.getConfigVideoName());
        videoView.setVideoURI(videoTempURI);

        portraitWebView = (WebView) findViewById(R.id.top_story_portrait_webview);
        portraitWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        portraitWebView.getSettings().setDomStorageEnabled(true);
        portraitWebView.getSettings().setJavaScriptEnabled(true);
        portraitWebView.addJavascriptInterface(jsi, "Android");
        portraitWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        portraitWebView.setWebViewClient(topStoryWebViewClient);
        portraitWebView.loadUrl("file://" + contentPath + topStory.getConfigPortraitFile());
        Log.d(getClass().getName(), "loadFile: "+"file://" + contentPath + topStory.getConfigPortraitFile());
        // Picks the portrait page or the landscape video for the current orientation.
        applyLayoutForOrientation();
    }

    /**
     * Starts the polling task if none is running, enables syncing and refreshes the slider at
     * once; it is safe to call on every resume because the running flag stops a second execute of
     * the same task.
     */
    private void prepareSync() {
        if(syncSliderTask == null) {
            syncSliderTask = new SyncSliderTask();
            syncSliderTask.running = false;
        }
        if(!syncSliderTask.running) {
            syncSliderTask.running = true;
            syncSliderTask.execute();
        }
        startSyncingSlider();
        syncSlider();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // lastVideoPosition is refreshed by pauseVideo, which onPause calls, so the saved value is
        // the position at pause.
        savedInstanceState.putInt(CURRENT_VIDEO_POSITION, lastVideoPosition);
        savedInstanceState.putSerializable(CURRENT_VIDEO_STATE, videoStatus);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The maximum is reset on each update, so the slider range follows the duration once the
     * player knows it.
     */
    private void syncSlider() {
        slider.setMax(videoView.getDuration());
        slider.setProgress(videoView.getCurrentPosition());
    }

    /**
     * Toggle for the play button: Playing pauses, Paused resumes from lastVideoPosition, and
     * Stopped starts again from 1 ms.
     */
    public void playButtonPressed(View view) {
        switch (videoStatus) {
            case Playing:
                pauseVideo();
                setupPlayPauseButtonForPlay();
                break;
            case Paused:
                resumeVideo();
                break;
            case Stopped:
                setupPlayPauseButtonForPause();
                // Only a position of exactly 1 is left alone; every other position is moved back
                // to 1 before starting.
                if(videoView.getCurrentPosition() > 1 || videoView.getCurrentPosition()<=0) {
                    videoView.seekTo(1);
                }
                startVideo();
                break;
        }
    }

    private void setupPlayPauseButtonForPlay() {
        // Icon updates go through runOnUiThread because they are also triggered from player
        // callbacks and overlay listeners.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isTablet()) {
                    playButton.setBackgroundDrawable(Utilities.getFixedDrawable(getApplicationContext(), R.drawable.top_story_btn_scrub_play));
                } else {
                    playButton.setBackgroundDrawable(Utilities.getFixedDrawable(getApplicationContext(), R.drawable.custom_seekbar_button_play));
                }
            }
        });
    }

    private void setupPlayPauseButtonForPause() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isTablet()) {
                    playButton.setBackgroundDrawable(Utilities.getFixedDrawable(getApplicationContext(),R.drawable.top_story_btn_scrub_pause));
                } else {
                    playButton.setBackgroundDrawable(Utilities.getFixedDrawable(getApplicationContext(),R.drawable.custom_seekbar_button_pause));
                }
            }
        });
    }

    private void startSyncingSlider() {
        shouldSyncSlider = true;
    }

    private void stopSyncingSlider() {
        shouldSyncSlider = false;
    }

    private enum VideoStatus {
        Playing,
        Paused,
        Stopped;
    }

    /**
     * Stops the loop through the flag, interrupts its sleep with cancel(true), and drops the task
     * so the next prepareSync creates a fresh one.
     */
    private void ensureSyncIsCancelled() {
        if(syncSliderTask != null) {
            syncSliderTask.running = false;
            syncSliderTask.cancel(true);
            syncSliderTask = null;
        }
    }

    /**
     * Records the position before changing state, so resumeVideo can seek back to it.
     */
    public void pauseVideo() {
        videoView.pause();
        lastVideoPosition = videoView.getCurrentPosition();
        videoStatus = VideoStatus.Paused;
        stopSyncingSlider();
    }

    public void resumeVideo() {
        // Relayouts the video view before any restart, also after rotations.
        videoView.layout();
        // Resuming while already Playing leaves the state alone and only restarts slider syncing.
        if(VideoStatus.Stopped.equals(videoStatus)
            ||
           VideoStatus.Paused.equals(videoStatus)
            )
        {
            setupPlayPauseButtonForPause();
            if(VideoStatus.Stopped.equals(videoStatus)) {
                videoView.seekTo(0);
                videoView.start();
            } else if(VideoStatus.Paused.equals(videoStatus)) {
                videoView.seekTo(lastVideoPosition);
                videoView.start();
            }

            videoStatus = VideoStatus.Playing;
        }
        prepareSync();
    }

    /**
     * Unlike resumeVideo, no seek is done here; playButtonPressed has already positioned the
     * video.
     */
    private void startVideo() {
        videoView.start();
        videoStatus = VideoStatus.Playing;
        startSyncingSlider();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here also refreshes lastVideoPosition before the state is saved; the sync task
        // is cancelled so no updates run in the background.
        pauseVideo();
        ensureSyncIsCancelled();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(videoView != null) {
            // Playback is stopped only if the view is still playing; onPause has normally paused
            // it already.
            if(videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            videoView = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // On phones the display size is read again after turning to landscape; tablets keep
            // the values from onCreate.
            if(!isTablet()) {
                prepareScreenOrientation();
            }
        }
        // Resets the default locale and resource configuration to the application's chosen
        // language before the layout is reapplied.
        Locale.setDefault(getBayerApplication().getLanguage());
        Configuration configuration = new Configuration();
        configuration.locale = Locale.getDefault();
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

        applyLayoutForOrientation();
    }

    private void applyLayoutForOrientation() {

        Log.d(getClass().getName(),"isLandscape: "+ getResources().getBoolean(R.bool.isLandscape)+" isTablet: "+getResources().getBoolean(R.bool.isTablet)+" isMDPI: "+getResources().getBoolean(R.bool.isMDPI));
        // Landscape mode needs the landscape resource flag and either a non-MDPI screen or a
        // tablet; every other case falls back to the portrait page.
        if(getResources().getBoolean(R.bool.isLandscape) && (!getResources().getBoolean(R.bool.isMDPI) || isTablet())) {
            portraitWebView.setVisibility(View.INVISIBLE);
            topStoryLandscapeView.setVisibility(View.VISIBLE);
            // A pending item overlay is shown again (or stays) in place of resuming. The video
            // resumes only once it is prepared and no help or turn overlay is open.
            if(fullscreenWebOverlay != null) {
                if(!fullscreenWebOverlay.isShowing())
                    fullscreenWebOverlay.show();
            } else if(videoStatus != VideoStatus.Playing && videoPrepared && fullscreenHelpOverlay == null && fullscreenTurnOverlay == null) {
                resumeVideo();
            }
            if(fullscreenHelpOverlay!=null) {
                fullscreenHelpOverlay.setOverlayImage(FullscreenOverlay.OverlayType.Help);
                fullscreenHelpOverlay.setCloseButtonPosition();
            }
            if(fullscreenTurnOverlay!=null) {
                fullscreenTurnOverlay.setOverlayImage(FullscreenOverlay.OverlayType.Turn);
                fullscreenTurnOverlay.setCloseButtonPosition();
            }
        } else {
            // Leaving landscape pauses playback, so the resume point is kept.
            if(videoStatus == VideoStatus.Playing) {
                pauseVideo();
            }
            portraitWebView.setVisibility(View.VISIBLE);
            topStoryLandscapeView.setVisibility(View.INVISIBLE);
            // The overlay field stays set after dismissal, so the landscape branch can show it
            // again.
            if(fullscreenWebOverlay != null) {
                fullscreenWebOverlay.dismiss();
            }
            // Help and turn overlays stay open across rotation; only their image and close button
            // are redone for the new orientation.
            if(fullscreenHelpOverlay!=null) {
                fullscreenHelpOverlay.setOverlayImage(FullscreenOverlay.OverlayType.Help);
                fullscreenHelpOverlay.setCloseButtonPosition();
            }
            if(fullscreenTurnOverlay!=null) {
                fullscreenTurnOverlay.setOverlayImage(FullscreenOverlay.OverlayType.Turn);
                fullscreenTurnOverlay.setCloseButtonPosition();
            }
        }
        videoView.layout();
        Log.d(getClass().getName(), "menu width "+menuWebView.getMeasuredWidth()+" menu height "+menuWebView.getMeasuredHeight());
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public LocaleImageDownloadService.MessageLocalBinder getImageDownloadServiceBinder() {
        // No download service binder is offered here.
        return null;
    }

    private void createAndShowPopUp(final TopStoryItem topStoryItem) {
        // Items with a "video" action are played by an external player; its result arrives in
        // onActivityResult, which resumes the story.
        if("video".equals(topStoryItem.getEventAction())) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("file://"+contentPath+topStoryItem.getFilePath());
            intent.setDataAndType(uri, "video/*");
            startActivityForResult(intent, OVERLAY_RESULT_CODE);
        } else {

            videoView.pause();
            // Overlay sizes are scaled from the 768-pixel reference height: at a height of 800 the
            // scale is about 1.0417, so a width of 600 becomes 625.
            float scale = displayHeight/(float)defaultVideoSize.y;
            fullscreenWebOverlay = new FullscreenWebOverlay(this, contentPath+"/"+topStoryItem.getFilePath(),  (int)(topStoryItem.getOverlayRect().getWidth()*scale),(int)(topStoryItem.getOverlayRect().getHeight()*scale), (int)(topStoryItem.getWebviewRect().getWidth()*scale), (int)(topStoryItem.getWebviewRect().getHeight()*scale),topStoryItem.isTextLayer(), new FullscreenWebOverlay.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The flag is set before resumeVideo, so prepareSync does not try to execute
                    // the existing task again. The task may already have been dropped by onPause.
                    if(syncSliderTask != null) {
                        syncSliderTask.running = true;
                    }
                    resumeVideo();
                    fullscreenWebOverlay = null;
                }
            });
            fullscreenWebOverlay.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK resumes playback; a cancelled result leaves the video paused and skips
        // the super call.
        if(resultCode!=RESULT_CANCELED) {
            switch (resultCode) {
                case RESULT_OK:
                    // Marking the task as running keeps prepareSync inside resumeVideo from
                    // executing the same task a second time.
                    if(syncSliderTask != null) {
                        syncSliderTask.running = true;
                    }
                    resumeVideo();
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void stopAndDestroyTopStory() {

    }

    @Override
    public void loadAndShowTopStory(String configFile) {

    }

    @Override
    public String getContentPath() {
        return contentPath;
    }

    /**
     * Called from the web page, so all work is posted to the UI thread; the video stays paused
     * until the help overlay is dismissed.
     */
    public void setupOverlayForHelp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pauseVideo();

                fullscreenHelpOverlay = new FullscreenOverlay(TopStoryActivity.this, FullscreenOverlay.OverlayType.Help, null);
                fullscreenHelpOverlay.show();
                fullscreenHelpOverlay.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        fullscreenHelpOverlay = null;
                        Display display = ((WindowManager) getSystemService(
                                Context.WINDOW_SERVICE)).getDefaultDisplay();
                        int rotation = display.getRotation();
                        // Playback resumes only if the display is at rotation 0 or 180 when the
                        // overlay closes; otherwise it stays paused.
                        if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                            resumeVideo();
                        }
                    }
                });
            }
        });
    }

    /**
     * Same sequence as the help overlay, with the turn image; triggered from the web page.
     */
    public void setupOverlayForTurn() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pauseVideo();

                fullscreenTurnOverlay = new FullscreenOverlay(TopStoryActivity.this, FullscreenOverlay.OverlayType.Turn, null);
                fullscreenTurnOverlay.show();
                fullscreenTurnOverlay.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        fullscreenTurnOverlay = null;
                        Display display = ((WindowManager) getSystemService(
                                Context.WINDOW_SERVICE)).getDefaultDisplay();
                        int rotation = display.getRotation();
                        if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                            resumeVideo();
                        }
                    }
                });
            }
        });
    }

    /**
     * Each click on the overlay button pauses the video and opens a new turn overlay.
     */
    public void setupOverlayButtonForTurn() {
        // Resets the button image and binds the turn overlay to its clicks.
        overlayButton.setBackgroundResource(R.drawable.btn_orientation);
        overlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseVideo();

                fullscreenTurnOverlay = new FullscreenOverlay(TopStoryActivity.this, FullscreenOverlay.OverlayType.Turn, null);
                fullscreenTurnOverlay.show();
                fullscreenTurnOverlay.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing the field lets applyLayoutForOrientation resume playback again
                        // on later layout changes.
                        fullscreenTurnOverlay = null;
                        Display display = ((WindowManager) getSystemService(
                                Context.WINDOW_SERVICE)).getDefaultDisplay();
                        int rotation = display.getRotation();
                        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                            resumeVideo();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Polls on a background thread and posts every slider update to the UI thread through
     * publishProgress.
     */
    public class SyncSliderTask extends AsyncTask<Void,Void,Void> {

        /**
         * Loop flag shared with the UI thread; prepareSync, ensureSyncIsCancelled and the overlay
         * callbacks set it.
         */
        private boolean running;

        public SyncSliderTask() {
            super();
            running = true;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The loop ends only when running is cleared; cancel alone just skips publishing and
            // sleeping, and the loop keeps checking the flag.
            while(running) {
                if(shouldSyncSlider && !isCancelled() && running) {
                    publishProgress();
                }
                try {
                    if(!isCancelled()) {
                        // One tick per video frame: at 25 fps the pause is 1000 / 25 = 40 ms.
                        Thread.sleep((long) (1000.0 / topStory.getConfigFps()));
                    }
                } catch (InterruptedException e) {
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Runs on the UI thread, so the slider and video view can be touched here.
            syncSlider();
        }
    }

    /**
     * Fills displayWidth and displayHeight with the full physical screen size in pixels; if the
     * lookup fails, both fields keep their earlier values.
     */
    @SuppressLint("NewApi")
    private void prepareScreenOrientation() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Real metrics include the on-screen navigation buttons; needs API >= 17
                display.getRealMetrics(metrics);

                displayWidth = metrics.widthPixels;
                displayHeight = metrics.heightPixels;

            } else {
                // Older API levels: hidden raw size getters, invoked via reflection
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");

                try {
                    // The raw getters return Integer through invoke, which is unboxed into the
                    // fields.
                    displayWidth  = (Integer) mGetRawW.invoke(display);
                    displayHeight = (Integer) mGetRawH.invoke(display);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
}
