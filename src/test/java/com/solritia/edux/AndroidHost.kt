package com.solritia.edux

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Android's part around the launched app: the VPN consent dialog and the services that the app starts. */
class AndroidHost(private val app: MainActivity) {
    val services = HashMap<String, ServiceController<out Service>>()
    private var startId = 0

    /** Answers the consent dialog, if the app asked for it, with [resultCode]. */
    fun answerConsent(resultCode: Int) {
        val asked = shadowOf(app).nextStartedActivityForResult ?: return
        shadowOf(app).receiveResult(asked.intent, resultCode, null)
    }

    /** The intent another component sends to [service], with string and boolean [extras]. */
    fun send(service: ComponentName, extras: Map<String, Any?>): List<Intent> {
        app.startService(Intent().apply {
            component = service
            for ((key, value) in extras) if (value is Boolean) putExtra(key, value) else putExtra(key, value as String?)
        })
        return runStartedServices()
    }

    /**
     * Runs each service started since the last call; a later intent goes to the same running service,
     * and a service that stops itself is destroyed.
     */
    fun runStartedServices(): List<Intent> {
        val started = ArrayList<Intent>()
        while (true) {
            val intent = shadowOf(app.application).nextStartedService ?: return started
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Service>
            val service = services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }
            service.get().onStartCommand(intent, 0, ++startId)
            if (shadowOf(service.get()).isStoppedBySelf) services.remove(type.name)!!.destroy()
            started += intent
        }
    }
}
