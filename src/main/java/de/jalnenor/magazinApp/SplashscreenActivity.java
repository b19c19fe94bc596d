/*
 * Runs the app's startup sequence: it picks and applies the UI language, then works through
 * network check, German news feed, English news feed, magazine list and database sync, one step at
 * a time. Each step is launched on the UI thread by startSplashProcedure, and a fresh worker
 * thread polls procedureStepDone before re-entering startSplashProcedure for the next step. The
 * request callbacks and the step methods talk to that poller only through the shared performed*
 * and procedureStepDone flags. Fetched news entries get their images through a bound local
 * download service. The sequence ends by opening KioskActivity with the stored magazines, or by
 * showing a no-magazines alert whose button restarts every step.
 */
package de.jalnenor.magazinApp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.jalnenor.magazinApp.Utilities.Utilities;
import de.jalnenor.magazinApp.data.Magazine;
import de.jalnenor.magazinApp.data.NewsFeed;
import de.jalnenor.magazinApp.data.NewsFeedEntry;
import de.jalnenor.magazinApp.database.BayerDatabase;
import de.jalnenor.magazinApp.io.MagazinesRequest;
import de.jalnenor.magazinApp.io.RSSFeedRequest;
import de.jalnenor.magazinApp.io.RequestListener;
import de.jalnenor.magazinApp.io.XMLRequestType;
import de.jalnenor.magazinApp.io.XMLResponse;
import de.jalnenor.magazinApp.services.DownloadMessageType;
import de.jalnenor.magazinApp.services.LocaleImageDownloadService;
import de.jalnenor.magazinApp.viewExtras.CustomAlert;
import de.jalnenor.magazinApp.viewExtras.CustomFonts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the listener of every request it starts, so request results arrive in the
 * RequestListener callbacks below.
 */
public class SplashscreenActivity extends BayerActivity implements RequestListener
{
    private static final String TAG = SplashscreenActivity.class.getSimpleName();
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private Handler procedureStepHandler = new Handler();
    private PopupWindow mPopupWindow;
    private BayerDatabase dataBaseHelper;
    /**
     * Kept so the status text can be restored after the layout is re-inflated on a configuration
     * change.
     */
    private String currentSplashtext;

    private LocaleImageDownloadService.MessageLocalBinder localImageDownlaodBinder;

    /**
     * Completion markers, one per step; startSplashProcedure runs the first step whose marker is
     * false, and the worker's finally block reads them from the last step backward.
     */
    private boolean performedNetworkCheck;
    private boolean performedRSSRequestEN;
    private boolean performedRSSRequestDE;
    private boolean performedMagazinesRequest;
    private boolean performedDatabaseUpdate;
    private boolean splashThreadActive = true;
    private boolean networkConnected;
    /**
     * Set by the current step when it ends; the worker loop counts time only once it is true.
     */
    private boolean procedureStepDone;
    private boolean allStepsDone;

    /**
     * Last parsed server results; they stay null until the matching request succeeds, and
     * updateDatabase skips a null one.
     */
    private ArrayList<Magazine> xmlMagazines;
    private NewsFeed xmlNewsFeedDE;
    private NewsFeed xmlNewsFeedEN;

    /**
     * In milliseconds; it equals one 100 ms loop tick, so the worker leaves its loop on the first
     * tick after the step is done.
     */
    private final int splashThreadTime = 100;
    /**
     * Index 1 to 5 of the running step, read by refreshView to pick the status text.
     */
    private int procedureStep = 1;

