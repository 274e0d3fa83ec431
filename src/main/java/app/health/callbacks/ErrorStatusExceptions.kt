package app.health.callbacks

import android.os.RemoteException
import androidx.health.platform.client.error.ErrorCode
import androidx.health.platform.client.error.ErrorStatus
import java.io.IOException

/**
 * The exception a failed Health Connect call reports to the caller, chosen by the status' error
 * code: a missing or outdated provider, missing rights, bad input, storage and service errors.
 */
internal fun ErrorStatus.toException(): Exception = when (errorCode) {
    ErrorCode.PROVIDER_NOT_INSTALLED,
    ErrorCode.PROVIDER_NOT_ENABLED,
    ErrorCode.PROVIDER_NEEDS_UPDATE -> UnsupportedOperationException(errorMessage)
    ErrorCode.NO_PERMISSION,
    ErrorCode.INVALID_OWNERSHIP,
    ErrorCode.NOT_ALLOWED,
    ErrorCode.PERMISSION_NOT_DECLARED,
    ErrorCode.INVALID_PERMISSION_RATIONALE_DECLARATION -> SecurityException(errorMessage)
    ErrorCode.EMPTY_PERMISSION_LIST -> IllegalArgumentException(errorMessage)
    ErrorCode.DATABASE_ERROR -> IOException(errorMessage)
    else -> RemoteException(errorMessage)
}
