/*
 * Downloads a URL into a file, either blocking the caller or on an IO-scheduler thread. The
 * asynchronous path shares one ReplaySubject per URL, so repeated requests and late subscribers
 * see the same result; the entry is dropped once the download emits or fails.
 */
package com.solrafen.snappii.network

import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotlin.Pair

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.apache.commons.io.IOUtils

import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.ReplaySubject

object AsyncFileDownloader {
    /**
     * Keyed by url alone, so a second call with another file gets the first call's subject and
     * nothing is written to the second file.
     */
    private val downloadSubjects: MutableMap<String, ReplaySubject<Pair<String, File>>> = HashMap()

    fun download(url: String, file: File, client: OkHttpClient): ReplaySubject<Pair<String, File>>? {
        val data = Pair(url, file)
        // A download already in progress for this url is shared
        if (downloadSubjects.containsKey(url)) return downloadSubjects[url]
        val subject: ReplaySubject<Pair<String, File>> = ReplaySubject.create()
        downloadSubjects[url] = subject
        Observable.just(data)
                .subscribeOn(Schedulers.io())
                .map { pair ->
                    downloadSync(pair.first, pair.second, client)
                    // Subscribers receive the input (url, file) pair unchanged once downloadSync
                    // returns.
                    pair
                }.doOnNext { pair ->
                    Log.d("Download:", "File loaded " + pair.second + " from " + pair.first)
                    downloadSubjects.remove(pair.first)
                }
                .doOnError { downloadSubjects.remove(url) }
                .subscribe(subject)
        return subject
    }

    fun downloadSync(url: String, file: File, client: OkHttpClient) {
        Log.d("Download:", "Start " + file + " from " + url)
        val request: Request = Request.Builder().get().url(url).build()
        // A derived client gets 90-second connect and 15-minute read timeouts, leaving the passed
        // client as it is.
        val response: Response = client.newBuilder()
                .connectTimeout(90, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.MINUTES)
                .build()
                .newCall(request)
                .execute()
        if (response.isSuccessful) {
            FileOutputStream(file).use { os -> IOUtils.copy(response.body()!!.byteStream(), os) }
        } else {
            // In download, this exception reaches doOnError and then the subject's onError.
            throw Exception("Request unsuccessful. Error loading file $url")
        }
    }
}
