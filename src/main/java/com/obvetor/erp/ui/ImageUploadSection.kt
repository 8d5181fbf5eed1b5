/*
 * Shows a card where the user adds photos from the camera or the gallery, lists server image URLs
 * and local URIs together, and uploads each new image as soon as it is picked. Camera and gallery
 * results both go through handleCameraResult. It either replaces the image at clickedImageIndex or
 * appends to the local list through onImagesChanged, then passes the URI to
 * uploadImageAfterCapture. That coroutine copies content URIs into the cache with uriToFile, sends
 * the file to ImageUploadRepository and reports the URL through onImageUploaded. The caller owns
 * both lists, and this code only proposes new ones; camera permission is requested first when
 * missing.
 */
package com.obvetor.erp.ui

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.obvetor.erp.repository.ImageUploadRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 图片上传区域组件
 * 选择或拍摄的图片加入本地图片列表，并立即上传
 *
 * @param apiImages API图片URL列表
 * @param localImages 本地图片URI列表
 * @param maxImages 最大图片数量
 * @param onImagesChanged 本地图片列表变化回调
 * @param onApiImageClick API图片点击回调
 * @param onApiImageDelete API图片删除回调
 * @param onImageUploaded 图片上传完成回调
 * @param onUploadClick 上传按钮点击回调（当前未被调用）
 */
