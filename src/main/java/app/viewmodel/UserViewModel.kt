/*
 * Exposes the user from a UserDataSource and forwards edits and image operations to it. loadUser
 * must be called first: it gets the source from UserDataSource.FACTORY, starts it and caches it,
 * and every other method goes through that nullable field, so they do nothing until then.
 * onCleared saves the source if it is dirty and then stops it.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User
import app.extensions.observeForeverOnce
import app.livedata.UserDataSource

class UserViewModel(application: Application) : AndroidViewModel(application) {

    private var userRepository: UserDataSource? = null

    override fun onCleared() {
        super.onCleared()
        userRepository?.also {
            // Try saving before stopping if we're dirty
            if (it.isDirty) {
                it.save()
            }
            it.stop()
        }
    }

    fun loadUser(): LiveData<User> {
        userRepository?.also { return it }

        return UserDataSource.FACTORY.getInstance(getApplication()).also {
            it.start()
            userRepository = it
        }
    }

    /**
     * The edit is applied to a builder copy of the current user, and the result goes back through
     * setTemporaryValue. A null user skips the edit.
     */
    fun editUser(block: (User.Builder, User) -> Unit) {
        userRepository?.observeForeverOnce { user ->
            if (user == null) return@observeForeverOnce

            val userBuilder = user.newBuilder()
            block(userBuilder, user)
            userRepository?.setTemporaryValue(userBuilder.build())
        }
    }

    /**
     * The callback is never invoked if loadUser has not been called, because the observer is
     * attached only when the source exists.
     */
    fun loadImageByUri(uri: String, callback: (Image?) -> Unit) {
        userRepository?.observeForeverOnce {
            callback(userRepository?.newImageFromUri(uri))
        }
    }

    fun addImage(image: Image) {
        userRepository?.observeForeverOnce {
            userRepository?.addImageInternal(image)
        }
    }

    fun hasImage(image: Image): Boolean {
        return userRepository?.addImage(image) ?: false
    }

    fun canRemoveImage(image: Image): Boolean {
        return userRepository?.removeImage(image) ?: false
    }

    /**
     * Does nothing before loadUser, because the source is still null.
     */
    fun reloadUser() {
        userRepository?.load()
    }
}
