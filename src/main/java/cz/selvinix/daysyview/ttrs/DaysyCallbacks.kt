package cz.selvinix.daysyview.ttrs

import cz.selvinix.daysyview.d.ErrorCode

/**
 * Receives sync callback messages and sends them to the callbacks set through the setters.
 */
class DaysyCallbacks : SyncListener {

  private var startCallback: () -> Unit = {}
  private var completedCallback: () -> Unit = {}
  private var cancelCallback: () -> Unit = {}
  private var timeoutCallback: () -> Unit = {}
  private var dataCallback: (daysyData: SyncData) -> Unit = {}
  private var resetCallback: () -> Unit = {}
  private var errorCallback: (error: String) -> Unit = {}

  /**
   * A null syncData throws here before dataCallback runs, so callers never see a null.
   */
  override fun onMeasurementsReady(syncData: SyncData?) {
    dataCallback(syncData!!)
  }

  /**
   * Completion fires the reset callback, not completedCallback; completedCallback, cancelCallback
   * and timeoutCallback are stored but never invoked in this class.
   */
  override fun onSyncCompleted() {
    resetCallback()
  }

  /**
   * Errors reach JS only as the code's name; a null error throws before conversion.
   */
  override fun onSyncError(error: ErrorCode?) {
    errorCallback(ErrorCode.nameOf(error!!))
  }

  override fun onSyncStarted() {
    startCallback()
  }

  fun setStartCallback(cb: () -> Unit) {
    startCallback = cb
  }

  fun setCompletedCallback(cb: () -> Unit) {
    completedCallback = cb
  }

  fun setCancelCallback(cb: () -> Unit) {
    cancelCallback = cb
  }

  fun setTimeoutCallback(cb: () -> Unit) {
    timeoutCallback = cb
  }

  fun setDataCallback(cb: (daysyData: SyncData) -> Unit) {
    dataCallback = cb
  }

  fun setErrorCallback(cb: (error: String) -> Unit) {
    errorCallback = cb
  }

  fun setResetCallback(cb: () -> Unit) {
    resetCallback = cb
  }
}
