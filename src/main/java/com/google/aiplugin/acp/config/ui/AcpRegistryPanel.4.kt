package com.google.aiplugin.acp.config.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

// Loaded avatar images, keyed by URL.
private val avatarCache: ConcurrentMap<String, Result<ImageBitmap>> = ConcurrentHashMap()

@Composable
private fun AsyncAvatar(
    url: String,
    modifier: Modifier = Modifier,
    isMonochromatic: Boolean = true,
) {
    // State is keyed by url, so switching URLs drops the old bitmap instead of showing it while
    // the new one loads.
    var imageBitmap by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    var isLoading by remember(url) { mutableStateOf(true) }
    
    // Restarts when url changes, cancelling a load still running for the old URL.
    LaunchedEffect(url) {
        if (url.isBlank()) {
            isLoading = false
            return@LaunchedEffect
        }
        
        // Entries are never evicted, so each URL loads once per process, unless two avatars miss
        // the cache together and both load it.
        val cachedResult = avatarCache[url]
        if (cachedResult != null) {
            // A failure entry reads as null and shows the fallback icon.
            imageBitmap = cachedResult.getOrNull()
            isLoading = false
            return@LaunchedEffect
        }

        isLoading = true
        val result = loadAvatarImage(url)
        // Only loads that return are stored; if the loader throws, nothing is cached.
        avatarCache[url] = Result.success(result)
        imageBitmap = result
        isLoading = false
    }

    val colorFilter = if (isMonochromatic) {
        ColorFilter.tint(JewelTheme.globalColors.text.normal)
    } else null

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Local copy allows a smart cast; delegated state can't be smart-cast.
        val currentBitmap = imageBitmap
        if (currentBitmap != null) {
            Image(
                bitmap = currentBitmap,
                contentDescription = "Avatar",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                colorFilter = colorFilter
            )
        } else {
            // Neutral text placeholder "ACP"
            AcpFallbackIcon(modifier = Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun AcpFallbackIcon(modifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Text(
            text = "ACP",
            style = TextStyle(
                fontSize = 10.sp,
                fontWeight = FontWeight.Black
            ),
            color = JewelTheme.globalColors.text.normal
        )
    }
}
