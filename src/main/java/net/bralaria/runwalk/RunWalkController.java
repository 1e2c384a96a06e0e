package net.bralaria.runwalk;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class RunWalkController
extends SherlockFragmentActivity
implements AudioManager.OnAudioFocusChangeListener, SharedPreferences.OnSharedPreferenceChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{

	///////////////////////////////////////////////////////////////////////////////////////////
	// Preferences
	private SharedPreferences prefs;

	///////////////////////////////////////////////////////////////////////////////////////////
	// Logging
	private FileOutputStream logOutputStream;
	private OutputStreamWriter logStreamWriter;
	private static final String LOG_FILE = "rwi.log";
	private boolean logFileOk = true;

	// a couple strings to save characters
	private static final String ENTER = "enter";
	private static final String EXIT = "exit";

	///////////////////////////////////////////////////////////////////////////////////////////
	// Request codes for the activity results
	private static final int REQ_TTS_STATUS_CHECK 	= 0;
	private static final int REQ_WARMUP_INTERVAL 	= 10;
	private static final int REQ_RUN_INTERVAL 		= 20;
	private static final int REQ_WALK_INTERVAL 		= 30;
	private static final int REQ_STOP_AFTER_GOAL 	= 50;
	private static final int REQ_COOL_DOWN_INTERVAL = 40;

	private Button warmUpButton;
	private Button runButton;
	private Button walkButton;
	private Button coolDownButton;
	private Button stopAfterButton;
	
	// does the run interval come before the walk interval?
    private boolean runFirst = true;
	// milliseconds: 5 min = 300,000 (5 * 60 * 1000)  2 min = 120,000
	private int warmUpInterval = 5 * 60 * 1000;
	private int walkInterval = (2 * 60 * 1000);
	private int runInterval = (2 * 60 * 1000);
	private int coolDownInterval = 5 * 60 * 1000;
	private long vibratorDuration = 5000;

	// specify the # of sets to run for
	private int stopAfterCountGoal = 10;
	// count walk and/or run intervals
	private int walkCount = 0;
	private int runCount = 0;

	
///////////////////////////////////////////////////////////////////////////////////////////
// Chronometer
// stopwatch and support fields
	// Common UI elements
	private Chronometer stopWatch;
	private Button start_resume;
	private Button reset_stop;
	private TextView elapsedTime;
	private long milliseconds = 0;
	private int seconds = 0;
	
	/**
	 * The elapsed-realtime value at the last stop(); resume() measures the pause from it.
	 */
	private long breakStart = 0;
	private int overallBreakTime = 0;
	private long timeStartedWarmUp = 0;
	private long timeStartedRunning = 0;
	private long timeStartedWalking = 0;
	private long timeStartedCoolDown = 0;
	/**
	 * Milliseconds already spent in the current interval before pauses, used to shorten the alarms
	 * on resume.
	 */
	private int timeAlreadyWarm = 0;
	private int timeAlreadyRan = 0;
	private int timeAlreadyWalked = 0;
	private int timeAlreadyCool = 0;
	
	// current status
	private TextView currentIntervalStatus;
	
	// status of the interval counts
	private TextView runIntervalCount;
	private TextView walkIntervalCount;

	///////////////////////////////////////////////////////////////////////////////////////////
	// Intervals and intents
	private Intent intent;
	private Context context;
	
	// state of the application
	private static enum State
	{
		Stopped,
		WarmUp, 
		StoppedWarmUp, 
		Running,
		StoppedRunning, 
		Walking, 
		StoppedWalking,
		IntervalsCompleted,
		CoolDown,
		StoppedCoolDown,
		WorkoutCompleted
	};
	private State currentState;

///////////////////////////////////////////////////////////////////////////////////////////
// AlarmManagers
	private AlarmManager walkAlarmMgr;
	private PendingIntent walkPendingIntent;

	private AlarmManager runAlarmMgr;
	private PendingIntent runPendingIntent;

	private AlarmManager workoutCompleteAlarmMgr;
	private PendingIntent workoutCompletePendingIntent;

	
///////////////////////////////////////////////////////////////////////////////////////////
	// TTS and audio
	private MediaPlayer runMediaPlayer;
	private MediaPlayer walkMediaPlayer;
	private MediaPlayer coolDownMediaPlayer;
	private MediaPlayer workoutCompleteMediaPlayer;

	private TextToSpeech tts;
	private Vibrator vibrator;
	private AudioManager audioManager;
	private boolean ttsAvailable = true;
	// telephony stuff
	private TelephonyManager teleMgr = null;
	private MyPhoneStateListener myListener = null;
	private boolean onPhone = false;
	
	// ad stuff
	private AdView adView;
	
	private static String uniqueID = null;
	private static final String INSTALLATION_ID = "InstallationID";
	
	// package name needed if using a static
	public static String PACKAGE_NAME;

	// saving preferences
	private boolean useTTS = true;
	// the more specific TTS based settings
	private boolean useAnnounceInterval = true;
	private boolean useTotalInterval = true;
	private boolean useVibrator = true;
	private boolean useWarmUp = false;
	private boolean useStopAfter = false;
	private boolean useCoolDown = false;

	// the prompts associated with the TTS items
	private String runPrompt = "";
	private String walkPrompt = "";
	private String coolDownPrompt = "";
	private String workoutCompletePrompt = "";
	private String eachIntervalPrompt = "";
	private String totalIntervalPrompt = "";

	// public by default but provides unique ID if needed
	public synchronized static String getInstallationID( Context context )
	{
		// The ID is created once per install, kept in its own preference file, and cached in the
		// static field. synchronized keeps two callers from generating two different UUIDs.
		if ( uniqueID == null )
		{
			SharedPreferences sharedPrefs = context.getSharedPreferences(INSTALLATION_ID, Context.MODE_PRIVATE);
			uniqueID = sharedPrefs.getString(INSTALLATION_ID, null);
			if ( uniqueID == null )
			{
				uniqueID = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(INSTALLATION_ID, uniqueID);
				editor.commit();
				// tell backup we have changed the preferences
				BackupManager.dataChanged(PACKAGE_NAME);
			}
		}
		return uniqueID;
	}

///////////////////////////////////////////////////////////////////////////////////////////
	// Handler, dialog, broadcastreceivers
	// the dialog often asking the user about TTS Data install
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				case DialogInterface.BUTTON_NEGATIVE:
					ttsNotAvailable();
					break;

				case DialogInterface.BUTTON_POSITIVE:
					// Availability is set before the install has run. A later failure is reported
					// through ttsNotAvailableReceiver.
					installTTS();
					ttsIsAvailable();
					break;
			}
		}
	};

	// receiver that the SpeechService will use to notify us when there are problems
	private BroadcastReceiver ttsNotAvailableReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			ttsNotAvailable();
		}
	};

	// receiver to notify us that a walk interval just ended
	// count it, then begin running (or finish the intervals)
	private BroadcastReceiver walkBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// see if we are doing the warm-up so we don't increment the total intervals count
			if (getCurrentState() != State.WarmUp)
			{
				walkCount++;
				walkIntervalCount.setText(Integer.toString(walkCount));
				// clear our saved "already" walked time
				timeAlreadyWalked = 0;
			}
				
			// not currently giving the stop after option for the Warm Up interval
			if (useStopAfter == true && runCount == walkCount && runCount == stopAfterCountGoal)
			{
				if (useCoolDown == true)
					begin(State.IntervalsCompleted);
				else
					begin(State.WorkoutCompleted);
			}
			else
				begin(State.Running);

		}
	};

	// receiver to notify us that a running interval just ended
	// count it, then begin walking (or finish the intervals)
	private BroadcastReceiver runBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// see if we are doing the warm-up so we don't increment the total intervals count
			if (getCurrentState() != State.WarmUp)
			{
				runCount++;
				runIntervalCount.setText(Integer.toString(runCount));
				// clear our saved "already" ran time
				timeAlreadyRan = 0;
			}
						
	        // not currently giving the stop after option for the Warm Up interval
			if (useStopAfter == true && runCount == walkCount && runCount == stopAfterCountGoal)
			{
				if (useCoolDown == true)
					begin(State.IntervalsCompleted);
				else
					begin(State.WorkoutCompleted);
			}
			else
				begin(State.Walking);
		}
	};

	private BroadcastReceiver workoutCompleteBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			begin(State.WorkoutCompleted);
		}
	};

///////////////////////////////////////////////////////////////////////////////////////////
	// Event handlers for our Run Walk UI
	// confirm back press
	private long lastBackPressTime = 0;
	private Toast toast;
	
	private View.OnClickListener startResumeListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
	        // A fresh start only happens from Stopped. Every other state goes through resume.
	        if ( getCurrentState() == State.Stopped )
				start();
	        else
				resume();
		}
	};

	private View.OnClickListener resetStopListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
	        // This button means Stop only in the four active states. In every other state it
	        // resets.
	        if ( getCurrentState() == State.WarmUp || getCurrentState() == State.Running ||
	        	 getCurrentState() == State.Walking || getCurrentState() == State.CoolDown )
					stop();
	        else
					reset();
		}
	};
	

///////////////////////////////////////////////////////////////////////////////////////////
	// Activity lifecycle
