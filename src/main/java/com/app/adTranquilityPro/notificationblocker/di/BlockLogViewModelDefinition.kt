/*
 * Koin definition that builds a BlockLogViewModel from the registered NotificationsInteractor and
 * AppDataRepository plus the Android context. Both must be declared in Koin before this resolves.
 */
package com.app.adTranquilityPro.notificationblocker.di

import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.notificationblocker.domain.NotificationsInteractor
import com.app.adTranquilityPro.notificationblocker.ui.list.BlockLogViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.definition.Definition

val BlockLogViewModelDefinition: Definition<BlockLogViewModel> = {
    BlockLogViewModel(
        get(NotificationsInteractor::class),
        get(AppDataRepository::class),
        androidContext(),
    )
}
