/*
 * Keeps the Application in a static field set in onCreate; getInstance throws if called before
 * onCreate runs.
 */
package ai.talrarix.kiosk

import android.app.Application

/**
 * Clase `Application` propia que expone la instancia de la app.
 */
class KioskApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        @get:JvmName("instance") lateinit var instance: KioskApp
            private set

        fun getInstance(): KioskApp = instance
    }
}
