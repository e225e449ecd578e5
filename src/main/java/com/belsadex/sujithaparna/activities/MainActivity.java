/*
 * Single-activity screen that gates the app behind a chain of steps. onCreate sets up the layout,
 * toolbar and an interstitial ad, then asks for storage permission. Only when every permission is
 * granted does it start VersionCheckTask, which calls back onVersionLoaded or onError. A newer
 * server version shows a blocking update dialog; otherwise a password dialog opens HomeFragment
 * when the entered text matches. Back presses and onPause depend on which fragment is shown, and
 * the interstitial is shown right before the activity finishes.
 */
package com.belsadex.sujithaparna.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.belsadex.sujithaparna.AppPackage;
import com.belsadex.sujithaparna.MyApplication;
import com.belsadex.sujithaparna.R;
import com.belsadex.sujithaparna.utils.AppResources;
import com.belsadex.sujithaparna.utils.AppUtils;
import com.belsadex.sujithaparna.utils.permissions.Permission;
import com.belsadex.sujithaparna.utils.permissions.PermissionBuilder;
import com.belsadex.sujithaparna.utils.permissions.PermissionCallback;
import com.belsadex.sujithaparna.utils.permissions.PermissionHelper;
import com.belsadex.sujithaparna.utils.permissions.PermissionListener;
import com.belsadex.sujithaparna.tasks.VersionCheckTask;
import com.belsadex.sujithaparna.fragments.DownloadStoryFragment;
import com.belsadex.sujithaparna.fragments.HomeFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.lang.reflect.Field;

public class MainActivity extends AppCompatActivity implements VersionCheckTask.VersionCheckListener {

    private Context context;
    private CoordinatorLayout coordinatorLayout;
    private Snackbar snackbar;
    private AppCompatActivity activity;
    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbar;
    private FragmentManager fragmentManager;

    private InterstitialAd interstitialAd;

    // Shared Preferences
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Evaluated when the activity object is constructed, so MyApplication.onCreate must already
     * have set the singleton.
     */
    AppResources dataManager = MyApplication.getInstance().getDataManager();

    /**
     * Variables used for checking the version
     */
    private int currentVersion = 0;
    private int latestVersion = 0;
    private String versionName = "";

    /**
     * Set by the first back press on HomeFragment and cleared by resetBackPressedRunnable, giving
     * a two-second window for the second press.
     */
    private boolean backPressedOnce = false;
    private Handler handler = new Handler();
    private final Runnable resetBackPressedRunnable = new Runnable() {
        @Override
        public void run() {
            backPressedOnce = false;
        }
    };

