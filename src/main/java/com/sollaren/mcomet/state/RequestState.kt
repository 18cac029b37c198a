/*
 * One mutable field that is read and written without synchronization.
 */
package com.sollaren.mcomet.state

/**
 * Process-wide code of the request in progress; -1 means none.
 */
object RequestState {

    var requestCode: Int = -1
}
