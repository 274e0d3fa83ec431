/*
 * Binds every kind of "other" snippet into one list item layout and switches which views are
 * visible by the snippet's data type. handle runs the base binding and the category line and keeps
 * the snippet in otherSnippet. It then takes one of three paths. Offline maps show size, area, map
 * name and a download icon. Buddy-beacon snippets show live metrics from bindPelvaNix plus the
 * state label. Every other type shows only the teaser text. The stored otherSnippet and
 * actionListener are read later by setMaxTeaserLines, bindOffline and the download click, so
 * handle and setActionListener have to run before those calls.
 */
package app.snippet.view;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.PelvaNixSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.showcase.pelvanix.PelvaNixPreferences;
import com.zendelix.showcase.content.verbose.views.PropertyView;
import com.zendelix.showcase.offline.DownloadState;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import formatting.AreaFormatter;
import formatting.ByteSizeFormatter;
import formatting.TextFormatter;

import app.pelvanix.PositionFreshness;
import app.formats.CoordinateFormat;
import app.extensions.GeoConvertersKt;
import app.extensions.LiveDataKt;
import app.extensions.OoiUtilsKt;
import app.livedata.UserMapsLiveData;
import app.offline.MapSelector;
import app.offline.MapSelection;
import app.settings.CrashlyticsAccess;
import app.snippets.SnippetAction;
import app.snippets.SnippetActionListener;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import geocoding.GeoUtils;

import positioning.LocationProvider;

import androidx.core.content.ContextCompat;

import geometry.BoundingBoxConverter;

public class OtherSnippetHolder extends BaseSnippetViewHolder {
	public final Context context;
	public final TextFormatter formatters;
	public final TextView subTextFirst;
	public final TextView subTextSeparator;
	public final TextView subTextSecond;
	public final ImageView proBadge;
	public final TextView contentText;
	public final PropertyView stateLabel;
	public final LinearLayout firstMetricsColumn;
	public final LinearLayout secondMetricsColumn;
	public final TextView firstMetricsTop;
	public final TextView firstMetricsBottom;
	public final TextView secondMetricsTop;
	public final TextView secondMetricsBottom;
	public final TextView offlineMapDate;
	public final ImageView downloadStatusIcon;
	public final ProgressBar downloadProgressBar;
	/**
	 * Kept here as well as in the base class so that onDownloadClicked can report the download. It
	 * is null until setActionListener runs.
	 */
	public SnippetActionListener actionListener;
	/**
	 * Holds the last snippet given to handle that was both OTHER-typed and an OtherSnippet.
	 * setMaxTeaserLines and bindOffline read it. Binding a snippet of another kind does not clear
	 * it.
	 */
	public OtherSnippet otherSnippet;

	public OtherSnippetHolder(ConstraintLayout itemView) {
		super(itemView);
		context = itemView.getContext();
		formatters = TextFormatter.getInstance(context);

		subTextFirst = itemView.findViewById(R.id.other_snippet_sub_text_first);
		proBadge = itemView.findViewById(R.id.snippet_pro_badge);
		subTextSeparator = itemView.findViewById(R.id.other_snippet_sub_text_separator);
		subTextSecond = itemView.findViewById(R.id.other_snippet_sub_text_second);
		contentText = itemView.findViewById(R.id.other_snippet_content_text);
		stateLabel = itemView.findViewById(R.id.other_snippet_state_label);
		firstMetricsColumn = itemView.findViewById(R.id.other_snippet_content_first_metrics_column);
		secondMetricsColumn = itemView.findViewById(R.id.other_snippet_content_second_metrics_column);
		firstMetricsTop = itemView.findViewById(R.id.other_snippet_content_first_metrics_column_top);
		firstMetricsBottom = itemView.findViewById(R.id.other_snippet_content_first_metrics_column_bottom);
		secondMetricsTop = itemView.findViewById(R.id.other_snippet_content_second_metrics_column_top);
		secondMetricsBottom = itemView.findViewById(R.id.other_snippet_content_second_metrics_column_bottom);
		offlineMapDate = itemView.findViewById(R.id.offline_map_date);
		downloadStatusIcon = itemView.findViewById(R.id.offline_map_download_status);
		downloadProgressBar = itemView.findViewById(R.id.offline_map_progressbar);
	}