    /**
     * The interstitial is loaded once here; showInterstitialAd shows it only if that single load
     * has finished.
     */
    private void initAds() {
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    private void findCoordinatorLayout() {
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.cl_main);
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitleEnabled(false);

        // The toolbar is registered as the action bar and then hidden; the options menu still
        // inflates against it.
        activity.setSupportActionBar(toolbar);
        toolbar.setVisibility(View.GONE);

        // Reads Toolbar's private title TextView by reflection to apply the app typeface; if the
        // field is missing or not accessible, the error is printed and the default font stays.
        try {
            Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
            titleField.setAccessible(true);
            TextView barTitleView = (TextView) titleField.get(toolbar);
            barTitleView.setTypeface(dataManager.getTypeface());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }


    private void requestStoragePermission() {
        try {
            // Request code 200 comes back through onRequestPermissionsResult, which hands it to
            // PermissionBuilder so the listeners below run.
            PermissionBuilder.getInstance()
                    .setRequestCode(200)
                    .setPermissions(Permission.WRITE_EXTERNAL_STORAGE, Permission.READ_EXTERNAL_STORAGE)
                    .setShowRationale(true)
                    .setRationaleListener(new PermissionCallback() {
                        @Override
                        public void onRationaleRequired(final PermissionResult decision) {
                            // Lets AppUtils explain why storage is needed before the system
                            // prompt, passing the decision object so the user's choice can
                            // continue or stop the request.
                            AppUtils.showStoragePermissionDialog(activity, decision);
                        }
                    })
                    .setFinishedListener(new PermissionListener() {
                        @Override
                        public void onFinished(boolean isAllPermissionGranted, boolean isNeverAskEnabled) {
                            PermissionHelper.resetPermissionRequest(MainActivity.this, Permission.WRITE_EXTERNAL_STORAGE);
                            // With "never ask again" set, the system prompt can't appear, so the
                            // app settings page for this package is opened instead.
                            if (isNeverAskEnabled) {
                                PermissionHelper.openAppSettings(activity,
                                        AppPackage.class.getPackage().getName());
                            } else {
                                // A partial or full denial without "never ask" ends the chain
                                // here, and the version check never starts.
                                if (isAllPermissionGranted) {
                                    checkVersion();
                                }
                            }
                        }
                    })
                    .request(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Check for latest version
    private void checkVersion() {
        // The progress dialog stays up until onVersionLoaded or onError hides it, and it can't be
        // dismissed by the user.
        AppUtils.showProgressDialog(activity, getString(R.string.lbl_please_wait), false);
        new VersionCheckTask(activity, this).execute();
    }

    private void showInterstitialAd(){
        // Does nothing if the ad has not finished loading, so closing the app never waits on an
        // ad.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * <p>
     * Show error dialog.
     * </p>
     */
    @Override
    public void onError(final String message) {
        // Error path of VersionCheckTask; the dialog has no cancel, so the user must press OK.
        AppUtils.hideProgressDialog();
        final AlertDialog.Builder errorDialog = new AlertDialog.Builder(activity);
        errorDialog.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.lbl_ok), null);
        final AlertDialog dialog = errorDialog.create();
        dialog.show();
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The listener is attached after show() because getButton returns the button only once the
        // dialog exists; it replaces the default close behaviour.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Case-insensitive match against the no-internet text opens wireless settings and
                // keeps the app running; any other message shows the ad and closes the activity.
                if (message.equalsIgnoreCase(activity.getResources().getString(R.string.msg_no_internet))) {
                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    activity.startActivity(intent);
                } else {
                    showInterstitialAd();
                    activity.finish();
                }
                dialog.dismiss();
            }
        });
    }


