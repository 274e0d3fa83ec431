/*
 * Holds a paged list source plus two small state machines for signing up to and leaving
 * challenges, and concrete list screens supply how the source is made. The list source is created
 * once through initDataSource. It is then driven by the refresh, paging, action and delete calls,
 * and torn down by detachDataSource or onCleared. Signup and leave each publish an immutable state
 * object through LiveData: a load marks it BUSY, and the loaded challenge either moves straight on
 * or waits for terms acceptance or leave confirmation. The UI answers through onTermsAccepted or
 * onLeaveConfirmed. Repository types touched along the way are collected and synced only when the
 * view model is cleared.
 */
package app.viewmodel

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.dialog.AlertDialogFragment
import app.livedata.PagedLiveData
import com.zendelix.navigation.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.offline.OfflineMapOpener
import html.HtmlParser

/**
 * Subclasses decide through shouldCreateDataSource and createDataSource whether and how the list
 * source exists; the list methods below act on whatever dataSource currently holds and do nothing
 * while it is null.
 */
abstract class OoiActionViewModel<T : Identifiable>(application: Application) :
    AndroidViewModel(application) {

    /**
     * Assigned only by initDataSource and reset to null by detachDataSource; the private setter
     * leaves those two as the only writers.
     */
    var dataSource: PagedLiveData<T>? = null
        private set

    /**
     * Cancelled in onCleared, after the list source has been stopped.
     */
    val oax = OAX(application)

    /**
     * A set, so repeated signups or leaves add CHALLENGES only once; all collected types go out as
     * one sync request in onCleared.
     */
    val pendingSyncTypes = mutableSetOf<Repository.Type>()

    /**
     * Starts IDLE with no challenge, so isIdle stays false until a signup completes.
     */
    private val _challengeState = MutableLiveData(
        SignupChallengeState(SignupChallengeState.SignupStatus.IDLE)
    )
    val challengeState: LiveData<SignupChallengeState> = _challengeState

    /**
     * Holds the LeaveChallengeState published as offlineMapState; starts IDLE with no challenge.
     */
    private val _offlineMapState = MutableLiveData(
        LeaveChallengeState(LeaveChallengeState.LeaveStatus.IDLE)
    )
    val offlineMapState: LiveData<LeaveChallengeState> = _offlineMapState

    abstract fun shouldCreateDataSource(arguments: Bundle?): Boolean
    abstract fun createDataSource(arguments: Bundle?): PagedLiveData<T>?

    fun initDataSource(arguments: Bundle?): PagedLiveData<T>? {
        // The subclass check runs first, so null comes back even when a source already exists;
        // past it, an existing source is returned as is and not restarted.
        if (!shouldCreateDataSource(arguments)) {
            return null
        }
        dataSource?.let {
            return it
        }
        // Only a non-null new source is started and stored; if createDataSource gives null,
        // dataSource stays null and the next call tries again.
        return createDataSource(arguments)?.let {
            it.start()
            dataSource = it
            it
        }
    }

    fun pauseDataSource() {
        dataSource?.restoreCache()
    }

    /**
     * Removes the owner's observers before stopping, then drops the reference so the next
     * initDataSource builds and starts a fresh source.
     */
    fun detachDataSource(owner: LifecycleOwner) {
        dataSource?.removeObservers(owner)
        dataSource?.stop()
        dataSource = null
    }

    fun openOfflineMap(offlineMapSnippetData: OfflineMapSnippetData) {
        // Without a local offline map id nothing happens; the opener receives the snippet's
        // offlineMap object, not the id.
        if (offlineMapSnippetData.localOfflineMapId != null) {
            OfflineMapOpener.open(getApplication(), offlineMapSnippetData.offlineMap)
        }
    }

    /**
     * Works in two steps: the map is loaded by the snippet id, then onOfflineMapRenamed stores a
     * copy carrying the new title.
     */
    fun renameOfflineMap(mapSnippet: OtherSnippet, newTitle: String) {
        RepositoryManager.instance(getApplication()).offlineMaps
            .load(mapSnippet.id)
            .async { offlineMap -> onOfflineMapRenamed(newTitle, offlineMap) }
    }

    /**
     * Passes no callback to async, so the caller gets no word of the outcome; the same holds for
     * the OOI-id variant below.
     */
    fun deleteOfflineMaps(ids: List<String>) {
        RepositoryManager.instance(getApplication()).offlineMaps
            .deleteByIds(ids)
            .async(null)
    }

    fun deleteOfflineMapsByOoiIds(ids: List<String>) {
        RepositoryManager.instance(getApplication()).offlineMaps
            .deleteByOoiIds(ids)
            .async(null)
    }

    private fun onOfflineMapRenamed(newTitle: String, offlineMap: OfflineMap?) {
        val repository = RepositoryManager.instance(getApplication()).offlineMaps
        // Builds a copy through newBuilder with only the title changed and hands it to update.
        repository.update(offlineMap?.newBuilder()?.title(newTitle)?.build()).async(null)
    }

    fun refreshDataSource() {
        dataSource?.onRefresh()
    }

    fun setListData(listData: List<T>) {
        dataSource?.updateData(listData)
    }

    fun reloadDataSource() {
        dataSource?.queryNextPage()
    }

    fun saveNoAction() {
        save(null)
    }

    /**
     * A null action means delete: saveNoAction and a bare save() both end in dataSource.delete(),
     * while any given action goes to performAction instead.
     */
    fun save(action: PagedLiveData.Action? = null) {
        if (action != null) {
            dataSource?.performAction(action)
        } else {
            dataSource?.delete()
        }
    }

    fun loadChallengeForSignup(id: String, listItemId: String?) {
        // BUSY is set synchronously before the load starts; listItemId is only carried through
        // into the resulting state.
        _challengeState.value = SignupChallengeState(SignupChallengeState.SignupStatus.BUSY)
        oax.contents().loadChallenge(id).async { challenge ->
            onSignupChallengeLoaded(listItemId, challenge)
        }
    }

    fun loadChallengeForLeave(id: String, listItemId: String?) {
        // Same pattern as the signup load, but on the leave state, with the result routed to
        // onLeaveChallengeLoaded.
        _offlineMapState.value = LeaveChallengeState(LeaveChallengeState.LeaveStatus.BUSY)
        oax.contents().loadChallenge(id).async { challenge ->
            onLeaveChallengeLoaded(listItemId, challenge)
        }
    }

    /**
     * Reached only after confirmation through onLeaveConfirmed; the repository result goes to
     * onChallengeLeft.
     */
    fun leaveChallenge(challenge: Challenge, listItemId: String?) {
        RepositoryManager.instance(getApplication()).challenges
            .leave(challenge)
            .async { result -> onChallengeLeft(challenge, listItemId, result) }
    }

    /**
     * Reached either straight from onSignupChallengeLoaded or after terms acceptance through
     * onTermsAccepted.
     */
    fun signupChallenge(challenge: Challenge, listItemId: String?) {
        RepositoryManager.instance(getApplication()).challenges
            .signup(challenge)
            .async { result -> onChallengeSignedUp(challenge, listItemId, result) }
    }

    /**
     * Only records the type; nothing syncs until onCleared.
     */
    fun addSyncType(type: Repository.Type) {
        pendingSyncTypes.add(type)
    }

    /**
     * The source and client are stopped first, then one sync request covers every collected type;
     * the request is skipped when none were added.
     */
    override fun onCleared() {
        super.onCleared()
        dataSource?.stop()

        oax.cancel()

        if (pendingSyncTypes.isNotEmpty()) {
            RepositoryManager.instance(getApplication())
                .requestSync(pendingSyncTypes.toList())
        }
    }

    private fun onSignupChallengeLoaded(listItemId: String?, challenge: Challenge?) {
        if (challenge == null) {
            _challengeState.value = SignupChallengeState(SignupChallengeState.SignupStatus.ERROR)
            return
        }
        // acceptTermsRequired is nullable: null and false both sign up at once, and only true
        // pauses for terms. Example: a challenge with acceptTermsRequired = null goes directly to
        // signupChallenge and never shows ACCEPT_TERMS_REQUIRED.
        if (challenge.acceptTermsRequired != true) {
            signupChallenge(challenge, listItemId)
        } else {
            _challengeState.value = SignupChallengeState(
                SignupChallengeState.SignupStatus.ACCEPT_TERMS_REQUIRED,
                challenge,
                listItemId
            )
        }
    }

    private fun onLeaveChallengeLoaded(listItemId: String?, challenge: Challenge?) {
        if (challenge == null) {
            _offlineMapState.value = LeaveChallengeState(LeaveChallengeState.LeaveStatus.ERROR)
            return
        }
        // Any loaded challenge requires confirmation, so the flow stays here until
        // onLeaveConfirmed is called.
        _offlineMapState.value = LeaveChallengeState(
            LeaveChallengeState.LeaveStatus.CONFIRMATION_REQUIRED,
            challenge,
            listItemId
        )
    }

    private fun onChallengeSignedUp(
        challenge: Challenge,
        listItemId: String?,
        success: Boolean?
    ) {
        // success is nullable; null and false both give ERROR, which carries no challenge or
        // listItemId.
        if (success != true) {
            _challengeState.value = SignupChallengeState(SignupChallengeState.SignupStatus.ERROR)
            return
        }
        Toast.makeText(
            getApplication(),
            R.string.challenges_signup_success,
            Toast.LENGTH_LONG
        ).show()
        // Signup changes challenge data, so CHALLENGES is queued for the sync sent in onCleared.
        addSyncType(Repository.Type.CHALLENGES)

        // IDLE with the challenge attached is the only state that makes isIdle true in the signup
        // flow, unlike the challenge-less IDLE from the start or from dismissSignupState.
        _challengeState.value = SignupChallengeState(
            SignupChallengeState.SignupStatus.IDLE,
            challenge,
            listItemId
        )
        Analytics.trackItemViewed(challenge.id, challenge.title)
    }

    private fun onChallengeLeft(
        challenge: Challenge,
        listItemId: String?,
        success: Boolean?
    ) {
        // Queues CHALLENGES for sync and publishes IDLE with the challenge, which makes
        // LeaveChallengeState.isIdle true.
        addSyncType(Repository.Type.CHALLENGES)
        _offlineMapState.value = LeaveChallengeState(
            LeaveChallengeState.LeaveStatus.IDLE,
            challenge,
            listItemId
        )
        Analytics.trackUserAction(challenge.id, challenge.title)
    }

    fun onLeaveConfirmed(leave: Boolean) {
        val state = offlineMapState.value
        // isConfirmationRequired already checks challenge != null, so the !! cannot throw here; a
        // refusal, or any other state, resets to plain IDLE.
        if (leave && state != null && state.isConfirmationRequired) {
            leaveChallenge(state.challenge!!, state.listItemId)
        } else {
            dismissLeaveState()
        }
    }

    fun onTermsAccepted(accepted: Boolean) {
        val state = challengeState.value
        // Any other combination, including acceptance when no terms state is pending, resets to
        // plain IDLE without a challenge.
        if (accepted && state != null && state.isAcceptTermsRequired && state.challenge != null) {
            signupChallenge(state.challenge, state.listItemId)
        } else {
            dismissSignupState()
        }
    }

    /**
     * Plain IDLE carries no challenge or listItemId, so isIdle reads false afterwards;
     * dismissSignupState does the same for the signup state.
     */
    fun dismissLeaveState() {
        _offlineMapState.value = LeaveChallengeState(LeaveChallengeState.LeaveStatus.IDLE)
    }

    fun dismissSignupState() {
        _challengeState.value = SignupChallengeState(SignupChallengeState.SignupStatus.IDLE)
    }

    /**
     * An immutable snapshot; every transition above publishes a new instance instead of changing
     * an existing one.
     */
    class SignupChallengeState(
        val state: SignupStatus,
        val challenge: Challenge? = null,
        val listItemId: String? = null
    ) {

        enum class SignupStatus {
            IDLE, BUSY, ERROR, ACCEPT_TERMS_REQUIRED
        }

        /**
         * True only for IDLE with a challenge, which only onChallengeSignedUp produces.
         */
        val isIdle: Boolean
            get() = state == SignupStatus.IDLE && challenge != null

        val isAcceptTermsRequired: Boolean
            get() = state == SignupStatus.ACCEPT_TERMS_REQUIRED && challenge != null

        /**
         * Returns null unless terms acceptance is pending; the challenge's terms HTML is reduced
         * to plain text for the message.
         */
        fun buildAcceptTermsDialog(context: Context): AlertDialogFragment? {
            if (!this.isAcceptTermsRequired) {
                return null
            }
            return AlertDialogFragment.builder()
                .setMessage(
                    HtmlParser.toPlainText(challenge?.texts?.terms ?: "").toString()
                )
                .setPositiveButton(context.getString(R.string.challenge_acceptTermsSignUp))
                .setNegativeButton(context.getString(R.string.cancel))
                .build()
        }
    }

    class LeaveChallengeState(
        val state: LeaveStatus,
        val challenge: Challenge? = null,
        val listItemId: String? = null,
    ) {

        enum class LeaveStatus {
            IDLE, BUSY, ERROR, CONFIRMATION_REQUIRED
        }

        /**
         * True only for IDLE with a challenge, which only onChallengeLeft produces.
         */
        val isIdle: Boolean
            get() = state == LeaveStatus.IDLE && challenge != null

        val isConfirmationRequired: Boolean
            get() = state == LeaveStatus.CONFIRMATION_REQUIRED && challenge != null

        /**
         * Unlike buildAcceptTermsDialog, this never returns null and does not look at the current
         * status.
         */
        fun buildLeaveDialog(context: Context): AlertDialogFragment {
            return AlertDialogFragment.builder()
                .setMessage(
                    context.resources.getString(R.string.challenges_leavechallenge_alert_message)
                )
                .setPositiveButton(context.resources.getString(R.string.challenges_leavechallenge))
                .setNegativeButton(context.getString(R.string.cancel))
                .build()
        }
    }
}
