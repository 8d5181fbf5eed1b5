/*
 * Plays short success and error beeps on the system stream at full volume, using two ToneGenerator
 * instances that are built on first use and freed by release. Each play is posted to the main
 * looper, where the generators are created and started. The lock keeps creation and release from
 * interleaving, and a play after release builds new generators.
 */
package com.obvetor.erp.util

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * 声音提示工具类
 * 用于播放成功和失败的提示音
 */
object SoundUtils {
    private const val TAG = "SoundUtils"

    /**
     * Because plays are posted here, callers on any thread return at once, and tone setup runs
     * later on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val lock = Any() // 用于同步访问 ToneGenerator

    /**
     * Volatile so that fields cleared by release on any thread are seen by the main-thread plays.
     */
    @Volatile
    private var successToneGenerator: ToneGenerator? = null

    @Volatile
    private var errorToneGenerator: ToneGenerator? = null

    /**
     * 初始化 ToneGenerator（线程安全）
     */
    private fun initToneGenerators() {
        // Generators are created lazily under the lock shared with release. A failed constructor
        // leaves the field null, so the next play retries.
        synchronized(lock) {
            if (successToneGenerator == null) {
                try {
                    successToneGenerator = ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME)
                } catch (e: Exception) {
                    Log.e(TAG, "初始化成功提示音失败: ${e.message}", e)
                }
            }
            if (errorToneGenerator == null) {
                try {
                    errorToneGenerator = ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME)
                } catch (e: Exception) {
                    Log.e(TAG, "初始化失败提示音失败: ${e.message}", e)
                }
            }
        }
    }

    /**
     * 播放成功提示音（线程安全）
     * 使用短促的提示音
     */
    fun playSuccessSound() {
        handler.post {
            try {
                initToneGenerators()
                // The success tone lasts 200 ms, against 300 ms and a different tone type for
                // errors, so the two can be told apart by ear.
                successToneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 200)
            } catch (e: Exception) {
                Log.e(TAG, "播放成功提示音失败: ${e.message}", e)
            }
        }
    }

    /**
     * 播放失败提示音（线程安全）
     * 使用更长的提示音
     */
    fun playErrorSound() {
        handler.post {
            try {
                initToneGenerators()
                errorToneGenerator?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 300)
            } catch (e: Exception) {
                Log.e(TAG, "播放失败提示音失败: ${e.message}", e)
            }
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        synchronized(lock) {
            try {
                successToneGenerator?.release()
                successToneGenerator = null
                errorToneGenerator?.release()
                errorToneGenerator = null
            } catch (e: Exception) {
                Log.e(TAG, "释放资源失败: ${e.message}", e)
            }
        }
    }
}
