/*
 * Checks that the running application is MainApplication, that the package's launch intent targets
 * MainActivity, and that its React delegate names the RenrivexPortal component.
 */
package com.renrivex.amfphotography

import com.facebook.soloader.SoLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class MainApplicationTest {
    @Test
    fun launcherOpensRenrivexPortal() {
        // Set before getApplication, because LazyApplication defers creating the app, and so its
        // onCreate with SoLoader.init, until that call.
        SoLoader.setInTestMode()
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MainApplication)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // get() without setup() creates the activity but runs none of its lifecycle callbacks, so
        // the delegate is read without onCreate.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).get()
        assertEquals("RenrivexPortal", activity.reactActivityDelegate.mainComponentName)
    }
}
