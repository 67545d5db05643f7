/*
 * Android activity that hosts the React Native app: it names the root JavaScript component and
 * supplies the delegate that mounts it.
 */
package com.renrivex.amfphotography

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String = "RenrivexPortal"
    /**
     * The delegate enables the Fabric renderer only when the default new-architecture entry
     * point's flag is set.
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
