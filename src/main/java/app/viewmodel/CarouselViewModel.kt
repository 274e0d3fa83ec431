/*
 * Joins the current user and a carousel into one LiveData of pairs. The carousel comes from a
 * BroadcastLiveData whose load reads withFollowers and userIds each time it runs. A
 * CompositeLiveData observes both sources and publishes a pair only after each source has
 * delivered at least once. The composite is built and started on the first getCarousel call, kept
 * in mediator for later calls, and stopped in onCleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import app.livedata.CompositeLiveData
import app.livedata.UserDataSource
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.Carousel
import com.zendelix.sdk.objects.ooi.verbose.User

class CarouselViewModel(application: Application) : AndroidViewModel(application) {

    private var mediator: BroadcastLiveData<Pair<User?, Carousel?>>? = null
    private var userRepository = UserDataSource.FACTORY.getInstance(getApplication())

    /**
     * Sent to loadCarousel only when withFollowers is true. Otherwise null is sent.
     */
    var userIds: List<String>? = null
    var withFollowers = true
    private var carouselLoaded = false
    private var userLoaded = false

    fun getCarousel(): LiveData<Pair<User?, Carousel?>> {
        // Returns the cached composite when there is one, so every caller shares the same started
        // instance.
        return mediator ?: object : BroadcastLiveData<Carousel?>(getApplication(), null) {
            override fun load() {
                oax.carousel()
                    .loadCarousel(
                        null, withFollowers,
                        if (withFollowers) userIds else null,
                        CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()
                    )
                    .async { setValue(it) }
            }
        }.run {
            object : CompositeLiveData<Pair<User?, Carousel?>>(getApplication()) {
                init {
                    addSource(this@run) { carousel ->
                        userLoaded = true
                        if (!carouselLoaded) return@addSource
                        
                        // A null carousel publishes null instead of a pair holding a null
                        // carousel.
                        value = carousel?.let { cp ->
                            Pair<User?, Carousel?>(userRepository.value, cp)
                        }
                    }

                    addSource(userRepository) {
                        carouselLoaded = true
                        if (!userLoaded) return@addSource
                        
                        // Pairs the new user with the last carousel value. If no carousel has
                        // arrived yet, the result is null.
                        value = this@run.value?.let { carousel ->
                            Pair(it, carousel)
                        }
                    }
                }
            }.also {
                it.start()
                mediator = it
            }
        }
    }

    fun refresh() {
        (mediator as CompositeLiveData<*>).reloadAll()
    }

    override fun onCleared() {
        super.onCleared()

        mediator?.stop()
    }
}
