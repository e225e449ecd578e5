/*
 * Shows a full-screen photo slideshow with looping background music and a floating action menu for
 * music, share, download and auto-swipe. onCreateView finds the views, sets up the toolbar, player
 * and listeners, then starts a PhotoListLoader. Its onPhotosLoaded callback stores the photos and
 * share text and builds the pager, while onError only reports the message. A Handler keeps
 * reposting autoSwipeRunnable, which advances currentPage, and the page listener writes the same
 * field back when the user swipes. Share and download first pass a master-password dialog whose
 * success is kept in a static flag, so the dialog is not asked again in the same process.
 */
package com.belsadex.sujithaparna.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.belsadex.sujithaparna.MyApplication;
import com.belsadex.sujithaparna.R;
import com.belsadex.sujithaparna.adapters.HomePagerAdapter;
import com.belsadex.sujithaparna.models.MediaItem;
import com.belsadex.sujithaparna.components.ExtendedViewPager;
import com.belsadex.sujithaparna.utils.AppResources;
import com.belsadex.sujithaparna.utils.AppUtils;
import com.belsadex.sujithaparna.utils.Logger;
import com.belsadex.sujithaparna.loaders.PhotoListLoader;
import com.belsadex.sujithaparna.loaders.PhotoListLoader.PhotoListView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.pager.transforms.PagerTransformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class HomeFragment extends Fragment implements PhotoListView {
	public static String TAG = "Fragment_Home";
	/**
	 * Static, so it holds the most recently logged step across every instance of this fragment.
	 */
	public static String lastAction = "";
	/**
	 * Static and shared by all instances; initMediaPlayer replaces it on each view creation and
	 * onDestroyView stops it.
	 */
	public static MediaPlayer mediaPlayer = new MediaPlayer();
	AppCompatActivity activity;
	FragmentManager fragmentManager;
	/**
	 * Taken from the application singleton; it supplies the typeface of the page counter.
	 */
	AppResources dataStore = MyApplication.getInstance().getDataManager();
	SharedPreferences preferences;
	CollapsingToolbarLayout collapsingToolbar;
	Toolbar toolbar;
	private ExtendedViewPager viewPager;
	private HomePagerAdapter pagerAdapter;
	Bundle arguments;
	private TextView countText;
	private FloatingActionButton playFab, downloadFab, shareFab, autoSwipeFab;
	private FloatingActionMenu fabMenu;
	private String shareText, masterPassword;
	private ArrayList<MediaItem> photos = new ArrayList<MediaItem>();
	/**
	 * Starts true, so the slideshow runs as soon as the pager is filled; the auto-swipe FAB
	 * toggles it.
	 */
	private boolean autoSwipeEnabled = true;
	/**
	 * swipeInterval is in milliseconds, so 10000 means 10 s between advances. currentPage is
	 * written both by the runnable and by the page listener, so automatic advances continue from a
	 * page the user picked by hand.
	 */
	private int swipeInterval = 10000, currentPage = 0;
	private Handler handler;
	/**
	 * Static, so one successful password entry stays valid for every later instance in the same
	 * process.
	 */
	private static boolean passwordVerified = false;

	/**
	 * Advances the view pager automatically
	 */
	Runnable autoSwipeRunnable = new Runnable() {
		public void run() {
			// Each run reposts itself, so one post keeps the slideshow going until the flag is
			// cleared or onPause removes the pending post.
			if (autoSwipeEnabled) {
				// pagerAdapter.getCount() is the page count, photos.size() + 1, so the last valid
				// index is photos.size(). From there the next tick wraps to 0.
				if (pagerAdapter.getCount() - 1 == currentPage) {
					currentPage = 0;
				} else {
					currentPage++;
				}
				viewPager.setCurrentItem(currentPage, true);
				handler.postDelayed(this, swipeInterval);
			} else {
				// When disabled, this drops any pending posts without reposting, so the chain ends
				// here.
				handler.removeCallbacks(autoSwipeRunnable);
			}
		}
	};

	/**
	 * Listener for View Pager page select
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Keeps the runnable in step with the page the user chose.
			currentPage = position;
			// With 3 photos the pager has 4 pages, so selecting index 2 passes 3 and 4 to the
			// format string.
			countText.setText(String.format(activity.getString(R.string.lbl_index_count), (currentPage + 1),
					pagerAdapter.getCount()));
			// Index photos.size() is the extra page after the last photo. The FAB menu is hidden
			// there, so share and download, which index photos by the current item, are reachable
			// only on photo pages.
			if (position == photos.size()) {
				fabMenu.setVisibility(View.GONE);
			} else {
				fabMenu.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_home, container, false);
		lastAction = "onCreateView";
		Logger.log(TAG, lastAction);
		// Order matters: views must be found before the toolbar, listeners and pager use them, and
		// setupListeners creates the handler that setupPhotoPager posts to once the loader
		// delivers.
		findViews(rootView);
		setupActionBar();
		initMediaPlayer();
		setupListeners();
		loadPhotoList();
		return rootView;
	}

	private void initMediaPlayer() {
		// Releases the previous static player before replacing it. MediaPlayer.create
		// returns null if the resource cannot be prepared, and the next line would then throw.
		if (mediaPlayer != null) mediaPlayer.release();
		// The player is created fresh on each view creation because onDestroyView stops the old
		// one, and a stopped player cannot start again without being prepared.
		mediaPlayer = MediaPlayer.create(activity, R.raw.sita_kalyanam);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setLooping(true);
	}

	private void setupListeners() {
		handler = new Handler();
		playFab.setOnClickListener(fabClickListener);
		downloadFab.setOnClickListener(fabClickListener);
		shareFab.setOnClickListener(fabClickListener);
		// The menu shares this listener, so opening it refreshes the play button's icon and label.
		fabMenu.setOnClickListener(fabClickListener);
		autoSwipeFab.setOnClickListener(fabClickListener);
		countText.setTypeface(dataStore.getTypeface());
		// Stored password under this key, with a fixed default when the key is absent; the OK
		// handler compares the input to it.
		masterPassword = preferences.getString("Bundle_MasterPassword", "YOUR_MASTER_PASSWORD");
	}

	/**
	 * Listener for FAB click
	 */
	View.OnClickListener fabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.fam_home:
				// Syncs the play FAB with the real player state on each menu click: the pause icon
				// while playing, the play icon otherwise.
				boolean isPlaying = mediaPlayer.isPlaying();
				if (isPlaying) {
					playFab.setImageResource(R.drawable.ic_action_pause);
					playFab.setLabelText(activity.getString(R.string.lbl_pause));
				} else {
					playFab.setImageResource(R.drawable.ic_action_play);
					playFab.setLabelText(activity.getString(R.string.lbl_play));
				}
				break;
			case R.id.fab_play:
				// Toggles playback; the icon and label then show the action the next tap will
				// perform.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					playFab.setImageResource(R.drawable.ic_action_play);
					playFab.setLabelText(activity.getString(R.string.lbl_play));
				} else {
					mediaPlayer.start();
					playFab.setImageResource(R.drawable.ic_action_pause);
					playFab.setLabelText(activity.getString(R.string.lbl_pause));
				}
				break;
			case R.id.fab_share:
				checkPasswordThenRun(shareFab);
				break;
			case R.id.fab_download:
				checkPasswordThenRun(downloadFab);
				break;
			case R.id.fab_auto_swipe:
				// Turning auto-swipe off cancels pending advances. Turning it on waits one full
				// interval before the first advance.
				if (autoSwipeEnabled) {
					autoSwipeFab.setImageResource(R.drawable.ic_action_swipe_enabled);
					autoSwipeEnabled = false;
					handler.removeCallbacks(autoSwipeRunnable);
				} else {
					autoSwipeFab.setImageResource(R.drawable.ic_action_swipe_disbled);
					autoSwipeEnabled = true;
					handler.postDelayed(autoSwipeRunnable, swipeInterval);
				}
				break;
			default:
				break;
			}
		}
	};

    /**
     * Check password before running FAB action
     */
	private void checkPasswordThenRun(final FloatingActionButton fab) {
		// Stops the slideshow so the current item, which share and download act on, cannot change
		// while the dialog is open.
		handler.removeCallbacks(autoSwipeRunnable);
		if (!passwordVerified) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			View dialogView = activity.getLayoutInflater().inflate(R.layout.view_item_password_dialog, null);
			builder.setView(dialogView);
			final TextInputEditText passwordInput = (TextInputEditText) dialogView
					.findViewById(R.id.et_password);
			final TextInputLayout passwordLayout = (TextInputLayout) dialogView
					.findViewById(R.id.til_password);
			builder.setMessage(activity.getString(R.string.lbl_enter_master_password));
			// The listener is null here and the real one is attached after show(), so a wrong
			// password keeps the dialog open; getButton returns the button only once the dialog is
			// shown.
			builder.setPositiveButton(activity.getString(R.string.lbl_ok), null);
			builder.setNegativeButton(activity.getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					// Cancel restarts the slideshow one interval later.
					handler.postDelayed(autoSwipeRunnable, swipeInterval);
				}
			});
			final AlertDialog dialog = builder.create();
			dialog.show();

			Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When the stored password is null or empty, OK does nothing and the dialog
					// stays open.
					if (masterPassword != null
							&& !"".equalsIgnoreCase(masterPassword)) {
						String password = passwordInput.getText().toString().trim();
						if (password != null && !"".equalsIgnoreCase(password)
								&& password.equals(masterPassword)) {
							passwordVerified = true;
							passwordLayout.setEnabled(false);
							dialog.dismiss();
							// The action runs at once after verification; later calls skip the
							// dialog through the else branch.
							runFabAction(fab);
						} else {
							passwordLayout.setError(getString(R.string.msg_password_empty));
						}
					}
				}
			});
		} else {
			runFabAction(fab);
		}
	}

	/**
	 * Runs the action of the given FAB
	 */
	private void runFabAction(FloatingActionButton fab) {
		// Only the share and download buttons reach here; any other id is ignored.
		switch (fab.getId()) {
		case R.id.fab_share:
			sharePhoto();
			break;
		case R.id.fab_download:
			openPhotoDetail();
			break;
		}
	}

	private void loadPhotoList() {
		// The progress dialog stays up until onPhotosLoaded or onError hides it.
		AppUtils.showProgressDialog(activity, getString(R.string.lbl_please_wait), false);
		new PhotoListLoader(activity, this).load();
	}

	/**
	 * Pass photo details using Bundle
	 */
	private void openPhotoDetail() {
		Fragment fragment = new DownloadStoryFragment();
		if (fragment != null) {
			Bundle bundle = new Bundle();
			// Passes the photo at the pager's current index; the back-stack entry makes Back
			// return to this slideshow.
			bundle.putParcelable("Bundle_SelectedMedia", photos.get(viewPager.getCurrentItem()));
			fragment.setArguments(bundle);
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.container_body, fragment, DownloadStoryFragment.class.getSimpleName());
			fragmentTransaction.addToBackStack(DownloadStoryFragment.class.getSimpleName());
			fragmentTransaction.commit();
		}
	}

	/**
	 * Share current photo in View Pager
	 */
	private void sharePhoto() {
		try {
			String photoUrl = photos.get(viewPager.getCurrentItem()).getUrl();
			// The file name is the text after the last slash, split at dots: for .../photos/a.jpg
			// the name is a.jpg, the base a and the extension jpg. A name without a dot makes the
			// index 1 lookup throw, which the outer catch logs.
			int cutPoint = photoUrl.lastIndexOf("/");
			final String fileName = photoUrl.substring(cutPoint + 1, photoUrl.length());
			final String fileExt = fileName.split("\\.")[1];
			final String fileNameWithOutExt = fileName.split("\\.")[0];
			// A copy already in the photos directory is shared directly; otherwise Glide fetches
			// the bitmap first.
			if (!AppUtils.imageExists(activity, fileNameWithOutExt, fileExt)) {
				Glide.with(activity).load(photoUrl).asBitmap().fitCenter().into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
						// Runs later in Glide's callback, outside the outer try. It saves the
						// bitmap as JPEG at quality 90 under the original name, so the next share
						// finds it through imageExists. A write failure is only logged, and the
						// intent is still sent with that file.
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						File file = new File(AppUtils.getPhotosDirectory(activity));
						File picture = new File(file, fileNameWithOutExt + "." + fileExt);
						try {
							FileOutputStream out = new FileOutputStream(picture);
							resource.compress(CompressFormat.JPEG, 90, out);
							out.flush();
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
						shareIntent.setType("image/*");
						startActivity(Intent.createChooser(shareIntent, "Share image via..."));
					}
				});
			} else {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				shareIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(new File(AppUtils.getPhotosDirectory(activity) + "/" + fileNameWithOutExt
								+ "." + fileExt)));
				shareIntent.setType("image/*");
				startActivity(Intent.createChooser(shareIntent, "Share image via..."));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hides the settings and download menu items while this fragment is shown.
		menu.findItem(R.id.action_settings).setVisible(false);
		menu.findItem(R.id.action_download).setVisible(false);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPhotosLoaded(ArrayList<MediaItem> photos, String shareText) {
		AppUtils.hideProgressDialog();
		Logger.log("onWeddingPhotosListReceived", "onWeddingPhotosListReceived::" + photos.size());
		// Replaces the list with the loaded one, and the pager is rebuilt from it.
		this.photos = photos;
		this.shareText = shareText;
		setupPhotoPager();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		lastAction = "onOptionsItemSelected";
		Logger.log(TAG, lastAction);
		switch (item.getItemId()) {
		// Returning false leaves the Home press unconsumed, so the activity can handle it.
		case android.R.id.home:
			return false;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Sets up the toolbar as the action bar and hides it
	 */
	public void setupActionBar() {
		lastAction = "setupActionBar";
		Logger.log(TAG, lastAction);
		try {
			// The toolbar is installed as the support action bar but kept hidden, with the
			// collapsing title turned off.
			toolbar.setVisibility(View.GONE);
			toolbar.setTitle(R.string.app_name);
			collapsingToolbar.setTitleEnabled(false);
			activity.setSupportActionBar(toolbar);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the music and fills the view pager with the received photos.
	 */
	public void setupPhotoPager() {
		lastAction = "setupPhotoPager";
		Logger.log(TAG, lastAction);
		try {
			// Starts the music once photos arrive, unless it is already playing.
			if (mediaPlayer != null && !mediaPlayer.isPlaying()){
				mediaPlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// There is one page more than there are photos; the extra last page, index
			// photos.size(), hides the FAB menu.
			pagerAdapter = new HomePagerAdapter(getChildFragmentManager(), photos.size() + 1);
			pagerAdapter.setItems(photos);
			viewPager.setAdapter(pagerAdapter);
			viewPager.setPageTransformer(true, new PagerTransformer());
			viewPager.addOnPageChangeListener(pageChangeListener);
			// Starts the slideshow one interval after the pager is filled. It is also started in
			// onResume(), so the two posts can overlap.
			handler.postDelayed(autoSwipeRunnable, swipeInterval);
			// Sets the first counter text here, since onPageSelected fires only when the page
			// changes.
			countText.setText(String.format(activity.getString(R.string.lbl_index_count),
					(currentPage + 1), pagerAdapter.getCount()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method used to initialize all of view components
	 */
	public void findViews(final View rootView) {
		lastAction = "findViews";
		Logger.log(TAG, lastAction);
		try {
			// The toolbar and collapsing toolbar belong to the host activity's layout, so they are
			// looked up there; the rest come from this fragment's view. A failure is only logged
			// and leaves the remaining fields null.
			toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
			collapsingToolbar = (CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar);
			viewPager = (ExtendedViewPager) rootView.findViewById(R.id.vp_home);
			playFab = (FloatingActionButton) rootView.findViewById(R.id.fab_play);
			downloadFab = (FloatingActionButton) rootView.findViewById(R.id.fab_download);
			shareFab = (FloatingActionButton) rootView.findViewById(R.id.fab_share);
			autoSwipeFab = (FloatingActionButton) rootView.findViewById(R.id.fab_auto_swipe);
			fabMenu = (FloatingActionMenu) rootView.findViewById(R.id.fam_home);
			countText = (TextView) rootView.findViewById(R.id.tv_count);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(String message) {
		// Hides the loading dialog and shows the loader's message; the pager is left without an
		// adapter.
		AppUtils.hideProgressDialog();
		AppUtils.showMessageDialog(activity, message);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			lastAction = "onCreate";
			Logger.log(TAG, lastAction);
			// onCreate runs before onCreateView, so this is set before findViews and
			// initMediaPlayer use it.
			activity = (AppCompatActivity) getActivity();
			fragmentManager = activity.getSupportFragmentManager();
			// setupListeners reads the master password from this private preferences file.
			preferences = activity.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
			arguments = getArguments();
			if (arguments != null) {

			}

			// Hide soft keyboard
			if (activity.getCurrentFocus() != null) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(activity.getCurrentFocus()
						.getWindowToken(), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resumes the slideshow only once photos exist. The handler is created in onCreateView,
		// which runs before onResume.
		if (photos != null && photos.size() > 0) {
			handler.postDelayed(autoSwipeRunnable, swipeInterval);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// removeCallbacks drops every pending post of the runnable, including overlapping ones
		// from setupPhotoPager and onResume.
		handler.removeCallbacks(autoSwipeRunnable);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the shared player when the view goes away; initMediaPlayer releases it and creates
		// a new one for the next view.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
	}
}
