/*
 * Builds an SDK Configuration from the application's manifest meta-data and stores it as the
 * shared configuration, so later calls return that stored instance without rereading the manifest.
 * readOAMetaData returns five values in a fixed order: project id, API key, API server, username
 * and password. getConfiguration reads them by index.
 */
package com.zendelix.sdk

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.zendelix.sdk.logging.LogcatLogger
import okhttp3.Credentials

public object ManifestReader {

    private const val KEY_OA_API_SERVER = "com.zendelix.sdk.apiServer"
    private const val KEY_OA_API_KEY = "com.zendelix.sdk.apiKey"
    private const val KEY_OA_PROJECT_ID = "com.zendelix.sdk.projectId"
    private const val KEY_OA_API_USERNAME = "com.zendelix.sdk.username"
    private const val KEY_OA_API_PASSWORD = "com.zendelix.sdk.password"

    private const val VALUE_OA_API_SERVER_PRODUCTION = "production"
    private const val VALUE_OA_API_SERVER_APPROVAL = "approval"
    private const val VALUE_OA_API_SERVER_DEVELOPMENT = "development"

    @JvmStatic
    @JvmName("getConfiguration")
    public fun getConfiguration(context: Context): Configuration? {
        // A shared configuration set earlier, by this method or elsewhere, takes precedence over
        // the manifest.
        OA.getSharedConfiguration()?.let { return it }

        val oaMetaData = readOAMetaData(context) ?: return null
        val configurationBuilder = Configuration.builder()
            .projectId(oaMetaData[0])
            .apiKey(oaMetaData[1])

        // The server is set only when its meta-data entry exists. Names match case-insensitively,
        // so "Production" selects production(), and any other text is passed unchanged to other().
        oaMetaData[2]?.let { rawApiServer ->
            val apiServer = when {
                rawApiServer.equals(VALUE_OA_API_SERVER_PRODUCTION, true) -> Configuration.ApiServer.production()
                rawApiServer.equals(VALUE_OA_API_SERVER_APPROVAL, true) -> Configuration.ApiServer.approval()
                rawApiServer.equals(VALUE_OA_API_SERVER_DEVELOPMENT, true) -> Configuration.ApiServer.development()
                else -> Configuration.ApiServer.other(rawApiServer)
            }

            val apiUserName = oaMetaData[3]
            val apiPassword = oaMetaData[4]

            // Credentials are attached only when both username and password are present; either
            // one alone gives null.
            configurationBuilder.apiServer(
                apiServer,
                if (apiUserName != null && apiPassword != null)
                    Credentials.basic(apiUserName, apiPassword)
                else
                    null
            )
        }

        configurationBuilder.logger(LogcatLogger())

        return configurationBuilder.build().also { OA.setSharedConfiguration(it) }
    }

    private fun readOAMetaData(context: Context): Array<String?>? {
        val applicationInfo: ApplicationInfo? = try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return null
        }

        // A package with no meta-data bundle yields null, the same result as when the required
        // keys are missing.
        val metaData = applicationInfo!!.metaData ?: return null

        var projectId: String? = null
        var apiKey: String? = null
        var apiServer: String? = null
        var username: String? = null
        var password: String? = null

        for (key in metaData.keySet()) {
            when (key) {
                KEY_OA_PROJECT_ID -> projectId = metaData.getString(key)
                KEY_OA_API_KEY -> apiKey = metaData.getString(KEY_OA_API_KEY)
                // Optional entries use a null default. Project id and API key read null when they
                // are absent or are not strings.
                KEY_OA_API_SERVER -> apiServer = metaData.getString(KEY_OA_API_SERVER, null)
                KEY_OA_API_USERNAME -> username = metaData.getString(KEY_OA_API_USERNAME, null)
                KEY_OA_API_PASSWORD -> password = metaData.getString(KEY_OA_API_PASSWORD, null)
            }
        }

        // Both project id and API key must be present; otherwise no configuration is built and
        // getConfiguration returns null.
        return if (projectId != null && apiKey != null) {
            arrayOf(projectId, apiKey, apiServer, username, password)
        } else {
            null
        }
    }

}
