/*
 * Base activity that turns on edge-to-edge drawing when created and asks the user for location and
 * camera permissions. Subclasses call requestAppPermissions and override onPermissionsResult to
 * react once the system dialog closes. The launcher is created as a field initializer, so it is
 * registered during construction, before the activity starts, as the activity result API requires.
 */
package com.syrovex.mapper.ui.base

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

open class BaseActivity : ComponentActivity() {

    // Все необходимые для приложения разрешения
    private val appPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.CAMERA
    )

    // Лаунчер для их запроса
    private val requestPermissionsLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The granted/denied map is ignored, so this hook runs whatever the user chose and the
            // subclass must recheck each permission itself.
            onPermissionsResult()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
    }

    /**
     * Does nothing by default.
     */
    protected open fun onPermissionsResult() {

    }

    // Запрашиваем системные разрешения
    protected fun requestAppPermissions() {

        // Only permissions not granted yet are collected. If all three are already granted, no
        // dialog is shown and onPermissionsResult is never called.
        val permissionsToRequest = mutableListOf<String>()

        for (permission in appPermissions) {

            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {

                permissionsToRequest.add(permission)
            }
        }

        // Если есть что запрашивать
        if (permissionsToRequest.isNotEmpty()) {

            // Запрашиваем
            requestPermissionsLauncher.launch(permissionsToRequest.toTypedArray())
        }
    }
}
