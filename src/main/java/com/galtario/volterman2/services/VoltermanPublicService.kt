/*
 * Wraps four public account calls (email check, login, registration and password reset) as
 * Observables that emit one Boolean and then complete. Each method first probes internet
 * connectivity through ReactiveNetwork and fails with NoInternetException when offline, without
 * contacting the server. Otherwise it runs the publicService request on the io scheduler and
 * delivers the result on the Android main thread. Every failure passes through handleErrors before
 * it reaches the subscriber. Only login touches shared state, storing the access token in the
 * default SharedPreferences under "User.AccessToken".
 */
package com.galtario.volterman2.services

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.galtario.volterman2.services.responses.CheckEmailResponse
import com.galtario.volterman2.services.responses.ErrorResponse
import com.galtario.volterman2.services.responses.LoginResponse
import com.galtario.volterman2.utils.NoInternetException
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class VoltermanPublicService(context: Context) : BaseService(context) {

    fun checkEmail(emailAddress: String): Observable<Boolean> {
        // The inner chain starts only when the returned Observable is subscribed, so each
        // subscription repeats both the connectivity check and the request.
        return Observable.create<Boolean> { subscriber ->
            ReactiveNetwork.checkInternetConnectivity()
                .flatMap { isConnectedToInternet ->
                    if (isConnectedToInternet) {
                        // Reached only when the connectivity probe reports true; the request then
                        // runs on the io thread chosen by subscribeOn.
                        publicService.checkEmail(emailAddress)
                    } else {
                        // The offline case ends the chain here, but the error still goes through
                        // handleErrors, so callers see its mapped form.
                        Single.error<CheckEmailResponse>(NoInternetException())
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    subscriber.onNext(response.exist == 1)
                    // True is emitted only when exist equals exactly 1; any other value, such as 0
                    // or 2, emits false.
                    subscriber.onComplete()
                }, { error ->
                    subscriber.onError(handleErrors(error))
                })
        }
    }

    fun login(email: String, password: String): Observable<Boolean> {
        return Observable.create<Boolean> { subscriber ->
            ReactiveNetwork.checkInternetConnectivity()
                .flatMap { isConnectedToInternet ->
                    if (isConnectedToInternet) {
                        publicService.login(email, password)
                    } else {
                        Single.error<LoginResponse>(NoInternetException())
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so later reads through the same preferences already see the
                    // token.
                    sp.edit().putString("User.AccessToken", response.accessToken).apply();
                    // Success is always reported as true; a failed login reaches the caller only
                    // through onError, never as false.
                    subscriber.onNext(true)
                    subscriber.onComplete()
                }, { error ->
                    subscriber.onError(handleErrors(error))
                })
        }
    }

    fun register(fullName: String, email: String, password: String): Observable<Boolean> {
        return Observable.create<Boolean> { subscriber ->
            ReactiveNetwork.checkInternetConnectivity()
                .flatMap { isConnectedToInternet ->
                    if (isConnectedToInternet) {
                        publicService.register(fullName, email, password)
                    } else {
                        Single.error<LoginResponse>(NoInternetException())
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    subscriber.onNext(true)
                    // The response body is not inspected; any successful reply counts as a
                    // finished registration.
                    subscriber.onComplete()
                }, { error ->
                    subscriber.onError(handleErrors(error))
                })
        }
    }

    fun resetPassword(emailAddress: String): Observable<Boolean> {
        return Observable.create<Boolean> { subscriber ->
            ReactiveNetwork.checkInternetConnectivity()
                .flatMap { isConnectedToInternet ->
                    if (isConnectedToInternet) {
                        publicService.resetPassword(emailAddress)
                    } else {
                        Single.error<ErrorResponse>(NoInternetException())
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    subscriber.onNext(true)
                    // As with register, only success emits true; the ErrorResponse body is
                    // ignored.
                    subscriber.onComplete()
                }, { error ->
                    subscriber.onError(handleErrors(error))
                })
        }
    }

}
