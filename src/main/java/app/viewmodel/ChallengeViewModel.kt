package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import app.livedata.BroadcastLiveData

class ChallengeViewModel(application: Application) : AndroidViewModel(application) {

    private var challengeData: BroadcastLiveData<Challenge>? = null

    override fun onCleared() {
        super.onCleared()
        challengeData?.stop()
    }

    fun loadChallenge(id: String): LiveData<Challenge> {
        // Every call builds a new instance for the given id. Only the most recent one is kept; the
        // previous one is stopped here and the current one in onCleared.
        return object : BroadcastLiveData<Challenge>(getApplication(), null) {
            override fun load() {
                oax.contents().loadChallenge(id).async { value = it }
            }
        }.also {
            challengeData?.stop()
            challengeData = it
            challengeData?.start()
        }
    }
}
