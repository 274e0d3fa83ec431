/*
 * Keeps one user data source per view model, started on first request; when the view model is
 * cleared it is saved if it reports changes, then stopped.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.UserDataSource
import com.zendelix.sdk.objects.ooi.verbose.User

class AutoSaveUserViewModel(application: Application) : AndroidViewModel(application) {
 private var userTask: UserDataSource? = null

 public override fun onCleared() {
  super.onCleared()
  if (userTask != null && userTask!!.isDirty) {
   userTask!!.save()
  }
  if (userTask != null) {
   userTask!!.stop()
  }
 }

 fun getUser(): LiveData<User> {
  // Later calls return the same source, so start() runs at most once per view model.
  if (userTask != null) {
   return userTask!!
  }
  val userDataSource = UserDataSource.FACTORY.getInstance(getApplication())
  userDataSource.start()

  userTask = userDataSource

  return userDataSource
 }

}