    @Override
    public void onVersionLoaded(String latestVersionCode, String latestVersionName, final String password, final String masterPassword) {
        // Success path of VersionCheckTask, giving the latest version code and name and the two
        // passwords.
        AppUtils.hideProgressDialog();
        try {
            // If the package lookup fails, currentVersion keeps its previous value (0 on first
            // use) and the comparison below uses that.
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            latestVersion = Integer.parseInt(latestVersionCode);
            versionName = latestVersionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Example: server code "12" and installed versionCode 10 gives 12 > 10, so the update
        // dialog is shown; equal or older codes go to the password dialog.
        if (latestVersion > currentVersion) {

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.youAreNotUpdatedTitle));
            builder.setMessage(activity.getString(R.string.youAreNotUpdatedMessage) + " " + versionName + activity.getString(R.string.youAreNotUpdatedMessage1));
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    dialog.cancel();
                }
            });
            builder.show();
        } else {
            // commit writes synchronously, so the master password is stored before the dialog
            // appears.
            prefsEditor.putString("Bundle_MasterPassword", masterPassword);
            prefsEditor.commit();
            //Show custom password dialog
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
            View v = activity.getLayoutInflater().inflate(R.layout.view_item_password_dialog, null);
            builder.setView(v);
            final TextInputEditText passwordInput = (TextInputEditText) v.findViewById(R.id.et_password);
            final TextInputLayout passwordLayout = (TextInputLayout) v.findViewById(R.id.til_password);
            builder.setMessage(activity.getString(R.string.lbl_enter_password));
            // A null listener here, overridden after show(), stops the dialog from closing on OK,
            // so a wrong entry can show an error in place.
            builder.setPositiveButton(activity.getString(R.string.lbl_ok), null);
            builder.setNegativeButton(activity.getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showInterstitialAd();
                    activity.finish();
                }
            });
            final android.support.v7.app.AlertDialog dialog = builder.create();
            dialog.show();
            // Back presses and outside taps can't close the dialog, so only OK with a correct
            // password or Cancel leaves it.
            dialog.setCancelable(false);
            Button buttonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            buttonPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The typed text is trimmed and compared case-sensitively; only an exact
                    // non-empty match opens HomeFragment.
                    if (password != null && !"".equalsIgnoreCase(password)) {
                        String entPassword = passwordInput.getText().toString().trim();
                        if (entPassword != null && !"".equalsIgnoreCase(entPassword) && entPassword.equals(password)) {
                            // Disabling the input layout before dismissing prevents further edits
                            // while the fragment loads.
                            passwordLayout.setEnabled(false);
                            dialog.dismiss();
                            showHomeFragment();
                        } else {
                            // Both an empty and a wrong entry show the same message, and the
                            // dialog stays open for another try.
                            passwordLayout.setError(getString(R.string.msg_password_empty));
                        }
                    }
                }
            });
        }
    }

    public void showSnackbar(String message) {
        // Anchored to the CoordinatorLayout found in onCreate; calling this before
        // findCoordinatorLayout has no view to attach to.
        snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.setDuration(Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every finger lift anywhere in the activity hides the soft keyboard, and the event is
        // still passed on so normal touch handling continues.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                try {
                    InputMethodManager imm = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // With no focused view getCurrentFocus gives null, and the resulting exception
                    // is caught and printed.
                    imm.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Adds the fragment to the back stack under its class name, the tag that onBackPressed uses to
     * detect the home screen.
     */
    public void showHomeFragment() {
        HomeFragment fragment = new HomeFragment();
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_body, fragment, HomeFragment.class.getSimpleName());
            fragmentTransaction.addToBackStack(HomeFragment.class.getSimpleName());
            fragmentTransaction.commit();
        }
    }

    /**
     * super.onBackPressed is never called, so the activity only closes through the double-press
     * path on HomeFragment.
     */
    @Override
    public void onBackPressed() {
        //Close Application on "Second" back press only at HomeFragment
        try {
            // First press sets the flag and shows a snackbar; a second press within 2000 ms shows
            // the ad and finishes. After the delay the runnable clears the flag, and the next
            // press starts over.
            if (AppUtils.isFragmentShown(activity, HomeFragment.class.getSimpleName())) {
                if (backPressedOnce) {
                    showInterstitialAd();
                    activity.finish();
                } else {
                    backPressedOnce = true;
                    showSnackbar(getString(R.string.msg_err_press_once_again_to_exit));
                    handler.postDelayed(resetBackPressedRunnable, 2000L);
                }
            } else if(AppUtils.isFragmentShown(activity, DownloadStoryFragment.class.getSimpleName())){
                // While DownloadStoryFragment's back button is hidden, the press is ignored, so
                // the user can't leave that screen mid-action.
                if(DownloadStoryFragment.fabBack.getVisibility() == View.VISIBLE){
                    fragmentManager.popBackStack();
                }
            } else if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        fragmentManager = getSupportFragmentManager();
        activity = this;
        context = this;

        //Initialize shared preference variables
        prefs = activity.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Order matters: the coordinator layout and toolbar must exist before ads and the
        // permission chain that leads to dialogs and fragments.
        findCoordinatorLayout();
        setupToolbar();
        initAds();

        //Request for Storage permission and other required permissions
        requestStoragePermission();

    }

    /**
     * Both items are hidden from the menu, so onOptionsItemSelected only sees them if they are
     * shown again elsewhere.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        menu.findItem(R.id.action_settings).setVisible(false);
        menu.findItem(R.id.action_download).setVisible(false);
        return true;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home and settings items fall through to return false, meaning not handled; all other
        // IDs go to the superclass.
        switch (id) {
            case android.R.id.home:
            case R.id.action_settings:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return false;
    }

    @Override protected void onPause() {
        super.onPause();
        // HomeFragment's shared player is paused, not released, when the activity leaves the
        // foreground, so it can be resumed later.
        if(HomeFragment.mediaPlayer != null){
            HomeFragment.mediaPlayer.pause();
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //Forward results to the permission request handler
        PermissionBuilder.handleRequestResult(this, requestCode, permissions, grantResults);
    }
}
