/*
 * Fetches the device's configuration. requestConfig sends a request with no payload. The callback
 * from createCallback decodes the single response into a TaggedValue, stores it in
 * daysyData.deviceInformation and reports onResult(true), because one response completes this
 * step.
 */
package cz.selvinix.daysyview.ttrs.sync

import com.sun.jna.Pointer
import cz.selvinix.daysyview.ttrs.SyncData
import cz.selvinix.daysyview.ttrs.cycle.TaggedValue
import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary
import cz.selvinix.daysyview.ttrs.jna.cpr_msg_config_res_t

class ConfigSync(private val daysyTTRSLibrary: DaysyTTRSLibrary,
    private val daysyData: SyncData
) : BaseSync<cpr_msg_config_res_t, DaysyTTRSLibrary.cpr_callback_config_res_t, TaggedValue>(
    daysyData
) {

    fun toConfig(message: cpr_msg_config_res_t): TaggedValue {
        val crc = message.data.crc
        // The serial and version bytes are decoded as UTF-8, less the NUL padding of the fixed arrays.
        val serial = String(message.data.serialNumber!!, Charsets.UTF_8).trimEnd('\u0000')
        // Only trailing NUL bytes are removed, so a serial of AB followed by two NUL bytes becomes
        // AB, while a NUL between characters would stay.
        val version = String(message.data.softwareVersion!!, Charsets.UTF_8).trimEnd('\u0000')
        return TaggedValue(crc, serial, version)
    }


    fun createCallback(): DaysyTTRSLibrary.cpr_callback_config_res_t {
        this.callback = object : DaysyTTRSLibrary.cpr_callback_config_res_t {
            override fun apply(message: cpr_msg_config_res_t, pointer: Pointer?) {
                daysyData.deviceInformation = toConfig(message)
                this@ConfigSync.onResult(true)
            }
        }
        return this.callback!!
    }

    fun requestConfig() {
        daysyTTRSLibrary.cprSendConfigReq()
    }
}
