/*
 * Edits a user's website and social profile links, with one text field per link type. newInstance
 * flattens the user's non-empty links into the arguments, keyed by each WebLinkType's name.
 * onCreateView copies those values into the fields and attaches one watcher per field. Every text
 * change reports the link type and the full current text to the delegate listener, and nothing is
 * written back to the arguments.
 */
package app.edit;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;

import com.zendelix.navigation.R;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ToolbarFragment;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import app.ui.binding.LayoutHolder;
import app.snippet.TextViewHelper;
import app.snippet.SimpleTextWatcher;

public class WebSocialMediaFragment extends ToolbarFragment
{
	public interface OnSocialLinkChangedListener
	{
		/**
		 * Called after each edit with the complete field text, which may be empty.
		 */
		void onLinkChanged(WebLinkType linkType, String link);
	}

	/**
	 * May be null, in which case the watchers drop edits.
	 */
	@BaseFragment.Delegate
	public OnSocialLinkChangedListener listener;

	/**
	 * Constant names double as argument keys in newInstanceFromLinks and onCreateView, so both
	 * sides must use the same name.
	 */
	public enum WebLinkType
	{
		WEBSITE(R.string.poi_webAddress),
		GOOGLE(R.string.google),
		FACEBOOK(R.string.facebook),
		TWITTER(R.string.twitter),
		INSTAGRAM(R.string.instagram),
		YOUTUBE(R.string.youtube),
		XING(R.string.xing),
		LINKED_IN(R.string.linkedin);

		@StringRes
		private final int mTitleResId;

		/**
		 * Construct a new link type with the given title resource id.
		 */
		WebLinkType(@StringRes int titleResId)
		{
			mTitleResId = titleResId;
		}

		/**
		 * Returns a new array on each call, in declaration order.
		 */
		public static WebLinkType[] allLinkTypes()
		{
			return new WebLinkType[]{WEBSITE, GOOGLE, FACEBOOK, TWITTER, INSTAGRAM, YOUTUBE, XING, LINKED_IN};
		}

		@StringRes
		public int getTitleResId()
		{
			// Compares resource IDs, so TWITTER, or any constant sharing its ID, reports
			// R.string.x instead of its own title resource.
			return mTitleResId == TWITTER.mTitleResId ? R.string.x : mTitleResId;
		}
	}

	/**
	 * Always puts a WEBSITE entry first and adds the seven social entries only when a web profile
	 * exists. It then removes null and empty values, and LinkedHashMap keeps insertion order.
	 * Example: an empty homepage with only Facebook set yields the single entry FACEBOOK. A null
	 * user yields an empty map.
	 */
	public static Map<WebLinkType, String> buildLinkMap(@Nullable User user)
	{
		Map<WebLinkType, String> linkMap = new LinkedHashMap<>();

		// Website
		String homePage = user != null && user.getContact() != null ? user.getContact().getHomepage() : null;
		linkMap.put(WebLinkType.WEBSITE, homePage);

		// Social media
		WebProfile webProfile = user != null ? user.getWebProfile() : null;
		if (webProfile != null)
		{
			linkMap.put(WebLinkType.GOOGLE, webProfile.getGoogle());
			linkMap.put(WebLinkType.FACEBOOK, webProfile.getFacebook());
			linkMap.put(WebLinkType.TWITTER, webProfile.getTwitter());
			linkMap.put(WebLinkType.INSTAGRAM, webProfile.getInstagram());
			linkMap.put(WebLinkType.YOUTUBE, webProfile.getYoutube());
			linkMap.put(WebLinkType.XING, webProfile.getXing());
			linkMap.put(WebLinkType.LINKED_IN, webProfile.getLinkedIn());
		}

		// Remove empty entries
		linkMap.values().removeAll(Arrays.asList("", null));

		return linkMap;
	}

	public static WebSocialMediaFragment newInstance(@Nullable User user)
	{
		Map<WebLinkType, String> linkMap = buildLinkMap(user);
		return newInstanceFromLinks(linkMap);
	}

