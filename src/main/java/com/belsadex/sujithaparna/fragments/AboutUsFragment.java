/*
 * Shows a fixed web page in a WebView with the activity's toolbar hidden. onCreate keeps the host
 * activity, and onCreateView later uses it to find the toolbars. onCreateView inflates the layout,
 * finds the views, hides the toolbar, sets up the WebView, starts the load and applies the shared
 * typeface to two labels. The progress bar stays up until a page finishes loading, and touches are
 * filtered so the page scrolls only vertically.
 */
package com.belsadex.sujithaparna.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsadex.sujithaparna.MyApplication;
import com.belsadex.sujithaparna.R;
import com.belsadex.sujithaparna.utils.AppResources;
import com.belsadex.sujithaparna.utils.Logger;

public class AboutUsFragment extends Fragment {
	public static String TAG = "Fragment_AboutUs";
	public static String lastMethod = "";

	private AppCompatActivity activity;
	private FragmentManager fragmentManager;
	private Bundle bundle;

	private Toolbar toolbar;
	private CollapsingToolbarLayout collapsingToolbar;
	private WebView webView;
	private ProgressBar progressBar;
	private TextView tvDeveloped, tvBelsadex;

	private String url = "http://developer.example/";
	private float touchStartX;
	/**
	 * Fetched from the application singleton when the fragment object is built, before any
	 * lifecycle call.
	 */
	private AppResources typefaces = MyApplication.getInstance().getDataManager();

	/**
	 * The title is set, then the toolbar is installed as the support action bar and hidden, so
	 * this screen shows no app bar.
	 */
	private void setActionBar() {
		toolbar.setTitle(R.string.app_name);
		collapsingToolbar.setTitleEnabled(false);
		activity.setSupportActionBar(toolbar);
		toolbar.setVisibility(View.GONE);
	}

	private void setWebView() {
		webView.setWebChromeClient(new ContextChromeClient(activity));
		// onPageFinished only hides the progress bar. shouldOverrideUrlLoading returns true and
		// does nothing else, so tapped links are not followed and the view stays on the loaded
		// address.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(true);
		// Blocks multi-touch and pins single touches to the initial x position,
		// so the page can only be scrolled vertically.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getPointerCount() > 1) {
					return true;
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchStartX = event.getX();
					break;
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					event.setLocation(touchStartX, event.getY());
					break;
				}
				// Returning false still lets the WebView handle the event, now with its x moved
				// back to where the touch began.
				return false;
			}
		});
	}

	private void setTypefaces() {
		tvBelsadex.setTypeface(typefaces.getTypeface());
		tvDeveloped.setTypeface(typefaces.getTypeface());
	}

	private void loadUrl() {
		webView.loadUrl(url);
	}

	private void initView(View rootView) {
		// The toolbars belong to the activity layout, so they are found through activity, which
		// onCreate must already have set.
		toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		collapsingToolbar = (CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar);
		webView = (WebView) rootView.findViewById(R.id.web_view);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		tvDeveloped = (TextView) rootView.findViewById(R.id.tv_developed);
		tvBelsadex = (TextView) rootView.findViewById(R.id.tv_belsadex);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initView must run first because every later step reads the fields it fills. setWebView
		// installs the clients before loadUrl starts, so onPageFinished can hide the progress bar.
		View rootView = inflater.inflate(R.layout.fragment_about_us, container, false);
		lastMethod = "onCreateView";
		Logger.log(TAG, lastMethod);
		initView(rootView);
		setActionBar();
		setWebView();
		loadUrl();
		setTypefaces();
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			lastMethod = "onCreate";
			Logger.log(TAG, lastMethod);
			activity = (AppCompatActivity) getActivity();
			fragmentManager = activity.getSupportFragmentManager();
			bundle = getArguments();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores its context and overrides no WebChromeClient callback, so the WebView gets the
	 * default chrome behaviour.
	 */
	private class ContextChromeClient extends WebChromeClient {
		Context context;

		public ContextChromeClient(Context context) {
			this.context = context;
		}
	}
}
