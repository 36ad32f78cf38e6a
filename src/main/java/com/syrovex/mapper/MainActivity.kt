/*
 * Starts the app's UI: the base activity's onCreate runs first, then the Compose tree rooted at
 * AppRoot becomes the content, and only after that is requestAppPermissions, inherited from
 * BaseActivity, called.
 */
package com.syrovex.mapper

import android.os.Bundle
import androidx.activity.compose.setContent
import com.syrovex.mapper.ui.base.BaseActivity
import com.syrovex.mapper.ui.nav.AppRoot

/**
 * The launcher activity: shows the app's navigation and asks for the permissions it needs.
 */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppRoot() }
        requestAppPermissions()
    }
}