    private TextView tvSplashStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);

        allStepsDone = false;

        CustomFonts.initializeFonts(this);

        dataBaseHelper = getBayerApplication().getBayerDatabase();

        // With no stored language, German is chosen when the default locale's language name
        // displays as "Deutsch", otherwise English; a stored language is applied again.
        if(getBayerApplication().getLanguage() == null)
        {
            if (Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("Deutsch"))
                getBayerApplication().setLanguage(getApplicationContext(), Locale.GERMAN, false);
            else
                getBayerApplication().setLanguage(getApplicationContext(), Locale.ENGLISH, false);
        }
        else
            getBayerApplication().setLanguage(getApplicationContext(), getBayerApplication().getLanguage(), false);



        initializeView();
        setViewStates("");

        // Pushes the chosen language into the resources so the status strings read later by
        // refreshView are localized.
        Locale.setDefault(getBayerApplication().getLanguage());
        Configuration config = new Configuration();
        config.locale = Locale.getDefault();
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        startSplashProcedure();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Binds only while no binder is held; onServiceConnected stores the binder once the
        // service is up.
        if(localImageDownlaodBinder == null)
        {
            Intent imageDownloadIntent = new Intent(this, LocaleImageDownloadService.class);
            bindService(imageDownloadIntent, localImageDownloadServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Leaving the splash screen before loadKiosk has run terminates the whole process; after
        // loadKiosk the activity only finishes.
        if(!allStepsDone)
            System.exit(0);
        else
            finish();

        unbindService(localImageDownloadServiceConnection);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Re-inflating the layout replaces the views, so the language is applied again, the
        // TextView is fetched anew and the saved status text is put back.
        setContentView(R.layout.splashscreen);

        Locale.setDefault(getBayerApplication().getLanguage());
        Configuration config = new Configuration();
        config.locale = Locale.getDefault();
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        initializeView();
        setViewStates(currentSplashtext);
    }

    protected void onDestroy()
    {
        super.onDestroy();

        // Same rule as onPause: a destroy before all steps are done ends the process.
        if(!allStepsDone)
            System.exit(0);
    }
    /**
     * Initialize Views
     */

    private void initializeView()
    {
        tvSplashStatus = (TextView) findViewById(R.id.tv_splash_status);
        tvSplashStatus.setTypeface(CustomFonts.getTEXT_FONT_BOLD());
        // Also puts procedureStep back to 1, so after a configuration change it reads 1 until the
        // next step sets it.
        procedureStep = 1;
    }

    private void setViewStates(String statusText)
    {
        currentSplashtext = statusText;
        tvSplashStatus.setText(currentSplashtext);
    }

    private void checkNetworkConnection()
    {
        // Both outcomes mark the check as performed and done; only networkConnected differs, and
        // it decides in the worker's finally block whether online steps follow.
        if (Utilities.hasNetworkConnection(this))
        {
            networkConnected = true;
            performedNetworkCheck = true;
            procedureStepDone = true;
        }
        else
        {
            networkConnected = false;
            performedNetworkCheck = true;
            procedureStepDone = true;
        }
    }

    private void startSplashProcedure()
    {
        // Cleared before the step starts so the new worker thread waits for this step and not the
        // previous one.
        procedureStepDone = false;

        // Called from onCreate this runs at once on the UI thread; called from a worker's finally
        // block it is queued. Steps 2 to 5 need a connection, so offline only the network check
        // ever runs here.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(!performedNetworkCheck)
                {
                    procedureStep = 1;
                    checkNetworkConnection();
                }
                else if(!performedRSSRequestDE && networkConnected)
                {
                    procedureStep = 2;
                    startRSSRequest("de");
                }
                else if(!performedRSSRequestEN && networkConnected)
                {
                    procedureStep = 3;
                    startRSSRequest("en");
                }
                else if(!performedMagazinesRequest && networkConnected)
                {
                    procedureStep = 4;
                    startMagazinesRequest();
                }
                else if(!performedDatabaseUpdate && networkConnected)
                {
                    procedureStep = 5;
                    updateDatabase();
                }
            }
        });

        // A new thread is started for every step, so a full online run passes through five of
        // them.
        Thread splashTread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    int loopTime = 0;
                    // Posted after the step runnable, whether that ran at once or was queued
                    // first, so procedureStep already holds the new step when the status text is
                    // chosen.
                    procedureStepHandler.post(refreshView);

                    // Example: a step that finishes after 250 ms makes the ticks at 100 and 200 ms
                    // add nothing, and the tick at 300 ms adds 100, which reaches splashThreadTime
                    // and ends the loop.
                    while (splashThreadActive && (loopTime < splashThreadTime))
                    {
                        sleep(100);
                       if(procedureStepDone)
                            loopTime += 100;
                    }
                }
                catch (InterruptedException e)
                {
                    // the next step is chosen in finally
                }
                finally
                {
                    // Flags accumulate, so the furthest finished step decides: after the database
                    // update the kiosk opens, after any earlier online step the procedure
                    // re-enters for the next one.
                    if(performedDatabaseUpdate)
                    {
                        // Reads from the database rather than xmlMagazines, so magazines stored by
                        // earlier runs count as well.
                        ArrayList<Magazine> magazines = new ArrayList<Magazine>(dataBaseHelper.getAllMagazines());
                        if(magazines.size() > 0)
                            loadKiosk(magazines);
                        else
                        {
                            procedureStepHandler.post(showNoMagazineError);
                            interrupt();
                        }
                        interrupt();
                    }
                    else if(performedMagazinesRequest)
                        startSplashProcedure();
                    else if(performedRSSRequestEN)
                        startSplashProcedure();
                    else if(performedRSSRequestDE)
                        startSplashProcedure();
                    else if(performedNetworkCheck)
                    {
                        // Offline the online steps are skipped and the kiosk opens with whatever
                        // magazines are already stored, or the alert appears if there are none.
                        if(networkConnected)
                            startSplashProcedure();
                        else
                        {
                            ArrayList<Magazine> magazines = new ArrayList<Magazine>(dataBaseHelper.getAllMagazines());
                            if(magazines.size() > 0)
                                loadKiosk(magazines);
                            else
                            {
                                procedureStepHandler.post(showNoMagazineError);
                                interrupt();
                            }
                            interrupt();
                        }
                    }
                }
            }
        };
        splashTread.start();
    }

    private void startRSSRequest(String language)
    {
        // The outcome comes back through the listener callbacks, which set the flags the worker
        // thread waits on.
        RSSFeedRequest rssRequest = new RSSFeedRequest();
        rssRequest.setListener(SplashscreenActivity.this);
        rssRequest.init(getApplicationContext(), language);
    }

    private void startMagazinesRequest()
    {
        MagazinesRequest magazineRequest = new MagazinesRequest();
        magazineRequest.setListener(SplashscreenActivity.this);
        // Passes isTablet() so the request can be made for the device type.
        magazineRequest.init(getBayerApplication(), getApplicationContext(), isTablet());
    }

    private void updateDatabase()
    {
        // Null when the magazine request failed with no response; then neither the upsert nor the
        // pruning runs.
        if(xmlMagazines != null)
        {
            dataBaseHelper.insertOrUpdateMagazines(xmlMagazines);
            // After the upsert, any stored magazine missing from the server list is removed.
            deleteOutdatedMagazines(dataBaseHelper.getAllMagazines());
        }

        if(xmlNewsFeedDE != null)
        {
            dataBaseHelper.insertOrUpdateNewsFeed(xmlNewsFeedDE);
            // The feed is read back from the database so pruning works on the merged stored
            // entries, not only the fetched ones, and the sorted order decides which entries fall
            // beyond the limit.
            if(dataBaseHelper.getNewsFeedForLanguage("de") != null)
            {
                NewsFeed newsFeedGerman = Utilities.getSortedNewsFeed(dataBaseHelper.getNewsFeedForLanguage("de"));
                deleteOldNews(newsFeedGerman.getEntries(), newsFeedGerman.getLanguageCode());
            }
        }
        if(xmlNewsFeedEN != null)
        {
            dataBaseHelper.insertOrUpdateNewsFeed(xmlNewsFeedEN);
            if(dataBaseHelper.getNewsFeedForLanguage("en") != null)
            {
                NewsFeed newsFeedEnglisch = Utilities.getSortedNewsFeed(dataBaseHelper.getNewsFeedForLanguage("en"));
                deleteOldNews(newsFeedEnglisch.getEntries(), newsFeedEnglisch.getLanguageCode());
            }
        }

        // Set even when every fetched result was null, so the worker still moves on and opens the
        // kiosk from stored data.
        performedDatabaseUpdate = true;
        procedureStepDone = true;
    }
	
	/*
	 * Loescht alle News in der Datenbank, welche nicht zu den n letzten News gehoeren
	 */
	private void deleteOldNews(ArrayList<NewsFeedEntry> entries, String languageCode)
    {
		ArrayList<NewsFeedEntry> newsEntriesToDelete = new ArrayList<NewsFeedEntry>();
	
		for(int i = 0; i < entries.size(); i++)
        {
			// Example: with a limit of 10 and 15 sorted entries, indices 10 to 14 are collected,
			// so five entries are deleted; with 10 or fewer nothing is deleted.
			if(i >= getBayerApplication().getMAX_NEWS_ELEMENTS())
				newsEntriesToDelete.add(entries.get(i));
		}
		
		if(newsEntriesToDelete.size() > 0)
			dataBaseHelper.deleteNewsFeedEntries(newsEntriesToDelete, languageCode);
	}
	
	private void deleteOutdatedMagazines(List<Magazine> magazines)
    {
		ArrayList<Magazine> magazinesToDelete = new ArrayList<Magazine>();
		
		// Expects xmlMagazines to be non-null, which updateDatabase checks before calling.
		for(Magazine dbMagazine : magazines)
        {
			boolean magazineAvailable = false;
			
			for(Magazine xmlMagazine : xmlMagazines)
            {
				// Ids are compared case-insensitively: with stored ids A, B, C and server ids a
				// and C, only B is deleted.
				if(dbMagazine.getId().equalsIgnoreCase(xmlMagazine.getId()))
                {
					magazineAvailable = true;
					break;
				}
			}
			
			if(!magazineAvailable)
				magazinesToDelete.add(dbMagazine);
		}
		
		if(magazinesToDelete.size() > 0)
			dataBaseHelper.deleteMagazines(magazinesToDelete);
	}
    
    private void loadKiosk(ArrayList<Magazine> magazines)
    {
        Intent kioskIntent = new Intent(getApplicationContext(), KioskActivity.class);
        kioskIntent.putExtra("magazines", magazines);
        // Set before startActivity, so the onPause caused by the kiosk covering this screen
        // finishes the activity instead of ending the process.
        allStepsDone = true;
        startActivity(kioskIntent);
    }

    private ServiceConnection localImageDownloadServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is the object the DE feed callback waits for before starting downloads.
            localImageDownlaodBinder = (LocaleImageDownloadService.MessageLocalBinder)binder;
            // Download messages from the service are delivered to nachrichtenCallbackHandler.
            localImageDownlaodBinder.setCallbackHandler(nachrichtenCallbackHandler);
            // An English feed that arrived before the connection gets its images now.
            if(xmlNewsFeedEN != null)
                localImageDownlaodBinder.startImageDownloadsNewsFeedEntries(xmlNewsFeedEN);
        }

        public void onServiceDisconnected(ComponentName className)
        {}
    };

    /**
     * Handler to process messages send from the ImageDownloadService
     */
    private final Handler nachrichtenCallbackHandler = new Handler()
    {
        @Override
        public synchronized void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            Bundle data = msg.getData();
            // Expects the service to put the type name under "messageType"; valueOf throws
            // IllegalArgumentException for a trimmed name that is not a DownloadMessageType
            // constant.
            String downloadTypeString = data.getString("messageType");
            assert downloadTypeString != null;
            DownloadMessageType downloadType = DownloadMessageType.valueOf(downloadTypeString.trim());

            switch (downloadType)
            {
            }
        }

    };

    @Override
    public void requestSuccessfulWithResponse(XMLResponse response, XMLRequestType requestType)
    {
        // Each branch stores the parsed data, creates the folders for it and then sets the flags
        // that let the worker thread move to the next step.
        if (requestType == XMLRequestType.MAGAZINES_REQUEST)
        {
            xmlMagazines = response.getMagazines();
            for(Magazine mag : xmlMagazines)
                getBayerApplication().createMagazineFolder(mag);

            procedureStepDone = true;
            performedMagazinesRequest = true;
        }
        else if(requestType == XMLRequestType.RSS_REQUEST_DE)
        {
            xmlNewsFeedDE = response.getNewsFeed();
            // A folder is created per entry under the feed's language code before its images are
            // downloaded.
            for(NewsFeedEntry feedEntry : xmlNewsFeedDE.getEntries())
            {
                getBayerApplication().createNewsFeedEntryFolder(feedEntry, xmlNewsFeedDE.getLanguageCode());
            }

            // Waits in 50 ms sleeps until onServiceConnected has stored the binder, so the German
            // downloads can be started here.
            if(localImageDownlaodBinder == null)
            {
                while(localImageDownlaodBinder == null)
                {
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            localImageDownlaodBinder.startImageDownloadsNewsFeedEntries(xmlNewsFeedDE);
            // The flags are set only after the downloads were started, so the worker does not
            // advance before that.
            procedureStepDone = true;
            performedRSSRequestDE = true;
        }
        else if(requestType == XMLRequestType.RSS_REQUEST_EN)
        {
            xmlNewsFeedEN = response.getNewsFeed();
            for(NewsFeedEntry feedEntry : xmlNewsFeedEN.getEntries())
                getBayerApplication().createNewsFeedEntryFolder(feedEntry, xmlNewsFeedEN.getLanguageCode());

            // Without the connection yet, onServiceConnected starts these downloads.
            if(localImageDownlaodBinder != null)
                localImageDownlaodBinder.startImageDownloadsNewsFeedEntries(xmlNewsFeedEN);
            procedureStepDone = true;
            performedRSSRequestEN = true;
        }
    }

    @Override
    public void requestFailedWithResponse(XMLResponse response, XMLRequestType requestType) {}

    @Override
    public void requestFailedWithNoResponse(XMLRequestType requestType)
    {
        // A failed request still ends its step, so the procedure moves on; the stored result is
        // left as it was, and updateDatabase skips a field that is still null.
        if (requestType == XMLRequestType.MAGAZINES_REQUEST)
        {
            procedureStepDone = true;
            performedMagazinesRequest = true;
        }
        else if(requestType == XMLRequestType.RSS_REQUEST_DE)
        {
            procedureStepDone = true;
            performedRSSRequestDE = true;
        }
        else if(requestType == XMLRequestType.RSS_REQUEST_EN)
        {
            procedureStepDone = true;
            performedRSSRequestEN = true;
        }
    }


    /**
     * Runs on the UI thread to refresh the splash activity
     */
    private Runnable refreshView = new Runnable()
    {
        public void run() {
            // There is no case for step 3, so the news text from step 2 stays on screen while the
            // English feed loads.
            switch (procedureStep)
            {
                case 1:
                    setViewStates(getResources().getString(R.string.Splashscreen_Status_Check_Connection));
                    break;
                case 2:
                    setViewStates(getResources().getString(R.string.Splashscreen_Status_Load_News));
                    break;
                case 4:
                    setViewStates(getResources().getString(R.string.Splashscreen_Status_Load_Magazines));
                    break;
                case 5:
                    setViewStates(getResources().getString(R.string.Splashscreen_Status_UpdateDatabase));
                    break;
                case 6:
                    setViewStates(getResources().getString(R.string.Splashscreen_Status_No_Magazines));
                    break;
            }
        }
    };

    private Runnable showNetworkError = new Runnable()
    {
        public void run()
        {
            CustomAlert cAlert = new CustomAlert(getApplicationContext(), true);
            cAlert.setAlertTitle(getResources().getString(R.string.ALERT_NO_NETWORK_TITLE));
            cAlert.setAlertText(getResources().getString(R.string.ALERT_NO_NETWORK_TEXT));

            mPopupWindow = new PopupWindow(cAlert.getView(), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, false);

            cAlert.setNeutralButtonOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    mPopupWindow.dismiss();
                    performedNetworkCheck = false;
                    startSplashProcedure();
                }
            });

            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            findViewById(R.id.rl_splashscreen).post(new Runnable()
            {
                public void run()
                {
                    mPopupWindow.showAtLocation((View) findViewById(R.id.rl_splashscreen), Gravity.CENTER, 0, 0);
                }
            });
        }
    };

    private Runnable showNoMagazineError = new Runnable()
    {
        public void run()
        {
            // Built on the application context with full-screen layout params, so the alert covers
            // the splash screen.
            CustomAlert cAlert = new CustomAlert(getApplicationContext(), true);
            cAlert.setAlertTitle(getResources().getString(R.string.ALERT_NO_MAGAZINES_TITLE));
            cAlert.setAlertText(getResources().getString(R.string.ALERT_NO_MAGAZINES_TEXT));

            mPopupWindow = new PopupWindow(cAlert.getView(), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, false);

            cAlert.setNeutralButtonOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    mPopupWindow.dismiss();
                    // Clearing all five flags makes the next run start again from the network
                    // check.
                    performedNetworkCheck = false;
                    performedRSSRequestDE = false;
                    performedRSSRequestEN = false;
                    performedMagazinesRequest = false;
                    performedDatabaseUpdate = false;
                    startSplashProcedure();
                }
            });

            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            // Showing is posted to the root view so the popup is placed against a view that is
            // attached to the window.
            findViewById(R.id.rl_splashscreen).post(new Runnable()
            {
                public void run()
                {
                    mPopupWindow.showAtLocation((View) findViewById(R.id.rl_splashscreen), Gravity.CENTER, 0, 0);
                }
            });
        }
    };
}
