/*
 * Registers the Daysy bridge with React Native: createNativeModules supplies a new RNDaysyTTRS
 * bound to the given context as the sole native module, and createViewManagers returns an empty
 * list, so no native views are exposed.
 */
package cz.selvinix.daysyview.ttrs

import android.view.View
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.ReactPackage
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.ReactShadowNode
import java.util.ArrayList
import java.util.Collections

class DaysyPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return ArrayList<NativeModule>().apply {
      add(RNDaysyTTRS(reactContext))
    }
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> {
    return Collections.emptyList()
  }
}
