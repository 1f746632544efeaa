/*
 * Registers the Daysy bridge components with React Native, supplying four view managers for
 * calendar, chart, data-entry and timeline views and four native modules. Every component is built
 * fresh on each call and receives the application context passed to the factory method.
 */
package ch.braravex.daysy

import ch.braravex.daysy.calendar.CalendarManager
import ch.braravex.daysy.chart.ChartManager
import ch.braravex.daysy.dataentry.DataEntryManager
import ch.braravex.daysy.datamigration.DataMigrationService
import ch.braravex.daysy.events.EventEmitter
import ch.braravex.daysy.events.EventReceiver
import ch.braravex.daysy.timeline.TimelineManager
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import cz.selvinix.daysyview.ttrs.RNDaysyTTRS

class DaysyReactPackage : ReactPackage {

    // No-op hook run before the view managers are created.
    private fun assertReady() {
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        assertReady()

        // The view managers are created only after the readiness hook has run.
        return listOf(
            CalendarManager(reactContext),
            ChartManager(reactContext),
            DataEntryManager(reactContext),
            TimelineManager(reactContext)
        )
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // The native modules cover text handling, event emitting and receiving, and data
        // migration.
        return listOf(
            RNDaysyTTRS(reactContext),
            EventEmitter(reactContext),
            EventReceiver(reactContext),
            DataMigrationService(reactContext)
        )
    }
}
