package cz.selvinix.daysyview.d

/**
 * Errors of a sync session. describe and messageOf give the same String instance, which
 * SyncSession compares by reference with the message of a thrown exception.
 */
enum class ErrorCode(private val message: String) {
  E_EXCEPTION("exception"),
  E_DATA_CONFLICT("data conflict"),
  E_PERMISSIONS("permissions"),
  E_SYNCHRONISATION_STOPPED("synchronisation stopped"),
  E_NO_MEASUREMENT("no measurement"),
  /**
   * The name keeps the spelling TO; JS receives the name, so renaming it changes what JS sees.
   */
  E_VOLUME_TO_LOW("volume too low");

  companion object {
    fun describe(code: ErrorCode): String = code.message

    /**
     * Returns the stored field itself, not a new string, which the reference comparison needs.
     */
    fun messageOf(code: ErrorCode): String = code.message

    /** The error as JS receives it: the code's name. */
    fun nameOf(code: ErrorCode): String = code.name
  }
}
