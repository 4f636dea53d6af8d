/*
 * Keeps the current color theme in a static index and applies it to activities.
 * onActivityCreateSetTheme loads the index from Client on its first call and, on every call, sets
 * the matching style and, on Android M and later, the bar colors. changeToTheme and changeNight
 * update Client and sTheme, then start an activity so the new style takes effect. setTheme applies
 * a given index to one activity without touching the stored value. The index doubles as a position
 * in sAstyle, so the constants and the array order must stay in step.
 */
package ru.elbedex.www.elbedex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.io.File;

import ru.elbedex.www.elbedex.MainActivity;
import ru.elbedex.www.elbedex.R;
import ru.elbedex.www.elbedex.user.Client;

public class ChangeTheme
{
	/**
	 * Theme indexes; each value is also the position of its style in sAstyle and is what
	 * changeToTheme hands to Client.
	 */
	public static final int THEME_DEFAULT = 0;
	public static final int THEME_DARK = 1;
	public static final int THEME_PINK = 2;
	public static final int THEME_TEAL = 3;
	public static final int THEME_BLUEGRAY = 4;
	public static final int THEME_DEEPPURPLE = 5;
	public static final int THEME_ORANGE = 6;
	public static final int THEME_INDIGO = 7;
	public static final int THEME_RED = 8;
    /**
     * A file name inside the app's internal files directory; getBackgroundFile builds the full
     * path from it.
     */
    public static final String BACKGROUND_PATH = "my_background.jpg";

	/**
	 * Styles ordered by theme index: THEME_TEAL is 3, so sAstyle[3] is AppThemeTeal. Adding a
	 * theme means adding a constant and a style at the same position.
	 */
	private static final int[] sAstyle = {R.style.AppTheme, R.style.AppThemeDark, R.style.AppThemePink, R.style.AppThemeTeal, R.style.AppThemeBlueGray, R.style.AppThemeDeepPurple, R.style.AppThemeOrange, R.style.AppThemeIndigo, R.style.AppThemeRed};
	/**
	 * Set once the index has been read from Client, so later activity starts reuse sTheme instead
	 * of reading it again; it stays set for the life of the process.
	 */
	private static boolean sThemeLoaded = false;
	/**
	 * The current theme index, shared by every activity in the process.
	 */
	private static int sTheme = THEME_DEFAULT;

