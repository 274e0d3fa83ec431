// Stand-in for the watch-communication library, which is not served here: one request received from the watch.
package com.zendelix.wearcommunication

class DataPackage(val payload: ByteArray)
