/*
 * Runs one transfer with the device and turns its results into updates on a shared progress
 * subject. Each method does nothing when the network is null. Otherwise it publishes a first
 * Transferring value and subscribes to the matching FileTransferServiceQ stream on the io
 * scheduler. Results are handled on the Android main thread, and the subscription goes into the
 * caller's CompositeDisposable, so clearing that container cancels the transfer. A transfer moves
 * from Transferring to Transferred or to Error, and a guard stops a second Transferred from being
 * published when the subject already holds one.
 */
package com.galtario.volterman2.fileTransfer

import android.content.Context
import android.net.Network
import android.util.Log
import com.galtario.volterman2.utils.WalletException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.File

object FileTransferWorker {
    private const val TAG = "FileTransferWorker"

    /**
     * Downloads each entry of paths into the app cache directory and reports files received out of
     * paths.size. The files list and the errors counter are local to this call. Every callback
     * runs on the main thread, so they are only touched there.
     */
    fun downloadFiles(
        context: Context,
        network: Network?,
        ipAddress: String,
        paths: Array<String>,
        state: BehaviorSubject<FileTransferProgress>,
        compositeDisposable: CompositeDisposable
    ) {
        network?.let { currentNetwork ->
            Log.d(TAG, "Downloading files: $paths")
            val files = mutableListOf<File>()
            var errors = 0
            // Publishes 0 of N before any request, for example Transferring(0, 3) for three paths,
            // so observers learn the total at once.
            state.onNext(FileTransferProgress.Transferring(files.size, paths.size))
            compositeDisposable.add(
                FileTransferServiceQ.downloadFiles(
                    currentNetwork,
                    context.cacheDir,
                    ipAddress,
                    paths
                ).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { file ->
                            Log.d(TAG, "Downloaded file: ${file.absolutePath}")
                            files.add(file)
                            Log.d(TAG, "Transfer: ${files.size}, ${paths.size}")
                            state.onNext(FileTransferProgress.Transferring(files.size, paths.size))
                            // Completion is decided by count, not by onComplete: with 3 paths it
                            // finishes when 3 files arrived. An error ends the transfer as Error.
                            if (files.size + errors == paths.size) {
                                // Publishes Transferred at most once: if the subject already holds
                                // a Transferred, nothing more is sent.
                                if (state.value !is FileTransferProgress.Transferred) {
                                    Log.d(TAG, "Finished downloading.")
                                    // Hands over every downloaded file, in arrival order, as an
                                    // array.
                                    state.onNext(FileTransferProgress.Transferred(files.toTypedArray()))
                                }
                            }
                        },
                        { error ->
                            Log.d(TAG, "downloadFiles", error)
                            // Counts the failure toward the files.size + errors total checked in
                            // the success callback.
                            errors++
                            state.onNext(FileTransferProgress.Error(error.localizedMessage ?: "$error"))
                        }
                    )
            )
        }
    }

    /**
     * Fetches the device's local files into the cache directory. The caller passes no paths, so
     * the set of files is decided by FileTransferServiceQ.downloadLocalFiles. Unlike
     * downloadFiles, this ends on the stream's onComplete, so Transferred carries whatever files
     * arrived before completion.
     */
    fun downloadLocalFiles(
        context: Context,
        network: Network?,
        ipAddress: String,
        state: BehaviorSubject<FileTransferProgress>,
        compositeDisposable: CompositeDisposable
    ) {
        network?.let { currentNetwork ->
            Log.d(TAG, "Downloading local files.")
            val files = mutableListOf<File>()
            // Starts with a fixed total of 3 before any file is known.
            state.onNext(FileTransferProgress.Transferring(files.size, 3))
            compositeDisposable.add(
                FileTransferServiceQ.downloadLocalFiles(
                    currentNetwork,
                    context.cacheDir,
                    ipAddress
                ).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { file ->
                            Log.d(TAG, "Downloaded local file: ${file.absolutePath}")
                            files.add(file)
                            Log.d(TAG, "Transfer: ${files.size}")
                            // Each later update uses the running count as both done and total, for
                            // example Transferring(2, 2) after the second file.
                            state.onNext(FileTransferProgress.Transferring(files.size, files.size))
                        },
                        { error ->
                            Log.d(TAG, "downloadLocalFiles", error)
                            state.onNext(FileTransferProgress.Error(error.localizedMessage ?: "$error"))
                        },
                        {
                            if (state.value !is FileTransferProgress.Transferred) {
                                Log.d(TAG, "Finished downloading local files.")
                                state.onNext(FileTransferProgress.Transferred(files.toTypedArray()))
                            }
                        }
                    )
            )
        }
    }

    /**
     * Sends one firmware file to the device at ipAddress. No byte progress is reported: the only
     * Transferring value is (0, 0), items of the upload stream are only logged, and completion
     * publishes Transferred with no files passed.
     */
    fun uploadFirmwareUpdate(
        network: Network?,
        ipAddress: String,
        file: File,
        state: BehaviorSubject<FileTransferProgress>,
        compositeDisposable: CompositeDisposable
    ) {
        network?.let { currentNetwork ->
            Log.d(TAG, "Uploading firmware")
            state.onNext(FileTransferProgress.Transferring(0, 0))
            compositeDisposable.add(
                FileTransferServiceQ.uploadFirmware(
                    currentNetwork,
                    ipAddress,
                    file
                ).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            Log.d(TAG, "Uploaded.")
                        },
                        { error ->
                            Log.d(TAG, "uploadFirmwareUpdate", error)
                            // A WalletException reports its status, as uploadFile does.
                            state.onNext(FileTransferProgress.Error(
                                if (error is WalletException) error.error.status else error.localizedMessage ?: "$error"))
                        },
                        {
                            if (state.value !is FileTransferProgress.Transferred) {
                                Log.d(TAG, "Finished uploading.")
                                state.onNext(FileTransferProgress.Transferred())
                            }
                        }
                    )
            )
        }
    }

    /**
     * Uploads file to the device under name and path, republishing each count the upload stream
     * emits as progress against the file length. For example, a 1048576-byte file and an emitted
     * 262144 give Transferring(262144, 1048576).
     */
    fun uploadFile(
        network: Network?,
        ipAddress: String,
        name: String,
        path: String,
        file: File,
        state: BehaviorSubject<FileTransferProgress>,
        compositeDisposable: CompositeDisposable
    ) {
        network?.let { currentNetwork ->
            Log.d(TAG, "Uploading file ${file.name}")
            // Sets the total from the file length. file.length() is a Long, and toInt keeps the
            // exact value only for files up to Int.MAX_VALUE bytes.
            state.onNext(FileTransferProgress.Transferring(0, file.length().toInt()))
            compositeDisposable.add(
                FileTransferServiceQ.uploadFile(
                    currentNetwork,
                    ipAddress,
                    name,
                    path,
                    file
                ).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            Log.d(TAG, "Uploaded file.")
                            state.onNext(
                                FileTransferProgress.Transferring(
                                    it.toInt(),
                                    file.length().toInt()
                                )
                            )
                        },
                        { error ->
                            Log.d(TAG, "uploadFile", error)
                            // A WalletException reports its status. Any other error reports its
                            // localized message, or the error itself when it has none.
                            if (error is WalletException) {
                                state.onNext(FileTransferProgress.Error(error.error.status))
                            } else {
                                state.onNext(FileTransferProgress.Error(error.localizedMessage ?: "$error"))
                            }
                        },
                        {
                            if (state.value !is FileTransferProgress.Transferred) {
                                Log.d(TAG, "Finished uploading.")
                                state.onNext(FileTransferProgress.Transferred())
                            }
                        }
                    )
            )
        }
    }
}