///////////////////////////////////////////////////////////////////////////////////////////
	private void setPortraitOrientation()
	{
		// we're portrait only for now because it is easier to manage while running
		if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int rotation = d.getRotation();
			// The portrait lock is applied only at the natural rotation.
			if (rotation == Surface.ROTATION_0)
				// 0 is the natural orientation
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}    
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The orientation is requested before super.onCreate so the layout is built in portrait.
		setPortraitOrientation();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// if this is an update, show the change log notes
		VersionDialog.showOnUpdate(this);
		
		// if this is a new install or a required-acceptance EULA update, make them agree
		EulaDialog.showRequireAcceptance(this);

		// create a context for ourselves
		context = getApplicationContext();

		// get package name into the static variable
		PACKAGE_NAME = context.getPackageName();

		// start our log file
        try
        {
        	// keep the log in the app's files directory
        	logOutputStream = new FileOutputStream( new File( context.getFilesDir(), LOG_FILE ) );
            
        }
        catch (FileNotFoundException fnfe)
        {
        	logFileOk = false;
        }
		// If the file could not be opened the writer stays null. logAppend checks logFileOk before
		// touching it.
		if ( logFileOk )
	        logStreamWriter = new OutputStreamWriter(logOutputStream);
		
		logAppend(ENTER);
		
		// load preferences - they will be needed later
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		updatePrefs();

		// setup the 3 alarm managers & pending intents
		// specify which broadcast receiver should be the target
		logAppend("setup the 3 alarms");
		walkAlarmMgr = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		intent = new Intent(context, OnWalkAlarmReceiver.class);
		// All three PendingIntents use request code 0. They stay distinct because each intent
		// targets a different receiver class, so cancelling one leaves the others scheduled.
		walkPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		runAlarmMgr = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		intent = new Intent(context, OnRunAlarmReceiver.class);
		runPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		workoutCompleteAlarmMgr = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		intent = new Intent(context, OnWorkoutCompleteAlarmReceiver.class);
		workoutCompletePendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		
		// handle when the alarm manager has set the correct time to begin a walking interval
		logAppend("setup the 3 broadcast receivers");
		// Each receiver listens for the action that its alarm service broadcasts.
		LocalBroadcastManager.getInstance(context).registerReceiver(walkBroadcastReceiver, new IntentFilter(WalkAlarmService.BROADCAST_ACTION));

		// handle when the alarm manager has set the correct time to begin a running interval
		LocalBroadcastManager.getInstance(context).registerReceiver(runBroadcastReceiver, new IntentFilter(RunAlarmService.BROADCAST_ACTION));

		// handle when the alarm manager has set the correct time to end the workout
		LocalBroadcastManager.getInstance(context).registerReceiver(workoutCompleteBroadcastReceiver, new IntentFilter(WorkoutCompleteAlarmService.BROADCAST_ACTION));

		// register the callback in case the TTS service fails
		logAppend("setup callback if tts is not available to SpeechService");
		LocalBroadcastManager.getInstance(context).registerReceiver(ttsNotAvailableReceiver, new IntentFilter(SpeechService.TTS_NOT_AVAILABLE));

		// warm-up TextView and buttons for interval and on/off toggle button
		warmUpText = (TextView) findViewById(R.id.warmUpText);
		warmUpButton = (Button) findViewById(R.id.warmUpButton);
		warmUpToggle = (ToggleButton)findViewById(R.id.warmUpToggle);
		
		// TextView and buttons for run interval and on/off toggle button
		runText = (TextView) findViewById(R.id.runText);
		runButton = (Button) findViewById(R.id.runButton);
		runToggle = (ToggleButton)findViewById(R.id.runToggle);
		
		// TextView and button for walk interval
		walkText = (TextView) findViewById(R.id.walkText);
		walkButton = (Button) findViewById(R.id.walkButton);
		walkToggle = (ToggleButton)findViewById(R.id.walkToggle);

		// TextView and button for "Stop After ??? Sets"
		stopAfterText = (TextView) findViewById(R.id.stopAfterText);
		stopAfterButton = (Button) findViewById(R.id.stopAfterButton);
		stopAfterToggle = (ToggleButton)findViewById(R.id.stopAfterToggle);

		// TextView and button for "Cool Down"
		coolDownText = (TextView) findViewById(R.id.coolDownText);
		coolDownButton = (Button) findViewById(R.id.coolDownButton);
		coolDownToggle = (ToggleButton)findViewById(R.id.coolDownToggle);
		
		// set interval values from the separate "user interval preference" file
		logAppend("Setup the 4 intervals, sets and their associated toggleButtons");
		// This separate file holds only interval settings. The keys and defaults must match
		// saveUserIntervalPreferences.
		SharedPreferences settings = getSharedPreferences(MyBackupAgent.USER_INTERVAL_PREFERENCES, Context.MODE_PRIVATE);
		
		warmUpInterval = settings.getInt("warmUpInterval", 300000);
		warmUpToggle.setChecked(settings.getBoolean("warmUpToggle", false));
		useWarmUp = warmUpToggle.isChecked();
		
		runInterval = settings.getInt("runInterval", 120000);
		// The run toggle defaults to on and the walk toggle to off, which matches the runFirst
		// default of true.
		runToggle.setChecked(settings.getBoolean("runToggle", true));

		walkInterval = settings.getInt("walkInterval", 120000);
		walkToggle.setChecked(settings.getBoolean("walkToggle", false));
		
		runFirst = settings.getBoolean("runFirst", true);
		
		stopAfterCountGoal = settings.getInt("intervalCountGoal", 10);
		stopAfterToggle.setChecked(settings.getBoolean("stopAfterToggle", false));
		useStopAfter = stopAfterToggle.isChecked();
		
		coolDownInterval = settings.getInt("coolDownInterval", 300000);
		coolDownToggle.setChecked(settings.getBoolean("coolDownToggle", false));
		useCoolDown = coolDownToggle.isChecked();

		// show the correct button text
		setIntervalText(warmUpInterval, warmUpText);
		setIntervalText(runInterval, runText);
		setIntervalText(walkInterval, walkText);
		setIntervalText(coolDownInterval, coolDownText);
		setStopAfterText(stopAfterCountGoal, stopAfterText);
		
		// set button visibility based on whether their corresponding interval is going to be used
		if (useWarmUp == true)
		{
			// warm-up button enabled and visible
			warmUpButton.setEnabled(true);
			warmUpButton.setVisibility(View.VISIBLE);
		}
		else
		{
			// warm-up button disabled and INvisible (but the space they take is still there although invisible)
			warmUpButton.setEnabled(false);
			warmUpButton.setVisibility(View.INVISIBLE);
		}
		
		if (useCoolDown == true)
		{
			// cool down button enabled and visible
			coolDownButton.setEnabled(true);
			coolDownButton.setVisibility(View.VISIBLE);
		}
		else
		{
			// cool down button disabled and INvisible (but the space they take is still there although invisible)
			coolDownButton.setEnabled(false);
			coolDownButton.setVisibility(View.INVISIBLE);
		}
		
		if (useStopAfter == true)
		{
			// stop after button enabled and visible
			stopAfterButton.setEnabled(true);
			stopAfterButton.setVisibility(View.VISIBLE);
		}
		else
		{
			// stop after button disabled and INvisible (but the space they take is still there although invisible)
			stopAfterButton.setEnabled(false);
			stopAfterButton.setVisibility(View.INVISIBLE);
		}
		
		// TextView for current status
		currentIntervalStatus = (TextView) findViewById(R.id.currentIntervalStatus);

		// TextView for run/walk counts
		runIntervalCount = (TextView) findViewById(R.id.runIntervalCount);
		walkIntervalCount = (TextView) findViewById(R.id.walkIntervalCount);
		
		updateIntervalGoalUI();

		// Chronometer buttons & timer text
		start_resume = (Button) findViewById(R.id.startResumeButton);
		reset_stop = (Button) findViewById(R.id.resetStopButton);
		start_resume.setOnClickListener(startResumeListener);
		reset_stop.setOnClickListener(resetStopListener);
		elapsedTime = (TextView)findViewById(R.id.elapsedTime);

		logAppend("Get the audio and vibrater services");
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		// set the initial state or all stopwatch related items
		setCurrentState(State.Stopped);
		setUI();

		// create the MediaPlayer objects
		try
		{
			// walk
			walkMediaPlayer = MediaPlayer.create(context, R.raw.walk);
			setupMediaPlayer(walkMediaPlayer, "WALK");
	
			// run
			runMediaPlayer = MediaPlayer.create(context, R.raw.run);
			setupMediaPlayer(runMediaPlayer, "RUN");
	
			// cool down
			coolDownMediaPlayer = MediaPlayer.create(context, R.raw.cooldown);
			setupMediaPlayer(coolDownMediaPlayer, "COOL DOWN");
	
			// work out complete
			workoutCompleteMediaPlayer = MediaPlayer.create(context, R.raw.workoutcomplete);
			setupMediaPlayer(workoutCompleteMediaPlayer, "WORKOUT COMPLETE");
		}
		catch (Throwable t)
		{
			logError(t);
			if (useTTS == false)
				showError(t);
			
		}

		logAppend("Setup the chronometer");
		stopWatch = (Chronometer) findViewById(R.id.chrono);

		stopWatch.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener()
		{

			@Override
			public void onChronometerTick(Chronometer chronometer)
			{
				// The chronometer keeps its base while stopped, so paused time has to be
				// subtracted here. Example: started 10 min ago and paused for 2 min, so 600,000 -
				// 120,000 = 480,000 ms is shown as 00:08:00.
				milliseconds = (SystemClock.elapsedRealtime() - chronometer.getBase()) - overallBreakTime;
				// Example: 3,725,000 ms is 3725 s, so h = 1, m = 2, s = 5, shown as "01:02:05".
				seconds = (int) (milliseconds / 1000);
				int s = seconds % 60;
				int m = (seconds / 60) % 60;
				int h = (seconds / 60) / 60;
				String time = String.format("%02d:%02d:%02d", h, m, s);
				elapsedTime.setText(time);

			}

		});

		// listen to the phone state so we stay quiet during calls, then start the speech service
		logAppend("Setup TTS");
		
		teleMgr = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		myListener = new MyPhoneStateListener();
		teleMgr.listen( myListener, PhoneStateListener.LISTEN_CALL_STATE );

		isTTSAvailable();

		// set up AdMob last
		logAppend("setup adMob last");
		adView = (AdView)findViewById(R.id.adMob);
		AdRequest adRequest = new AdRequest();
		adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
		adRequest.addTestDevice("A01136F3DD87969CB98D4BC6AB6429F0"); // hashed device ID used for testing
		adView.loadAd(adRequest);
		
		logAppend(EXIT);
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// MediaPlayer
	private void setupMediaPlayer(MediaPlayer mp, String mpName) throws Exception
	{
		logAppend(mpName + " " + ENTER);
		
		// MediaPlayer.create returns null on failure. Throwing here skips the players not yet
		// created, and the catch in onCreate logs it. The error dialog appears only when TTS is
		// not in use.
		if (mp == null)
			throw new Exception( mpName.toUpperCase() + " media player is not working.");
		
		mp.setOnCompletionListener(this);
		mp.setOnErrorListener(this);
		mp.setLooping(false);
		// A partial wake lock keeps the CPU running while the prompt plays, even with the screen
		// off.
		mp.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

		logAppend(mpName + " " + EXIT);
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		logAppend(ENTER);
		logAppend("what = " + what);
		logAppend("extra = " + extra);
		// Returning false makes MediaPlayer call onCompletion, so audio focus is still given back
		// after an error.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// Focus requested in prepareAudioStream is given back when each prompt finishes playing.
		stop(mp);
		logAppend(EXIT);
	}

	
	
