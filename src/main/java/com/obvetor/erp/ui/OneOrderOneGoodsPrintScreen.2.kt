package com.obvetor.erp.ui

import android.widget.Toast
import com.obvetor.erp.model.PickBatchDetailItem
import com.obvetor.erp.model.PickBatchItem
import com.obvetor.erp.repository.PrintLogicRepository
import kotlinx.coroutines.launch

// State accessors for the pick batch, detail and loading values, plus the two helpers
// that load batch and detail data.

private fun getBatchList(batchListDelegate: androidx.compose.runtime.MutableState<List<PickBatchItem>>): List<PickBatchItem> = batchListDelegate.value
private fun setBatchList(batchListDelegate: androidx.compose.runtime.MutableState<List<PickBatchItem>>, list: List<PickBatchItem>) { batchListDelegate.value = list }
private fun getDetailList(detailListDelegate: androidx.compose.runtime.MutableState<List<PickBatchDetailItem>>): List<PickBatchDetailItem> = detailListDelegate.value
internal fun setDetailList(detailListDelegate: androidx.compose.runtime.MutableState<List<PickBatchDetailItem>>, list: List<PickBatchDetailItem>) { detailListDelegate.value = list }
internal fun getSelectedPickBatch(selectedPickBatchDelegate: androidx.compose.runtime.MutableState<String?>): String? = selectedPickBatchDelegate.value
internal fun setSelectedPickBatch(selectedPickBatchDelegate: androidx.compose.runtime.MutableState<String?>, value: String?) { selectedPickBatchDelegate.value = value }
private fun getListLoading(listLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>): Boolean = listLoadingDelegate.value
private fun setListLoading(listLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { listLoadingDelegate.value = value }
private fun getDetailLoading(detailLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>): Boolean = detailLoadingDelegate.value
internal fun setDetailLoading(detailLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { detailLoadingDelegate.value = value }

private fun loadBatchList(
    warehouseId: Int?,
    context: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    listLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    batchListDelegate: androidx.compose.runtime.MutableState<List<PickBatchItem>>
) {
    // Without a warehouse no request is made: a short toast is shown and the loading flag stays
    // unchanged.
    if (warehouseId == null) {
        Toast.makeText(context, "请先在设置中选择仓库", Toast.LENGTH_SHORT).show()
        return
    }
    scope.launch {
        setListLoading(listLoadingDelegate, true)
        try {
            val result = PrintLogicRepository().pickBatchList(warehouseId)
            setBatchList(batchListDelegate, result.records)
        } finally {
            setListLoading(listLoadingDelegate, false)
        }
    }
}

private fun loadDetailOnly(
    scope: kotlinx.coroutines.CoroutineScope,
    selectedPickBatchDelegate: androidx.compose.runtime.MutableState<String?>,
    detailListDelegate: androidx.compose.runtime.MutableState<List<PickBatchDetailItem>>
) {
    // A null selection becomes an empty string and whitespace is trimmed, so null, empty and
    // whitespace-only selections all stop at the blank check without sending a request.
    val batch = getSelectedPickBatch(selectedPickBatchDelegate)?.trim() ?: ""
    if (batch.isBlank()) return
    scope.launch {
        // Any exception from the request is swallowed, so the detail list keeps its previous
        // contents; no loading flag is changed here.
        try {
            val result = PrintLogicRepository().pickBatchDetail(batch)
            setDetailList(detailListDelegate, result)
        } catch (_: Exception) {}
    }
}
