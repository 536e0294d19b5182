/*
 * Application subclass that stores itself in a static field in onCreate, so getInstance and
 * getAppContext work from anywhere after the process starts. It sets up Firebase and the Kakao SDK
 * before any activity runs. Its lists are plain mutable collections that screens read and replace
 * while the process lives.
 */
package com.fenlatra.spick

import android.app.Application
import android.content.Context
import app.account.AppLoadCoroutine
import app.account.SocialLoginFactory
import app.model.CoordiSet
import app.model.LikeItem
import app.model.Outfit
import com.kakao.auth.KakaoSDK
import com.google.firebase.FirebaseApp

/**
 * The Application: holds the context and the lists that the screens share while the app runs.
 */
class App : Application() {
    /** Closet categories, each with its outfits. */
    var categories = ArrayList<Outfit>()
    /** Coordi sets keyed by their date tag. */
    var coordiSets = HashMap<String, CoordiSet>()
    var likeItems = ArrayList<LikeItem>()
    /** Set once the closets have loaded in this process. */
    var loadStarted = false

    override fun onCreate() {
        super.onCreate()
        // Set first, so code run by the SDK setup below can already reach getInstance.
        instance = this
        // What Firebase's init provider does in a merged manifest: MainActivity asks it for the push token.
        FirebaseApp.initializeApp(this)
        KakaoSDK.init(SocialLoginFactory())
    }

    /** Loads the closet, coordi sets and liked items of the logged-in member. */
    suspend fun loadClosets() {
        // Creates the loader with this app and an empty callback and invokes it, so the caller
        // suspends until the load returns.
        AppLoadCoroutine(this) {}()
    }

    companion object {
        /**
         * lateinit: reading it before onCreate throws UninitializedPropertyAccessException.
         */
        private lateinit var instance: App

        @JvmStatic
        fun getInstance(): App = instance

        @JvmStatic
        fun getAppContext(): Context = instance.applicationContext
    }
}
