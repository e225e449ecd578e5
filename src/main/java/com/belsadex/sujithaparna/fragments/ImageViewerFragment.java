/*
 * Shows one photo full-screen in a zoomable TouchImageView. onCreate reads the photo and its pager
 * position from the arguments under AppUtils keys. onCreateView then finds the views, hides the
 * toolbar and loads the photo's URL with Glide. Without arguments the photo stays null, the load
 * fails inside loadImage's catch, and the image view stays empty.
 */
package com.belsadex.sujithaparna.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.belsadex.sujithaparna.MyApplication;
import com.belsadex.sujithaparna.R;
import com.belsadex.sujithaparna.models.MediaItem;
import com.belsadex.sujithaparna.components.TouchImageView;
import com.belsadex.sujithaparna.utils.AppResources;
import com.belsadex.sujithaparna.utils.AppUtils;
import com.belsadex.sujithaparna.utils.Logger;

public class ImageViewerFragment extends Fragment {
	public static String TAG = "Fragment_Photo_Gallery";
	/**
	 * Static, so it holds the last logged step across all instances of this fragment.
	 */
	public static String lastAction = "";
	private AppResources dataStore = MyApplication.getInstance().getDataManager();
	private AppCompatActivity activity;
	private FragmentManager fragmentManager;
	private CollapsingToolbarLayout collapsingToolbar;
	private Toolbar toolbar;
	private TouchImageView imageView;
	private ProgressBar progressBar;
	private Bundle arguments;
	private MediaItem photo;
	private int photoIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_image_viewer, container, false);
		lastAction = "onCreateView";
		Logger.log(TAG, lastAction);
		findViews(rootView);
		// setupToolbar must follow findViews, which fills the toolbar fields from the activity.
		setupToolbar();

		loadImage();
		return rootView;
	}

	private void setupToolbar() {
		// Installs the activity toolbar as the action bar, then hides it so the image fills the
		// screen.
		toolbar.setTitle(R.string.app_name);
		collapsingToolbar.setTitleEnabled(false);
		activity.setSupportActionBar(toolbar);
		toolbar.setVisibility(View.GONE);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hides the settings and download menu items while the viewer is shown.
		menu.findItem(R.id.action_settings).setVisible(false);
		menu.findItem(R.id.action_download).setVisible(false);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		lastAction = "onOptionsItemSelected";
		Logger.log(TAG, lastAction);
		switch (item.getItemId()) {
		case android.R.id.home:
			// Returning false leaves the Home press for the activity to handle.
			return false;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/*
	 * Loads the selected photo into the image view
	 */
	public void loadImage() {
		lastAction = "loadImage";
		Logger.log(TAG, lastAction);
		try {
			// Decodes the URL as a bitmap scaled to fit and sets it directly in onResourceReady. A
			// null photo throws here, and the catch only logs it.
			Glide.with(activity).load(photo.getUrl()).asBitmap()
					.fitCenter().placeholder(R.drawable.material_design_wallpaper)
					.into(new SimpleTarget<Bitmap>() {
						@Override
						public void onResourceReady(Bitmap resource,
								GlideAnimation glideAnimation) {
							imageView.setImageBitmap(resource);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Method used initialize all of view components
	 */
	public void findViews(final View rootView) {
		lastAction = "findViews";
		Logger.log(TAG, lastAction);
		try {
			toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
			collapsingToolbar = (CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar);
			imageView = (TouchImageView) rootView.findViewById(R.id.imgDisplay);
			progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
			// The progress bar is hidden right after lookup and is not shown again in this class.
			progressBar.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			lastAction = "onCreate";
			Logger.log(TAG, lastAction);
			// onCreate runs before onCreateView, so findViews and loadImage can use the activity.
			activity = (AppCompatActivity) getActivity();
			fragmentManager = activity.getSupportFragmentManager();
			arguments = getArguments();
			if (arguments != null) {
				// The keys come from AppUtils, so the fragment that sends the arguments and this
				// one read the same entries.
				photoIndex = arguments.getInt(AppUtils.viewPagerPositionKey);
				photo = arguments.getParcelable(AppUtils.SELECTED_PHOTO);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