@Composable
fun ImageUploadSection(
    apiImages: List<String> = emptyList(),
    localImages: List<Uri> = emptyList(),
    maxImages: Int = 9,
    onImagesChanged: (List<Uri>) -> Unit,
    onApiImageClick: ((String) -> Unit)? = null,
    onApiImageDelete: ((String) -> Unit)? = null,
    onImageUploaded: ((String) -> Unit)? = null,
    onUploadClick: ((List<Uri>) -> Unit)? = null
) {
    // The context is used for toasts, the content resolver and the cache directory.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Remembered, so recompositions share one repository instance.
    val imageUploadRepository = remember { ImageUploadRepository() }

    // 合并API图片和本地图片
    val allImages = remember(apiImages, localImages) {
        // 为API URL图片添加时间戳参数
        val timestamp = System.currentTimeMillis()
        // The timestamp is taken once each time apiImages or localImages change, so every URL in
        // the batch gets the same value. For example, "a.jpg" becomes "a.jpg?t=1700000000000" and
        // "a.jpg?w=1" becomes "a.jpg?w=1&t=1700000000000".
        val urlImages = apiImages.map { url ->
            // 如果URL已经包含查询参数，添加时间戳；否则创建新的带时间戳的URL
            val timestampedUrl = if (url.contains("?")) {
                "$url&t=$timestamp"
            } else {
                "$url?t=$timestamp"
            }
            ImageItem.UrlImage(timestampedUrl)
        }
        val uriImages = localImages.map { ImageItem.UriImage(it) }
        // API images come first, so merged indices 0 to apiImages.size-1 are API images and the
        // rest are local; handleCameraResult relies on this order to map clickedImageIndex.
        val result = urlImages + uriImages
        // 通过日志输出：合并后的图片总数
        android.util.Log.d("ImageUploadSection", "合并图片列表: API图片=${apiImages.size}, 本地图片=${localImages.size}, 总计=${result.size}")
        result
    }

    // 记录点击的图片索引（用于替换图片）
    val clickedImageIndex = remember { mutableStateOf<Int?>(null) }
    // 正在上传的图片URI
    val uploadingUris = remember { mutableStateOf<Set<Uri>>(emptySet()) }

    // 临时文件（用于拍照）
    val tempImageFile = remember {
        // Fixed once per composition; on Android 9 and below each capture writes to its own file
        // named after this one (getCameraImageUri).
        File(context.cacheDir, "temp_image_${System.currentTimeMillis()}.jpg")
    }

    // 拍照保存URI（用于存储拍照后的图片URI）
    val cameraImageUri = remember { mutableStateOf<Uri?>(null) }

    // 相机Launcher
    // 注意：TakePicture 在成功时返回 true，失败或取消时返回 false
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { success ->
        android.util.Log.d("ImageUploadSection", "拍照完成，success: $success, cameraImageUri: ${cameraImageUri.value}")
        // Read before the reset at the end of this callback, because that reset clears the shared
        // state.
        val savedUri = cameraImageUri.value
        if (success && savedUri != null) {
            // The remembered scope runs handleCameraResult, which itself starts the upload
            // coroutine.
            coroutineScope.launch {
                handleCameraResult(
                    uri = savedUri,
                    localImages = localImages,
                    apiImages = apiImages,
                    onApiImageDelete = onApiImageDelete,
                    maxImages = maxImages,
                    onImagesChanged = onImagesChanged,
                    allImages = allImages,
                    context = context,
                    clickedImageIndex = clickedImageIndex,
                    coroutineScope = coroutineScope,
                    imageUploadRepository = imageUploadRepository,
                    uploadingUris = uploadingUris,
                    onImageUploaded = onImageUploaded
                )
            }
        } else {
            // Reached when the user cancels, when the camera fails, or when no URI was stored.
            android.util.Log.e("ImageUploadSection", "拍照失败或uri为null")
            // The MediaStore row inserted for the photo is dropped, so no empty entry stays behind.
            if (savedUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) context.contentResolver.delete(savedUri, null, null)
        }
        // Cleared on every outcome, so a later result cannot pick up the URI of an earlier
        // capture.
        cameraImageUri.value = null
    }

    // 相册Launcher
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // Gallery URIs are content URIs, so uriToFile later copies them into the cache before
            // upload.
            android.util.Log.d("ImageUploadSection", "从相册选择图片，uri: $uri")
            // 相册选择和拍照使用相同的处理逻辑
            handleCameraResult(
                uri = uri,
                localImages = localImages,
                apiImages = apiImages,
                onApiImageDelete = onApiImageDelete,
                maxImages = maxImages,
                onImagesChanged = onImagesChanged,
                allImages = allImages,
                context = context,
                clickedImageIndex = clickedImageIndex,
                coroutineScope = coroutineScope,
                imageUploadRepository = imageUploadRepository,
                uploadingUris = uploadingUris,
                onImageUploaded = onImageUploaded
            )
        } else {
            // A cancelled pick changes no state.
            android.util.Log.d("ImageUploadSection", "用户取消了相册选择")
        }
    }

    // 权限请求
    val hasCameraPermission = remember {
        // The permission is checked only once, when first composed; after that, only the
        // permission callback updates it.
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.CAMERA
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        )
    }

    // 标记是否需要在权限通过后立即启动相机
    val shouldLaunchCameraAfterPermission = remember { mutableStateOf(false) }

    // The callback does not launch the camera itself. It sets a flag, and the LaunchedEffect below
    // reacts to that flag.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        hasCameraPermission.value = isGranted
        // A grant sets the flag to true, which changes the LaunchedEffect key and restarts the
        // effect.
        if (isGranted) {
            // 权限授予，标记需要启动相机（由LaunchedEffect启动）
            shouldLaunchCameraAfterPermission.value = true
        } else {
            // A denial leaves hasCameraPermission false, so the next camera tap requests
            // permission again.
            Toast.makeText(context, "需要相机权限才能拍照", Toast.LENGTH_SHORT).show()
            shouldLaunchCameraAfterPermission.value = false
        }
    }

    // 监听权限授予后的相机启动
    LaunchedEffect(shouldLaunchCameraAfterPermission.value) {
        // The flag is reset before launching. The effect then restarts with key false and does
        // nothing, so the camera opens only once per grant.
        if (shouldLaunchCameraAfterPermission.value && hasCameraPermission.value) {
            shouldLaunchCameraAfterPermission.value = false
            launchCameraInternal(context, tempImageFile, cameraLauncher, cameraImageUri)
        }
    }

    // The card wraps the content composable, which receives every launcher and shared state it
    // needs to start captures and show images.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF8F9FA))
    ) {
        // clickedImageIndex and cameraImageUri are passed down so the content can set them before
        // a launch and the result callbacks can read them.
        ImageUploadSectionContent(
            allImages = allImages,
            onApiImageClick = onApiImageClick,
            context = context,
            tempImageFile = tempImageFile,
            cameraLauncher = cameraLauncher,
            galleryLauncher = galleryLauncher,
            permissionLauncher = permissionLauncher,
            onApiImageDelete = onApiImageDelete,
            localImages = localImages,
            apiImages = apiImages,
            onImagesChanged = onImagesChanged,
            maxImages = maxImages,
            clickedImageIndex = clickedImageIndex,
            hasCameraPermission = hasCameraPermission,
            cameraImageUri = cameraImageUri,
            uploadingUris = uploadingUris
        )
    }
}

