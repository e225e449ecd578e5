/*
 * Shows a counting progress screen while the image of a selected media item is fetched with Volley
 * and saved to the photos directory. onCreate resets the shared counter and reads the item from
 * the arguments. onCreateView finds the views, hides the toolbar, loads a banner ad and calls
 * downloadImage, whose callbacks only set message. onStart then starts a thread that raises
 * progress by one every 150 ms and posts each value to the UI through handler. At 100 a Toast
 * shows whatever message holds, because the counter does not wait for the download. The back
 * button and the home item pop the back stack.
 */
package com.belsadex.sujithaparna.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageRequest;
import com.belsadex.sujithaparna.MyApplication;
import com.belsadex.sujithaparna.R;
import com.belsadex.sujithaparna.models.MediaItem;
import com.belsadex.sujithaparna.utils.AppResources;
import com.belsadex.sujithaparna.utils.AppUtils;
import com.belsadex.sujithaparna.utils.Logger;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;

public class DownloadStoryFragment extends Fragment {
	public static String TAG = "Fragment_DownloadStory";
	/**
	 * Static, so all instances share it. Setup and lifecycle methods set it before logging, and
	 * the download error log includes it.
	 */
	public static String lastMethod = "";

	Context context;
	AppCompatActivity activity;
	FragmentManager fragmentManager;
	SharedPreferences prefs;
	Bundle arguments;

	Toolbar toolbar;
	CollapsingToolbarLayout collapsingToolbar;
	TextView tvProgress;
	ProgressBar progressBar;
	public static FloatingActionButton fabBack;
	private AdView adView;

	AppResources typefaces = MyApplication.getInstance().getDataManager();

	/**
	 * Replaced in onCreate by the parcelable stored under Bundle_SelectedMedia when arguments
	 * exist. downloadImage reads its URL.
	 */
	private MediaItem media = new MediaItem();

	/**
	 * Bound to the Looper of the thread that builds the fragment, so the counter thread's posts
	 * run there and can touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * Static and shared by all instances. The counter thread writes it and the posted runnables
	 * read it.
	 */
	public static int progress = 0;
	/**
	 * Result text written by the Volley callbacks or by the file-exists branch, and read by the
	 * final Toast.
	 */
	String message = "";

