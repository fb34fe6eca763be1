package com.solrafen.snappii.ui.view.MultiplePhotoInput;

import com.zhihu.matisse.engine.ImageEngine;

/**
 * The image loader handed to the photo picker; the picker loads its thumbnails itself.
 */
class GlideEngine implements ImageEngine {
}