/**
 * 内部函数：实际启动相机
 */
private fun launchCameraInternal(
    context: android.content.Context,
    tempImageFile: File,
    cameraLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Uri, Boolean>,
    cameraImageUri: androidx.compose.runtime.MutableState<Uri?>
) {
    // Creates the target URI first and stores it in cameraImageUri, so the TakePicture callback
    // knows where the photo was written.
    android.util.Log.d("ImageUploadSection", "launchCameraInternal被调用")
    // 获取URI
    val uri = getCameraImageUri(context, tempImageFile)
    android.util.Log.d("ImageUploadSection", "getCameraImageUri返回: $uri")
    // A null URI means the MediaStore insert failed, so the camera is not started.
    if (uri != null) {
        // 保存URI供后续使用
        cameraImageUri.value = uri
        // 启动相机
        android.util.Log.d("ImageUploadSection", "启动相机，uri: $uri")
        // TakePicture writes the full-size image into this URI and only returns a Boolean, which
        // is why the URI is kept in state.
        cameraLauncher.launch(uri)
    } else {
        android.util.Log.e("ImageUploadSection", "无法获取相机URI，相机启动失败")
        // No state was changed, so the user can simply try again.
        Toast.makeText(context, "无法启动相机", Toast.LENGTH_SHORT).show()
    }
}

/**
 * 启动相机（会检查权限）
 */
internal fun launchCamera(
    permissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    hasCameraPermission: MutableState<Boolean>,
    context: android.content.Context,
    tempImageFile: File,
    cameraLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Uri, Boolean>,
    cameraImageUri: androidx.compose.runtime.MutableState<Uri?>
) {
    android.util.Log.d("ImageUploadSection", "launchCamera被调用，hasCameraPermission: ${hasCameraPermission.value}")
    // With permission, the camera starts at once. Otherwise the permission result sets the flag,
    // and the LaunchedEffect starts the camera after a grant.
    if (hasCameraPermission.value) {
        launchCameraInternal(context, tempImageFile, cameraLauncher, cameraImageUri)
    } else {
        android.util.Log.d("ImageUploadSection", "请求相机权限")
        permissionLauncher.launch(android.Manifest.permission.CAMERA)
    }
}

/**
 * 启动相册
 *
 * @param galleryLauncher 相册Launcher
 */
internal fun launchGallery(
    galleryLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>
) {
    android.util.Log.d("ImageUploadSection", "启动相册选择")
    galleryLauncher.launch("image/*")
}

/**
 * 获取临时图片URI（用于拍照）
 *
 * @param context Android上下文
 * @param tempImageFile 临时文件（Android 9及以下使用）
 * @return 图片URI
 */
private fun getCameraImageUri(
    context: android.content.Context,
    tempImageFile: File
): Uri? {
    // From API 29 the photo goes into shared MediaStore storage; below it, a private cache file is
    // exposed through FileProvider.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Android 10+ 使用MediaStore
        val contentValues = ContentValues().apply {
            // The millisecond timestamp keeps display names apart between captures.
            put(MediaStore.MediaColumns.DISPLAY_NAME, "image_${System.currentTimeMillis()}.jpg")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH, which exists from API 29, files the photo under Pictures/Camera in
            // shared storage.
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Camera")
        }
        // insert returns null on failure, which launchCameraInternal turns into a toast.
        context.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            contentValues
        )
    } else {
        // Android 9及以下使用FileProvider；每次拍照一个新文件，后一张不覆盖前一张
        val photoFile = File(tempImageFile.parentFile, "${tempImageFile.nameWithoutExtension}_${System.currentTimeMillis()}.jpg")
        // The file is created empty before the camera writes to it. For example,
        // temp_image_100.jpg yields temp_image_100_250.jpg.
        if (!photoFile.exists()) {
            photoFile.parentFile?.mkdirs()
            photoFile.createNewFile()
        }
        // The authority is the package name plus ".fileprovider", for example
        // "com.obvetor.erp.fileprovider", and must match a FileProvider the app declares.
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            photoFile
        )
    }
}

/**
 * 处理相机或相册返回的图片URI
 */