	private void downloadImage() {
		String url = media.getUrl();
		// Takes the file name after the last slash and splits it at the last dot, e.g.
		// "a/b/pic.jpg" gives base "pic" and extension "jpg"; a name without a dot is the base,
		// with extension "jpg" as the image is written as JPEG.
		int slashIndex = url.lastIndexOf("/");
		String imageName = url.substring(slashIndex + 1, url.length());
		final int dot = imageName.lastIndexOf(".");
		final String extension = dot >= 0 ? imageName.substring(dot + 1) : "jpg";
		final String baseName = dot >= 0 ? imageName.substring(0, dot) : imageName;
		// If a file with this base name and extension is already present, no request is sent and
		// success is reported at once.
		if (!AppUtils.imageExists(activity, baseName, extension)) {
			// With max width and height 0, Volley decodes the bitmap at full size as ARGB_8888,
			// and it delivers the listener on the main thread.
			ImageRequest request = new ImageRequest(media.getUrl(), new Response.Listener<Bitmap>() {
				public void saveBitmap(Bitmap bitmap) {
					FileOutputStream output;
					try {
						File dir = new File(AppUtils.getPhotosDirectory(activity));
						File file = new File(dir, baseName + "." + extension);
						// The bitmap is written as JPEG at quality 90, and then the media scanner
						// is told the new path. Any exception on the way sets the failure message
						// instead.
						output = new FileOutputStream(file);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
						output.flush();
						output.close();
						AppUtils.scanMediaFile(activity, file.getAbsolutePath());
						message = activity.getResources().getString(R.string.msg_downloaded_successfully);
					} catch (Exception e) {
						message = activity.getResources().getString(R.string.msg_download_failed);
					}
				}

				@Override
				public void onResponse(Bitmap bitmap) {
					saveBitmap(bitmap);
				}
			}, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Logger.log(TAG, lastMethod + " onErrorResponse " + error.getMessage());
					VolleyLog.e("Error: ", error.getMessage());
					error.printStackTrace();
					// The error type picks the message. An error that matches none of the branches
					// leaves message unchanged.
					if (error instanceof NetworkError) {
						// Sub-messages are matched on text of the network error; a null message
						// gets the no-internet message.
						if (error.getMessage() == null) {
							message = activity.getResources().getString(R.string.msg_no_internet);
						} else if (error.getMessage().contains("No route to host")) {
							message = activity.getResources().getString(R.string.server_error);
						} else if (error.getMessage().contains("Unable to resolve host")) {
							message = activity.getResources().getString(R.string.host_error);
						} else {
							message = activity.getResources().getString(R.string.msg_no_internet);
						}
					} else if (error instanceof ServerError) {
						message = activity.getResources().getString(R.string.server_error);
					} else if (error instanceof AuthFailureError) {
						message = activity.getResources().getString(R.string.auth_error);
					} else if (error instanceof ParseError) {
						message = activity.getResources().getString(R.string.parse_error);
					} else if (error instanceof NoConnectionError) {
						message = activity.getResources().getString(R.string.msg_no_internet);
					} else if (error instanceof TimeoutError) {
						message = activity.getResources().getString(R.string.timeout_error);
					}
				}
			});
			// The first attempt waits 30 s. With the default backoff multiplier of 1, the single
			// retry waits 30000 + 30000 = 60 s, so a stalled fetch can take about 90 s to reach
			// the error listener.
			request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			MyApplication.getInstance().addToRequestQueue(request);
		} else {
			message = activity.getResources().getString(R.string.msg_downloaded_successfully);
		}
	}

	// Counts the progress display up to 100%, then shows the result message and the back button.
	private void startProgress() {
		new Thread(new Runnable() {
			public void run() {
				// 100 steps of 150 ms make the count last about 15 s. That is shorter than a
				// stalled fetch.
				while (progress < 100) {
					progress++;
					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							// A screen already left shows nothing more.
							if (!isAdded()) return;
							progressBar.setProgress(progress);
							tvProgress.setText(String.format(getString(R.string.msg_processing), progress) + "%");
							// The Toast shows message as it stands at this moment, which is still
							// the initial text if no callback has run yet.
							if (progress == 100) {
								Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
								progressBar.setVisibility(View.GONE);
								fabBack.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}
		}).start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Order matters because setActionBar and setProperties use the fields initView fills.
		// downloadImage only queues the request and returns.
		View rootView = inflater.inflate(R.layout.fragment_download_story, container, false);
		lastMethod = "onCreateView";
		Logger.log(TAG, lastMethod);
		initView(rootView);
		setActionBar();
		setProperties();
		downloadImage();
		return rootView;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// This runs only because onCreate calls setHasOptionsMenu(true). It hides the settings and
		// download items on this screen.
		menu.findItem(R.id.action_settings).setVisible(false);
		menu.findItem(R.id.action_download).setVisible(false);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		lastMethod = "onOptionsItemSelected";
		Logger.log(TAG, lastMethod);
		switch (item.getItemId()) {
		case android.R.id.home:
			// Returning false reports the item as not consumed, even though the back stack has
			// already been popped.
			fragmentManager.popBackStack();
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	public void setActionBar() {
		lastMethod = "setActionBar";
		Logger.log(TAG, lastMethod);
		try {
			// The toolbar is hidden but still installed with home-as-up enabled, and
			// onOptionsItemSelected answers that home item.
			toolbar.setVisibility(View.GONE);
			toolbar.setTitle(R.string.action_download);
			collapsingToolbar.setTitleEnabled(false);
			activity.setSupportActionBar(toolbar);
			activity.getSupportActionBar().setHomeButtonEnabled(true);
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setProperties() {
		lastMethod = "setProperties";
		Logger.log(TAG, lastMethod);
		try {
			tvProgress.setTypeface(typefaces.getTypeface());
			// Shows 1% until the counter thread posts its first value.
			tvProgress.setText(String.format(getString(R.string.msg_processing), 1) + "%");
			fabBack.setOnClickListener(backClickListener);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.fab_back:
				fragmentManager.popBackStack();
				break;
			}
		}
	};

	public void initView(View rootView) {
		lastMethod = "initView";
		Logger.log(TAG, lastMethod);
		try {
			// The toolbars come from the activity layout and the rest from the inflated view. This
			// needs activity, which onCreate sets.
			toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
			collapsingToolbar = (CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar);
			tvProgress = (TextView) rootView.findViewById(R.id.tv_progress);
			progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
			fabBack = (FloatingActionButton) rootView.findViewById(R.id.fab_back);
			adView = (AdView) rootView.findViewById(R.id.adView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			lastMethod = "onCreate";
			Logger.log(TAG, lastMethod);
			context = getActivity();
			activity = (AppCompatActivity) getActivity();
			fragmentManager = activity.getSupportFragmentManager();
			// Each download counts from the start.
			progress = 0;
			prefs = activity.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);
			arguments = getArguments();
			if (arguments != null) {
				// Without arguments, media keeps its default item.
				media = arguments.getParcelable("Bundle_SelectedMedia");
			}
			setHasOptionsMenu(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		lastMethod = "onStart";
		Logger.log(TAG, lastMethod);
		try {
			// Each onStart launches a new counter thread; progress is reset only in onCreate, so a
			// counter that already reached 100 does not count again on a later onStart.
			startProgress();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
