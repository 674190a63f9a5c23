/*
 * Request that asks the peer for its local files; it sends only the 8-byte header, with no body.
 */
package com.galtario.volterman2.wifiDirect

import io.reactivex.Observable

import java.io.OutputStream

class DownloadLocalFiles : P2PRequest(P2PAction.DownloadLocalFiles) {
    override fun writeData(outputStream: OutputStream): Observable<Int> {
        //nothing
        return Observable.empty()
    }

    override fun length(): Int {
        return headerLength
    }
}
