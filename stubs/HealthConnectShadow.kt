// Stand-in for Health Connect, the phone's health data service, which no phone runs under Robolectric:
// a shadow of HealthConnectClient's companion that hands the app's own getSdkStatus and getOrCreate
// calls one FakeHealthConnectClient of the served androidx.health.connect:connect-testing.
package lol.vibeoverflow.jitters.stubs

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class HealthConnectShadow {
    /**
     * Ignores both arguments and returns the field status, where the library checks the phone for
     * the given provider package.
     */
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = status

    /**
     * Returns the one shared fake client whatever the context or provider package.
     */
    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient {
        check(status == HealthConnectClient.SDK_AVAILABLE) { "Service not available" }
        return client
    }

    companion object {
        const val SHEALTH = "com.sec.android.app.shealth"

        const val APP = "lol.vibeoverflow.jitters"

        /** 3 (available) as on a phone with Health Connect; 1 makes it "not installed". */
        @JvmStatic var status = HealthConnectClient.SDK_AVAILABLE

        /** Nothing granted, as on a new phone. */
        @JvmStatic var permissions = FakePermissionController(grantAll = false)

        /** Stamps what the app inserts with the app's own package. */
        @JvmStatic var client = FakeHealthConnectClient(APP, permissionController = permissions)

        /** Puts [records] in as another app, e.g. Samsung Health. */
        suspend fun insertAs(pkg: String, records: List<Record>) {
            client.setPackageName(pkg)
            try { client.insertRecords(records) } finally { client.setPackageName(APP) }
        }

        @Resetter @JvmStatic
        fun reset() {
            status = HealthConnectClient.SDK_AVAILABLE
            permissions = FakePermissionController(grantAll = false)
            client = FakeHealthConnectClient(APP, permissionController = permissions)
        }
    }
}
