/*
 * Wraps the Android TextToSpeech engine as a process-wide singleton. init creates the engine,
 * whose start-up finishes later in a listener. speak either speaks at once or queues a closure in
 * pendingAfterInit, starting init itself if none is running. On success the listener marks the
 * engine ready and runs the queue in order. On failure, or on release, the queue is discarded and
 * the flags are reset, so the next speak starts a fresh init with the stored application context.
 */
package com.obvetor.erp.util

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * 本地 TTS。
 * 引擎异步启动：`init` 未完成前的朗读会入队，就绪后按序执行。
 */
object TtsHelper {

    private const val TAG = "TtsHelper"

    /**
     * Guards initDone, initializing and pendingAfterInit, which both caller threads and the engine
     * listener change.
     */
    private val lock = Any()
    /**
     * Numbers the utterances, giving ids such as obvetor_1, then obvetor_2.
     */
    private val utteranceSeq = AtomicInteger(0)

    private var tts: TextToSpeech? = null
    private var appContext: Context? = null

    @Volatile
    private var initDone = false

    @Volatile
    private var initializing = false

    private val pendingAfterInit = ArrayList<() -> Unit>()

    fun init(
        context: Context,
        onReady: (() -> Unit)? = null
    ) {
        val app = context.applicationContext
        appContext = app
        synchronized(lock) {
            // When the engine is already ready, onReady runs right away on the caller's thread and
            // no new engine is made.
            if (initDone && tts != null) {
                onReady?.invoke()
                return
            }
            if (onReady != null) {
                pendingAfterInit.add(onReady)
            }
            // A second init during start-up only queues its callback, so only one engine is
            // created at a time.
            if (initializing) {
                return
            }
            initializing = true
        }
        try {
            // Any earlier engine is shut down before it is replaced.
            tts?.shutdown()
        } catch (_: Exception) {
        }
        tts = null
        // The constructor returns at once, and the listener gets the start-up status later.
        tts = TextToSpeech(app) { status ->
            val engine = tts
            if (status == TextToSpeech.SUCCESS && engine != null) {
                try {
                    engine.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    // Simplified Chinese is tried first, then generic Chinese. If both report
                    // missing data or no support, a warning is logged and the engine keeps its
                    // default language.
                    var langResult = engine.setLanguage(Locale.SIMPLIFIED_CHINESE)
                    when (langResult) {
                        TextToSpeech.LANG_MISSING_DATA,
                        TextToSpeech.LANG_NOT_SUPPORTED -> {
                            langResult = engine.setLanguage(Locale.CHINESE)
                        }
                    }
                    when (langResult) {
                        TextToSpeech.LANG_MISSING_DATA,
                        TextToSpeech.LANG_NOT_SUPPORTED -> {
                            Log.w(TAG, "中文语音数据可能未安装，将使用系统默认语言")
                        }
                    }
                } catch (e: Exception) {
                    // A configuration error does not stop the engine from being marked ready
                    // below.
                    Log.e(TAG, "配置 TTS 失败: ${e.message}", e)
                }
                synchronized(lock) {
                    initDone = true
                    initializing = false
                    // The queue is copied and cleared, then each item runs while the lock is held,
                    // in the order it was added. runCatching keeps one failing callback from
                    // skipping the rest.
                    val pending = ArrayList(pendingAfterInit)
                    pendingAfterInit.clear()
                    for (r in pending) {
                        runCatching { r.invoke() }
                    }
                }
            } else {
                Log.e(TAG, "TTS 引擎初始化失败 status=$status")
                synchronized(lock) {
                    initDone = false
                    initializing = false
                    // On failure, queued speech is dropped rather than retried. Because
                    // initializing is now false, a later speak starts a new init.
                    pendingAfterInit.clear()
                }
                try {
                    engine?.shutdown()
                } catch (_: Exception) {
                }
                tts = null
            }
        }
    }

    fun speak(text: String) {
        // Text that is empty or only whitespace is ignored.
        val t = text.trim()
        if (t.isEmpty()) {
            return
        }
        val ctx = appContext
        if (ctx == null) {
            Log.w(TAG, "speak 跳过：请先调用 TtsHelper.init(Context)")
            return
        }
        var startInit = false
        synchronized(lock) {
            if (initDone && tts != null) {
                speakInternal(t)
                return
            }
            // The request is queued even when this call will itself start init.
            pendingAfterInit.add { speakInternal(t) }
            if (!initializing) {
                startInit = true
            }
        }
        if (startInit) {
            // init is called outside the lock, because init takes the lock itself.
            init(ctx)
        }
    }

    private fun speakInternal(text: String) {
        val engine = tts
        if (engine == null || !initDone) {
            Log.w(TAG, "speakInternal 跳过：引擎未就绪")
            return
        }
        try {
            val uid = "obvetor_${utteranceSeq.incrementAndGet()}"
            // QUEUE_FLUSH cuts off whatever is being spoken, so when two speak calls come quickly
            // only the second is heard in full.
            val r = engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, uid)
            if (r == TextToSpeech.ERROR) {
                Log.e(TAG, "speak 返回 ERROR: $text")
            }
        } catch (e: Exception) {
            Log.e(TAG, "speak 异常: ${e.message}", e)
        }
    }

    fun release() {
        synchronized(lock) {
            try {
                tts?.stop()
                tts?.shutdown()
            } catch (_: Exception) {
            }
            // appContext is kept, so a speak after release re-creates the engine on its own.
            tts = null
            initDone = false
            initializing = false
            pendingAfterInit.clear()
        }
    }
}
