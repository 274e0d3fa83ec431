/*
 * Loads a 3D flight URL once per view model. The first request builds and starts a task that asks
 * the SDK for the URL asynchronously and sets it as the LiveData value, and clearing the view
 * model stops that task.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData

class Flight3DViewModel(application: Application) : AndroidViewModel(application) {
 private var flightTask: BroadcastLiveData<String>? = null

 public override fun onCleared() {
  super.onCleared()
  flightTask?.stop()
 }

 fun getFlight3DUrl(id: String, virtualReality: Boolean): LiveData<String> {
  // Any later call returns the first task, so a different id or virtualReality flag has no effect.
  if (flightTask != null) {
   return flightTask as BroadcastLiveData<String>
  }

  val montageTask = Flight3DTask(id, virtualReality, getApplication())
  this.flightTask = montageTask

  montageTask.start()
  return montageTask
 }

 internal class Flight3DTask(private val id: String, private val virtualReality: Boolean, application: Application) : BroadcastLiveData<String>(application, null) {

  override fun load() {
   val oax = oax
   oax.projectX().flight3DUrl(id, virtualReality).async { iUrl -> postString(this, iUrl) }
  }

  private fun postString(task: Flight3DTask, result: String?) {
   task.value = result
  }

 }
}