internal fun handleCameraResult(
    uri: Uri,
    localImages: List<Uri>,
    apiImages: List<String>,
    onApiImageDelete: ((String) -> Unit)?,
    maxImages: Int,
    onImagesChanged: (List<Uri>) -> Unit,
    allImages: List<ImageItem>,
    context: android.content.Context,
    clickedImageIndex: MutableState<Int?>,
    coroutineScope: CoroutineScope,
    imageUploadRepository: ImageUploadRepository,
    uploadingUris: MutableState<Set<Uri>>,
    onImageUploaded: ((String) -> Unit)?
) {
    // Shared by camera and gallery results. A non-null clickedImageIndex means replace mode; null
    // means append.
    android.util.Log.d("ImageUploadSection", "handleCameraResult被调用，uri: $uri, clickedImageIndex: ${clickedImageIndex.value}")
    android.util.Log.d("ImageUploadSection", "当前localImages数量: ${localImages.size}")
    // 检查是替换图片还是添加新图片
    val currentClickedIndex = clickedImageIndex.value
    // Replace mode skips the maxImages check, because the count stays the same or the old image is
    // dropped.
    if (currentClickedIndex != null) {
        // 替换图片
        android.util.Log.d("ImageUploadSection", "替换图片，index: $currentClickedIndex")
        // The index counts over the merged list. With 2 API and 3 local images, index 1 is API
        // image 1 and index 3 is local image 1.
        if (currentClickedIndex < apiImages.size) {
            // 替换API图片：需要先删除旧图片，然后添加新图片为本地图片
            val oldUrl = apiImages[currentClickedIndex]
            android.util.Log.d("ImageUploadSection", "替换API图片，删除URL: $oldUrl")
            // Removing the old URL is left to the caller. The new image is added as a local URI,
            // not at the old API position.
            onApiImageDelete?.invoke(oldUrl)
            // 添加到本地图片列表（作为新图片）
            val newImages = if (maxImages == 1) {
                listOf(uri)
            } else {
                localImages.toMutableList().apply {
                    add(uri)
                }
            }
            // The caller gets the new list before the upload starts, so the image appears while it
            // uploads.
            onImagesChanged(newImages)
            android.util.Log.d("ImageUploadSection", "添加为本地图片替换API图片")
            // 立即上传新图片
            uploadImageAfterCapture(
                coroutineScope = coroutineScope,
                context = context,
                imageUploadRepository = imageUploadRepository,
                uri = uri,
                uploadingUris = uploadingUris,
                onImageUploaded = onImageUploaded
            )
        } else {
            // 替换本地图片：更新对应位置的URI
            val newImages = localImages.toMutableList()
            // With 2 API images and index 3, localIndex is 1.
            val localIndex = currentClickedIndex - apiImages.size
            // An out-of-range index changes nothing and uploads nothing, but the index is still
            // reset below.
            if (localIndex >= 0 && localIndex < newImages.size) {
                newImages[localIndex] = uri
                android.util.Log.d("ImageUploadSection", "替换本地图片，index: $localIndex")
                onImagesChanged(newImages)
                // 立即上传新图片
                uploadImageAfterCapture(
                    coroutineScope = coroutineScope,
                    context = context,
                    imageUploadRepository = imageUploadRepository,
                    uri = uri,
                    uploadingUris = uploadingUris,
                    onImageUploaded = onImageUploaded
                )
            }
        }
        // 重置替换索引
        clickedImageIndex.value = null
    } else {
        // 添加新图片
        // 检查是否超过最大数量
        if (allImages.size >= maxImages) {
            // The limit counts API and local images together; for example, 4 API and 5 local
            // images reach a maxImages of 9.
            android.util.Log.w("ImageUploadSection", "已达到最大图片数量限制: $maxImages")
            Toast.makeText(context, "最多只能添加 $maxImages 张图片", Toast.LENGTH_SHORT).show()
            // A rejected image is neither added nor uploaded.
            return
        }

        // 添加到本地图片列表
        val newLocalImages = localImages.toMutableList()
        // The list is copied first, because the caller's list must not be mutated in place.
        newLocalImages.add(uri)
        android.util.Log.d("ImageUploadSection", "添加新图片，新数量: ${newLocalImages.size}")
        // The caller is expected to feed the new list back as localImages; this code keeps no list
        // of its own.
        onImagesChanged(newLocalImages)

        // 立即上传新图片
        uploadImageAfterCapture(
            coroutineScope = coroutineScope,
            context = context,
            imageUploadRepository = imageUploadRepository,
            uri = uri,
            uploadingUris = uploadingUris,
            onImageUploaded = onImageUploaded
        )
    }
}

