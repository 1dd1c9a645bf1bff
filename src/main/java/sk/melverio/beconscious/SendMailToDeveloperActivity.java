/*
 * Builds a feedback screen that, when the activity is created, gathers a plain-text report into a
 * text view and later sends the user's message by email. The report is joined in this order: app
 * version and granted permissions, the app's settings, device details, display metrics and the
 * current time, with a hash line appended at the end. The send button runs sendMail, which adds
 * that report below the message only when the checkbox is ticked. The subject reuses the package
 * name that getAppInfo stores in a field, so getAppInfo has to run before any mail is sent.
 */
package sk.melverio.beconscious;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SendMailToDeveloperActivity extends AppCompatActivity{

	private Toolbar toolbar;

	Context context;
	EditText messageText;
	CheckBox includeInfoCheckBox;
	TextView infoTextView;
	Button sendButton;
	/**
	 * appPackageName is filled by getAppInfo and appended to the mail subject; infoTitle is loaded
	 * in onCreate and used as the report header in sendMail.
	 */
	String appPackageName = "", infoTitle = "";
	
	// Read MemInfo
	public static String readMemInfoLine() {
	    String load = null;
	    // Only the first line of /proc/meminfo is read; on an IOException the method returns null,
	    // which getDeviceInfo concatenates as the text "null".
	    try (RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r")) {
	        load = reader.readLine();
	    } catch (IOException ex) {
	    }
	    return load;
	}
	
	//Check microphone permission
    private String getMicrophoneStatus(){

		String ret = "";
		// A granted permission yields its display name and a missing one an empty string;
		// getAppInfo joins the storage and microphone results with a space.
		boolean permissionMissing = (ContextCompat.checkSelfPermission(SendMailToDeveloperActivity.this,Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED);
		if (permissionMissing == false) {ret="Microphone";}
		
    	return ret;
    }
		
	//Check storage permission
    private String getStorageStatus(){

		String ret = "";
		boolean permissionMissing = (ContextCompat.checkSelfPermission(SendMailToDeveloperActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
    	if (permissionMissing == false) {ret="Storage";}
    	
    	return ret;
    }

	
	public void sendMail()
	{
		String emailText;
		
		emailText = messageText.getText().toString();
		
		// The mail is refused only when the message is empty and the checkbox is unticked; a
		// message of just spaces is not empty, so it passes this check.
		if (emailText.equals("") && !includeInfoCheckBox.isChecked()) //nezadali ani text ani sskrtneny vypis
		{
			Toast.makeText(this,R.string.activity_poslatpripomienku_nezadanytext,Toast.LENGTH_LONG).show();
			return;
		}
		
		if (includeInfoCheckBox.isChecked())
		{
			emailText+="\n\n\n\n\n";
			emailText+="-------------------------------\n";
			emailText+=infoTitle+"\n";
			emailText+="-------------------------------\n";
			// The report is copied exactly as it is shown, hash line included, below five blank
			// lines and a dashed header.
			emailText+=infoTextView.getText().toString();
		}
		
	    Intent intent = new Intent(Intent.ACTION_SENDTO); 
	    // Each part is URI-encoded so that newlines, spaces and '&' in the subject or body do not
	    // break the mailto query. If getAppInfo failed, the subject is the string resource
	    // followed by an empty package name.
	    intent.setData(Uri.parse("mailto:"+Uri.encode("support@example.com") + "?subject=" + Uri.encode(getString(R.string.activity_poslatpripomienku_subject)+appPackageName) + "&body=" + Uri.encode(emailText)));
	    // Wrapping the intent in a chooser lets the user pick which mail app handles it.
	    startActivity(Intent.createChooser(intent, "e-mail..."));
	}
	
	public String getCurrentTime()
	{
	    String dateFormat = "dd.MM.yyyy   HH:mm:ss";
	    String localTime;

	    Date todayDate = Calendar.getInstance().getTime();
	    // SimpleDateFormat without an explicit locale formats with the device's default locale and
	    // time zone.
	    SimpleDateFormat dt = new SimpleDateFormat(dateFormat);
	    localTime = dt.format(todayDate);
	    
	    return "\nCurrent time: " + localTime + "\n";
	    
	}
	
	public String getDeviceInfo()
	{
		StringBuilder str = new StringBuilder();
		
		str.append(android.os.Build.VERSION.RELEASE);
		
		// Reflection walks the public constants of VERSION_CODES; because they are static, getInt
		// ignores the object argument. Every constant whose value equals SDK_INT has its name
		// added, so release "10" on API 29 gives "10  Q".
		for(Field fld : Build.VERSION_CODES.class.getFields())
		{
			// code stays -1 when reading a field fails, and -1 matches no SDK_INT, so a field that
			// cannot be read adds nothing.
			int code=-1;
			try 
			{
				code = fld.getInt(new Object());
		    }
			catch (IllegalArgumentException e) 
			{
		        e.printStackTrace();
		    } 
			catch (IllegalAccessException e) 
		    {
		        e.printStackTrace();
		    } 
			catch (NullPointerException e) 
		    {
		        e.printStackTrace();
		    }

			if (code == Build.VERSION.SDK_INT) 
			{
				str.append("  "); 
		        str.append(fld.getName());
			}
		}

		// Below API 23 the check is skipped and the report shows "disabled".
		boolean isBatteryOptimization=false;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) 
        {
            String packageName = this.getPackageName();
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            isBatteryOptimization = !pm.isIgnoringBatteryOptimizations(packageName);
         
    	}
               
		Intent intent = new Intent(Intent.ACTION_MAIN); 
		intent.addCategory(Intent.CATEGORY_HOME); 
		// Resolving a HOME intent finds the package of the launcher that would handle it, which is
		// reported as the launcher.
		ResolveInfo resolveInfo = this.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY); 
		String launcherPackageName = resolveInfo.activityInfo.packageName;
		
		String info = "\n"+getString(R.string.activity_poslatpripomienku_zariadenie)+"\n"; 
	    info+= "- Android: " + str.toString() + "\n";
	    info+= "- API: " + android.os.Build.VERSION.SDK_INT + "\n";
	    info+= "- Launcher: " + launcherPackageName + "\n";
	    info+= "- Manufacturer: " + Build.MANUFACTURER + "\n";
	    info+= "- Model: " + Build.MODEL + "\n";	    
	    info+= "- " + readMemInfoLine() + "\n";
	    info+= "- Locale: " + Resources.getSystem().getConfiguration().locale.toString() + "\n";
	    info+= "- battery optim: " + (isBatteryOptimization ? "enabled" : "disabled") + "\n";
	    info+= AudioPlayer.describeAudioMode(this)+"\n";
	    info+= AudioPlayer.describeRingerMode(this)+"\n";
	    
	    return info;
	    
	}
	
	public String getDisplayInfo()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int w,h,densityDPI; 
		float d, scaledDensity, xdpi, ydpi;
		
		w = metrics.widthPixels;
		h = metrics.heightPixels;
		d = metrics.density;
		densityDPI = metrics.densityDpi;
		scaledDensity = metrics.scaledDensity;
		xdpi = metrics.xdpi;
		ydpi = metrics.ydpi;
		
		String info = "\n"+getString(R.string.activity_poslatpripomienku_parametredisplaya)+"\n"; 
		info+= "- density: " + d + "\n"; //density: The logical density of the display.
		info+= "- densityDPI: " + densityDPI + "\n";
		info+= "- scaledDensity: " + scaledDensity + "\n"; 
		info+= "- widthPixels: " + w + "\n";
		info+= "- heightPixels: " + h + "\n";
		info+= "- xdpi: " + xdpi + "\n";
		info+= "- ydpi: " + ydpi + "\n";

		return info;
	}
	
	public String getAppInfo()
	{
	    String version="";
	    int vercode=0;
	    
	    try 
	    {
	    	// This uses the context field, which onCreate sets before building the report. If the
	    	// lookup throws, the empty catch leaves version empty, vercode 0 and appPackageName
	    	// unchanged.
	    	Context context = this.context;
	    	PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	    	version = packageInfo.versionName;
	    	vercode = packageInfo.versionCode;
	    	appPackageName = packageInfo.packageName;
	    } 
	    catch (Exception e) 
	    {
	    
	    }
	    
	    String info = getString(R.string.activity_poslatpripomienku_aplikacia)+"\n"; 
	    info += "- " + appPackageName + "\n";
	    info += "- version: "+ version + "\n";
	    info += "- vercode: "+ Integer.toString(vercode)+ "\n";
	    // The permissions line is written only on API 23 and above.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) 
	    {	    	
		    info += "- permissions: "+ getStorageStatus()+" "+ getMicrophoneStatus()+ "\n";
	    }
	    return info;
	}
	
    public String getSettingsInfo(Context context)
    {
		// The context parameter is used only for this header; the criteria and time-window
		// descriptions below are built with the activity itself.
		String info = "\n"+context.getString(R.string.activity_poslatpripomienku_nastavenie)+"\n"; 
	    info += "- language: " + AppSettings.language + "\n";
	    info += "- view: th:" + AppSettings.theme + ", clr:" + AppSettings.colour + "\n";
	    info += "- notif: enab:" + (AppSettings.showNotifications ? "1":"0") + "\n";
	    info += "- method: " + AppSettings.method + "\n";
	    info += "- action: " + (AppSettings.alarmEnabled ? "enabled" : "disabled") + "\n";
	    info += "- volume: speakers: "+AppSettings.loudspeakerVolume+", headset: "+AppSettings.headsetVolume+"\n";
	    
	    info += "- Eckhart Tolle: \n" +
				"          betw_min: "+AppSettings.etMinSeconds+" sec\n"+
				"          betw_max: "+AppSettings.etMaxSeconds+" sec\n"+
				"          sound_han: "+AppSettings.soundEtHereAndNow+"\n"+
				"          criteria: "+AppSettings.getCriteriaDescription(this, "et")+"\n"+
				"          etw: \n"+AppSettings.getEtwDescription(this, "et")+"\n";

	    
	    info += "- G.I.Gurdjieff: \n" +
				"          betw_min: "+AppSettings.gigBetweenMin+" sec\n"+
				"          betw_max: "+AppSettings.gigBetweenMax+" sec\n"+
				"          duration_min: "+AppSettings.gigDurationMin+" sec\n"+
				"          duration_max: "+AppSettings.gigDurationMax+" sec\n"+
				"          sound_stop: "+AppSettings.soundGigStop+"\n"+
				"          sound_cont: "+AppSettings.soundGigContinue+"\n"+
				"          criteria: "+AppSettings.getCriteriaDescription(this, "gig")+"\n"+
				"          etw: \n"+AppSettings.getEtwDescription(this, "gig")+"\n";
	    
	    return info;
    }

    public String appendHash(String text)
    {
    	int n = 0;
    	
    	// An empty text gives "Hash: 0". Otherwise the value is 13 times String.hashCode in int
    	// arithmetic, which may wrap; for "a" that is 13 * 97 = 1261.
    	if (!text.equals("")) {n=text.hashCode();}
    	
    	return text + "Hash: "+(13 * n);
    }
	
    @Override
    public void onBackPressed()
    {
    	// finish is called before the superclass handles the back press.
    	finish();
    	super.onBackPressed();
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
		// The theme and locale are applied before super.onCreate and setContentView, so the layout
		// inflates with them.
		setTheme(AppSettings.themeId);
	    LocaleHelper.applyLocale(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_mail_to_developer);
        
        // This must come before the report is built, because getAppInfo reads this field.
        context = this;

        infoTitle = getString(R.string.activity_poslatpripomienku_infotitle);
        
		toolbar = findViewById(R.id.toolbar_main);
		AppSettings.styleToolbar(toolbar, this);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.title_activity_poslat_pripomienku));

		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        infoTextView= findViewById(R.id.tvPoslatPripomienkuParametre1);
        messageText= findViewById(R.id.edPoslatPripomienkuText1);
        includeInfoCheckBox= findViewById(R.id.cbPoslatPripomienkuPrilozitInfo1);
        
        // Java evaluates the operands from left to right, so getAppInfo runs first and sets
        // appPackageName. The report is built only once per creation and is not refreshed
        // afterwards.
        infoTextView.setText(appendHash(getAppInfo()+getSettingsInfo(this)+getDeviceInfo()+getDisplayInfo()+getCurrentTime()));
        
        sendButton= findViewById(R.id.btPoslatPripomienkuPoslat1);
        sendButton.setOnClickListener(new View.OnClickListener() 
        {
        	@Override
        	public void onClick(View v) 
        	{
    				sendMail();
        	}
        });
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// No menu is inflated; returning true still lets the toolbar show the home navigation.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// android.R.id.home is sent when the toolbar's back icon is pressed, and it closes the
		// activity.
		if (item.getItemId()==android.R.id.home) 
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}	    
}
