package ch.braravex.daysy

import android.app.Activity
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import org.robolectric.Robolectric

/** The host's part: the package's modules, then its view manager of that name, as React Native creates them. */
fun viewManager(context: ReactApplicationContext, name: String): ViewManager<*, *> =
    DaysyReactPackage().run { createNativeModules(context); createViewManagers(context).single { it.name == name } }

/** The host's part for a screen: the manager creates its view, as React Native does, shown in an activity of its own. */
fun <V : View> ViewManager<V, *>.showView(context: ReactApplicationContext): V {
    // A fresh activity per screen, so views from earlier screens are not in its tree.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // Set as the content view so the activity lays it out and it has a size before drawing.
    return createView(ThemedReactContext(context, activity)).also { activity.setContentView(it) }
}
