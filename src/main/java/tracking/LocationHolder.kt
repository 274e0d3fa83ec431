package tracking

import android.location.Location
import androidx.lifecycle.MutableLiveData

/**
 * A small helper data model class that holds information about Location objects.
 */
class LocationHolder {

    var enabled: Boolean = false

    var threshold = 2.0

    /**
     * Null unless the caller supplies its own location source.
     */
    var locationLiveData: MutableLiveData<Location>? = null

}