	/**
	 * Only link types present in the map get an argument key; absent ones read back as null in
	 * onCreateView.
	 */
	public static WebSocialMediaFragment newInstanceFromLinks(@NonNull Map<WebLinkType, String> linkMap)
	{
		Bundle args = new Bundle();
		args.putInt("module_title_id", R.string.web_and_social_media);

		for (Map.Entry<WebLinkType, String> link : linkMap.entrySet())
		{
			// Keys are the enum names, for example "LINKED_IN", matching the reads in
			// onCreateView.
			args.putString(link.getKey().name(), link.getValue());
		}

		WebSocialMediaFragment fragment = new WebSocialMediaFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The watcher reads listener at each edit, so a listener set after the view is built still
	 * receives calls.
	 */
	public final TextWatcher createLinkWatcher(WebLinkType linkType)
	{
		return new SimpleTextWatcher()
		{
			@Override
			public void afterTextEdited(Editable editable)
			{
				if (listener != null)
				{
					listener.onLinkChanged(linkType, editable.toString());
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		LayoutHolder layoutHolder = LayoutHolder.inflate(de.alpstein.alpregio.HistorischesWeserbergland.R.layout.fragment_edit_web_and_social_module, inflater, container);
		Toolbar toolbar = (Toolbar) layoutHolder.findView(R.id.toolbar);
		setupToolbar(toolbar, false);

		TextView website = layoutHolder.findEditText(R.id.website);
		TextView google = layoutHolder.findEditText(R.id.google);
		TextView facebook = layoutHolder.findEditText(R.id.facebook);
		TextView twitter = layoutHolder.findEditText(R.id.twitter);
		TextView instagram = layoutHolder.findEditText(R.id.instagram);
		TextView youtube = layoutHolder.findEditText(R.id.youtube);
		TextView xing = layoutHolder.findEditText(R.id.xing);
		TextView linkedin = layoutHolder.findEditText(R.id.linkedin);

		// Set input from arguments
		if (getArguments() != null)
		{
			// Each field takes its text from the argument stored under the matching enum name by
			// newInstanceFromLinks.
			TextViewHelper.setTextIfUnfocused(website, getArguments().getString(WebLinkType.WEBSITE.name()));
			TextViewHelper.setTextIfUnfocused(google, getArguments().getString(WebLinkType.GOOGLE.name()));
			TextViewHelper.setTextIfUnfocused(facebook, getArguments().getString(WebLinkType.FACEBOOK.name()));
			TextViewHelper.setTextIfUnfocused(twitter, getArguments().getString(WebLinkType.TWITTER.name()));
			TextViewHelper.setTextIfUnfocused(instagram, getArguments().getString(WebLinkType.INSTAGRAM.name()));
			TextViewHelper.setTextIfUnfocused(youtube, getArguments().getString(WebLinkType.YOUTUBE.name()));
			TextViewHelper.setTextIfUnfocused(xing, getArguments().getString(WebLinkType.XING.name()));
			TextViewHelper.setTextIfUnfocused(linkedin, getArguments().getString(WebLinkType.LINKED_IN.name()));
		}

		// Callbacks
		website.addTextChangedListener(createLinkWatcher(WebLinkType.WEBSITE));
		// These watchers, like the website one above, are attached only after the initial text is
		// set, so filling fields from the arguments does not call the listener.
		google.addTextChangedListener(createLinkWatcher(WebLinkType.GOOGLE));
		facebook.addTextChangedListener(createLinkWatcher(WebLinkType.FACEBOOK));
		twitter.addTextChangedListener(createLinkWatcher(WebLinkType.TWITTER));
		instagram.addTextChangedListener(createLinkWatcher(WebLinkType.INSTAGRAM));
		youtube.addTextChangedListener(createLinkWatcher(WebLinkType.YOUTUBE));
		xing.addTextChangedListener(createLinkWatcher(WebLinkType.XING));
		linkedin.addTextChangedListener(createLinkWatcher(WebLinkType.LINKED_IN));

		View view = layoutHolder.getView();
		markInsetsHandled(view);
		return view;
	}
}
