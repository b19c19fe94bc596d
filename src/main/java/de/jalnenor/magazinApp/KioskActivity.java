/*
 * Runs the kiosk screen. It takes the magazines passed in the launching intent, shows those for
 * the app's language in a cover flow, and for the selected issue shows its texts and a status box
 * matching its download state. It also drives download, update, delete, read, language switch and
 * newsletter signup. The state it shares is currentMagazines (one of the two language lists),
 * coverFlowSelection (an index into that list), downloadViewId and the two running flags. A bound
 * ZIP download service reports progress through zipNachrichtenCallbackHandler, which moves issues
 * between states and sets those flags. A bound image service reports finished covers. Alerts are
 * popups, and their buttons call back into the same methods.
 */
package de.jalnenor.magazinApp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.jalnenor.magazinApp.Utilities.Utilities;
import de.jalnenor.magazinApp.data.Magazine;
import de.jalnenor.magazinApp.data.MagazineState;
import de.jalnenor.magazinApp.database.BayerDatabase;
import de.jalnenor.magazinApp.services.DownloadMessageType;
import de.jalnenor.magazinApp.services.LocaleImageDownloadService;
import de.jalnenor.magazinApp.services.LocaleZIPDownloadService;
import de.jalnenor.magazinApp.viewExtras.AlertType;
import de.jalnenor.magazinApp.viewExtras.CoverBitmapArrayAdapter;
import de.jalnenor.magazinApp.viewExtras.CoverFlow2;
import de.jalnenor.magazinApp.viewExtras.CustomAlert;
import de.jalnenor.magazinApp.viewExtras.CustomFonts;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class KioskActivity extends BayerActivity
{

	/**
	 * Opened by the confirm button of the OUTDATED_APP_VERSION alert through an ACTION_VIEW
	 * intent.
	 */
	private static final String MARKET_APP_LINK = "market://details?id=de.jalnenor.magazinApp";
	private final static String TAG = KioskActivity.class.getSimpleName();
	/**
	 * In milliseconds, so the cover flow is reset 20 seconds after the last user interaction.
	 */
	private final int COVERFLOW_RESET_TIMEOUT = 20000;

	/**
	 * Set by PACKAGE_DOWNLOAD_STARTED and cleared when a download ends, fails or is cancelled.
	 * While either flag is set, back, language switch and the idle reset of the cover flow are
	 * held back.
	 */
	private boolean magazineDownloadIsRunning;
	/**
	 * Set when a download finishes successfully and the package is being unpacked. Cleared by
	 * PACKAKGE_UNZIP_DONE or by a cancel.
	 */
	private boolean magazineInstallIsRunning;

	private Button btLanguage;
	private Button btDownload;
	private Button btRead;
	private ImageButton btCancelDownload;
	private Button btAbout;
	private Button btReadAbout;
	private Button btUpdateableRead;
	private Button btUpdateableUpdate;
	private Button btForcedUpdate;
	private Button btSubmit;
	private Button btDelete;
	private Button btForcedDelete;
	private Button btUpdateableDelete;
	private Button btInfo;

	private ProgressBar pbDownloadProgress;
	private ProgressBar pbDownloadIndicator;
	private ProgressBar pbNewsletterSubmitting;
	private TextView tvPackageSize;
	private TextView tvPackageSizeUpdateable;
	private TextView tvPackageSizeForcedUpdate;
	private TextView tvEstimatedDownloadTime;
	private TextView tvSingleIssueText;
	private TextView tvSingleIssueTitle;
	private TextView tvSingleIssueDate;
	private TextView tvIssueDate;
	private TextView tvIssueTitle;
	private TextView tvNewsletterText;
	private TextView tvNewsletterLegalText;
	private TextView tvIssuesLable;
	private EditText etNewsletterInput;
	private RelativeLayout rlStatusDownload;
	private RelativeLayout rlStatusDownloading;
	private RelativeLayout rlStatusReadOnly;
	private RelativeLayout rlStatusReadUpdate;
	private RelativeLayout rlStatusForcedUpdate;
	private RelativeLayout rlIssueStatusBox;
	private RelativeLayout rlSwitchableContent;
	private ImageView ivKioskLogo;

	/**
	 * Refers to germanMagazines or englishMagazines itself, not a copy, so removing an item here
	 * also removes it from that language list.
	 */
	private ArrayList<Magazine> currentMagazines;
	private ArrayList<Magazine> englishMagazines;
	private ArrayList<Magazine> germanMagazines;

	/**
	 * The index in currentMagazines of the issue whose download was last started. Cancelling by
	 * alert, by back press or by language switch passes this index to the service, even if the
	 * user has since moved the cover flow.
	 */
	private int downloadViewId;
	/**
	 * Non-null only while the about dialog is open, so that onConfigurationChanged can recreate
	 * it. Its close listener sets it back to null.
	 */
	private InfoDialog infoDialog;

	/**
	 * Holds the alert shown most recently. Each showAlert call replaces it, and the button
	 * listeners close the alert through this field.
	 */
	private PopupWindow mPopupWindow;
	/**
	 * False only until the first initializeView, which then selects the last cover. Later calls to
	 * initializeView start at index 0.
	 */
	private boolean coverFlowSelectionIsSet;
	private int coverFlowSelection;
	/**
	 * A daemon timer, so it does not keep the process alive. onUserInteraction replaces it because
	 * a cancelled Timer cannot schedule again.
	 */
	private Timer timer = new Timer(true);
	private TimerTask task;

	private BayerDatabase bayerDatabaseHelper;

	/**
	 * Null until onServiceConnected runs. Every start and cancel of a download goes through this
	 * binder.
	 */
	private LocaleZIPDownloadService.MessageLocalBinder localZIPDownlaodBinder;
	private LocaleImageDownloadService.MessageLocalBinder localImageDownlaodBinder;

	// Content fade in, fade out animation
	private Animation ContentFadeInAnimation;
	private Animation ContentFadeOutAnimation;

	private CoverFlow2 coverFlow2;
	/**
	 * Set only by onBackPressed while work is running. It makes cancelDownloadClickListener also
	 * finish the activity.
	 */
	private boolean quitKiosk;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		coverFlowSelectionIsSet = false;
		// The magazine list arrives as a Serializable extra under "magazines". Without it both
		// language lists stay null, and initializeView would fail on currentMagazines.
		Bundle intentExtras = getIntent().getExtras();
		ArrayList<Magazine> allMagazines = null;
		if (intentExtras != null)
			if (intentExtras.containsKey("magazines"))
			{
				allMagazines = (ArrayList<Magazine>) intentExtras.getSerializable("magazines");
			}

		if (allMagazines != null)
		{
			// Splits the full list once per language. A language switch later only picks between
			// these two lists and does not split again.
			this.germanMagazines = Utilities.getLanguageSpecificMagazines(Locale.GERMAN, allMagazines);
			this.englishMagazines = Utilities.getLanguageSpecificMagazines(Locale.ENGLISH, allMagazines);
			// Has to run before onResume, because initializeView and setViewStates index into
			// currentMagazines.
			setCurrentMagazines();
		}
		setContentView(R.layout.kiosk);
		// Kept for deleteMagazine and for the image service, which reads all magazines from it
		// when it connects.
		bayerDatabaseHelper = getBayerApplication().getBayerDatabase();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Applies the app's own language as the default locale and resource configuration before
		// any string is read. Views are then filled in that language, whatever the system locale
		// is.
		Locale.setDefault(this.getBayerApplication().getLanguage());
		Configuration config = new Configuration();
		config.locale = Locale.getDefault();
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		initializeView();
		setViewStates();

		// Both binders stay null until their first connection, so the services are bound on the
		// first resume. Resumes after the connection skip binding.
		if (localZIPDownlaodBinder == null && localImageDownlaodBinder == null)
		{
			Intent imageDownloadIntent = new Intent(this, LocaleImageDownloadService.class);
			bindService(imageDownloadIntent, localImageDownloadServiceConnection, BIND_AUTO_CREATE);
			Intent zipDownloadIntent = new Intent(this, LocaleZIPDownloadService.class);
			bindService(zipDownloadIntent, localZIPDownloadServiceConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onDestroy()
	{
		unbindService(localZIPDownloadServiceConnection);
		unbindService(localImageDownloadServiceConnection);
		// Ends the whole process right after unbinding, so nothing of the kiosk stays alive in
		// memory.
		System.exit(0);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The activity handles the configuration change itself, so the dialog and layout are
		// rebuilt here instead of the activity being restarted.
		super.onConfigurationChanged(newConfig);
		if (infoDialog != null)
		{
			// Rebuilds an open about dialog for the new configuration.
			infoDialog.recreate();
		}
		// The new configuration may carry the system locale, so the app's language is applied
		// again before the layout is inflated.
		Locale.setDefault(this.getBayerApplication().getLanguage());
		Configuration config = new Configuration();
		config.locale = Locale.getDefault();
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		setContentView(R.layout.kiosk);
		// coverFlowSelectionIsSet is already true at this point, so after rotation the selection
		// restarts at index 0 rather than at the last cover.
		initializeView();
		setViewStates();
	}

	@Override
	public void onBackPressed()
	{
		// With no download or install running, back simply closes the kiosk. Otherwise the user
		// must confirm cancelling first.
		if (!(magazineInstallIsRunning || magazineDownloadIsRunning))
		{
			finish();
		} else
		{
			// quitKiosk makes cancelDownloadClickListener finish the activity after the cancel.
			// initializeView and the alert's cancel reset it to false.
			quitKiosk = true;
			showAlert(AlertType.ON_BACK_PRESSED, true);
		}
	}

	@Override
	public void onUserInteraction()
	{
		// Each touch or key press cancels the pending reset and schedules a new one. The reset
		// therefore fires only after 20 seconds with no interaction.
		timer.cancel();
		timer = new Timer(true);
		task = new TimerTask()
		{
			@Override
			public void run()
			{
				// Runs on the timer's thread. For example, with 5 magazines and selection 2, no
				// download and 20 idle seconds, the cover flow is rebuilt. With selection 4, the
				// last cover, nothing happens.
				if (coverFlowSelection != (currentMagazines.size() - 1))
				{
					if (!magazineDownloadIsRunning && !magazineInstallIsRunning)
					{
						Log.d("bayerapp", "reset coverflow");
						setupCoverFlow();
					}
				}
			}
		};

		timer.schedule(task, COVERFLOW_RESET_TIMEOUT);
		super.onUserInteraction();
	}

	/**
	 * Looks up every view of the current layout, sets fonts and attaches listeners. Both onResume
	 * and onConfigurationChanged call it after the layout is set, and so does deleteMagazine after
	 * it removes an issue.
	 */
	private void initializeView()
	{
		Log.d("screensize: ", getSize().x + ":" + getSize().y);
		// Reloaded on each call so the animations and their listeners belong to the layout that
		// was just inflated.
		ContentFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_ease_in);
		ContentFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_ease_out);
		ContentFadeInAnimation.setAnimationListener(myContentFadeInAnimationListener);
		ContentFadeOutAnimation.setAnimationListener(myContentFadeOutAnimationListener);

		// A rebuilt view must not inherit a pending "quit after cancel" from an alert on the old
		// view.
		quitKiosk = false;
		ivKioskLogo = (ImageView) findViewById(R.id.iv_kiosk_logo);
		tvIssuesLable = (TextView) findViewById(R.id.tv_issues_lable);
		tvIssuesLable.setTypeface(CustomFonts.getBUTTON_FONT());
		tvPackageSize = (TextView) findViewById(R.id.tv_package_size);
		tvPackageSize.setTypeface(CustomFonts.getTEXT_FONT());
		tvPackageSizeUpdateable = (TextView) findViewById(R.id.tv_package_size_read_update);
		tvPackageSizeUpdateable.setTypeface(CustomFonts.getTEXT_FONT());
		tvPackageSizeForcedUpdate = (TextView) findViewById(R.id.tv_package_size_forced_update);
		tvPackageSizeForcedUpdate.setTypeface(CustomFonts.getTEXT_FONT());

		tvSingleIssueDate = (TextView) findViewById(R.id.tv_single_issue_teaser_date);
		tvSingleIssueDate.setTypeface(CustomFonts.getTEXT_FONT());
		tvSingleIssueTitle = (TextView) findViewById(R.id.tv_single_issue_teaser_title);
		tvSingleIssueTitle.setTypeface(CustomFonts.getTEXT_FONT());
		tvSingleIssueText = (TextView) findViewById(R.id.tv_single_issue_teaser_text);
		tvSingleIssueText.setTypeface(CustomFonts.getTEXT_FONT());
		tvSingleIssueText.setMovementMethod(new ScrollingMovementMethod());

		tvNewsletterText = (TextView) findViewById(R.id.tv_newsletter_text);
		tvNewsletterText.setTypeface(CustomFonts.getTEXT_FONT());
		tvNewsletterLegalText = (TextView) findViewById(R.id.tv_newsletter_legal);
		tvNewsletterLegalText.setTypeface(CustomFonts.getTEXT_FONT());
		etNewsletterInput = (EditText) findViewById(R.id.et_newsletter_input);
		etNewsletterInput.setTypeface(CustomFonts.getTEXT_FONT());

		tvIssueDate = (TextView) findViewById(R.id.tv_issue_date);
		tvIssueDate.setTypeface(CustomFonts.getTEXT_FONT_BOLD());
		tvIssueTitle = (TextView) findViewById(R.id.tv_issue_title);
		tvIssueTitle.setTypeface(CustomFonts.getTEXT_FONT_BOLD());

		// For example, with 4 magazines the first call selects index 3, the newest cover, and
		// later calls select index 0. An empty list makes the first call select -1.
		this.coverFlowSelection = 0;
		if (!coverFlowSelectionIsSet)
		{
			this.coverFlowSelection = currentMagazines.size() - 1;
			coverFlowSelectionIsSet = true;
		}
		coverFlow2 = (CoverFlow2) findViewById(R.id.coverflow2);

		// Must come before the selection listener is attached in setupListeners.
		setupCoverFlow();

		rlSwitchableContent = (RelativeLayout) findViewById(R.id.rl_kiosk_switchable_content);
		rlIssueStatusBox = (RelativeLayout) findViewById(R.id.rl_kiosk_issue_statusbox);
		rlStatusDownload = (RelativeLayout) findViewById(R.id.rl_kiosk_status_download);
		rlStatusDownloading = (RelativeLayout) findViewById(R.id.rl_kiosk_status_downloading);
		rlStatusReadOnly = (RelativeLayout) findViewById(R.id.rl_kiosk_status_read_only);
		rlStatusReadUpdate = (RelativeLayout) findViewById(R.id.rl_kiosk_status_read_update);
		rlStatusForcedUpdate = (RelativeLayout) findViewById(R.id.rl_kiosk_status_forced_update);

		tvEstimatedDownloadTime = (TextView) findViewById(R.id.tv_estimated_download_time);
		tvEstimatedDownloadTime.setTypeface(CustomFonts.getTEXT_FONT_REGULAR());
		pbDownloadProgress = (ProgressBar) findViewById(R.id.pb_download_progress);
		pbDownloadIndicator = (ProgressBar) findViewById(R.id.pb_download_running);
		pbNewsletterSubmitting = (ProgressBar) findViewById(R.id.pb_newsletter_submitting);

		btLanguage = (Button) findViewById(R.id.bt_language);
		btLanguage.setTypeface(CustomFonts.getBUTTON_FONT());
		btDownload = (Button) findViewById(R.id.bt_download);
		btDownload.setTypeface(CustomFonts.getBUTTON_FONT());
		btRead = (Button) findViewById(R.id.bt_read);
		btRead.setTypeface(CustomFonts.getBUTTON_FONT());
		btSubmit = (Button) findViewById(R.id.bt_submit);
		btSubmit.setTypeface(CustomFonts.getBUTTON_FONT());
		// The about buttons exist only in the non-tablet layout. btAbout and btReadAbout stay null
		// on tablets, so every use of them checks isTablet first.
		if (!isTablet())
		{
			btAbout = (Button) findViewById(R.id.bt_about_the_content);
			btAbout.setTypeface(CustomFonts.getBUTTON_FONT());
			btReadAbout = (Button) findViewById(R.id.bt_read_about_the_content);
			btReadAbout.setTypeface(CustomFonts.getBUTTON_FONT());
		}

		btUpdateableRead = (Button) findViewById(R.id.bt_updateable_read);
		btUpdateableRead.setTypeface(CustomFonts.getBUTTON_FONT());
		btDelete = (Button) findViewById(R.id.bt_delete);
		btDelete.setTypeface(CustomFonts.getBUTTON_FONT());
		btUpdateableDelete = (Button) findViewById(R.id.bt_updateable_delete);
		btUpdateableDelete.setTypeface(CustomFonts.getBUTTON_FONT());
		btForcedDelete = (Button) findViewById(R.id.bt_forced_delete);
		btForcedDelete.setTypeface(CustomFonts.getBUTTON_FONT());
		btUpdateableUpdate = (Button) findViewById(R.id.bt_updateable_update);
		btUpdateableUpdate.setTypeface(CustomFonts.getBUTTON_FONT());
		btForcedUpdate = (Button) findViewById(R.id.bt_forced_update);
		btForcedUpdate.setTypeface(CustomFonts.getBUTTON_FONT());

		btCancelDownload = (ImageButton) findViewById(R.id.ib_cancel_download);
		btInfo = (Button) findViewById(R.id.bt_info);

		// Runs last, because the listeners refer to the fields assigned above.
		setupListeners();

	}

	private void setViewStates()
	{
		// The language button is hidden when only one of the two lists has magazines, since there
		// would be nothing to switch to.
		if (Utilities.hasOnlyMagazinesForOneLanguage(this.germanMagazines, this.englishMagazines))
		{
			btLanguage.setVisibility(View.GONE);
		} else
		{
			btLanguage.setVisibility(View.VISIBLE);
			btLanguage.setText(getResources().getString(R.string.Button_Label_Language));
		}

		btDownload.setText(getResources().getString(R.string.Button_Label_download));
		btRead.setText(getResources().getString(R.string.Button_Label_Read));

		btUpdateableRead.setText(getResources().getString(R.string.Button_Label_Read));
		btUpdateableUpdate.setText(getResources().getString(R.string.Button_Label_Update));
		btForcedUpdate.setText(getResources().getString(R.string.Button_Label_Update));

		btDelete.setText(getResources().getString(R.string.Button_Label_Delete));
		btUpdateableDelete.setText(getResources().getString(R.string.Button_Label_Delete));
		btForcedDelete.setText(getResources().getString(R.string.Button_Label_Delete));

		if (!isTablet())
		{
			btAbout.setText(getResources().getString(R.string.about_the_content));
			btReadAbout.setText(getResources().getString(R.string.about_the_content));
		}
		tvNewsletterText.setText(getResources().getString(R.string.Kiosk_newsletter_text));
		etNewsletterInput.setHint(getResources().getString(R.string.Kiosk_newsletter_edittext_text));

		// Reads the size of the selected magazine and adds " MB", for example 42 becomes "42 MB".
		// The same text goes into all three status panels, because only one of them is visible at
		// a time.
		String remotePackageSize = currentMagazines.get(coverFlowSelection).getContentBundle().getRemotePackageSize().toString() + " MB";
		tvPackageSize.setText(remotePackageSize);
		tvPackageSizeUpdateable.setText(remotePackageSize);
		tvPackageSizeForcedUpdate.setText(remotePackageSize);
	}

	private void setupCoverFlow()
	{

		// The adapter is rebuilt from currentMagazines on each call. This is how a language
		// switch, a deletion or the idle reset brings in the current list.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		CoverBitmapArrayAdapter coverBitmapArrayAdapter = new CoverBitmapArrayAdapter(getBayerApplication(), this, 0, currentMagazines);
		coverFlow2.setTablet(getResources().getBoolean(R.bool.isTablet));
		coverFlow2.setAdapter(coverBitmapArrayAdapter);
		coverFlow2.setMetrics(metrics);
		
	}

	private void setupListeners()
	{
		btDownload.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Utilities picks the alert for this download, such as a mobile connection
				// warning. Only NO_ALERT starts the download at once.
				AlertType downloadAlert = Utilities.checkAlertForDownload(currentMagazines.get(coverFlowSelection), getApplicationContext());
				// Recorded before the download starts, so a cancel during the download targets
				// this index.
				downloadViewId = coverFlowSelection;
				if (downloadAlert == AlertType.NO_ALERT)
					localZIPDownlaodBinder.startMagazineDownload(currentMagazines.get(coverFlowSelection), coverFlowSelection);
				else
					showAlert(downloadAlert, true);
			}
		});
		btCancelDownload.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAlert(AlertType.CANCLE_DOWNLOAD, true);
			}
		});
		btRead.setOnClickListener(readClickListener);
		btUpdateableRead.setOnClickListener(readClickListener);
		btDelete.setOnClickListener(deleteClickListener);
		btUpdateableDelete.setOnClickListener(deleteClickListener);
		btForcedDelete.setOnClickListener(deleteClickListener);

		btUpdateableUpdate.setOnClickListener(updateClickListener);
		btForcedUpdate.setOnClickListener(updateClickListener);
		btSubmit.setOnClickListener(submitClickListener);

		btLanguage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The language may only change while nothing is running.
				if (!(magazineInstallIsRunning || magazineDownloadIsRunning))
				{
					// Passes the current default locale to the application's language setter.
					// setLanguageSpecificStates then runs the fade-out that swaps the content.
					getBayerApplication().setLanguage(getApplicationContext(), Locale.getDefault(), true);
					setLanguageSpecificStates();
				} else
				{
					// During a download the alert offers to cancel and then switch. During an
					// install the alert only informs, because an install cannot be cancelled here.
					showAlert(magazineDownloadIsRunning ? AlertType.LANGUAGE_SWITCH_WHILE_DOWNLOAD : AlertType.LANGUAGE_SWITCH_WHILE_INSTALL, true);
				}
			}
		});

		btInfo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAlert(AlertType.INFO_WINDOW, false);
			}
		});
		if (!isTablet())
		{
			btAbout.setOnClickListener(readAboutClickListener);
			btReadAbout.setOnClickListener(readAboutClickListener);
		}
		// Selecting a cover fills the detail and status panels from that magazine and stores its
		// index in coverFlowSelection. Every other listener reads that index.
		this.coverFlow2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id)
			{
				Log.d("bayerapp", "setOnItemSelectedListener: " + pos);
				coverFlowSelection = pos;
				Magazine magazine = currentMagazines.get(coverFlowSelection);
				String bundleSize = magazine.getContentBundle().getRemotePackageSize().toString() + " MB";
				tvSingleIssueDate.setText(magazine.getText());
				tvSingleIssueTitle.setText(magazine.getTitle());
				tvSingleIssueText.setText(magazine.getDescription());
				tvIssueTitle.setText(magazine.getTitle());
				tvIssueDate.setText(magazine.getText());
				tvPackageSize.setText(bundleSize);
				tvPackageSizeUpdateable.setText(bundleSize);
				tvPackageSizeForcedUpdate.setText(bundleSize);
				fadeInContent();
				setCurrentIssueStateBox(currentMagazines.get(coverFlowSelection));
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{
				// With nothing selected, the details and status box fade out instead of showing
				// stale data.
				fadeOutContent();
				fadeOutStatusBox();
			}
		});
	}

	/**
	 * Hides the issue details with a fade. The view is set INVISIBLE only when the animation ends,
	 * so it stays on screen while it fades, and INVISIBLE keeps its place in the layout.
	 */
	private void fadeOutContent()
	{
		final RelativeLayout magazineContent = (RelativeLayout) findViewById(R.id.rl_single_issue_content);
		Animation magazinefadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_ease_out);
		assert magazinefadeOutAnimation != null;
		magazinefadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
				// no-op
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				magazineContent.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
				// no-op
			}
		});
		magazineContent.startAnimation(magazinefadeOutAnimation);

	}

	/**
	 * Works like fadeOutContent, but for the status box.
	 */
	private void fadeOutStatusBox()
	{
		final RelativeLayout statusBox = (RelativeLayout) findViewById(R.id.rl_kiosk_issue_statusbox);
		Animation statusBoxFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_ease_out);
		assert statusBoxFadeOutAnimation != null;
		statusBoxFadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
				// no-op
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				statusBox.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
				// no-op
			}
		});
		statusBox.startAnimation(statusBoxFadeOutAnimation);

	}

	/**
	 * Makes the details VISIBLE as the fade starts, so the alpha animation is actually seen.
	 */
	private void fadeInContent()
	{
		final RelativeLayout magazineContent = (RelativeLayout) findViewById(R.id.rl_single_issue_content);
		Animation magazineFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_ease_in);
		assert magazineFadeInAnimation != null;
		magazineFadeInAnimation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
				magazineContent.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// no-op
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
				// no-op
			}
		});
		magazineContent.startAnimation(magazineFadeInAnimation);

	}

	private boolean validateEmail(String email)
	{
		Pattern emailPattern = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher emailMatcher = emailPattern.matcher(email);
		return emailMatcher.matches();
	}

	/**
	 * Chooses the list for the app's language, falling back to the other language when that list
	 * is empty. For example, if the app is German and the German list is empty, the English list
	 * is used. If both lists are empty, the German list is kept.
	 */
	private void setCurrentMagazines()
	{
		if (getBayerApplication().getLanguage().equals(Locale.GERMAN) && germanMagazines.size() > 0)
		{
			if (germanMagazines.size() > 0)
				this.currentMagazines = germanMagazines;
			else
				this.currentMagazines = englishMagazines;
		} else
		{
			if (englishMagazines.size() > 0)
				this.currentMagazines = englishMagazines;
			else
				this.currentMagazines = germanMagazines;
		}
	}

	/**
	 * Exactly one of the five status panels is shown for each known state. Any other state leaves
	 * the panels as they are. The box is faded in in every case.
	 */
	private void setCurrentIssueStateBox(Magazine magazine)
	{
		if (magazine.getMagazineState() == MagazineState.NOT_DOWNLOADED)
		{
			rlStatusDownload.setVisibility(View.VISIBLE);
			rlStatusDownloading.setVisibility(View.GONE);
			rlStatusReadOnly.setVisibility(View.GONE);
			rlStatusReadUpdate.setVisibility(View.GONE);
			rlStatusForcedUpdate.setVisibility(View.GONE);
		} else if (magazine.getMagazineState() == MagazineState.DOWNLOADING)
		{
			rlStatusDownload.setVisibility(View.GONE);
			rlStatusDownloading.setVisibility(View.VISIBLE);
			rlStatusReadOnly.setVisibility(View.GONE);
			rlStatusReadUpdate.setVisibility(View.GONE);
			rlStatusForcedUpdate.setVisibility(View.GONE);
		} else if (magazine.getMagazineState() == MagazineState.READ_ONLY)
		{
			rlStatusDownload.setVisibility(View.GONE);
			rlStatusDownloading.setVisibility(View.GONE);
			rlStatusReadOnly.setVisibility(View.VISIBLE);
			rlStatusReadUpdate.setVisibility(View.GONE);
			rlStatusForcedUpdate.setVisibility(View.GONE);
		} else if (magazine.getMagazineState() == MagazineState.READ_UPDATE)
		{
			rlStatusDownload.setVisibility(View.GONE);
			rlStatusDownloading.setVisibility(View.GONE);
			rlStatusReadOnly.setVisibility(View.GONE);
			rlStatusReadUpdate.setVisibility(View.VISIBLE);
			rlStatusForcedUpdate.setVisibility(View.GONE);
		} else if (magazine.getMagazineState() == MagazineState.FORCED_UPDATE)
		{
			rlStatusDownload.setVisibility(View.GONE);
			rlStatusDownloading.setVisibility(View.GONE);
			rlStatusReadOnly.setVisibility(View.GONE);
			rlStatusReadUpdate.setVisibility(View.GONE);
			rlStatusForcedUpdate.setVisibility(View.VISIBLE);

		} else if (magazine.getMagazineState() == MagazineState.UNZIPPING)
		{
			rlStatusDownload.setVisibility(View.GONE);
			rlStatusDownloading.setVisibility(View.VISIBLE);
			rlStatusReadOnly.setVisibility(View.GONE);
			rlStatusReadUpdate.setVisibility(View.GONE);
			rlStatusForcedUpdate.setVisibility(View.GONE);
			tvEstimatedDownloadTime.setText(getResources().getString(R.string.Kiosk_installing_magazine));
			pbDownloadProgress.setProgress(pbDownloadProgress.getMax());
			btCancelDownload.setVisibility(View.GONE);
			pbDownloadIndicator.setVisibility(View.VISIBLE);
		}

		fadeInStatusBox();
	}

	private void fadeInStatusBox()
	{
		final RelativeLayout statusBox = (RelativeLayout) findViewById(R.id.rl_kiosk_issue_statusbox);
		Animation statusBoxFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_ease_in);
		assert statusBoxFadeInAnimation != null;
		statusBoxFadeInAnimation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
				statusBox.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// no-op
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
				// no-op
			}
		});
		statusBox.startAnimation(statusBoxFadeInAnimation);
	}

	private void deleteMagazine(Magazine magazine)
	{
		// Removes the content and cache files, then sets the local version to 0 so the issue
		// counts as not downloaded.
		getBayerApplication().deleteMagazineContentFolder(magazine);
		getBayerApplication().deleteMagazineCacheFolder(magazine);
		magazine.getContentBundle().setLocalVersion(0);
		// An issue no longer on the server has nothing to download again. It is removed from the
		// database and from the list, and the view is rebuilt, which moves the selection to 0. An
		// issue still on the server stays in the list as NOT_DOWNLOADED.
		if (!magazine.isAvailableOnServer())
		{
			bayerDatabaseHelper.deleteSingleMagazine(magazine);
			currentMagazines.remove(magazine);
			initializeView();
			setViewStates();
		} else
		{
			bayerDatabaseHelper.updateMagazine(magazine);
			magazine.setMagazineState(MagazineState.NOT_DOWNLOADED);
		}
	}

	/**
	 * Called with false when a download starts and true when it ends. The delete buttons and the
	 * language button are not touched here.
	 */
	private void setButtonsEnabled(boolean isEnabled)
	{
		btDownload.setEnabled(isEnabled);
		btRead.setEnabled(isEnabled);
		btUpdateableRead.setEnabled(isEnabled);
		btUpdateableUpdate.setEnabled(isEnabled);
		btForcedUpdate.setEnabled(isEnabled);
	}

	private void loadMagazineContent()
	{
		Context applicationContext = getApplicationContext();
		Intent contentViewIntent = new Intent(applicationContext, WebViewActivity.class);
		// The WebView loads from MAGAZINES_DIR + the converted id + "/content/". For a converted
		// id "x", that is MAGAZINES_DIR followed by "x/content/".
		String contentPath = BayerApplication.MAGAZINES_DIR + currentMagazines.get(coverFlowSelection).getConvertedId() + "/content/";
		String indexFile = currentMagazines.get(coverFlowSelection).getContentBundle().getIndexFile();
		contentViewIntent.putExtra(WebViewActivity.CONTENT_PATH, contentPath);
		contentViewIntent.putExtra(WebViewActivity.INDEX_FILE, indexFile);
		startActivity(contentViewIntent);
	}

	/**
	 * Only starts the fade-out. The list swap and the relabelling happen in
	 * LocalContentFadeOutAnimationListener when that animation ends.
	 */
	private void setLanguageSpecificStates()
	{
		launchOutAnimation();
		btLanguage.setText(getResources().getString(R.string.Button_Label_Language));
	}

	/**
	 * Makes the swapped content visible as soon as the fade-in starts.
	 */
	private class LocalContentFadeInAnimationListener implements Animation.AnimationListener
	{

		@Override
		public void onAnimationEnd(Animation animation)
		{
			// no-op
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
			// no-op
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
			rlSwitchableContent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does the language swap while the content is hidden. It picks the list for the new language,
	 * hides the details and status box until the next selection, rebuilds the cover flow, and
	 * reloads the logo and labels from resources that now use the new locale.
	 */
	private class LocalContentFadeOutAnimationListener implements Animation.AnimationListener
	{

		@Override
		public void onAnimationEnd(Animation animation)
		{
			rlSwitchableContent.setVisibility(View.INVISIBLE);
			setCurrentMagazines();
			findViewById(R.id.rl_single_issue_content).setVisibility(View.INVISIBLE);
			findViewById(R.id.rl_kiosk_issue_statusbox).setVisibility(View.INVISIBLE);
			setupCoverFlow();
			ivKioskLogo.setImageDrawable(getResources().getDrawable(R.drawable.kiosk_background_logo));
			btDownload.setText(getResources().getString(R.string.Button_Label_download));
			btRead.setText(getResources().getString(R.string.Button_Label_Read));
			btUpdateableRead.setText(getResources().getString(R.string.Button_Label_Read));
			btUpdateableUpdate.setText(getResources().getString(R.string.Button_Label_Update));
			btForcedUpdate.setText(getResources().getString(R.string.Button_Label_Update));
			btDelete.setText(getResources().getString(R.string.Button_Label_Delete));
			btUpdateableDelete.setText(getResources().getString(R.string.Button_Label_Delete));
			btForcedDelete.setText(getResources().getString(R.string.Button_Label_Delete));
			if (!isTablet())
			{
				btAbout.setText(getResources().getString(R.string.about_the_content));
				btReadAbout.setText(getResources().getString(R.string.about_the_content));
			}

			btSubmit.setText(getResources().getString(R.string.Button_Label_Submit));
			tvNewsletterText.setText(getResources().getString(R.string.Kiosk_newsletter_text));
			tvIssuesLable.setText(getResources().getString(R.string.kiosk_issues_lable));
			tvNewsletterLegalText.setText(getResources().getString(R.string.Kiosk_newsletter_legal));
			etNewsletterInput.setHint(getResources().getString(R.string.Kiosk_newsletter_edittext_text));

			// Posting the fade-in to the view's queue starts it after the current callback
			// returns, rather than inside the end of the fade-out.
			rlSwitchableContent.post(mLaunchContentFadeInAnimation);
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
			// no-op
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
			// no-op
		}
	}

	private LocalContentFadeInAnimationListener myContentFadeInAnimationListener;
	private LocalContentFadeOutAnimationListener myContentFadeOutAnimationListener;

	/**
	 * The listeners are created here, before onCreate, so initializeView can attach them to the
	 * animations it loads.
	 */
	public KioskActivity()
	{
		myContentFadeInAnimationListener = new LocalContentFadeInAnimationListener();
		myContentFadeOutAnimationListener = new LocalContentFadeOutAnimationListener();
	}

	/**
	 * Posted by the fade-out listener, so the fade-in runs once the swapped content is in place.
	 */
	private Runnable mLaunchContentFadeInAnimation = new Runnable()
	{
		public void run()
		{
			launchInAnimation();
		}
	};

	public void launchInAnimation()
	{
		rlSwitchableContent.startAnimation(ContentFadeInAnimation);
	}

	public void launchOutAnimation()
	{
		rlSwitchableContent.startAnimation(ContentFadeOutAnimation);
	}

	/**
	 * Sends the signup form off the UI thread. It returns null when the response handler has taken
	 * care of the UI, and an AlertType when onPostExecute must restore the form.
	 */
	private class SubmitNewsletterData extends AsyncTask<String, Object, Object>
	{

		@Override
		protected Object doInBackground(String... strings)
		{
			HttpParams params = new BasicHttpParams();
			HttpClient client = new DefaultHttpClient(params);
			// The form carries empty name and score fields and fixed "1" values for newsletter and
			// terms. Only the email address comes from the user.
			HttpPost post = new HttpPost("https://secure.magazine-app.example/magazin-app/SaveLotteryParticipant.aspx");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("firstname", ""));
			nameValuePairs.add(new BasicNameValuePair("lastname", ""));
			nameValuePairs.add(new BasicNameValuePair("score", ""));
			nameValuePairs.add(new BasicNameValuePair("newsletter", "1"));
			nameValuePairs.add(new BasicNameValuePair("terms", "1"));
			// strings[0] is the address that submitClickListener has already validated.
			nameValuePairs.add(new BasicNameValuePair("email", strings[0]));
			try
			{
				// UnsupportedEncodingException is a subclass of IOException, so it has to be
				// caught first. Its branch only logs and returns null.
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// The response handler reads the response and updates the UI itself. That is why
				// the success path returns null.
				client.execute(post, newsletterSubmitResponseHandler);
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
				// No answer: input and button come back and the user is told.
				return AlertType.NO_CONNECTION_AVAILABLE;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object alertType)
		{
			// Runs on the UI thread. Only a failed connection reaches this point with a value, and
			// it re-enables input and shows the alert.
			if (alertType != null)
			{
				btSubmit.setEnabled(true);
				etNewsletterInput.setEnabled(true);
				pbNewsletterSubmitting.setVisibility(View.INVISIBLE);
				showAlert((AlertType) alertType, true);
			}
		}
	}

	/**
	 * Builds a CustomAlert for the given type. hasTitle is false only for the info window. The
	 * alert is shown as a full-screen popup centered on the kiosk root layout, and the previous
	 * popup reference is replaced.
	 */
	private void showAlert(AlertType alertType, boolean hasTitle)
	{
		CustomAlert cAlert = new CustomAlert(getApplicationContext(), hasTitle);
		switch (alertType)
		{
		case NOT_ENOUGH_SPACE:
			cAlert.setAlertTitle(getResources().getString(R.string.ALERT_NOT_ENOUGH_SPACE_TITLE));
			cAlert.setAlertText(getResources().getString(R.string.ALERT_NOT_ENOUGH_SPACE_TEXT));
			// Alerts with only a neutral button simply close through cancelAlertClickListener.
			cAlert.setNeutralButtonOnClickListener(cancelAlertClickListener);
			break;
		case OUTDATED_APP_VERSION:
			cAlert.setAlertTitle(getResources().getString(R.string.ALERT_OLD_APP_VERSION_TITLE));
			cAlert.setAlertText(getResources().getString(R.string.ALERT_OLD_APP_VERSION_MESSAGE));
			cAlert.setConfirmButtonLabel(getResources().getString(R.string.Alert_Button_Confirm_App_Update));
			cAlert.setConfirmButtonOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(MARKET_APP_LINK));
					startActivity(goToMarket);
					// The alert is closed after the store page is launched, so the kiosk looks
					// normal when the user returns.
					mPopupWindow.dismiss();
				}
			});
			cAlert.setCancelButtonOnClickListener(cancelAlertClickListener);
			break;
		case MOBILE_CONNECTION_DOWNLOAD:
			cAlert.setAlertTitle(getResources().getString(R.string.ALERT_3G_CONNECTION_TITLE));
			cAlert.setAlertText(getResources().getString(R.string.ALERT_3G_CONNECTION_MESSAGE));
			cAlert.setConfirmButtonOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The user has accepted a mobile connection. downloadViewId was already set by
					// the download click, so a cancel still targets this item.
					localZIPDownlaodBinder.startMagazineDownload(currentMagazines.get(coverFlowSelection), coverFlowSelection);
					mPopupWindow.dismiss();
				}
			});
			cAlert.setCancelButtonOnClickListener(cancelAlertClickListener);
			break;
		case MOBILE_CONNECTION_UPDATE:
			cAlert.setAlertTitle(getResources().getString(R.string.ALERT_3G_UPDATE_TITLE));
			cAlert.setAlertText(getResources().getString(R.string.ALERT_3G_UPDATE_MESSAGE));
			cAlert.setConfirmButtonOnClickListener(confirmUpdateClickListener);
			cAlert.setCancelButtonOnClickListener(cancelAlertClickListener);
			break;
		case NO_CONNECTION_AVAILABLE:
			cAlert.setAlertTitle(getResources().getString(R.string.ALERT_NO_NETWORK_TITLE));
			cAlert.setAlertText(getResources().getString(R.string.ALERT_NO_NETWORK_TEXT));
			cAlert.setNeutralButtonOnClickListener(cancelAlertClickListener);
			break;
		case LANGUAGE_SWITCH_WHILE_DOWNLOAD:
			cAlert.setAlertTitle(getResources().getString(R.string.ALERT_LANGUAGE_SWITCH_WHILE_DOWNLOAD_TITLE));
			cAlert.setAlertText(getResources().getString(R.string.ALERT_LANGUAGE_SWITCH_WHILE_DOWNLOAD_TEXT));
			cAlert.setConfirmButtonOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Cancels the running download first, then switches language, because the
					// download's index refers to the list that is about to be replaced.
					localZIPDownlaodBinder.cancelInstallation(downloadViewId);
					getBayerApplication().setLanguage(getApplicationContext(), Locale.getDefault(), true);
					setLanguageSpecificStates();
					mPopupWindow.dismiss();
				}
			});
			cAlert.setCancelButtonOnClickListener(cancelAlertClickListener);
			break;
		case LANGUAGE_SWITCH_WHILE_INSTALL:
			cAlert.setAlertTitle(getResources().getString(R.string.ALERT_LANGUAGE_SWITCH_WHILE_INSTALL_TITLE));
			cAlert.setAlertText(getResources().getString(R.string.ALERT_LANGUAGE_SWITCH_WHILE_INSTALL_TEXT));
			cAlert.setNeutralButtonOnClickListener(cancelAlertClickListener);
			break;
		case DELETE_MAGAZINE_WARNING:
			cAlert.setAlertTitle(getResources().getString(R.string.ALERT_CONFIRM_MAGAZINE_DELETE_TITLE));
			cAlert.setAlertText(getResources().getString(R.string.ALERT_CONFIRM_MAGAZINE_DELETE_TEXT));
			cAlert.setConfirmButtonOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// If the issue is removed from the list, initializeView has reset the
					// selection to 0, so the status box then shows the issue at index 0.
					deleteMagazine(currentMagazines.get(coverFlowSelection));
					setCurrentIssueStateBox(currentMagazines.get(coverFlowSelection));
					mPopupWindow.dismiss();
				}
			});
			cAlert.setCancelButtonOnClickListener(cancelAlertClickListener);

			break;
		case UPDATE_MAGAZINE_WARNING:
			cAlert.setAlertTitle(getResources().getString(R.string.ALERT_UPDATE_TITLE));
			cAlert.setAlertText(getResources().getString(R.string.ALERT_UPDATE_MESSAGE));
			cAlert.setConfirmButtonLabel(getResources().getString(R.string.Alert_Button_Confirm_Magazine_Update));
			cAlert.setConfirmButtonOnClickListener(confirmUpdateClickListener);
			cAlert.setCancelButtonOnClickListener(cancelAlertClickListener);
			break;
		case CANCLE_DOWNLOAD:
			cAlert.setAlertTitle(getResources().getString(R.string.ALERT_CANCEL_DOWNLOAD_TITLE));
			cAlert.setAlertText(getResources().getString(R.string.ALERT_CANCEL_DOWNLOAD_TEXT));
			cAlert.setConfirmButtonLabel(getResources().getString(R.string.Alert_Button_Cancel_Download));
			cAlert.setCancelButtonLabel(getResources().getString(R.string.Alert_Button_Continue_Download));
			// The alert for cancelling a download and the back-press alert share this listener.
			// Only the back path has set quitKiosk, so only that path also closes the kiosk.
			cAlert.setConfirmButtonOnClickListener(cancelDownloadClickListener);
			cAlert.setCancelButtonOnClickListener(cancelAlertClickListener);
			break;
		case ON_BACK_PRESSED:
			cAlert.setAlertTitle(getResources().getString(R.string.ALERT_BACKBUTTON_PRESSED_WHILE_DOWNLOADING_TITLE));
			cAlert.setAlertText(getResources().getString(R.string.ALERT_BACKBUTTON_PRESSED_WHILE_DOWNLOADING_TEXT));
			cAlert.setConfirmButtonOnClickListener(cancelDownloadClickListener);
			cAlert.setCancelButtonOnClickListener(cancelAlertClickListener);
			break;
		case DOWNLOAD_FAILED:
			cAlert.setAlertTitle(getResources().getString(R.string.ALERT_DOWNLOAD_FAILED_TITLE));
			cAlert.setAlertText(getResources().getString(R.string.ALERT_DOWNLOAD_FAILED_TEXT));
			cAlert.setNeutralButtonOnClickListener(cancelAlertClickListener);
			break;
		case UNZIPPING_FAILED:
			cAlert.setAlertTitle(getResources().getString(R.string.ALERT_UNZIP_FAILED_TITLE));
			cAlert.setAlertText(getResources().getString(R.string.ALERT_UNZIP_FAILED_TEXT));
			cAlert.setNeutralButtonOnClickListener(cancelAlertClickListener);
			break;
		case INFO_WINDOW:
			// The unique id and the app version are joined with CRLF, so they appear on separate
			// lines.
			String alertText = getResources().getString(R.string.ALERT_INFO_UID_TEXT) + Utilities.getUniqueId() + "\r\n"
					+ getResources().getString(R.string.ALERT_INFO_VERSION_TEXT) + Utilities.getAppVersion(getApplicationContext());
			cAlert.setAlertText(alertText);
			cAlert.setNeutralButtonOnClickListener(cancelAlertClickListener);
			break;
		case NEWSLETTER_SUCCESS:
			cAlert.setAlertTitle(getResources().getString(R.string.ALERT_NEWSLETTER_SUCCESS_TITLE));
			cAlert.setAlertText(getResources().getString(R.string.ALERT_NEWSLETTER_SUCCESS_TEXT));
			cAlert.setNeutralButtonOnClickListener(cancelAlertClickListener);
			break;
		case NEWSLETTER_ERROR:
			cAlert.setAlertTitle(getResources().getString(R.string.ALERT_NEWSLETTER_ERROR_TITLE));
			cAlert.setAlertText(getResources().getString(R.string.ALERT_NEWSLETTER_ERROR_TEXT));
			cAlert.setNeutralButtonOnClickListener(cancelAlertClickListener);
			break;

		default:
			break;
		}

		// Not focusable, so the popup does not take input focus. Its buttons are the only way to
		// close it.
		mPopupWindow = new PopupWindow(cAlert.getView(), LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, false);
		mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		mPopupWindow.showAtLocation((View) findViewById(R.id.rl_kiosk), Gravity.CENTER, 0, 0);
	}

	private OnClickListener readAboutClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			Magazine magazine = currentMagazines.get(coverFlowSelection);
			Log.v(TAG, magazine.getText() + ": " + magazine.getTitle() + ": " + magazine.getDescription());
			// Kept in a field so that a configuration change can recreate the open dialog. The
			// close listener clears it again.
			infoDialog = new InfoDialog(KioskActivity.this);
			infoDialog.show(getResources().getString(R.string.kiosk_issues_lable), magazine.getText(), magazine.getTitle(), magazine.getDescription());
			infoDialog.setOnCloseListener(new InfoDialog.OnCloseListener()
			{
				public void onClose()
				{
					infoDialog = null;
				}
			});
		}

	};

	private OnClickListener cancelAlertClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Declining the back-press alert clears quitKiosk, so a later plain cancel does not
			// close the kiosk.
			quitKiosk = false;
			mPopupWindow.dismiss();
		}
	};

	private OnClickListener cancelDownloadClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Cancels by downloadViewId, not by the current selection. Flags, buttons and the
			// status box are reset only when the handler receives INSTALLATION_CANCELED.
			localZIPDownlaodBinder.cancelInstallation(downloadViewId);
			mPopupWindow.dismiss();
			if (quitKiosk)
				finish();
		}
	};

	private OnClickListener submitClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// An empty field is checked before the pattern. Both cases give the same
			// NEWSLETTER_ERROR alert.
			if (etNewsletterInput.getText().length() == 0)
				showAlert(AlertType.NEWSLETTER_ERROR, true);
			else if (!validateEmail(etNewsletterInput.getText().toString()))
				showAlert(AlertType.NEWSLETTER_ERROR, true);
			else
			// Input is valid
			{
				SubmitNewsletterData newsletterSubmit = new SubmitNewsletterData();
				// The button and field are locked and the spinner is shown until the response
				// handler or onPostExecute unlocks them, so the address cannot be sent twice.
				btSubmit.setEnabled(false);
				pbNewsletterSubmitting.setVisibility(View.VISIBLE);
				etNewsletterInput.setEnabled(false);
				newsletterSubmit.execute(etNewsletterInput.getText().toString());
			}
		}
	};

	/**
	 * Runs on the AsyncTask's background thread inside client.execute. It reads the body in
	 * 1024-char chunks as ISO-8859-1 and closes the reader in finally, even if a read fails.
	 */
	private ResponseHandler newsletterSubmitResponseHandler = new ResponseHandler()
	{
		@Override
		public Object handleResponse(final HttpResponse response) throws IOException
		{
			Reader reader = new InputStreamReader(response.getEntity().getContent(), "ISO-8859-1");
			StringBuilder stringBuilder = new StringBuilder();

			try
			{
				char[] tmp = new char[1024];
				int l;
				while ((l = reader.read(tmp)) != -1)
				{
					stringBuilder.append(tmp, 0, l);
				}
			} finally
			{
				reader.close();
			}
			// Every response is logged; an error status is reported as the address's rejection.
			Log.i("newsletterSubmitResponseHandler: ", stringBuilder.toString());
			// Any status below 400 counts as accepted. For example, 200 means success, while 404
			// or 500 gives the error alert.
			final boolean accepted = response.getStatusLine().getStatusCode() < 400;

			// The widgets may be touched only on the UI thread, so the result is passed there.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The field is cleared only on success, so a rejected address stays in place
					// for correction.
					if (accepted)
						etNewsletterInput.setText("");
					btSubmit.setEnabled(true);
					etNewsletterInput.setEnabled(true);
					pbNewsletterSubmitting.setVisibility(View.INVISIBLE);
					showAlert(accepted ? AlertType.NEWSLETTER_SUCCESS : AlertType.NEWSLETTER_ERROR, true);
				}
			});
			return null;
		}
	};

	private OnClickListener readClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			loadMagazineContent();
		}
	};

	private OnClickListener deleteClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Deletion always asks for confirmation first. The actual delete happens in the
			// DELETE_MAGAZINE_WARNING confirm button.
			showAlert(AlertType.DELETE_MAGAZINE_WARNING, true);
		}
	};

	private OnClickListener confirmUpdateClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// An update is a full delete followed by a fresh download of the item at the current
			// selection, which a later cancel targets as the download button's does.
			downloadViewId = coverFlowSelection;
			// The delete sets the local version to 0 and the state to NOT_DOWNLOADED before the
			// new download reports DOWNLOADING.
			deleteMagazine(currentMagazines.get(coverFlowSelection));
			localZIPDownlaodBinder.startMagazineDownload(currentMagazines.get(coverFlowSelection), coverFlowSelection);
			mPopupWindow.dismiss();
		}
	};

	private OnClickListener updateClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Utilities picks the alert type for this update. Both the update warning and the
			// mobile update warning confirm through confirmUpdateClickListener.
			showAlert(Utilities.checkAlertForUpdate(currentMagazines.get(coverFlowSelection), getApplicationContext()), true);
		}
	};

	private ServiceConnection localZIPDownloadServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cast works because the binder is the service's local binder within this process.
			// Registering the handler sends all download messages to this activity.
			localZIPDownlaodBinder = (LocaleZIPDownloadService.MessageLocalBinder) service;
			localZIPDownlaodBinder.setCallbackHandler(zipNachrichtenCallbackHandler);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// no-op
		}
	};

	/**
	 * Created when the activity is constructed on the main thread, so messages are handled on the
	 * UI thread. downloadViewID indexes currentMagazines as it was when the download started. A
	 * messageType that is not a DownloadMessageType name makes valueOf throw.
	 */
	private final Handler zipNachrichtenCallbackHandler = new Handler()
	{
		@Override
		public synchronized void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			String downloadTypeString = msg.getData().getString("messageType");
			int downloadViewID = msg.getData().getInt("downloadViewID");
			assert downloadTypeString != null;
			switch (DownloadMessageType.valueOf(downloadTypeString.trim()))
			{
			case PACKAGE_DOWNLOAD_STARTED:
				magazineDownloadIsRunning = true;
				// Keeps the screen on from the start of the download until the handler clears the
				// flag at the end, on failure or on cancel.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				currentMagazines.get(downloadViewID).setMagazineState(MagazineState.DOWNLOADING);
				btCancelDownload.setVisibility(View.VISIBLE);
				pbDownloadIndicator.setVisibility(View.GONE);
				pbDownloadProgress.setProgress(0);
				tvEstimatedDownloadTime.setText(getResources().getString(R.string.Kiosk_downloadtime_calculating));
				// The status box shows the item being downloaded, which is normally the selected
				// one because the download was started from the selection.
				setCurrentIssueStateBox(currentMagazines.get(downloadViewID));
				setButtonsEnabled(false);
				break;
			case PACKAGE_DOWNLOAD_STATUS:
				Long dlBytes = msg.getData().getLong("downloadProgress");
				Long totalBytes = msg.getData().getLong("downloadSize");
				int estimatedDownloadTime = msg.getData().getInt("estimatedDownloadTime");
				// Progress is set in bytes. For example, 5,000,000 of 20,000,000 bytes fills a
				// quarter of the bar.
				pbDownloadProgress.setMax(totalBytes.intValue());
				pbDownloadProgress.setProgress(dlBytes.intValue());
				// A zero or negative estimate means no rate is known yet, so "calculating" stays
				// on screen.
				if (estimatedDownloadTime > 0)
				{
					tvEstimatedDownloadTime.setText(Utilities.getDownloadTimeString(getApplicationContext(), estimatedDownloadTime));
				} else
				{
					tvEstimatedDownloadTime.setText(getResources().getString(R.string.Kiosk_downloadtime_calculating));
				}

				break;
			case PACKAGE_DOWNLOAD_DONE:
				if (msg.getData().getBoolean("taskSuccess"))
				{
					magazineDownloadIsRunning = false;
					// The download has finished and unpacking begins. Back and language switch
					// stay blocked, and the cancel button gives way to the busy indicator.
					magazineInstallIsRunning = true;
					tvEstimatedDownloadTime.setText(getResources().getString(R.string.Kiosk_installing_magazine));
					pbDownloadProgress.setProgress(pbDownloadProgress.getMax());
					btCancelDownload.setVisibility(View.GONE);
					pbDownloadIndicator.setVisibility(View.VISIBLE);

				} else
				{
					showAlert(AlertType.DOWNLOAD_FAILED, true);
					magazineInstallIsRunning = false;
					magazineDownloadIsRunning = false;
					currentMagazines.get(downloadViewID).setMagazineState(MagazineState.NOT_DOWNLOADED);
					setCurrentIssueStateBox(currentMagazines.get(downloadViewID));
					// Puts the downloading panel back in its default form for the next download.
					btCancelDownload.setVisibility(View.VISIBLE);
					pbDownloadIndicator.setVisibility(View.GONE);
					setButtonsEnabled(true);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}

				break;
			case PACKAKGE_UNZIP_DONE:
				magazineDownloadIsRunning = false;
				magazineInstallIsRunning = false;
				if (msg.getData().getBoolean("taskSuccess"))
				{
					// State is set elsewhere on success. The box is refreshed only if the user is
					// still looking at the item that was installed.
					if (downloadViewID == coverFlowSelection)
					{
						setCurrentIssueStateBox(currentMagazines.get(downloadViewID));

					}

				} else
				{
					currentMagazines.get(downloadViewID).setMagazineState(MagazineState.NOT_DOWNLOADED);
					if (downloadViewID == coverFlowSelection)
					{
						setCurrentIssueStateBox(currentMagazines.get(downloadViewID));
					}

					showAlert(AlertType.UNZIPPING_FAILED, true);

				}

				// Runs for success and failure alike, so buttons and the screen flag are always
				// released after unpacking.
				setButtonsEnabled(true);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case DOWNLOAD_LINK_NOT_AVAILABLE:
				// Acts only when taskSuccess is true. The missing link is then handled like a
				// failed download.
				if (msg.getData().getBoolean("taskSuccess"))
				{
					magazineDownloadIsRunning = false;
					magazineInstallIsRunning = false;
					currentMagazines.get(downloadViewID).setMagazineState(MagazineState.NOT_DOWNLOADED);
					setCurrentIssueStateBox(currentMagazines.get(downloadViewID));
					btCancelDownload.setVisibility(View.VISIBLE);
					pbDownloadIndicator.setVisibility(View.GONE);
					showAlert(AlertType.DOWNLOAD_FAILED, true);
					setButtonsEnabled(true);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				break;
			case INSTALLATION_CANCELED:
				// Acts only when taskSuccess is true. It undoes everything
				// PACKAGE_DOWNLOAD_STARTED set up, without showing an alert.
				if (msg.getData().getBoolean("taskSuccess"))
				{
					magazineDownloadIsRunning = false;
					magazineInstallIsRunning = false;
					currentMagazines.get(downloadViewID).setMagazineState(MagazineState.NOT_DOWNLOADED);
					setCurrentIssueStateBox(currentMagazines.get(downloadViewID));
					btCancelDownload.setVisibility(View.VISIBLE);
					pbDownloadIndicator.setVisibility(View.GONE);
					setButtonsEnabled(true);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}

				break;

			default:
				break;
			}
		}
	};

	private ServiceConnection localImageDownloadServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			localImageDownlaodBinder = (LocaleImageDownloadService.MessageLocalBinder) service;
			localImageDownlaodBinder.setCallbackHandler(imageNachrichtenCallbackHandler);
			// Starts cover downloads for every magazine in the database, not only those in the
			// current language.
			localImageDownlaodBinder.startImageDownloadsMagazines(bayerDatabaseHelper.getAllMagazines());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// no-op
		}
	};

	/**
	 * Only IMAGE_DOWNLOAD_DONE is handled. On success the cover flow reloads the bitmap of the
	 * magazine whose id the message carries, and failed downloads keep the cover already shown.
	 */
	private final Handler imageNachrichtenCallbackHandler = new Handler()
	{
		@Override
		public synchronized void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			String downloadTypeString = msg.getData().getString("messageType");
			assert downloadTypeString != null;
			switch (DownloadMessageType.valueOf(downloadTypeString.trim()))
			{
			case IMAGE_DOWNLOAD_DONE:
				boolean downloadSuccessful = msg.getData().getBoolean("downloadSuccess");
				if (downloadSuccessful)
				{
					coverFlow2.updateBitmapForMagazineId(msg.getData().getString("magazineId"));
				}
				break;

			default:
				break;
			}
		}
	};

}