///////////////////////////////////////////////////////////////////////////////////////////
	// Logging & Debugging
	private void logAppend(String info)
	{
		if (logFileOk == true)
		{
			try
			{
				// Index 3 is taken to be the method that called logAppend. Calls that go through
				// logError therefore log "logError" as the method name, and adding another wrapper
				// layer shifts the name again.
				String method = Thread.currentThread().getStackTrace()[3].getMethodName();
				Date d = new Date();
				SimpleDateFormat logDate = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss.SSS Z");
				String localTime = logDate.format(d);

				// flush and sync after every line push each entry to storage, so the log survives
				// the process being killed mid-workout.
				logStreamWriter.write(localTime + ": " + method + " - " + info + "\n");
				logStreamWriter.flush();
				logOutputStream.getFD().sync();
			}
			catch (Exception e)
			{
				// set the flag to false so we do not attempt any file ops again
				logFileOk = false;
				
				// we really do not want the file error to stop us in our tracks
				// just disable logging
				logError(e);
			}
		}
	}

	/**
	 * This goes back through logAppend, so once logFileOk is false it writes nothing. logAppend
	 * clears the flag before calling here so a failing write cannot recurse.
	 */
	private void logError(Exception e)
	{
		logAppend("EXCEPTION - " + e.getMessage());		
	}

	private void logError(Throwable t)
	{
		logAppend("THROWABLE - " + t.getMessage());		
	}

	private String getUserData()
	{
		String retString =	"\n****** Start User Data ******" +
							"\nttsAvailable = " +  ttsAvailable +
							"\nuseTTS = " + useTTS +
							"\nuseWarmUp = " + useWarmUp +
							"\nrunFirst = " + runFirst +
							"\nuseStopAfter = " + useStopAfter +
							"\nuseCoolDown = " + useCoolDown +
							"\nrunPrompt = " + runPrompt +
							"\nwalkPrompt = " + walkPrompt +
							"\ncoolDownPrompt = " + coolDownPrompt +
							"\nstopPrompt = " + workoutCompletePrompt +
							"\nwarmUpInterval = " + warmUpInterval +
							"\nwalkInterval = " + walkInterval +
							"\nrunInterval = " + runInterval +
							"\ncoolDownInterval = " + coolDownInterval +
							"\nstopAfterCountGoal = " + stopAfterCountGoal +
							"\nuseAnnounceInterval = " + useAnnounceInterval +
							"\neachIntervalPrompt = " + eachIntervalPrompt +
							"\nuseTotalInterval = " + useTotalInterval +
							"\ntotalIntervalPrompt = " + totalIntervalPrompt +
							"\nuseVibrator = " + useVibrator +
							"\nvibratorDuration = " + vibratorDuration +
							"\nonPhone = " + onPhone +
							"\n****** End user Data ******";
		return retString;
	}

	
	
/////////////////////////////////////////////////////////////////////////////////////////////////
	// UI utility methods
/////////////////////////////////////////////////////////////////////////////////////////////////

	private String formatTime(int minutes, int seconds)
	{
		String strMin;
		String strSec;
		String cr;

		if (minutes == 0)
			strMin = "";
		else
			strMin = Integer.toString(minutes) + " min";

		if (seconds == 0)
			strSec = "";
		else
			strSec = Integer.toString(seconds) + " sec";

		// determine whether we need a carriage return or not
		if (strMin.equals("") || strSec.equals(""))
			cr = "";
		else
			cr = "\n";

		return strMin + cr + strSec;
	}

	private void setIntervalText(int millisecs, TextView tv)
	{
		// Example: 90,000 ms gives 1 minute and 30 seconds, shown as "1 min" and "30 sec" on two
		// lines.
		int minutes = (millisecs / 60) / 1000;
		int seconds = (millisecs / 1000) % 60;

		tv.setText(formatTime(minutes, seconds));
	}

	private void setStopAfterText(int count, TextView tv)
	{
		// The plural form is picked by count, so 1 and 10 may use different wording.
		String sets = getResources().getQuantityString(R.plurals.sets, count);
		tv.setText( count + "\n" + sets );
	}

	
	
/////////////////////////////////////////////////////////////////////////////////////////////////
	// Activity lifecycle routines
