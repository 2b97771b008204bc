/*
 * Checks that activity_main inflates through its generated binding and that each included page
 * exposes one key control.
 */
package com.daldania.bozhu

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import org.robolectric.RuntimeEnvironment
import com.daldania.bozhu.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutTest {
    /** activity_main inflates under Theme.Bozhu and each page binds through the pinned ids. */
    @Test fun mainLayoutBindsEveryPage() {
        // Wrapping the application in Theme_Bozhu makes that theme's attributes resolve during
        // inflation.
        val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Bozhu)
        val b = ActivityMainBinding.inflate(LayoutInflater.from(ctx))
        assertNotNull(b.boxLogin.btnLogin)
        assertNotNull(b.pageHome.btnGoWork)
        assertNotNull(b.pageWork.boxRooms)
        assertNotNull(b.pageRoom.rgDanmuMode)
        assertNotNull(b.pageMine.btnLogout)
        // The include's root takes the id pageRoom, so it can be looked up by that id.
        assertEquals(R.id.pageRoom, b.pageRoom.root.id)
    }
}
