/*
 * Declares a Koin module that wires the app's managers and the main view model, filling each
 * constructor argument with get() from the container.
 */
package com.talredor.compensa.presentation.base.di

import com.talredor.compensa.domain.security.CryptManager
import com.talredor.compensa.domain.security.RootManager
import com.talredor.compensa.presentation.screens.main.viewModel.MainViewModel
import com.talredor.compensa.presentation.ui.dialog.DialogManager
import com.talredor.compensa.presentation.utils.files.DownloadManager
import com.talredor.compensa.presentation.utils.hardware.NetworkManager
import com.talredor.compensa.presentation.utils.hardware.PermissionManager
import com.talredor.compensa.presentation.utils.notifications.CompNotificationManager
import org.koin.dsl.module.module

val mainModule = module {
    single { DialogManager(context = get()) }
    single { NetworkManager(context = get()) }
    // DownloadManager and CompNotificationManager both receive the one shared DialogManager
    // instance declared by single.
    single { DownloadManager(context = get(), dialogManager = get()) }
    single { PermissionManager(context = get()) }
    single { CryptManager(context = get()) }
    single { CompNotificationManager(dialogManager = get()) }
    single { RootManager() }

    // factory builds a new MainViewModel on every request, while each one gets the same single
    // CryptManager.
    factory { MainViewModel(cryptManager = get()) }
}
