/*
 * Fragment that shows live track-recording figures from TrackRecorderService and lets the user
 * start, pause and stop a recording. onStart starts and binds the service, and the connection
 * callback stores it and registers the fragment as its state listener. From then on, tracking
 * callbacks such as onDataUpdated write each value into the text views looked up in onCreateView.
 * onStop unregisters and unbinds, and stops the service only when it is no longer active. The
 * button actions and cleanup check the service field, which is null before the connection arrives
 * and after unbinding.
 */
package app.weather;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.zendelix.datacollector.DataCollectorBundle;
import com.zendelix.showcase.framework.ToolbarFragment;
import com.zendelix.showcase.trackrecorder.TrackRecorderService;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import app.ui.binding.LayoutHolder;
import app.formats.CoordinateFormat;
import formatting.CoordinateFormatter;
import formatting.TextFormatter;
import tracking.LocationTracker;

import java.util.List;

public class TrackRecorderFragment extends ToolbarFragment
        implements LocationTracker.TrackingListener {

    /**
     * Set in onServiceConnected and cleared on disconnect or unbind; null means no live
     * connection, so every use except onStateChanged checks it first.
     */
    public TrackRecorderService service;

    /**
     * Holds the result of bindService, so unbindService is called only after a successful bind and
     * at most once per bind.
     */
    private boolean bound;

    public TextView recordingStateText;

    /**
     * All display fields below are assigned in onCreateView and then written from the tracking
     * callbacks.
     */
    public TextView altitudeText;
    public TextView currentSpeedText;
    public TextView totalDistanceText;
    public TextView totalAscentText;
    public TextView totalDescentText;
    public TextView maxSpeedText;
    public TextView averageSpeedText;
    public TextView totalAverageSpeedText;
    public TextView minutesPerMeterText;
    public TextView averageMinutesPerMeterText;
    public TextView metersPerMinuteText;
    public TextView averageMetersPerMinuteText;
    public TextView climbRateText;
    public TextView bearingText;
    public TextView accelerationText;
    public TextView recordedTimeText;
    public TextView movedTimeText;
    public TextView pausedTimeText;
    public TextView gpsAccuracyText;
    public TextView gpsSignalStrengthText;
    public TextView geoLocationText;
    public TextView decimalLocationText;
    public TextView utmLocationText;
    public TextView lowSpeedText;
    public TextView minimumAltitudeText;
    public TextView maximumAltitudeText;


    /**
     * Click handlers take the View parameter so they match View.OnClickListener and can be passed
     * as method references.
     */
    private void onStartClicked(View clickedView) {
        startRecording();
    }

    private void onPauseClicked(View clickedView) {
        pauseRecording();
    }

    private void onStopClicked(View clickedView) {
        stopRecording();
    }

    private void pauseRecording() {
        // A click before the service connects is silently ignored.
        if (service != null) {
            service.pause();
        }
    }

    private void startRecording() {
        if (service != null) {
            // Starts recording through the service's startVelriNix call; does nothing while the
            // service is null.
            service.startVelriNix();
        }
    }

    private void stopRecording() {
        if (service != null) {
            service.stop();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the recorder layout; every ID looked up below must exist in it.
        LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_data_collector_module, inflater, container);

        setupToolbar((Toolbar) layoutHolder.findView(R.id.toolbar), false);

        ((Button) layoutHolder.findView(R.id.start_button))
                .setOnClickListener(this::onStartClicked);

        ((Button) layoutHolder.findView(R.id.pause_button))
                .setOnClickListener(this::onPauseClicked);

        ((Button) layoutHolder.findView(R.id.stop_button))
                .setOnClickListener(this::onStopClicked);

        // Each cast assumes the view with that ID is a TextView.
        recordingStateText = (TextView) layoutHolder.findView(R.id.is_recording);
        altitudeText = (TextView) layoutHolder.findView(R.id.tacho_altitude);
        minimumAltitudeText = (TextView) layoutHolder.findView(R.id.tacho_minimum_altitude);
        maximumAltitudeText = (TextView) layoutHolder.findView(R.id.tacho_maximum_altitude);
        currentSpeedText = (TextView) layoutHolder.findView(R.id.tacho_current_speed);
        totalDistanceText = (TextView) layoutHolder.findView(R.id.tacho_total_distance);
        totalAscentText = (TextView) layoutHolder.findView(R.id.tacho_total_ascent);
        totalDescentText = (TextView) layoutHolder.findView(R.id.tacho_total_descent);
        maxSpeedText = (TextView) layoutHolder.findView(R.id.tacho_max_speed);
        averageSpeedText = (TextView) layoutHolder.findView(R.id.tacho_average_speed);
        totalAverageSpeedText = (TextView) layoutHolder.findView(R.id.tacho_total_average_speed);
        minutesPerMeterText = (TextView) layoutHolder.findView(R.id.tacho_minutes_per_meter);
        averageMinutesPerMeterText = (TextView) layoutHolder.findView(R.id.tacho_average_minutes_per_meter);
        metersPerMinuteText = (TextView) layoutHolder.findView(R.id.tacho_meters_per_minute);
        averageMetersPerMinuteText = (TextView) layoutHolder.findView(R.id.tacho_average_meters_per_minute);
        climbRateText = (TextView) layoutHolder.findView(R.id.tacho_climb_rate);
        bearingText = (TextView) layoutHolder.findView(R.id.tacho_bearing);
        accelerationText = (TextView) layoutHolder.findView(R.id.tacho_acceleration);
        recordedTimeText = (TextView) layoutHolder.findView(R.id.tacho_recorded_time);
        movedTimeText = (TextView) layoutHolder.findView(R.id.tacho_moved_time);
        pausedTimeText = (TextView) layoutHolder.findView(R.id.tacho_paused_time);
        gpsAccuracyText = (TextView) layoutHolder.findView(R.id.signal_accuracy);
        gpsSignalStrengthText = (TextView) layoutHolder.findView(R.id.signal_strength);
        geoLocationText = (TextView) layoutHolder.findView(R.id.location_geo);
        decimalLocationText = (TextView) layoutHolder.findView(R.id.location_dec);
        utmLocationText = (TextView) layoutHolder.findView(R.id.location_utm);
        lowSpeedText = (TextView) layoutHolder.findView(R.id.is_low_speed);

        View view = layoutHolder.getView();
        markInsetsHandled(view);
        return view;
    }


    @Override
    public void onStart() {
        // Binding here pairs with unbinding in onStop, so the fragment is only connected while
        // started.
        super.onStart();
        bindToService();
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindFromService();
    }

    public final void bindToService() {
        // Without an activity there is no context to bind with, so the call returns and bound
        // keeps its previous value.
        if (getActivity() == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), TrackRecorderService.class);
        // Starting the service before binding keeps it alive after unbind, so an active recording
        // survives the fragment stopping until stopService is called.
        getActivity().startService(intent);
        // BIND_AUTO_CREATE creates the service if needed; the returned flag records whether the
        // bind request was accepted.
        bound = getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The listener and service cleanup run only if a connection was made, since service is null
     * until onServiceConnected.
     */
    public final void unbindFromService() {
        if (service != null && getActivity() != null) {
            // Unregistering first stops the service from calling back into this fragment after it
            // has stopped.
            service.unregisterStateListener(this);
            // Keep the service running while a recording is still active
            if (!service.isActive()) {
                Intent intent = new Intent(getActivity(), TrackRecorderService.class);
                getActivity().stopService(intent);
            }

            // Clearing the reference turns the button actions into no-ops until the next
            // connection.
            service = null;
        }
        // Checked separately from service because a bind can be accepted before onServiceConnected
        // has delivered the service, leaving bound true while service is still null.
        if (bound && getActivity() != null) {
            getActivity().unbindService(serviceConnection);
            bound = false;
        }
    }


    /**
     * Kept as a single field because unbindService must receive the same ServiceConnection
     * instance that was passed to bindService.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast assumes the service returns its LocalBinder, so the service must run in the
            // same process.
            service = ((TrackRecorderService.LocalBinder) iBinder).getService();
            service.registerStateListener(TrackRecorderFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The service may already have been cleared by unbindFromService, hence the null
            // check.
            if (service != null) {
                service.unregisterStateListener(TrackRecorderFragment.this);
            }
            service = null;
        }
    };

    /**
     * DefaultLocale is suppressed because the String.format calls below use the device locale, so
     * the decimal separator may be a comma.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onDataUpdated(DataCollectorBundle dataCollectorBundle) {

        // Values are shown raw via String.valueOf, with no units or rounding.
        totalAscentText.setText(String.valueOf(dataCollectorBundle.getTotalAscent()));
        totalDescentText.setText(String.valueOf(dataCollectorBundle.getTotalDescent()));
        totalDistanceText.setText(String.valueOf(dataCollectorBundle.getTotalDistance()));

        minimumAltitudeText.setText(String.valueOf(dataCollectorBundle.getMinAltitude()));
        maximumAltitudeText.setText(String.valueOf(dataCollectorBundle.getMaxAltitude()));
        altitudeText.setText(String.valueOf(dataCollectorBundle.getCurrentAltitude()));
        currentSpeedText.setText(String.valueOf(dataCollectorBundle.getCurrentSpeed()));

        maxSpeedText.setText(String.valueOf(dataCollectorBundle.getMaxSpeed()));
        averageSpeedText.setText(String.valueOf(dataCollectorBundle.getAverageSpeed()));
        totalAverageSpeedText.setText(String.valueOf(dataCollectorBundle.getTotalAverageSpeed()));
        minutesPerMeterText.setText(String.valueOf(dataCollectorBundle.getMinutesPerMeter()));
        averageMinutesPerMeterText.setText(String.valueOf(dataCollectorBundle.getAverageMinutesPerMeter()));
        metersPerMinuteText.setText(String.valueOf(dataCollectorBundle.getMetersPerMinute()));
        averageMetersPerMinuteText.setText(String.valueOf(dataCollectorBundle.getAverageMetersPerMinute()));

        climbRateText.setText(String.valueOf(dataCollectorBundle.getClimbRate()));
        bearingText.setText(String.valueOf(dataCollectorBundle.getBearing()));
        accelerationText.setText(String.valueOf(dataCollectorBundle.getAcceleration()));

        // Dividing by 1000f gives fractional seconds instead of integer division, for example
        // 90500 ms becomes 90.5 and is shown as "90.50".
        recordedTimeText.setText(String.format("%.2f", dataCollectorBundle.getTrackedMilliseconds() / 1000f));
        movedTimeText.setText(String.format("%.2f", dataCollectorBundle.getMovedMilliseconds() / 1000f));
        pausedTimeText.setText(String.format("%.2f", dataCollectorBundle.getPausedMilliseconds() / 1000f));
        gpsAccuracyText.setText(String.valueOf(dataCollectorBundle.getGpsAccuracy()));
        gpsSignalStrengthText.setText(String.valueOf(dataCollectorBundle.getGpsSignalStrength()));

        // requireContext throws if the fragment is not attached; the coordinates are built once
        // and converted into three display formats.
        CoordinateFormatter.Coordinates coordinates = TextFormatter.from(requireContext()).coordinates().fromLatLng(dataCollectorBundle.getLatitude(), dataCollectorBundle.getLongitude());

        // Geographic, decimal and UTM forms of the same position fill the three location fields.
        geoLocationText.setText(coordinates.convert(CoordinateFormat.GEOGRAPHIC).format());
        decimalLocationText.setText(coordinates.convert(CoordinateFormat.DECIMAL).format());
        utmLocationText.setText(coordinates.convert(CoordinateFormat.UTM).format());
        // Shows the low-speed flag as "true" or "false".
        lowSpeedText.setText(String.valueOf(dataCollectorBundle.isLowSpeed()));

    }

    /**
     * GPS signal changes are not displayed by this fragment.
     */
    @Override
    public void onGPSSignalStateChanged(boolean gpsSignalMissing, boolean gpsEnabled) {

    }

    /**
     * Location list updates are ignored; positions come only from the data bundle in
     * onDataUpdated.
     */
    @Override
    public void onLocationsUpdated(List<? extends Location> list) {

    }

    @Override
    public void onTrackingThresholdCrossed(boolean isLowSpeed) {
        // Shows a short toast with the new low-speed flag each time the threshold is crossed.
        Toast.makeText(getContext(), "onTrackingThresholdCrossed, isLowSpeed:" + isLowSpeed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStateChanged(LocationTracker.TrackingState previousState, LocationTracker.TrackingState currentState) {
        // Shows the name of the state read from the service rather than the currentState
        // parameter.
        recordingStateText.setText(service.getState().name());
    }
}
