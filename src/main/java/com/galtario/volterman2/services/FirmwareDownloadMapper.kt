/*
 * Maps a firmware download response into an Observable that writes the body to apkFile on the io
 * scheduler and reports progress, keeping the service so write errors can be mapped.
 */
package com.galtario.volterman2.services

import com.galtario.volterman2.model.FirmwareUpgradeModel

import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.ResponseBody

import retrofit2.Response

internal class FirmwareDownloadMapper(
    val service: VoltermanPrivateService,
    val apkFile: File
): Function<Response<ResponseBody>, Observable<FirmwareUpgradeModel>> {
    override fun apply(response: Response<ResponseBody>): Observable<FirmwareUpgradeModel> {
        return Observable.create(FirmwareDownloadOnSubscribe(this, response))
            .subscribeOn(Schedulers.io())
    }
}
