/*
 * Finishes an assessment lookup by writing the outcome into caller-owned MutableState holders so
 * composables reading them recompose; a null result still clears loading, replaces the stored
 * result and empties the ISBN field.
 */
package com.obvetor.erp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.obvetor.erp.model.AssessResult
import com.obvetor.erp.util.TtsHelper
import kotlinx.coroutines.CoroutineScope

/** 估价查询结束：停止加载、更新结果、清空 ISBN、请求焦点，有结果时 TTS 播报。 */
internal class RecycleAssessDoneAction(
    private val result: AssessResult?,
    private val focusRequester: FocusRequester,
    private val isLoading: MutableState<Boolean>,
    private val assessResult: MutableState<AssessResult?>,
    private val isbn: MutableState<String>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        isLoading.value = false
        assessResult.value = result
        isbn.value = ""
        focusRequester.requestFocus()
        result?.let {
            // A null recycle flag is spoken the same as false.
            TtsHelper.speak(if (it.recycle == true) "回收" else "不要")
        }
    }
}
