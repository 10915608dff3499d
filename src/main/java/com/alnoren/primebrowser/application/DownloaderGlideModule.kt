/*
 * Declares the app's Glide module, with no custom options, for Glide's annotation processor.
 */
package com.alnoren.primebrowser.application

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class DownloaderGlideModule : AppGlideModule()
