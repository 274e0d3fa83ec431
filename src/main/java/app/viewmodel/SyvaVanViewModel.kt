/*
 * Drafts a private zone around a chosen point and stores it in the user's account settings.
 * createZone publishes a zone titled with coordinates and a radius from resources, then swaps in a
 * reverse-geocoded address when a non-blank one arrives. saveZone and removeZone rebuild the user
 * with an edited privateZones list and pass it to the user data source as a temporary value, which
 * onCleared saves only if the source reports it dirty. getUserData must be called first, since
 * saveUser does nothing while _userData is null.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.formatOoiAddress
import app.extensions.toCoordinateString
import app.extensions.toLocation
import app.livedata.UserDataSource
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.AccountSettings
import com.zendelix.sdk.objects.ooi.SyvaVan
import com.zendelix.sdk.objects.ooi.verbose.User
import de.alpstein.alpregio.HistorischesWeserbergland.R
import geocoding.CoordinateGeocoder
import geocoding.GeocoderChain
import geocoding.NominatimGeocoder
import geocoding.TimeoutProvider

class SyvaVanViewModel(application: Application) : AndroidViewModel(application) {

    val oax = OAX(application)

    /**
     * Draft zone; null until createZone or setSyvaVan sets one, which is what hasZone checks.
     */
    private val _syvaVan = MutableLiveData<SyvaVan?>()
    /**
     * Created and started by getUserData; saved if dirty and stopped in onCleared.
     */
    private var _userData: UserDataSource? = null
    val geocoder: GeocoderChain

    override fun onCleared() {
        super.onCleared()
        // Pending edits are saved before the source is stopped so they are not lost.
        _userData?.let { userData ->
            if (userData.isDirty) {
                userData.save()
            }
        }
        _userData?.stop()
        oax.cancel()
    }

    init {
        // Caps connect and read timeouts at 2_000 each for the Nominatim lookups.
        val timeoutProvider: TimeoutProvider = object : TimeoutProvider {
            override fun getConnectTimeout(): Int = 2_000
            override fun getReadTimeout(): Int = 2_000
        }

        // Nominatim is added before the coordinate geocoder in the chain.
        geocoder = GeocoderChain.builder()
            .add(NominatimGeocoder(timeoutProvider, application))
            .add(CoordinateGeocoder())
    }

    fun getSyvaVan(): LiveData<SyvaVan?> {
        return _syvaVan
    }

    fun createZone(geoJson: GeoJson) {
        // Published at once with a coordinate title so observers see the zone before the address
        // lookup finishes.
        setSyvaVan(SyvaVan.Builder()
                .point(geoJson.point)
                .title(geoJson.point.toCoordinateString(oax.context))
                .distance(oax.context.resources.getInteger(R.integer.private_zone_radius).toDouble())
                .build())

        // Geocoding
        oax.util().block {
            geocoder.reverseGeocode(geoJson.point.toLocation(), 400)
        }.async { address ->
                address?.formatOoiAddress(", ", omitCountry = false)?.let { name ->
                    if (!name.isBlank()) {
                        // Blank or null addresses keep the coordinate title; a found title is
                        // applied to whichever zone is current when it arrives.
                        setZoneTitle(name)
                    }
                }
            }
    }

    fun setSyvaVan(syvaVan: SyvaVan) {
        _syvaVan.value = syvaVan
    }

    fun hasZone(): Boolean {
        return (_syvaVan.value != null)
    }

    fun saveZone() {
        // Nothing is saved without loaded user data and account settings.
        val oldUserData: User = getUserData().value ?: return
        var newAccountSettings: AccountSettings? = oldUserData.accountSettings ?: return
        // Without a draft zone the settings stay unchanged, yet the user is still passed to
        // saveUser below.
        getSyvaVan().value?.let { newSyvaVan ->
            // Add the zone to the account settings
            newAccountSettings?.let { accountSettings ->
                val privateZones = accountSettings.privateZones?.let {
                    it.toMutableList()
                } ?: mutableListOf()
                // Appended to the end with no check for duplicates.
                privateZones.add(newSyvaVan)
                newAccountSettings = accountSettings.newBuilder()
                    .privateZones(privateZones)
                    .build()
            }
        }
        newAccountSettings?.let { accountSettings ->
            oldUserData.newBuilder()
                .accountSettings(accountSettings)
                .build()
                .let { newUser ->
                    saveUser(newUser)
                }
        }
    }

    /**
     * position must be a valid index into privateZones or removeAt throws; when the list is null
     * nothing changes.
     */
    fun removeZone(position: Int) {
        val oldUserData: User = getUserData().value ?: return
        val oldAccountSettings: AccountSettings = oldUserData.accountSettings ?: return
        oldAccountSettings.privateZones?.let { privateZones ->
            val newPrivateZones = privateZones.toMutableList()
            newPrivateZones.removeAt(position)
            var newAccountSettings: AccountSettings =
                oldAccountSettings.newBuilder()
                    .privateZones(newPrivateZones)
                    .build()
            val newUser = oldUserData.newBuilder()
                .accountSettings(newAccountSettings)
                .build()
            saveUser(newUser)
        }
    }

    /**
     * Stores the user as a temporary value; persisted only by onCleared when the source is dirty.
     */
    fun saveUser(updatedData: User) {
        _userData?.setTemporaryValue(updatedData)
    }

    fun setZoneTitle(title: String) {
        // Empty titles and a missing draft zone leave the current zone unchanged.
        if (title.isEmpty()) return
        val syvaVan = getSyvaVan().value ?: return
        val newSyvaVan = syvaVan.newBuilder().title(title).build()
        _syvaVan.value = newSyvaVan
    }

    /**
     * Returns the cached source, or gets one from the factory, starts it and caches it.
     */
    fun getUserData(): LiveData<User?> {
        return _userData ?: UserDataSource.FACTORY.getInstance(getApplication<Application>()).also {
            it.start()
            _userData = it
        }
    }
}