/**
 * 拍照或相册选择后立即上传图片
 */
private fun uploadImageAfterCapture(
    coroutineScope: CoroutineScope,
    context: android.content.Context,
    imageUploadRepository: ImageUploadRepository,
    uri: Uri,
    uploadingUris: MutableState<Set<Uri>>,
    onImageUploaded: ((String) -> Unit)?
) {
    // The upload runs in a new coroutine, so handleCameraResult returns before it finishes.
    android.util.Log.d("ImageUploadSection", "开始上传拍照的图片: $uri")

    // The remembered scope is cancelled when the composable leaves composition, which ends any
    // running upload.
    coroutineScope.launch {
        // 标记为正在上传
        uploadingUris.value = uploadingUris.value + uri

        // The URI is added to a set before the try, so the same URI uploading twice appears only
        // once.
        try {
            // uploadImage reports through a callback, so the result is captured in this local
            // before it is checked.
            var uploadedUrl: String? = null
            uploadImage(
                context = context,
                uri = uri,
                repository = imageUploadRepository,
                onResult = { url ->
                    uploadedUrl = url
                }
            )

            // The state update and the toast run on the main dispatcher, and the URI is removed
            // from uploadingUris on both the success and the failure path.
            withContext(Dispatchers.Main) {
                // 移除上传状态
                uploadingUris.value = uploadingUris.value - uri

                // Null covers a failed copy, a missing file, a repository result of null, or an
                // exception already caught inside uploadImage.
                if (uploadedUrl != null) {
                    android.util.Log.d("ImageUploadSection", "拍照图片上传成功，URL: $uploadedUrl")
                    onImageUploaded?.invoke(uploadedUrl!!)
                } else {
                    Toast.makeText(context, "图片上传失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            // Exceptions thrown outside uploadImage's own catch also clear the uploading mark, so
            // the image does not stay marked as uploading.
            withContext(Dispatchers.Main) {
                // 移除上传状态
                uploadingUris.value = uploadingUris.value - uri
                android.util.Log.e("ImageUploadSection", "拍照图片上传失败", e)
                Toast.makeText(context, "图片上传失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/**
 * 辅助函数：上传图片（带回调）
 */
private suspend fun uploadImage(
    context: android.content.Context,
    uri: Uri,
    repository: ImageUploadRepository,
    onResult: (String?) -> Unit
) {
    // Failures end in onResult(null) rather than an exception, so the caller only needs to check
    // for null.
    try {
        // For file URIs this is the original file; for content URIs it is a new copy in the cache.
        val file = uriToFile(context, uri)
        if (file != null && file.exists()) {
            // The repository's result is passed on unchanged, including null.
            val url = repository.uploadImage(file)
            // The cache copy of a content URI is not needed after the upload.
            if (uri.scheme != "file") file.delete()
            // Only the cache copy of a content URI is deleted; a file-scheme URI keeps its
            // original file.
            onResult(url)
        } else {
            onResult(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        onResult(null)
    }
}

/**
 * 辅助函数：将URI转换为File
 * 支持file://和content://两种URI
 */
suspend fun uriToFile(context: android.content.Context, uri: Uri): File? = withContext(Dispatchers.IO) {
    // The copy runs on the IO dispatcher, so a large photo never blocks the main thread.
    try {
        // 如果是文件URI，直接获取File
        if (uri.scheme == "file") {
            // A file URI without a path falls through to the stream copy below.
            val file = uri.path?.let { File(it) }
            if (file != null && file.exists()) {
                // An existing file is returned as is, so no copy is made.
                return@withContext file
            }
        }

        // content://类型的URI，需要复制到缓存目录
        val file = File(context.cacheDir, "upload_${System.currentTimeMillis()}.jpg")
        // openInputStream may return null. The elvis throw turns that into the catch below, so the
        // function returns null.
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            file.outputStream().use { outputStream ->
                inputStream.copyTo(outputStream)
                // Flushed before use closes the stream, so the length check below sees the copied
                // bytes.
                outputStream.flush()
            }
        } ?: throw Exception("无法打开输入流")

        // An empty copy counts as a failure, and null is returned for it.
        if (file.exists() && file.length() > 0) {
            file
        } else {
            null
        }
    } catch (e: Exception) {
        // Every failure here yields null, which uploadImage reports as a failed upload.
        e.printStackTrace()
        null
    }
}