	/**
	 * Saves the new index in sTheme and Client, then starts MainActivity with
	 * FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing MainActivity in the task are
	 * closed. This method itself does not call finish on the caller.
	 */
	public static void changeToTheme(Activity activity, int theme)
	{
		sTheme = theme;
		Client.getInstance(activity).setTheme(sTheme);

		final Intent intent = new Intent(activity, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

    /**
     * Stores the night flag, then takes sTheme back from Client, so the resulting index is
     * whatever Client.getTheme returns after the change. The current activity is then closed, and
     * a fresh instance of the same class is started so the activity is recreated.
     */
    public static void changeNight(Activity activity, boolean night)
    {
        Client.getInstance(activity).setThemeNight(night);
        sTheme = Client.getInstance(activity).getTheme();

        activity.finish();
        activity.startActivity(new Intent(activity, activity.getClass()));
    }

    /**
     * Returns the style for the current index; sTheme must be 0 to 8, or the array lookup throws.
     */
    public static int getStyles()
	{
		return sAstyle[sTheme];
	}

	/**
	 * Only the dark theme gets the dark dialog style; all the others share the light one.
	 */
	public static int getStylesDialog() {
		return sTheme == THEME_DARK ? R.style.AppThemeDialogDark : R.style.AppThemeDialogLight;
	}

	public static int getTheme() {
		return sTheme;
	}


	/**
	 * Applies the current theme to an activity. Activity.setTheme affects only views inflated
	 * after it, so this belongs before setContentView. The first call in the process reads the
	 * index from Client.
	 */
	public static void onActivityCreateSetTheme(Activity activity)
    {
		if (!sThemeLoaded) {
			sTheme = Client.getInstance(activity).getTheme();
			sThemeLoaded = true;
		}

        // default shares the THEME_DEFAULT branch, so an unknown index gets AppTheme here while
        // sTheme itself keeps the unknown value.
        switch(sTheme) {
            default:
            case THEME_DEFAULT:
            	activity.setTheme(R.style.AppTheme);
	            // The application context gets the same style, so views built from it resolve the
	            // same attributes.
	            activity.getApplicationContext().setTheme(R.style.AppTheme);

	            // Bar colors are set only on Android M (API 23) and later; older devices get no
	            // bar color call.
	            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
		            activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
		            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
	            }
                break;
            case THEME_DARK:
            	activity.setTheme(R.style.AppThemeDark);
	            activity.getApplicationContext().setTheme(R.style.AppThemeDark);

	            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
		            // Dark is the only theme with two different bar colors: a black navigation bar
		            // and a status bar from dtcolorPrimaryLight. The others use one dark shade for
		            // both.
		            activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorBlack));
		            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.dtcolorPrimaryLight));
	            }
                break;
            case THEME_PINK:
            	activity.setTheme(R.style.AppThemePink);
	            activity.getApplicationContext().setTheme(R.style.AppThemePink);

	            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
		            activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkPink));
		            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkPink));
	            }
                break;
	        case THEME_BLUEGRAY:
		        activity.setTheme(R.style.AppThemeBlueGray);
		        activity.getApplicationContext().setTheme(R.style.AppThemeBlueGray);

		        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
			        activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkBlueGray));
			        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkBlueGray));
		        }
		        break;
	        case THEME_TEAL:
		        activity.setTheme(R.style.AppThemeTeal);
		        activity.getApplicationContext().setTheme(R.style.AppThemeTeal);

		        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
			        activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkTeal));
			        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkTeal));
		        }
		        break;
	        case THEME_DEEPPURPLE:
		        activity.setTheme(R.style.AppThemeDeepPurple);
		        activity.getApplicationContext().setTheme(R.style.AppThemeDeepPurple);

		        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
			        activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkDeepPurple));
			        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkDeepPurple));
		        }
		        break;
	        case THEME_ORANGE:
		        activity.setTheme(R.style.AppThemeOrange);
		        activity.getApplicationContext().setTheme(R.style.AppThemeOrange);

		        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
			        activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkOrange));
			        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkOrange));
		        }
		        break;
	        case THEME_INDIGO:
		        activity.setTheme(R.style.AppThemeIndigo);
		        activity.getApplicationContext().setTheme(R.style.AppThemeIndigo);

		        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
			        activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkIndigo));
			        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkIndigo));
		        }
		        break;
	        case THEME_RED:
		        activity.setTheme(R.style.AppThemeRed);
		        activity.getApplicationContext().setTheme(R.style.AppThemeRed);

		        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
			        activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkRed));
			        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkRed));
		        }
		        break;
        }
    }

    /**
     * Applies the given index to one activity without reading or changing sTheme or Client, and
     * without touching the application context. Unknown values get AppTheme, as above.
     */
    public static void setTheme(Activity activity, int theme) {

        switch(theme) {
            default:
            case THEME_DEFAULT:
                activity.setTheme(R.style.AppTheme);
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		            activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
		            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
	            }
                break;
            case THEME_DARK:
	            activity.setTheme(R.style.AppThemeDark);
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		            activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorBlack));
		            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.dtcolorPrimaryLight));
	            }
                break;
            case THEME_PINK:
	            activity.setTheme(R.style.AppThemePink);
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		            activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkPink));
		            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkPink));
	            }
                break;
	        case THEME_BLUEGRAY:
		        activity.setTheme(R.style.AppThemeBlueGray);
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			        activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkBlueGray));
			        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkBlueGray));
		        }
		        break;
	        case THEME_TEAL:
		        activity.setTheme(R.style.AppThemeTeal);
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			        activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkTeal));
			        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkTeal));
		        }
		        break;
	        case THEME_DEEPPURPLE:
		        activity.setTheme(R.style.AppThemeDeepPurple);
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			        activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkDeepPurple));
			        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkDeepPurple));
		        }
		        break;
	        case THEME_ORANGE:
		        activity.setTheme(R.style.AppThemeOrange);
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			        activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkOrange));
			        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkOrange));
		        }
		        break;
	        case THEME_INDIGO:
		        activity.setTheme(R.style.AppThemeIndigo);
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			        activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkIndigo));
			        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkIndigo));
		        }
		        break;
	        case THEME_RED:
		        activity.setTheme(R.style.AppThemeRed);
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			        activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkRed));
			        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDarkRed));
		        }
		        break;
        }
    }

    /**
     * Builds the path of the background image in internal storage; the File is only a path, and
     * the image may not exist yet.
     */
    public static File getBackgroundFile(Context context){
        return new File(context.getFilesDir() + "/" + BACKGROUND_PATH);
    }
}