	/**
	 * Fills the two metric columns, the first sub text, the state label and the badge from a
	 * tracked buddy's latest message. With no snippet data or no message, only the four metric
	 * cells change, each to a dash.
	 */
	public final void bindPelvaNix(PelvaNixSnippetData pelvanixSnippet) {
		PelvaNixMessage pelvaNixMessage = null;
		if (pelvanixSnippet != null) {
			pelvaNixMessage = pelvanixSnippet.getPelvaNix().getMessage();
		}

		if (pelvaNixMessage == null) {
			firstMetricsTop.setText("-");
			firstMetricsBottom.setText("-");
			secondMetricsTop.setText("-");
			secondMetricsBottom.setText("-");

		} else {
			// The speedometer icon is set before the speed is checked, so it also sits next to a
			// dash. A missing speed, or a speed of zero or less, counts as unknown.
			firstMetricsTop.setCompoundDrawablesWithIntrinsicBounds(
				ContextCompat.getDrawable(context, R.drawable.ic_speedometer_16dp), null, null,
				null);

			// Speed
			if (pelvaNixMessage.getSpeed() != null && pelvaNixMessage.getSpeed() > 0.0) {
				firstMetricsTop.setText(formatters.speed().format(pelvaNixMessage.getSpeed()).getText());
			} else {
				firstMetricsTop.setText("-");
			}

			// Battery
			if (pelvaNixMessage.getBatteryPercent() != null && pelvaNixMessage.getBatteryPercent() > 0) {
				Integer batteryPercent = pelvaNixMessage.getBatteryPercent();
				firstMetricsBottom.setText(percentFormatter.format(batteryPercent).getText());
				// The battery icon starts as empty and is raised by level. Above 75 gives full, 26
				// to 75 gives half full, and 1 to 25 stays empty. For example, 80 gives full, 50
				// gives half, 20 gives empty. A missing or zero value goes to the else branch,
				// which shows a dash with the empty icon.
				Drawable icon = ContextCompat.getDrawable(context,
					R.drawable.ic_battery_empty_16dp);
				if (batteryPercent > 75) {
					icon = ContextCompat.getDrawable(context, R.drawable.ic_battery_full_16dp);
				} else if (batteryPercent <= 75 && batteryPercent > 25) {
					icon = ContextCompat.getDrawable(context,
						R.drawable.ic_battery_half_full_16dp);
				}
				firstMetricsBottom.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			} else {
				firstMetricsBottom.setText("-");
				firstMetricsBottom.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_battery_empty_16dp), null, null, null);
			}
			// Coordinates, altitude and distance all need a valid point. Without one, the sub text
			// and both second-column cells show a dash.
			if (pelvaNixMessage.getPoint() != null && pelvaNixMessage.getPoint().isValid()) {
				String coord = context.getResources().getString(com.zendelix.navigation.R.string.coordinates_dd);

				// The coordinates_dd label is prefixed to the point, written in decimal degrees.
				subTextFirst.setText(coord + " " + formatters.coordinates().fromLatLng(pelvaNixMessage.getPoint().getLatitude(), pelvaNixMessage.getPoint()
						.getLongitude()).convert(CoordinateFormat.DECIMAL).format());
				subTextFirst.setVisibility(View.VISIBLE);

				secondMetricsTop.setCompoundDrawablesWithIntrinsicBounds(
					ContextCompat.getDrawable(context,
						R.drawable.ic_snippet_stats_altitude_16dp), null, null, null);

				if (pelvaNixMessage.getPoint().hasAltitude()) {
					secondMetricsTop.setText(formatters.altitude().format(pelvaNixMessage.getPoint().getAltitude()));
				} else {
					// The altitude icon was already set just above, so a missing altitude only
					// changes the text to a dash.
					secondMetricsTop.setCompoundDrawablesWithIntrinsicBounds(
						ContextCompat.getDrawable(context,
							R.drawable.ic_snippet_stats_altitude_16dp), null,
						null, null);
					secondMetricsTop.setText("-");
				}
				secondMetricsBottom.setCompoundDrawablesWithIntrinsicBounds(
					ContextCompat.getDrawable(context,
						R.drawable.ic_arrow_left_right_16dp), null, null,
					null);
				// Distance is measured from the device's last known location. When no location is
				// known, the cell shows a dash.
				Location location = LocationProvider.getLastLocation(context);
				if(location != null) {
					float distance = pelvaNixMessage.getPoint().distanceTo(GeoConvertersKt.toApiLocation(location));
					secondMetricsBottom.setText(formatters.distance().format(distance));
				} else {
					secondMetricsBottom.setText("-");
				}
			} else {
				subTextFirst.setText("-");
				secondMetricsTop.setText("-");
				secondMetricsBottom.setText("-");
			}

