/*
 * Shows one guide page in a WebView and keeps link taps from navigating inside it when another app
 * should handle them. Mail links start an email composer addressed to the link's recipient, and
 * web, FTP and SMB links open in a viewer app; other links load in the WebView as usual. When a
 * page finishes, the optional listener receives the WebView so the host can read its title. The
 * static helpers build the email and view intents that this and other fragments launch.
 */
package com.quavotec.iFast.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavotec.iFast.utils.Utils;
import com.quavotec.iFastLite.R;

public class FragmentGuideSection extends Fragment {
	private static final String CLASSNAME = FragmentGuideSection.class.getName();
	public static final String EXTRA_URL = CLASSNAME + ".url";

	private WebView mWebView;

	private OnEventListener mOnEventListener;

	private final WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Mail links are tried first. Returning true stops the WebView from loading the link
			// itself, while false for other schemes lets it load normally.
			return checkToSendEmail(url) ? true : checkToOpenUrl(url);
		}

		private boolean checkToSendEmail(String url) {
			boolean shouldOverride = false;

			if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith(Utils.Network.SCHEME_MAILTO)) {
				final Uri uri = Uri.parse(url);
				// The link must parse as opaque and run at least two characters past the scheme
				// constant's length, so a bare scheme with nothing after it loads in the WebView.
				shouldOverride = uri.isOpaque() && url.length() > Utils.Network.SCHEME_MAILTO.length() + 1;
				if (shouldOverride) {
					try {
						final String[] email = new String[]{uri.getSchemeSpecificPart().split("\\?")[0]};
						startActivity(createSendEmailIntent(getActivity(), email));
					} catch (ActivityNotFoundException ignore) {}
				}
			}

			return shouldOverride;
		}

		private boolean checkToOpenUrl(String url) {
			boolean shouldOverride = false;

			if (!TextUtils.isEmpty(url) && url.matches("(?si)^(https?|ftp|smb)://.+$")) {
				try {
					startActivity(createOpenUrlIntent(getActivity(), url));
				} catch (ActivityNotFoundException ignore) {}
				// Set even when no app could open the link, so the WebView still does not load it.
				shouldOverride = true;
			}

			return shouldOverride;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Fires for every finished page load, including later navigations, not only the first
			// URL.
			if (getOnEventListener() != null) getOnEventListener().onWebPageLoaded(view);
		}
	};

	public static FragmentGuideSection newInstance(String url) {
		final Bundle args = new Bundle();
		args.putString(EXTRA_URL, url);
		final FragmentGuideSection fragment = new FragmentGuideSection();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_guide_section, container, false);

		mWebView = (WebView) rootView.findViewById(R.id.web);

		mWebView.setWebViewClient(mWebViewClient);
		// Loads the URL stored by newInstance; the arguments must carry it.
		mWebView.loadUrl(getArguments().getString(FragmentGuideSection.EXTRA_URL));

		return rootView;
	}

	public FragmentGuideSection setOnEventListener(OnEventListener listener) {
		mOnEventListener = listener;
		return this;
	}

	public OnEventListener getOnEventListener() {
		return mOnEventListener;
	}

	public static Intent createSendEmailIntent(Context context, String[] recipients) {
		return createSendEmailIntent(context, recipients, null);
	}

	/**
	 * The shorter overloads pass null for subject and content, so those extras are put as null.
	 */
	public static Intent createSendEmailIntent(Context context, String[] recipients, CharSequence subject) {
		return createSendEmailIntent(context, recipients, subject, null);
	}

	@SuppressLint("InlinedApi")
	public static Intent createSendEmailIntent(Context context, String[] recipients, CharSequence subject, CharSequence content) throws ActivityNotFoundException {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(Utils.Network.MIME_TYPE_MESSAGE_RFC822);
		intent.putExtra(Intent.EXTRA_EMAIL, recipients);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		// The same content goes in as both the plain-text and HTML-text extras.
		intent.putExtra(Intent.EXTRA_HTML_TEXT, content);
		return intent;
	}

	public static Intent createOpenUrlIntent(Context context, String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	public interface OnEventListener {
		void onWebPageLoaded(WebView webView);
	}
}
