package com.talredor.compensa.presentation.base

import android.view.Menu
import androidx.appcompat.app.AppCompatActivity
import com.talredor.compensa.R
import com.talredor.compensa.presentation.screens.main.model.AppState

/**
 * Base activity that tracks the app state through its lifecycle.
 */
open class BaseActivity : AppCompatActivity() {

    // Static indicator of the app state. It can be ACTIVE, INACTIVE or BACKGROUND
    companion object {
        var appStatus = AppState.INACTIVE
    }

    //region Activity cycle
    override fun onStart() {
        super.onStart()
        appStatus = AppState.ACTIVE
    }

    override fun onResume() {
        super.onResume()
        appStatus = AppState.ACTIVE
    }

    override fun onPause() {
        super.onPause()
        appStatus = AppState.BACKGROUND
    }


    override fun onDestroy() {
        super.onDestroy()
        appStatus = AppState.INACTIVE
    }

    //endregion Activity cycle


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }
}