			// Paused state is stored per buddy id. While paused, the label shows the paused text
			// on gray instead of the age. pelvanixSnippet is non-null here, because a message was
			// found on it.
			PelvaNixPreferences watchPrefs = new PelvaNixPreferences(context);
			boolean isPaused = watchPrefs.isWatchingPaused(pelvanixSnippet.getPelvaNix().getId());
			if(!isPaused) {
				// time is the age in whole minutes. If secondsAgo is missing, time stays null and
				// the label keeps the no-location-sent text.
				Long time = null;
				if (pelvaNixMessage.getSecondsAgo() != null) {
					time = TimeUnit.SECONDS.toMinutes(pelvaNixMessage.getSecondsAgo());
				}
				String timeString = context.getString(com.zendelix.navigation.R.string.pelvanix_watch_no_location_sent);

				if (time != null) {
					if (time > 0) {
						// A day or more is shown in days and anything shorter in minutes. With the
						// half day added, 100000 s gives 1 day and 129600 s gives 2 days.
						if(TimeUnit.SECONDS.toDays(pelvaNixMessage.getSecondsAgo()) > 0) {
							// Adding half a day rounds to the nearest day
							timeString = DateUtils.getRelativeTimeSpanString(0, TimeUnit.DAYS.toMillis(TimeUnit.SECONDS.toDays(pelvaNixMessage.getSecondsAgo() + 43200)), DateUtils.DAY_IN_MILLIS).toString();
						} else {
							timeString = DateUtils.getRelativeTimeSpanString(0, TimeUnit.MINUTES.toMillis(time), DateUtils.MINUTE_IN_MILLIS).toString();
						}
					} else {
						// This branch runs when the age is under one minute (time 0) or negative.
						// It uses the abbreviated relative format.
						timeString = DateUtils.getRelativeTimeSpanString(0, TimeUnit.MINUTES.toMillis(time), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					}
				}
				// seconds stays -1 unless both the age and the expected next report time are
				// known. PositionFreshness.classifyAge turns it into the label's background color.
				int seconds = -1;
				if (pelvaNixMessage.getSecondsAgo() != null && pelvaNixMessage.getExpectNextDateTime() != null) {
					seconds = pelvaNixMessage.getSecondsAgo();
				}
				stateLabel.setLabel(timeString,
					ContextCompat.getColor(context,
						PositionFreshness.classifyAge(seconds).getColorResId()),
					ContextCompat.getColor(context,
						com.zendelix.navigation.R.color.oa_white));
			}
			else {
				stateLabel.setLabel(context.getString(com.zendelix.navigation.R.string.pelvanix_watch_paused),
					ContextCompat.getColor(context, R.color.oa_gray_27),
					ContextCompat.getColor(context,
						com.zendelix.navigation.R.color.oa_white));
			}
			// The badge is changed only when the message has a buddy. PRO_PLUS is checked first
			// and sets its own icon. PRO only makes the badge visible, with whatever image it
			// already holds.
			if(pelvaNixMessage.getBuddy() != null) {
				if(pelvaNixMessage.getBuddy().hasLabel(Label.PRO_PLUS)) {
					proBadge.setVisibility(View.VISIBLE);
					proBadge.setImageDrawable(
						ContextCompat.getDrawable(context, R.drawable.ic_proplus));
				} else if(pelvaNixMessage.getBuddy().hasLabel(Label.PRO)) {
					proBadge.setVisibility(View.VISIBLE);
				} else {
					proBadge.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Shows the downloaded size in the first column and, when a bounding box is given, the box's
	 * area in the second. Each column shows a single value, so its bottom cell is hidden. With a
	 * null bbox, the second column is left as it was.
	 */
	public final void bindOfflineMap(OfflineMap offlineMap, BoundingBox bbox) {
		ByteSizeFormatter byteSizeFormatter = TextFormatter.getInstance(context).byteSize();

		firstMetricsTop.setCompoundDrawablesWithIntrinsicBounds(
			ContextCompat.getDrawable(context, R.drawable.ic_folder_gray_16dp), null, null, null);
		firstMetricsColumn.setVisibility(View.VISIBLE);
		firstMetricsTop.setText(byteSizeFormatter.format(offlineMap.getDownloadedBytes()));
		firstMetricsTop.setTextColor(ContextCompat.getColor(context, R.color.oa_gray_57));
		firstMetricsBottom.setVisibility(View.GONE);

		if (bbox != null) {
			double areaMs = GeoUtils.getBoundsArea(
				BoundingBoxConverter.toBounds(bbox));

			AreaFormatter areaFormatter = TextFormatter.getInstance(context).area();

			secondMetricsColumn.setVisibility(View.VISIBLE);
			secondMetricsTop.setCompoundDrawablesWithIntrinsicBounds(
				ContextCompat.getDrawable(context, R.drawable.ic_map_selection_16dp), null, null, null);
			// The area is divided by 1e6 before formatting, so 25,000,000 from getBoundsArea is
			// passed as 25.0.
			secondMetricsTop.setText(areaFormatter.format(areaMs / 1e6).getText());
			secondMetricsTop.setTextColor(ContextCompat.getColor(context, R.color.oa_gray_57));
			secondMetricsBottom.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs as the callback once the user maps LiveData delivers a MapSelector. It writes a title
	 * for the map's config into the first sub text. With no selector, map or config, nothing
	 * changes.
	 */
	public final void bindOfflineMapName(OfflineMapSnippetData otherSnippetdata, MapSelector mapSelector) {
		if (mapSelector != null && otherSnippetdata.getOfflineMap() != null && otherSnippetdata.getOfflineMap().getMapConfig() != null) {

			MapSelection selection = mapSelector
				.createSelectionFor(context,
					otherSnippetdata.getOfflineMap().getMapConfig().getName(),
					otherSnippetdata.getOfflineMap().getMapConfig().getStyle());

			// Retry without the map style
			if (selection == null) {
				selection = mapSelector.createSelectionFor(context,
					otherSnippetdata.getOfflineMap().getMapConfig().getName(), null);
			}

			// If neither the styled lookup nor the unstyled lookup finds a selection, the raw
			// config name is shown.
			subTextFirst.setText(
				selection != null ? selection.getTitle() : otherSnippetdata.getOfflineMap().getMapConfig().getName());
			subTextFirst.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reports DOWNLOAD_MAP and at once swaps the icon for the progress bar. bindOffline swaps them
	 * back when progress reaches 100. actionListener must already be set by setActionListener.
	 */
	public final void onDownloadClicked(OoiSnippet ooiSnippet, View v) {
		actionListener.onSnippetAction(ooiSnippet, SnippetAction.DOWNLOAD_MAP);
		downloadProgressBar.setVisibility(View.VISIBLE);
		downloadStatusIcon.setVisibility(View.INVISIBLE);
	}

	/**
	 * Layout for plain snippets: only the teaser is visible. Unlike showMetricsOnly, this also
	 * hides the pro badge.
	 */
	public final void showTextOnly() {
		contentText.setVisibility(View.VISIBLE);
		stateLabel.setVisibility(View.GONE);
		firstMetricsColumn.setVisibility(View.GONE);
		secondMetricsColumn.setVisibility(View.GONE);
		proBadge.setVisibility(View.GONE);
	}

	/**
	 * The pro badge is not touched here; bindPelvaNix sets it.
	 */
	public final void showMetricsOnly() {
		contentText.setVisibility(View.GONE);
		stateLabel.setVisibility(View.VISIBLE);
		firstMetricsColumn.setVisibility(View.VISIBLE);
		secondMetricsColumn.setVisibility(View.VISIBLE);
	}

	@Override
	public void setMaxTeaserLines(int maxLines) {
		// Location snippets get one teaser line more than maxLines, with wider spacing, when
		// the title fits on one line.
		if (otherSnippet != null && otherSnippet.getData() != null
			&& otherSnippet.getData().getType() == OtherSnippetData.Type.LOCATION) {

			// For example, maxLines 3 gives a location teaser 4 lines at 1.23 spacing. For a
			// location snippet whose title wraps, no max line count is set here.
			if (titleView.getLineCount() == 1) {
				contentText.setMaxLines(maxLines + 1);
				contentText.setLineSpacing(0, 1.23f);
			}
		} else {
			contentText.setMaxLines(maxLines);
		}
	}

	@Override
	public void handle(OoiSnippet snippet) {
		super.handle(snippet);

		bindCategory(subTextFirst, subTextSeparator, subTextSecond, snippet);

		// Only a snippet that is both OTHER-typed and an OtherSnippet is stored and gets its
		// teaser bound. Otherwise otherSnippet keeps its earlier value.
		if (snippet.getType() == OoiType.OTHER && snippet instanceof OtherSnippet) {
			otherSnippet = (OtherSnippet) snippet;
			bindTeaser(contentText, otherSnippet.getTeaserText());
		}

		// The whole sub text row is hidden only when both the category title and the region title
		// are missing or empty. If either is present, the row stays as bindCategory left it.
		if (snippet.getCategory() == null || snippet.getCategory().getTitle() == null || snippet.getCategory()
			.getTitle().isEmpty()) {
			if (snippet.getPrimaryRegion() == null || snippet.getPrimaryRegion().getTitle() == null || snippet
				.getPrimaryRegion().getTitle().isEmpty()) {
				subTextFirst.setVisibility(View.GONE);
				subTextSeparator.setVisibility(View.GONE);
				subTextSecond.setVisibility(View.GONE);
			}
		}

		if (OoiUtilsKt.isOtherOfType(snippet, OtherSnippetData.Type.OFFLINE_MAP)) {
			if (otherSnippet != null) {
				final OfflineMapSnippetData otherSnippetdata = (OfflineMapSnippetData) otherSnippet.getData();
				if (otherSnippetdata != null) {
					contentText.setVisibility(View.GONE);
					stateLabel.setVisibility(View.GONE);

					// The map name arrives asynchronously. The callback is registered on the
					// application-wide user maps LiveData and binds the name when a MapSelector is
					// delivered.
					LiveDataKt.observeForeverOnce(
						UserMapsLiveData.Companion.getInstance((Application) context.getApplicationContext()),
						mapSelector -> bindOfflineMapName(otherSnippetdata, mapSelector));
					// In this layout the teaser text goes into the offline map date view, because
					// contentText is hidden.
					offlineMapDate.setText(otherSnippet.getTeaserText());
					offlineMapDate.setVisibility(View.VISIBLE);

					if (otherSnippetdata.getOfflineMap() != null) {
						bindOfflineMap(otherSnippetdata.getOfflineMap(), otherSnippet.getBbox());
						downloadStatusIcon.setVisibility(View.VISIBLE);

						// A null local id means the map is not downloaded, so the download icon is
						// shown with a click handler. Otherwise the complete icon is shown and the
						// handler is removed, so a listener from an earlier binding of this view
						// does not remain.
						if (otherSnippetdata.getLocalOfflineMapId() == null) {
							downloadProgressBar.setVisibility(View.INVISIBLE);
							downloadStatusIcon.setImageResource(R.drawable.ic_download_24dp);
							downloadStatusIcon.setOnClickListener(v -> onDownloadClicked(snippet, v));
						} else {
							downloadStatusIcon.setImageResource(R.drawable.ic_download_complete);
							downloadProgressBar.setVisibility(View.INVISIBLE);
							downloadStatusIcon.setOnClickListener(null);
						}

					}
				}

			}

		} else if (OoiUtilsKt.isOtherOfType(snippet, OtherSnippetData.Type.BUDDY_BEACON)) {
			// The buddy-beacon path hides the offline map widgets, binds the metrics, and then
			// switches to the metrics layout. The cast requires the data to be
			// PelvaNixSnippetData.
			downloadStatusIcon.setVisibility(View.GONE);
			downloadProgressBar.setVisibility(View.GONE);
			offlineMapDate.setVisibility(View.GONE);
			CrashlyticsAccess.logException("snippet visible");
			bindPelvaNix((PelvaNixSnippetData) ((OtherSnippet) snippet).getData());
			showMetricsOnly();
		} else {
			// Any other type hides the offline map widgets and falls back to the teaser-only
			// layout.
			downloadStatusIcon.setVisibility(View.GONE);
			downloadProgressBar.setVisibility(View.GONE);
			offlineMapDate.setVisibility(View.GONE);
			showTextOnly();
		}
	}

	@Override
	public void setActionListener(SnippetActionListener actionListener) {
		super.setActionListener(actionListener);
		this.actionListener = actionListener;
	}

	@Override
	public void bindOffline(DownloadState state) {
		super.bindOffline(state);

		// States for another ooi id, or states arriving before any snippet was stored, are
		// ignored, so progress for other items never changes this row.
		if (otherSnippet == null || state == null || !Objects.equals(otherSnippet.getId(), state.getOoiId())) {
			return;
		}

		// Any progress other than exactly 100 shows the bar; for example, 99 still shows it. At
		// 100 the status icon returns, but its image is not changed here.
		if (state.getProgress() != 100) {
			downloadProgressBar.setVisibility(View.VISIBLE);
			downloadStatusIcon.setVisibility(View.INVISIBLE);
		} else {
			downloadProgressBar.setVisibility(View.INVISIBLE);
			downloadStatusIcon.setVisibility(View.VISIBLE);
		}
	}
}