/////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onStart()
	{
		logAppend(ENTER);
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().sendEvent("system", "event", "onStart", 0L);
		logAppend(EXIT);
	}

	@Override
	protected void onRestart()
	{
		logAppend(ENTER);
		super.onRestart();
		EasyTracker.getTracker().sendEvent("system", "event", "onRestart", 0L);
		logAppend(EXIT);
	}

	@Override
	public void onStop()
	{
		logAppend(ENTER);
		EasyTracker.getTracker().sendEvent("system", "event", "onStop", 0L);
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
		logAppend(EXIT);
	}

	@Override
	protected void onDestroy()
	{
		logAppend(ENTER);
		// make sure to unregister to avoid memory leaks (only unregister if non-null)
		if (walkAlarmMgr != null)
			walkAlarmMgr.cancel(walkPendingIntent);
		walkAlarmMgr = null;

		if (runAlarmMgr != null)
			runAlarmMgr.cancel(runPendingIntent);
		runAlarmMgr = null;

		if (workoutCompleteAlarmMgr != null)
			workoutCompleteAlarmMgr.cancel(workoutCompletePendingIntent);
		workoutCompleteAlarmMgr = null;

		if (runMediaPlayer != null)
			runMediaPlayer.release();
		runMediaPlayer = null;

		if (walkMediaPlayer != null)
			walkMediaPlayer.release();
		walkMediaPlayer = null;

		if (coolDownMediaPlayer != null)
			coolDownMediaPlayer.release();
		coolDownMediaPlayer = null;

		if (workoutCompleteMediaPlayer != null)
			workoutCompleteMediaPlayer.release();
		workoutCompleteMediaPlayer = null;

		// unregister broadcast receivers
		LocalBroadcastManager.getInstance(context).unregisterReceiver(walkBroadcastReceiver);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(runBroadcastReceiver);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(workoutCompleteBroadcastReceiver);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(ttsNotAvailableReceiver);
		// unregister as a listener to preference changes
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		// unregister the phone state listener
		teleMgr.listen(myListener, PhoneStateListener.LISTEN_NONE);
		// stop and shutdown the TTS engine
		if (tts != null)
		{
			tts.stop();
			tts.shutdown();
		}
		// remove AdMob
		if (adView != null)
			adView.destroy();

		logAppend(EXIT);
		try
		{
			logStreamWriter.close();
		}
		catch (IOException e)
		{
			logError(e);					
		}
		super.onDestroy();
	}


	///////////////////////////////////////////////////////////////////////////////////////////
	// Audio
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// Do nothing - we do not use this functionality right now
		// but needed to implement the OnAudioFocusChangeListener interface
	}

	private void stop(MediaPlayer mediaPlayer)
	{
		audioManager.abandonAudioFocus(this);
	}

	
	private void showError(Throwable t)
	{
		new AlertDialog.Builder(this).setTitle(R.string.exception).setMessage(t.toString() + "\nGo to Menu | Settings and use TTS instead.").setPositiveButton(R.string.ok, null).show();
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// Event handlers
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (key.equals(getString(R.string.keyUseTTS)))
		{
			// true == use TTS | false == use MediaPlayer
			useTTS = sharedPreferences.getBoolean(key, true);
		}
		else if (key.equals(getString(R.string.keyRunPrompt)))
		{
			// string value of text to speak
			runPrompt = sharedPreferences.getString(key, getString(R.string.defaultValueRunPrompt));
		}
		else if (key.equals(getString(R.string.keyWalkPrompt)))
		{
			// string value of text to speak
			walkPrompt = sharedPreferences.getString(key, getString(R.string.defaultValueWalkPrompt));
		}
		else if (key.equals(getString(R.string.keyCoolDownPrompt)))
		{
			// string value of text to speak
			coolDownPrompt = sharedPreferences.getString(key, getString(R.string.defaultValueCoolDownPrompt));
		}
		else if (key.equals(getString(R.string.keyStopPrompt)))
		{
			// string value of text to speak
			workoutCompletePrompt = sharedPreferences.getString(key, getString(R.string.defaultValueStopPrompt));
		}
		else if (key.equals(getString(R.string.keyUseAnnounceInterval)))
		{
			// true == announce interval | false == do not announce interval
			useAnnounceInterval = sharedPreferences.getBoolean(key, true);
		}
		else if (key.equals(getString(R.string.keyEachInterval)))
		{
			// string value of each interval text to speak
			eachIntervalPrompt = sharedPreferences.getString(key, getString(R.string.defaultValueEachInterval));
		}
		else if (key.equals(getString(R.string.keyUseTotalInterval)))
		{
			// true == use total interval count | false == do not use total interval count
			useTotalInterval = sharedPreferences.getBoolean(key, true);
		}
		else if (key.equals(getString(R.string.keyTotalInterval)))
		{
			// string value of total interval count text to speak
			totalIntervalPrompt = sharedPreferences.getString(key, getString(R.string.defaultValueTotalInterval));
		}
		else if (key.equals(getString(R.string.keyUseVibrator)))
		{
			// true == use vibrator | false == do not use vibrator
			useVibrator = sharedPreferences.getBoolean(key, true);
		}
		else if (key.equals(getString(R.string.keyVibratorDuration)))
		{
			// XML number entry stores String values
			String vibrateText = sharedPreferences.getString(key, getString(R.string.defaultValueVibratorDuration));
			// need to convert to long for the Vibrator.vibrate() method
			long vibrateLong = Long.parseLong(vibrateText);
			// convert to milliseconds
			vibratorDuration = vibrateLong * 1000;
		}
		else if (key.equals(getString(R.string.keyResetSettings)))
		{
			// The reset key reloads every TTS, prompt and vibrator value at once.
			updatePrefs();
		}

		// tell backup we have changed the preferences
		BackupManager backupManager = new BackupManager(context);
		backupManager.dataChanged();
	}

	private void updatePrefs()
	{
		// load all of the TTS, prompt and vibrator preference values
		useTTS = prefs.getBoolean(getString(R.string.keyUseTTS), true);
		runPrompt = prefs.getString(getString(R.string.keyRunPrompt), getString(R.string.defaultValueRunPrompt));
		walkPrompt = prefs.getString(getString(R.string.keyWalkPrompt), getString(R.string.defaultValueWalkPrompt));
		coolDownPrompt = prefs.getString(getString(R.string.keyCoolDownPrompt), getString(R.string.defaultValueCoolDownPrompt));
		workoutCompletePrompt = prefs.getString(getString(R.string.keyStopPrompt), getString(R.string.defaultValueStopPrompt));
		useAnnounceInterval = prefs.getBoolean(getString(R.string.keyUseAnnounceInterval), true);
		eachIntervalPrompt = prefs.getString(getString(R.string.keyEachInterval), getString(R.string.defaultValueEachInterval));
		useTotalInterval = prefs.getBoolean(getString(R.string.keyUseTotalInterval), true);
		totalIntervalPrompt = prefs.getString(getString(R.string.keyTotalInterval), getString(R.string.defaultValueTotalInterval));

		useVibrator = prefs.getBoolean(getString(R.string.keyUseVibrator), true);
		String vibrateText = prefs.getString(getString(R.string.keyVibratorDuration), getString(R.string.defaultValueVibratorDuration));
		// need to convert to long for the Vibrator.vibrate() method
		long vibrateLong = Long.parseLong(vibrateText);
		// convert to milliseconds
		vibratorDuration = vibrateLong * 1000;
		
	}
	
	// open the TTS Install Activity
	private void installTTS()
	{
		logAppend(ENTER);
		
		Intent installIntent = new Intent();
		installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		startActivity(installIntent);

		logAppend(EXIT);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// This is set only on RESULT_OK, so only confirmed changes are saved.
		boolean intervalModified = false;
		
		if (requestCode == REQ_TTS_STATUS_CHECK)
		{
			// whether the user was already told about a TTS failure
			boolean toldOnceAboutTTSFailure = prefs.getBoolean("toldOnceAboutTTSFailure", false);

			switch (resultCode)
			{
				case TextToSpeech.Engine.CHECK_VOICE_DATA_BAD_DATA:
				case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA:
				case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_VOLUME:
					
					// TTS data might be a problem
					// the first time, tell the user (and offer the install where possible);
					// after that, just fall back to the MediaPlayer
					if (toldOnceAboutTTSFailure == false)
					{
						ttsAvailable = false;
						// No install is offered on Amazon devices; the user is only told the
						// service is missing.
						if ("Amazon".equals(Build.MANUFACTURER))
						{
							logAppend("TTS Data not installed on an AMAZON DEVICE.");
							AlertDialog.Builder ttsAlertBuilder = new AlertDialog.Builder(this);
							ttsAlertBuilder.setCancelable(true).setTitle("Text-To-Speech Service error").setMessage("Sorry, the Text-To-Speech Service is not installed.").setPositiveButton(R.string.ok, null).show();
						}
						else
						{
							logAppend("TTS Data not installed, will the user install it?");
							new AlertDialog.Builder(this).setTitle("Install TTS data file?").setMessage("A Text-To-Speech data file is not installed.\nDo you want to install it now via Android Market?").setPositiveButton("Yes", dialogClickListener)
									.setNegativeButton("No", dialogClickListener).show();
						}
						// remember that the user has been told
						prefs.edit().putBoolean("toldOnceAboutTTSFailure", true).commit();						
					}
					else
					{
						ttsNotAvailable();
					}

					break;

				case TextToSpeech.Engine.CHECK_VOICE_DATA_PASS:
					// reset the flag so we will tell the user again on a later failure
					prefs.edit().putBoolean("toldOnceAboutTTSFailure", false).commit();
					
					ttsIsAvailable();
					
					break;
				
				default:
					ttsNotAvailable();
					if (toldOnceAboutTTSFailure == false)
					{
						AlertDialog.Builder ttsAlertBuilder = new AlertDialog.Builder(this);
						ttsAlertBuilder.setCancelable(true).setTitle("Text-To-Speech Service error").setMessage("TTS Engine startup FAILED!\n(It may not be installed)").setPositiveButton(R.string.ok, null).show();
						// remember that the user has been told
						prefs.edit().putBoolean("toldOnceAboutTTSFailure", true).commit();						
					}
					break;
			}
		}
		else if (requestCode == REQ_WARMUP_INTERVAL) // get warm-up interval
		{
			if (resultCode == RESULT_OK)
			{
				// The picker returns whole seconds, stored here as milliseconds. A missing extra
				// sets the interval to 0 ms.
				if (data.hasExtra(GetIntervalActivity._SECONDS_ONLY))
					warmUpInterval = data.getExtras().getInt(GetIntervalActivity._SECONDS_ONLY) * 1000;
				else
					warmUpInterval = 0;

				// make sure to update the visible text...
				setIntervalText(warmUpInterval, warmUpText);
				intervalModified = true;
			}
			else
			{
				// notify user their interval was not changed
				Toast.makeText(context, "Warm-up interval change cancelled by you!", Toast.LENGTH_LONG).show();
			}
		}
		else if (requestCode == REQ_RUN_INTERVAL) // get run interval
		{
			if (resultCode == RESULT_OK)
			{
				if (data.hasExtra(GetIntervalActivity._SECONDS_ONLY))
				{
					runInterval = data.getExtras().getInt(GetIntervalActivity._SECONDS_ONLY) * 1000;
				}
				else
					runInterval = 0;

				// make sure to update the visible text...
				setIntervalText(runInterval, runText);
				intervalModified = true;
			}
			else
			{
				// notify user their interval was not changed
				Toast.makeText(context, "Run interval change cancelled by you!", Toast.LENGTH_LONG).show();
			}
		}
		else if (requestCode == REQ_WALK_INTERVAL) // get walk interval
		{
			if (resultCode == RESULT_OK)
			{
				if (data.hasExtra(GetIntervalActivity._SECONDS_ONLY))
					walkInterval = data.getExtras().getInt(GetIntervalActivity._SECONDS_ONLY) * 1000;
				else
					walkInterval = 0;

				// make sure to update the visible text...
				setIntervalText(walkInterval, walkText);
				intervalModified = true;
			}
			else
			{
				// notify user their interval was not changed
				Toast.makeText(context, "Walk interval change cancelled by you!", Toast.LENGTH_LONG).show();
			}
		}
		else if (requestCode == REQ_STOP_AFTER_GOAL) // get stop after interval count
		{
			// make sure to update the visible text...
			setStopAfterText(stopAfterCountGoal, stopAfterText);
			
			if (resultCode == RESULT_OK)
			{
				if (data.hasExtra(GetStopAfterSetActivity._STOP_COUNT))
					stopAfterCountGoal = data.getExtras().getInt(GetStopAfterSetActivity._STOP_COUNT);
				else
					stopAfterCountGoal = 0;

				// make sure to update the visible text...
				setStopAfterText(stopAfterCountGoal, stopAfterText);
				// update the display that shows #/# in action
				updateIntervalGoalUI();
				intervalModified = true;
			}
			else
			{
				// notify user their interval was not changed
				Toast.makeText(context, "Stop after interval count change cancelled by you!", Toast.LENGTH_LONG).show();
			}
		}
		else if (requestCode == REQ_COOL_DOWN_INTERVAL) // get cool down interval
		{
			if (resultCode == RESULT_OK)
			{
				if (data.hasExtra(GetIntervalActivity._SECONDS_ONLY))
					coolDownInterval = data.getExtras().getInt(GetIntervalActivity._SECONDS_ONLY) * 1000;
				else
					coolDownInterval = 0;

				// make sure to update the visible text...
				setIntervalText(coolDownInterval, coolDownText);
				// The goal display also controls the cool-down controls' visibility, so it is
				// refreshed after a cool-down change.
				updateIntervalGoalUI();
				intervalModified = true;
			}
			else
			{
				// notify user their interval was not changed
				Toast.makeText(context, "Cool down interval change cancelled by you!", Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			logAppend("Unknown / unhandled resultCode in onActivityResult = " + requestCode);
		}

		// if any of the intervals were changed intentionally, update our saved preferences
		if (intervalModified)
			saveUserIntervalPreferences();
	}

	private void ttsIsAvailable()
	{
		logAppend(ENTER);
		
		ttsAvailable = true;
		// Writing the key fires onSharedPreferenceChanged, which also sets useTTS to match.
		prefs.edit().putBoolean(getString(R.string.keyUseTTS), true).commit();

		logAppend(EXIT);
	}

	private void ttsNotAvailable()
	{
		EasyTracker.getTracker().sendEvent("system", "event", "ttsNotAvailable", 0L);	    	
		logAppend(ENTER);

		// TTS not available
		ttsAvailable = false;
		// Writing the key fires onSharedPreferenceChanged, which also sets useTTS, so the bundled
		// sounds are used from then on.
		prefs.edit().putBoolean(getString(R.string.keyUseTTS), false).commit();

		Toast.makeText(this, "Text-To-Speech Service is NOT available! \n Using the default speech files", Toast.LENGTH_LONG).show();
		
		logAppend(EXIT);
	}

	private void isTTSAvailable()
	{
		logAppend(ENTER);

		// This only asks SpeechService to initialize. Failure is reported back through the local
		// broadcast handled by ttsNotAvailableReceiver.
		Intent i = new Intent(this, SpeechService.class);
		i.putExtra("initialize", true);
		startService(i);
		
		logAppend(EXIT);
	}
	
	public  void doSpeak(String text)
	{
		Intent i = new Intent(this, SpeechService.class);
		i.putExtra("text", text);
		startService(i);
	}

	private void prepareAudioStream()
	{
		// get permission to use the audio stream
		audioManager.requestAudioFocus(this, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}
	
	private void begin(State intervalNowBeginning)
	{
		long now = SystemClock.elapsedRealtime();
		// doBeep defaults to true, so a ringer mode not listed below still makes sound.
		boolean doBeep = true;

		// only make sound when the ringer is in normal mode
		switch (audioManager.getRingerMode())
		{
			case AudioManager.RINGER_MODE_SILENT:
				doBeep = false;
				break;
			
			case AudioManager.RINGER_MODE_VIBRATE:
				doBeep = false;
				break;
			
			case AudioManager.RINGER_MODE_NORMAL:
				doBeep = true;
				break;
		}
		
		// are we done with this interval set (i.e. time to announce the interval count now?)
		boolean announceIntervalCount = false; 
		// A set is complete when both counts are equal and nonzero. Example with run first: after
		// the first run ends the counts are 1 and 0, so nothing is announced. After the walk ends
		// both are 1, so the count is spoken as running begins.
		if (runCount != 0 && runCount == walkCount)
			announceIntervalCount = true;

		String intervalCountIfRequested = "";
		String remainingSetsPrompt = "";
			
		// are we announcing the interval?
		if (announceIntervalCount && useAnnounceInterval)
		{
			// only add this info if we are stopping after a certain number of intervals and we're announcing the total
			if (useStopAfter && useTotalInterval)
				remainingSetsPrompt = " " + totalIntervalPrompt.trim() + " " + stopAfterCountGoal;

			// Example: each-interval prompt "Set", runCount 3, total prompt "of", goal 10 gives ",
			// Set 3 of 10" after the interval prompt. Without stop-after or the total option it
			// gives ", Set 3".
			intervalCountIfRequested = ", " + eachIntervalPrompt.trim() + " " + runCount + remainingSetsPrompt;
		}
		
		if (intervalNowBeginning == State.Walking)
		{
			// In silent or vibrate mode, or during a call, the prompt is shown as a toast instead.
			if (doBeep == true && onPhone == false)
			{
				// TTS is used only when the service is available and the user chose it. Otherwise
				// the bundled sound for this interval plays.
				if (ttsAvailable == true && useTTS == true)
				{
					doSpeak(walkPrompt + intervalCountIfRequested);
				}
				else // MediaPlayer
				{
					// Focus is requested before playback and abandoned in onCompletion.
					prepareAudioStream();
					walkMediaPlayer.start();
				}
			}
			else
				Toast.makeText(this, walkPrompt, Toast.LENGTH_LONG).show();
			
			timeStartedWalking = now;
			
			setCurrentState(State.Walking);
		}

		else if (intervalNowBeginning == State.Running)
		{
			if (doBeep == true && onPhone == false)
			{
				if (ttsAvailable == true && useTTS == true)
				{
					doSpeak(runPrompt + intervalCountIfRequested);
				}
				else // MediaPlayer
				{
					prepareAudioStream();
					runMediaPlayer.start();
				}
			}
			else
				Toast.makeText(this, runPrompt, Toast.LENGTH_LONG).show();
			
			timeStartedRunning = now;
			
			setCurrentState(State.Running);
		}
		
		// finished with all intervals - time for Cool Down
		else if (intervalNowBeginning == State.IntervalsCompleted)
		{
			walkAlarmMgr.cancel(walkPendingIntent);
			runAlarmMgr.cancel(runPendingIntent);

			// the workout completes once the cool down interval has passed
			workoutCompleteAlarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + coolDownInterval, workoutCompletePendingIntent);

			if (doBeep == true && onPhone == false)
			{
				if (ttsAvailable == true && useTTS == true)
				{
					doSpeak(coolDownPrompt);
				}
				else // MediaPlayer
				{
					prepareAudioStream();
					coolDownMediaPlayer.start();
				}
			}
			else
				Toast.makeText(this, coolDownPrompt, Toast.LENGTH_LONG).show();
			
			timeStartedCoolDown = now;
			
			// clear the "already ran" record keepers
			timeAlreadyRan = 0;
			timeAlreadyWalked = 0;
			timeAlreadyCool = 0;
			
			// set the app in the correct state
			setCurrentState(State.CoolDown);
		}
		
		// finished with all cool down time - workout complete
		else if (intervalNowBeginning == State.WorkoutCompleted)
		{
			walkAlarmMgr.cancel(walkPendingIntent);
			runAlarmMgr.cancel(runPendingIntent);
			workoutCompleteAlarmMgr.cancel(workoutCompletePendingIntent);

			if (doBeep == true && onPhone == false)
			{
				if (ttsAvailable == true && useTTS == true)
				{
					doSpeak(workoutCompletePrompt);
				}
				else // MediaPlayer
				{
					prepareAudioStream();
					workoutCompleteMediaPlayer.start();
				}
			}
			else
				Toast.makeText(this, workoutCompletePrompt, Toast.LENGTH_LONG).show();
			
			// set the app in the final state until we are reset
			stopWatch.stop();
			
			// set the app in the correct state
			setCurrentState(State.WorkoutCompleted);
		}
		
		// The vibrator runs for every transition, regardless of ringer mode or call state.
		if (useVibrator == true)
			vibrator.vibrate(vibratorDuration);
	}
	
	@Override
	public void onBackPressed()
	{
		EasyTracker.getTracker().sendEvent("ui-action", "button", "Back", 0L);
	    //double-press safety
	    if (lastBackPressTime < System.currentTimeMillis() - 4000)
	    {
	        toast = Toast.makeText(this, R.string.exitMessage, Toast.LENGTH_LONG);
	        toast.show();
	        lastBackPressTime = System.currentTimeMillis();
	    }
	    else
	    {
	        if (toast != null)
	            toast.cancel();
	        
	        // Stopping first cancels all alarms, so nothing fires after leaving.
	        stop();
	        reset();
	        super.onBackPressed();
	    }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// kill landscape orientation - force portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	    	
    }
	
	/**
	 * This is called from onPause and after every confirmed picker result, so the settings persist
	 * even if the activity is later destroyed.
	 */
	private void saveUserIntervalPreferences()
	{
		// This is a separate set of "user interval prefs" for the intervals only
		SharedPreferences settings = getSharedPreferences(MyBackupAgent.USER_INTERVAL_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putInt("warmUpInterval", warmUpInterval);
		// The toggles' checked state is saved rather than the use flags; the click handlers keep
		// the two in step.
		editor.putBoolean("warmUpToggle", warmUpToggle.isChecked());
			
		editor.putInt("runInterval", runInterval);
		editor.putBoolean("runToggle", runToggle.isChecked());
			
		editor.putInt("walkInterval", walkInterval);
		editor.putBoolean("walkToggle", walkToggle.isChecked());
			
		editor.putBoolean("runFirst", runFirst);
			
		editor.putInt("intervalCountGoal", stopAfterCountGoal);
		editor.putBoolean("stopAfterToggle", stopAfterToggle.isChecked());
			
		editor.putInt("coolDownInterval", coolDownInterval);
		editor.putBoolean("coolDownToggle", coolDownToggle.isChecked());
			
		editor.commit();

		// tell backup we have changed the preferences
		BackupManager backupManager = new BackupManager(context);
		backupManager.dataChanged();
	}	

	@Override
	protected void onPause()
	{
		logAppend(ENTER);
		super.onPause();
		
		// persist the user's interval settings
		saveUserIntervalPreferences();

		EasyTracker.getTracker().sendEvent("system", "event", "onPause", 0L);
		logAppend(EXIT);
	}

	@Override
	protected void onResume()
	{
		logAppend(ENTER);
		EasyTracker.getTracker().sendEvent("system", "event", "onResume", 0L);
		super.onResume();
		logAppend(EXIT);
	}

	private void setUI()
	{
		// the states that require a valid "Stop" button
		State state = getCurrentState();
		// Active states leave only Stop available, so intervals cannot change while alarms run.
		if ((state == State.WarmUp) || (state == State.Running) || (state == State.Walking) || (state == State.CoolDown))
		{
			// disable the start button
			start_resume.setEnabled(false);
			start_resume.setVisibility(View.INVISIBLE);

			// set button to "Stop"
			reset_stop.setText(R.string.stop);
			reset_stop.setEnabled(true);
			reset_stop.setVisibility(View.VISIBLE);

			// disable all of the intervals buttons, since a workout is in progress
			warmUpButton.setEnabled(false);
			warmUpToggle.setEnabled(false);
			runButton.setEnabled(false);
			runToggle.setEnabled(false);
			walkButton.setEnabled(false);
			walkToggle.setEnabled(false);
			stopAfterButton.setEnabled(false);
			stopAfterToggle.setEnabled(false);
			coolDownButton.setEnabled(false);
			coolDownToggle.setEnabled(false);
		}
		else if ((state == State.StoppedWarmUp) || (state == State.StoppedRunning) || (state == State.StoppedWalking) || (state == State.StoppedCoolDown))
		{
			// set button to "Resume"
			start_resume.setText(R.string.resume);
			start_resume.setEnabled(true);
			start_resume.setVisibility(View.VISIBLE);

			// set button to "Reset"
			reset_stop.setText(R.string.reset);
			reset_stop.setEnabled(true);
			reset_stop.setVisibility(View.VISIBLE);

			// disable all of the intervals buttons, since this is a "PAUSE" state 
			warmUpButton.setEnabled(false);
			warmUpToggle.setEnabled(false);
			runButton.setEnabled(false);
			runToggle.setEnabled(false);
			walkButton.setEnabled(false);
			walkToggle.setEnabled(false);
			stopAfterButton.setEnabled(false);
			stopAfterToggle.setEnabled(false);
			coolDownButton.setEnabled(false);
			coolDownToggle.setEnabled(false);
		}
		else // all other states (setting UI back to initial / default settings)
		{
			// enable both start & reset buttons & set text
			start_resume.setText(R.string.start);
			start_resume.setEnabled(true);
			start_resume.setVisibility(View.VISIBLE);

			reset_stop.setText(R.string.reset);
			reset_stop.setEnabled(true);
			reset_stop.setVisibility(View.VISIBLE);
			
			// enable all of the intervals buttons
			warmUpButton.setEnabled(true);
			warmUpToggle.setEnabled(true);
			runButton.setEnabled(true);
			runToggle.setEnabled(true);
			walkButton.setEnabled(true);
			walkToggle.setEnabled(true);
			stopAfterButton.setEnabled(true);
			stopAfterToggle.setEnabled(true);
			coolDownButton.setEnabled(true);
			coolDownToggle.setEnabled(true);
			
			// "reset" clock to 00:00:00 and counts to zero
			elapsedTime.setText("00:00:00");
			walkCount = 0;
			walkIntervalCount.setText("0");
			runCount = 0;
			runIntervalCount.setText("0");
			
			// clear out past clock info
			breakStart = 0;
			overallBreakTime = 0;
		}
	}

	/////////////////////////////
	// Start, stop, resume, and reset methods
	/////////////////////////////
	private void start()
	{
		EasyTracker.getTracker().sendEvent("ui-action", "button", "start", 0L);
		logAppend("button click");
		
		// see if user's back for the workout
		logAppend(getUserData());

		// get base time to let chronometer know when to start counting from
		long now = SystemClock.elapsedRealtime();
		// the walk alarm fires when a walk interval ends, the run alarm when a run interval ends
		int walkTriggerTime;
		int runTriggerTime;

		// warm-up interval set, use it
		if (useWarmUp == true)
		{
			setCurrentState(State.WarmUp);
			timeStartedWarmUp = now;
			if (runFirst)
			{
				// Each alarm fires when an interval ends. With run first, the walk alarm is what
				// ends the warm-up, because its receiver begins running. Example: warm-up 5 min,
				// run 2, walk 1 gives the walk alarm at 5, 8, 11 min and the run alarm at 7, 10,
				// 13 min.
				walkTriggerTime = warmUpInterval;
				runTriggerTime = warmUpInterval + runInterval;
			}
			else
			{
				runTriggerTime = warmUpInterval;
				walkTriggerTime = warmUpInterval + walkInterval;
			}
		}
		// no warm-up interval set, use vanilla timing
		else
		{
			if (runFirst)
			{
				setCurrentState(State.Running);
				timeStartedRunning = now;
				// Example: run 2 min, walk 1 min. The run alarm fires at 2, 5, 8 min and begins
				// walking. The walk alarm fires at 3, 6, 9 min and begins running.
				runTriggerTime = runInterval;
				walkTriggerTime = runInterval + walkInterval;
			}
			else
			{
				setCurrentState(State.Walking);
				timeStartedWalking = now;
				walkTriggerTime = walkInterval;
				runTriggerTime = runInterval + walkInterval;
			}
		}
		
		// both alarms repeat once per full run/walk set
		int runIntervalTime = runInterval + walkInterval;
		int walkIntervalTime = runInterval + walkInterval;

		stopWatch.setBase(now);
		stopWatch.start();

		runAlarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + runTriggerTime, runIntervalTime, runPendingIntent);
		walkAlarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + walkTriggerTime, walkIntervalTime, walkPendingIntent);

		// now change the UI components to the correct states and visibility
		setUI();
	}
	
	private void stop()
	{
		// One timestamp serves both the pause start and the interval time, so they agree exactly.
		long now = SystemClock.elapsedRealtime();
		stopWatch.stop();
		
		// save the time when we hit pause to add it to THE OVERALL BREAK TIME at the point and time we resume!!!
		breakStart = now;

		// cancel ALL the pending alarms from going off and speaking
		walkAlarmMgr.cancel(walkPendingIntent);
		runAlarmMgr.cancel(runPendingIntent);
		workoutCompleteAlarmMgr.cancel(workoutCompletePendingIntent);
		
		// if we are currently speaking, make us STOP talking
		if (tts != null)
			tts.stop();
		stopService(new Intent(this, SpeechService.class));

		EasyTracker.getTracker().sendEvent("ui-action", "button", "stop", 0L);	    		
		logAppend("button click");
		
		// remember how much of the current interval has already passed
		if (getCurrentState() == State.WarmUp)
		{
			// This uses +=, so several pauses within one interval add up. The receivers clear
			// timeAlreadyRan and timeAlreadyWalked when an interval ends.
			timeAlreadyWarm += (now - timeStartedWarmUp);			
			setCurrentState(State.StoppedWarmUp);
		}
		else if (getCurrentState() == State.Running)
		{
			timeAlreadyRan += (now - timeStartedRunning);			
			setCurrentState(State.StoppedRunning);
		}
		else if (getCurrentState() == State.Walking)
		{
			timeAlreadyWalked += (now - timeStartedWalking);			
			setCurrentState(State.StoppedWalking);
		}
		else // cool down
		{
			timeAlreadyCool += (now - timeStartedCoolDown);			
			setCurrentState(State.StoppedCoolDown);
		}
		
		setUI();
	}

	private void resume()
	{
		int walkTriggerTime = 0;
		int runTriggerTime = 0;

		// get the "now" time
		long now = SystemClock.elapsedRealtime();

		EasyTracker.getTracker().sendEvent("ui-action", "button", "resume", 0L);
		logAppend("button click");

		// add the time we have been paused to the overall break time
		int thisBreakTime = (int) (now - breakStart);
		// overallBreakTime is the sum of all pauses since start. The chronometer tick subtracts it
		// from the elapsed time.
		overallBreakTime += thisBreakTime;

		if (getCurrentState() == State.StoppedWarmUp)
		{
			setCurrentState(State.WarmUp);
			
			if (runFirst)
			{
				// The same offsets as in start(), shortened by the warm-up time already spent
				// before the pause.
				walkTriggerTime = warmUpInterval - timeAlreadyWarm;
				runTriggerTime = (warmUpInterval + runInterval) - timeAlreadyWarm;
			}
			else
			{
				runTriggerTime = warmUpInterval - timeAlreadyWarm;
				walkTriggerTime = (warmUpInterval + walkInterval) - timeAlreadyWarm;
			}
		}
		else if (getCurrentState() == State.StoppedRunning)
		{
			setCurrentState(State.Running);
			
			// Only the unfinished part of the current interval is waited for. Example: run 2 min,
			// walk 1 min, 30 s already run. The run alarm fires in 90 s and the walk alarm in 150
			// s.
			runTriggerTime = runInterval - timeAlreadyRan;
			walkTriggerTime = (runInterval + walkInterval) - timeAlreadyRan;
		}
		else if (getCurrentState() == State.StoppedWalking)
		{
			setCurrentState(State.Walking);
			
			walkTriggerTime = walkInterval - timeAlreadyWalked;
			runTriggerTime = (runInterval + walkInterval) - timeAlreadyWalked;
		}
		else // cool down
		{
			setCurrentState(State.CoolDown);

			// restart the workout complete alarm with the remaining cool down time
			workoutCompleteAlarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + coolDownInterval - timeAlreadyCool, workoutCompletePendingIntent);
			timeStartedCoolDown = now;
		}

		if ((getCurrentState() == State.WarmUp) || (getCurrentState() == State.Running) || (getCurrentState() == State.Walking))
		{
			// both alarms repeat once per full run/walk set
			int runIntervalTime = runInterval + walkInterval;
			int walkIntervalTime = runInterval + walkInterval;
	
			// set the new alarm intervals
			walkAlarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + walkTriggerTime, walkIntervalTime, walkPendingIntent);
			runAlarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + runTriggerTime, runIntervalTime, runPendingIntent);
	
			// the current interval is now timed from here
			timeStartedWarmUp = now;
			timeStartedRunning = now;
			timeStartedWalking = now;
		}
			
		stopWatch.start();
		
		// now change the UI components to the correct states and visibility
		setUI();
		
	}

	private void reset()
	{		
		EasyTracker.getTracker().sendEvent("ui-action", "button", "reset", 0L);	    		
		logAppend("button click");

		// shut down the service so we can add, remove, change etc. the timers
		Intent service = new Intent(context, AlarmService.class);
		stopService(service);

		// set the state to "Stopped-Ready to begin"
		setCurrentState(State.Stopped);
		
		// validate the button positions
		setUI();
		
		// show the current interval settings again
		setIntervalText(warmUpInterval, warmUpText);
		setIntervalText(walkInterval, walkText);
		setIntervalText(runInterval, runText);
		setIntervalText(coolDownInterval, coolDownText);
		setStopAfterText(stopAfterCountGoal, stopAfterText);
		
		// clear out past clock info
		breakStart = 0;
		overallBreakTime = 0;
		// set to start times for all events
		timeStartedWarmUp = 0;
		timeStartedRunning = 0;
		timeStartedWalking = 0;
		timeStartedCoolDown = 0;
		// set to "already" times for all events
		timeAlreadyWarm = 0;
		timeAlreadyRan = 0;
		timeAlreadyWalked = 0;
		timeAlreadyCool = 0;

	}

	private ToggleButton warmUpToggle;
	private TextView warmUpText;

	public void onWarmUpToggleButtonClick(View view)
	{
    	EasyTracker.getTracker().sendEvent("ui-action", "button", "warmup", 0L);	    		
		logAppend(ENTER);

		if (warmUpToggle.isChecked() == true)
		{
			// use a warm-up interval
			useWarmUp = true;
	
			// warm-up button enabled and visible
			warmUpButton.setEnabled(true);
			warmUpButton.setVisibility(View.VISIBLE);
		}
		else
		{
			// do not use a warm-up interval
			useWarmUp = false;
	
			// warm-up button disabled and INvisible (but the space they take is still there although invisible)
			warmUpButton.setEnabled(false);
			warmUpButton.setVisibility(View.INVISIBLE);
		}
	}

	private ToggleButton runToggle;
	private TextView runText;

	public void onRunToggleButtonClick(View view)
	{
    	EasyTracker.getTracker().sendEvent("ui-action", "button", "run", 0L);	    		
		logAppend(ENTER);
		
		// The run and walk toggles are kept opposite, and runFirst follows whichever one is
		// checked.
		walkToggle.setChecked(!runToggle.isChecked());
		runFirst = runToggle.isChecked();
	}
	
	private ToggleButton walkToggle;
	private TextView walkText;
	
	public void onWalkToggleButtonClick(View view)
	{
    	EasyTracker.getTracker().sendEvent("ui-action", "button", "walk", 0L);	    		
		logAppend(ENTER);
		
		runToggle.setChecked(!walkToggle.isChecked());
		runFirst = !walkToggle.isChecked();
	}

	private ToggleButton stopAfterToggle;
	private TextView stopAfterText;

	public void onStopAfterToggleButtonClick(View view)
	{
    	EasyTracker.getTracker().sendEvent("ui-action", "button", "stopafter", 0L);	    		
		logAppend(ENTER);

		if (stopAfterToggle.isChecked() == true)
		{
			// use a stop after interval
			useStopAfter = true;
	
			// stop after button enabled and visible
			stopAfterButton.setEnabled(true);
			stopAfterButton.setVisibility(View.VISIBLE);
		}
		else
		{
			// do not use a stop after interval
			useStopAfter = false;
	
			// stop after button disabled and INvisible (but the space they take is still there although invisible)
			stopAfterButton.setEnabled(false);
			stopAfterButton.setVisibility(View.INVISIBLE);
		}
		
		updateIntervalGoalUI();
	}

	private void updateIntervalGoalUI()
	{
		TextView runIntervalSlash  = (TextView) findViewById(R.id.runIntervalSlash);
		TextView runIntervalGoal = (TextView) findViewById(R.id.runIntervalGoal);
		TextView walkIntervalSlash  = (TextView) findViewById(R.id.walkIntervalSlash);
		TextView walkIntervalGoal = (TextView) findViewById(R.id.walkIntervalGoal);

		if (useStopAfter == true)
		{
			// make sure the extra fields are now visible
			runIntervalSlash.setVisibility(View.VISIBLE);
			walkIntervalSlash.setVisibility(View.VISIBLE);
			runIntervalGoal.setVisibility(View.VISIBLE);
			walkIntervalGoal.setVisibility(View.VISIBLE);
			
			// update the goal count
			runIntervalGoal.setText(Integer.toString(stopAfterCountGoal));
			walkIntervalGoal.setText(Integer.toString(stopAfterCountGoal));
			
			// cool down is only offered together with "Stop After ..."
			coolDownToggle.setVisibility(View.VISIBLE);
			// make sure cool down is updated
			if (useCoolDown)
			{
				coolDownButton.setVisibility(View.VISIBLE);
			}
			else
			{
				coolDownButton.setVisibility(View.INVISIBLE);
			}
		}
		else // hide the extra fields
		{
			runIntervalSlash.setVisibility(View.INVISIBLE);
			walkIntervalSlash.setVisibility(View.INVISIBLE);
			runIntervalGoal.setVisibility(View.INVISIBLE);
			walkIntervalGoal.setVisibility(View.INVISIBLE);

			coolDownToggle.setVisibility(View.INVISIBLE);
			coolDownButton.setVisibility(View.INVISIBLE);
		}
	}
	
	private ToggleButton coolDownToggle;
	private TextView coolDownText;

	public void onCoolDownToggleButtonClick(View view)
	{
    	EasyTracker.getTracker().sendEvent("ui-action", "button", "cooldown", 0L);	    		
		logAppend(ENTER);

		if (coolDownToggle.isChecked() == true)
		{
			// use a cool down interval
			useCoolDown = true;
	
			// cool down button enabled and visible
			coolDownButton.setEnabled(true);
			coolDownButton.setVisibility(View.VISIBLE);
		}
		else
		{
			// do not use a cool down interval
			useCoolDown = false;
	
			// cool down button disabled and INvisible (but the space they take is still there although invisible)
			coolDownButton.setEnabled(false);
			coolDownButton.setVisibility(View.INVISIBLE);
		}
	}

	public void onWarmUpIntervalButtonClick(View view)
	{
    	EasyTracker.getTracker().sendEvent("ui-action", "setup", "WarmUpInterval", 0L);	    		
		logAppend(ENTER);

		// split the interval into minutes and seconds
		int minutes = (warmUpInterval / 60) / 1000;
		int seconds = (warmUpInterval / 1000) % 60;
		
		// create the Intent to call out "Get Interval" and wait for the result
		Intent i = new Intent(context, GetIntervalActivity.class);
		// provide the pending activity some of our current values
		i.putExtra(GetIntervalActivity._INTERVAL_TYPE, "Warm-up");
		i.putExtra(GetIntervalActivity._MINUTES, minutes);
		i.putExtra(GetIntervalActivity._SECONDS, seconds);
		// provide some page info in case we go into the help screen from Get Interval dialog
		i.putExtra("page", "Warm-up");
		startActivityForResult(i, REQ_WARMUP_INTERVAL);
	}

	public void onRunIntervalButtonClick(View view)
	{
    	EasyTracker.getTracker().sendEvent("ui-action", "setup", "RunInterval", 0L);	    		
		logAppend(ENTER);

		// split the interval into minutes and seconds
		int minutes = (runInterval / 60) / 1000;
		int seconds = (runInterval / 1000) % 60;

		// create the Intent to call out "Get Interval" and wait for the result
		Intent i = new Intent(context, GetIntervalActivity.class);
		// provide the pending activity some of our current values
		i.putExtra(GetIntervalActivity._INTERVAL_TYPE, "Run");
		i.putExtra(GetIntervalActivity._MINUTES, minutes);
		i.putExtra(GetIntervalActivity._SECONDS, seconds);
		// provide some page info in case we go into the help screen from Get Interval dialog
		i.putExtra("page", "Run");
		startActivityForResult(i, REQ_RUN_INTERVAL);
	}

	public void onWalkIntervalButtonClick(View view)
	{
    	EasyTracker.getTracker().sendEvent("ui-action", "setup", "WalkInterval", 0L);	    		
		logAppend(ENTER);

		// split the interval into minutes and seconds
		int minutes = (walkInterval / 60) / 1000;
		int seconds = (walkInterval / 1000) % 60;

		// create the Intent to call out "Get Interval" and wait for the result
		Intent i = new Intent(context, GetIntervalActivity.class);
		// provide the pending activity some of our current values
		i.putExtra(GetIntervalActivity._INTERVAL_TYPE, "Walk");
		i.putExtra(GetIntervalActivity._MINUTES, minutes);
		i.putExtra(GetIntervalActivity._SECONDS, seconds);
		// provide some page info in case we go into the help screen from Get Interval dialog
		i.putExtra("page", "Walk");
		startActivityForResult(i, REQ_WALK_INTERVAL);
	}

	public void onStopAfterButtonClick(View view)
	{
    	EasyTracker.getTracker().sendEvent("ui-action", "setup", "StopAfterSet", 0L);			
		logAppend(ENTER);

		// create the Intent to call out "Get Stop After Set" and wait for the result
		Intent i = new Intent(context, GetStopAfterSetActivity.class);
		// provide the pending activity some of our current values
		i.putExtra(GetStopAfterSetActivity._INTERVAL_TYPE, "Stop After");
		i.putExtra(GetStopAfterSetActivity._STOP_COUNT, stopAfterCountGoal);
		// provide some page info in case we go into the help screen from that dialog
		i.putExtra("page", "Stop After");
		startActivityForResult(i, REQ_STOP_AFTER_GOAL);
	}

	public void onCoolDownIntervalButtonClick(View view)
	{
    	EasyTracker.getTracker().sendEvent("ui-action", "setup", "CoolDownInterval", 0L);			
		logAppend(ENTER);

		// split the interval into minutes and seconds
		int minutes = (coolDownInterval / 60) / 1000;
		int seconds = (coolDownInterval / 1000) % 60;

		// create the Intent to call out "Get Interval" and wait for the result
		Intent i = new Intent(context, GetIntervalActivity.class);
		// provide the pending activity some of our current values
		i.putExtra(GetIntervalActivity._INTERVAL_TYPE, "Cool");
		i.putExtra(GetIntervalActivity._MINUTES, minutes);
		i.putExtra(GetIntervalActivity._SECONDS, seconds);
		// provide some page info in case we go into the help screen from Get Interval dialog
		i.putExtra("page", "Cool");
		startActivityForResult(i, REQ_COOL_DOWN_INTERVAL);
	}
	
	

	// ////////////////////////////////////////////////////////////////////////////////////////
	// Menu management methods
	// ////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		logAppend(ENTER);
		
		MenuInflater mi = new MenuInflater(this);
		mi.inflate(R.menu.options, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
		// the fourth menu item is only available while stopped
		menu.getItem(3).setEnabled( getCurrentState() == State.Stopped );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = true;

		switch (item.getItemId())
		{
			// show the help page
			case R.id.menu_help:
				
				logAppend(	"Menu, Help clicked");
				EasyTracker.getTracker().sendEvent("ui-action", "menu", "Help", 0L);	    		
				
				Intent help = new Intent(context, SimpleContentActivity.class);
				help.putExtra("file", "file:///android_asset/help_asset.html");
				// provide some page info
				help.putExtra("page", "Help");
				startActivity(help);
				break;
		
					
			case R.id.menu_about:
				
				logAppend(	"Menu, About clicked");
				EasyTracker.getTracker().sendEvent("ui-action", "menu", "About", 0L);	    		
				
			    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			    Fragment prev = getSupportFragmentManager().findFragmentByTag("about");
			    if (prev != null)
			    {
			        ft.remove(prev);
			    }
			    ft.addToBackStack(null);
			    // create and show the dialog
			    AboutDialogFragment.newInstance().show(ft, "about");
				break;
		
			case R.id.menu_ver_history:
				
				logAppend(	"Menu, Change Log clicked");
				EasyTracker.getTracker().sendEvent("ui-action", "menu", "ChangeLog", 0L);	    		

				Intent verHist = new Intent(context, SimpleContentActivity.class);
				verHist.putExtra("file", "file:///android_asset/version_notes_asset.html");
				// provide some page info
				verHist.putExtra("page", "ChangeLog");
				startActivity(verHist);
				break;
		
			case R.id.menu_prefs:
				
				logAppend(	"Menu, Settings clicked");
				EasyTracker.getTracker().sendEvent("ui-action", "menu", "Settings", 0L);	    		
				
				Intent preferencesActivity = new Intent(context, PrefsActivity.class);
				preferencesActivity.putExtra("net.bralaria.rwi.ttsAvailable", ttsAvailable);
				// provide some page info
				preferencesActivity.putExtra("page", "Settings");
				startActivity(preferencesActivity);
				break;
		
			case R.id.menu_license:
				
				logAppend(	"Menu, License clicked");
				EasyTracker.getTracker().sendEvent("ui-action", "menu", "License", 0L);	    		
				
				Intent eulaActivity = new Intent(context, SimpleContentActivity.class);
				eulaActivity.putExtra("file", "file:///android_asset/eula_asset.html");
				// provide some page info
				eulaActivity.putExtra("page", "License");
				startActivity(eulaActivity);
				break;
		
			case R.id.menu_privacy:
				
				logAppend(	"Menu, Privacy clicked");
				EasyTracker.getTracker().sendEvent("ui-action", "menu", "Privacy", 0L);	    		
				
				Intent privacyActivity = new Intent(context, SimpleContentActivity.class);
				privacyActivity.putExtra("file", "file:///android_asset/privacy_asset.html");
				// provide some page info
				privacyActivity.putExtra("page", "Privacy");
				startActivity(privacyActivity);
				break;
		
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}

		return retVal;
	}
	
	private Intent getStateIntent(String stateString)
	{
		Intent i = new Intent(context, AlarmService.class);
		i.putExtra("State", stateString);
		return i;
	}

	/**
	 * Every state except Stopped is also sent to AlarmService as a display string, which starts
	 * that service if it is not running.
	 */
	private void setCurrentState(State state)
	{
		currentState = state;
		switch (state)
		{
			case CoolDown:
				currentIntervalStatus.setText(R.string.coolDown);
				startService(getStateIntent("Cool Down"));
				break;
			case Running:
				currentIntervalStatus.setText(R.string.running);
				startService(getStateIntent("Running"));
				break;
			case Stopped:
				currentIntervalStatus.setText(R.string.stopped);
				break;
			case StoppedCoolDown:
				currentIntervalStatus.setText(R.string.stoppedCoolDown);
				startService(getStateIntent("Stopped ... Cool Down"));
				break;
			case StoppedRunning:
				currentIntervalStatus.setText(R.string.stoppedRunning);
				startService(getStateIntent("Stopped ... Running"));
				break;
			case StoppedWalking:
				currentIntervalStatus.setText(R.string.stoppedWalking);
				startService(getStateIntent("Stopped ... Walking"));
				break;
			case StoppedWarmUp:
				currentIntervalStatus.setText(R.string.stoppedWarmUp);
				startService(getStateIntent("Stopped ... Warm Up"));
				break;
			case Walking:
				currentIntervalStatus.setText(R.string.walking);
				startService(getStateIntent("Walking"));
				break;
			case WarmUp:
				currentIntervalStatus.setText(R.string.warmUp);
				startService(getStateIntent("Warm Up"));
				break;
			case WorkoutCompleted:
				currentIntervalStatus.setText(R.string.workoutCompleted);
				startService(getStateIntent("Workout Complete!"));
				break;
			default:
				currentIntervalStatus.setText(R.string.unknown);
				startService(getStateIntent("Unknown"));
				break;
		}
	}
	
	private State getCurrentState()
	{
		return currentState;
	}
	
///////////////////////////////////////////////////////////////////////////////////////
	// Phone state listening class
	///////////////////////////////////////////////////////////////////////////////////////
	class MyPhoneStateListener
	extends PhoneStateListener
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			super.onCallStateChanged(state, incomingNumber);

			// note the onPhone flag is checked in the begin method, which determines whether or not to speak or make noise
			switch (state)
			{
				// call has ended
				case TelephonyManager.CALL_STATE_IDLE:
					onPhone = false;
					break;
				// phone is ringing
				case TelephonyManager.CALL_STATE_RINGING:
					onPhone = true;
					break;
				// phone is off the hook
				case TelephonyManager.CALL_STATE_OFFHOOK:
					onPhone = true;
					break;
			}
		}
	}

} // End of RunWalkController.java
