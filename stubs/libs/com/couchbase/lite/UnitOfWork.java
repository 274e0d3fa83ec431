// Stand-in for the Couchbase Lite library, which is not served here: work run as one batch by Database.inBatch.
package com.couchbase.lite;

public interface UnitOfWork<T extends Exception> {
    void run() throws T;
}
