/*
 * Checks that a VPN setting change made through SettingsInteractor reaches MainViewModel's
 * feature-status stream and is stored. The stream is subscribed before the change, so it must emit
 * the old value and then the new one. A new SettingsInteractor over the same AppDataRepository
 * must read the flipped value back.
 */
package com.app.adTranquilityPro.settingsmain.domain

import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.app.ui.main.MainViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsInteractorTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun vpnSettingChangeReachesMainViewModelAndIsStored() {
        val koin = KoinContextHandler.get()
        val settings = koin.get<SettingsInteractor>()
        val before = settings.isVpnEnabled()
        val states = koin.get<MainViewModel>().listenToFeaturesStatuses().test()

        settings.setVpnEnabled(!before)

        assertEquals(listOf(before, !before), states.values().map { it.isVpnSettingEnabled() })
        assertEquals(!before, SettingsInteractor(koin.get<AppDataRepository>()).isVpnEnabled())
    }
}
