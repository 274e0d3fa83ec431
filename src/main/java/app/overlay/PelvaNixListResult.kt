package app.overlay

import com.zendelix.sdk.objects.pelvanix.PelvaNix

/**
 * The beacons loaded for the beacon layer; null when no beacon list was loaded.
 */
class PelvaNixListResult(val beacons: List<PelvaNix>?)
