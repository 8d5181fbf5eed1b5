/*
 * Lets the user photograph a barcode with the system camera and turns the picture into text.
 * Tapping the button checks the CAMERA permission and asks for it first if needed. A grant, or a
 * permission already held, launches TakePicturePreview, and the Bitmap it returns goes through
 * decodeBarcode. A decoded string is handed to onScan. A cancelled capture, a failed decode or a
 * refused permission leaves the screen open with a red message. The overlay flag on
 * HardwareScanManager stays raised for exactly as long as this composable is in composition.
 */
package com.obvetor.erp.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.obvetor.erp.util.HardwareScanManager

/**
 * Full-screen camera scanner: takes a photo through the system camera and decodes a barcode from it.
 * While it is open, hardware scanner broadcasts are ignored.
 */
@Composable
fun BarcodeScannerScreen(
    onScan: (String) -> Unit,
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    var message by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, the effect runs once on entry, and onDispose clears the flag however the
    // screen leaves, whether through onScan, onCancel or the caller removing it.
    DisposableEffect(Unit) {
        HardwareScanManager.setCameraScanOverlayOpen(true)
        onDispose { HardwareScanManager.setCameraScanOverlayOpen(false) }
    }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        val code = bitmap?.let { decodeBarcode(it) }
        // TakePicturePreview gives a null bitmap when the capture is cancelled, so cancelling
        // shows the same not-recognised message as a photo with no barcode.
        if (code != null) onScan(code) else message = "未识别到条码"
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) cameraLauncher.launch(null) else message = "需要相机权限才能扫码"
    }
    // Clearing message first hides the previous error while a new attempt runs.
    val takePhoto = {
        message = null
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraLauncher.launch(null)
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("将条码对准相机拍照", color = Color.White, fontSize = 18.sp)
        message?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = Color(0xFFFF8A80), fontSize = 16.sp)
        }
        Spacer(Modifier.height(24.dp))
        Button(onClick = takePhoto, modifier = Modifier.fillMaxWidth()) { Text("拍照扫码") }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("关闭", color = Color.White) }
    }
}

/** Decodes a 1D / 2D barcode from a photo; null when none is found. */
internal fun decodeBarcode(bitmap: Bitmap): String? {
    // ZXing takes one ARGB int per pixel, and with stride equal to width the rows are packed back
    // to back; a 160x120 preview, for example, fills 19200 ints.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val binary = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
    return try {
        // TRY_HARDER makes the reader spend more effort searching. Any exception, including the
        // no-barcode case, becomes null.
        MultiFormatReader().decode(binary, mapOf(DecodeHintType.TRY_HARDER to true)).text
    } catch (e: Exception) {
        null
    }
}
